/*
 * Loads a user's recorded sessions and draws five charts from them: achievement, average
 * coherence, challenge level, minutes in coherence and average BPM, each plotted against the
 * session's position in the cursor. onStart starts a one-off HandlerThread that reads the progress
 * cursor once. That pass fills five DataAdapters plus the shared dateList, dateListString and
 * arrayMinCoh fields. Where a stored avg_bpm is zero, it recomputes the value from the raw IBIs
 * and saves those sessions through bulkUpdateSession in batches. It then posts to the UI thread,
 * which sets the date-range label and calls the five init*Chart methods. onPause strips every
 * series and onResume rebuilds them from the retained adapters, while the axis listeners copy one
 * chart's panned x range to all the others.
 */
package com.renbevo.innerbalance.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.database.IBDatabase;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.utils.SessionDisplayPreference;
import com.renbevo.innerbalance.webapi.IBAPIExecutor;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;
import com.raizlabs.android.dbflow.structure.database.transaction.ProcessModelTransaction;
import com.raizlabs.android.dbflow.structure.database.transaction.Transaction;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.ColumnSeries;
import com.rentavan.charts.ColumnSeriesStyle;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Series;
import com.rentavan.charts.SeriesStyle;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.TickMark;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registered as the help button's click listener and as each chart's axis motion listener. During
 * a gesture it also becomes the dragged chart's range listener, which is how the five x axes stay
 * aligned.
 */
public class ReviewProgressFragment extends Fragment implements View.OnClickListener, ShinobiChart.OnAxisRangeChangeListener, ShinobiChart.OnAxisMotionStateChangeListener {

    /**
     * Application object cast from the activity's application context; it supplies the current
     * user's session cursor and the API executor's sync flag.
     */
    IBApplication ibApplication;
    /**
     * Opened and closed inside the background runnable in onStart; the UI-thread code never reads
     * it.
     */
    FlowCursor sessionsCursor;
    /**
     * date_created values of the cursor's first and last rows, each widened by one second, in
     * seconds; they are multiplied by 1000 only when formatted for the range label.
     */
    long firstDate, lastDate;
    TextView txtDateRange;
    ChartView cvAchievement, cvAvgCoh, cvAvgBPM, cvChallLevel;
    ChartView cvMinCoh;
    List<Integer> valueList;
    /**
     * One date_created per session in cursor order; its size is the session count that picks each
     * x axis's default window and bounds getCurrentDisplayRange.
     */
    List<Long> dateList;
    /**
     * Parallel to dateList and indexed by x position: the year text the first time a year appears
     * anywhere in the list, otherwise a single space, so each year is labelled once (years Y, Y,
     * Y+1 give "Y", " ", "Y+1").
     */
    List<String> dateListString;
    ProgressBar pbProcess;
    View rootView;
    /**
     * All five adapters share one x value per session, its zero-based row position in the cursor,
     * not its time; they are rebuilt on each successful load and reused by onResume.
     */
    DataAdapter<Integer, Integer> daAchievement;
    DataAdapter<Integer, Integer> daChallengeLeve;
    DataAdapter<Integer, Double> daAvgCoh;
    DataAdapter<Integer, Integer> daAvgBPM;
    DataAdapter<Integer, Float> daMinCoh;


    /**
     * Minutes in coherence per session, kept in parallel with daMinCoh so initMinutesCohChart can
     * take the maximum; it is created once in onCreateView and appended to by every later load.
     */
    ArrayList<Float> arrayMinCoh;
    RelativeLayout progress_layout;

