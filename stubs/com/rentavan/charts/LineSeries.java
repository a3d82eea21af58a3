// Stands in for the com.rentavan.charts chart library (not served here): a line series.
package com.rentavan.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.List;

/**
 * Joins the points in adapter order with a line, optionally filling down to y = 0.
 */
public class LineSeries extends Series<LineSeriesStyle> {

    public LineSeries() {
        super(new LineSeriesStyle());
    }

    @Override
    void draw(Canvas canvas, Axis<?, ?> xAxis, Axis<?, ?> yAxis, int column, int columns) {
        List<double[]> points = points();
        if (points.isEmpty()) {
            return;
        }
        LineSeriesStyle style = getStyle();
        Path line = new Path();
        for (int i = 0; i < points.size(); i++) {
            float x = xAxis.toPixel(points.get(i)[0]);
            float y = yAxis.toPixel(points.get(i)[1]);
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        boolean filled = style.fillStyle != SeriesStyle.FillStyle.NONE;
        if (filled) {
            // The area is closed along the y = 0 baseline (held inside the plot); the part above it
            // and the part below it are painted in their own colours.
            RectF plot = yAxis.plot;
            float base = Math.max(plot.top, Math.min(plot.bottom, yAxis.toPixel(0)));
            Path area = new Path(line);
            area.lineTo(xAxis.toPixel(points.get(points.size() - 1)[0]), base);
            area.lineTo(xAxis.toPixel(points.get(0)[0]), base);
            area.close();
            canvas.save();
            canvas.clipRect(plot.left, plot.top, plot.right, base);
            canvas.drawPath(area, style.areaPaint(plot.top, base, style.areaColor, style.areaColorGradient));
            canvas.restore();
            canvas.save();
            canvas.clipRect(plot.left, base, plot.right, plot.bottom);
            canvas.drawPath(area, style.areaPaint(base, plot.bottom, style.areaColorBelowBaseline,
                    style.areaColorGradientBelowBaseline));
            canvas.restore();
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(style.lineWidth);
        paint.setColor(filled ? style.areaLineColor : style.lineColor);
        canvas.drawPath(line, paint);
        if (style.getPointStyle().pointsShown) {
            paint.setStyle(Paint.Style.FILL);
            for (double[] p : points) {
                canvas.drawCircle(xAxis.toPixel(p[0]), yAxis.toPixel(p[1]), style.lineWidth + 2, paint);
            }
        }
    }
}
