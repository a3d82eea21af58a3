/*
 * Callback that receives each sensor sample as a Point paired with an IBI, and is told when the
 * session state changes.
 */
package com.renbevo.innerbalance.sensor;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;

public interface IBSensorDataListener {
    void onDataReceived(Point ewEcgPoint, IBI ibi);
    void onStateChange(UserPrefDefinitions.SessionState trendState);
}
