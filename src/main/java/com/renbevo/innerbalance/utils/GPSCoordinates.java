/*
 * Holds a longitude and latitude pair as floats.
 */
package com.renbevo.innerbalance.utils;

public class GPSCoordinates {
    public float longitude  = -1;
    public float latitude   = -1;

    /**
     * Narrows double inputs to float, which keeps about seven significant digits.
     */
    public GPSCoordinates(double longitude, double latitude) {
        this.longitude = (float)longitude;
        this.latitude = (float)latitude;
    }

    public GPSCoordinates(float longitude, float latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
