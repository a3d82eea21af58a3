// Stands in for the com.rentavan.charts chart library (not served here): a chart's annotations.
package com.rentavan.charts;

import android.graphics.Canvas;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adds annotations to a chart; they stay until they are removed or the chart is gone.
 */
public class AnnotationsManager {

    private final ChartView view;
    // Bands are added from sensor callbacks while the UI thread draws.
    final List<Annotation> annotations = new CopyOnWriteArrayList<>();

    AnnotationsManager(ChartView view) {
        this.view = view;
    }

    /**
     * The view becomes a child of the chart view, laid over the plot area (see Annotation).
     */
    public Annotation addViewAnnotation(View annotationView, Object x, Object y, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        Annotation a = new Annotation(xAxis, yAxis);
        a.view = annotationView;
        a.x = x;
        a.y = y;
        view.addView(annotationView);
        return add(a);
    }

    public Annotation addVerticalBandAnnotation(NumberRange xRange, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        Annotation a = new Annotation(xAxis, yAxis);
        a.xRange = xRange;
        return add(a);
    }

    public Annotation addHorizontalBandAnnotation(NumberRange yRange, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        Annotation a = new Annotation(xAxis, yAxis);
        a.yRange = yRange;
        return add(a);
    }

    /**
     * A line across the plot area at y, width pixels thick.
     */
    public Annotation addHorizontalLineAnnotation(Object y, float width, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        Annotation a = new Annotation(xAxis, yAxis);
        a.lineY = (Number) y;
        a.lineWidth = width;
        return add(a);
    }

    public void removeAnnotation(Annotation a) {
        annotations.remove(a);
        view.postInvalidate();
    }

    private Annotation add(Annotation a) {
        annotations.add(a);
        view.postInvalidate();
        return a;
    }

    void draw(Canvas canvas, Annotation.Position position) {
        for (Annotation a : annotations) {
            if (a.position == position) {
                a.draw(canvas);
            }
        }
    }
}
