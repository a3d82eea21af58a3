/*
 * Lets a sensor source register a listener for its sample and state events.
 */
package com.renbevo.innerbalance.sensor;

public interface IBSensorInterface {
    void addSensorDataListener(IBSensorDataListener sessionEventsListener);
}
