// Stands in for the com.rentavan.charts chart library (not served here): the view hosting a chart.
package com.rentavan.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * Draws its ShinobiChart on its own Canvas: the y axis on the left, the x axis below, the plot
 * area in the rest. View annotations are its children, laid over the plot area. Drags pan, pinches
 * zoom and double taps reset the axes that allow it.
 */
public class ChartView extends FrameLayout {

    private final ShinobiChart chart = new ShinobiChart(this);
    // The plot area the annotation views were last laid out in.
    private final RectF plot = new RectF();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaling;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips onDraw unless told otherwise.
        setWillNotDraw(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                for (Axis<?, ?> axis : axes()) {
                    axis.pan(dx, dy);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                for (Axis<?, ?> axis : axes()) {
                    axis.doubleTap();
                }
                return true;
            }
        });
        scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                for (Axis<?, ?> axis : axes()) {
                    axis.zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
    }

    public ShinobiChart getShinobiChart() {
        return chart;
    }

    // The chart draws on this view's Canvas, so there is no drawing surface to create or release
    // with the host's lifecycle.
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Styles may have changed while paused (the app recolours labels here), so the chart redraws.
     */
    public void onResume() {
        chart.redrawChart();
    }

    /**
     * No touch events arrive while paused, so a gesture in progress ends here.
     */
    public void onPause() {
        for (Axis<?, ?> axis : axes()) {
            axis.endGesture();
        }
    }

    public void onDestroy() {
    }

    private Axis<?, ?>[] axes() {
        Axis<?, ?> x = chart.getXAxis();
        Axis<?, ?> y = chart.getYAxis();
        return x == null || y == null ? new Axis<?, ?>[0] : new Axis<?, ?>[]{x, y};
    }

    /**
     * Takes each axis's current range for the draw and works out the plot area from the room the
     * axes need.
     */
    private RectF plotArea() {
        Axis<?, ?>[] axes = axes();
        if (axes.length == 0) {
            return new RectF(0, 0, getWidth(), getHeight());
        }
        for (Axis<?, ?> axis : axes) {
            axis.prepare(getResources().getDisplayMetrics());
        }
        RectF area = new RectF(axes[1].thickness(), 0, getWidth(), getHeight() - axes[0].thickness());
        axes[0].plot = area;
        axes[1].plot = area;
        return area;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        plot.set(plotArea());
        for (Annotation a : chart.getAnnotationsManager().annotations) {
            if (a.view != null) {
                a.layoutView(plot);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ChartStyle style = chart.getStyle();
        canvas.drawColor(style.backgroundColor);
        RectF area = plotArea();
        // New labels can change the room the axes take; the annotation views follow the plot area.
        if (!area.equals(plot)) {
            requestLayout();
        }
        Axis<?, ?>[] axes = axes();
        if (axes.length == 0) {
            return;
        }
        Paint background = new Paint();
        background.setColor(style.plotAreaBackgroundColor);
        canvas.drawRect(area, background);
        canvas.save();
        canvas.clipRect(area);
        chart.drawPlot(canvas);
        canvas.restore();
        for (Axis<?, ?> axis : axes) {
            axis.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaling.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            for (Axis<?, ?> axis : axes()) {
                axis.endGesture();
            }
        }
        return true;
    }
}
