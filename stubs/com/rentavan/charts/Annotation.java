// Stands in for the com.rentavan.charts chart library (not served here): a chart annotation.
package com.rentavan.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A band, a line or a view placed in the plot area by values on its axes. A band or line spans the
 * whole plot area across its own direction.
 */
public class Annotation {

    public enum Position { IN_FRONT_OF_DATA, BEHIND_DATA }

    /**
     * The fill colour of a band or line.
     */
    public static class Style {
        int backgroundColor;

        public void setBackgroundColor(int color) {
            backgroundColor = color;
        }
    }

    private final Style style = new Style();
    volatile Position position = Position.IN_FRONT_OF_DATA;
    final Axis<?, ?> xAxis;
    final Axis<?, ?> yAxis;
    // Exactly one of these kinds is set: x band, y band, horizontal line (value and pixel width),
    // or view (at x,y, or placed by its gravity when they are null).
    NumberRange xRange;
    NumberRange yRange;
    Number lineY;
    float lineWidth;
    View view;
    Object x;
    Object y;

    Annotation(Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    public Style getStyle() {
        return style;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    void draw(Canvas canvas) {
        if (view != null) {
            return;
        }
        RectF plot = yAxis.plot;
        RectF r = new RectF(plot);
        if (xRange != null) {
            r.left = xAxis.toPixel(xRange.getMinimum());
            r.right = xAxis.toPixel(xRange.getMaximum());
        }
        if (yRange != null) {
            r.bottom = yAxis.toPixel(yRange.getMinimum());
            r.top = yAxis.toPixel(yRange.getMaximum());
        }
        if (lineY != null) {
            float p = yAxis.toPixel(lineY.doubleValue());
            r.top = p - lineWidth / 2;
            r.bottom = p + lineWidth / 2;
        }
        Paint paint = new Paint();
        paint.setColor(style.backgroundColor);
        canvas.drawRect(r, paint);
    }

    /**
     * Measures the view against the plot area (MATCH_PARENT fills it) and lays it out there.
     */
    void layoutView(RectF plot) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        Rect area = new Rect((int) plot.left, (int) plot.top, (int) plot.right, (int) plot.bottom);
        view.measure(spec(lp.width, area.width()), spec(lp.height, area.height()));
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        Rect out = new Rect();
        if (x != null && y != null) {
            int cx = (int) xAxis.toPixel(((Number) x).doubleValue());
            int cy = (int) yAxis.toPixel(((Number) y).doubleValue());
            out.set(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
        } else {
            Gravity.apply(lp.gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY ? Gravity.TOP | Gravity.START : lp.gravity,
                    w, h, area, out, view.getLayoutDirection());
        }
        view.layout(out.left, out.top, out.right, out.bottom);
    }

    private static int spec(int size, int available) {
        if (size == ViewGroup.LayoutParams.MATCH_PARENT) {
            return View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.EXACTLY);
        }
        if (size == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.AT_MOST);
        }
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }
}
