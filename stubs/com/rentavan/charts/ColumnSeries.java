// Stands in for the com.rentavan.charts chart library (not served here): a column series.
package com.rentavan.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * One column per point, from y = 0 to the point's value.
 */
public class ColumnSeries extends Series<ColumnSeriesStyle> {

    public ColumnSeries() {
        super(new ColumnSeriesStyle());
    }

    @Override
    void draw(Canvas canvas, Axis<?, ?> xAxis, Axis<?, ?> yAxis, int column, int columns) {
        List<double[]> points = points();
        ColumnSeriesStyle style = getStyle();
        // The columns of all column series at one x value form a set as wide as the smallest step
        // between x values (1 with a single point), less the paddings of the x axis style.
        double step = Double.MAX_VALUE;
        for (int i = 1; i < points.size(); i++) {
            double d = Math.abs(points.get(i)[0] - points.get(i - 1)[0]);
            if (d > 0) {
                step = Math.min(step, d);
            }
        }
        if (step == Double.MAX_VALUE) {
            step = 1;
        }
        float stepPx = Math.abs(xAxis.toPixel(step) - xAxis.toPixel(0));
        float pad = xAxis.getStyle().interSeriesPadding / 100f;
        float setPad = xAxis.getStyle().interSeriesSetPadding / 100f;
        float width = stepPx / (columns + (columns - 1) * pad + setPad);

        RectF plot = yAxis.plot;
        float base = Math.max(plot.top, Math.min(plot.bottom, yAxis.toPixel(0)));
        Paint fill = style.areaPaint(plot.top, base, style.areaColor, style.areaColorGradient);
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(style.lineColor);
        for (double[] p : points) {
            float left = xAxis.toPixel(p[0]) - stepPx / 2 + width * (setPad / 2 + column * (1 + pad));
            float top = yAxis.toPixel(p[1]);
            RectF r = new RectF(left, Math.min(top, base), left + width, Math.max(top, base));
            canvas.drawRect(r, fill);
            canvas.drawRect(r, outline);
        }
    }
}
