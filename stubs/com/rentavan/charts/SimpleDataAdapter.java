// Stands in for the com.rentavan.charts chart library (not served here): a ready-made adapter.
package com.rentavan.charts;

/**
 * A DataAdapter that needs no subclass of its own.
 */
public class SimpleDataAdapter<X, Y> extends DataAdapter<X, Y> {

    public SimpleDataAdapter() {
    }
}
