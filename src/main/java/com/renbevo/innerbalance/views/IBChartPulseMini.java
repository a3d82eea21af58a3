package com.renbevo.innerbalance.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.sensor.IBPulseListener;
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

/** Class that displays a small scrolling pulse chart
 */
public class IBChartPulseMini extends ChartView implements IBSensorDataListener, IBPulseListener {

    /**
     * Logical-pixel scale, used to turn dp widths into pixel counts for the window and the y
     * padding.
     */
    final String TAG = IBChartPulseMini.class.getSimpleName();
    final float density = getResources().getDisplayMetrics().density;

    /** Maximum number of data points shown on the chart.
     * 100dp wide on portrait-only devices, 200dp wide otherwise
     */
    private final int MAX_CHART_LIMIT = getResources().getBoolean(R.bool.portrait_only) ? (int) (100 * density) : (int) (200 * density);

    /**
     * Holds the visible trace, ordered by x, so index 0 is always the oldest sample.
     */
    private DataAdapter<Double, Double> dataAdapter;

    /**
     * X value for the next sample; one x unit per pulse sample. It goes back to 0 on session
     * start.
     */
    private int currentChartRange;
    /**
     * Last raw sample. It is 0 before the first session and -1 after a reset, and both values turn
     * smoothing off.
     */
    int previousPPG;

    public IBChartPulseMini(Context context) {
        this(context, null);
    }

    public IBChartPulseMini(Context context, AttributeSet attrs) {
        super(context, attrs);

        ShinobiChart chart = getShinobiChart();

        // set a callback so we listen for incoming pulse and score
        ((IBApplication) context.getApplicationContext()).ibSensorDataListeners.add(this);
        ((IBApplication) context.getApplicationContext()).ibPulseListeners.add(this);

        // x axis (don't show anything here since it's a mini graph)
        NumberAxis mAxis = new NumberAxis();
        AxisStyle mAxisStyle = mAxis.getStyle();
        mAxisStyle.getGridlineStyle().setGridlinesShown(false);
        mAxisStyle.getTickStyle().setLabelsShown(false);
        mAxisStyle.getTickStyle().setMajorTicksShown(false);
        mAxisStyle.getTickStyle().setMinorTicksShown(false);
        // Needed because the first window is -MAX_CHART_LIMIT..0, which lies outside the default
        // range.
        mAxis.allowPanningOutOfDefaultRange(true);
        mAxis.allowPanningOutOfMaxRange(true);
        mAxisStyle.getTickStyle().setLineWidth(0);
        // The window is MAX_CHART_LIMIT samples wide. For example, density 2 on a portrait-only
        // device gives 200 samples.
        mAxis.setDefaultRange(new NumberRange(0.0, 0.0 + MAX_CHART_LIMIT));
        // Keeps the scrolled window from snapping back to the default range whenever data changes.
        mAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
        chart.setXAxis(mAxis);

        // y axis (no title, no ticks, no numbers, add padding)
        NumberAxis yAxis = new NumberAxis();
        AxisStyle yAxisStyle = yAxis.getStyle();
        yAxisStyle.getGridlineStyle().setGridlinesShown(false);
        yAxisStyle.getTickStyle().setLabelsShown(false);
        yAxisStyle.getTickStyle().setMajorTicksShown(false);
        yAxisStyle.getTickStyle().setMinorTicksShown(false);
        yAxis.setRangePaddingLow(2.0 * density);
        yAxis.setRangePaddingHigh(2.0 * density);
        chart.setYAxis(yAxis);

        // add a custom data adapter, which contains the (X,Y) points we add and remove
        dataAdapter = new DataAdapter<Double, Double>() {
        };

        // init all properties for line chart (at 2px width, never shows points, gray, save to data adapter)
        LineSeries lineSeries = new LineSeries();
        LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) lineSeries.getStyle();
        lineSeries.setTitle("");
        lineSeriesStyle.setLineColor(Color.parseColor("#595959")); // gray
        lineSeriesStyle.setLineWidth(2);
        lineSeriesStyle.getPointStyle().setPointsShown(false);
        lineSeriesStyle.getSelectedPointStyle().setPointsShown(false);
        lineSeries.setDataAdapter(dataAdapter);
        chart.addSeries(lineSeries);

        // start with range -MAX_CHART_LIMIT to 0; onPulseReceived scrolls it forward
        mAxis.requestCurrentDisplayedRange(-1.0*MAX_CHART_LIMIT, 0.0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IBApplication app = (IBApplication) getContext().getApplicationContext();
        if (!app.ibSensorDataListeners.contains(this)) {
            app.ibSensorDataListeners.add(this);
        }
        if (!app.ibPulseListeners.contains(this)) {
            app.ibPulseListeners.add(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A tab switch detaches this view while the session goes on; it listens until its
        // activity is destroyed.
        if (BaseActivity.hasNoLiveActivity(getContext())) {
            IBApplication app = (IBApplication) getContext().getApplicationContext();
            app.ibSensorDataListeners.remove(this);
            app.ibPulseListeners.remove(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onStateChange(UserPrefDefinitions.SessionState state) {
        // Only a new session clears the trace; other states keep it.
        if(state == UserPrefDefinitions.SessionState.INITIATED){
            // reset lots of stuff
            previousPPG = -1;
            currentChartRange = 0;
            dataAdapter.clear();
            dataAdapter.notifyDataChanged();
            NumberAxis mAxis = (NumberAxis) getShinobiChart().getXAxis();
            mAxis.requestCurrentDisplayedRange(-1.0*MAX_CHART_LIMIT, 0.0);
        }
    }

    /**
     * Scores are ignored; this is here only to satisfy the listener interface.
     */
    @Override
    public void onDataReceived(Point point, IBI ibi) {
        // scored points are not shown in this chart
        return;
    }

    @Override
    public void onPulseReceived(int pulse, int inhale) {

        // simple smoothing filter averages with the previous sample when it is in range
        double pulseInHG = pulse;
        // Only a previous sample strictly between 0 and 124 is averaged. For example, 100 then 110
        // plots 105. A previous sample of 0, -1 or 130 plots the raw value.
        if(previousPPG > 0 && previousPPG < 125) {
            pulseInHG = (previousPPG + pulse) / 2.0;
        }
        // The raw value is stored, so each average covers two raw samples, not a running mean.
        previousPPG = pulse;

        // Add data points at top / end of screen
        dataAdapter.add(new DataPoint<Double, Double>((double) currentChartRange, pulseInHG));

        // Trimming starts only once x passes the limit, so the adapter settles at
        // MAX_CHART_LIMIT+1 points.
        if(currentChartRange > MAX_CHART_LIMIT) {
            // remove data points at bottom of screen
            dataAdapter.remove(0);
        }

        // update which x ranges are being shown
        NumberAxis mAxis = (NumberAxis) getShinobiChart().getXAxis();
        // The right edge tracks the newest point, and the window is always MAX_CHART_LIMIT wide.
        mAxis.requestCurrentDisplayedRange(-1.0 * MAX_CHART_LIMIT + currentChartRange, 0.0 + currentChartRange);

        dataAdapter.notifyDataChanged();
        // Incremented after use, so the first point after a reset sits at x = 0.
        currentChartRange++;
    }
}
