/*
 * Plots coherence score against elapsed seconds as one white line over colored threshold bands,
 * either live from the sensor or as a stored session for review. The constructor reads the
 * challenge level's thresholds and then builds both axes, the series and its adapter, a border and
 * the bands, and registers the view as a sensor listener. onDataReceived adds one point every five
 * seconds of x, slides a 180-second window and raises the y range and green band when a new
 * maximum passes the high threshold. onStateChange resets all of this when a session is initiated.
 * enableGraphForReview stops listening and shows a given adapter, while attach and detach
 * re-register or remove the view based on whether an activity is still alive.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.hmbase.Score;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.CoherenceThreshold;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.rentavan.charts.Annotation;
import com.rentavan.charts.AnnotationsManager;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;
import com.rentavan.charts.TickMark;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chart View Class for COT
 */
public class IBChartCOT extends ChartView implements IBSensorDataListener{

    final String TAG = "IBChartCOT";

    final float density;
    /**
     * Highest coherence score seen since the last reset, or the stored maximum in review. It sets
     * the y range top, a third tick and the top of the green band, but only once it exceeds the
     * high threshold.
     */
    double _maxScore = 0;

    /**
     * Width of the visible x window in seconds; 180 is labelled 03:00. It is also the x value past
     * which each new point pushes out the oldest one.
     */
    private final double MAX_XAXIS_LIMIT = 180;
    /**
     * X value in seconds for the next accepted point, stepping by 5. After 37 points it is 185,
     * the first value above the limit.
     */
    private int currentXAxisRange = 0;
    private DataAdapter<Double, Double> dataAdapter;

    private long lastDateRcvdTime = 0;
    private Context mContext;
    /**
     * Set only when onDetachedFromWindow actually removed this view from the listener list, so
     * onAttachedToWindow re-adds exactly what was removed.
     */
    private boolean wasListening;
    /**
     * Night-mode bits of uiMode, captured once at construction.
     */
    int nightModeFlags;
    /**
     * Medium and high score boundaries for the current challenge level. The y ticks and every band
     * and line are placed from them, and session start and review replace them.
     */
    CoherenceThreshold coherenceThreshold;
    /** The bands and lines that setupAnnotation drew last, removed when it draws them again. */
    private final List<Annotation> bandAnnotations = new ArrayList<Annotation>();

    public IBChartCOT(Context context) {
        this(context, null);
    }

