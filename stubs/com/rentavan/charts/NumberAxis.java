// Stands in for the com.rentavan.charts chart library (not served here): an axis of numbers.
package com.rentavan.charts;

/**
 * An axis whose values, frequencies and paddings are Doubles.
 */
public class NumberAxis extends Axis<Double, Double> {

    public NumberAxis() {
    }
}
