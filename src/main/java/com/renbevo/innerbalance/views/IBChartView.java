/*
 * Chart view that resolves a font asset path from the IBTextView font attribute, in the same way
 * as the spectrum chart, and lets callers recolor its background.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.renbevo.innerbalance.R;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.ChartView;

public class IBChartView extends ChartView {

    final String TAG = IBChartView.class.getSimpleName();

    public IBChartView(Context context) {
        this(context, null);
    }

    public IBChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // resolve the font from the font type attribute
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IBTextView);
        // An absent attribute becomes "Regular", and anything other than Light or Medium maps to
        // the regular font path.
        String path = a.getString(0) == null ? "Regular" : a.getString(0);
        a.recycle();
        if(path.equalsIgnoreCase("Light"))
            path = getResources().getString(R.string.path_font_light);
        else if (path.equalsIgnoreCase("Medium")) {
            path = getResources().getString(R.string.path_font_medium);
        }
        else{
            path= getResources().getString(R.string.path_font_regular);
        }
        Typeface.createFromAsset(context.getAssets(), path);
    }
    /**
     * Gives the chart background and the plot area the same color, so the plot shows no separate
     * panel.
     */
    public void setThemeColor(int color)
    {
        ChartStyle chartStyle = getShinobiChart().getStyle();
        chartStyle.setBackgroundColor(color);
        chartStyle.setPlotAreaBackgroundColor(color);
    }
}
