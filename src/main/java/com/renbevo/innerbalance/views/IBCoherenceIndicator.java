/*
 * Draws a small dot whose inner colour shows the current coherence band from live sensor scores:
 * red for low, blue for medium, green for high. Its size is fixed from the device type and screen
 * density. The view registers itself with the application's sensor listener list. Each valid score
 * picks a colour by the challenge-level thresholds and requests a redraw. A new session reloads
 * the thresholds and turns the dot back to the off colour.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.hmbase.Score;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.CoherenceThreshold;
import com.renbevo.innerbalance.utils.CommonUtils;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;

public class IBCoherenceIndicator extends View implements IBSensorDataListener {
    final float density = getResources().getDisplayMetrics().density;

    Paint mFillPaint;
    /**
     * About 70% opaque black (179 of 255), drawn as the full outer disc. As currentCoherenceColor
     * it also means no band yet.
     */
    int COLOR_OFF = Color.argb(179, 0, 0, 0);
    final int COLOR_RED = Color.rgb(250, 37, 69);
    final int COLOR_GREEN =Color.rgb(90, 191, 31);
    final int COLOR_BLUE = Color.rgb(48, 122, 224);

    int currentCoherenceColor = COLOR_OFF;

    int w, h;

    float scale;

    private int challengeLevel;
    private CoherenceThreshold coherenceThreshold;

    int nightModeFlags;

    public IBCoherenceIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Tablets draw the dot 1.5 times larger than phones.
        scale = (BaseActivity.isPhone) ? 1.0f : 1.5f;

        // The size is 25 dp scaled: for example at density 2.0 a phone gets 50 px and a tablet 75
        // px square.
        w = h = (int) (25.0f * scale * density);

        nightModeFlags =
                getContext().getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;

        // In night mode the off colour is a near-black with the same alpha. currentCoherenceColor
        // is updated too, so it still matches COLOR_OFF and onDraw skips the inner disc.
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            COLOR_OFF = Color.argb(179, 5, 5, 5); // a little darker in night mode
            currentCoherenceColor = COLOR_OFF;
        }

        init();

        ((IBApplication) context.getApplicationContext()).ibSensorDataListeners.add(IBCoherenceIndicator.this);

        SessionPreference sessionPreference = SessionPreference.getInstance();

        // The cast requires the view's context to be a BaseActivity; onStateChange relies on the
        // same cast.
        challengeLevel = sessionPreference.readPreference(
                ((BaseActivity)context).getSharedPreference()).challengeLevel;

        coherenceThreshold = CommonUtils.getThreshold(challengeLevel);
    }


    private void init() {
        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The night-mode flags are read once in the constructor. Any other flag value leaves the
        // paint colour unchanged, which can be the band colour from the previous draw.
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES: COLOR_OFF = Color.argb(179, 5, 5, 5); // a little darker in night mode
            mFillPaint.setColor(COLOR_OFF);
            break;

            case Configuration.UI_MODE_NIGHT_NO: mFillPaint.setColor(COLOR_OFF);
            break;
        }

        int radius = w / 2;
        // The inner disc is 2 dp smaller, leaving a ring of the off colour. Example: w = 50 px at
        // density 2 gives radius 25 and inner radius 21.
        int iRadius = radius - (int) (density * 2.0f);

        canvas.drawCircle(w / 2, h / 2, radius, mFillPaint);

        // Until a valid score arrives, only the dark outer disc is drawn.
        if (currentCoherenceColor != COLOR_OFF) {
            mFillPaint.setColor(currentCoherenceColor);
            canvas.drawCircle(w / 2, h / 2, iRadius, mFillPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and always reports the fixed size computed in the
        // constructor.
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IBApplication app = (IBApplication) getContext().getApplicationContext();
        // The constructor already registered this view, so the contains check keeps a reattach
        // from adding a duplicate entry.
        if (!app.ibSensorDataListeners.contains(this)) {
            app.ibSensorDataListeners.add(this);
        }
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
        Score score = point.score();

        if (score.result) {

            // The same inclusive bands as the coach message: at or below the medium threshold is
            // red, up to and including the high threshold is blue, and above it is green.
            if (score.coherenceScore <= coherenceThreshold.mediumThreshold) {
                currentCoherenceColor = COLOR_RED;
            } else if (score.coherenceScore > coherenceThreshold.mediumThreshold &&
                    score.coherenceScore <= coherenceThreshold.highThreshold) {
                currentCoherenceColor = COLOR_BLUE;
            } else if (score.coherenceScore > coherenceThreshold.highThreshold) {
                currentCoherenceColor = COLOR_GREEN;
            }

            // postInvalidate can be called from a non-UI thread, and it queues onDraw with the new
            // colour.
            postInvalidate();
        }
    }

    @Override
    public void onStateChange(UserPrefDefinitions.SessionState state) {
        if (state == UserPrefDefinitions.SessionState.INITIATED) {
            SessionPreference sessionPreference = SessionPreference.getInstance();
            BaseActivity activity = (BaseActivity) getContext();

            challengeLevel = sessionPreference.readPreference(
                    activity.getSharedPreference()).challengeLevel;

            coherenceThreshold = CommonUtils.getThreshold(challengeLevel);
            // Resetting to the off colour clears the previous session's band until the first valid
            // score of the new session.
            currentCoherenceColor = COLOR_OFF;
            postInvalidate();
        }
    }
}
