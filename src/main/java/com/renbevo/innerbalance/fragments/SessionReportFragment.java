/*
 * Shows the report for one recorded session in a dialog fragment: average coherence, average BPM,
 * length, achievement, rounded high/medium/low coherence percentages, challenge stars, and two
 * charts. The ACTION argument decides the source. "REVIEW" loads a stored session by SESSION_UUID,
 * "RESULT" takes the application's current session, and "HIDE" switches to the empty view when the
 * hidden UUID matches the shown session. updateView fills the text fields on the UI thread, then
 * posts chart building to the HandlerThread made in onCreate. That work may first turn raw sampled
 * IBIs into stored rows through HMCalc, then reads them back and posts the charts to the UI
 * thread. Static state is shared with other screens through the shared instance,
 * MainActivity.mToolbar and BaseActivity flags, and onCreate must run before onCreateView because
 * updateView uses the handler.
 */
package com.renbevo.innerbalance.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.hmcalc.HMCalc;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.database.IBDatabase;
import com.renbevo.innerbalance.models.CoherenceScore;
import com.renbevo.innerbalance.models.JournalEntry;
import com.renbevo.innerbalance.models.LiveIBI;
import com.renbevo.innerbalance.models.ReviewValues;
import com.renbevo.innerbalance.models.SampledIBI;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.ota.DeviceControlActivity;
import com.renbevo.innerbalance.utils.HiddenSystemPreference;
import com.renbevo.innerbalance.utils.MoodSelectionPreference;
import com.renbevo.innerbalance.utils.NoIdCursorWrapper;
import com.renbevo.innerbalance.utils.ReviewRatingDailog;
import com.renbevo.innerbalance.utils.SensorPreference;
import com.renbevo.innerbalance.utils.SharingPreference;
import com.renbevo.innerbalance.views.IBAlertDialog;
import com.renbevo.innerbalance.views.IBChartCOT;
import com.renbevo.innerbalance.views.IBChartHRV;
import com.renbevo.innerbalance.views.IBCoachMessage;
import com.renbevo.innerbalance.views.IBRatingStar;
import com.renbevo.innerbalance.views.IBTextView;
import com.renbevo.innerbalance.webapi.IBAPIExecutor;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.ProcessModelTransaction;
import com.raizlabs.android.dbflow.structure.database.transaction.Transaction;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also the click listener for the share, mood and journal buttons wired in onCreateView; the
 * action controls bar holding them slides in and out through toggleActionControls.
 */
