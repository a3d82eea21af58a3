/*
 * Draws a small, label-free heart-rate trace in which each sensor sample is one point, one x unit
 * after the previous one, in a window 100 or 200 samples wide. The constructor builds bare axes
 * and a grey line series over dataAdapter and registers with the application's sensor-listener
 * list. onAttachedToWindow re-adds the view whenever it is missing, and onDetachedFromWindow
 * removes it only once no live activity remains. onDataReceived appends a point, trims the oldest
 * once the window is full and moves the window so the newest point sits at the right edge;
 * onStateChange resets the trace when a session is initiated.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.ShinobiChart;

/**
 * Fed only through the sensor-listener callbacks below, which both run against the same counter
 * and adapter.
 */
public class IBChartHRVMini extends ChartView implements IBSensorDataListener {
    final String TAG = "IBChartHRVMini";
    final float density;

    //maximum values on graph scale
    private final int MAX_CHART_LIMIT;

    //current playing x-axis range
    private int currentChartRange = 0;

    /**
     * Holds at most MAX_CHART_LIMIT + 1 points once trimming starts.
     */
    private DataAdapter<Double, Double> dataAdapter;

    public IBChartHRVMini(Context context) {
        this(context, null);
    }

    public IBChartHRVMini(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The window is 100 samples wide when the portrait_only resource is true, otherwise 200.
        MAX_CHART_LIMIT = getResources().getBoolean(R.bool.portrait_only) ? 100 : 200;
        density = getResources().getDisplayMetrics().density;
        ShinobiChart mShinobiChart = getShinobiChart();
        IBApplication ibApplication = (IBApplication) context.getApplicationContext();
        // Registered for sensor samples at construction; it is removed on a detach from a destroyed
        // activity.
        ibApplication.ibSensorDataListeners.add(this);

        NumberAxis xAxis = new NumberAxis();
        AxisStyle xAxisStyle = xAxis.getStyle();
        xAxisStyle.getGridlineStyle().setGridlinesShown(false);
        xAxisStyle.getTickStyle().setLabelsShown(false);
        xAxisStyle.getTickStyle().setMajorTicksShown(false);
        xAxisStyle.getTickStyle().setMinorTicksShown(false);

        // Panning outside the default range must be allowed because the window starts at negative
        // x and then moves right without limit.
        xAxis.allowPanningOutOfDefaultRange(true);
        xAxis.allowPanningOutOfMaxRange(true);

        // remove x-axis line
        xAxisStyle.getTickStyle().setLineWidth(0);

        xAxis.setDefaultRange(new NumberRange(0.0, 0.0 + (double) MAX_CHART_LIMIT));
        // Keeps the window set by onDataReceived from being reset when the adapter reports
        // changes.
        xAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
        mShinobiChart.setXAxis(xAxis);

        //Y-Axis On the Graph: This will decide the line width and its respective properties
        NumberAxis yAxis = new NumberAxis();
        AxisStyle yAxisStyle = yAxis.getStyle();
        yAxisStyle.getGridlineStyle().setGridlinesShown(false);
        yAxisStyle.getTickStyle().setLabelsShown(false);
        yAxisStyle.getTickStyle().setMajorTicksShown(false);
        yAxisStyle.getTickStyle().setMinorTicksShown(false);
        // Adds 2.0 y units of space above and below the plotted values.
        yAxis.setRangePaddingLow(2.0);
        yAxis.setRangePaddingHigh(2.0);
        mShinobiChart.setYAxis(yAxis);

        // An empty anonymous subclass gives a concrete adapter that the callbacks fill.
        this.dataAdapter = new DataAdapter<Double, Double>() {};

        /*
        Properties of the Line: All the properties of the line to be drawn on the graph is set here
         */
        LineSeries mLineSeries = new LineSeries();
        LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) mLineSeries.getStyle();

        mLineSeries.setTitle("");
        lineSeriesStyle.setLineColor(Color.parseColor("#595959"));
        lineSeriesStyle.setLineWidth(2);
        lineSeriesStyle.getPointStyle().setPointsShown(false);
        lineSeriesStyle.getSelectedPointStyle().setPointsShown(false);
        mLineSeries.setDataAdapter(this.dataAdapter);
        mShinobiChart.addSeries(mLineSeries);

        // Starts with the window ending at 0 so the first sample appears on the right edge.
        xAxis.requestCurrentDisplayedRange((-1.0 * MAX_CHART_LIMIT), 0.0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IBApplication ibApplication = (IBApplication) getContext().getApplicationContext();
        // The constructor has already registered this view, so the contains check prevents a
        // duplicate entry; after a removal on a destroyed activity, a later attach makes it live
        // again.
        if (!ibApplication.ibSensorDataListeners.contains(this)) {
            ibApplication.ibSensorDataListeners.add(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A tab switch detaches this view while the session goes on; it listens until its
        // activity is destroyed.
        if (BaseActivity.hasNoLiveActivity(getContext())) {
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDataReceived(Point point, IBI ibi) {
        // The sample's x value is the counter before this call's increment, one unit per sample.
        this.dataAdapter.add(new DataPoint<Double, Double>((double) currentChartRange, ibi.toHR()));

        // Trace with a limit of 100: points 0..100 accumulate untrimmed; from x 101 on, each add
        // is followed by a removal, so at x 150 the adapter holds 50..150.
        if (currentChartRange > MAX_CHART_LIMIT) {
            this.dataAdapter.remove(0);
        }

        NumberAxis xAxis = (NumberAxis) getShinobiChart().getXAxis();
        // Sets the window to x - limit .. x, for example 50..150 at x 150, matching the trimmed
        // data exactly.
        xAxis.requestCurrentDisplayedRange(-1.0 * MAX_CHART_LIMIT + currentChartRange, 0.0 + currentChartRange);

        this.dataAdapter.notifyDataChanged();

        currentChartRange = currentChartRange + 1;
    }

    @Override
    public void onStateChange(UserPrefDefinitions.SessionState state) {
        // Only INITIATED resets the counter, data and window; other states keep the current trace.
        if (state == UserPrefDefinitions.SessionState.INITIATED) {
            this.currentChartRange = 0;
            this.dataAdapter.clear();
            this.dataAdapter.notifyDataChanged();
            ((NumberAxis) getShinobiChart().getXAxis()).requestCurrentDisplayedRange(-1.0 * MAX_CHART_LIMIT, 0.0);
        }
    }
}
