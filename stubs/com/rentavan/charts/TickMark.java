// Stands in for the com.rentavan.charts chart library (not served here): tick mark options.
package com.rentavan.charts;

/**
 * Holds the options for the tick marks at the ends of an axis.
 */
public final class TickMark {

    /**
     * What happens to a tick whose label would stick out past an end of the axis: kept, or dropped
     * with its label.
     */
    public enum ClippingMode { NEITHER_PERSIST, TICKS_AND_LABELS_PERSIST }

    private TickMark() {
    }
}