public class SessionReportFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Shared instance returned by getInstance; the constructor and getNewInstance overwrite it, so
     * it holds the most recently constructed fragment.
     */
    private static SessionReportFragment sessionReportFragment;

    /**
     * Session shown by the report; set per ACTION in updateView, then re-read from storage by
     * sessionUUID, and re-read again when the journal button opens a linked entry.
     */
    Session session;
    IBChartCOT chartCOT = null;
    IBChartHRV chartHRV = null;

    double cohSum;
    File file;
    /**
     * Built in onCreateView from the device locale before updateView runs, because updateView
     * formats the session date with it.
     */
    SimpleDateFormat dateFormat;
    private TextView txtCoherence, txtAvgBPM, txtLength, txtAchievement, txtCohLow, txtCohMedium, txtCohHigh;
    int cohLength = 0;
    /**
     * Rounded percentages shown for high, medium and low coherence; low is computed as the
     * remainder so the three always add up to 100.
     */
    int cohHigh = 0;
    int cohMedium = 0;
    int cohLow = 0;
    /**
     * Whole minutes and leftover seconds of session_length, shown as mm:ss.
     */
    private int minutes, seconds;
    public Toolbar toolbar;
    private IBRatingStar rbChallenge1, rbChallenge2, rbChallenge3, rbChallenge4;

    View vgLayout;
    private TextView txtDate;
    private IBTextView txtBack;
    private IBTextView txtAlert;
    private TextView txtCoherenceOT;
    private TextView txtHrv;
    View vgCharts;
    View vgEmpty;
    View vgLinear;
    View view;
    View vgProgress;
    ImageButton btnShare;
    ImageButton btnJournal;
    /**
     * UUID from the SESSION_UUID argument; used to reload the session, to fill the share link and
     * to attach a new journal entry to this session.
     */
    String sessionUUID;
    SharingPreference sharingPreference;

    /**
     * True only when the session holds a non-empty journal UUID whose entry exists and has
     * is_deleted equal to 0.
     */
    boolean journalLinkStatus;
    private SessionReportFragment listener;

    ImageView image_jo;

    /**
     * Each instance registers itself as the shared instance. Its HandlerThread for background
     * work starts in onCreate and is quit in onDestroy.
     */
    public SessionReportFragment() {
        sessionReportFragment = this;
    }


    /**
     * Binds every view, wires the control toggles and back button, and runs updateView with the
     * arguments, so ibApplication, the views and dateFormat must be set before that call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with the activity base context's inflater; the inflater passed in
        // is not used.
        LayoutInflater inflate = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflate.inflate(R.layout.fragment_session_report, container, false);

        // Must be assigned before updateView, which reads the user and the current session from
        // the application object.
        ibApplication = (IBApplication) getActivity().getApplication();
        vgLayout = view.findViewById(R.id.vgLayout);
        vgEmpty = view.findViewById(R.id.vgHistoryEmpty);
        vgLinear = view.findViewById(R.id.vgLinear);
        vgCharts = view.findViewById(R.id.vgCharts);
        // Charts stay hidden and the progress view shown until the background chart job posts its
        // results to the UI thread.
        vgCharts.setVisibility(View.GONE);
        vgProgress = view.findViewById(R.id.vgProgress);
        image_jo = (ImageView) view.findViewById(R.id.image_jo);


        vgProgress.setVisibility(View.VISIBLE);
        txtDate = (TextView) view.findViewById(R.id.txtDate);
        txtBack = (IBTextView) view.findViewById(R.id.txtBack);
        txtAlert = (IBTextView) view.findViewById(R.id.txtAlert);
        txtCoherenceOT = (IBTextView) view.findViewById(R.id.sessionReportText1);
        txtHrv = (IBTextView) view.findViewById(R.id.sessionReportText2);
        txtCoach = (IBCoachMessage) view.findViewById(R.id.txtCoach);
        // Starts with achievement 0; updateView replaces the message with the session's
        // achievement when the coach view is visible.
        txtCoach.showSessionAchievementMessage(0);

        chartCOT = (IBChartCOT) view.findViewById(R.id.chartCOT);
        chartHRV = (IBChartHRV) view.findViewById(R.id.chartHRV);

        btnShare = (ImageButton) view.findViewById(R.id.btnShare);
        toolbar = (Toolbar) view.findViewById(R.id.toolBar_session);

        btnShare.setOnClickListener(this);

        btnMood = (ImageButton) view.findViewById(R.id.btnMood);
        btnMood.setOnClickListener(this);

        btnJournal = (ImageButton) view.findViewById(R.id.btnJournal);
        btnJournal.setOnClickListener(this);

        txtCoherence = (TextView) view.findViewById(R.id.txtCoherence);
        txtAvgBPM = (TextView) view.findViewById(R.id.txtAvgBPM);

        txtLength = (TextView) view.findViewById(R.id.txtLength);
        txtAchievement = (TextView) view.findViewById(R.id.txtAchievement);

        txtCohHigh = (TextView) view.findViewById(R.id.txtCohHigh);
        txtCohMedium = (TextView) view.findViewById(R.id.txtCohMedium);
        txtCohLow = (TextView) view.findViewById(R.id.txtCohLow);

        rbChallenge1 = (IBRatingStar) view.findViewById(R.id.starLevel1);
        rbChallenge2 = (IBRatingStar) view.findViewById(R.id.starLevel2);
        rbChallenge3 = (IBRatingStar) view.findViewById(R.id.starLevel3);
        rbChallenge4 = (IBRatingStar) view.findViewById(R.id.starLevel4);

        vgActionControls = view.findViewById(R.id.vgActionControls);

        // After two seconds the controls are toggled once; the tag starts null, which counts as
        // visible, so this first toggle slides them down and hides them.
        vgActionControls.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleActionControls();
            }
        }, 2000);
        // A tap on the report body toggles the controls, which is also how hidden buttons come
        // back.
        view.findViewById(R.id.vgLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleActionControls();
            }
        });

        // The listener toggles on ACTION_DOWN but returns false, so the touch is not consumed and
        // further handling of the gesture still proceeds.
        view.findViewById(R.id.dummy).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    toggleActionControls();
                }

                return false;
            }
        });

        view.findViewById(R.id.dummy_new).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    toggleActionControls();
                }

                return false;
            }
        });

        // Uses the isPhone field; the toolbar only appears on phones.
        toolbar.setVisibility(BaseActivity.isPhone ? View.VISIBLE : View.GONE);
        final Locale locale = getResources().getConfiguration().locale;
        String skeleton = "MMMM dd, yyyy hh:mm aa";
        // The skeleton only lists the fields wanted; getBestDateTimePattern reorders them and
        // picks separators for the locale.
        String pattern = DateFormat.getBestDateTimePattern(locale, skeleton);
        dateFormat = new SimpleDateFormat(pattern);

        final Bundle args = getArguments();
        // Runs before ACTION is read below, and sets the action field itself with an empty
        // default.
        updateView(args);


        /**
         * for in play store
         */
        if (args != null) {
            // Re-read with getString, which gives null rather than "" when the key is missing,
            // hence the null checks that follow.
            action = args.getString("ACTION");
        }

        if (action != null && action.equalsIgnoreCase("RESULT")) {

            // Only a freshly finished session counts toward the rating prompt; reviewed sessions
            // never do.
            showPlayStoreRating();

        }

        if (BaseActivity.isPhone()) {

            if (args != null) {
                action = args.getString("ACTION");
            }

            if (action != null && action.equals("REVIEW")) {
                // In review mode on a phone the report takes the full screen, so the main toolbar
                // and tab host are hidden and restored again by the back button.
                MainActivity.mToolbar.setVisibility(View.GONE);

                getActivity().findViewById(R.id.tabhostLayout).setVisibility(View.GONE);
            }
            // Back either pops the review history child stack, or dismisses the dialog; both paths
            // make the main toolbar visible again.
            view.findViewById(R.id.vgBack).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (action != null && action.equals("REVIEW")) {

                        ReviewHistoryFragment.getInstance().getChildFragmentManager().popBackStack();
                        getActivity().findViewById(R.id.tabhostLayout).setVisibility(View.VISIBLE);
                        MainActivity.mToolbar.setVisibility(View.VISIBLE);

                    } else {
                        getDialog().dismiss();
                        MainActivity.mToolbar.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {

            // On larger screens the report is only a dialog, so back simply dismisses it without
            // touching the main toolbar.
            view.findViewById(R.id.vgBack).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    getDialog().dismiss();
                }
            });
        }

        return view;
    }

    /**
     * Lazily creates the shared instance on first call; later calls return whatever instance was
     * constructed last.
     */
    public static SessionReportFragment getInstance() {

        if (sessionReportFragment == null)
            sessionReportFragment = new SessionReportFragment();

        return sessionReportFragment;
    }


    /**
     * Always builds a fresh fragment and makes it the shared instance.
     */
    public static SessionReportFragment getNewInstance() {

        sessionReportFragment = new SessionReportFragment();
        return sessionReportFragment;
    }

    /**
     * Chooses the session from the ACTION argument, fills all text and stars on the calling
     * thread, and posts chart building to the handler thread; a null bundle shows the empty view
     * instead.
     */
    public void updateView(Bundle args) {

        if (args != null) {

            // Defaults of "" let the equalsIgnoreCase checks below run without null checks.
            action = args.getString("ACTION", "");
            sessionUUID = args.getString("SESSION_UUID", "");

            // Counts the user's journal entries keyed by journal_uuid; only REVIEW needs the
            // count, so the other actions close the cursor at once and REVIEW closes it after the
            // comparison.
            NoIdCursorWrapper cursorWrapper = new NoIdCursorWrapper(ibApplication.user.getJournalEntriesCursor(), "journal_uuid");
            if (!action.equalsIgnoreCase("REVIEW")) cursorWrapper.close();

            if (action.equalsIgnoreCase("REVIEW")) {

                // Review mode loads the stored session by UUID and hides the mood button, since
                // mood is only chosen right after a session.
                session = Session.fetchSessions(sessionUUID);
                btnMood.setVisibility(View.GONE);
                journalLinkStatus = session.journal_entry_journal_uuid != null && !session.journal_entry_journal_uuid.isEmpty() && JournalEntry.getJournalEntry(session.journal_entry_journal_uuid) != null && JournalEntry.getJournalEntry(session.journal_entry_journal_uuid).is_deleted == 0;
                // A journal sync starts only when the session has no valid journal link, the
                // journal is not in sync, the server reports at least one entry and the local
                // count differs; for example 5 on the server and 4 locally triggers it.
                if (!journalLinkStatus && !IBAPIExecutor.getInstance(ibApplication).isJournalInSync() && (IBAPIExecutor.journalCountServer > 0) && IBAPIExecutor.journalCountServer != cursorWrapper.getCount()) {
                    BaseActivity.beginSync("JournalListFragment");
                }
                cursorWrapper.close();
                btnJournal.setEnabled(true);
                LinearLayout vgControlsBar = (LinearLayout) view.findViewById(R.id.controlsbar);
                // Two weight units for the remaining buttons; RESULT uses 3 because the mood
                // button is also shown there.
                vgControlsBar.setWeightSum(2);

                toolbar.setVisibility(BaseActivity.isPhone ? View.VISIBLE : View.GONE);
                txtCoach.setVisibility(View.GONE);
                txtDate.setVisibility(View.VISIBLE);

                // The back label names the screen the user returns to, depending on which review
                // tab is selected.
                if (ReviewFragment.isTabSelected) {
                    txtBack.setText(R.string.History);
                } else {
                    txtBack.setText(R.string.Review);
                }
            } else if (action.equalsIgnoreCase("RESULT")) {
                // RESULT takes the in-memory session just recorded rather than a stored copy.
                session = ibApplication.session;

                btnMood.setVisibility(View.VISIBLE);

                LinearLayout vgControlsBar = (LinearLayout) view.findViewById(R.id.controlsbar);
                vgControlsBar.setWeightSum(3);

                toolbar.setVisibility(View.VISIBLE);
                IBTextView txtBack = (IBTextView) view.findViewById(R.id.txtBack);
                IBTextView txtTitle = (IBTextView) view.findViewById(R.id.txtTitle);
                IBTextView txtSessionReport = (IBTextView) view.findViewById(R.id.txtSessionReport);
                txtTitle.setText(R.string.Results);
                txtBack.setText(getResources().getString(R.string.Session));
                // Reset so the first mood result in onActivityResult is attached to this session;
                // the journal button stays disabled until a mood is saved.
                moodShownAlready = false;
                btnJournal.setEnabled(false);

                MoodSelectionPreference moodPref = MoodSelectionPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
                // When the mood selector follows a session it opens now and onActivityResult later
                // runs showUpdateDialog; otherwise the firmware check runs straight away.
                if (moodPref.shownAfterSession) {
                    ((MainActivity) getActivity()).showMoodSelector(this, "NoMood");
                } else {
                    showUpdateDialog();
                }
                txtSessionReport.setVisibility(View.GONE);
                txtCoach.setVisibility(View.VISIBLE);
                txtDate.setVisibility(View.GONE);

                // The session's own list is used when present, and the stored live IBIs only when
                // it is null.
                List<LiveIBI> liveIBIList = null;
                liveIBIList = session.getLiveIBIs();

                if (liveIBIList == null) {
                    liveIBIList = session.fetchLiveIBI();
                }

                int iLiveIBISum = 0;
                int iStartIndex = 0;

                // The first 20 live IBIs are left out of the average when the list has more than
                // 20; with 20 or fewer all of them are used.
                if (liveIBIList.size() > 20) {
                    iStartIndex = 20;
                }

                for (int i = iStartIndex; i < liveIBIList.size(); i++) {

                    iLiveIBISum += liveIBIList.get(i).live_ibi;
                }
                try {
                    // Integer average IBI in milliseconds turned into beats per minute: 25 IBIs
                    // whose last 5 add up to 5000 give 5000 / 5 = 1000 and 60000 / 1000 = 60. An
                    // empty list or an average of 0 divides by zero, and the catch leaves avg_bpm
                    // at 0 without saving.
                    session.avg_bpm = 60000 / (iLiveIBISum / (liveIBIList.size() - iStartIndex));
                    session.update();
                } catch (ArithmeticException ae) {
                    session.avg_bpm = 0;
                }

            } else if (action.equalsIgnoreCase("HIDE")) {

                // Hiding a different session leaves the current report on screen; only a match
                // clears the session and shows the empty view.
                if (session != null && !session.session_uuid.equalsIgnoreCase(args.getString("SESSION_UUID"))) {
                    showEmptyView(false);
                    return;
                }
                session = null;
                showEmptyView(true);

            }

            if (session != null) {

                // Re-read by UUID so the fields below come from the stored row, including the
                // avg_bpm saved above.
                session = Session.fetchSessions(sessionUUID);
                showEmptyView(false);

                if (txtDate.getVisibility() == View.VISIBLE)
                    txtDate.setText(dateFormat.format(new Date(session.date_created * 1000L)));

                if (txtCoach.getVisibility() == View.VISIBLE) {
                    txtCoach.showSessionAchievementMessage(session.achievement);
                }


                // Out-of-range levels fall back to 1, so the switch below always lights at least
                // one star; level n lights the first n stars.
                if (session.challengeLevel < 1 || session.challengeLevel > 4) {
                    session.challengeLevel = 1;
                }

                rbChallenge1.setActiveState(false);
                rbChallenge2.setActiveState(false);
                rbChallenge3.setActiveState(false);
                rbChallenge4.setActiveState(false);
                switch (session.challengeLevel) {
                    case 1:
                        rbChallenge1.setActiveState(true);
                        break;
                    case 2:
                        rbChallenge1.setActiveState(true);
                        rbChallenge2.setActiveState(true);
                        break;
                    case 3:
                        rbChallenge1.setActiveState(true);
                        rbChallenge2.setActiveState(true);
                        rbChallenge3.setActiveState(true);
                        break;
                    case 4:
                        rbChallenge1.setActiveState(true);
                        rbChallenge2.setActiveState(true);
                        rbChallenge3.setActiveState(true);
                        rbChallenge4.setActiveState(true);
                        break;
                }

                // One decimal place: 3.46 becomes 34.6, rounds to 35, and 35 / 10.0F shows 3.5.
                txtCoherence.setText("" + Math.round(session.avg_coh_score * 10.0) / 10.0F);

                // Fallback when no average is stored but raw live IBIs are: the bracketed list
                // text is stripped and split on commas, for example "[800,810]" gives "800" and
                // "810", and empty tokens add nothing to the sum.
                if (session.avg_bpm == 0 && session.rawLiveIBIs != null) {

                    String str = "" + session.rawLiveIBIs;
                    List<String> tmp = Arrays.asList(str.replaceAll("\\[", "").replaceAll("\\]", "").split(","));
                    int iLiveIBISum = 0;
                    int iStartIndex = 0;

                    if (tmp.size() > 20) {
                        iStartIndex = 20;
                    }

                    for (int i = iStartIndex; i < tmp.size(); i++) {

                        if (tmp.get(i).isEmpty()) continue;
                        iLiveIBISum += Integer.parseInt(tmp.get(i));
                    }
                    try {
                        // Same skip-20 rule and BPM formula as the RESULT branch; a zero divisor
                        // leaves avg_bpm at 0 without saving.
                        session.avg_bpm = 60000 / (iLiveIBISum / (tmp.size() - iStartIndex));
                        session.update();
                    } catch (ArithmeticException ae) {
                        session.avg_bpm = 0;
                    }
                    txtAvgBPM.setText("" + session.avg_bpm);
                } else {
                    txtAvgBPM.setText("" + session.avg_bpm);
                }

                if (session.session_length == 0) {
                    // A stored length of 0 is rebuilt from the IBI start and end times, then split
                    // for display: 185 gives 03:05.
                    session.session_length = session.ibi_end_time - session.ibi_start_time;

                }
                minutes = (int) (session.session_length / 60);
                seconds = (int) (session.session_length % 60);
                txtLength.setText(String.format("%02d:%02d", minutes, seconds));
                txtAchievement.setText("" + session.achievement);

                cohHigh = Math.round(session.pct_high);
                cohMedium = Math.round(session.pct_medium);
                // Rounding can push high plus medium over 100; the excess comes off medium first,
                // else off high. For example 60.6 and 39.7 round to 61 and 40, the excess of 1
                // leaves medium at 39 and low at 0.
                if (cohHigh + cohMedium > 100) {

                    int delta = (cohHigh + cohMedium) - 100;

                    if (cohMedium > 0) {
                        cohMedium -= delta;
                    } else if (cohHigh > 0) {
                        cohHigh -= delta;
                    }
                }

                cohLow = 100 - (cohHigh + cohMedium);
                // Only the in-memory session gets the adjusted low percentage; nothing here saves
                // it.
                session.pct_low = cohLow;

                txtCohHigh.setText("" + cohHigh + "%");
                txtCohMedium.setText("" + cohMedium + "%");
                txtCohLow.setText("" + cohLow + "%");

                txtCoherence.setText("" + Math.round(session.avg_coh_score * 10.0) / 10.0F);
                txtAvgBPM.setText("" + session.avg_bpm);

                vgProgress.setVisibility(View.VISIBLE);
                vgCharts.setVisibility(View.GONE);

                Calendar cal = Calendar.getInstance();
                try {
                    // dateOfBirth is parsed as yyyyMMdd; if parsing fails the calendar stays at
                    // now and the age below becomes 0.
                    cal.setTimeInMillis(new SimpleDateFormat("yyyyMMdd").parse("" + ibApplication.user.dateOfBirth).getTime());
                } catch (Exception e) {
                }

                final Calendar calendarOfToday = Calendar.getInstance();
                calendarOfToday.setTimeInMillis(System.currentTimeMillis());
                // Age is the plain difference of calendar years, so a birthday later in the
                // current year is not taken into account.
                final int age = calendarOfToday.get(Calendar.YEAR) - cal.get(Calendar.YEAR);

                // Chart work runs on the SessionReport handler thread; everything touching views
                // is posted back to the UI thread at the end.
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        try {

                            // Raw sampled IBIs are converted only once: after the rows are stored
                            // the raw field is nulled and saved, so later opens go straight to
                            // reading rows.
                            if (session.rawSampledIBIs != null) {

                                // Scorer set up with the user's age, gender 0 as male and any
                                // other value as female, and the session's mapped challenge level.
                                HMCalc hmcalc = new HMCalc(null, age, (ibApplication.user.gender == 0) ? HMCalc.AssessmentIFeelGender.Male : HMCalc.AssessmentIFeelGender.Female, BaseActivity.getChallengeLevel(session.challengeLevel), 1);

                                // Existing sampled rows are deleted before the new ones are
                                // inserted, so running this again on the same raw data does not
                                // duplicate them.
                                session.deleteSampledIBIs();
                                Gson gson = new Gson();
                                int iSampledIBIs[] = gson.fromJson(session.rawSampledIBIs, int[].class);
                                ArrayList<CoherenceScore> coheralist = new ArrayList<>();
                                ArrayList<SampledIBI> sampleIBIS = new ArrayList<>();

                                // scoring starts at the first valid IBI
                                boolean bFirst = false;
                                // Every sampled value becomes a stored row, including leading
                                // invalid ones; only scoring waits for the first valid IBI, after
                                // which every value is fed in, valid or not.
                                for (int iSampledIBI : iSampledIBIs) {

                                    double ibi = iSampledIBI;
                                    SampledIBI dbSampledIBI = session.createSampledIBI();
                                    dbSampledIBI.sampled_ibi = ibi;
                                    sampleIBIS.add(dbSampledIBI);
                                    IBI sampledIbi = new IBI(ibi, IBI.IbiType.Sampled);
                                    if (!bFirst && !sampledIbi.isValid()) {
                                        continue;
                                    }
                                    bFirst = true;
                                    Point point = hmcalc.addIbiToObtainNextScore(sampledIbi);

                                    // A coherence row is kept only when the scorer reports a
                                    // result for this IBI, so there are usually fewer scores than
                                    // sampled IBIs.
                                    if (point.score().result) {

                                        CoherenceScore dbCoherenceScore = session.createCoherenceScore();
                                        dbCoherenceScore.cScore = point.score().coherenceScore;
                                        coheralist.add(dbCoherenceScore);
                                    }
                                }

                                // Both inserts run as DBFlow transactions on this thread and are
                                // done before the rows are read below. Each list is emptied when
                                // its transaction finishes, whether it succeeded or failed.
                                FlowManager.getDatabase(IBDatabase.class).beginTransactionAsync(new ProcessModelTransaction.Builder<>(new ProcessModelTransaction.ProcessModel<SampledIBI>() {
                                    @Override
                                    public void processModel(SampledIBI model, DatabaseWrapper wrapper) {
                                        model.insert();
                                    }
                                }).addAll(sampleIBIS).build()).error(new Transaction.Error() {
                                    @Override
                                    public void onError(Transaction transaction, Throwable error) {
                                        sampleIBIS.clear();
                                    }
                                }).success(new Transaction.Success() {
                                    @Override
                                    public void onSuccess(Transaction transaction) {
                                        sampleIBIS.clear();
                                    }
                                }).build().executeSync();
                                // Nulled after the sampled rows are inserted and before the scores
                                // are, so a failure in the score insert still leaves the raw data
                                // cleared.
                                session.rawSampledIBIs = null;
                                session.update();
                                FlowManager.getDatabase(IBDatabase.class).beginTransactionAsync(new ProcessModelTransaction.Builder<>(new ProcessModelTransaction.ProcessModel<CoherenceScore>() {
                                    @Override
                                    public void processModel(CoherenceScore model, DatabaseWrapper wrapper) {
                                        model.insert();
                                    }
                                }).addAll(coheralist).build()).error(new Transaction.Error() {
                                    @Override
                                    public void onError(Transaction transaction, Throwable error) {
                                        coheralist.clear();
                                    }
                                }).success(new Transaction.Success() {
                                    @Override
                                    public void onSuccess(Transaction transaction) {
                                        coheralist.clear();
                                    }
                                }).build().executeSync();
                            }

                            int i = 0;

                            // Heart-rate chart points: x is the row index times 500 and y is 60000
                            // divided by the IBI, so an 800 ms IBI plots as 75 BPM; an IBI of 0
                            // gives Infinity in double arithmetic rather than an exception.
                            Cursor sampledIBICursor = session.fetchSampledIBIsCursor();
                            DataAdapter<Double, Double> sampledIBIDataAdapter = new DataAdapter<Double, Double>() {
                            };

                            for (sampledIBICursor.moveToFirst(); !sampledIBICursor.isAfterLast(); sampledIBICursor.moveToNext(), ++i) {
                                int columnIndexSampledIBI = sampledIBICursor.getColumnIndex("sampled_ibi");
                                double val = sampledIBICursor.getDouble(columnIndexSampledIBI);
                                sampledIBIDataAdapter.add(new DataPoint(Double.valueOf(i * 500), Double.valueOf(60000.0 / val)));
                            }
                            sampledIBICursor.close();

                            i = 0;
                            Cursor cursor = session.fetchCoherenceScoresCursor();
                            // With no rows moveToFirst fails and isAfterLast is true, so the loop
                            // adds nothing and max stays 0.
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex("cScore");

                            // Largest coherence score, handed to the chart with the challenge
                            // level; starting at 0 means negative scores never raise it.
                            double max = 0;
                            DataAdapter<Double, Double> dataAdapter = new DataAdapter<Double, Double>() {
                            };

                            while (!cursor.isAfterLast()) {
                                double val = cursor.getDouble(columnIndex);

                                if( val > max ) {
                                    max = val;
                                }

                                // Coherence points are spaced 5 apart on x, one per stored score
                                // in cursor order.
                                dataAdapter.add(new DataPoint(Double.valueOf(i * 5), Double.valueOf(val)));
                                cursor.moveToNext();
                                i++;
                            }
                            cursor.close();

                            try {
                                final double finalMax = max;
                                // If the fragment is no longer attached, getActivity returns null
                                // and the resulting exception is caught and printed, so no charts
                                // appear.
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        try {

                                            chartCOT.enableGraphForReview(dataAdapter, session.challengeLevel, finalMax);
                                            chartHRV.enableGraphForReview(sampledIBIDataAdapter);
                                            vgProgress.setVisibility(View.GONE);
                                            vgCharts.setVisibility(View.VISIBLE);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

            }
        } else {
            showEmptyView(true);
        }
    }

    /**
     * Toggles between the report and the empty view; the empty message says there is no entry when
     * the user has sessions, and that history is empty otherwise.
     */
    private void showEmptyView(boolean show) {

        if (show) {
            vgLayout.setVisibility(View.GONE);
            vgEmpty.setVisibility(View.VISIBLE);
            vgActionControls.setVisibility(View.GONE);

            int session_count = ibApplication.user.getSessionCount();
            TextView txtAlert = (TextView) vgEmpty.findViewById(R.id.txtAlert);
            // The message depends on whether the user has any sessions at all.
            String entry_type_info = session_count > 0 ? getString(R.string.Empty_Entry) : getString(R.string.HistoryEmpty);
            txtAlert.setText(entry_type_info);
        } else {
            vgEmpty.setVisibility(View.GONE);
            vgActionControls.setVisibility(View.VISIBLE);
            vgLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the background thread and handler that updateView posts chart work to; onDestroy
     * quits its looper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HandlerThread handlerThread = new HandlerThread("SessionReport");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // Forwards the lifecycle only to chart views that are already bound.
        if (chartCOT != null)
            chartCOT.onCreate(savedInstanceState);

        if (chartHRV != null)
            chartHRV.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();

        if (chartCOT != null)
            chartCOT.onPause();

        if (chartHRV != null)
            chartHRV.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (chartCOT != null)
            chartCOT.onResume();

        if (chartHRV != null)
            chartHRV.onResume();

        // On phones the report replaces the main toolbar, so it is hidden each time the fragment
        // resumes.
        if (BaseActivity.isPhone) {
            if (MainActivity.mToolbar.getVisibility() == View.VISIBLE)
                MainActivity.mToolbar.setVisibility(View.GONE);
        }

        // Theme colours and the calendar icon are applied again on every resume.
        vgEmpty.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        vgLinear.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        txtAlert.setTextColor(getResources().getColor(R.color.textColor));
        vgActionControls.setBackground(getResources().getDrawable(R.drawable.border_settings_all_padding));
        image_jo.setImageResource(R.drawable.icn_calendar);
        vgLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        IBTextView txtSessionReport = (IBTextView) view.findViewById(R.id.txtSessionReport);
        txtSessionReport.setTextColor(getResources().getColor(R.color.textColor));
        IBTextView txtTitle = (IBTextView) view.findViewById(R.id.txtTitle);
        txtTitle.setTextColor(getResources().getColor(R.color.textColor));
        IBTextView txtBack = (IBTextView) view.findViewById(R.id.txtBack);
        txtBack.setTextColor(getResources().getColor(R.color.textColor));
        txtDate.setTextColor(getResources().getColor(R.color.textColor));
        txtCoherenceOT.setTextColor(getResources().getColor(R.color.textColor));
        txtHrv.setTextColor(getResources().getColor(R.color.textColor));

    }

    /**
     * A session counts toward the rating prompt when it lasted at least 180 seconds with at least
     * 90 % high coherence. The third such session shows the review dialog and marks the user as
     * prompted. Once the user has been prompted, the flags are cleared and saved after more than
     * 365 days since the last prompt time.
     */
    public void showPlayStoreRating() {

        HiddenSystemPreference hiddenSystemPreference = HiddenSystemPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
        if (!hiddenSystemPreference.userRatingPrompted) {
            if (session != null) {
                // Qualifies at 180 seconds or more with at least 90 percent high coherence; the
                // count is saved straight away so it survives restarts.
                if (session.session_length >= 3 * 60 && session.pct_high >= 90.0) {
                    ++hiddenSystemPreference.userRatingPromptRuleSuccess;
                    hiddenSystemPreference.savePreference(BaseActivity.getSharedPreference());

                    if (hiddenSystemPreference.userRatingPromptRuleSuccess >= 3) {
                        hiddenSystemPreference.userRatingPrompted = true;
                        hiddenSystemPreference.userRatingLastPromptTime = System.currentTimeMillis();
                        hiddenSystemPreference.savePreference(BaseActivity.getSharedPreference());
                        // Shown on the third qualifying session, after the prompted flag and time
                        // are saved.
                        new ReviewRatingDailog().showReviewDialog(getActivity());
                    }
                }
            }
        } else {
            // milliseconds per day
            if (((System.currentTimeMillis() - hiddenSystemPreference.userRatingLastPromptTime) / 86400000L) > 365) {
                // Whole days by integer division: 366 days since the last prompt resets the
                // counter, while exactly 365 does not.
                hiddenSystemPreference.userRatingPrompted = false;
                hiddenSystemPreference.userRatingPromptRuleSuccess = 0;
                hiddenSystemPreference.savePreference(BaseActivity.getSharedPreference());
            }
        }
    }

    /**
     * quitSafely lets messages already due finish and drops those scheduled later, then the thread
     * ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (chartCOT != null)
            chartCOT.onDestroy();

        if (chartHRV != null)
            chartHRV.onDestroy();

        if (handler != null)
            handler.getLooper().quitSafely();
    }

    ImageButton btnMood;
    ReviewValues reviewValues;
    int randomInt;
    Random random;

    /**
     * When the controls are hidden, a button tap reveals them instead of acting, except that
     * sharing while not logged in shows the login alert.
     */
    @Override
    public void onClick(View target) {

        // A null tag counts as visible, matching toggleActionControls.
        boolean bVisible = vgActionControls.getTag() == null || (Boolean) vgActionControls.getTag();
        // A user UUID of "0" marks someone not logged in, who gets the login alert instead of
        // sharing.
        boolean bLogged = !ibApplication.user.user_uuid.equalsIgnoreCase("0");

        switch (target.getId()) {

            case R.id.btnShare:
                if (bVisible && bLogged) {

                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    // The session UUID replaces the ":s" placeholder in the share URL template.
                    String sessionShareUrl = shareUrl.replace(":s", sessionUUID);
                    DecimalFormat locationSharingFormat = new DecimalFormat("0.00");
                    String coherence_result = getString(R.string.InnerBalance_Achievement);
                    SharingPreference prfRef = SharingPreference.getInstance();
                    sharingPreference = prfRef.readPreference(BaseActivity.getSharedPreference());

                    final Intent googleIntent = new Intent(Intent.ACTION_SEND);
                    googleIntent.setType("text/plain");
                    googleIntent.putExtra(Intent.EXTRA_TEXT, "http://wellness-app.example/app");
                    // A multi-item send is used so log files can be attached next to the text; the
                    // grant flags give receivers access to the attached content URIs.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    shareIntent.setType("text/plain");
                    shareIntent.setType("text/plain");

                    SensorPreference sensorPreference = SensorPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
                    // The seven CSV logs from external storage are attached only when the shareLog
                    // sensor preference is on, each exposed through the app's FileProvider
                    // authority.
                    if (sensorPreference.shareLog) {
                        ArrayList<Uri> uris = new ArrayList<>();
                        uris.add(FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBlog.csv")));
                        uris.add(FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBPPGlog.csv")));
                        uris.add(FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBIBLivelog.csv")));
                        uris.add(FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBIIBSampledlog.csv")));
                        uris.add(FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBEPlog.csv")));
                        uris.add(FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBCOHlog.csv")));
                        uris.add(FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBRawlog.csv")));
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Inner Balance Session Results");
                    // The body is the achievement text, the app link text and the session link,
                    // separated by blank lines.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, coherence_result + "\n\n\n" + getString(R.string.Innerbalance_Link) + "\n\n\n" + sessionShareUrl);

                    Intent chooserIntent = Intent.createChooser(shareIntent, getResources().getString(R.string.share_via));
                    if (sensorPreference.shareLog) {
                        // When logs are attached, every activity that can handle the chooser
                        // intent is granted read and write access to the same seven log URIs.
                        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getActivity().grantUriPermission(packageName, FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBlog.csv")), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().grantUriPermission(packageName, FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBPPGlog.csv")), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().grantUriPermission(packageName, FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBIBLivelog.csv")), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().grantUriPermission(packageName, FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBIIBSampledlog.csv")), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().grantUriPermission(packageName, FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBCOHlog.csv")), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().grantUriPermission(packageName, FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBEPlog.csv")), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().grantUriPermission(packageName, FileProvider.getUriForFile(getActivity(), "com.renbevo.innerbalance.provider", new File(Environment.getExternalStorageDirectory() + "/IBRawlog.csv")), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    startActivity(chooserIntent);
                } else if (!bLogged) {
                    IBAlertDialog.showIBAlertDialog(getResources().getString(R.string.Sharing), getResources().getString(R.string.share_login_alert), getActivity());
                } else {
                    toggleActionControls();
                }
                break;

            case R.id.btnMood:
                if (bVisible) {
                    ((MainActivity) getActivity()).showMoodSelector(this, "NoMood");
                } else {
                    toggleActionControls();
                }
                break;

            // The link is recomputed on every tap, since the journal entry may have been created
            // or deleted since the view was filled.
            case R.id.btnJournal:
                journalLinkStatus = session.journal_entry_journal_uuid != null && !session.journal_entry_journal_uuid.isEmpty() && JournalEntry.getJournalEntry(session.journal_entry_journal_uuid) != null && JournalEntry.getJournalEntry(session.journal_entry_journal_uuid).is_deleted == 0;

                if (!journalLinkStatus) {
                    // Without a valid link: a running sync blocks with an alert, a null journal
                    // UUID opens a new entry for this session, and any other UUID (empty, missing
                    // or deleted entry) opens the journal list.
                    if (IBAPIExecutor.getInstance(ibApplication).isSyncInProgress()) {
                        IBAlertDialog.showIBAlertDialog("SYNC IN-PROGRESS", "Busy syncing Journal data. Please try again later.", getContext());
                    } else {
                        if (session.journal_entry_journal_uuid == null)
                            ((MainActivity) getActivity()).showJournalEditFragmentOnClick(sessionUUID);
                        else
                            ((MainActivity) getActivity()).showJournalListFragmentOnClick();
                    }
                } else if (bVisible) {

                    // Re-read so the current journal link of the stored session is used.
                    session = Session.fetchSessions(sessionUUID);

                    // The mood button is visible only in RESULT mode, where the report is
                    // dismissed before the journal entry opens.
                    if (btnMood.getVisibility() == View.VISIBLE) {
                        getDialog().dismiss();
                    }

                    if (session.journal_entry_journal_uuid != null && !session.journal_entry_journal_uuid.isEmpty())
                        ((MainActivity) getActivity()).showJournalEntry(session.journal_entry_journal_uuid);
                    else if (session.journal_entry_journal_uuid == null)
                        ((MainActivity) getActivity()).showJournalEditFragmentOnClick(sessionUUID);
                    else if (session.journal_entry_journal_uuid.isEmpty())
                        ((MainActivity) getActivity()).showJournalListFragmentOnClick();

                } else {
                    toggleActionControls();
                }
                break;
        }
    }

    /**
     * Set by the first mood result, so a later mood result creates a separate journal entry
     * instead of changing the session's one.
     */
    boolean moodShownAlready = false;
    /**
     * ACTION argument: "REVIEW", "RESULT", "HIDE" or empty.
     */
    String action = "";
    IBApplication ibApplication;
    Handler handler;
    /**
     * Bar of action buttons; its tag holds the logical visible state used by toggleActionControls
     * and onClick.
     */
    View vgActionControls;
    Bitmap imgBitmap = null;
    private IBCoachMessage txtCoach;
    /**
     * Template for the share link; ":s" is replaced by the session UUID in onClick.
     */
    String shareUrl = "https://share-service.example/share?s=:s";
    /**
     * Guards showUpdateDialog so onActivityResult runs it at most once after onCreateView has not.
     */
    boolean isUpdateDialogShown = false;
    boolean popupMessage;

    /**
     * Offers a sensor firmware update after a session when the first sensor is a BLE device of the
     * IB model, the firmwareUpdate flag is set and its firmware version string differs from the
     * one compared here; above 20 percent battery it asks twice before starting
     * DeviceControlActivity, otherwise it shows a low battery alert.
     */
    public void showUpdateDialog() {
        // Set first, so onActivityResult does not call this again even when no dialog ends up
        // being shown.
        isUpdateDialogShown = true;
        SensorPreference sensorPreference = SensorPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
        if (sensorPreference.sensors[0].deviceType == SensorPreference.DeviceType.BLE) {
            if (sensorPreference.sensors[0].deviceModel == SensorPreference.DeviceModel.IB) {
                if (sensorPreference.firmwareUpdate && !sensorPreference.sensors[0].firmwareVersion.equalsIgnoreCase("1.1.3")) {
                    if (sensorPreference.sensors[0].lastBatteryLevel > 20) {
                        ((BaseActivity) getActivity()).disposeAll();
                        // isUnexpectedStop is consumed here. When set, it is cleared and no prompt
                        // appears, which also keeps showPopup from reporting a disconnect for it
                        // later.
                        if (BaseActivity.isUnexpectedStop) {
                            BaseActivity.isUnexpectedStop = false;
                        } else {
                            IBPromptDialogFragment.showIBPromptDialogFragment(getResources().getString(R.string.sensor_update), getResources().getString(R.string.sensor_update_prompt), getResources().getString(R.string.no), getResources().getString(R.string.yes), new IBPromptDialogFragment.IBPromptDialogFragmentActionListener() {
                                @Override
                                public void onIBPromptDialogFragmentActionPerformed(int iButton) {

                                    // Only the right button on the first prompt leads to the
                                    // warning prompt, and only its right button starts the update
                                    // screen.
                                    if (iButton == IBPromptDialogFragment.ACTION_BUTTON_RIGHT) {

                                        IBPromptDialogFragment.showIBPromptDialogFragment(getResources().getString(R.string.sensor_update), getResources().getString(R.string.sensor_update_warn_instruction), getResources().getString(R.string.no), getResources().getString(R.string.yes), new IBPromptDialogFragment.IBPromptDialogFragmentActionListener() {
                                            @Override
                                            public void onIBPromptDialogFragmentActionPerformed(int iButton) {

                                                if (iButton == IBPromptDialogFragment.ACTION_BUTTON_RIGHT) {

                                                    Intent i = new Intent(getActivity(), DeviceControlActivity.class);
                                                    // The update screen receives the stored name and
                                                    // address of the first sensor.
                                                    i.putExtra("DEVICE_NAME", sensorPreference.sensors[0].deviceName);
                                                    i.putExtra("DEVICE_ADDRESS", sensorPreference.sensors[0].deviceAddress);
                                                    startActivity(i);
                                                }

                                            }
                                        }, getFragmentManager());
                                    }
                                }
                            }, getFragmentManager());
                        }
                    } else {
                        // At 20 percent battery or less only the low battery alert is shown.
                        IBAlertDialogFragment.showIBAlertDialogFragment(getResources().getString(R.string.sensor_update), getResources().getString(R.string.sensor_update_battery_low), null, getFragmentManager());
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 carries the selected mood and, optionally, a request to show the session
        // popups.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {

                String selectedMood = data.getStringExtra("SELECTED_MOOD");

                // The popups are shown here when the mood selector asks for them, since onStart
                // skipped them while the selector was pending.
                popupMessage = data.getBooleanExtra("POPUP_MESSAGE", false);
                if (popupMessage) {
                    showPopup();
                }


                if (!moodShownAlready) {
                    moodShownAlready = true;

                    // On the first result, "NoMood" without an existing journal entry leaves the
                    // journal button disabled; any real mood, or an existing entry, stores the
                    // mood on the session's journal entry and enables the button.
                    if (selectedMood.equalsIgnoreCase("NoMood") && session.journal_entry == null) {
                        btnJournal.setEnabled(false);
                    } else {
                        if (session.journal_entry == null)
                            session.createJournalEntry();

                        session.journal_entry.mood = selectedMood;
                        session.journal_entry.save();
                        session.save();
                        JournalListFragment.refreshRequired = true;
                        btnJournal.setEnabled(true);
                    }
                } else if (!selectedMood.equalsIgnoreCase("NoMood")) {

                    // Later moods are not attached to this session; each becomes a new standalone
                    // journal entry of the user.
                    JournalEntry entry = ibApplication.user.createJournalEntry();
                    entry.mood = selectedMood;
                    entry.save();
                    JournalListFragment.refreshRequired = true;
                }
            }

            // Runs the update check that updateView deferred while the mood selector was open.
            if (action.equalsIgnoreCase("RESULT") && !isUpdateDialogShown) {
                showUpdateDialog();

            }

        }

    }

    /**
     * Flips the controls bar between visible and invisible with a slide animation; setFillAfter
     * keeps the bar at the end position of the slide.
     */
    public void toggleActionControls() {

        // The tag holds the state before this toggle, null meaning visible, and is flipped below,
        // so hiding slides down and showing slides up.
        boolean bVisible = vgActionControls.getTag() == null || (Boolean) vgActionControls.getTag();
        vgActionControls.setVisibility(vgActionControls.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        Animation slide = AnimationUtils.loadAnimation(view.getContext(), bVisible ? R.anim.slide_down : R.anim.slide_up);
        slide.setFillAfter(true);
        vgActionControls.setTag(!bVisible);
        vgActionControls.startAnimation(slide);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * After a RESULT report closes for a logged-in user, the server is asked whether the user
     * still exists; a 403 answer resets the app data, any other answer starts session and journal
     * syncs, and a network failure is ignored.
     */
    @Override
    public void onDestroyView() {

        if (action.equalsIgnoreCase("RESULT")) {

            if (ibApplication.user != null && !ibApplication.user.user_uuid.equals("0") && ibApplication.user.user_uuid != null) {
                Map<String, String> postParameters = new ArrayMap<String, String>();
                postParameters.put("email", User.getValidEmail());

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), (new JSONObject(postParameters)).toString());
                Call<ResponseBody> call = IBAPIExecutor.getInstance(ibApplication).getAPIInterface().checkIfUserExist(body);

                // Captured before the call goes out, because the response may arrive after this
                // fragment is detached.
                final Activity activity = getActivity();
                call.enqueue(new Callback<ResponseBody>() {
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.code() == 403) {   // Forbidden
                            IBAlertDialog.showIBAlertDialog(activity.getString(R.string.Oops), activity.getString(R.string.gdpr_error), new IBAlertDialog.IBAlertDialogActionListener() {
                                @Override
                                public void onIBAlertDialogActionPerformed() {
                                    ((BaseActivity) activity).cancelAlarm();
                                    ((BaseActivity) activity).clearApplicationData();
                                    // After clearing data a fresh active user is loaded from the
                                    // IBSETTINGS preferences and inserted when not yet stored,
                                    // before the activity restarts.
                                    ibApplication.user = new User().loadAsActiveUser(activity.getSharedPreferences("IBSETTINGS", 0));
                                    if (!ibApplication.user.exists()) {
                                        ibApplication.user.insert();
                                    }
                                    ((BaseActivity) activity).restart();
                                }
                            }, activity);
                        } else {
                            BaseActivity.beginSync("BaseActivity_SessionSync");
                            BaseActivity.beginSync("JournalListFragment");
                        }
                    }

                    public void onFailure(Call<ResponseBody> call, Throwable error) {
                    }
                });

            }
            // Restores the main toolbar that the report hid while it was on screen.
            MainActivity.mToolbar.setVisibility(View.VISIBLE);
        }
        // Drops pending chart jobs so none start after the view is gone; a job already running
        // still finishes.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        MoodSelectionPreference moodSelectionPreference = MoodSelectionPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
        // When the mood selector does not follow the session, the disconnect and no-data popups
        // show here; otherwise onActivityResult shows them if the selector asks.
        if (!moodSelectionPreference.shownAfterSession) {
            showPopup();
        }

    }

    public void showPopup() {

        // Only a just-finished session reports disconnects or missing pulse data; reviewed
        // sessions never do.
        if (action.equals("RESULT")) {

            // Each flag is cleared after its alert, so each condition is reported once. Whichever
            // of this method and showUpdateDialog sees isUnexpectedStop first consumes it.
            if (BaseActivity.isUnexpectedStop) {
                IBAlertDialog.showIBAlertDialog(getResources().getString(R.string.sensor_disconnect), getResources().getString(R.string.sensor_disconnected_during_Session), getActivity());
                BaseActivity.isUnexpectedStop = false;
            }
            if (BaseActivity.sampleStopSession) {
                // Reports a session that was stopped without pulse data, then clears the flag.
                IBAlertDialog.showIBAlertDialog(getResources().getString(R.string.sensor_udpate_no_data), getResources().getString(R.string.sensor_update_no_pulse), getActivity());
                BaseActivity.sampleStopSession = false;
            }
        }
    }
}
