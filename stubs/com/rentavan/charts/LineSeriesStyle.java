// Stands in for the com.rentavan.charts chart library (not served here): how a line series looks.
package com.rentavan.charts;

import android.graphics.Color;

/**
 * A line series draws no area until a fill style is set. With an area, the line takes the area
 * line colour, and the part below the baseline takes the below-baseline colours.
 */
public class LineSeriesStyle extends SeriesStyle {

    float lineWidth = 1;
    int areaLineColor = Color.BLACK;
    int areaColorBelowBaseline;
    int areaColorGradientBelowBaseline;
    private final PointStyle pointStyle = new PointStyle();
    // Nothing selects points in this chart, so this style is only kept.
    private final PointStyle selectedPointStyle = new PointStyle();

    LineSeriesStyle() {
        super(FillStyle.NONE);
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setAreaLineColor(int color) {
        areaLineColor = color;
    }

    public void setAreaColorBelowBaseline(int color) {
        areaColorBelowBaseline = color;
    }

    public void setAreaColorGradientBelowBaseline(int color) {
        areaColorGradientBelowBaseline = color;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public PointStyle getSelectedPointStyle() {
        return selectedPointStyle;
    }

    /**
     * Whether a dot marks each point of the line.
     */
    public static class PointStyle {
        boolean pointsShown;

        public void setPointsShown(boolean shown) {
            pointsShown = shown;
        }
    }
}
