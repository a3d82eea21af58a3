/*
 * Draws a breathing mandala of 36 coloured lens-shaped petals and flashes a coloured overlay when
 * the coherence score changes band. The petal ring is painted into an offscreen bitmap on the
 * first draw after each measure pass, and onDraw only copies that bitmap, plus the overlay bitmap
 * while its fading alpha is above zero. Sensor samples pick blue or green for the overlay, repaint
 * it with drawAha and restart a 3-second fade from alpha 120 to 0. Session state changes start or
 * clear a scale animation that shrinks the view to about 80% and back in step with the breath
 * interval.
 */
package com.renbevo.innerbalance.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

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

public class IBMandala extends View implements IBSensorDataListener {

    final String TAG = "IBMandala";
    private final android.graphics.Paint mOvalPaint = new android.graphics.Paint() {
        {
            setStyle(Paint.Style.FILL);
            setColor(Color.TRANSPARENT);
        }
    };
    /**
     * Converts dp to pixels; radius and defaultSize are dp values scaled by it, so 240 dp at
     * density 2 gives 480 px.
     */
    final float density = getResources().getDisplayMetrics().density;
    int radius = (int) (40 * density);
    final int COLOR_OFF = Color.argb(102, 0, 0, 0);
    float scaleValue = 1;
    /**
     * One colour per petal, 36 entries indexed by the petal counter in drawRainbow, stepping
     * through red, yellow, green, cyan, blue and magenta back toward red; drawRainbow reads
     * indices 0 to 35, so the array needs at least 36 entries.
     */
    int[] defaultColors = new int[]{Color.rgb(248, 46, 46), Color.rgb(248, 80, 46), Color.rgb(248, 113, 46),
            Color.rgb(248, 147, 46), Color.rgb(248, 181, 46),
            Color.rgb(248, 214, 46), Color.rgb(248, 248, 46), Color.rgb(214, 248, 46), Color.rgb(181, 248, 46),
            Color.rgb(147, 248, 46), Color.rgb(113, 248, 46), Color.rgb(80, 248, 46), Color.rgb(46, 248, 46),
            Color.rgb(46, 248, 80), Color.rgb(46, 248, 113), Color.rgb(46, 248, 147),
            Color.rgb(46, 248, 181), Color.rgb(46, 248, 214),
            Color.rgb(46, 248, 248), Color.rgb(46, 214, 248), Color.rgb(46, 181, 248), Color.rgb(46, 147, 248), Color.rgb(46, 113, 248),
            Color.rgb(46, 80, 248), Color.rgb(46, 46, 248), Color.rgb(80, 46, 248), Color.rgb(113, 46, 248),
            Color.rgb(147, 46, 248), Color.rgb(181, 46, 248),
            Color.rgb(214, 46, 248), Color.rgb(248, 46, 248), Color.rgb(248, 46, 214), Color.rgb(248, 46, 181), Color.rgb(248, 46, 147), Color.rgb(248, 46, 113), Color.rgb(248, 46, 80)};
    /**
     * The ring is drawn into mBitmapRainbow and the flash overlay into mBitmapAha, each through
     * its own Canvas; init() recreates all four at the current size.
     */
    private Bitmap mBitmapRainbow;
    private Bitmap mBitmapAha;
    private Canvas mCanvasRainbow;
    private Canvas mCanvasAha;
    // Define aha colors
    int aha_green = Color.rgb(133, 242, 39);
    int aha_blue = Color.rgb(54, 137, 255);
    int aha_red = Color.rgb(250, 37, 69);
    /**
     * Overlay opacity on a 0 to 255 scale: a flash sets it to 120, the fade animator runs it down
     * to 0, and onDraw skips the overlay at 0.
     */
    float aha_alpha = 0f;
    int aha_color = 0;
    /**
     * Band of the latest scored sample; a flash fires only when the band changes, so a run of
     * green samples paints one overlay rather than one per sample.
     */
    int last_aha_color = 0;
    /**
     * Lower bound for the square's side in onMeasure, and the size the bitmaps get before the
     * first measure.
     */
    int defaultSize = (int) (240 * density);
    int h = defaultSize;
    int w = defaultSize;
    float TICK_HEIGHT = w * .055f; // height of each tick * 2
    float angleDelta = 2; //angle delta between ticks
    float TICK_ANGLE = 8f; //angle of each tick
    float angle = 265f;
    /**
     * Set by onMeasure after it rebuilds the bitmaps, so the next onDraw paints the ring into the
     * new rainbow bitmap.
     */
    boolean isFirstRun = true;
    Paint mFillPaint, mStrokePaint, mAhaPaint;
    IBApplication ibApplication;
    Animation anim;
    Context mContext;
    int breathPacerInterval;
    CoherenceThreshold coherenceThreshold;
    /**
     * Fade for the flash overlay; anim is the separate breathing scale animation.
     */
    private ValueAnimator animation;


