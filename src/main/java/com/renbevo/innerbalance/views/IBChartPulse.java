/*
 * Draws the sensor's pulse waveform as a scrolling line and shows the current heart rate as text,
 * either in a large overlay on the chart or in a smaller text view found elsewhere in the window.
 * The view registers on two application lists: pulse samples reach onPulseReceived, which plots
 * one point per sample and slides a 140-sample window, and interval samples reach onDataReceived,
 * which updates only the text. onStateChange, when a session is initiated, chooses which text is
 * visible from the USB flag and the stored sensor model, and then clears the waveform. The attach
 * and detach handlers keep both registrations in step with each other.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.sensor.IBPulseListener;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.SensorPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.rentavan.charts.Annotation;
import com.rentavan.charts.AnnotationsManager;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;
import com.rentavan.charts.TickMark;

/*
    Draws the pulse waveform received from the sensor and shows the current BPM
 */
public class IBChartPulse extends ChartView implements IBSensorDataListener, IBPulseListener {
    final String TAG = "IBChartPulse";
    //maximum values on graph scale
    private final int MAX_XAXIS_LIMIT = 140;
    private final int MAX_YAXIS_LIMIT = 30;

    //current playing x-axis range
    private int currentXAxisRange = 0;

    /**
     * Each instance owns its adapter, created in the constructor, and its callbacks write to it.
     */
    private SimpleDataAdapter<Double, Double> dataAdapter;
    /**
     * txtBPM and txtBPM1 belong to the overlay inflated in the constructor, while txttoBPMsmall is
     * looked up by id from the root view on each use.
     */
    private TextView txtBPM;
    private TextView txtBPM1;
    private TextView txttoBPMsmall;
    final float density;
    /**
     * previousPPG holds the last waveform value; it is 0 before the first INITIATED and -1 after
     * each one.
     */
    int hrvSum = 0, hrvCount = 0, hrvPrev = 0, previousPPG;
    /**
     * Becomes true on the first pulse sample and returns to false when a session is initiated.
     */
    boolean isPulseAvailable = false;
    private Annotation bpmAnnotation;
    private Context mContext;

    public IBChartPulse(Context context) {
        this(context, null);
    }

    public IBChartPulse(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        density = getResources().getDisplayMetrics().density;
        // The font is chosen the same way as in IBChartHRV: the first IBTextView attribute, with
        // Light and Medium matched case-insensitively and everything else using the regular font.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IBTextView);
        String fontName = a.getString(0);
        a.recycle();

        // -- grab typeface for text
        if (fontName == null)
            fontName = "Regular";

        int font_res = R.string.path_font_regular;
        if (fontName.equalsIgnoreCase("Light")) {
            font_res = R.string.path_font_light;
        } else if (fontName.equalsIgnoreCase("Medium")) {
            font_res = R.string.path_font_medium;
        }
        Typeface tfNormal = Typeface.createFromAsset(context.getAssets(), getResources().getString(font_res));

        IBApplication ibApplication = (IBApplication) context.getApplicationContext();
        ibApplication.ibSensorDataListeners.add(this);
        // Registered for both IBI samples and the pulse waveform; both are removed on a detach from a
        // destroyed activity.
        ibApplication.ibPulseListeners.add(this);

        ShinobiChart mShinobiChart = getShinobiChart();

        //X-Axis On the Graph: This will decide the line width and its respective properties


        NumberAxis xAxis = new NumberAxis();
        AxisStyle xAxisStyle = xAxis.getStyle();
        xAxisStyle.getGridlineStyle().setGridlinesShown(false);
        xAxisStyle.getTickStyle().setLabelTextSize(9);
        xAxisStyle.getTickStyle().setLabelTypeface(tfNormal);
        xAxisStyle.getTickStyle().setLabelsShown(false);
        xAxisStyle.getTickStyle().setMajorTicksShown(false);
        xAxisStyle.getTickStyle().setMinorTicksShown(false);
        // The default range is 0..140, but live display uses the window requested by
        // onPulseReceived, which starts at -140..0.
        xAxis.setDefaultRange(new NumberRange(0.0, (double) MAX_XAXIS_LIMIT));
        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.setCurrentDisplayedRangePreservedOnUpdate(true);

        mShinobiChart.setXAxis(xAxis);

        //Y-Axis On the Graph: This will decide the line width and its respective properties
        final NumberAxis yAxis = new NumberAxis();
        AxisStyle yAxisStyle = yAxis.getStyle();
        yAxisStyle.getGridlineStyle().setGridlinesShown(false);
        yAxisStyle.getTickStyle().setLabelsShown(false);
        yAxisStyle.getTickStyle().setLabelTextSize(9);
        yAxisStyle.getTickStyle().setLabelTypeface(tfNormal);
        yAxisStyle.getTickStyle().setMajorTicksShown(false);
        yAxisStyle.getTickStyle().setMinorTicksShown(false);
        // Leaves 30 y units of space above and below the waveform.
        yAxis.setRangePaddingLow(30.0);
        yAxis.setRangePaddingHigh(30.0);
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);

