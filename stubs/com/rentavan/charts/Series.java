// Stands in for the com.rentavan.charts chart library (not served here): a series of a chart.
package com.rentavan.charts;

import android.graphics.Canvas;

import java.util.Collections;
import java.util.List;

/**
 * Shows the points of one DataAdapter in the style S. The adapter can be swapped while the series
 * is on a chart.
 */
public abstract class Series<S extends SeriesStyle> {

    private final S style;
    private volatile DataAdapter<?, ?> dataAdapter;
    private String title;
    volatile ShinobiChart chart;

    Series(S style) {
        this.style = style;
    }

    public S getStyle() {
        return style;
    }

    /**
     * Kept with the series; this chart draws no legend to show it in.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setDataAdapter(DataAdapter<?, ?> adapter) {
        if (dataAdapter != null) {
            dataAdapter.detach(this);
        }
        adapter.attach(this);
        dataAdapter = adapter;
        dataChanged();
    }

    void dataChanged() {
        ShinobiChart c = chart;
        if (c != null) {
            c.dataChanged();
        }
    }

    List<double[]> points() {
        DataAdapter<?, ?> a = dataAdapter;
        return a == null ? Collections.<double[]>emptyList() : a.values();
    }

    /**
     * Draws the series into the axes' plot area, scaled into their current ranges. Column series
     * share each x value: this is column {@code column} of {@code columns}.
     */
    abstract void draw(Canvas canvas, Axis<?, ?> xAxis, Axis<?, ?> yAxis, int column, int columns);
}
