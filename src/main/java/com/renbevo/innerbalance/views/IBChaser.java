/*
 * Draws a breathing pacer: horizontal bars clipped to a circle that sweep up and down at the
 * breath rate and take a colour from the coherence score. The view registers itself as a sensor
 * data listener, so it receives session state changes and data points. An INITIATED state rereads
 * the session preferences and starts one endless animator per bar; STOPPED cancels them. onMeasure
 * sizes the square view and derives the bar geometry that init uses to place five bars, the
 * animators move those bars through setBoxTop, and onDraw paints them with barColor and a per-bar
 * alpha, or a static striped pattern when the session is stopped.
 */
package com.renbevo.innerbalance.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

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

import java.util.ArrayList;

public class IBChaser extends View implements IBSensorDataListener {
    final float density = getResources().getDisplayMetrics().density;
    final int COLOR_OFF        = Color.argb(102, 0, 0, 0);
    final int COLOR_RED        = Color.rgb (250,  37,  69);
    final int COLOR_GREEN      = Color.rgb ( 90, 191,  31);
    final int COLOR_BLUE       = Color.rgb ( 48, 122, 224);
    final int COLOR_PURPLE     = Color.rgb (145,  58, 194);

    /**
     * Default side of 240 dp in pixels, e.g. 720 px at density 3; onMeasure also uses it as the
     * minimum width.
     */
    int defaultSize = (int) (240 * density);
    int barColor;
    int h = defaultSize;
    int w = defaultSize;
    float TICK_HEIGHT = w*0.055f;
    final int TOTAL_BARS = 11;
    // integer division: bar height is truncated to whole pixels
    float BAR_HEIGHT_FULL = defaultSize / TOTAL_BARS;
    /**
     * Each slot of BAR_HEIGHT_FULL is one third gap and two thirds bar, e.g. a 60 px slot gives a
     * 20 px gap and a 40 px bar.
     */
    float BAR_SPACE = BAR_HEIGHT_FULL / 3f;
    float BAR_HEIGHT = BAR_HEIGHT_FULL - BAR_SPACE;
    IBApplication ibApplication;
    ValueAnimator valueAnimator;
    AnimatorSet animatorSet;
    Context mContext;
    Paint mPiePaint;
    Paint mShadowPaint;

    boolean initialised = false;
    /**
     * Starts at -1 so the first measure never matches the computed orientation of 0 or 1.
     */
    int lastOrientation = -1;
    /**
     * Bar 0 is drawn fully opaque and each later bar fainter, giving a fading trail.
     */
    BreathBar[] breathBars = new BreathBar[5];

    public IBChaser(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        ibApplication = (IBApplication) mContext.getApplicationContext();
        ibApplication.ibSensorDataListeners.add(this);

        SessionPreference sessionPref = SessionPreference.getInstance();
        sessionPref = sessionPref.readPreference(((BaseActivity) mContext).getSharedPreference());
        // Seconds become milliseconds for one full breath, up and down.
        breathPacerInterval = sessionPref.breathPacerIntervalSeconds * 1000;
        coherenceThreshold = CommonUtils.getThreshold(sessionPref.challengeLevel);

        yDelta = 0f;
    }

    int breathPacerInterval;
    CoherenceThreshold coherenceThreshold;

