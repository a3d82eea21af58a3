// Stands in for the com.rentavan.charts chart library (not served here): the points of a series.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ordered list of points, read by the series showing it each time its chart draws.
 * notifyDataChanged redraws those charts.
 */
public abstract class DataAdapter<X, Y> {

    // Sensor and worker threads fill adapters while the UI thread draws them, so all access locks.
    private final List<DataPoint<X, Y>> points = new ArrayList<>();
    private final List<Series<?>> series = new CopyOnWriteArrayList<>();

    public void add(DataPoint<X, Y> point) {
        synchronized (points) {
            points.add(point);
        }
    }

    public DataPoint<X, Y> get(int index) {
        synchronized (points) {
            return points.get(index);
        }
    }

    public int size() {
        synchronized (points) {
            return points.size();
        }
    }

    public void remove(int index) {
        synchronized (points) {
            points.remove(index);
        }
    }

    public void clear() {
        synchronized (points) {
            points.clear();
        }
    }

    public void notifyDataChanged() {
        for (Series<?> s : series) {
            s.dataChanged();
        }
    }

    void attach(Series<?> s) {
        series.add(s);
    }

    void detach(Series<?> s) {
        series.remove(s);
    }

    /**
     * The points as {x, y} doubles, in insertion order. A point without a finite position (a heart
     * rate from a stored zero interval is infinite) cannot be placed, so it is left out.
     */
    List<double[]> values() {
        List<double[]> out = new ArrayList<>();
        synchronized (points) {
            for (DataPoint<X, Y> p : points) {
                double x = ((Number) p.x).doubleValue();
                double y = ((Number) p.y).doubleValue();
                if (!Double.isNaN(x) && !Double.isInfinite(x) && !Double.isNaN(y) && !Double.isInfinite(y)) {
                    out.add(new double[]{x, y});
                }
            }
        }
        return out;
    }
}
