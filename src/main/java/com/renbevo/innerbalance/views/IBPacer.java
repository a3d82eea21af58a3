/*
 * Shows a breath pacer: a ball slides sideways along its track and back once per breath interval,
 * while two arrow images mark the current direction by switching between active and inactive
 * drawables. Session state callbacks from the application's listener list drive it: a start reads
 * the interval from preferences and builds a repeating, reversing animation, and a stop resets the
 * arrows and hides the ball. Reattach and configuration changes reapply the stored animation while
 * a session is initiated or running.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;

public class IBPacer extends LinearLayout implements IBSensorDataListener {

    private final View llPacer, vgPB;
    private View imgPacerBall;
    private View mValue;
    private ImageView mImage;
    private View img_arrow_left;
    private View img_arrow_right;
    IBApplication ibApplication;
    Context mContext;
    int breathPacerInterval; // in ms

    /**
     * Last built ball animation, reapplied on reattach and on configuration change.
     */
    Animation animation;
    /**
     * Counts repeats within one breath to choose which arrow is lit; being static, it is shared by
     * every IBPacer instance.
     */
    static int count;
    public IBPacer(Context context) {
        this(context, null);
        mContext = context;
    }

    /**
     * Inflates the pacer layout into this horizontal row, looks up the ball and arrow views, and
     * registers for session callbacks.
     */
    public IBPacer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the layout's views children of this layout, so the findViewById
        // calls below find them.
        layoutInflater.inflate(R.layout.view_breath_pacer, this, true);

        imgPacerBall = findViewById(R.id.imgPacerBall);
        llPacer = findViewById(R.id.llPacer);
        vgPB = findViewById(R.id.vgPB);
        img_arrow_left = findViewById(R.id.img_arrow_left);
        img_arrow_right = findViewById(R.id.img_arrow_right);
        ibApplication = (IBApplication) mContext.getApplicationContext();
        ibApplication.ibSensorDataListeners.add(this);
    }

    @Override
    public void onDataReceived(Point point, IBI ibi) {
    }

    @Override
    public void onStateChange(UserPrefDefinitions.SessionState state) {
        // The context must be a BaseActivity; the interval is stored in ms.
        if (state == UserPrefDefinitions.SessionState.INITIATED) {
            SessionPreference sessionPreference = SessionPreference.getInstance();
            sessionPreference = sessionPreference.readPreference(((BaseActivity) mContext)
                    .getSharedPreference());
            breathPacerInterval = sessionPreference.breathPacerIntervalSeconds * 1000;
            startAnim();
        } else if (state == UserPrefDefinitions.SessionState.STOPPED) {
            stopAnim();
        }

    }
    private void stopAnim() {
        // post() runs the reset through the view's message queue on the UI thread, so a state
        // callback made from another thread can still stop the pacer.
        post(new Runnable() {
            @Override
            public void run() {
                // The getDrawable overload that takes a theme exists from API 21; older versions
                // use the one-argument form. Both arrows go to their inactive images.
                if (Build.VERSION.SDK_INT >= 21) {
                    img_arrow_left.setBackground(getResources().getDrawable(R.drawable.icn_arrow_down,
                            mContext.getTheme()));
                    img_arrow_right.setBackground(getResources().getDrawable(R.drawable.icn_arrow_up,
                            mContext.getTheme()));
                } else {
                    img_arrow_right.setBackground(getResources().getDrawable(R.drawable.icn_arrow_up));
                    img_arrow_left.setBackground(getResources().getDrawable(R.drawable.icn_arrow_down));
                }
                imgPacerBall.clearAnimation();
                // Hidden until startAnim makes it visible again.
                imgPacerBall.setVisibility(INVISIBLE);
            }
        });
    }
    private void startAnim() {
        // Moves the ball right by 97% of its own width with no vertical offset; each leg takes
        // half the interval and REVERSE brings it back, so a 6 s interval gives 3000 ms out and
        // 3000 ms back.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, .97f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(breathPacerInterval / 2);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setFillEnabled(true);
        // Keeps the final transformation if the animation ends.
        animation.setFillAfter(true);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The ball starts on its outward leg, so the up arrow is lit, and count restarts
                // at 0 for the repeat logic below.
                count = 0;
                if (Build.VERSION.SDK_INT >= 21) {
                    img_arrow_left.setBackground(getResources().getDrawable(R.drawable.icn_arrow_down,
                            mContext.getTheme()));
                    img_arrow_right.setBackground(getResources().getDrawable(R.drawable.icn_arrow_up_active,
                            mContext.getTheme()));
                } else {
                    img_arrow_right.setBackground(getResources().getDrawable(R.drawable.icn_arrow_up_active));
                    img_arrow_left.setBackground(getResources().getDrawable(R.drawable.icn_arrow_down));
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Two repeats make one breath cycle: first the ball moves out, then back
                if (count == 1) {
                  // count 1 means the return leg has just finished, so the cycle restarts and the
                  // up arrow is lit again for the outward leg.
                  count = 0;
                    if (Build.VERSION.SDK_INT >= 21) {
                        img_arrow_left.setBackground(getResources().getDrawable(R.drawable.icn_arrow_down,
                                mContext.getTheme()));
                        img_arrow_right.setBackground(getResources().getDrawable(R.drawable.icn_arrow_up_active,
                                mContext.getTheme()));
                    } else {
                        img_arrow_right.setBackground(getResources().getDrawable(R.drawable.icn_arrow_up_active));
                        img_arrow_left.setBackground(getResources().getDrawable(R.drawable.icn_arrow_down));
                    }
                } else {
                    // count 0 means the outward leg has just finished; the ball now returns, so
                    // the down arrow is lit.
                    count++;
                    if (Build.VERSION.SDK_INT >= 21) {
                        img_arrow_left.setBackground(getResources().getDrawable(R.drawable.icn_arrow_down_active,
                                mContext.getTheme()));
                        img_arrow_right.setBackground(getResources().getDrawable(R.drawable.icn_arrow_up,
                                mContext.getTheme()));
                    } else {
                        img_arrow_left.setBackground(mContext.getResources().getDrawable(R.drawable.icn_arrow_down_active));
                        img_arrow_right.setBackground(getResources().getDrawable(R.drawable.icn_arrow_up));
                    }
                }
            }
        });
        // Made visible here because stopAnim hides it.
        imgPacerBall.setVisibility(VISIBLE);
        imgPacerBall.startAnimation(animation);

}


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the stored ball animation while a session is initiated or running.
        UserPrefDefinitions.SessionState sessionState = ibApplication.getSessionState();
        if (sessionState == UserPrefDefinitions.SessionState.INITIATED || sessionState ==
                UserPrefDefinitions.SessionState.RUNNING) {
            imgPacerBall.setAnimation(animation);
        }
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers after a detach that removed this view, without adding a second entry.
        if (!ibApplication.ibSensorDataListeners.contains(this)) {
            ibApplication.ibSensorDataListeners.add(this);
        }
        UserPrefDefinitions.SessionState sessionState = ibApplication.getSessionState();
        // Restores the ball animation after a reattach while a session is initiated or running.
        if (sessionState == UserPrefDefinitions.SessionState.INITIATED || sessionState ==
                UserPrefDefinitions.SessionState.RUNNING) {
            imgPacerBall.setAnimation(animation);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A tab switch detaches this view while the session goes on; it listens until its
        // activity is destroyed.
        if (BaseActivity.hasNoLiveActivity(getContext())) {
            ibApplication.ibSensorDataListeners.remove(this);
        }
        super.onDetachedFromWindow();
    }
}