    /**
     * The hosting context must be a BaseActivity, since its shared preferences supply the breath
     * interval, stored in ms, and the challenge level that selects the coherence thresholds.
     */
    public IBMandala(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        ibApplication = (IBApplication) mContext.getApplicationContext();
        // onAttachedToWindow checks contains() before adding, so this view is listed once.
        ibApplication.ibSensorDataListeners.add(this);
        SessionPreference sessionPreference = SessionPreference.getInstance();
        sessionPreference = sessionPreference.readPreference(((BaseActivity) mContext)
                .getSharedPreference());
        breathPacerInterval = sessionPreference.breathPacerIntervalSeconds * 1000;
        coherenceThreshold = CommonUtils.getThreshold(sessionPreference.challengeLevel);
        init();

        // Each flash restarts this animator, which walks the overlay alpha from 120 to 0 over 3000
        // ms.
        animation = ValueAnimator.ofFloat(120f, 0f).setDuration(3000);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                aha_alpha = (float) animation.getAnimatedValue();
                mAhaPaint.setAlpha((int) aha_alpha);

                // The alpha still advances while the view is hidden, so on return the overlay
                // shows its current fade level.
                if (isShown()) {
                    invalidate();
                }
            }
        });
    }

    private void init() {
        // Bitmaps are square with side h + TICK_HEIGHT, matching the measured size, so the ring
        // drawn at their centre is centred in the view; fresh canvases also start with no
        // rotation.
        mBitmapRainbow = Bitmap.createBitmap((int) (h + TICK_HEIGHT), (int) (h + TICK_HEIGHT), Bitmap.Config.ARGB_8888);
        mCanvasRainbow = new Canvas(mBitmapRainbow);
        mBitmapAha = Bitmap.createBitmap((int) (h + TICK_HEIGHT), (int) (h + TICK_HEIGHT), Bitmap.Config.ARGB_8888);
        mCanvasAha = new Canvas(mBitmapAha);

        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint.setStyle(Paint.Style.FILL);
        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(2 * density);

        // Only its alpha changes; onDraw uses it to blend the whole overlay bitmap at the current
        // fade level.
        mAhaPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isFirstRun) {
            // Base radius less 60% of TICK_HEIGHT, forced even. Example: w = 615 gives TICK_HEIGHT
            // 33.825 and radius 129, so 129 − 20.295 = 108.705, truncated to 108.
            int iRadius = (int) (radius * scaleValue - TICK_HEIGHT * .6);

            if (iRadius % 2 != 0) {
                iRadius -= 1;
            }

            // Centre of the bitmap, (615 + 33) / 2 = 324 in the example above.
            drawRainbow((w + (int) TICK_HEIGHT) / 2, (h + (int) TICK_HEIGHT) / 2, iRadius, mCanvasRainbow);
            isFirstRun = false;
        }

        canvas.drawOval(new RectF(TICK_HEIGHT, TICK_HEIGHT, w, h), mOvalPaint);
        canvas.drawBitmap(mBitmapRainbow, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        // The overlay bitmap is blended only while the fade is running.
        if (aha_alpha > 0f) {
            canvas.drawBitmap(mBitmapAha, 0, 0, mAhaPaint);
        }
    }

    /**
     * Traces 36 petals around (cx, cy), first as translucent fills and then as faint outlines,
     * each turned 10° from the last.
     */
    void drawRainbow(int cx, int cy, int radius, Canvas canvas) {
        final float x = cx;  // x coordinate of center point
        final float y = cy; // y coordinate of center point

        // The loop subtracts 10° before each draw, so the first petal, in red, sits at 270°,
        // straight above the centre, and later ones step counter-clockwise; this rotation is not
        // undone afterwards.
        canvas.rotate(280f, x, y);

        // radius is kept even, so r2 is exactly half of it and the arcs of the two circles meet at
        // the lens tips.
        int r2 = (radius / 2);
        // Coordinates for first center circle
        double x2 = (cx + r2 + radius * Math.cos(0 * Math.PI));
        double y2 = (cy + radius * Math.sin(0 * Math.PI));

        // Coordinates for second center circle
        double x3 = x2 + r2 * Math.cos(0.5 * Math.PI);
        double y3 = y2 + r2 * Math.sin(0.5 * Math.PI);

        // Coordinates for third center circle
        double x4 = x2 + r2 * Math.cos(1.5 * Math.PI);
        double y4 = y2 + r2 * Math.sin(1.5 * Math.PI);

        // rf and rf2 are circles of the given radius centred r2 below and above (cx + 1.5·radius,
        // cy); the 30° to 150° arc of the upper circle and the 210° to 330° arc of the lower one
        // end at the circles' crossing points, forming a lens √3·radius long. With radius 108 it
        // spans about 68 to 256 px from the centre.
        RectF rf = new RectF((float) x3 - radius, (float) y3 - radius, (float) x3 + radius,
                (float) y3 + radius);
        RectF rf2 = new RectF((float) x4 - radius, (float) y4 - radius, (float) x4 + radius,
                (float) y4 + radius);
        final Path path = new Path();
        int counter = 0;

        while (counter < 36) { //36 ticks
            canvas.rotate(-10f, x, y);
            path.addArc(rf2, 30f, 120f);
            path.addArc(rf, 210f, 120f);
            mFillPaint.setColor(defaultColors[counter]);
            // setAlpha must follow setColor, which replaces the alpha with that of the colour; 102
            // of 255 is 40% opacity.
            mFillPaint.setAlpha(102);
            canvas.drawPath(path, mFillPaint);
            counter++;
        }

        counter = 0;

        // The first loop turned the canvas a full −360°, so this loop starts at the same angle and
        // outlines each petal in the same colour as its fill.
        while (counter < 36) { //36 ticks

            canvas.rotate(-10f, x, y);
            path.addArc(rf2, 30f, 120f);
            path.addArc(rf, 210f, 120f);
            mStrokePaint.setColor(defaultColors[counter]);
            mStrokePaint.setAlpha(46); //0.18= 46 in alpha
            canvas.drawPath(path, mStrokePaint);
            counter++;
        }
    }


    /**
     * Repaints the overlay bitmap with the same 36 petals as drawRainbow, all in aha_color, fills
     * at alpha 120 and outlines at 46; the layer's overall fade comes from mAhaPaint in onDraw.
     */
    private void drawAha(int cx, int cy, int radius, Canvas canvas) {
        final float x = cx;  // x coordinate of center point
        final float y = cy; // y coordinate of center point

        // mCanvasAha keeps its matrix between flashes, so each call leaves it turned a further 280
        // − 720 = −440°; that is a multiple of the 10° petal step, and with one colour for every
        // petal the overlay covers the same petal positions each time.
        canvas.rotate(280f, x, y);

        int r2 = (radius / 2);
        // Coordinates for first center circle
        double x2 = (cx + r2 + radius * Math.cos(0 * Math.PI));
        double y2 = (cy + radius * Math.sin(0 * Math.PI));

        // Coordinates for second center circle
        double x3 = x2 + r2 * Math.cos(0.5 * Math.PI);
        double y3 = y2 + r2 * Math.sin(0.5 * Math.PI);

        // Coordinates for third center circle
        double x4 = x2 + r2 * Math.cos(1.5 * Math.PI);
        double y4 = y2 + r2 * Math.sin(1.5 * Math.PI);

        RectF rf = new RectF((float) x3 - radius, (float) y3 - radius, (float) x3 + radius,
                (float) y3 + radius);
        RectF rf2 = new RectF((float) x4 - radius, (float) y4 - radius, (float) x4 + radius,
                (float) y4 + radius);
        final Path path = new Path();
        Log.d("TEST", System.currentTimeMillis() / 1000 + "::" + aha_alpha);
        // Clear the previous overlay so only the current colour is shown.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int counter = 0;

        while (counter < 36) { //36 ticks
            canvas.rotate(-10f, x, y);
            path.addArc(rf2, 30f, 120f);
            path.addArc(rf, 210f, 120f);
            mFillPaint.setColor(aha_color);
            mFillPaint.setAlpha(120);
            canvas.drawPath(path, mFillPaint);
            counter++;
        }

        counter = 0;

        while (counter < 36) { //36 ticks

            canvas.rotate(-10f, x, y);
            path.addArc(rf2, 30f, 120f);
            path.addArc(rf, 210f, 120f);
            mStrokePaint.setColor(aha_color);
            mStrokePaint.setAlpha(46); //0.18= 46 in alpha
            canvas.drawPath(path, mStrokePaint);
            counter++;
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

        // Restores the breathing animation after a reattach while a session is initiated or
        // running.
        if (sessionState == UserPrefDefinitions.SessionState.INITIATED ||
                sessionState == UserPrefDefinitions.SessionState.RUNNING) {
            this.setAnimation(anim);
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Side of the square: 57% of the width when width ≤ height, else 37%, or 25% when
        // BaseActivity.isChromebook is set, never below defaultSize. Example at density 2: 1080 px
        // wide in portrait gives 615, and the measured size adds 33 for 648 × 648.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (width > MeasureSpec.getSize(heightMeasureSpec)) { //Portrait width 57%, landscape 37%

            w = (int) (width * (BaseActivity.isChromebook ? 0.25f : 0.37f));
        } else {
            w = (int) (width * 0.57f);
        }

        if (w < defaultSize) {
            w = defaultSize;
        }

        h = w;
        TICK_HEIGHT = w * .055f; // height of each tick * 2
        radius = (int) (w * .21f);
        // Rebuilds the bitmaps at the new size and flags onDraw to repaint the ring.
        init();
        isFirstRun = true;
        setMeasuredDimension(w + (int) TICK_HEIGHT, h + (int) TICK_HEIGHT);
    }

    @Override
    public void onDataReceived(Point point, IBI ibi) {
        Score score = point.score();

        // Only scored samples count. At or below mediumThreshold is red, which paints nothing but
        // records the band; above it up to highThreshold is blue; above highThreshold is green.
        // The sequence green, green, red, green flashes on the first and last green, since red
        // resets last_aha_color.
        if (score.result) {
            if (score.coherenceScore <= coherenceThreshold.mediumThreshold) {
                flashRed();
            } else if (score.coherenceScore > coherenceThreshold.mediumThreshold && score
                    .coherenceScore <= coherenceThreshold.highThreshold) {
                flashBlue();
            } else if (score.coherenceScore > coherenceThreshold.highThreshold) {
                flashGreen();
            }
        }
    }

    private void flashGreen() {
        // Alpha goes back to 120 before the repaint, so a flash always starts at full overlay
        // strength.
        if (last_aha_color != aha_green) {
            aha_color = aha_green;
            aha_alpha = 120;
            mAhaPaint.setAlpha((int) aha_alpha);

            int iRadius = (int) (radius * scaleValue - TICK_HEIGHT * .6);

            if (iRadius % 2 != 0) {
                iRadius -= 1;
            }

            drawAha((w + (int) TICK_HEIGHT) / 2, (h + (int) TICK_HEIGHT) / 2,
                    iRadius, mCanvasAha);
            animation.start();
        }

        last_aha_color = aha_green;
    }

    private void flashBlue() {
        // Same steps as flashGreen with the blue colour; a change from green to blue repaints the
        // overlay and restarts the fade.
        if (last_aha_color != aha_blue) {
            aha_color = aha_blue;
            aha_alpha = 120;
            mAhaPaint.setAlpha((int) aha_alpha);

            int iRadius = (int) (radius * scaleValue - TICK_HEIGHT * .6);

            if (iRadius % 2 != 0) {
                iRadius -= 1;
            }

            drawAha((w + (int) TICK_HEIGHT) / 2, (h + (int) TICK_HEIGHT) / 2,
                    iRadius, mCanvasAha);
            animation.start();
        }

        last_aha_color = aha_blue;
    }

    /**
     * Records the red band without painting, so the next blue or green sample counts as a change
     * and flashes.
     */
    private void flashRed() {
        last_aha_color = aha_red;
    }

    @Override
    public void onStateChange(UserPrefDefinitions.SessionState state) {
        // Reloads the preferences at each session start, so a session uses the interval and
        // thresholds saved at that point rather than at construction.
        if (state == UserPrefDefinitions.SessionState.INITIATED) {
            SessionPreference sessionPreference = SessionPreference.getInstance();
            sessionPreference = sessionPreference.readPreference(((BaseActivity) mContext)
                    .getSharedPreference());
            breathPacerInterval = sessionPreference.breathPacerIntervalSeconds * 1000;
            coherenceThreshold = CommonUtils.getThreshold(sessionPreference.challengeLevel);
            startAnim();
        } else if (state == UserPrefDefinitions.SessionState.STOPPED) {
            stopAnim();
        }
    }

    private void startAnim() {
        // Scales to 79.76% about the view's centre and back, each leg taking (interval − 2000) / 2
        // ms: a 10 s interval gives 4000 ms down and 4000 ms up.
        anim = new ScaleAnimation(1f, 0.7976f, 1f, 0.7976f, Animation
                .RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration((breathPacerInterval - 2000) / 2);
        anim.setRepeatCount(Animation.INFINITE); // Repeat animation indefinitely
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatMode(Animation.REVERSE);
        anim.setStartTime(1000);
        // Holds the view at full size for 1000 ms before scaling begins.
        anim.setStartOffset(1000);
        startAnimation(anim);
    }

    private void stopAnim() {
        // Removes the scale so the view returns to full size; postInvalidate may be called from a
        // thread other than the UI thread.
        clearAnimation();
        postInvalidate();
    }
}
