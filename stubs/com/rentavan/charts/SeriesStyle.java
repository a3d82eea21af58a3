// Stands in for the com.rentavan.charts chart library (not served here): how a series looks.
package com.rentavan.charts;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Line and area colours shared by line and column series. A gradient fill runs from the area
 * colour at the top of the plot to the gradient colour at the y = 0 baseline.
 */
public abstract class SeriesStyle {

    public enum FillStyle { NONE, FLAT, GRADIENT }

    int lineColor = Color.BLACK;
    int areaColor;
    int areaColorGradient;
    FillStyle fillStyle;

    SeriesStyle(FillStyle fillStyle) {
        this.fillStyle = fillStyle;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setAreaColor(int color) {
        areaColor = color;
    }

    public void setAreaColorGradient(int color) {
        areaColorGradient = color;
    }

    public void setFillStyle(FillStyle style) {
        fillStyle = style;
    }

    Paint areaPaint(float top, float bottom, int topColor, int bottomColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(topColor);
        if (fillStyle == FillStyle.GRADIENT) {
            paint.setShader(new LinearGradient(0, top, 0, bottom, topColor, bottomColor, Shader.TileMode.CLAMP));
        }
        return paint;
    }
}
