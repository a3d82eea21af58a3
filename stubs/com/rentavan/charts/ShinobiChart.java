// Stands in for the com.rentavan.charts chart library (not served here): the chart of a ChartView.
package com.rentavan.charts;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the axes, series, annotations and style one ChartView draws, and tells listeners about
 * axis range changes and gestures.
 */
public class ShinobiChart {

    public interface OnAxisRangeChangeListener {
        void onAxisRangeChange(Axis<?, ?> axis);
    }

    public interface OnAxisMotionStateChangeListener {
        void onAxisMotionStateChange(Axis<?, ?> axis);
    }

    private final ChartView view;
    private final ChartStyle style = new ChartStyle();
    private final List<Series<?>> series = new CopyOnWriteArrayList<>();
    private final AnnotationsManager annotationsManager;
    private volatile Axis<?, ?> xAxis;
    private volatile Axis<?, ?> yAxis;
    private volatile OnAxisRangeChangeListener rangeListener;
    private volatile OnAxisMotionStateChangeListener motionListener;

    ShinobiChart(ChartView view) {
        this.view = view;
        annotationsManager = new AnnotationsManager(view);
    }

    public ChartStyle getStyle() {
        return style;
    }

    public void setXAxis(Axis<?, ?> axis) {
        axis.attach(this, false);
        xAxis = axis;
        redrawChart();
    }

    public void setYAxis(Axis<?, ?> axis) {
        axis.attach(this, true);
        yAxis = axis;
        redrawChart();
    }

    public Axis<?, ?> getXAxis() {
        return xAxis;
    }

    public Axis<?, ?> getYAxis() {
        return yAxis;
    }

    public void addSeries(Series<?> s) {
        s.chart = this;
        series.add(s);
        redrawChart();
    }

    public void removeSeries(Series<?> s) {
        series.remove(s);
        s.chart = null;
        redrawChart();
    }

    /**
     * A copy, so callers can remove series while walking it.
     */
    public List<Series<?>> getSeries() {
        return new ArrayList<>(series);
    }

    public AnnotationsManager getAnnotationsManager() {
        return annotationsManager;
    }

    /**
     * Safe from any thread: data arrives on sensor and worker threads.
     */
    public void redrawChart() {
        view.postInvalidate();
    }

    /**
     * Told of every change of an axis's displayed range, from requests and gestures; null stops it.
     */
    public void setOnAxisRangeChangeListener(OnAxisRangeChangeListener listener) {
        rangeListener = listener;
    }

    /**
     * Told when a gesture starts moving an axis (GESTURE) and when it ends (STOPPED).
     */
    public void setOnAxisMotionStateChangeListener(OnAxisMotionStateChangeListener listener) {
        motionListener = listener;
    }

    void dataChanged() {
        Axis<?, ?> x = xAxis;
        Axis<?, ?> y = yAxis;
        if (x != null) {
            x.dataChanged();
        }
        if (y != null) {
            y.dataChanged();
        }
        redrawChart();
    }

    void rangeChanged(Axis<?, ?> axis) {
        OnAxisRangeChangeListener l = rangeListener;
        if (l != null) {
            l.onAxisRangeChange(axis);
        }
        redrawChart();
    }

    void motionStateChanged(Axis<?, ?> axis) {
        OnAxisMotionStateChangeListener l = motionListener;
        if (l != null) {
            l.onAxisMotionStateChange(axis);
        }
    }

    /**
     * Draws behind-data annotations, the series, then the other annotations, into the plot area
     * the axes were prepared with.
     */
    void drawPlot(Canvas canvas) {
        annotationsManager.draw(canvas, Annotation.Position.BEHIND_DATA);
        int columns = 0;
        for (Series<?> s : series) {
            if (s instanceof ColumnSeries) {
                columns++;
            }
        }
        int column = 0;
        for (Series<?> s : series) {
            s.draw(canvas, xAxis, yAxis, column, columns);
            if (s instanceof ColumnSeries) {
                column++;
            }
        }
        annotationsManager.draw(canvas, Annotation.Position.IN_FRONT_OF_DATA);
    }
}
