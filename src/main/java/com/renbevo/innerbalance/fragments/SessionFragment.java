/*
 * Builds and drives the session screen: a pager whose pages are picked from the display
 * preferences, the play, mute and mood buttons, the live pulse and HRV readouts, the breath pacer
 * and the coach text. onCreateView inflates the view and fills the pager through getNewFragments,
 * which also counts the pages into page_limit for the offscreen limit and the page indicator;
 * onResume rebuilds the pager when MainActivity reports changed settings. onPageSelected uses the
 * selected page's class name to choose the analytics screen and which overlays show. onStateChange
 * disables or re-enables controls as a session starts and stops, swaps the pulse readout for the
 * HRV readout, and logs analytics events when a session ends. A static sessionFragment reference
 * is shared by the constructor and both factory methods, and the toolbar widgets it changes are
 * static fields of MainActivity.
 */
package com.renbevo.innerbalance.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.adapters.SessionViewAdapter;
import com.renbevo.innerbalance.analytics.AnalyticsTracker;
import com.renbevo.innerbalance.models.JournalEntry;
import com.renbevo.innerbalance.models.Reminder;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.models.Session_Table;
import com.renbevo.innerbalance.models.User;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.AnalyticsPreference;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.utils.MoodSelectionPreference;
import com.renbevo.innerbalance.utils.SensorPreference;
import com.renbevo.innerbalance.utils.SessionDisplayPreference;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions.SessionState;
import com.renbevo.innerbalance.views.CirclePageIndicator;
import com.renbevo.innerbalance.views.IBAlertDialog;
import com.renbevo.innerbalance.views.IBAudioPlay;
import com.renbevo.innerbalance.views.IBButtonPlay;
import com.renbevo.innerbalance.views.IBChartHRVMini;
import com.renbevo.innerbalance.views.IBChartPulseMini;
import com.renbevo.innerbalance.views.IBClickableViewPager;
import com.renbevo.innerbalance.views.PageIndicator;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own pager's page changes, to clicks on its buttons and on MainActivity's help
 * button, and to session events as an entry that onCreate adds to the application's
 * ibSensorDataListeners.
 */
public class SessionFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, IBSensorDataListener
{
    private final String TAG = "SessionFragment";

    /**
     * Rebuilt in onCreateView and whenever settings change in onResume. onPageSelected looks pages
     * up in it by position, so it must be the adapter mPager currently holds.
     */
    public SessionViewAdapter mAdapter;
    View sessionLayout;
    IBButtonPlay btnPlay;
    ImageButton moodSelection;
    IBAudioPlay audioPlay;
    TextView txtpulse, txtHrv;
    View ibCoherenceIndicator;

    /**
     * Sample data is ignored here; this screen updates itself through onStateChange instead.
     */
    @Override
    public void onDataReceived(Point point_missed, IBI ibi) {

    }


    /**
     * Clears the cached instance of all four page types first, so each getNewInstance below builds
     * a fresh page. Pages are then added in a fixed order (mandala, chaser, inspiration, charts),
     * and page_limit ends equal to the list size. For example, with only mandala and charts
     * enabled the list holds two pages and page_limit is 2.
     */
    private List<Fragment> getNewFragments() {
        // Reset because it is counted up once per added page, and callers read it afterwards for
        // setOffscreenPageLimit and the indicator visibility.
        page_limit = 0;

        SessionMandalaFragment.removeInstance();
        SessionLEDChaserFragment.removeInstance();
        SessionMediaFragment.getInstance().removeInstance();
        AdvanceSessionFragmentTab.removeInstance();

        List<Fragment> fList = new ArrayList<Fragment>();
        if (sessionDisplayPreference.mandalaEnabled) {
            /*
            create a new instance of this mandala
            */
            fList.add(SessionMandalaFragment.getNewInstance());
            page_limit++;

        } else {
            /*
             Remove any previous instance
              */
            SessionMandalaFragment.removeInstance();
        }

        if (sessionDisplayPreference.chaserEnabled) {
            fList.add(SessionLEDChaserFragment.getNewInstance());
            page_limit++;
        } else {
            SessionLEDChaserFragment.removeInstance();
        }

        // The inspiration page has no else branch; its cached instance is cleared only by the call
        // at the top.
        if (sessionDisplayPreference.myInspirationEnabled) {
            fList.add(SessionMediaFragment.getNewInstance());
            page_limit++;
        }

        if (sessionDisplayPreference.chartTabEnabled) {
            // The chart tab is the only page given a listener, and that listener is this fragment.
            AdvanceSessionFragmentTab fragment = AdvanceSessionFragmentTab.getNewInstance();
            fragment.setListener(this);
            fList.add(fragment);
            page_limit++;
        } else {
            AdvanceSessionFragmentTab.removeInstance();
        }

        return fList;
    }

