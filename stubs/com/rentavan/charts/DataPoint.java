// Stands in for the com.rentavan.charts chart library (not served here): one x,y point.
package com.rentavan.charts;

/**
 * A point of a series. Values are Numbers of any kind; the chart reads them as doubles.
 */
public class DataPoint<X, Y> {

    final X x;
    final Y y;

    public DataPoint(X x, Y y) {
        this.x = x;
        this.y = y;
    }

    public X getX() {
        return x;
    }
}