        mShinobiChart.setYAxis(yAxis);


        dataAdapter = new SimpleDataAdapter<>();

        /*
        Properties of the Line: All the properties of the line to be drawn on the graph is set here
         */
        LineSeries mLineSeries = new LineSeries();
        LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) mLineSeries.getStyle();
        lineSeriesStyle.setLineColor(Color.rgb(48, 122, 224));
        // The line width scales with screen density, for example 2.0 on a density-2 screen.
        lineSeriesStyle.setLineWidth(1 * density);
        lineSeriesStyle.getPointStyle().setPointsShown(false);
        lineSeriesStyle.getSelectedPointStyle().setPointsShown(false);
        mLineSeries.setDataAdapter(dataAdapter);
        mShinobiChart.addSeries(mLineSeries);


        AnnotationsManager an = mShinobiChart.getAnnotationsManager();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View view = new View(getContext());
        view.setLayoutParams(params);
        view.setBackgroundResource(R.drawable.border_all);
        an.addViewAnnotation(view, null, null, xAxis, yAxis);
        // bpmAnnotation is still null during construction, so each instance builds the overlay
        // exactly once here.
        if (bpmAnnotation == null) {
            // Inflated without attaching to this view; the annotation manager places it, and the
            // number starts as "--" until the first scored sample.
            View viewBPM = LayoutInflater.from(getContext()).inflate(R.layout.view_bpm, this, false);
            txtBPM = (TextView) viewBPM.findViewById(R.id.txtBPM);
            txtBPM1 = (TextView) viewBPM.findViewById(R.id.txtBPM1);
            txtBPM.setText("--");
            bpmAnnotation = an.addViewAnnotation(viewBPM, null, null, xAxis, yAxis);
        }

        mShinobiChart.redrawChart();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IBApplication ibApplication = (IBApplication) mContext.getApplicationContext();
        // Each list is checked separately so re-attaching never adds a duplicate after the
        // constructor's registration.
        if (!ibApplication.ibSensorDataListeners.contains(this)) {
            ibApplication.ibSensorDataListeners.add(this);
        }
        if (!ibApplication.ibPulseListeners.contains(this)) {
            ibApplication.ibPulseListeners.add(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A tab switch detaches this view while the session goes on; it listens until its
        // activity is destroyed.
        if (BaseActivity.hasNoLiveActivity(getContext())) {
            IBApplication ibApplication = (IBApplication) mContext.getApplicationContext();
            ibApplication.ibSensorDataListeners.remove(this);
            ibApplication.ibPulseListeners.remove(this);
        }
        super.onDetachedFromWindow();
    }


    @Override
    public void onDataReceived(Point point, IBI ibi) {
        // Looked up on every call because the small text view sits outside this chart in the
        // window hierarchy.
        txttoBPMsmall = (TextView) getRootView().findViewById(R.id.ibTexttoBPMsmall);
        // Samples whose score result is false leave both texts unchanged.
        if (point.score().result) {
            // The large number's visibility, set by onStateChange, selects the target; a rate of
            // 72.8 is truncated to "72", or to "72 BPM" for the small view.
            if (txtBPM.getVisibility() == View.VISIBLE) {
                txtBPM.setText((int) ibi.toHR() + "");
                txttoBPMsmall.setVisibility(View.INVISIBLE);
            } else {
                txtBPM.setVisibility(View.INVISIBLE);
                txtBPM1.setVisibility(View.INVISIBLE);
                txttoBPMsmall.setText((int) ibi.toHR() + " BPM");
            }
        }
    }

    //Over ride this method for any custom changes which we want when state changes
    @Override
    public void onStateChange(UserPrefDefinitions.SessionState state) {
        if (state == UserPrefDefinitions.SessionState.INITIATED) {
            txttoBPMsmall = (TextView) getRootView().findViewById(R.id.ibTexttoBPMsmall);
            // The two checks are exclusive: with USB connected, or with a CP model as the first
            // stored sensor, the small text is shown with its placeholder string; otherwise the
            // large overlay is shown.
            if (BaseActivity.isUSBConnected) {
                txtBPM.setVisibility(View.INVISIBLE);
                txtBPM1.setVisibility(View.INVISIBLE);
                txttoBPMsmall.setVisibility(View.VISIBLE);
                txttoBPMsmall.setText(R.string.txt_BPM);
            }
            if (!BaseActivity.isUSBConnected) {
                SensorPreference pref = SensorPreference.getInstance();
                SensorPreference.DeviceModel deviceModel =
                        pref.readPreference(BaseActivity.getSharedPreference()).sensors[0].deviceModel;
                if (deviceModel == SensorPreference.DeviceModel.CP) {
                    txtBPM.setVisibility(View.INVISIBLE);
                    txtBPM1.setVisibility(View.INVISIBLE);
                    txttoBPMsmall.setVisibility(View.VISIBLE);
                    txttoBPMsmall.setText(R.string.txt_BPM);
                } else {
                    txttoBPMsmall.setVisibility(View.INVISIBLE);
                    txtBPM.setVisibility(View.VISIBLE);
                    txtBPM1.setVisibility(View.VISIBLE);
                }
            }
            // Resets the counters, pulse flag and previous value before the waveform data and
            // window are cleared.
            hrvCount = 0;
            hrvSum = 0;
            isPulseAvailable = false;
            previousPPG = -1;
            txtBPM.setText("--");
            // With the counter at 0 and the window at -140..0, the next pulse sample appears on
            // the right edge again.
            this.currentXAxisRange = 0;
            dataAdapter.clear();
            ((NumberAxis) getShinobiChart().getXAxis()).requestCurrentDisplayedRange(-1.0 * MAX_XAXIS_LIMIT, 0.0);
        } else if (state == UserPrefDefinitions.SessionState.STOPPED) {

        }
    }

    @Override
    public void onPulseReceived(int PPG, int pulseRate) {
        if (!isPulseAvailable) {
            isPulseAvailable = true;
        }

        // previousPPG is updated to the latest waveform value on each sample.
        if (PPG != previousPPG) {
            previousPPG = PPG;
        } else {
            PPG = previousPPG;
        }

        // Each pulse sample becomes one point at the current counter, with the raw waveform value
        // as y.
        dataAdapter.add(new DataPoint<Double, Double>((double) currentXAxisRange, (double) PPG));

        // Trace: points 0..140 accumulate untrimmed; from x 141 on, the oldest point is dropped,
        // so at x 200 the adapter holds 60..200.
        if (currentXAxisRange > MAX_XAXIS_LIMIT) {
            dataAdapter.remove(0);
        }
        NumberAxis xAxis = (NumberAxis) getShinobiChart().getXAxis();
        // Moves the window to x - 140 .. x, for example 60..200 at x 200, so the newest sample
        // stays on the right edge.
        xAxis.requestCurrentDisplayedRange(-1.0 * MAX_XAXIS_LIMIT + currentXAxisRange, 0.0 + currentXAxisRange);

        dataAdapter.notifyDataChanged();

        // Incremented last, so the point just added used the value from before this call.
        currentXAxisRange = currentXAxisRange + 1;
    }
}
