// Stands in for the com.rentavan.charts chart library (not served here): a chart's colours.
package com.rentavan.charts;

/**
 * Background colours of the whole chart and of its plot area; both are transparent until set, so
 * the layout's background shows.
 */
public class ChartStyle {

    int backgroundColor;
    int plotAreaBackgroundColor;

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setPlotAreaBackgroundColor(int color) {
        plotAreaBackgroundColor = color;
    }
}
