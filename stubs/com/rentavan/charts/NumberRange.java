// Stands in for the com.rentavan.charts chart library (not served here): a range of numbers.
package com.rentavan.charts;

/**
 * A closed range of values on a number axis.
 */
public class NumberRange {

    private final Double minimum;
    private final Double maximum;

    public NumberRange(Double minimum, Double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public Double getMinimum() {
        return minimum;
    }

    public Double getMaximum() {
        return maximum;
    }

    /**
     * "[min - max]": the progress charts' label formats strip the brackets and split at the dash to
     * read the upper bound.
     */
    @Override
    public String toString() {
        return "[" + minimum + " - " + maximum + "]";
    }
}