    /**
     * Same selection, order and counting as getNewFragments, but it reuses any cached page
     * instances through getInstance instead of clearing them first.
     */
    private List<Fragment> getFragments(){

        page_limit = 0;

        List<Fragment> fList = new ArrayList<Fragment>();
        if (sessionDisplayPreference.mandalaEnabled) {
            // If the mandala lookup throws, the page is skipped before page_limit is incremented,
            // so the count still matches the list size.
            try {
                fList.add(SessionMandalaFragment.getInstance());
                page_limit = page_limit + 1;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (sessionDisplayPreference.chaserEnabled) {
            fList.add(SessionLEDChaserFragment.getInstance());
            page_limit = page_limit + 1;
        }

        if (sessionDisplayPreference.myInspirationEnabled) {
            fList.add(SessionMediaFragment.getInstance());
            page_limit = page_limit + 1;
        }

        if (sessionDisplayPreference.chartTabEnabled) {
            AdvanceSessionFragmentTab fragment =
                    AdvanceSessionFragmentTab.getInstance();
            fragment.setListener(this);
            fList.add(fragment);
            page_limit = page_limit + 1;
        }
        return fList;
    }

    /**
     * Shows the mood selector if it is enabled before sessions
     */
    private void updateView(){
        // The preference is read fresh from shared preferences on each call, so a change made in
        // settings is seen. "NoMood" is passed as the starting mood, and onActivityResult writes
        // no journal entry when that value comes back.
        MoodSelectionPreference prefMood = MoodSelectionPreference.getInstance().readPreference(((BaseActivity) getActivity()).getSharedPreference());
        if ( prefMood.shownBeforeSession) {
            ((MainActivity) getActivity()).showMoodSelector(this, "NoMood");
        }
    }

    /**
     * Shown and hidden by toggleSessionControls. Its tag holds a Boolean that onClick also reads
     * to decide whether a button press acts or only reveals the controls.
     */
    View vgSessionControls;
    private View vgPacer;
    private View vgLiveValues;
    private View rootView;
    private TextView txtCoach;

    public ViewPager mPager;
    PageIndicator mIndicator;

    /**
     * Set by setTheme from the theme preference and used as the row index into themeColors.
     */
    public int selectedColorIndex;

    JournalEntry journalEntry;
    IBApplication ibApplication;
    SensorPreference.Sensor sensor;
    int stateAudio=0;
    /**
     * Captured in onCreateView as uiMode masked with UI_MODE_NIGHT_MASK, and read by colorMode.
     */
    int nightModeFlags;

    /**
     * Number of pages in the current adapter. It is passed to setOffscreenPageLimit so every page
     * stays attached, and the page indicator is hidden when it is 1 or less.
     */
    int page_limit = 0;

    /**
     * Listens for the local "THEME" broadcast. It is kept in a field so it can be unregistered on
     * a later onCreateView and in onDestroy.
     */
    private BroadcastReceiver themeReceiver;

    /**
     * Each row is a top-to-bottom gradient pair indexed by the theme preference value, so a theme
     * value must be within 0 to 4. colorMode can replace the whole array at run time; in its night
     * variant only row 0 differs. Because the field is static, a replacement applies to every
     * instance.
     */
    public static int[][] themeColors = {
            /* fromColor,toColor */
            {Color.rgb( 255, 255, 255), Color.rgb( 255, 255, 255)},
            {Color.rgb( 60, 245, 245), Color.rgb( 27, 138, 184)},
            {Color.rgb( 71, 162, 255), Color.rgb( 44, 82, 156)},
            {Color.rgb( 223, 117, 224), Color.rgb( 115, 18, 122)},
            {Color.rgb( 255, 186, 0), Color.rgb( 255, 132, 0)}
    };

    /**
     * The constructor already stores the new object in sessionFragment, so the value returned is
     * also the new shared reference.
     */
    public static SessionFragment getNewInstance() {
        sessionFragment = null;
        sessionFragment = new SessionFragment();
        return sessionFragment;
    }

    /**
     * Creates an instance only while no shared reference exists; otherwise it returns the last
     * constructed one.
     */
    public static SessionFragment getInstance(){
        if(sessionFragment == null){
            sessionFragment = new SessionFragment();
        }
        return sessionFragment;
    }

    /**
     * Any construction, including one made by the framework when it recreates fragments, makes the
     * new object the shared sessionFragment.
     */
    public SessionFragment(){
        if(this == null || this != sessionFragment){
            sessionFragment = this;
        }
    }

    GestureDetector gestureDetector;
    String sessionState = "";
    /**
     * Holds the most recently constructed instance, as set by the constructor.
     */
    public static SessionFragment sessionFragment;
    /**
     * Set by onClick when Play is pressed with the mood selector enabled before sessions.
     * onStateChange checks it on INITIATED to call updateView.
     */
    public static boolean isMoodSelector;

    IBChartHRVMini liveMiniHRV;
    IBChartPulseMini liveMiniPulse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With setRetainInstance the fragment keeps rootView, so an existing view is returned
        // instead of being inflated again unless reCreateView asks for a rebuild. The view is
        // removed from the container first, so the framework can attach it again without it
        // already having a parent.
        if(rootView!=null  && reCreateView == false) {
            // Do not inflate the layout again and again..
            container.removeView(rootView);
            return rootView;
        }

        // Cleared here so that later calls reuse this view until something sets the flag again.
        reCreateView = false; /* invalidate, need to create view again */
        rootView = inflater.inflate(R.layout.fragment_session, container, false);

        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The pager is left out of the parent's state save and restore, so its page position is
        // not restored from a saved state and the adapter built below decides what is shown.
        mPager.setSaveFromParentEnabled(false);

        txtpulse = (TextView) rootView.findViewById(R.id.txtpulse);
        txtHrv = (TextView) rootView.findViewById(R.id.txthrv);

        // helpButton is a static MainActivity widget. Its clicks come to onClick's helpButton
        // branch, and onResume registers this listener again.
        MainActivity.helpButton.setOnClickListener(this);

        ibCoherenceIndicator = rootView.findViewById(R.id.IBcoherenceIndicator);


        btnPlay = (IBButtonPlay) rootView.findViewById(R.id.btnPlay);
        audioPlay = (IBAudioPlay) rootView.findViewById(R.id.IBAudioPlay);
        moodSelection = (ImageButton) rootView.findViewById(R.id.moodSelection);


        sessionLayout = rootView.findViewById(R.id.session_layout);
        btnPlay.setOnClickListener(this);
        audioPlay.setOnClickListener(this);
        moodSelection.setOnClickListener(this);


        vgSessionControls = rootView.findViewById(R.id.vgSessionControls);

        // R.id.pager is the same view as mPager, cast to the clickable pager so that a tap on any
        // page toggles the session controls.
        IBClickableViewPager clickableView = (IBClickableViewPager) rootView.findViewById(R.id.pager);
        clickableView.setOnItemClickListener(new IBClickableViewPager.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                toggleSessionControls();
            }
        });