    long defaultEndDate;
    /**
     * Bound to the looper of the HandlerThread that the latest onStart created; each onStart
     * replaces it.
     */
    Handler handler;
    /**
     * Set true at the start of onStart and cleared only once the UI runnable has built the charts,
     * so it stays true after a load that found no sessions or was skipped for syncing; onResume
     * rebuilds charts only while it is false.
     */
    boolean chartsLoading;
    /**
     * Top of the average-coherence y axis: starts at 4, is raised to the ceiling of any larger
     * avg_coh_score and is capped at 10; it is never lowered, so it carries over between loads.
     */
    int maxAvgCoherence =  4;
    SessionDisplayPreference sessionDisplayPreference;
    /**
     * Inflates the layout only once per fragment instance. On later calls it detaches the existing
     * root from the given container and returns it, so the chart views and the fields pointing at
     * them stay the same objects.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            container.removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_review_progress, container, false);
        txtDateRange = (TextView) rootView.findViewById(R.id.txtRange);
        cvAchievement = (ChartView) rootView.findViewById(R.id.achievementChart);
        cvAvgCoh = (ChartView) rootView.findViewById(R.id.avgCohChart);
        cvAvgBPM = (ChartView) rootView.findViewById(R.id.avgBPMChart);
        cvMinCoh = (ChartView) rootView.findViewById(R.id.minutesCohChart);
        cvChallLevel = (ChartView) rootView.findViewById(R.id.challengeLevelChart);
        progress_layout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        // Requires the app's Application class to be IBApplication; otherwise this cast throws.
        ibApplication = (IBApplication) getActivity().getApplicationContext();
        // Allocated only on the first inflation, because the early return above skips this line on
        // later calls.
        arrayMinCoh = new ArrayList<>();

        pbProcess = (ProgressBar) rootView.findViewById(R.id.pbProcess);

        return rootView;
    }

    /**
     * Each start shows the syncing label and spinner, then loads on a new background thread so the
     * cursor walk and the BPM recomputation stay off the main thread.
     */
    @Override
    public void onStart() {
        super.onStart();
        txtDateRange.setText(R.string.Syncing_data);
        pbProcess.setVisibility(View.VISIBLE);
        // Captured now so the background runnable can post its UI work back through runOnUiThread.
        final Activity activity = getActivity();
        // Marks a load as pending until the UI runnable below has built the charts; onResume reads
        // this flag.
        chartsLoading = true;
        final HandlerThread handlerThread = new HandlerThread("ReviewProgress");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Local data is read only when isSessionInSync() returns false; when it returns
                // true, the else branch keeps the syncing label and spinner and no charts are
                // built for this start.
                if (!IBAPIExecutor.getInstance(ibApplication).isSessionInSync()) {
                    sessionsCursor = ibApplication.user.getSessionsProgressCursor();
                    // Moved to the first row before the count check because the first row's date
                    // is read as soon as the count is known to be positive.
                    sessionsCursor.moveToFirst();
                    final int dateCreatedIndex = sessionsCursor.getColumnIndex("date_created");
                    if (sessionsCursor.getCount() > 0) {
                        // The first and last rows bound the shown range, widened by a second each
                        // way; for example, 1000 and 5000 become 999 and 5001.
                        firstDate = sessionsCursor.getLong(dateCreatedIndex) - 1; //adjust date range inclusive
                        sessionsCursor.moveToLast();
                        lastDate = sessionsCursor.getLong(dateCreatedIndex) + 1;//adjust date range
                        defaultEndDate = lastDate;
                        // Fresh empty adapters for this load; any series already on a chart still
                        // point at the previous adapters until the init methods run again.
                        daAchievement = new DataAdapter<Integer, Integer>() {
                        };
                        daAvgCoh = new DataAdapter<Integer, Double>() {
                        };
                        daChallengeLeve = new DataAdapter<Integer, Integer>() {
                        };
                        daMinCoh = new DataAdapter<Integer, Float>() {
                        };
                        daAvgBPM = new DataAdapter<Integer, Integer>() {
                        };

                        // The three lists are replaced rather than cleared, so the label
                        // formatters always read the lists from the newest load.
                        dateList = new ArrayList<>();
                        valueList = new ArrayList<>();
                        dateListString = new ArrayList<>();

                        //iterate all sessions for reviewing
                        final int achievementIndex = sessionsCursor.getColumnIndex("achievement");
                        // Column indices are looked up once, before the loop, and reused for every
                        // row.
                        final int avgCohIndex = sessionsCursor.getColumnIndex("avg_coh_score");
                        final int challengeLevelIndex = sessionsCursor.getColumnIndex("challengeLevel");
                        final int sessionLengthIndex = sessionsCursor.getColumnIndex("session_length");
                        final int pctMediumIndex = sessionsCursor.getColumnIndex("pct_medium");
                        final int pctHighIndex = sessionsCursor.getColumnIndex("pct_high");
                        final int rawIBIsIndex = sessionsCursor.getColumnIndex("rawLiveIBIs");
                        final int avgBPMIndex = sessionsCursor.getColumnIndex("avg_bpm");

                        // Collects sessions whose avg_bpm was recomputed so they can be written
                        // back to the database.
                        ArrayList<Session> sessionsToBeUpdated = new ArrayList<>();
                        // Rewinds after moveToLast above; count is known to be above zero, so the
                        // do-while body runs at least once on a valid row.
                        sessionsCursor.moveToFirst();
                        // x value for every adapter; it advances once per row, so it always equals
                        // the row index and dateList's size.
                        int currentPosition = 0;
                        do {
                            //achievement
                            daAchievement.add(new DataPoint<Integer, Integer>(currentPosition,
                                    sessionsCursor.getInt(achievementIndex)));

                            //avgCoh
                            double avgCoh = sessionsCursor.getDouble(avgCohIndex);
                            // Each series gets one point per row, including rows whose values are
                            // zero.
                            daAvgCoh.add(new DataPoint<Integer, Double>(currentPosition, avgCoh));
                            // Raised only by a larger score and rounded up, then capped: with the
                            // max at 4, a score of 5.3 makes it 6, and 12.1 makes it 13, which the
                            // next line cuts to 10.
                            maxAvgCoherence = avgCoh > maxAvgCoherence ? (int) Math.ceil(avgCoh) : maxAvgCoherence;
                            maxAvgCoherence = maxAvgCoherence > 10 ? 10 : maxAvgCoherence;

                            //challengeLevel
                            daChallengeLeve.add(new DataPoint<Integer, Integer>(currentPosition,
                                    sessionsCursor.getInt(challengeLevelIndex)));

                            // Formats the year in the device's default time zone; date_created
                            // holds seconds, hence the multiplication by 1000.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                            // contains() scans the whole list, so a year already labelled gets a
                            // space even if other years came between.
                            if (!dateListString.contains(sdf.format(sessionsCursor.getLong(dateCreatedIndex) * 1000))) {
                                dateListString.add(sdf.format(sessionsCursor.getLong(dateCreatedIndex) * 1000));
                            } else
                                dateListString.add(" ");

                            // Raw seconds are kept here; their count is used later, not their
                            // values.
                            dateList.add(sessionsCursor.getLong(dateCreatedIndex));

                            //minCoh
                            double sessionLength = sessionsCursor.getDouble(sessionLengthIndex);
                            // Both percentages are on a 0–100 scale and are divided by 100 below.
                            float medium = sessionsCursor.getFloat(pctMediumIndex);
                            float high = sessionsCursor.getFloat(pctHighIndex);

                            // Treats session_length as seconds: 600 s with 20% medium and 30% high
                            // gives 120 + 180 = 300 s, which is 5.0 minutes.
                            float coherenceMinutes = (float)((sessionLength * (medium / 100) + sessionLength * (high / 100)) / 60.0);
                            daMinCoh.add(new DataPoint<Integer, Float>(currentPosition,
                                    coherenceMinutes));
                            // Same value as the point above, kept so its maximum can set the
                            // minutes chart's y tick spacing.
                            arrayMinCoh.add(coherenceMinutes);


                            // A zero avg_bpm with raw IBIs present triggers a recomputation;
                            // otherwise the stored value is plotted as is.
                            String rawIBIs = sessionsCursor.getString(rawIBIsIndex);
                            int avgBPM = sessionsCursor.getInt(avgBPMIndex);
                            if(avgBPM==0&&rawIBIs!=null){
                              Log.e("%%%",""+avgBPM);
                                //recompute avg_bpm from the raw IBIs
                                Session session = new Session();
                                // Fills a Session from every column of the current row, so saving
                                // it later writes the whole row with only avg_bpm changed.
                                session.getModelAdapter().loadFromCursor(FlowCursor.from(sessionsCursor),session);
                                // Removes the brackets and splits on commas, so "[800,750,700]"
                                // becomes "800", "750" and "700".
                                List<String> arrRawIBIs = Arrays.asList(rawIBIs.replaceAll("\\[", "").replaceAll("\\]", "").split(","));
                                int arrayIndex = arrRawIBIs.size();
                                // The first 20 intervals are skipped only when there are more than
                                // 20; a list of 20 or fewer is used in full.
                                int startIndex = arrayIndex <= 20 ? 0 : 20;//skip over the first 20

                                int totalIBI = 0;
                                for(int ded = startIndex; ded < arrRawIBIs.size(); ded ++){
                                    if (arrRawIBIs.get(ded).isEmpty()) continue;
                                    int IBI = Integer.parseInt(arrRawIBIs.get(ded));
                                    totalIBI += IBI;
                                }
                                try {
                                    // Integer mean interval in milliseconds, then beats per
                                    // minute: 25 entries, skipping 20, with the last 5 summing to
                                    // 4000 gives a mean of 800 and a BPM of 75. A mean that
                                    // truncates to 0 makes the division throw, and the catch
                                    // stores 0.
                                    session.avg_bpm = 60000 / (totalIBI / (arrRawIBIs.size() - startIndex));
                                }catch (ArithmeticException e){
                                    session.avg_bpm = 0;
                                }
                                // Queued for saving whether the result is a real rate or the zero
                                // from the catch.
                                sessionsToBeUpdated.add(session);

                                daAvgBPM.add(new DataPoint<Integer, Integer>(currentPosition,
                                        session.avg_bpm));

                            }else{
                                daAvgBPM.add(new DataPoint<Integer, Integer>(currentPosition, avgBPM));
                            }
                            // Advanced after all five adapters have their point for this row,
                            // keeping them aligned.
                            currentPosition++;

                            // Flushes in batches of 50 during the loop. Each batch is handed over
                            // as a copy and the list is emptied here, so the loop starts a new batch.
                            if (sessionsToBeUpdated.size() >= 50) {
                                // bulkUpdateSession clears the list it receives later, from its
                                // transaction callbacks; passing a copy keeps that delayed clear
                                // away from the list this loop is still filling.
                                bulkUpdateSession(new ArrayList<>(sessionsToBeUpdated));
                                sessionsToBeUpdated.clear();
                            }

                        } while (sessionsCursor.moveToNext());

                        // Saves whatever is left after the last full batch; the loop has ended, so
                        // the list itself can be passed.
                        if(sessionsToBeUpdated.size() >0){
                            bulkUpdateSession(sessionsToBeUpdated);
                        }

                        // Views and chart objects are touched only from the main thread, so all
                        // display work is posted there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String e = activity.getString(R.string.To);
                                // Label of the form "first To last" built from the widened bounds,
                                // with seconds converted to milliseconds.
                                txtDateRange.setText(DateFormat.format("MMM d,yyyy", firstDate * 1000) + " " + e + " " + DateFormat.format("MMM d,yyyy", lastDate * 1000));

                                pbProcess.setVisibility(View.GONE);
                                // The init methods also read dateList, dateListString, arrayMinCoh
                                // and maxAvgCoherence, which the loop above has just filled.
                                initAchievementChart(daAchievement);
                                initAvgCohChart(daAvgCoh);
                                initChallLevelChart(daChallengeLeve);
                                initMinutesCohChart(daMinCoh);
                                initAvgBPMChart(daAvgBPM);
                                // Cleared only after the charts have series, so an onResume
                                // running during the load does not build them a second time.
                                chartsLoading = false;

                                // Requests a redraw so each chart paints its new axes and series.
                                if (cvAchievement != null)
                                    cvAchievement.invalidate();

                                if (cvAvgCoh != null)
                                    cvAvgCoh.invalidate();

                                if (cvMinCoh != null)
                                    cvMinCoh.invalidate();

                                if (cvAvgBPM != null)
                                    cvAvgBPM.invalidate();

                                if (cvChallLevel != null)
                                    cvChallLevel.invalidate();
                            }
                        });
                    } else {
                        // No sessions: the spinner is hidden and the label says so, and
                        // chartsLoading stays true.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtDateRange.setText(R.string.No_sessions_recorded);
                                pbProcess.setVisibility(View.GONE);

                            }
                        });
                    }
                    // Reached after both count branches; in the syncing branch the cursor was
                    // never opened.
                    sessionsCursor.close();
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtDateRange.setText(R.string.Syncing_data);
                            pbProcess.setVisibility(View.VISIBLE);

                        }
                    });
                }
                // Ends the looper once this single task finishes, so each onStart's thread handles
                // one load and then stops.
                handlerThread.quit();
            }
        });
    }

    /**
     * Saves every session in the list in one async DBFlow transaction. The list passed in is
     * cleared on both success and error, once the transaction finishes.
     */
    private void bulkUpdateSession(final ArrayList<Session> sessionsToBeUpdated) {
        // An empty list starts no transaction.
        if (sessionsToBeUpdated.size() > 0) {
            // Runs the saves asynchronously on the IBDatabase instance and returns at once, so the
            // caller's loop keeps going while earlier batches are written.
            FlowManager.getDatabase(IBDatabase.class).
                    beginTransactionAsync(new ProcessModelTransaction.Builder<>(
                                    new ProcessModelTransaction.ProcessModel<Session>() {
                                        @Override
                                        public void processModel(Session sessionToBeUpdated,
                                                                 DatabaseWrapper wrapper) {
                                            // Each queued Session is saved with its recomputed
                                            // avg_bpm.
                                            sessionToBeUpdated.save();
                                        }
                                    }
                            ).addAll(sessionsToBeUpdated).build()
                    ).error(new Transaction.Error() {
                @Override
                public void onError(Transaction transaction, Throwable error) {
                    //error case
                    sessionsToBeUpdated.clear();
                }
            }).success(new Transaction.Success() {
                @Override
                public void onSuccess(Transaction transaction) {
                    // The copy handed over by the loop is emptied only after the transaction has
                    // run.
                    sessionsToBeUpdated.clear();
                }
            }).build().execute();
        }
    }
    /**
     * Challenge-level line chart. Its x axis uses session indices labelled from dateListString,
     * and its y axis has a fixed range of 0 to 5 with one tick per level.
     */
    private void initChallLevelChart(DataAdapter<Integer, Integer> data) {

        final ShinobiChart chart = cvChallLevel.getShinobiChart();

        final NumberAxis xAxis = new NumberAxis();
        //setup X axis
        AxisStyle xAxisStyle = xAxis.getStyle();
        xAxisStyle.getGridlineStyle().setGridlinesShown(false);

        xAxisStyle.getTickStyle().setLabelTextSize(9);
        xAxisStyle.getTickStyle().setLabelsShown(true);
        xAxisStyle.getTickStyle().setMajorTicksShown(false);
        xAxisStyle.getTickStyle().setMinorTicksShown(false);
        xAxis.setMajorTickFrequency(1d);
        xAxis.setMinorTickFrequency(1d);
        // Only this chart pads the low end of its x range, leaving room before index 0.
        xAxis.setRangePaddingLow(20d);
        xAxisStyle.setInterSeriesPadding(2);
        xAxisStyle.getTickStyle().setTickGap(2f);

        // Fewer than 30 sessions show the window 0–30. Forty or more show the last 40, so 100
        // sessions give 60–100. From 30 to 39, the window is 0 up to the count.
        long dateSize = dateList.size();
        if(dateSize< 30){
            xAxis.setDefaultRange(new NumberRange(0d, 30d));
        }else if(dateSize>=40){
            xAxis.setDefaultRange(new NumberRange((Double) (dateSize-40d), (double) dateSize));
        }else{
            xAxis.setDefaultRange(new NumberRange(0d, (double) dateSize));
        }


        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        // Panning here raises GESTURE motion events, which attach the range listener that mirrors
        // this range to the other charts.
        xAxis.enableGesturePanning(true);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        // Maps each tick value, truncated to an int, to its dateListString entry. Ticks before 0
        // or past the last session get a space instead of throwing.
        xAxis.setLabelFormat( new DecimalFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                getCurrentDisplayRange(xAxis.getCurrentDisplayedRange().toString().replace("[", ""));
                try {
                    Log.v("RANGE_GRAPH", "" + field.getBeginIndex());
                    buffer.append(dateListString.get((int) value));
                    return buffer;
                } catch (IndexOutOfBoundsException e) {
                    buffer.append(" ");
                    return buffer;
                }
            }
        });

        chart.setXAxis(xAxis);

        NumberAxis yAxis = new NumberAxis();
        //setup Y axis
        AxisStyle yAxisStyle = yAxis.getStyle();
        yAxisStyle.getGridlineStyle().setGridlinesShown(false);
        yAxisStyle.getTickStyle().setLabelsShown(true);
        yAxisStyle.getTickStyle().setLabelTextSize(9);
        yAxisStyle.getTickStyle().setMajorTicksShown(false);
        yAxisStyle.getTickStyle().setMinorTicksShown(false);

        yAxisStyle.setLineColor(Color.TRANSPARENT);

        // Fixed range for the levels this chart plots; it is not derived from the data.
        yAxis.setDefaultRange(new NumberRange(0d, 5d));
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);

        yAxis.setMajorTickFrequency(1.0d);
        yAxisStyle.getTickStyle().setTickGap(-0.1f);
        chart.setYAxis(yAxis);

        // Create a line series and add it to the chart
        final LineSeries series = new LineSeries();

        LineSeriesStyle seriesStyle = series.getStyle();
        seriesStyle.setLineColor(Color.WHITE);
        seriesStyle.setFillStyle(SeriesStyle.FillStyle.GRADIENT);
        seriesStyle.setAreaColor(Color.WHITE);
        seriesStyle.setAreaLineColor(Color.WHITE);
        seriesStyle.setAreaColorGradientBelowBaseline(Color.WHITE);

        series.setTitle("");
        seriesStyle.getPointStyle().setPointsShown(false);
        seriesStyle.getSelectedPointStyle().setPointsShown(false);
        // The series reads its points straight from the adapter built in onStart.
        series.setDataAdapter(data);

        chart.addSeries(series);

        // Only the motion listener is set here; the range listener is attached and removed per
        // gesture in onAxisMotionStateChange.
        chart.setOnAxisMotionStateChangeListener(this);

    }

    /**
     * Average-coherence line chart. It shares the x windowing and year labels of the other charts,
     * and its y range comes from maxAvgCoherence.
     */
    private void initAvgCohChart(DataAdapter<Integer, Double> data) {

        final ShinobiChart chart = cvAvgCoh.getShinobiChart();

        final NumberAxis xAxis = new NumberAxis();
        //setup X axis
        AxisStyle xAxisStyle = xAxis.getStyle();
        xAxisStyle.getGridlineStyle().setGridlinesShown(false);

        xAxisStyle.getTickStyle().setLabelTextSize(9);
        xAxisStyle.getTickStyle().setLabelsShown(true);
        xAxisStyle.getTickStyle().setMajorTicksShown(false);
        xAxisStyle.getTickStyle().setMinorTicksShown(false);


        long dateSize = dateList.size();

        // Same default window as the other charts: 0–30 below 30 sessions, otherwise the last 40,
        // or all of them below 40.
        if (dateSize < 30) {
            xAxis.setDefaultRange(new NumberRange(0d, 30d));
        } else {
            Double minDate = 0d;
            if (dateSize < 40) {
                minDate = 0d;
            } else {
                minDate = (Double) (dateSize - 40d);
            }
            xAxis.setDefaultRange(new NumberRange(minDate, (double) dateSize));
        }

        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        xAxis.enableGesturePanning(true);

        xAxis.setMajorTickFrequency(1d);
        xAxisStyle.getTickStyle().setTickGap(2f);


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        xAxis.setLabelFormat(new DecimalFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                getCurrentDisplayRange(xAxis.getCurrentDisplayedRange().toString().replace("[", ""));
                try {
                    buffer.append(dateListString.get((int) value));
                    return buffer;
                } catch (IndexOutOfBoundsException e) {
                    buffer.append(" ");
                    return buffer;
                }
            }
        });

        chart.setXAxis(xAxis);

        NumberAxis yAxis = new NumberAxis();
        //setup Y axis
        AxisStyle yAxisStyle = yAxis.getStyle();
        yAxisStyle.getGridlineStyle().setGridlinesShown(false);
        yAxisStyle.getTickStyle().setLabelsShown(true);
        yAxisStyle.getTickStyle().setLabelTextSize(9);
        yAxisStyle.getTickStyle().setMajorTicksShown(false);
        yAxisStyle.getTickStyle().setMinorTicksShown(false);

        yAxisStyle.setLineColor(Color.TRANSPARENT);

        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        chart.setYAxis(yAxis);
        // The division is integer division before rounding: a max of 4 gives a tick every 1, a max
        // of 7 gives 1, and a max of 10 gives 2.
        yAxis.setMajorTickFrequency((Math.round(maxAvgCoherence / 4))+0d);
        yAxisStyle.getTickStyle().setTickGap(-0.1f);

        // The top of the axis is the running maximum, at most 10.
        yAxis.setDefaultRange(new NumberRange(0d, maxAvgCoherence +0d));

        // Create a line series and add it to the chart
        final LineSeries series = new LineSeries();

        LineSeriesStyle seriesStyle = series.getStyle();
        seriesStyle.setLineColor(Color.WHITE);
        seriesStyle.setFillStyle(SeriesStyle.FillStyle.GRADIENT);
        seriesStyle.setAreaColor(Color.WHITE);
        seriesStyle.setAreaLineColor(Color.WHITE);
        seriesStyle.setAreaColorGradientBelowBaseline(Color.WHITE);

        series.setTitle("");
        seriesStyle.getPointStyle().setPointsShown(false);
        seriesStyle.getSelectedPointStyle().setPointsShown(false);
        series.setDataAdapter(data);

        chart.addSeries(series);

        chart.setOnAxisMotionStateChangeListener(this);
    }

    /**
     * Average-BPM line chart. Unlike the coherence and challenge charts, it sets no default y
     * range or y tick spacing.
     */
    private void initAvgBPMChart(DataAdapter<Integer, Integer> data) {
        final ShinobiChart chart = cvAvgBPM.getShinobiChart();

        final NumberAxis xAxis = new NumberAxis();
        //setup X axis
        AxisStyle xAxisStyle = xAxis.getStyle();
        xAxisStyle.getGridlineStyle().setGridlinesShown(false);

        xAxisStyle.getTickStyle().setLabelTextSize(9);
        xAxisStyle.getTickStyle().setLabelsShown(true);
        xAxisStyle.getTickStyle().setMajorTicksShown(false);
        xAxisStyle.getTickStyle().setMinorTicksShown(false);


        long dateSize = dateList.size();

        if (dateSize < 30) {
            xAxis.setDefaultRange(new NumberRange(0d, 30d));
        } else {
            Double minDate = 0d;
            if (dateSize < 40) {
                minDate = 0d;
            } else {
                minDate = (Double) (dateSize - 40d);
            }
            xAxis.setDefaultRange(new NumberRange(minDate, (double) dateSize));
        }

        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        // Keeps panning inside the axis's maximum range; only this chart and the achievement chart
        // set this.
        xAxis.allowPanningOutOfMaxRange(false);
        xAxis.enableGesturePanning(true);

        xAxis.setMajorTickFrequency(1d);
        xAxisStyle.getTickStyle().setTickGap(2f);


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        xAxis.setLabelFormat(new DecimalFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                getCurrentDisplayRange(xAxis.getCurrentDisplayedRange().toString().replace("[", ""));
                try {
                    buffer.append(dateListString.get((int) value));
                    return buffer;
                } catch (IndexOutOfBoundsException e) {
                    buffer.append(" ");
                    return buffer;
                }
            }
        });

        chart.setXAxis(xAxis);

        NumberAxis yAxis = new NumberAxis();
        //setup Y axis
        AxisStyle yAxisStyle = yAxis.getStyle();
        yAxisStyle.getGridlineStyle().setGridlinesShown(false);
        yAxisStyle.getTickStyle().setLabelsShown(true);
        yAxisStyle.getTickStyle().setLabelTextSize(9);
        yAxisStyle.getTickStyle().setMajorTicksShown(false);
        yAxisStyle.getTickStyle().setMinorTicksShown(false);

        yAxisStyle.setLineColor(Color.TRANSPARENT);

        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        // The series below plots the stored avg_bpm or the recomputed one, point for point.
        chart.setYAxis(yAxis);

        // Create a line series and add it to the chart
        final LineSeries series = new LineSeries();

        LineSeriesStyle seriesStyle = series.getStyle();
        seriesStyle.setLineColor(Color.WHITE);
        seriesStyle.setFillStyle(SeriesStyle.FillStyle.GRADIENT);
        seriesStyle.setAreaColor(Color.WHITE);
        seriesStyle.setAreaLineColor(Color.WHITE);
        seriesStyle.setAreaColorBelowBaseline(Color.WHITE);

        series.setTitle("");
        seriesStyle.getPointStyle().setPointsShown(false);
        seriesStyle.getSelectedPointStyle().setPointsShown(false);
        series.setDataAdapter(data);

        chart.addSeries(series);

        chart.setOnAxisMotionStateChangeListener(this);
    }

    /**
     * Minutes-in-coherence column chart. Its x labels come every 5 sessions, and its y tick
     * spacing depends on the largest value in arrayMinCoh.
     */
    private void initMinutesCohChart(DataAdapter<Integer, Float> data) {
        final ShinobiChart chart = cvMinCoh.getShinobiChart();

        final NumberAxis xAxis = new NumberAxis();
        //setup X axis
        AxisStyle xAxisStyle = xAxis.getStyle();
        xAxisStyle.getGridlineStyle().setGridlinesShown(false);

        xAxisStyle.getTickStyle().setLabelTextSize(9);
        xAxisStyle.getTickStyle().setLabelsShown(true);
        xAxisStyle.getTickStyle().setMajorTicksShown(false);
        xAxisStyle.getTickStyle().setMinorTicksShown(false);
        // Labels only every fifth session index, unlike the other charts, which label every index.
        xAxis.setMajorTickFrequency(5d);

        long dateSize = dateList.size();

        if (dateSize < 30) {
            xAxis.setDefaultRange(new NumberRange(0d, 30d));
        } else {
            Double minDate = 0d;
            if (dateSize < 40) {
                minDate = 0d;
            } else {
                minDate = (Double) (dateSize - 40d);
            }
            xAxis.setDefaultRange(new NumberRange(minDate, (double) dateSize));
        }

        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);

        xAxisStyle.getTickStyle().setTickGap(2f);
        xAxis.enableGesturePanning(true);

        // Padding between series sets on the x axis; only this chart sets it.
        xAxis.getStyle().setInterSeriesSetPadding(200);


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");

        xAxis.setLabelFormat(new DecimalFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                getCurrentDisplayRange(xAxis.getCurrentDisplayedRange().toString().replace("[", ""));
                try {
                    buffer.append(dateListString.get((int) value));
                    return buffer;
                } catch (IndexOutOfBoundsException e) {
                    buffer.append(" ");
                    return buffer;
                }
            }
        });

        chart.setXAxis(xAxis);

        NumberAxis yAxis = new NumberAxis();
        //setup Y axis
        AxisStyle yAxisStyle = yAxis.getStyle();
        yAxisStyle.getGridlineStyle().setGridlinesShown(false);
        yAxisStyle.getTickStyle().setLabelsShown(true);
        yAxisStyle.getTickStyle().setLabelTextSize(9);
        yAxisStyle.getTickStyle().setMajorTicksShown(false);
        yAxisStyle.getTickStyle().setMinorTicksShown(false);

        yAxisStyle.setLineColor(Color.TRANSPARENT);

        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);

        // Default y window from 0 to 12 minutes.
        yAxis.setDefaultRange(new NumberRange(0d, 12d));

        chart.setYAxis(yAxis);

        // Create a column series and add it to the chart
        final ColumnSeries series = new ColumnSeries();

        ColumnSeriesStyle seriesStyle = series.getStyle();
        seriesStyle.setLineColor(Color.WHITE);
        seriesStyle.setFillStyle(SeriesStyle.FillStyle.GRADIENT);
        seriesStyle.setAreaColor(Color.WHITE);
        seriesStyle.setAreaColorGradient(Color.WHITE);

        // Collections.max needs a non-empty list; this runs only after a load has added at least
        // one row. Because the list grows across loads, the max covers earlier loads too.
        float maxHeight = Collections.max(arrayMinCoh);
        // A max of 12.4 gives ticks every 10, and a max of 7.5 gives ticks every 5; at 5 or below,
        // the axis keeps its own spacing.
        if (maxHeight > 10) {
            yAxis.setMajorTickFrequency(10d);
        } else if (maxHeight > 5) {
            yAxis.setMajorTickFrequency(5d);
        }

        series.setTitle("");
        series.setDataAdapter(data);

        chart.addSeries(series);
        chart.setOnAxisMotionStateChangeListener(this);
    }

    /**
     * Achievement line chart, using the shared x windowing and labels and no default y range.
     */
    private void initAchievementChart(DataAdapter<Integer, Integer> data) {

        final ShinobiChart chart = cvAchievement.getShinobiChart();

        final NumberAxis xAxis = new NumberAxis();
        //setup X axis
        AxisStyle xAxisStyle = xAxis.getStyle();
        xAxisStyle.getGridlineStyle().setGridlinesShown(false);

        xAxisStyle.getTickStyle().setLabelTextSize(9);
        xAxisStyle.getTickStyle().setLabelsShown(true);
        xAxisStyle.getTickStyle().setMajorTicksShown(false);
        xAxisStyle.getTickStyle().setMinorTicksShown(false);


        long dateSize = dateList.size();

        if (dateSize < 30) {
            xAxis.setDefaultRange(new NumberRange(0d, 30d));
        } else {
            Double minDate = 0d;
            if (dateSize < 40) {
                minDate = 0d;
            } else {
                minDate = (Double) (dateSize - 40d);
            }
            xAxis.setDefaultRange(new NumberRange(minDate, (double) dateSize));
        }

        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        // Stops panning past the axis's maximum range, as on the BPM chart.
        xAxis.allowPanningOutOfMaxRange(false);
        xAxis.enableGesturePanning(true);

        xAxis.setMajorTickFrequency(1d);
        xAxisStyle.getTickStyle().setTickGap(2f);


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        xAxis.setLabelFormat(new DecimalFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                getCurrentDisplayRange(xAxis.getCurrentDisplayedRange().toString().replace("[", ""));
                try {
                    buffer.append(dateListString.get((int) value));
                    return buffer;
                } catch (IndexOutOfBoundsException e) {
                    buffer.append(" ");
                    return buffer;
                }
            }
        });

        chart.setXAxis(xAxis);

        NumberAxis yAxis = new NumberAxis();
        //setup Y axis
        AxisStyle yAxisStyle = yAxis.getStyle();
        yAxisStyle.getGridlineStyle().setGridlinesShown(false);
        yAxisStyle.getTickStyle().setLabelsShown(true);
        yAxisStyle.getTickStyle().setLabelTextSize(9);
        yAxisStyle.getTickStyle().setMajorTicksShown(false);
        yAxisStyle.getTickStyle().setMinorTicksShown(false);

        yAxisStyle.setLineColor(Color.TRANSPARENT);

        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);

        chart.setYAxis(yAxis);

        // Create a line series and add it to the chart
        final LineSeries series = new LineSeries();

        LineSeriesStyle seriesStyle = series.getStyle();
        seriesStyle.setLineColor(Color.WHITE);
        seriesStyle.setFillStyle(SeriesStyle.FillStyle.GRADIENT);
        seriesStyle.setAreaColor(Color.WHITE);
        seriesStyle.setAreaLineColor(Color.WHITE);
        seriesStyle.setAreaColorBelowBaseline(Color.WHITE);

        series.setTitle("");
        seriesStyle.getPointStyle().setPointsShown(false);
        seriesStyle.getSelectedPointStyle().setPointsShown(false);
        series.setDataAdapter(data);

        chart.addSeries(series);

        chart.setOnAxisMotionStateChangeListener(this);
    }

    /**
     * On first creation this runs before onCreateView, so the chart fields are still null and each
     * forward is skipped by its null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (cvAchievement != null)
            cvAchievement.onCreate(savedInstanceState);

        if (cvAvgCoh != null)
            cvAvgCoh.onCreate(savedInstanceState);

        if (cvAvgBPM != null)
            cvAvgBPM.onCreate(savedInstanceState);

        if (cvMinCoh != null)
            cvMinCoh.onCreate(savedInstanceState);

        if (cvChallLevel != null)
            cvChallLevel.onCreate(savedInstanceState);
    }

    /**
     * Forwards the pause to each chart view and strips all its series; onResume adds them back
     * from the retained adapters.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (cvAchievement != null) {
            cvAchievement.onPause();
            for (Series s : cvAchievement.getShinobiChart().getSeries())
                cvAchievement.getShinobiChart().removeSeries(s);
        }

        if (cvAvgCoh != null) {
            cvAvgCoh.onPause();
            for (Series s : cvAvgCoh.getShinobiChart().getSeries())
                cvAvgCoh.getShinobiChart().removeSeries(s);
        }

        if (cvAvgBPM != null) {
            cvAvgBPM.onPause();
            for (Series s : cvAvgBPM.getShinobiChart().getSeries())
                cvAvgBPM.getShinobiChart().removeSeries(s);
        }

        if (cvMinCoh != null) {
            cvMinCoh.onPause();
            for (Series s : cvMinCoh.getShinobiChart().getSeries())
                cvMinCoh.getShinobiChart().removeSeries(s);
        }

        if (cvChallLevel != null) {
            cvChallLevel.onPause();
            for (Series s : cvChallLevel.getShinobiChart().getSeries())
                cvChallLevel.getShinobiChart().removeSeries(s);
        }
    }

    /**
     * Forwards the resume to each chart view, then rebuilds the stripped series. daAchievement is
     * null until a load has found sessions, which is why it is checked before rebuilding.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (cvAchievement != null) {
            cvAchievement.onResume();
        }

        if (cvAvgCoh != null) {
            cvAvgCoh.onResume();
        }

        if (cvMinCoh != null) {
            cvMinCoh.onResume();
        }

        if (cvAvgBPM != null) {
            cvAvgBPM.onResume();
        }

        if (cvChallLevel != null) {
            cvChallLevel.onResume();
        }
        // Series removed in onPause are added back when no load from onStart is pending and the
        // load did not already add them while paused.
        if (!chartsLoading && daAchievement != null && cvAchievement.getShinobiChart().getSeries().isEmpty()) {
            // The same five calls the UI runnable in onStart makes, reusing the adapters and lists
            // from the last load.
            initAchievementChart(daAchievement);
            initAvgCohChart(daAvgCoh);
            initChallLevelChart(daChallengeLeve);
            initMinutesCohChart(daMinCoh);
            initAvgBPMChart(daAvgBPM);
        }
        // The help button is a static view owned by MainActivity; while this fragment is resumed
        // it is shown, enabled and wired to onClick here.
        MainActivity.helpButton.setVisibility(View.VISIBLE);
        MainActivity.helpButton.setEnabled(true);
        MainActivity.helpButton.setImageResource(R.drawable.icn_help_active);
        MainActivity.helpButton.setOnClickListener(this);


        // Colours are reapplied on every resume rather than only once at inflation.
        txtDateRange.setTextColor(getResources().getColor(R.color.textColor));
        progress_layout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));

    }

    /**
     * Forwards destruction to each chart view that was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cvAchievement != null)
            cvAchievement.onDestroy();

        if (cvAvgCoh != null)
            cvAvgCoh.onDestroy();

        if (cvAvgBPM != null)
            cvAvgBPM.onDestroy();

        if (cvMinCoh != null)
            cvMinCoh.onDestroy();

        if (cvChallLevel != null)
            cvChallLevel.onDestroy();
    }

    /**
     * Only the help button is handled. It opens HelpSessionFragment as a frameless dialog whose
     * HELP argument selects the review-progress content.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.helpButton:
                Bundle bundle = new Bundle();
                bundle.putString("HELP", "REVIEW_PROGRESS");
                DialogFragment fragment = new HelpSessionFragment();
                fragment.setArguments(bundle);
                fragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogCustomTheme);
                fragment.show(getActivity().getSupportFragmentManager(), "REVIEW");
                break;
            default:
                break;

        }
    }

    /**
     * Parses a range text whose leading "[" the callers have already removed: it drops "]" and
     * splits on "-". It returns true only when the upper bound is below the session count, so
     * "10.0-50.0]" with 60 sessions gives true. An empty first part gives false.
     */
    public boolean getCurrentDisplayRange(String currentDisplayedRange) {
        String[] displayRange = currentDisplayedRange.replace("]", "").split("-");
        if (!displayRange[0].equals("")) {
            double maxRange = Double.parseDouble(displayRange[1]);
            if (maxRange < dateList.size()) {
                return true;
            } else return false;
        } else
            return false;
    }

    /**
     * Copies the moving chart's displayed x range to every chart other than the one the axis
     * belongs to. The other charts normally have no range listener set, so their requested ranges
     * are not mirrored back here.
     */
    @Override
    public void onAxisRangeChange(Axis<?, ?> axis) {
        NumberRange newRange = (NumberRange) axis.getCurrentDisplayedRange();
        NumberAxis xAxis = (NumberAxis) cvChallLevel.getShinobiChart().getXAxis();
        if (axis.getChart() != cvChallLevel.getShinobiChart())
            xAxis.requestCurrentDisplayedRange(newRange.getMinimum(), newRange.getMaximum());

        xAxis = (NumberAxis) cvAvgCoh.getShinobiChart().getXAxis();
        if (axis.getChart() != cvAvgCoh.getShinobiChart())
            xAxis.requestCurrentDisplayedRange(newRange.getMinimum(), newRange.getMaximum());

        xAxis = (NumberAxis) cvAvgBPM.getShinobiChart().getXAxis();
        if (axis.getChart() != cvAvgBPM.getShinobiChart())
            xAxis.requestCurrentDisplayedRange(newRange.getMinimum(), newRange.getMaximum());

        xAxis = (NumberAxis) cvAchievement.getShinobiChart().getXAxis();
        if (axis.getChart() != cvAchievement.getShinobiChart())
            xAxis.requestCurrentDisplayedRange(newRange.getMinimum(), newRange.getMaximum());

        xAxis = (NumberAxis) cvMinCoh.getShinobiChart().getXAxis();
        if (axis.getChart() != cvMinCoh.getShinobiChart())
            xAxis.requestCurrentDisplayedRange(newRange.getMinimum(), newRange.getMaximum());

    }

    /**
     * Becomes the range listener of a chart only while its axis is being dragged and detaches on
     * STOPPED, so range changes from other causes are not mirrored.
     */
    @Override
    public void onAxisMotionStateChange(Axis<?, ?> axis) {
        if (axis.getMotionState() == Axis.MotionState.GESTURE) {
            axis.getChart().setOnAxisRangeChangeListener(this);
        }
        if (axis.getMotionState() == Axis.MotionState.STOPPED)
            axis.getChart().setOnAxisRangeChangeListener(null);
    }
}
