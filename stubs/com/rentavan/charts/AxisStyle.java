// Stands in for the com.rentavan.charts chart library (not served here): how an axis looks.
package com.rentavan.charts;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Line colour, ticks, labels, gridlines and column spacing of one axis. The chart reads it each
 * time it draws, so changes made after the axis is set still show.
 */
public class AxisStyle {

    final TickStyle tickStyle = new TickStyle();
    final GridlineStyle gridlineStyle = new GridlineStyle();
    int lineColor = Color.BLACK;
    // Gaps between the columns of one x value, and between neighbouring x values, as percentages
    // of a column's width.
    float interSeriesPadding;
    float interSeriesSetPadding = 25;

    public TickStyle getTickStyle() {
        return tickStyle;
    }

    public GridlineStyle getGridlineStyle() {
        return gridlineStyle;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setInterSeriesPadding(float padding) {
        interSeriesPadding = padding;
    }

    public void setInterSeriesSetPadding(float padding) {
        interSeriesSetPadding = padding;
    }

    /**
     * Ticks and labels. The line width (pixels) is that of the axis line and the tick marks; 0
     * leaves the line out. The label size is in sp and the tick gap, between tick and label, in
     * dp.
     */
    public static class TickStyle {
        float labelTextSize = 12;
        Typeface labelTypeface;
        int labelColor = Color.BLACK;
        boolean labelsShown = true;
        boolean majorTicksShown = true;
        boolean minorTicksShown;
        float lineWidth = 1;
        float tickGap = 2;

        public void setLabelTextSize(float size) {
            labelTextSize = size;
        }

        public void setLabelTypeface(Typeface typeface) {
            labelTypeface = typeface;
        }

        public void setLabelColor(int color) {
            labelColor = color;
        }

        public void setLabelsShown(boolean shown) {
            labelsShown = shown;
        }

        public void setMajorTicksShown(boolean shown) {
            majorTicksShown = shown;
        }

        public void setMinorTicksShown(boolean shown) {
            minorTicksShown = shown;
        }

        public void setLineWidth(float width) {
            lineWidth = width;
        }

        public void setTickGap(float gap) {
            tickGap = gap;
        }

        Paint labelPaint(DisplayMetrics metrics) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, labelTextSize, metrics));
            paint.setTypeface(labelTypeface);
            paint.setColor(labelColor);
            return paint;
        }
    }

    /**
     * Lines across the plot area at the major ticks, in the axis line colour.
     */
    public static class GridlineStyle {
        boolean gridlinesShown;

        public void setGridlinesShown(boolean shown) {
            gridlinesShown = shown;
        }
    }
}