    /**
     * Thresholds must be read before the y axis and bands are built, because the default range,
     * ticks and annotations all come from them.
     */
    public IBChartCOT(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = getResources().getDisplayMetrics().density;
        nightModeFlags = getContext().getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        this.mContext = context;
        // Index 0 of the IBTextView styleable gives the font name, with "Regular" when absent. The
        // array is recycled once the name is read.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IBTextView);
        final String fontName = a.getString(0) == null ? "Regular" :
                a.getString(0);
        a.recycle();
        // The match ignores case, and any name other than Light or Medium falls back to the
        // regular font path.
        int id = R.string.path_font_regular;
        if (fontName.equalsIgnoreCase("Light")) {
            id = R.string.path_font_light;
        } else if (fontName.equalsIgnoreCase("Medium")) {
            id = R.string.path_font_medium;
        }
        // One typeface loaded from the asset path in a string resource serves the tick labels of
        // both axes.
        Typeface font = Typeface.createFromAsset(context.getAssets(),
                getResources().getString(id));

        final ShinobiChart shinobiChart = getShinobiChart();

        // The challenge level comes from the stored session preferences under "IBSETTINGS".
        SharedPreferences sharedPrefs = mContext.getApplicationContext().
                getSharedPreferences("IBSETTINGS", Context.MODE_PRIVATE);
        SessionPreference prefs = SessionPreference.getInstance();
        prefs = prefs.readPreference(sharedPrefs);
        coherenceThreshold = CommonUtils.getThreshold(prefs.challengeLevel);

        IBApplication app = (IBApplication)(mContext.getApplicationContext());
        // Registers this view for live sensor callbacks; enableGraphForReview and a detach from a
        // destroyed activity remove it again.
        app.ibSensorDataListeners.add(this);

        LineSeries series = null;

        //X Axis
        NumberAxis xAxis = new NumberAxis();
        final AxisStyle xAxisStyle = xAxis.getStyle();
        xAxisStyle.getGridlineStyle().setGridlinesShown(false);
        xAxisStyle.getTickStyle().setLabelTextSize(9f);
        xAxisStyle.getTickStyle().setLabelTypeface(font);
        xAxisStyle.getTickStyle().setLabelsShown(true);
        xAxisStyle.getTickStyle().setMajorTicksShown(false);
        xAxisStyle.getTickStyle().setMinorTicksShown(false);
        // Default range of 0 to 180 seconds, the same width as the sliding window used later.
        xAxis.setDefaultRange(new NumberRange(0.0d, MAX_XAXIS_LIMIT));
        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.allowPanningOutOfDefaultRange(true);
        xAxis.allowPanningOutOfMaxRange(true);
        xAxis.setMajorTickFrequency(30.0);
        // Formats seconds as mm:ss, so 95 gives "01:35". Zero and negative values print nothing,
        // which keeps the starting -180..0 window unlabelled, and minutes are not wrapped, so 3600
        // gives "60:00".
        xAxis.setLabelFormat(new DecimalFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer out, FieldPosition pos) {
                if (value <= 0) {
                    out.append("");
                } else {
                    out.append(String.format("%02d:%02d", (long) (value / 60), (long) (value % 60)));
                }
                return out;
            }
        });
        shinobiChart.setXAxis(xAxis);

        //Y Axis
        NumberAxis yAxis = new NumberAxis();
        final AxisStyle yAxisStyle = yAxis.getStyle();
        yAxisStyle.getGridlineStyle().setGridlinesShown(false);
        yAxisStyle.getTickStyle().setLabelsShown(true);
        yAxisStyle.getTickStyle().setLabelTextSize(9f);
        yAxisStyle.getTickStyle().setLabelTypeface(font);
        yAxisStyle.getTickStyle().setMajorTicksShown(false);
        yAxisStyle.getTickStyle().setMinorTicksShown(false);
        // The top sits 0.3 above the high threshold, which is exactly the default height of the
        // green band.
        yAxis.setDefaultRange(new NumberRange(0.0d, coherenceThreshold.highThreshold + 0.3d));
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.allowPanningOutOfDefaultRange(true);
        yAxis.allowPanningOutOfMaxRange(true);
        // Keeps the requested y range when the adapter reports new data instead of letting the
        // chart reset it.
        yAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
        // Ticks appear only at the two thresholds, so labels mark the band edges.
        List<Double> majorTickMarkList = new ArrayList<Double>();
        majorTickMarkList.add(coherenceThreshold.mediumThreshold);
        majorTickMarkList.add(coherenceThreshold.highThreshold);
        yAxis.setMajorTickMarkValues(majorTickMarkList);
        shinobiChart.setYAxis(yAxis);

        // Adapter for live points. Review swaps the series onto another adapter, but this field
        // still refers to the live one.
        dataAdapter = new SimpleDataAdapter<>();
        series = new LineSeries();
        final LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) series.getStyle();
        lineSeriesStyle.setLineColor(Color.WHITE);
        lineSeriesStyle.setLineWidth(2f);
        series.setTitle("");
        lineSeriesStyle.getPointStyle().setPointsShown(false);
        lineSeriesStyle.getSelectedPointStyle().setPointsShown(false);

        series.setDataAdapter(dataAdapter);
        shinobiChart.addSeries(series);

        //set original axis in -180 to 0 region
        xAxis.requestCurrentDisplayedRange(-180.0, 0.0);
        xAxis.setCurrentDisplayedRangePreservedOnUpdate(true);

        final AnnotationsManager annotationsManager = shinobiChart.getAnnotationsManager();
        //View annotation to draw border around the chart
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A plain view with a border drawable, stretched over the whole plot area as a view
        // annotation.
        View annotationView = new View(getContext());
        annotationView.setLayoutParams(params);
        annotationView.setBackgroundResource(R.drawable.border_all);
        annotationsManager.addViewAnnotation(annotationView, null, null, xAxis, yAxis);

        //Draw the coherence bands and threshold lines
        setupAnnotation();

        // Any other mode value leaves the chart's default label colors.
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                xAxis.getStyle().getTickStyle().setLabelColor(Color.WHITE);
                yAxis.getStyle().getTickStyle().setLabelColor(Color.WHITE);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                xAxis.getStyle().getTickStyle().setLabelColor(Color.BLACK);
                yAxis.getStyle().getTickStyle().setLabelColor(Color.BLACK);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Each resume sets both label colors from the textColor resource, replacing the colors
        // chosen in the constructor.
        getShinobiChart().getXAxis().getStyle().getTickStyle().setLabelColor(getResources().getColor(R.color.textColor));
        getShinobiChart().getYAxis().getStyle().getTickStyle().setLabelColor(getResources().getColor(R.color.textColor));

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Live again only if it was live when it left; a chart showing a stored session stays off.
        if (wasListening) {
            ((IBApplication) mContext.getApplicationContext()).ibSensorDataListeners.add(this);
            // Cleared so that a later attach without a matching removal does not add the view a
            // second time.
            wasListening = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A tab switch detaches this view while the session goes on; it listens until its
        // activity is destroyed.
        if (BaseActivity.hasNoLiveActivity(getContext())) {
            // The boolean from remove records whether the view was registered at all.
            wasListening = ((IBApplication) mContext.getApplicationContext()).ibSensorDataListeners.remove(this);
        }
        super.onDetachedFromWindow();
    }


    @Override
    public void onDataReceived(Point point, IBI ibi) {
        // Only scores with result true are plotted. Other scores leave the adapter, ranges and x
        // counter as they were.
        final Score dataPoint = point.score();
        if (dataPoint.result) {
            dataAdapter.add(new DataPoint(Double.valueOf(currentXAxisRange), dataPoint.coherenceScore));
            NumberAxis xAxis = (NumberAxis) getShinobiChart().getXAxis();
            /*We will have initial range set from -180 to 0. and hold this for MAX_XAXIS_LIMIT = 180 count of data
            * after this the range moves by 5 with each new point
            */
            if (currentXAxisRange > MAX_XAXIS_LIMIT) {
                // Trace: points 0..180 make 37 entries, and the point at 185 makes 38. The window
                // becomes get(1)=5 to 185, then entry 0 is dropped, leaving 37 points across 180
                // seconds.
                xAxis.requestCurrentDisplayedRange(dataAdapter.get(1).getX(), dataAdapter.get((dataAdapter.size() - 1)).getX());
                dataAdapter.remove(0);  //remove dot[0] and new one is added from incoming packet
            } else if(currentXAxisRange!=0){
                NumberRange tempRange = (NumberRange) xAxis.getCurrentDisplayedRange();
                xAxis.requestCurrentDisplayedRange((double) tempRange.getMinimum() + 5.0, (double) tempRange.getMaximum() + 5.0);
            }

            // A new maximum is stored even when it is below the high threshold, but the y axis is
            // rescaled only once the maximum exceeds that threshold.
            if(dataPoint.coherenceScore > _maxScore) {
                _maxScore = dataPoint.coherenceScore;
                if(_maxScore > coherenceThreshold.highThreshold) {
                    _maxScore = dataPoint.coherenceScore;
                    // Floors to one decimal for the extra tick, so 2.57 becomes 2.5.
                    BigDecimal bd = new BigDecimal(_maxScore).setScale(1, RoundingMode.FLOOR);
                    NumberAxis yAxis = (NumberAxis) getShinobiChart().getYAxis();
                    // Example: with a high threshold of 2.0 and a score of 2.57, y shows 0..2.87
                    // and the ticks fall at medium, 2.0 and 2.5.
                    yAxis.requestCurrentDisplayedRange(0.0, _maxScore + 0.3d);
                    List<Double> majorTickMarkList = new ArrayList<Double>();
                    majorTickMarkList.add(coherenceThreshold.mediumThreshold);
                    majorTickMarkList.add(coherenceThreshold.highThreshold);
                    majorTickMarkList.add(bd.doubleValue());
                    yAxis.setMajorTickMarkValues(majorTickMarkList);
                    // Rebuilds the bands so the green band reaches above the new y top, to 3.17 in
                    // that example.
                    setupAnnotation();
                }
            }
            // The counter advances only after the point has been stored with the old value.
            dataAdapter.notifyDataChanged();
            currentXAxisRange += 5;
        }
    }

    /**
     * Draws bands behind the line: red from 0 to medium, blue from medium to high, green from high
     * upward, plus dark lines at both thresholds, in place of those drawn before. Reads
     * coherenceThreshold and _maxScore, so both must be current before calling.
     */
    private void setupAnnotation(){
        final ShinobiChart shinobiChart = getShinobiChart();
        final AnnotationsManager annotationsManager = shinobiChart.getAnnotationsManager();
        // Removes the five annotations from the last call so repeated calls do not stack bands.
        // The list is empty on the first call, and the border annotation is never in it.
        for (Annotation annotation : bandAnnotations) {
            annotationsManager.removeAnnotation(annotation);
        }

        /*****************************Red**************************************/
        Annotation rgbAnnotationRed = annotationsManager.addHorizontalBandAnnotation(
                new NumberRange(0.0d, coherenceThreshold.mediumThreshold), // y-axis value range for band
                shinobiChart.getXAxis(), // xAxis
                shinobiChart.getYAxis()  // yAxis
        );

        rgbAnnotationRed.getStyle().setBackgroundColor(Color.argb(255, 250, 37, 69));
        rgbAnnotationRed.setPosition(Annotation.Position.BEHIND_DATA);


        /*****************************Blue**************************************/
        Annotation rgbAnnotationBlue = annotationsManager.addHorizontalBandAnnotation(
                new NumberRange(coherenceThreshold.mediumThreshold, coherenceThreshold.highThreshold), // y-axis value range for band
                shinobiChart.getXAxis(), // xAxis
                shinobiChart.getYAxis()  // yAxis
        );

        rgbAnnotationBlue.getStyle().setBackgroundColor(Color.argb(255, 47, 121, 224));
        rgbAnnotationBlue.setPosition(Annotation.Position.BEHIND_DATA);

        /*****************************Green**************************************/
        Annotation rgbAnnotationGreen;
        // With _maxScore above high, the band runs to max+0.6, at or beyond any y top set from it.
        // Otherwise it is 0.3 tall, matching the default top.
        if(_maxScore > coherenceThreshold.highThreshold) {
            rgbAnnotationGreen = annotationsManager.addHorizontalBandAnnotation(
                    new NumberRange(coherenceThreshold.highThreshold, _maxScore + 0.6),
                    shinobiChart.getXAxis(), // xAxis
                    shinobiChart.getYAxis()  // yAxis
            );
        } else {
            rgbAnnotationGreen = annotationsManager.addHorizontalBandAnnotation(
                    new NumberRange(coherenceThreshold.highThreshold, coherenceThreshold.highThreshold + 0.3),
                    shinobiChart.getXAxis(), // xAxis
                    shinobiChart.getYAxis()  // yAxis
            );
        }

        rgbAnnotationGreen.getStyle().setBackgroundColor(Color.argb(255, 100, 192, 30));
        rgbAnnotationGreen.setPosition(Annotation.Position.BEHIND_DATA);

        /***************** Dark horizontal lines with partial opacity **********************/

        Annotation whRGBHorizontalAnnotation = annotationsManager.addHorizontalLineAnnotation(
                coherenceThreshold.mediumThreshold, // Y coordinate for position of line
                2f,                        // Width i.e. allotted vertical space
                shinobiChart.getXAxis(),    // X axis
                shinobiChart.getYAxis()     // Y axis
        );

        // Alpha 229 of 255 gives a near-opaque black line two units thick at each threshold.
        whRGBHorizontalAnnotation.getStyle().setBackgroundColor(Color.argb(229, 0, 0, 0));
        whRGBHorizontalAnnotation.setPosition(Annotation.Position.BEHIND_DATA);

        Annotation whRGBHorizontalAnnotation2 = annotationsManager.addHorizontalLineAnnotation(
                coherenceThreshold.highThreshold, // Y coordinate for position of line
                2f,                        // Width i.e. allotted vertical space
                shinobiChart.getXAxis(),    // X axis
                shinobiChart.getYAxis()     // Y axis
        );

        whRGBHorizontalAnnotation2.getStyle().setBackgroundColor(Color.argb(229, 0, 0, 0));
        whRGBHorizontalAnnotation2.setPosition(Annotation.Position.BEHIND_DATA);
        // The list is replaced only after all five annotations exist, so the next call removes
        // exactly these.
        bandAnnotations.clear();
        bandAnnotations.addAll(Arrays.asList(rgbAnnotationRed, rgbAnnotationBlue, rgbAnnotationGreen, whRGBHorizontalAnnotation, whRGBHorizontalAnnotation2));
        shinobiChart.redrawChart();
    }

    /**
     * Unwraps the ContextWrapper chain through base contexts until it finds a BaseActivity, and
     * returns null if there is none. onStateChange uses the result directly, so that path needs
     * the view to sit inside a BaseActivity.
     */
    private BaseActivity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof BaseActivity) {
                return (BaseActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Only INITIATED is handled. It clears the live points, rereads thresholds from the activity's
     * shared preference and resets the maximum, y range, ticks, x counter and window before the
     * bands are redrawn from the new values.
     */
    @Override
    public void onStateChange(UserPrefDefinitions.SessionState sessionState) {
        if(sessionState == UserPrefDefinitions.SessionState.INITIATED) {
            lastDateRcvdTime =0;
            dataAdapter.clear();
            dataAdapter.notifyDataChanged();

            SharedPreferences shrdprefs = getActivity().getSharedPreference();
            SessionPreference prefs = SessionPreference.getInstance();
            prefs = prefs.readPreference(shrdprefs);
            coherenceThreshold = CommonUtils.getThreshold(prefs.challengeLevel);
            // Must be reset before setupAnnotation so the green band returns to its default
            // height.
            _maxScore = 0.0;
            NumberAxis yAxis = (NumberAxis) getShinobiChart().getYAxis();
            yAxis.requestCurrentDisplayedRange(0.0, coherenceThreshold.highThreshold + 0.3d);
            List<Double> majorTickMarkList = new ArrayList<Double>();
            majorTickMarkList.add(coherenceThreshold.mediumThreshold);
            majorTickMarkList.add(coherenceThreshold.highThreshold);
            yAxis.setMajorTickMarkValues(majorTickMarkList);
            currentXAxisRange = 0;
            NumberAxis xAxis = (NumberAxis) getShinobiChart().getXAxis();
            xAxis.requestCurrentDisplayedRange(-180.0, 0.0);
            setupAnnotation();
        }
    }

    /**
     * Shows a finished session: the given adapter, challenge level and maximum replace the live
     * data. The view is removed from the sensor listeners first, so no live point arrives while
     * the stored one is shown.
     */
    public void enableGraphForReview(DataAdapter<Double, Double> _dataAdapter, int challengeLevel, double maxScore) {
        IBApplication app = (IBApplication)(mContext.getApplicationContext());
        app.ibSensorDataListeners.remove(this);

        coherenceThreshold=CommonUtils.getThreshold(challengeLevel);
        ShinobiChart chart = getShinobiChart();
        // Series 0 is the single line series added in the constructor.
        chart.getSeries().get(0).setDataAdapter(_dataAdapter);

        _maxScore = maxScore;
        NumberAxis xAxis = (NumberAxis) chart.getXAxis();
        // The window is fixed at the first 180 seconds, and panning by gesture reaches the rest
        // but not beyond the maximum range.
        xAxis.allowPanningOutOfMaxRange(false);
        xAxis.enableGesturePanning(true);
        xAxis.requestCurrentDisplayedRange(0.0, 180.0);
        NumberAxis yAxis = (NumberAxis)chart.getYAxis();

        //redraw previous session annotations

        setupAnnotation();
        //Set ranges based on indicator
        List<Double> majorTickMarkList = new ArrayList<Double>();
        majorTickMarkList.add(coherenceThreshold.mediumThreshold);
        majorTickMarkList.add(coherenceThreshold.highThreshold);

        // Unlike the live path, the top here is max+0.6, level with the green band. For example,
        // high 2.0 and max 2.75 give 0..3.35 with ticks at medium, 2.0 and 2.7.
        if (_maxScore > coherenceThreshold.highThreshold) {
            yAxis.requestCurrentDisplayedRange(0.0, _maxScore + 0.6);
            majorTickMarkList.add(new BigDecimal(_maxScore).setScale(1, RoundingMode.FLOOR).doubleValue());
        } else {
            yAxis.requestCurrentDisplayedRange(0.0, coherenceThreshold.highThreshold + 0.3);
        }
        yAxis.setMajorTickMarkValues(majorTickMarkList);
        // Notifies the stored adapter the series now uses, not the live one.
        _dataAdapter.notifyDataChanged();
    }
}
