/*
 * Shows the latest frequency spectrum as a 16-column bar chart. It registers with the
 * application's sensor-data listener list, re-registers on attach, and drops out on detach only
 * when no live activity remains. Each scored point replaces every bar. A session entering
 * INITIATED empties the chart. Label typeface, a border view and three shaded frequency bands are
 * set up once in the constructor, and the band shades follow the night-mode setting read at that
 * time.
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
import com.renbevo.hmbase.Score;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.rentavan.charts.Annotation;
import com.rentavan.charts.AnnotationsManager;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.ColumnSeries;
import com.rentavan.charts.ColumnSeriesStyle;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.SeriesStyle;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.TickMark;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.List;

public class IBChartSpectrum extends ChartView implements IBSensorDataListener {

    final String TAG = IBChartSpectrum.class.getSimpleName();

    double l = 0;
    double h = 0;
    /**
     * Only the night bits of uiMode, read once at construction; the band switch below branches on
     * them, so a later mode change is not reflected in the band colors.
     */
    int nightModeFlags;

    /**
     * Number of bins copied from score.spectrum on every update; it also sizes the x range so bins
     * 0..15 sit on integer positions.
     */
    private final int SPECTRUM_CAPACITY = 16;
    private DataAdapter<Double, Double> dataAdapter;

    public IBChartSpectrum(Context context) {
        this(context, null);
    }

    public IBChartSpectrum(Context context, AttributeSet attrs) {
        super(context, attrs);

        nightModeFlags = getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // resolve the label font from the font type attribute
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IBTextView);
        // Index 0 of the IBTextView styleable; a missing value falls back to "Regular", and any
        // value other than Light or Medium, case-insensitive, resolves to the regular font path.
        String path = a.getString(0) == null ? "Regular" : a.getString(0);
        if(path.equalsIgnoreCase("Light"))
            path = getResources().getString(R.string.path_font_light);
        else if (path.equalsIgnoreCase("Medium")) {
            path = getResources().getString(R.string.path_font_medium);
        }
        else{
            path= getResources().getString(R.string.path_font_regular);
        }
        // The TypedArray goes back to the pool here and must not be read afterwards, so the path
        // is resolved first.
        a.recycle();
        // One typeface, shared by the x and y axis labels.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), path);

        ShinobiChart chart = getShinobiChart();

        // set a callback so we listen for sensor data
        ((IBApplication) context.getApplicationContext()).ibSensorDataListeners.add(this);

        // x axis (frequency labels only, no gridlines or ticks)
        NumberAxis mAxis = new NumberAxis();
        AxisStyle mAxisStyle = mAxis.getStyle();
        mAxisStyle.getGridlineStyle().setGridlinesShown(false);
        mAxisStyle.getTickStyle().setLabelTextSize(9);
        mAxisStyle.getTickStyle().setLabelTypeface(typeface);
        mAxisStyle.getTickStyle().setLabelsShown(true);
        mAxisStyle.getTickStyle().setMajorTicksShown(false);
        mAxisStyle.getTickStyle().setMinorTicksShown(false);

        mAxis.setMajorTickFrequency(3.0);
        // With half a slot of margin on each side, -0.5 to 15.5, every column from 0 to 15 is
        // drawn whole rather than cut in half at the edges.
        mAxis.setDefaultRange(new NumberRange(-0.5, SPECTRUM_CAPACITY-0.5));
        mAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        mAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
        mAxis.setMajorTickFrequency(3.0);
        List<Double> xTicks = new ArrayList<Double>();
        xTicks.add(0.0);
        xTicks.add(6.4);
        xTicks.add(12.8);
        // These explicit positions fix where the three x labels appear; the formatter below only
        // has to name these three values.
        mAxis.setMajorTickMarkValues(xTicks);
        mAxis.setLabelFormat(new DecimalFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                // Traced for the three ticks: 0.0 gives "0 Hz", 6.4 is below 10 and gives ".1 Hz",
                // and 12.8 gives ".2 Hz".
                buffer.append(value == 0.0 ? "0 Hz" : value < 10 ? ".1 Hz" : ".2 Hz");
                return buffer;
            }
        });
        // Sizing hint that reserves room for the widest label this formatter produces.
        mAxis.setExpectedLongestLabel(".2 HZ");
        chart.setXAxis(mAxis);

        // y axis (no gridlines or ticks, integer labels, add padding)
        NumberAxis yAxis = new NumberAxis();
        AxisStyle yAxisStyle = yAxis.getStyle();
        yAxisStyle.getGridlineStyle().setGridlinesShown(false);
        yAxisStyle.getTickStyle().setLabelsShown(true);
        yAxisStyle.getTickStyle().setLabelTextSize(9);
        yAxisStyle.getTickStyle().setLabelTypeface(typeface);
        yAxisStyle.getTickStyle().setMajorTicksShown(false);
        yAxisStyle.getTickStyle().setMinorTicksShown(false);
        // Extra room below and above the data range, so the tallest bar does not touch the top
        // border.
        yAxis.setRangePaddingLow(.1);
        yAxis.setRangePaddingHigh(1.5);
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.allowPanningOutOfDefaultRange(true);
        yAxis.allowPanningOutOfMaxRange(true);
        yAxis.setLabelFormat(new DecimalFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                // Labels drop the fraction by casting, e.g. 2.7 becomes "2".
                buffer.append(""+(int) value);
                return buffer;
            }
        });
        chart.setYAxis(yAxis);


        // add a custom data adapter, which contains the (X,Y) points we add and remove
        dataAdapter = new DataAdapter<Double, Double>() {
        };

        // init all properties for spectrum (white, flat fill style)
        ColumnSeries spectrumSeries = new ColumnSeries();
        ColumnSeriesStyle spectrumSeriesStyle = (ColumnSeriesStyle) spectrumSeries.getStyle();
        spectrumSeriesStyle.setLineColor(Color.WHITE);
        spectrumSeriesStyle.setAreaColor(Color.WHITE);
        // Flat fill with matching white line and area colors draws each column as one solid block.
        spectrumSeriesStyle.setFillStyle(SeriesStyle.FillStyle.FLAT);
        spectrumSeries.setTitle("");
        spectrumSeries.setDataAdapter(dataAdapter);
        chart.addSeries(spectrumSeries);

        // add a view annotation with a border around the entire chart range
        AnnotationsManager annotationsManager = chart.getAnnotationsManager();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View view = new View(getContext());
        view.setLayoutParams(layoutParams);
        view.setBackgroundResource(R.drawable.border_all);
        // A plain view with the border drawable, given no x or y position, is laid over the plot
        // area to draw a frame around the whole chart.
        annotationsManager.addViewAnnotation(view, null, null, mAxis, yAxis);

        // add background bands to indicate colors within each frequency region
        Annotation annotation = annotationsManager.addVerticalBandAnnotation(new NumberRange(-0.5, 2.56), mAxis, yAxis);
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_NO:
                // Black at different alpha levels tints each band, so the three regions show as
                // different shades behind the white bars.
                annotation.getStyle().setBackgroundColor(Color.argb(122,0,0,0));
                annotation.setPosition(Annotation.Position.BEHIND_DATA);
                annotation = annotationsManager.addVerticalBandAnnotation(new NumberRange(2.56, 9.6), mAxis, yAxis);
                annotation.getStyle().setBackgroundColor(Color.argb(71,0,0,0));
                annotation.setPosition(Annotation.Position.BEHIND_DATA);
                annotation = annotationsManager.addVerticalBandAnnotation(new NumberRange(9.6, 15.5), mAxis, yAxis);
                annotation.getStyle().setBackgroundColor(Color.argb(102,0,0,0));
                annotation.setPosition(Annotation.Position.BEHIND_DATA);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                annotation.getStyle().setBackgroundColor(Color.argb(122,56,56,56));
                annotation.setPosition(Annotation.Position.BEHIND_DATA);
                annotation = annotationsManager.addVerticalBandAnnotation(new NumberRange(2.56, 9.6), mAxis, yAxis);
                annotation.getStyle().setBackgroundColor(Color.argb(71,36,36,36));
                annotation.setPosition(Annotation.Position.BEHIND_DATA);
                annotation = annotationsManager.addVerticalBandAnnotation(new NumberRange(9.6, 15.5), mAxis, yAxis);
                annotation.getStyle().setBackgroundColor(Color.argb(102,51,51,51));
                annotation.setPosition(Annotation.Position.BEHIND_DATA);
                // Night mode also whitens both axes' labels; onResume later sets them again from
                // the textColor resource.
                mAxis.getStyle().getTickStyle().setLabelColor(Color.WHITE);
                yAxis.getStyle().getTickStyle().setLabelColor(Color.WHITE);
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }
        // Redraws once so all the styles and annotations set above take effect.
        chart.redrawChart();
    }

    @Override
    public void onResume(){
        super.onResume();
        getShinobiChart().getXAxis().getStyle().getTickStyle().setLabelColor(getResources().getColor(R.color.textColor));
        getShinobiChart().getYAxis().getStyle().getTickStyle().setLabelColor(getResources().getColor(R.color.textColor));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // listen again for sensor data, keeping a single registration
        ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(this);
        ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.add(this);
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
        // Bars change only when score.result is true; otherwise the previous spectrum stays on
        // screen.
        Score score = point.score();

        if(score.result){
            float max = 0;
            // The whole series is rebuilt from index 0, which requires score.spectrum to hold at
            // least SPECTRUM_CAPACITY values.
            dataAdapter.clear();
            for(int i = 0; i < SPECTRUM_CAPACITY; i++) {
                if(score.spectrum[i] > max){
                    max = (float) score.spectrum[i];
                }
                // A zero bin is drawn with height 1 so it stays visible, e.g. spectrum[3] = 0 adds
                // the point (3.0, 1.0).
                dataAdapter.add(new DataPoint<Double, Double>((double) i, score.spectrum[i] == 0 ? 1 : score.spectrum[i]));
            }

            // A single notify after all 16 adds gives one redraw instead of one per point.
            dataAdapter.notifyDataChanged();
        }

    }

    @Override
    public void onStateChange(UserPrefDefinitions.SessionState state) {
        // Only INITIATED clears the bars; every other state leaves them as they are.
        if(state == UserPrefDefinitions.SessionState.INITIATED){
            // reset lots of stuff
            dataAdapter.clear();
            dataAdapter.notifyDataChanged();
        }
    }
}
