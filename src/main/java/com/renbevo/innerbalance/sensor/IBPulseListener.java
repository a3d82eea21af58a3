/*
 * Callback that receives a pulse value and an interbeat interval, both as ints.
 */
package com.renbevo.innerbalance.sensor;

public interface IBPulseListener {
    void onPulseReceived(int pulse, int ibi);
}
