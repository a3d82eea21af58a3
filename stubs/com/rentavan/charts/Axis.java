// Stands in for the com.rentavan.charts chart library (not served here): an axis of a chart.
package com.rentavan.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A number axis: its displayed range, ticks, labels and gestures. T is the type of its values, U
 * that of its frequencies and paddings.
 * <p>
 * The displayed range is the one last requested (by the app or a gesture). Without one it is the
 * default range, or else the range of the series' data widened by the range padding. Unless the
 * range is preserved on update, a data change drops the requested range.
 */
public abstract class Axis<T extends Number, U extends Number> {

    public enum MotionState { STOPPED, GESTURE }

    public enum DoubleTapBehavior { RESET_TO_DEFAULT_RANGE }

    private final AxisStyle style = new AxisStyle();
    private volatile ShinobiChart chart;
    private boolean vertical;
    private volatile NumberRange defaultRange;
    private volatile NumberRange requestedRange;
    private volatile boolean preservedOnUpdate;
    private boolean panningOutOfDefaultRange = true;
    private boolean panningOutOfMaxRange;
    private double paddingLow;
    private double paddingHigh;
    private Double majorTickFrequency;
    private Double minorTickFrequency;
    private volatile List<Double> majorTickMarkValues;
    private NumberFormat labelFormat = new DecimalFormat("0.###");
    private String expectedLongestLabel;
    private float width;
    private TickMark.ClippingMode clippingLow = TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST;
    private TickMark.ClippingMode clippingHigh = TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST;
    private boolean gesturePanning;
    private boolean gestureZooming;
    private DoubleTapBehavior doubleTapBehavior;
    private volatile MotionState motionState = MotionState.STOPPED;

    // Set by prepare for the draw or layout in progress: the range and area it scales into.
    private NumberRange range;
    RectF plot = new RectF();
    private Paint labelPaint;
    private float density;

    Axis() {
    }

    public AxisStyle getStyle() {
        return style;
    }

    public ShinobiChart getChart() {
        return chart;
    }

    public MotionState getMotionState() {
        return motionState;
    }

    public NumberRange getCurrentDisplayedRange() {
        NumberRange r = requestedRange;
        if (r != null) {
            return r;
        }
        if (defaultRange != null) {
            return defaultRange;
        }
        r = paddedDataRange();
        // An empty chart still needs a span to scale into.
        return r != null ? r : new NumberRange(-paddingLow, 1 + paddingHigh);
    }

    public void setDefaultRange(NumberRange range) {
        defaultRange = range;
    }

    public void requestCurrentDisplayedRange(T minimum, T maximum) {
        setRange(minimum.doubleValue(), maximum.doubleValue());
    }

    public void setCurrentDisplayedRangePreservedOnUpdate(boolean preserved) {
        preservedOnUpdate = preserved;
    }

    public void setRangePaddingLow(U padding) {
        paddingLow = padding.doubleValue();
    }

    public void setRangePaddingHigh(U padding) {
        paddingHigh = padding.doubleValue();
    }

    public void allowPanningOutOfDefaultRange(boolean allow) {
        panningOutOfDefaultRange = allow;
    }

    public void allowPanningOutOfMaxRange(boolean allow) {
        panningOutOfMaxRange = allow;
    }

    public void enableGesturePanning(boolean enable) {
        gesturePanning = enable;
    }

    public void enableGestureZooming(boolean enable) {
        gestureZooming = enable;
    }

    public void setDoubleTapBehavior(DoubleTapBehavior behavior) {
        doubleTapBehavior = behavior;
    }

    public void setMajorTickFrequency(U frequency) {
        majorTickFrequency = frequency.doubleValue();
    }

    public void setMinorTickFrequency(U frequency) {
        minorTickFrequency = frequency.doubleValue();
    }

    /**
     * Major ticks at exactly these values, in place of ticks at a frequency.
     */
    public void setMajorTickMarkValues(List<T> values) {
        List<Double> copy = new ArrayList<>();
        for (T v : values) {
            copy.add(v.doubleValue());
        }
        majorTickMarkValues = copy;
    }

    public void setLabelFormat(NumberFormat format) {
        labelFormat = format;
    }

    /**
     * Room is kept for at least this label on a vertical axis.
     */
    public void setExpectedLongestLabel(String label) {
        expectedLongestLabel = label;
    }

    /**
     * Pixels the axis takes beside the plot area; unset, it is sized from its ticks and labels.
     */
    public void setWidth(float width) {
        this.width = width;
    }

