/*
 * Shows rotating coaching text for a heart-coherence session and, when the preferences allow it,
 * vibrates on session start, session end and band changes. The view adds itself to the
 * application's sensor listener list. Session state changes and incoming score points only swap
 * which message array is current. A Timer fires every four seconds and posts to the UI thread,
 * which shows the current line and advances the index. A follow-up array can be queued in
 * nextArray and takes over after the current array's last line has shown. After
 * showSessionAchievementMessage the view stops listening and cycles a results array chosen by the
 * achievement score.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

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

import java.util.Timer;
import java.util.TimerTask;

public class IBCoachMessage extends TextView implements IBSensorDataListener {
    String [] welcomeMessageArray;
    String [] sessionStartedMessageArray;
    String [] sessionPausedMessageArray;
    String [] sessionEndedMessageArray;
    String [] resultsWelcome;
    String [] noPulseMessageArray;
    String [] coherenceMessageArray;
    String [] extRedMessageArray;
    String [] extBlueMessageArray;
    String [] extGreenMessageArray;
    String [] redToGreenMessageArray;
    String [] redToBlueMessageArray;
    String [] bluetoGreenMessageArray;
    String [] blueToRedMessageArray;
    String [] greenToBlueMessageArray;
    String [] greenToRedMessageArray;
    String [] firstLevelMessageArray;
    String [] secondLevelMessageArray;
    String [] thirdLevelMessageArray;
    String [] fourthLevelMessageArray;
    String [] fifthLevelMessageArray;

    /**
     * Format string for the achievement line; showSessionAchievementMessage passes the score as
     * its single argument to String.format.
     */
    String text = getResources().getString(R.string.Coherence_points1);

    Timer textTimer;

    Animation fadeOut;
    Animation fadeIn;

    /**
     * Queued array that replaces curArray only after curArray's last line is displayed, then is
     * cleared; null means plain wrap-around.
     */
    String[] nextArray;

    /**
     * Set by any data point, valid or not, and cleared on INITIATED; STOPPED uses it to choose
     * between the welcome text and the "session ended" text.
     */
    boolean hasDataReceived = false;
    /**
     * True only when onDetachedFromWindow removed this view from the listener list, so
     * onAttachedToWindow knows it must add it back.
     */
    boolean listenerDetached = false;
    /**
     * Once results are shown the view must not rejoin the listener list, or live data would
     * overwrite the results messages.
     */
    boolean resultsShown = false;
    boolean isVibrationEnabledForCoherenceChange = false;
    boolean isVibrationEnabledForSessionStart = false;
    boolean isVibrationEnabledForSessionEnd = false;
    /**
     * Android vibrate patterns alternate off and on durations in milliseconds, starting with an
     * off delay: {0, 500, 0} is one 500 ms buzz.
     */
    long[] vibrateStartPattern = new long[] {0, 500, 0};
    /**
     * Three 500 ms buzzes separated by 50 ms pauses, marking the session end.
     */
    long[] vibrateEndPattern = new long[] {0, 500, 50, 500, 50, 500, 0};
    /**
     * Two buzzes for a move to a higher band and one for a move to a lower band.
     */
    long [] vibrateLowToHighPattern = new long[] {0, 500, 50, 500, 0};
    long [] vibrateHighToLowPattern = new long[] {0, 500, 0};


    int challengeLevel = 0;
    private CoherenceThreshold coherenceThreshold;
    /**
     * -1 means no valid score has set a band yet; onDataReceived then only records the band and
     * changes no message.
     */
    int lastCohState = -1;
    int curCohState = -1;

    final int COH_HIGH = 2;
    final int COH_MEDIUM = 1;
    final int COH_LOW = 0;

    /**
     * Index of the line the next timer tick will show; reset to 0 whenever curArray is replaced so
     * a new array starts from its first line.
     */
    int curArrayIndex = 0;
    String [] curArray;

    Vibrator vibrator;

    public IBCoachMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        welcomeMessageArray = new String[]{getResources().getString(R.string.Welcome_to_Inner_Balance),
                getResources().getString(R.string.Toolbar),
                getResources().getString(R.string.Begin_Session),
                getResources().getString(R.string.End_Session),
                getResources().getString(R.string.Change_Views)};
        sessionStartedMessageArray = new String[]{getResources().getString(R.string.Calibrating)};
        sessionPausedMessageArray = new String[]{getResources().getString(R.string.Tap_Start_to_resumeSession)};
        sessionEndedMessageArray = new String[]{getResources().getString(R.string.Session_ended)};
        resultsWelcome = new String[]{getResources().getString(R.string.Let_us_see_how_you_did)};

        noPulseMessageArray = new String[]{getResources().getString(R.string.Nopulse_detected),
                getResources().getString(R.string.Remember_to_attach_the_ear_clip)};
        coherenceMessageArray = new String[]{getResources().getString(R.string.Inhale_and_exhale_with_the_breathpacer),
                getResources().getString(R.string.Practice_heartfocused_breathing),
                getResources().getString(R.string.Focus_on_the_heart),
                getResources().getString(R.string.Breathe_through_the_heart_area),
                getResources().getString(R.string.Focus_on_a_positive_or_calm_feeling),
                getResources().getString(R.string.Sustain_that_feeling_as_you_breathe)};

        extRedMessageArray = new String[]{getResources().getString(R.string.Focus_on_your_heart),
                getResources().getString(R.string.Breathe_just_a_bit_deeper),
                getResources().getString(R.string.Keep_breathing_comfortably),
                getResources().getString(R.string.Inhale_and_exhale_with_the_breathpacer),
                getResources().getString(R.string.Recall_a_positive_time_in_your_life),
                getResources().getString(R.string.Feel_appreciation_or_care),
                getResources().getString(R.string.For_a_loved_one_a_pet_nature)};

        extBlueMessageArray = new String[]{getResources().getString(R.string.Terrific),
                getResources().getString(R.string.You_are_holding_medium_coherence),
                getResources().getString(R.string.Continue_to_breathe_with_the_pacer),
                getResources().getString(R.string.Forbenefitstap_on_HeartCloud)};

        extGreenMessageArray = new String[]{getResources().getString(R.string.Excellent),
                getResources().getString(R.string.You_are_sustaining_high_coherence),
                getResources().getString(R.string.You_are_gaining_the_benefits),
                getResources().getString(R.string.Continue_practicing_as_long_as_you_want_),
                getResources().getString(R.string.Forbenefitstap_on_HeartCloud)};

        redToGreenMessageArray = new String[]{getResources().getString(R.string.Excellent_You_are_in_high_coherence),
                getResources().getString(R.string.Practice_sustaining_that_feeling)};
        redToBlueMessageArray = new String[]{getResources().getString(R.string.Good_job_You_are_getting_in_sync),
                getResources().getString(R.string.Continue_breathing_with_the_pacer)};

        bluetoGreenMessageArray = new String[]{getResources().getString(R.string.Excellent_You_are_in_high_coherence),
                getResources().getString(R.string.Practice_sustaining_that_feeling)};
        blueToRedMessageArray = new String[]{getResources().getString(R.string.Refocus_on_your_breathing),
                getResources().getString(R.string.Focus_on_positive_and_calm_feelings)};

        greenToBlueMessageArray = new String[]{getResources().getString(R.string.Refocus_on_your_breathing),
                getResources().getString(R.string.Focus_on_positive_and_calm_feelings),
                getResources().getString(R.string.Continue_practicing_as_long_as_you_want_)};

        greenToRedMessageArray = new String[]{getResources().getString(R.string.Refocus_on_your_breathing),
                getResources().getString(R.string.Focus_on_positive_and_calm_feelings),
                getResources().getString(R.string.Continue_practicing_as_long_as_you_want_)};

        firstLevelMessageArray = new String[]{getResources().getString(R.string.Good_job),
                getResources().getString(R.string.For_more_tips_tap_HeartCloud)};

        secondLevelMessageArray = new String[]{getResources().getString(R.string.Good_job),
                getResources().getString(R.string.For_more_tips_tap_HeartCloud)};

        thirdLevelMessageArray = new String[]{getResources().getString(R.string.Terrific),
                getResources().getString(R.string.For_more_tips_tap_HeartCloud)};

        fourthLevelMessageArray = new String[]{getResources().getString(R.string.Super_job),
                getResources().getString(R.string.For_more_tips_tap_HeartCloud)};

        fifthLevelMessageArray = new String[]{getResources().getString(R.string.Wow_amazing_job),
                getResources().getString(R.string.For_more_tips_tap_HeartCloud)};
        curArray = welcomeMessageArray;

        //Get font
        String fontName = "";

        // Index 0 of the IBTextView styleable is read as the font style name; a missing attribute
        // falls back to "Regular".
        TypedArray fontInfo = context.obtainStyledAttributes(attrs, R.styleable.IBTextView);

        if (fontInfo.getString(0) == null) {
            fontName = "Regular";
        } else {
            fontName = fontInfo.getString(0);
        }
        fontInfo.recycle();

        int id = R.string.path_font_regular;

        // The match ignores case, and any name other than Light or Medium keeps the regular font
        // path.
        if (fontName.equalsIgnoreCase("Light")) {
            id = R.string.path_font_light;
        }
        else if (fontName.equalsIgnoreCase("Medium")) {
            id = R.string.path_font_medium ;
        }

        Typeface tp = Typeface.createFromAsset(context.getAssets(), getResources().getString(id));

        setTypeface(tp);

        ((IBApplication)context.getApplicationContext()).ibSensorDataListeners.add(IBCoachMessage.this);

        // The listener was registered just above; the challenge level read here decides the
        // coherence thresholds until the next INITIATED state reloads them.
        SessionPreference sessionPreference = SessionPreference.getInstance();

        challengeLevel = sessionPreference.readPreference(
                BaseActivity.getSharedPreference()).challengeLevel;

        coherenceThreshold = CommonUtils.getThreshold(challengeLevel);

        // The vibrator is fetched once here; every later vibrate call uses repeat index -1, so
        // each pattern plays a single time.
        vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);

        fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeIn.setFillAfter(true);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            // On each repeat of the fade-in, the fade-out animation is started on this view.
            @Override
            public void onAnimationRepeat(Animation animation) {
                startAnimation(fadeOut);

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        fadeOut.setFillAfter(true);

        // The first tick runs immediately (delay 0), so the first welcome line appears as soon as
        // the timer thread runs and posts it.
        startTextTimer();

    }

    /**
     * A cancelled java.util.Timer cannot be reused, so each start creates a new Timer;
     * onDetachedFromWindow cancels it and nulls the field so onAttachedToWindow can restart it.
     */
    private void startTextTimer() {
        textTimer = new Timer();
        textTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The lock is taken on whatever array object curArray holds at that moment. The
                // actual read and update happen later in the posted Runnable.
                synchronized (curArray) {
                    setTextAndUpdateIndex();
                }
            }
        }, 0, 4000);
    }

    private void setTextAndUpdateIndex() {

        // post hands the work to the UI thread, because setText must not run on the Timer thread.
        post(new Runnable() {
            @Override
            public void run() {
                // Shows the line first, then advances. For a one-line array with a queued
                // follow-up, one tick shows that line and the next tick shows the follow-up's
                // first line.
                setText(curArray[curArrayIndex]);

                // Switches arrays only at the last index. Example: sessionEndedMessageArray has
                // length 1, so index 0 already qualifies, and the queued welcome array starts at
                // index 0.
                if ((curArrayIndex >= curArray.length - 1) &&
                        nextArray != null ) {
                    curArray = nextArray;
                    nextArray = null;
                    curArrayIndex = 0;
                } else {
                    // Without a queued array the index wraps. With the five welcome lines it runs
                    // 0, 1, 2, 3, 4, 0.
                    curArrayIndex = (curArrayIndex < curArray.length - 1) ?
                            curArrayIndex + 1 : 0;
                }

            }
        });

    }

    @Override
    public void  setTextColor(int color) {
        super.setTextColor(color);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rejoins the listener list only if the detach removed it and results are not showing, so
        // the view is not added a second time.
        if (listenerDetached && !resultsShown) {
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.add(this);
        }
        listenerDetached = false;
        // Detach nulls the timer, so reattaching restarts rotation with a fresh Timer; the index
        // is kept, so rotation resumes where it stopped.
        if (textTimer == null) {
            startTextTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A tab switch detaches this view while the session goes on; it listens until its
        // activity is destroyed.
        if (BaseActivity.hasNoLiveActivity(getContext())) {
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(this);
            // Tells onAttachedToWindow that this view was removed and must be added back.
            listenerDetached = true;
        }
        // Stops the rotation whenever the view leaves the window, even when it stays a listener
        // across a tab switch.
        if (textTimer != null) {
            textTimer.cancel();
            textTimer = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Stops listening for sensor data and switches the rotation to a results array chosen by the
     * achievement score ach.
     */
    public void showSessionAchievementMessage(int ach) {
        ((IBApplication) this.getContext().getApplicationContext()).ibSensorDataListeners.remove(this);
        resultsShown = true;

        // Only a positive score rebuilds the five level arrays with the formatted score line
        // between the praise and the tip. For zero or negative scores, the two-line arrays from
        // the constructor stay in use.
        if (ach > 0) {
            String coherenceMessage = String.format(String.valueOf(text), ach);

            firstLevelMessageArray = new String[]{getResources().getString(R.string.Good_job),
                    coherenceMessage,
                    getResources().getString(R.string.For_more_tips_tap_HeartCloud)};

            secondLevelMessageArray = new String[]{getResources().getString(R.string.Good_job),
                    coherenceMessage,
                    getResources().getString(R.string.For_more_tips_tap_HeartCloud)};

            thirdLevelMessageArray = new String[]{getResources().getString(R.string.Terrific),
                    coherenceMessage,
                    getResources().getString(R.string.For_more_tips_tap_HeartCloud)};

            fourthLevelMessageArray = new String[]{getResources().getString(R.string.Super_job),
                    coherenceMessage,
                    getResources().getString(R.string.For_more_tips_tap_HeartCloud)};

            fifthLevelMessageArray = new String[]{getResources().getString(R.string.Wow_amazing_job),
                    coherenceMessage,
                    getResources().getString(R.string.For_more_tips_tap_HeartCloud)};
        }

        // Upper bounds are inclusive: 30 or less gives level one, 31 to 50 level two, 51 to 500
        // level three, 501 to 1000 level four, and above 1000 level five. Example: ach = 45 fails
        // the first test and passes the second, so secondLevelMessageArray is shown from index 0.
        if (ach <= 30) {
            curArray = firstLevelMessageArray;
            curArrayIndex = 0;
        } else {
            if (ach <= 50) {
                curArray = secondLevelMessageArray;
                curArrayIndex = 0;
            } else {
                if (ach <= 500) {
                    curArray = thirdLevelMessageArray;
                    curArrayIndex = 0;
                } else {
                    if (ach <= 1000) {
                        curArray = fourthLevelMessageArray;
                        curArrayIndex = 0;
                    } else {
                        curArray = fifthLevelMessageArray;
                        curArrayIndex = 0;
                    }
                }
            }
        }
    }

    @Override
    public void onDataReceived(Point point, IBI ibi) {

        // Any point counts as received, even one whose score is not valid.
        if (!hasDataReceived) {
            hasDataReceived = true;
        }

        Score score = point.score();

        // Only valid scores change the band or the messages; invalid points leave every field
        // except hasDataReceived unchanged.
        if (score.result) {

            // Bands use inclusive upper bounds. For example, with thresholds of 2 and 4, a score
            // of 2 is low, 3 is medium and 4.5 is high.
            if (score.coherenceScore <= coherenceThreshold.mediumThreshold) {
                curCohState = COH_LOW;
            } else if (score.coherenceScore > coherenceThreshold.mediumThreshold &&
                    score.coherenceScore <= coherenceThreshold.highThreshold) {
                curCohState = COH_MEDIUM;
            } else if (score.coherenceScore > coherenceThreshold.highThreshold) {
                curCohState = COH_HIGH;

            }

            // Messages change once a previous valid score has set a band; vibration only when the
            // band differs.
            if (lastCohState != -1) {

                // The outer switch is the new band and the inner switch the previous one. A move
                // between bands starts a transition array from index 0. Staying in the same band
                // switches to the extended array for that band.
                switch (curCohState) {
                    case COH_LOW:
                        switch (lastCohState) {
                            case COH_MEDIUM:
                                curArray = blueToRedMessageArray;
                                curArrayIndex = 0;

                                // Vibrates only when the coherence-change preference loaded at
                                // INITIATED is on; a drop to a lower band uses the single-buzz
                                // pattern.
                                if (isVibrationEnabledForCoherenceChange)
                                    vibrator.vibrate(vibrateHighToLowPattern, -1);

                                break;

                            case COH_HIGH:
                                curArray = greenToRedMessageArray;
                                curArrayIndex = 0;

                                if (isVibrationEnabledForCoherenceChange)
                                    vibrator.vibrate(vibrateHighToLowPattern, -1);

                                break;
                            case COH_LOW:
                                if (curArray != extRedMessageArray) {
                                    curArray = extRedMessageArray;
                                    curArrayIndex = 0;

                                }
                            default:
                                break;
                        }

                        break;   // end of low coherence

                    case COH_MEDIUM:
                        switch (lastCohState) {
                            case COH_HIGH:
                                curArray = greenToBlueMessageArray;
                                curArrayIndex = 0;

                                if (isVibrationEnabledForCoherenceChange)
                                    vibrator.vibrate(vibrateHighToLowPattern, -1);

                                break;

                            case COH_LOW:
                                // Rising from low to medium uses the two-buzz pattern below,
                                // unlike the single buzz used for drops.
                                curArray = redToBlueMessageArray;
                                curArrayIndex = 0;

                                if (isVibrationEnabledForCoherenceChange)
                                    vibrator.vibrate(vibrateLowToHighPattern, -1);

                                break;
                            case COH_MEDIUM:
                                // As in the low case, the array is replaced only when it is not
                                // already showing, so the rotation position survives repeated
                                // medium scores.
                                if (curArray != extBlueMessageArray) {
                                    curArray = extBlueMessageArray;
                                    curArrayIndex = 0;
                                }

                            default:
                                break;
                        }

                        break;  // end of medium coherence

                    case COH_HIGH:
                        switch (lastCohState) {

                            case COH_MEDIUM:
                                curArray = bluetoGreenMessageArray;
                                curArrayIndex = 0;

                                if (isVibrationEnabledForCoherenceChange)
                                    vibrator.vibrate(vibrateLowToHighPattern, -1);

                                break;

                            case COH_LOW:
                                curArray = redToGreenMessageArray;
                                curArrayIndex = 0;

                                if (isVibrationEnabledForCoherenceChange)
                                    vibrator.vibrate(vibrateLowToHighPattern, -1);


                                break;

                            case COH_HIGH:
                                // Repeated high scores keep the extended high-coherence lines
                                // rotating without a restart.
                                if (curArray != extGreenMessageArray) {
                                    curArray = extGreenMessageArray;
                                    curArrayIndex = 0;
                                }

                            default:
                                break;
                        }
                        break;
                }
            }

            // Recorded only for valid scores, so an invalid point between two valid ones does not
            // hide a band change.
            lastCohState = curCohState;
        }
    }

    @Override
    public void onStateChange(UserPrefDefinitions.SessionState state) {

        // Session setup resets the data flag and any queued array, shows the calibrating line, and
        // reloads the challenge thresholds and the three vibration switches, which stay fixed for
        // the rest of the session.
        if (state == UserPrefDefinitions.SessionState.INITIATED) {
            hasDataReceived = false;
            curArray = sessionStartedMessageArray;
            curArrayIndex = 0;
            nextArray = null;

            SessionPreference sessionPreference = SessionPreference.getInstance();

            challengeLevel = sessionPreference.readPreference(
                    BaseActivity.getSharedPreference()).challengeLevel;

            coherenceThreshold = CommonUtils.getThreshold(challengeLevel);

            SessionPreference preferences = SessionPreference.getInstance();
            isVibrationEnabledForCoherenceChange = preferences.vibrateChangeEnabled;
            isVibrationEnabledForSessionStart = preferences.vibrateStartEnabled;
            isVibrationEnabledForSessionEnd = preferences.vibrateEndEnabled;

            // The start buzz uses the switch just loaded above, so a preference change takes
            // effect from this session on.
            if (isVibrationEnabledForSessionStart)
                vibrator.vibrate(vibrateStartPattern, -1);

        } else if (state == UserPrefDefinitions.SessionState.RUNNING){
            // Running and paused states replace the array without queuing anything. A later band
            // change in onDataReceived overrides the running tips.
            curArray = coherenceMessageArray;
            curArrayIndex = 0;

        } else if (state == UserPrefDefinitions.SessionState.PAUSED) {
            curArray = sessionPausedMessageArray;
            curArrayIndex = 0;

        } else if (state == UserPrefDefinitions.SessionState.STOPPED) {
            // With data the welcome lines return at once. Without any data the "session ended"
            // line shows first, and the queued welcome array follows on the next tick.
            if (hasDataReceived) {
                curArray = welcomeMessageArray;
                curArrayIndex = 0;

            } else {
                curArray = sessionEndedMessageArray;
                curArrayIndex = 0;
                nextArray = welcomeMessageArray;
            }

            // The end buzz depends on the switch read at the last INITIATED; before any session it
            // is false.
            if (isVibrationEnabledForSessionEnd)
                vibrator.vibrate(vibrateEndPattern, -1);
        }
    }

}
