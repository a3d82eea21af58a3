/*
 * Draws a live, scrolling heart-rate line in which each sample from the application's
 * sensor-listener list becomes one point, spaced 500 x units apart and labelled as minutes and
 * seconds. The constructor builds both axes, one line series backed by dataAdapter and a border
 * annotation, and registers the view as a listener. onDataReceived appends the point and slides
 * the visible window so the newest point sits at the right edge, and onStateChange resets
 * everything when a session is initiated. enableGraphForReview takes the chart off the live feed
 * and points the series at a stored adapter with gestures enabled. wasListening carries live
 * membership across a detach and re-attach pair.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.rentavan.charts.AnnotationsManager;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Series;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.TickMark;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;

public class IBChartHRV extends ChartView implements IBSensorDataListener {
    final String TAG = "IBChartHRV";
    final float density;
    /**
     * Holds only the night bits of uiMode; the end of the constructor compares it against the
     * night constants to pick the label colour.
     */
    int nightModeFlags;

    //maximum values on graph scale
    private final int MAX_XAXIS_LIMIT = 60000;
    private final int MAX_YAXIS_LIMIT = 20;

    //current playing x-axis range
    private int currentXAxisRange = 0;
    private long lastDateRcvdTime = 0;

    /**
     * Points of the live series, written only by the sensor callbacks; after enableGraphForReview
     * the series draws a different adapter instead.
     */
    private DataAdapter<Double, Double> dataAdapter;
    private Context mContext;
    /**
     * Set on detach to whether the listener list actually held this view, so re-attaching restores
     * live updates only for a chart that was live.
     */
    private boolean wasListening;

    public IBChartHRV(Context context) {
        this(context, null);
    }

    public IBChartHRV(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = getResources().getDisplayMetrics().density;
        //checks for dark mode or light mode
        nightModeFlags =
                getContext().getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        mContext = context;
        // Reads the first attribute of the IBTextView styleable as a font name; recycle releases
        // the TypedArray, so the value is copied out first.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IBTextView);
        String fontName = a.getString(0);
        a.recycle();

        // -- grab typeface for text
        if (fontName == null)
            fontName = "Regular";

        // Matching is case-insensitive, and any name other than Light or Medium, including the
        // default Regular, falls back to the regular font path.
        int font_res = R.string.path_font_regular;
        if (fontName.equalsIgnoreCase("Light")) {
            font_res = R.string.path_font_light;
        } else if (fontName.equalsIgnoreCase("Medium")) {
            font_res = R.string.path_font_medium;
        }
        // The asset path comes from a string resource; Typeface.createFromAsset throws if that
        // asset cannot be found, which fails construction.
        Typeface tfNormal = Typeface.createFromAsset(context.getAssets(), getResources().getString(font_res));
        ShinobiChart mShinobiChart = getShinobiChart();
        IBApplication ibApplication = (IBApplication) context.getApplicationContext();
        // Registered as soon as the view is built; enableGraphForReview and a detach from a
        // destroyed activity unregister it.
        ibApplication.ibSensorDataListeners.add(this);

        final NumberAxis xAxis = new NumberAxis();
        AxisStyle xAxisStyle = xAxis.getStyle();
        xAxisStyle.getGridlineStyle().setGridlinesShown(false);
        xAxisStyle.getTickStyle().setLabelTextSize(9);
        xAxisStyle.getTickStyle().setLabelTypeface(tfNormal);
        xAxisStyle.getTickStyle().setLabelsShown(true);
        xAxisStyle.getTickStyle().setMajorTicksShown(false);
        xAxisStyle.getTickStyle().setMinorTicksShown(false);
        xAxis.setDefaultRange(new NumberRange(0.0, (double) MAX_XAXIS_LIMIT));
        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        // Panning outside the default range must be allowed because the live window starts at
        // -60000..0 and keeps moving right past 60000.
        xAxis.allowPanningOutOfDefaultRange(true);
        xAxis.allowPanningOutOfMaxRange(true);
        // Keeps the window this code requests from being reset whenever notifyDataChanged reports
        // new data.
        xAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
        xAxis.setWidth(40.0f);
        // Places a label every 15000 units, which the formatter below shows as 00:15, 00:30 and so
        // on.
        xAxis.setMajorTickFrequency(15000.0);
        // formats milliseconds as mm:ss, hiding negative values
        NumberFormat formatter = new DecimalFormat() {
            @Override
            public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
                if (number < 0) {
                    result.append("");
                } else {
                    // Worked example: 75500 gives 75 whole seconds, so timehh is 1 and timemm is
                    // 15, giving "01:15"; the fractional 500 is truncated.
                    long inputSecs = (long) number / 1000;
                    long timehh = inputSecs / 60;
                    long timemm = inputSecs % 60;
                    String formattedTime = String.format("%02d:%02d", timehh, timemm);
                    result.append(formattedTime);
                }
                return result;
            }
        };
        xAxis.setLabelFormat(formatter);

        mShinobiChart.setXAxis(xAxis);

        //Y-Axis On the Graph: This will decide the line width and its respective properties
        final NumberAxis yAxis = new NumberAxis();
        AxisStyle yAxisStyle = yAxis.getStyle();
        yAxisStyle.getGridlineStyle().setGridlinesShown(false);
        yAxisStyle.getTickStyle().setLabelsShown(true);
        yAxisStyle.getTickStyle().setLabelTextSize(9);
        yAxisStyle.getTickStyle().setLabelTypeface(tfNormal);
        yAxisStyle.getTickStyle().setMajorTicksShown(false);
        yAxisStyle.getTickStyle().setMinorTicksShown(false);
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setRangePaddingLow(1.0);
        yAxis.setRangePaddingHigh(1.0);

        mShinobiChart.setYAxis(yAxis);

        // An empty anonymous subclass gives a concrete adapter that this chart fills itself.
        this.dataAdapter = new DataAdapter<Double, Double>() {};

        /*
        Properties of the Line: All the properties of the line to be drawn on the graph is set here
         */
        LineSeries mLineSeries = new LineSeries();
        LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) mLineSeries.getStyle();
        lineSeriesStyle.setLineColor(Color.rgb(48, 122, 224));
        lineSeriesStyle.setLineWidth(2);
        mLineSeries.setTitle("");
        lineSeriesStyle.getPointStyle().setPointsShown(false);
        lineSeriesStyle.getSelectedPointStyle().setPointsShown(false);
        mLineSeries.setDataAdapter(this.dataAdapter);
        mShinobiChart.addSeries(mLineSeries);

        // Starts with the window ending at 0 so the first point, at x 0, appears on the right edge
        // and the left of the minute stays blank under empty labels.
        xAxis.requestCurrentDisplayedRange(-1.0 * MAX_XAXIS_LIMIT, 0.0);

        /*
            Annotation: This is the way to draw lines, boxes, views on the graph.
            The below is code to draw float Box boundary
         */
        AnnotationsManager an = mShinobiChart.getAnnotationsManager();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View view1 = new View(getContext());
        view1.setLayoutParams(params);
        view1.setBackgroundResource(R.drawable.border_all);
        // The border is a full-size plain view with a drawable background, added as an annotation
        // with no data position on either axis.
        an.addViewAnnotation(view1, null, null, xAxis, yAxis);


        mShinobiChart.redrawChart();

        // Any mode other than explicitly yes or no leaves the library's default label colours;
        // onResume later replaces these with the textColor resource in any case.
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
            yAxisStyle.getTickStyle().setLabelColor(Color.BLACK);
            xAxisStyle.getTickStyle().setLabelColor(Color.BLACK);
        } else if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            yAxisStyle.getTickStyle().setLabelColor(Color.WHITE);
            xAxisStyle.getTickStyle().setLabelColor(Color.WHITE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        ShinobiChart mShinobiChart = getShinobiChart();
        // Runs after the constructor, so the label colour from the textColor resource overrides
        // the colour chosen from the night-mode flags.
        mShinobiChart.getXAxis().getStyle().getTickStyle().setLabelColor(getResources().getColor(R.color.textColor));
        mShinobiChart.getYAxis().getStyle().getTickStyle().setLabelColor(getResources().getColor(R.color.textColor));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Live again only if it was live when it left; a chart showing a stored session stays off.
        if (wasListening) {
            ((IBApplication) mContext.getApplicationContext()).ibSensorDataListeners.add(this);
            // Cleared so a later attach without a matching live detach does not add the view a
            // second time.
            wasListening = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A tab switch detaches this view while the session goes on; it listens until its
        // activity is destroyed.
        if (BaseActivity.hasNoLiveActivity(getContext())) {
            // remove returns false when enableGraphForReview already took the view off the list,
            // so a review chart records false here.
            wasListening = ((IBApplication) mContext.getApplicationContext()).ibSensorDataListeners.remove(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDataReceived(Point point, IBI ibi) {
        // The x value is the running counter before this sample's increment; the y value is the
        // heart rate converted from the interval.
        this.dataAdapter.add(new DataPoint<Double, Double>((double) currentXAxisRange, ibi.toHR()));

        NumberAxis xAxis = (NumberAxis) getShinobiChart().getXAxis();

        // Trace: points sit at 0, 500, ..., 60000; when x reaches 60500 the window becomes
        // 500..60500, from the second point to the newest, and the oldest point is dropped, so the
        // adapter keeps 121 points, which is exactly the visible window.
        if (currentXAxisRange > MAX_XAXIS_LIMIT) {
            xAxis.requestCurrentDisplayedRange(this.dataAdapter.get(1).getX(), this.dataAdapter.get(this.dataAdapter.size() - 1).getX());
            this.dataAdapter.remove(0);
        } else if (currentXAxisRange != 0) {
            NumberRange range = (NumberRange) xAxis.getCurrentDisplayedRange();
            xAxis.requestCurrentDisplayedRange(range.getMinimum().doubleValue() + 500, range.getMaximum().doubleValue() + 500);
        }

        // Called after both the add and any removal so the series redraws once with the final
        // contents.
        this.dataAdapter.notifyDataChanged();

        currentXAxisRange = currentXAxisRange + 500;
    }

    @Override
    public void onStateChange(UserPrefDefinitions.SessionState state) {
        // Only INITIATED acts; it restores the counter, data and window to their state after
        // construction, while other states leave the trace as it is.
        if (state == UserPrefDefinitions.SessionState.INITIATED) {
            this.currentXAxisRange = 0;
            this.dataAdapter.clear();
            this.dataAdapter.notifyDataChanged();
            ((NumberAxis) getShinobiChart().getXAxis()).requestCurrentDisplayedRange(-1.0 * MAX_XAXIS_LIMIT, 0.0);
        }
    }

    /**
     * Switches the chart from live display to browsing a stored session: it leaves the
     * sensor-listener list so dataAdapter stops growing, and it points series 0, the only series
     * the constructor adds, at the given adapter.
     */
    public void enableGraphForReview(final DataAdapter<Double, Double> dataAdapter) {
        IBApplication ibApplication = (IBApplication) mContext.getApplicationContext();
        ibApplication.ibSensorDataListeners.remove(this);
        final Series lSeries = getShinobiChart().getSeries().get(0);
        lSeries.setDataAdapter(dataAdapter);

        //Enable panning on X-Axis
        NumberAxis xAxis = (NumberAxis) getShinobiChart().getXAxis();
        // Panning stays within the axis's data range, and the first minute, 0..60000, is shown
        // first.
        xAxis.allowPanningOutOfMaxRange(false);
        xAxis.enableGesturePanning(true);
        xAxis.requestCurrentDisplayedRange(0.0, (double) IBChartHRV.this.MAX_XAXIS_LIMIT);

        //Y Axis pinch
        NumberAxis yAxis = (NumberAxis) getShinobiChart().getYAxis();
        // Extends the lower end of the current y range by 10, for example 60..90 becomes 50..90; a
        // double tap later resets y to its default range.
        NumberRange range = (NumberRange) yAxis.getCurrentDisplayedRange();
        yAxis.requestCurrentDisplayedRange(range.getMinimum().doubleValue() - 10, range.getMaximum());
        yAxis.enableGestureZooming(true);
        yAxis.setDoubleTapBehavior(Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE);

        // Notifies the stored adapter, not the live one, so the swapped-in series draws its data.
        dataAdapter.notifyDataChanged();
    }

}