    public void setTickMarkClippingModeLow(TickMark.ClippingMode mode) {
        clippingLow = mode;
    }

    public void setTickMarkClippingModeHigh(TickMark.ClippingMode mode) {
        clippingHigh = mode;
    }

    void attach(ShinobiChart chart, boolean vertical) {
        this.chart = chart;
        this.vertical = vertical;
    }

    void dataChanged() {
        if (!preservedOnUpdate) {
            requestedRange = null;
        }
    }

    private void setRange(double minimum, double maximum) {
        NumberRange old = requestedRange;
        if (old != null && old.getMinimum() == minimum && old.getMaximum() == maximum) {
            return;
        }
        requestedRange = new NumberRange(minimum, maximum);
        ShinobiChart c = chart;
        if (c != null) {
            c.rangeChanged(this);
        }
    }

    private NumberRange paddedDataRange() {
        ShinobiChart c = chart;
        if (c == null) {
            return null;
        }
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        for (Series<?> s : c.getSeries()) {
            for (double[] p : s.points()) {
                double v = p[vertical ? 1 : 0];
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
        }
        if (lo > hi) {
            return null;
        }
        lo -= paddingLow;
        hi += paddingHigh;
        // A single value gets a unit span around it.
        return lo < hi ? new NumberRange(lo, hi) : new NumberRange(lo - 0.5, hi + 0.5);
    }

    // --- gestures, on the UI thread ---

    void pan(float dx, float dy) {
        if (!gesturePanning) {
            return;
        }
        beginGesture();
        NumberRange r = getCurrentDisplayedRange();
        double span = r.getMaximum() - r.getMinimum();
        // The content follows the finger: dragging left brings in higher x, dragging up lower y.
        double d = vertical ? -dy / plot.height() * span : dx / plot.width() * span;
        moveTo(r.getMinimum() + d, r.getMaximum() + d);
    }

    void zoom(float scale, float focusX, float focusY) {
        if (!gestureZooming) {
            return;
        }
        beginGesture();
        NumberRange r = getCurrentDisplayedRange();
        double lo = r.getMinimum();
        double hi = r.getMaximum();
        // The value under the fingers stays where it is while the range narrows or widens.
        double f = vertical ? (plot.bottom - focusY) / plot.height() : (focusX - plot.left) / plot.width();
        double focus = lo + f * (hi - lo);
        moveTo(focus - (focus - lo) / scale, focus + (hi - focus) / scale);
    }

    void doubleTap() {
        if (doubleTapBehavior == DoubleTapBehavior.RESET_TO_DEFAULT_RANGE && requestedRange != null) {
            requestedRange = null;
            chart.rangeChanged(this);
        }
    }

    void endGesture() {
        if (motionState == MotionState.GESTURE) {
            motionState = MotionState.STOPPED;
            chart.motionStateChanged(this);
        }
    }

    private void beginGesture() {
        if (motionState != MotionState.GESTURE) {
            motionState = MotionState.GESTURE;
            chart.motionStateChanged(this);
        }
    }

    /**
     * Moves to the range a gesture asks for, kept inside the default range, or else inside the
     * max range (data with padding, and the default range) when panning out of them is not allowed.
     */
    private void moveTo(double minimum, double maximum) {
        NumberRange bound = null;
        if (!panningOutOfDefaultRange) {
            bound = defaultRange;
        } else if (!panningOutOfMaxRange) {
            bound = paddedDataRange();
            NumberRange d = defaultRange;
            if (bound == null || d != null) {
                bound = bound == null ? d : new NumberRange(Math.min(bound.getMinimum(), d.getMinimum()),
                        Math.max(bound.getMaximum(), d.getMaximum()));
            }
        }
        if (bound != null) {
            double w = maximum - minimum;
            if (minimum < bound.getMinimum() || w >= bound.getMaximum() - bound.getMinimum()) {
                minimum = bound.getMinimum();
            } else if (maximum > bound.getMaximum()) {
                minimum = bound.getMaximum() - w;
            }
            maximum = minimum + w;
        }
        setRange(minimum, maximum);
    }

    // --- drawing, on the UI thread ---

    void prepare(DisplayMetrics metrics) {
        range = getCurrentDisplayedRange();
        density = metrics.density;
        labelPaint = style.tickStyle.labelPaint(metrics);
    }

    float toPixel(double value) {
        double f = (value - range.getMinimum()) / (range.getMaximum() - range.getMinimum());
        return (float) (vertical ? plot.bottom - f * plot.height() : plot.left + f * plot.width());
    }

    /**
     * Pixels the axis needs beside the plot area: ticks, gap and labels.
     */
    float thickness() {
        AxisStyle.TickStyle ts = style.tickStyle;
        if (width > 0) {
            return width;
        }
        float t = ts.majorTicksShown ? tickLength() : 0;
        if (!ts.labelsShown) {
            return t;
        }
        t += ts.tickGap * density;
        if (!vertical) {
            Paint.FontMetrics fm = labelPaint.getFontMetrics();
            return t + fm.descent - fm.ascent;
        }
        float w = expectedLongestLabel != null ? labelPaint.measureText(expectedLongestLabel) : 0;
        for (double v : ticks(majorTickMarkValues, majorTickFrequency)) {
            w = Math.max(w, labelPaint.measureText(label(v)));
        }
        return t + w;
    }

    void draw(Canvas canvas) {
        AxisStyle.TickStyle ts = style.tickStyle;
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(style.lineColor);
        line.setStrokeWidth(ts.lineWidth);
        // A width of 0 would still draw a hairline, so 0 leaves the line out.
        if (ts.lineWidth > 0) {
            if (vertical) {
                canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, line);
            } else {
                canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, line);
            }
        }
        float tick = tickLength();
        float offset = (ts.majorTicksShown ? tick : 0) + ts.tickGap * density;
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        labelPaint.setTextAlign(vertical ? Paint.Align.RIGHT : Paint.Align.CENTER);
        for (double v : ticks(majorTickMarkValues, majorTickFrequency)) {
            float p = toPixel(v);
            String label = ts.labelsShown ? label(v) : null;
            float half = label == null ? 0 : vertical ? (fm.descent - fm.ascent) / 2 : labelPaint.measureText(label) / 2;
            boolean outLow = vertical ? p + half > plot.bottom : p - half < plot.left;
            boolean outHigh = vertical ? p - half < plot.top : p + half > plot.right;
            if (outLow && clippingLow == TickMark.ClippingMode.NEITHER_PERSIST
                    || outHigh && clippingHigh == TickMark.ClippingMode.NEITHER_PERSIST) {
                continue;
            }
            if (style.gridlineStyle.gridlinesShown) {
                if (vertical) {
                    canvas.drawLine(plot.left, p, plot.right, p, line);
                } else {
                    canvas.drawLine(p, plot.top, p, plot.bottom, line);
                }
            }
            if (ts.majorTicksShown) {
                drawTick(canvas, p, tick, line);
            }
            if (label != null) {
                if (vertical) {
                    canvas.drawText(label, plot.left - offset, p - (fm.ascent + fm.descent) / 2, labelPaint);
                } else {
                    canvas.drawText(label, p, plot.bottom + offset - fm.ascent, labelPaint);
                }
            }
        }
        if (ts.minorTicksShown && minorTickFrequency != null) {
            for (double v : ticks(null, minorTickFrequency)) {
                drawTick(canvas, toPixel(v), tick / 2, line);
            }
        }
    }

    private float tickLength() {
        return 4 * density;
    }

    private void drawTick(Canvas canvas, float p, float length, Paint paint) {
        if (vertical) {
            canvas.drawLine(plot.left - length, p, plot.left, p, paint);
        } else {
            canvas.drawLine(p, plot.bottom, p, plot.bottom + length, paint);
        }
    }

    /**
     * The tick values inside the range being drawn: the given values as they are, or whole
     * multiples of the frequency (exact for integer frequencies, which label formats use as list
     * indexes), or multiples of a 1-2-5 step giving about five ticks.
     */
    private List<Double> ticks(List<Double> values, Double frequency) {
        List<Double> out = new ArrayList<>();
        double lo = range.getMinimum();
        double hi = range.getMaximum();
        if (values != null) {
            for (double v : values) {
                if (v >= lo && v <= hi) {
                    out.add(v);
                }
            }
            return out;
        }
        double f = frequency != null && frequency > 0 ? frequency : niceStep((hi - lo) / 5);
        for (long k = (long) Math.ceil(lo / f); k * f <= hi + f * 1e-9; k++) {
            out.add(k * f);
        }
        return out;
    }

    private static double niceStep(double raw) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / magnitude;
        return magnitude * (n < 1.5 ? 1 : n < 3.5 ? 2 : n < 7.5 ? 5 : 10);
    }

    /**
     * Labels go through the double overload of format, the one the app's formats override.
     */
    private String label(double value) {
        return labelFormat.format(value, new StringBuffer(), new FieldPosition(0)).toString();
    }
}
