/*
 * Shows live coherence and achievement scores and the elapsed session time in a horizontal row.
 * Each scored point updates the two score fields, and session state drives the clock. INITIATED
 * clears the fields and arms a 20-second check, RUNNING starts a once-a-second timer, and STOPPED
 * cancels both. The check stops the session with an alert if the length field still reads "00:00",
 * which stays true until the timer's first tick.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.hmbase.Score;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class IBLiveValues extends LinearLayout implements IBSensorDataListener {

    Context mContext;
    private TextView txtCoherence;
    private TextView txtLength;

    private TextView txtAchievement;

    int count;
    Date date;
    /**
     * This handler is bound to the looper of the thread that constructs the view. Timer ticks post
     * through it, so count and the text change on that thread rather than on the timer's thread.
     */
    final Handler handler = new Handler();

    /**
     * timer and timerTask are static, so one timer is shared by every instance, and starting or
     * cancelling it from one view affects the others.
     */
    static Timer timer;
    static TimerTask timerTask;
    SessionPreference sessionPreference;
    String lengthMin;

    Runnable runnable;
    Handler handlerStopSession;


    String lengthSec;

    public IBLiveValues(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_live_values, this, true);
        txtCoherence = (TextView) findViewById(R.id.txtCoherence);
        txtLength = findViewById(R.id.txtLength);
        txtAchievement = (TextView) findViewById(R.id.txtAchievement);

        ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.add(this);

        // The context must be a BaseActivity, or this cast throws.
        sessionPreference = SessionPreference.getInstance().readPreference(((BaseActivity) getContext()).getSharedPreference());


    }


    public IBLiveValues(Context context) {
        this(context, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IBApplication app = (IBApplication) getContext().getApplicationContext();
        // The contains check prevents a second registration, because the constructor has already
        // added this view.
        if (!app.ibSensorDataListeners.contains(this)) {
            app.ibSensorDataListeners.add(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A tab switch detaches this view while the session goes on, and the no-data check needs
        // RUNNING; the listener goes only with the activity.
        if (BaseActivity.hasNoLiveActivity(getContext())) {
            ((IBApplication) getContext().getApplicationContext()).ibSensorDataListeners.remove(this);
        }
        super.onDetachedFromWindow();
    }


    @Override
    public void onDataReceived(Point point, IBI ibi) {
        Score scoreData = point.score();
        // The "0.00" pattern rounds to two decimals, so 3.14159 shows as 3.14. Points whose result
        // is false leave both fields unchanged.
        DecimalFormat df = new DecimalFormat("0.00");
        if (scoreData.result == true) {
            txtAchievement.setText(df.format(scoreData.achievement));


            txtCoherence.setText(df.format(scoreData.coherenceScore));

        }

    }


    @Override
    public void onStateChange(UserPrefDefinitions.SessionState newState) {
        if (newState == UserPrefDefinitions.SessionState.INITIATED) {

            // A timer left over from an earlier session is cancelled and count is cleared before
            // the fields go back to "00:00".
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            count = 0;

            resetText();
            handlerStopSession = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // The no-data test compares against the exact text written by resetText. The
                    // first tick changes it to "00:01", so reaching RUNNING within 20 seconds
                    // prevents the stop. mContext must be a BaseActivity for the cast.
                    if (txtLength.getText().toString().equals("00:00")) {
                        ((BaseActivity) mContext).stopSession(true);
                        String title = getResources().getString(R.string.sensor_udpate_no_data);
                        String text = getResources().getString(R.string.sensor_update_no_pulse);
                        IBAlertDialog.showIBAlertDialog(title, text, getContext());

                    }

                }
            };
            handlerStopSession.postDelayed(runnable, 20000); // stop the session if no data arrived within 20 seconds

        } else if(newState == UserPrefDefinitions.SessionState.RUNNING){

            this.startTimerNew();

        }else if (newState == UserPrefDefinitions.SessionState.STOPPED) {

            // handlerStopSession is created together with runnable, so the null check on runnable
            // covers it as well. A STOPPED that arrives before any INITIATED only cancels a timer.
            if(runnable != null)
            handlerStopSession.removeCallbacks(runnable);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

        }
    }

    private void resetText() {
        txtLength.setText("00:00");
        // The score fields also read "00:00" until the first scored point replaces them with
        // two-decimal values.
        txtCoherence.setText("00:00");
        txtAchievement.setText("00:00");
    }


    public void startTimerNew() {
        // Cancelling the current timer keeps repeated RUNNING states from leaving two timers
        // ticking.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        count = 0;
        date = new Date(0);
        date.setSeconds(0);
        date.setMinutes(0);
        initializeTimerTaskNew();
        // A delay of 0 makes the first tick immediate, so the clock shows 00:01 at once and then
        // advances every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    public void initializeTimerTaskNew() {

        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // count is the number of seconds elapsed, so 125 shows as 02:05. lengthMin
                        // and lengthSec hold the same two parts as text.
                        count++;

                        long minutes = count / 60;
                        long seconds = count % 60;

                        lengthMin = String.format("%02d", minutes);
                        lengthSec = String.format("%02d", seconds);
                        txtLength.setText(String.format("%02d:%02d", minutes, seconds));

                    }
                });
            }
        };
    }
}