        // The view starts with the pulse readout shown and the HRV readout hidden; onStateChange
        // swaps them once a session is RUNNING.
        rootView.findViewById(R.id.vgPulse).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.txtpulse).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.vgHrv).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.txthrv).setVisibility(View.INVISIBLE);

        /*
        Configure the preference on re-creating the view
        */
        sessionDisplayPreference = SessionDisplayPreference.getInstance().readPreference(((BaseActivity)getActivity()).getSharedPreference());
        sessionPreference = SessionPreference.getInstance().readPreference(((BaseActivity)getActivity()).getSharedPreference());

        try {
            // After a language change, a running session is stopped and the user is told to
            // restart it. The flag is then cleared so the next view creation does not repeat this.
            // Both branches build the same fresh adapter.
            if (MainActivity.isLanguageChanged) {
                if (ibApplication.getSessionState() == SessionState.RUNNING) {
                    ((BaseActivity) getActivity()).stopSession();
                    IBAlertDialog.showIBAlertDialog("Session Interrupted", "Application has detected configuration Change. Please restart the session", getContext());
                }
                mAdapter = new SessionViewAdapter(getContext(), getChildFragmentManager(), getNewFragments());
                MainActivity.isLanguageChanged = false;
            } else {
                mAdapter = new SessionViewAdapter(getContext(), getChildFragmentManager(), getNewFragments());
            }
        } catch (Exception e)
        {
            // If building the adapter throws, mAdapter keeps its previous value and the rest of
            // the view setup still runs.
            e.printStackTrace();
        }

        nightModeFlags =
                getContext().getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;

        // The limit equals the page count so no page is destroyed while swiping. ViewPager raises
        // any value below 1 to 1.
        mPager.setOffscreenPageLimit(page_limit);
        mPager.setAdapter(mAdapter);
        // ViewPager does not report the initial page to its listeners, so onPageSelected is posted
        // to run once after layout. This sets analytics and the overlays for the first page.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                onPageSelected(mPager.getCurrentItem());
            }
        });
        // Notifies the pager after setAdapter, so that the pages are read from the new list.
        mPager.getAdapter().notifyDataSetChanged();
        mPager.addOnPageChangeListener(this);
        mIndicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        // Hides the controls 2 seconds after the view is built. On the first call the tag is null,
        // so isShow is true: the visibility flips, slide_down plays and the tag becomes false.
        vgSessionControls.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleSessionControls();
            }
        }, 2000);
        vgLiveValues = rootView.findViewById(R.id.vgLiveValues);
        vgPacer = rootView.findViewById(R.id.vgPacer);
        txtCoach = (TextView) rootView.findViewById(R.id.txtCoach);

        liveMiniHRV = (IBChartHRVMini) rootView.findViewById(R.id.chartHRVMini);
        liveMiniPulse = (IBChartPulseMini) rootView.findViewById(R.id.chartPulseMini);

        // Needs mPager, rootView, the buttons and sessionDisplayPreference, which are all set by
        // this point.
        setTheme();

        // With zero or one page there is nothing to swipe between, so the dots are hidden.
        if(page_limit<=1){
            rootView.findViewById(R.id.indicator).setVisibility(View.INVISIBLE);
        }else{
            rootView.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
        }
        // readjust heart indicator
        if (!(BaseActivity.isPhone())) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                    ibCoherenceIndicator.getLayoutParams();
            layoutParams.topMargin = 158;
            if (BaseActivity.isChromebook) {
                layoutParams.topMargin = 110;
            }
        }
        // Subscribe to theme event
        if (themeReceiver != null) {
            LocalBroadcastManager.getInstance(ibApplication).unregisterReceiver(themeReceiver);
        }
        // Reapplies the theme whenever the local "THEME" broadcast arrives; setTheme returns early
        // if the fragment is no longer added.
        themeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        setTheme();
                    }
                };
        // Registered through the application context, so the registration outlives this view.
        // onDestroy removes it.
        LocalBroadcastManager.getInstance(ibApplication).registerReceiver(
                themeReceiver, new IntentFilter("THEME"));
        return rootView;
    }

    /**
     * Hide or show session controls based on the session controls.
     */
    public void toggleSessionControls() {
        // The tag stores the isShow value for the next call, and a missing tag counts as true. The
        // first call plays slide_down and stores false; the next plays slide_up and stores true.
        // The visibility is flipped from its current value, separately from the tag.
        boolean isShow = true;
        if (vgSessionControls.getTag() != null) {
            isShow = (Boolean) vgSessionControls.getTag();
        }
        vgSessionControls.setVisibility(vgSessionControls.getVisibility() == View.VISIBLE?View.INVISIBLE:View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), isShow?R.anim.slide_down:R.anim.slide_up);
        // Keeps the view at the animation's last frame after the animation ends.
        animation.setFillAfter(true);
        vgSessionControls.setTag(!isShow);
        vgSessionControls.startAnimation(animation);
    }

    /**
     * Hide or show hrv controls based on the controlState
     */
    public void toggleHrvControls(int controlState){
        // controlState is a View visibility constant. The early return skips the work when the HRV
        // chart already has it.
        if(liveMiniHRV.getVisibility() == controlState){
            return;
        }
        // The HRV chart itself is changed, but for the pulse chart it is the chart's parent group
        // that is shown or hidden.
        liveMiniHRV.setVisibility(controlState);
        ((ViewGroup)liveMiniPulse.getParent()).setVisibility(controlState);
    }

    /**
     * Toggle hrv controls
     */
    public void toggleHrvControlsVisibility(int visibility){
        // Changes the vgValues container and returns early if it already has the requested
        // visibility.
        if(rootView.findViewById(R.id.vgValues).getVisibility() == visibility){
            return;
        }
        rootView.findViewById(R.id.vgValues).setVisibility(visibility);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation, so fields such as rootView survive.
        // onCreateView relies on this to reuse the view.
        setRetainInstance(true);
        // The chart lifecycle calls run only when the charts were already bound by an earlier
        // view.
        if(liveMiniHRV != null) {
            liveMiniHRV.onCreate(savedInstanceState);
        }
        if(liveMiniPulse != null) {
            liveMiniPulse.onCreate(savedInstanceState);
        }


        // Must be set before onCreateView, which uses ibApplication for the session state and the
        // theme receiver.
        ibApplication = (IBApplication) getActivity().getApplicationContext();
        // Registers this fragment for session callbacks such as onStateChange; onDestroy removes
        // it.
        ibApplication.ibSensorDataListeners.add(this);
    }

    /* Kill any registered listener on destroy */
    @Override
    public void onDestroy() {
        // Removes the charts and the view objects from the application's listener lists, removes
        // this fragment from ibPulseListeners, and unregisters the theme receiver. The application
        // outlives this fragment, so entries left in its lists would keep destroyed views
        // referenced.
        super.onDestroy();

        if(liveMiniHRV != null) {
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(liveMiniHRV);
            liveMiniHRV.onDestroy();
        }
        if(liveMiniPulse != null) {
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(liveMiniPulse);
            ((IBApplication) getContext().getApplicationContext()).ibPulseListeners.remove(this);
            liveMiniPulse.onDestroy();
        }

        // The view objects exist only if onCreateView ran, so the removals are guarded by
        // rootView.
        if (rootView != null) {
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(audioPlay);
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(txtCoach);
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(ibCoherenceIndicator);
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(vgPacer);
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(vgLiveValues);
        }


        if (themeReceiver != null) {
            LocalBroadcastManager.getInstance(ibApplication).unregisterReceiver(themeReceiver);
            themeReceiver = null;
        }

        // Undoes the registration made in onCreate.
        ibApplication.ibSensorDataListeners.remove(this);
    }

    @Override
    public void onPause() {
        // Forwards the pause to the mini charts, which have their own lifecycle methods.
        super.onPause();

        if(liveMiniHRV != null) {
            liveMiniHRV.onPause();
        }
        if(liveMiniPulse != null) {
            liveMiniPulse.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(liveMiniHRV != null) {
            liveMiniHRV.onResume();
        }
        if(liveMiniPulse != null) {
            liveMiniPulse.onResume();
        }

        // The theme and text colors are applied again on each resume, because they may have
        // changed while another screen was shown.
        setTheme();
        txtpulse.setTextColor(getResources().getColor(R.color.textColor));
        txtHrv.setTextColor(getResources().getColor(R.color.textColor));
        txtCoach.setTextColor(getResources().getColor(R.color.textColor));

        page_limit = 0;
        // The toolbar widgets are shared static fields of MainActivity. They are set here for the
        // session screen, and the help button's click handling is taken over again.
        MainActivity.addJournal.setVisibility(View.GONE);
        MainActivity.helpButton.setVisibility(View.VISIBLE);
        MainActivity.mToolbar.setVisibility(View.VISIBLE);
        MainActivity.helpButton.setEnabled(true);
        MainActivity.helpButton.setImageResource(R.drawable.icn_help_active);
        MainActivity.helpButton.setOnClickListener(this);
        // Re-read so that the pager rebuild below, onPageSelected and setTheme use any values
        // changed in settings.
        sessionDisplayPreference = SessionDisplayPreference.getInstance().readPreference(((BaseActivity)getActivity()).getSharedPreference());
        sessionPreference = SessionPreference.getInstance().readPreference(((BaseActivity)getActivity()).getSharedPreference());

        if(MainActivity.isSettingsChanged){
            MainActivity.isSettingsChanged = false;
            // When a change needs a restart, the flags are cleared first and the activity
            // relaunches itself with its own intent, so the new activity does not restart again.
            if(MainActivity.isrestartRequiredChanged) {
                MainActivity.isLanguageSettingsChanged=false;
                MainActivity.isrestartRequiredChanged=false;
                getActivity().finish();
                startActivity(getActivity().getIntent());
            }
            // The old adapter is emptied and notified before it is replaced, so the pager drops
            // its old pages.
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            mAdapter = new SessionViewAdapter(getActivity(), getChildFragmentManager(), getNewFragments());
            mPager.setOffscreenPageLimit(page_limit);

            // onResume runs on the UI thread, so runOnUiThread runs this block at once. It
            // installs the new adapter and returns to the first page.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPager.setAdapter(mAdapter);
                    mPager.setCurrentItem(0);
                    mPager.getAdapter().notifyDataSetChanged();
                }
            });
            // Setting a new adapter does not fire onPageSelected, so the overlays for the first
            // page are applied in a posted call.
            mPager.post(new Runnable() {
                @Override
                public void run() {
                    onPageSelected(mPager.getCurrentItem());
                }
            });
            if(page_limit<=1){
                rootView.findViewById(R.id.indicator).setVisibility(View.INVISIBLE);
            }else{
                rootView.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
            }
        }

        // While a session is initiated or running, the battery icon shows only when a sensor has
        // been read in onStateChange and its last level is not -1. Help stays disabled until the
        // session stops.
        if (ibApplication.getSessionState() == SessionState.INITIATED || ibApplication.getSessionState() == SessionState.RUNNING){
            if(sensor!=null && sensor.lastBatteryLevel!=-1){
                MainActivity.batteryStatus.setVisibility(View.VISIBLE);
            } else {
                MainActivity.batteryStatus.setVisibility(View.INVISIBLE);
            }
            MainActivity.helpButton.setEnabled(false);
            MainActivity.helpButton.setImageResource(R.drawable.icn_help_selected);
        } else {
            MainActivity.batteryStatus.setVisibility(View.INVISIBLE);
            MainActivity.helpButton.setEnabled(true);
            MainActivity.helpButton.setImageResource(R.drawable.icn_help_active);
        }
    }

    SessionDisplayPreference sessionDisplayPreference;
    SessionPreference sessionPreference;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Processes theme setting
     */
    public void setTheme(){
        // Returns when the fragment is not attached, because getActivity and the resources are
        // unavailable then. This can happen when the theme broadcast arrives late.
        if( !isAdded()) return;
        // The enum value becomes the themeColors row. For example, a value of 2 gives a gradient
        // from rgb(71,162,255) to rgb(44,82,156) with topColor rgb(71,162,255).
        selectedColorIndex = sessionDisplayPreference.theme.getValue();
        int topColor = ((BaseActivity) getActivity()).getColorWrapper(R.color.colorPrimary);
        int [] colors = new int[]{topColor,topColor}; /* default */

        // For theme_default both gradient stops and topColor stay colorPrimary, and themeColors is
        // not read.
        if (sessionDisplayPreference.theme != SessionDisplayPreference.theme_color.theme_default) {
            colors = new int[]{themeColors[selectedColorIndex][0], themeColors[selectedColorIndex][1]};
            topColor = themeColors[selectedColorIndex][0];
        }
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                colors);

        // The pager gets the gradient, while the surrounding plain panels get the gradient's top
        // color so that they match its top edge.
        mPager.setBackgroundDrawable(gd);
        rootView.findViewById(R.id.vgSession).setBackgroundColor(topColor);
        rootView.findViewById(R.id.vgLiveGraph).setBackgroundColor(topColor);
        rootView.findViewById(R.id.vgPacer).setBackgroundColor(topColor);
        rootView.findViewById(R.id.vgPacerLayout).setBackgroundColor(topColor);
        /* overlay with border */
        rootView.findViewById(R.id.mood_img_layout).setBackground(getResources().getDrawable(R.drawable.border_settings_all_padding));
        rootView.findViewById(R.id.play_img_layout).setBackground(getResources().getDrawable(R.drawable.border_settings_all_padding));
        rootView.findViewById(R.id.speakar_img_layout).setBackground(getResources().getDrawable(R.drawable.border_settings_all_padding));

        moodSelection.setImageResource(R.drawable.selector_btn_mood);
        btnPlay.setImageResource(R.drawable.selector_btn_play);
        audioPlay.setImageResource(R.drawable.selector_btn_mute);

    }

    /**
     * Toggle hr signal textview based on
     * the visibility
     */
    public void toggleTextStatus(int visibility){
        // Returns early when the live values already have the requested visibility.
        if(vgLiveValues.getVisibility() == visibility){
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(),
                visibility==View.VISIBLE?R.anim.fade_out:R.anim.fade_in);

        animation.setFillAfter(true);
        animation.setFillBefore(true);
        animation.setRepeatCount(0);

        // When showing, the view is made visible before its animation starts. When hiding, it
        // stays visible until the listener sets INVISIBLE at the end of the animation.
        if(visibility==View.VISIBLE) {
            vgLiveValues.setVisibility(View.VISIBLE);
        }else{
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    vgLiveValues.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        vgLiveValues.startAnimation(animation);
    }

    /**
     * Toggles breath pacer.
     */
    public void toggleEggTimer(int visibility){
        // Same pattern as toggleTextStatus, applied to the breath pacer view.
        if(vgPacer.getVisibility() == visibility){
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(),
                visibility==View.VISIBLE?R.anim.fade_out:R.anim.fade_in);

        animation.setFillAfter(true);
        animation.setFillBefore(true);
        animation.setRepeatCount(0);

        if(visibility==View.VISIBLE) {
            vgPacer.setVisibility(View.VISIBLE);
        }else{
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    vgPacer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        vgPacer.startAnimation(animation);
    }

    /**
     * Toggle coach message visibility
     */
    public void toggleCoachMessage(int visibility){
        // Changes visibility directly, with no animation, and returns early when nothing would
        // change.
        if(txtCoach.getVisibility() == visibility){
            return;
        }
        txtCoach.setVisibility(visibility);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {

        List<String> getClassNames = new ArrayList<>();
        // The page is recognised by its toString, which for a Fragment begins with its class's
        // simple name. The branches below test that string for each page class name.
        getClassNames.add(mAdapter.getItem(position).toString());
        boolean showlivevalues = sessionDisplayPreference.miniHRVEnabled;

        try {
            // Each known page sets the analytics screen name and moves the time tracker to that
            // page's item, so time is counted against the page in view.
            if (getClassNames.get(0).contains("SessionMandalaFragment")) {
                ((BaseActivity) getActivity()).mFirebaseAnalytics.setCurrentScreen(getActivity(), "Mandala", null);
                AnalyticsTracker.getInstance().session_current_item = AnalyticsTracker.TrackerItem.MANDALA;
                AnalyticsTracker.getInstance().switch_time_tracker(AnalyticsTracker.TrackerItem.MANDALA);
            } else if (getClassNames.get(0).contains("SessionLEDChaserFragment")) {
                ((BaseActivity) getActivity()).mFirebaseAnalytics.setCurrentScreen(getActivity(), "Chaser", null);
                AnalyticsTracker.getInstance().session_current_item = AnalyticsTracker.TrackerItem.CHASER;
                AnalyticsTracker.getInstance().switch_time_tracker(AnalyticsTracker.TrackerItem.CHASER);
            } else if (getClassNames.get(0).contains("SessionMediaFragment")) {
                ((BaseActivity) getActivity()).mFirebaseAnalytics.setCurrentScreen(getActivity(), "My_Inspiration", null);
                AnalyticsTracker.getInstance().session_current_item = AnalyticsTracker.TrackerItem.INSPIRATION;
                AnalyticsTracker.getInstance().switch_time_tracker(AnalyticsTracker.TrackerItem.INSPIRATION);
            }else if (getClassNames.get(0).contains("AdvanceSessionFragmentTab")) {
                ((BaseActivity) getActivity()).mFirebaseAnalytics.setCurrentScreen(getActivity(), "Advanced", null);
                AnalyticsTracker.getInstance().session_current_item = AnalyticsTracker.TrackerItem.ADVANCED_VIEW;
                AnalyticsTracker.getInstance().switch_time_tracker(AnalyticsTracker.TrackerItem.ADVANCED_VIEW);
            }

            int enableCoachMessage = 1;
            int enableEggTimrer = 1;
            int enableLiveValues = showlivevalues ? 1 : 0;
            boolean showTxtHrv = getClassNames.get(0).contains("AdvanceSessionFragmentTab");

            // The coach text is kept only when it is enabled and the page is none of chaser, media
            // or charts, which leaves the mandala page.
            if (!(sessionDisplayPreference.coachEnabled == true)) {
                enableCoachMessage = 0;
            } else if (getClassNames.get(0).contains("SessionLEDChaserFragment")) {
                enableCoachMessage = 0;
            } else if (getClassNames.get(0).contains("SessionMediaFragment")) {
                enableCoachMessage = 0;
            } else if (getClassNames.get(0).contains("AdvanceSessionFragmentTab")) {
                enableCoachMessage = 0;
            }

            // The pacer is kept only when it is enabled and the page is the media page or the
            // chart tab; on the mandala and chaser pages it is hidden.
            if (!(sessionDisplayPreference.miniBreathPacerEnabled == true)) {
                enableEggTimrer = 0;
            }else{
                if (getClassNames.get(0).contains("SessionMediaFragment")) {
                    enableEggTimrer = 1;
                } else if (getClassNames.get(0).contains("AdvanceSessionFragmentTab")) {
                    enableEggTimrer = 1;
                }else {
                    enableEggTimrer = 0;
                }
            }

            // With the mini HRV charts off, vgValues is visible on the chart tab, GONE on the
            // media page and INVISIBLE elsewhere, and the live values are shown on every page.
            // With them on, vgValues and the mini charts are visible, and the live values show
            // only on the chart tab. Example: mandala page, coach and pacer on, mini HRV off gives
            // coach visible, pacer hidden, vgValues INVISIBLE.
            if(enableLiveValues == 0){
                if (getClassNames.get(0).contains("AdvanceSessionFragmentTab")){
                    rootView.findViewById(R.id.vgValues).setVisibility(View.VISIBLE);
                    toggleTextStatus(View.VISIBLE);
                } else{
                    if (getClassNames.get(0).contains("SessionMediaFragment")){
                        rootView.findViewById(R.id.vgValues).setVisibility(View.GONE);
                    } else {
                        rootView.findViewById(R.id.vgValues).setVisibility(View.INVISIBLE);
                    }
                    toggleTextStatus(View.VISIBLE);
                }
            }else {
                rootView.findViewById(R.id.vgValues).setVisibility(View.VISIBLE);
                toggleHrvControls(enableLiveValues!=0?View.VISIBLE:
                        View.INVISIBLE);
                toggleTextStatus(showTxtHrv?View.VISIBLE:View.INVISIBLE);
            }

            if (enableEggTimrer == 0){
                toggleEggTimer(View.INVISIBLE);
            }else{
                toggleEggTimer(enableEggTimrer!=0?View.VISIBLE:
                        View.INVISIBLE);
                // The pacer's parent layout is made visible as well, because setting the pacer
                // view alone does not change its parent.
                rootView.findViewById(R.id.vgPacerLayout).setVisibility(View.VISIBLE);
            }

            if(enableCoachMessage == 0){
                toggleCoachMessage(View.INVISIBLE);
            } else{
                toggleCoachMessage(enableCoachMessage!=0?View.VISIBLE:
                        View.INVISIBLE);
            }



        }catch (Exception e){
            // Any failure, such as a missing activity, is printed, and the overlays keep the state
            // they had.
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View viewClicked) {
        int vId = viewClicked.getId();
        try {
            // isShow mirrors toggleSessionControls' tag, and a missing tag counts as shown. Play,
            // mute and mood act only while isShow is true.
            boolean isShow = true;
            if (vgSessionControls.getTag() != null) {
                isShow = (Boolean) vgSessionControls.getTag();
            }
            // Play starts a session only from STOPPED and only if the activity is not finishing,
            // and any other state stops the session. With the mood selector enabled before
            // sessions, the selector is shown and the start waits for it, with isMoodSelector
            // marking that case. The controls are toggled after every Play press.
            if (vId == R.id.btnPlay) {
                if (isShow) {
                    MoodSelectionPreference prefMood = MoodSelectionPreference.getInstance().readPreference(((BaseActivity) getActivity()).getSharedPreference());
                    if (ibApplication.getSessionState() == SessionState.STOPPED) {
                        boolean isFinishing = ((BaseActivity) getActivity()).isFinishing();
                        if (!isFinishing) {
                            if (!prefMood.shownBeforeSession) {
                                ((BaseActivity) getActivity()).startSession();
                            } else {
                                isMoodSelector = true;
                                ((MainActivity) getActivity()).showMoodSelector(this, "NoMood");
                            }
                        }
                    } else {
                        ((BaseActivity) getActivity()).stopSession();
                    }
                }
                toggleSessionControls();
            } else if (vId == R.id.IBAudioPlay && isShow) {
                if (isShow) {
                    // Toggle mute
                    if (SessionDisplayPreference.stateAudio) {
                        audioPlay.setImageResource(R.drawable.icn_volume_toggleon_active);
                        SessionDisplayPreference.stateAudio = false;
                        float volume = sessionPreference.musicVolume / 100f;

                        if (!BaseActivity.isPhone()) {
                            if (IBAudioPlay.audioPlayer != null && IBAudioPlay.audioPlayer.isPlaying()) {
                                IBAudioPlay.audioPlayer.setVolume(volume, volume);
                            }
                        }

                        // adjustStreamVolume with ADJUST_UNMUTE needs API 23; older devices use
                        // the older setStreamMute call. The music and system streams are changed
                        // together.
                        if (Build.VERSION.SDK_INT >= 23) {
                            IBApplication.amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                            IBApplication.amanager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                        } else {
                            IBApplication.amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                            IBApplication.amanager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                        }
                    } else {
                        audioPlay.setImageResource(R.drawable.icn_volume_toggleoff_active);
                        SessionDisplayPreference.stateAudio = true;

                        // The mute branch sets the player volume to 0 on non-phones while it is
                        // playing, and mutes the same two streams.
                        if (!BaseActivity.isPhone()) {
                            if (IBAudioPlay.audioPlayer != null && IBAudioPlay.audioPlayer.isPlaying()) {
                                IBAudioPlay.audioPlayer.setVolume(0, 0);
                            }
                        }

                        if (Build.VERSION.SDK_INT >= 23) {
                            IBApplication.amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                            IBApplication.amanager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                        } else {
                            IBApplication.amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                            IBApplication.amanager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                        }
                    }
                    // Saved after either branch. The mute state lives in a static field, and that
                    // field is also reported in the weekly settings event.
                    sessionDisplayPreference.savePreference(((BaseActivity) getActivity()).getSharedPreference());

                } else {
                    toggleSessionControls();
                }
            } else if (vId == R.id.moodSelection) {
                if (isShow) {
                    ((MainActivity) getActivity()).showMoodSelector(this, "NoMood");
                } else {
                    toggleSessionControls();
                }
            } else if (vId == R.id.helpButton) {
                // showing help dialog
                HelpSessionFragment helpSessionFragment = new HelpSessionFragment();
                Bundle _bundle = new Bundle();
                _bundle.putString("HELP", "SESSION");
                helpSessionFragment.setArguments(_bundle);
                helpSessionFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogCustomTheme);
                helpSessionFragment.show(getActivity().getSupportFragmentManager(), "SESSION");
            } else if (vId == R.id.dummy) {
                toggleSessionControls();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStateChange(SessionState state) {
        // btnEnabled stays false on this path, so mood selection is disabled while a session is
        // initiated or running.
        boolean btnEnabled = false;
        if (state == SessionState.RUNNING || state == SessionState.INITIATED) {

            if (state == SessionState.INITIATED) {
                // INITIATED starts a new timing period: the tracker is cleared and timing begins
                // on the page currently in view.
                AnalyticsTracker.getInstance().reset_time_tracker();
                AnalyticsTracker.getInstance().start_time_tracker(AnalyticsTracker.getInstance().session_current_item);

                // Only the first configured sensor is read. Its stored battery level picks the
                // toolbar icon with the same thresholds as updateBatteryLevelIndication, and -1
                // hides it.
                sensor = SensorPreference.getInstance().
                        readPreference(((BaseActivity) getActivity()).getSharedPreference()).sensors[0];

                if(sensor.lastBatteryLevel!=-1) {
                    MainActivity.batteryStatus.setVisibility(View.VISIBLE);
                            int batteryLevel = sensor.lastBatteryLevel;
                            if (batteryLevel > 75) {
                                MainActivity.batteryStatus.setImageResource(R.drawable.full_battery);
                            } else if (batteryLevel > 50) {
                                MainActivity.batteryStatus.setImageResource(R.drawable.charged_battery);
                            } else if (batteryLevel > 25) {
                                MainActivity.batteryStatus.setImageResource(R.drawable.half_battery);
                            } else if (batteryLevel > 5) {
                                MainActivity.batteryStatus.setImageResource(R.drawable.low_battery);
                            } else {
                                MainActivity.batteryStatus.setImageResource(R.drawable.empty_battery);
                            }
                        } else {
                    MainActivity.batteryStatus.setVisibility(View.INVISIBLE);
                        }

                // Each start begins with the pulse readout shown and the HRV readout hidden.
                rootView.findViewById(R.id.vgPulse).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.txtpulse).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.vgHrv).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.txthrv).setVisibility(View.INVISIBLE);
            }
            moodSelection.setEnabled(btnEnabled);

            sessionState = state.toString();
            // Play shows its running state, and help stays disabled until the session ends.
            btnPlay.setPlayState(true);
            MainActivity.helpButton.setEnabled(false);
            MainActivity.helpButton.setImageResource(R.drawable.icn_help_selected);

            if (state == SessionState.RUNNING) {

                sensor = SensorPreference.getInstance().
                        readPreference(((BaseActivity) getActivity()).getSharedPreference()).sensors[0];

                // On Chromebooks the player is silenced again at start if the mute button shows
                // the muted icon. The drawables are compared through their constant state.
                if(BaseActivity.isChromebook){
                    if (audioPlay.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.icn_volume_toggleoff_active).getConstantState()
                            && IBAudioPlay.audioPlayer != null && IBAudioPlay.audioPlayer.isPlaying() ) {
                                IBAudioPlay.audioPlayer.setVolume(0, 0);
                    }
                }

                // USB sensors wait 15000 ms before the readout swap and other sensors swap at
                // once.
                int delay =  ((((sensor.deviceType == SensorPreference.DeviceType.USB)? 15000 : 0))); /* delay for USB sensors */
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The fade-out lasts 2000 ms and the fade-in 2500 ms. The fade-in listener
                        // shows the HRV views when it starts and hides the pulse views when it
                        // ends, so after the swap only the HRV readout remains.
                        Animation fadeOut = AnimationUtils.loadAnimation(ibApplication, R.anim.fade_out);
                        fadeOut.setRepeatCount(0);
                        fadeOut.setDuration(2000);
                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        Animation fadeIn = AnimationUtils.loadAnimation(ibApplication, R.anim.fade_in);
                        fadeIn.setRepeatCount(0);
                        fadeIn.setDuration(2500);
                        fadeIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                rootView.findViewById(R.id.vgHrv).setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.txthrv).setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                rootView.findViewById(R.id.vgPulse).setVisibility(View.INVISIBLE);
                                rootView.findViewById(R.id.txtpulse).setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        // Each Animation object is started on two views, a readout group and its
                        // text.
                        rootView.findViewById(R.id.vgHrv).startAnimation(fadeOut);
                        rootView.findViewById(R.id.vgPulse).startAnimation(fadeIn);
                        rootView.findViewById(R.id.txthrv).startAnimation(fadeOut);
                        rootView.findViewById(R.id.txtpulse).startAnimation(fadeIn);
                    }
                }, delay);
            } else {
                // On INITIATED, the mood selector is shown when the Play press asked for it.
                if(isMoodSelector) {
                    updateView();
                }
                rootView.findViewById(R.id.vgPulse).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.txtpulse).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.vgHrv).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.txthrv).setVisibility(View.INVISIBLE);
            }
        } else {

            try {
                // Any state other than INITIATED or RUNNING ends the timing. If a session was
                // recorded and analytics are enabled, three events are logged: the session
                // figures, the user profile, and at most once a week the settings.
                AnalyticsTracker.getInstance().stop_time_tracker(AnalyticsTracker.getInstance().session_current_item);

                // Send firebase event to log session usage
                if (ibApplication.session != null) {

                    boolean analytics = SensorPreference.getInstance().readPreference(((BaseActivity) getActivity()).getSharedPreference()).analytics;

                    if (analytics) {

                        Bundle bundle1 = new Bundle();
                        // Every value is sent as a string, built by concatenating it onto "".
                        bundle1.putString("session_length", "" + ibApplication.session.session_length);
                        bundle1.putString("chall_level", "" + ibApplication.session.challengeLevel);
                        bundle1.putString("coh_score", "" + ibApplication.session.final_coh_score);
                        bundle1.putString("ach_score", "" + ibApplication.session.achievement);
                        bundle1.putString("avg_bpm", "" + ibApplication.session.avg_bpm);
                        bundle1.putString("time_review", "" + AnalyticsTracker.getInstance().session_time_spent_review);
                        bundle1.putString("time_journal", "" + AnalyticsTracker.getInstance().session_time_spent_journal);
                        bundle1.putString("time_guides", "" + AnalyticsTracker.getInstance().session_time_spent_guides);
                        bundle1.putString("time_heartcloud", "" + AnalyticsTracker.getInstance().session_time_spent_heartcloud);
                        bundle1.putString("time_mandala", "" + AnalyticsTracker.getInstance().session_time_spent_mandala);
                        bundle1.putString("time_chaser", "" + AnalyticsTracker.getInstance().session_time_spent_chaser);
                        bundle1.putString("time_inspiration", "" + AnalyticsTracker.getInstance().session_time_spent_inspiration);
                        bundle1.putString("time_advanced", "" + AnalyticsTracker.getInstance().session_time_spent_advanced_view);
                        ((BaseActivity) getActivity()).mFirebaseAnalytics.logEvent("session_data", bundle1);

                        // Send firebase event to log user profile data
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("gender", "" + ibApplication.user.gender);

                        // no date of birth set
                        if( ibApplication.user.dateOfBirth == 0 ) {
                            bundle2.putString("age", "-1");
                        } else {
                            bundle2.putString("age", "" + CommonUtils.getAge(new SimpleDateFormat("yyyyMMdd").parse("" + ibApplication.user.dateOfBirth).getTime()));
                        }
                        // The averages are taken over every stored Session row. Each cursor is
                        // moved to its single result row and closed right after it is read.
                        Cursor r1 = SQLite.select(Method.avg(Session_Table.avg_coh_score)).from(Session.class).query();
                        r1.moveToFirst();
                        bundle2.putString("avg_coh", "" + r1.getDouble(0));
                        r1.close();
                        Cursor r2 = SQLite.select(Method.avg(Session_Table.achievement)).from(Session.class).query();
                        r2.moveToFirst();
                        bundle2.putString("avg_ach", "" + r2.getFloat(0));
                        r2.close();
                        // Counts sessions from the last 7 days. The cutoff is divided by 1000, so
                        // date_created is compared in seconds.
                        Cursor r3 = SQLite.select(Method.count(Session_Table.session_uuid)).from(Session.class).where(Session_Table.date_created.greaterThanOrEq( CommonUtils.getPastTimeInMilli(7) / 1000 )).query();
                        r3.moveToFirst();
                        bundle2.putString("num_sessions_one_week", "" + r3.getInt(0));
                        r3.close();
                        Cursor r4 = SQLite.select(Method.count(Session_Table.session_uuid)).from(Session.class).query();
                        r4.moveToFirst();
                        bundle2.putString("num_sessions_total", "" + r4.getInt(0));
                        r4.close();

                        User user = SQLite.select().from(User.class).querySingle();
                        // A user_uuid of "0" is reported as not connected.
                        bundle2.putString("heartcloud_connected", "" + (user.user_uuid.equalsIgnoreCase("0") ? "NO" : "YES" ));

                        ((BaseActivity) getActivity()).mFirebaseAnalytics.logEvent("user_profile_data", bundle2);

                        // Send firebase event to log user settings (scheduled weekly)
                        AnalyticsPreference prefAnalytics = AnalyticsPreference.getInstance().readPreference(((BaseActivity) getActivity()).getSharedPreference());
                        // 7 * 86400 * 1000 = 604,800,000 ms, one week, which fits in an int. The
                        // timestamp is saved only after the event is logged, so the next settings
                        // event waits a full week.
                        if( ( System.currentTimeMillis() - prefAnalytics.last_user_setting_event_time ) >= ( 7 * 86400 * 1000 ) ) {

                            SessionDisplayPreference prefDisplay = SessionDisplayPreference.getInstance().readPreference(((BaseActivity) getActivity()).getSharedPreference());
                            SessionPreference prefSession = SessionPreference.getInstance().readPreference(((BaseActivity) getActivity()).getSharedPreference());
                            SensorPreference prefSensor = SensorPreference.getInstance().readPreference(((BaseActivity) getActivity()).getSharedPreference());
                            MoodSelectionPreference prefMood = MoodSelectionPreference.getInstance().readPreference(((BaseActivity) getActivity()).getSharedPreference());

                            Bundle bundle = new Bundle();
                            bundle.putString("health_sync", "NA");
                            bundle.putString("custom_inspiration", ( prefDisplay.myInspirationEnabled ? "YES" : "NO" ));
                            bundle.putString("soundtrack_enabled", ( SessionDisplayPreference.stateAudio ? "YES" : "NO" ));
                            // The theme enum name is split on underscores: a two-part name keeps
                            // its second part, so theme_default is sent as "Default". Any other
                            // name keeps its first part, capitalised the same way.
                            String[] word = prefDisplay.theme.name().split("_");
                            String camelCase;
                            if (word.length == 2) {
                                camelCase = word[1];
                            } else {
                                camelCase = word[0];
                            }
                            bundle.putString("theme", camelCase.substring(0, 1).toUpperCase() + camelCase.substring(1).toLowerCase());
                            bundle.putString("breath_pacer", ( prefDisplay.miniBreathPacerEnabled ? "YES" : "NO" ));
                            bundle.putString("session_timer_enabled", ( prefSession.timerOn ? "YES" : "NO" ) );
                            bundle.putString("classroom_mode_enabled", ( prefSensor.classroomMode ? "YES" : "NO" ) );
                            bundle.putString("last_used_sensor", "BTLE" );
                            bundle.putString("mood_show_before_session", ( prefMood.shownBeforeSession ? "YES" : "NO" ) );
                            bundle.putString("mood_show_after_session",  ( prefMood.shownAfterSession ? "YES" : "NO" ));
                            bundle.putString("mood_show_journal_entry",  ( prefMood.shownOnNewJournalEntry ? "YES" : "NO" ));
                            bundle.putString("reminders_are_used", Reminder.getCount() > 0 ? "YES" : "NO");
                            ((BaseActivity) getActivity()).mFirebaseAnalytics.logEvent("user_settings_data", bundle);

                            prefAnalytics.last_user_setting_event_time = System.currentTimeMillis();
                            prefAnalytics.savePreference(((BaseActivity) getActivity()).getSharedPreference());

                        }

                    }

                }
            } catch (Exception e) {
                // Catching here lets the UI reset below run even if a query, the date parsing or
                // logging fails.
                e.printStackTrace();
            }

            // Returns the controls to the stopped state: mood and help enabled, Play idle, battery
            // icon hidden.
            sessionState = state.toString();
            moodSelection.setEnabled(true);
            MainActivity.helpButton.setEnabled(true);
            MainActivity.helpButton.setImageResource(R.drawable.icn_help_active);
            btnPlay.setPlayState(false);
            MainActivity.batteryStatus.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Mood selection result
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Request code 1 is the mood selector. A real mood creates and saves a journal
                // entry and flags the journal list for a refresh; "NoMood", in any letter case,
                // records nothing.
                String getMood = data.getStringExtra("SELECTED_MOOD");

                if (!(getMood.equalsIgnoreCase("NoMood"))) {
                    journalEntry = ibApplication.user.createJournalEntry();
                    journalEntry.mood = getMood;
                    journalEntry.save();
                    JournalListFragment.refreshRequired = true;
                }
            }
        }
    }

    /*
    Update battery status indicator in main menu
    @param level：
    <= 100 : level % battery left
    -1 : not available
     */
    public static void updateBatteryLevelIndication(int level){
        // Levels use strict greater-than: 80 is full, 75 is charged, 30 is half, 10 is low, and 5
        // or below is empty. It is static and changes only MainActivity's shared widget.
        if(level != -1){
            MainActivity.batteryStatus.setVisibility(View.VISIBLE);
            if(level > 75) {
                MainActivity.batteryStatus.setImageResource(R.drawable.full_battery);
            } else if(level > 50) {
                MainActivity.batteryStatus.setImageResource(R.drawable.charged_battery);
            } else if (level > 25){
                MainActivity.batteryStatus.setImageResource(R.drawable.half_battery);
            } else if (level > 5){
                MainActivity.batteryStatus.setImageResource(R.drawable.low_battery);
            } else {
                MainActivity.batteryStatus.setImageResource(R.drawable.empty_battery);
            }
        } else {
            MainActivity.batteryStatus.setVisibility(View.INVISIBLE);
        }
    }

    public void colorMode() {
        // Replaces the static themeColors to suit the night mode captured in onCreateView. An
        // undefined mode, which is also the field's value before onCreateView runs, leaves the
        // array unchanged. The new colors appear at the next setTheme.
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                themeColors = new int[][]{
                /* fromColor,toColor */
                        {Color.rgb(32, 33, 36), Color.rgb(32, 32, 36)},
                        {Color.rgb(60, 245, 245), Color.rgb(27, 138, 184)},
                        {Color.rgb(71, 162, 255), Color.rgb(44, 82, 156)},
                        {Color.rgb(223, 117, 224), Color.rgb(115, 18, 122)},
                        {Color.rgb(255, 186, 0), Color.rgb(255, 132, 0)}
                };
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                themeColors = new int[][]{
                 /* fromColor,toColor */
                        {Color.rgb(255, 255, 255), Color.rgb(255, 255, 255)},
                        {Color.rgb(60, 245, 245), Color.rgb(27, 138, 184)},
                        {Color.rgb(71, 162, 255), Color.rgb(44, 82, 156)},
                        {Color.rgb(223, 117, 224), Color.rgb(115, 18, 122)},
                        {Color.rgb(255, 186, 0), Color.rgb(255, 132, 0)}
                 };
                break;

            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }
    }
}