    private void init(boolean force) {

        mPiePaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPiePaint.setStyle(Paint.Style.FILL);

        mShadowPaint = new Paint(0);
        mShadowPaint.setColor(0xff101010);
        mShadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));

        // Bars are stacked upward from the vertical centre, e.g. h 660 and a 60 px slot with a 40
        // px bar gives tops of 310, 250, 190, 130 and 70.
        int i = 0;
        float offset = h/2;
        offset -= BAR_HEIGHT / 2;
        while(i < breathBars.length)
        {
            // Keeps every bar top on a whole pixel.
            offset = (int)(offset);

            // onMeasure passes false, so existing bars keep their objects and only get new boxes;
            // running animators target these instances, so replacing them would leave the drawn
            // bars still.
            if(force || breathBars[i] == null) {
                breathBars[i] = new BreathBar();
            }
            breathBars[i].box = new RectF(   0, offset, w, offset + BAR_HEIGHT);
            // Alpha falls in fifths: 255, 204, 153, 102, 51.
            breathBars[i].alpha = (int)(((float)breathBars.length - (float)i)/(float)breathBars.length *255f);
            breathBars[i].offset = i * BAR_HEIGHT_FULL;
            offset -= BAR_HEIGHT_FULL;
            i++;
        }

        initialised = true;
    }

    private class BreathBar
    {
        public RectF box;
        public int direction = 1;
        public int alpha = 255;
        public float offset = 0;
        // called by ObjectAnimator through the "boxTop" property
        @SuppressWarnings("unused")
        public void setBoxTop(float top) {
            // The animated value is the bar's centre line, so at 0 half the bar sits above the
            // view and at h half below; e.g. value 100 with a 40 px bar gives a box from 80 to
            // 120.
            box.top = (top - BAR_HEIGHT / 2);
            box.bottom = box.top + BAR_HEIGHT;
        }
        public int isLast = 0;
    }

    /**
     * Shared by both drawing branches, which set its colour each frame.
     */
    private final Paint mOvalPaint = new Paint() {{
        setStyle(Paint.Style.FILL);
        setColor(Color.argb(102, 0,0,0));
    }};

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        // After onMeasure w equals h, so this is the circle inscribed in the view.
        path.addCircle(w / 2, h / 2, h / 2, Path.Direction.CW);
        canvas.clipPath(path);

        if (ibApplication.getSessionState() == UserPrefDefinitions.SessionState.STOPPED) {
            // fill
            mOvalPaint.setColor(COLOR_OFF);
            float offset = 0;
            // Stripes repeat from the top at whole-pixel slot steps until they pass the bottom,
            // e.g. at 0, 60, 120 with 40 px bars.
            while(offset < h) {
                canvas.drawRect(0, offset, w, offset + BAR_HEIGHT_FULL - BAR_SPACE, mOvalPaint);
                offset = (int) (offset + BAR_HEIGHT_FULL);
            }
        } else {
            // setColor replaces the alpha as well, so it must come before the per-bar setAlpha.
            mOvalPaint.setColor(barColor);
            for (int i =0;i <breathBars.length; i++)
            {
                mOvalPaint.setAlpha(breathBars[i].alpha);
                canvas.drawRect(breathBars[i].box,mOvalPaint);
            }
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int orientation;
        int maxWidth  = View.MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // Wider than tall counts as landscape, which uses a smaller share of the width.
        if (maxWidth > maxHeight) {
            orientation = 0;
            w = (int) (maxWidth * (BaseActivity.isChromebook ? 0.25f : 0.37f));
        } else {
            orientation = 1;
            w = (int) (maxWidth * 0.57f);
        }

        if (w < defaultSize) {
            w = defaultSize;
        }

        TICK_HEIGHT = w * 0.055f;

        // Compound assignment truncates: w 720 gives TICK_HEIGHT 39.6, w 581, and a slot of 581 /
        // 11 = 52 by integer division.
        w -= 3.5 * TICK_HEIGHT;
        h = w;
        BAR_HEIGHT_FULL = w / TOTAL_BARS;
        BAR_SPACE = BAR_HEIGHT_FULL / 3f;
        BAR_HEIGHT = BAR_HEIGHT_FULL - BAR_SPACE;

        // The bars are only laid out again on the first measure or after a rotation.
        if(initialised == false || orientation != lastOrientation) {
            init(false);
        }

        setMeasuredDimension(w, h);
        lastOrientation = orientation;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor already registered this view, so the check avoids a second entry after a
        // reattach.
        if (!ibApplication.ibSensorDataListeners.contains(this)) {
            ibApplication.ibSensorDataListeners.add(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A tab switch detaches this view while the session goes on; it listens, and its
        // endless animation runs, until its activity is destroyed.
        if (BaseActivity.hasNoLiveActivity(getContext())) {
            ibApplication.ibSensorDataListeners.remove(this);
            stopAnim();
        }
        super.onDetachedFromWindow();
    }

    private float yDelta;

    @Override
    public void onDataReceived(Point point, IBI ibi) {
        Score score = point.score();
        // Points without a result leave the current colour unchanged.
        if (!score.result) {
            return;
        }

        // A score equal to mediumThreshold is red, one equal to highThreshold is blue, and only
        // scores above highThreshold are green.
        if (score.coherenceScore <= coherenceThreshold.mediumThreshold) {
            barColor = COLOR_RED;
        } else if (score.coherenceScore > coherenceThreshold.mediumThreshold && score.coherenceScore <= coherenceThreshold.highThreshold) {
            barColor = COLOR_BLUE;
        } else if (score.coherenceScore > coherenceThreshold.highThreshold) {
            barColor = COLOR_GREEN;
        }
    }

    // reloads the session preferences and starts the animation when a session begins
    @Override
    public void onStateChange(UserPrefDefinitions.SessionState sessionState) {
        // Rereading here lets preference changes made between sessions take effect.
        if (sessionState == UserPrefDefinitions.SessionState.INITIATED) {
            SessionPreference sessionPref = SessionPreference.getInstance();
            sessionPref = sessionPref.readPreference(((BaseActivity)mContext).getSharedPreference());
            breathPacerInterval = sessionPref.breathPacerIntervalSeconds * 1000;
            coherenceThreshold = CommonUtils.getThreshold(sessionPref.challengeLevel);
            startAnim();
        } else if (sessionState == UserPrefDefinitions.SessionState.STOPPED) {
            stopAnim();
        }
    }

    // each bar bounces over the full height for half a breath cycle,
    // delayed by the time it takes to travel one bar height
    private void startAnim() {
        // Speed at which a bar crosses the full height in half a breath, e.g. h 581 and 10000 ms
        // gives 0.1162 px per ms.
        double pxPerMs = (double) h / (breathPacerInterval / 2.0);

        // Time to move one slot, e.g. 52 / 0.1162 ≈ 447.5 ms, so bar delays are 447, 895, 1342,
        // 1790 and 2237 ms.
        double delayStep = BAR_HEIGHT_FULL / pxPerMs;

        ArrayList<ObjectAnimator> list = new ArrayList<ObjectAnimator>();

        animatorSet = new AnimatorSet();
        for (int i = 0; i < breathBars.length; i++)
        {
            // REVERSE repeats make each half-interval run alternate down and up, so one down and
            // one up take a full breath.
            ObjectAnimator translate = ObjectAnimator.ofFloat(breathBars[i], "boxTop", 0f, h).setDuration(breathPacerInterval / 2);
            translate.setInterpolator(new LinearInterpolator());
            translate.setRepeatCount(ValueAnimator.INFINITE);
            translate.setRepeatMode(ValueAnimator.REVERSE);

            translate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Animation keeps running while the view is hidden or detached; redraws are
                    // requested only while it is shown.
                    if(isShown()) invalidate();
                }
            });

            translate.setStartDelay((long) ((i + 1) * delayStep));
            // Each animator is added on its own, so all run in parallel with only their start
            // delays differing.
            animatorSet.play(translate);
        }
        // Purple is shown until the first scored point sets a coherence colour.
        barColor = COLOR_PURPLE;
        animatorSet.start();
    }

    private void stopAnim() {
        if (animatorSet != null) {
            animatorSet.cancel();
            // Repaints from any thread, so the stopped striped pattern replaces the last bar
            // positions.
            postInvalidate();
        }
    }
}
