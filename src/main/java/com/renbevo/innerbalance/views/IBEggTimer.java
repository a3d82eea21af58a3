/*
 * Draws a ring of 36 arcs that summarizes recent coherence scores as colored runs. Each scored
 * sensor point is classed red, blue or green against thresholds taken from the session's challenge
 * level. The class is appended to recentColors, a sliding history of class codes. updateTicks then
 * recounts that history and rebuilds colors so that equal classes sit together in one run, and
 * onDraw strokes one arc per entry of colors. A session reaching INITIATED clears the history and
 * rereads the thresholds.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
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

/**
 * this class group together Red,Green,Blue together although they came in as Off,Off,Red,Off,Off,Blue,Off,Off,Blue...
 */

public class IBEggTimer extends View implements IBSensorDataListener {
    final String TAG = "IBEggTimer";
    final float density;
    /**
     * COLOR_OFF and COLOR_GRAY are both black at 40% alpha (40 * 255 / 100 = 102), so calibrating
     * and off arcs look the same.
     */
    final int COLOR_OFF = Color.argb(40 * 255 / 100, 0, 0, 0);
    final int COLOR_GRAY = Color.argb(40 * 255 / 100, 0, 0, 0);
    final int COLOR_RED = Color.rgb(250, 37, 69);
    final int COLOR_GREEN = Color.rgb(90, 191, 31);
    final int COLOR_BLUE = Color.rgb(48, 122, 224);
    /**
     * Each of the 36 ticks takes 8 degrees of arc plus a 2 degree gap (TICK_ANGLE + angleDelta),
     * and together they fill exactly 360 degrees.
     */
    final int NUMBER_OF_TICKS = 36;
    final int MILLISECONDS_PER_TICK = 5000; //  times 36 is 3 minutes
    long lastTickTime = 0;


    /**
     * colors holds one ARGB value per arc, in drawing order. recentColors holds RECENT_* class
     * codes in arrival order, and updateTicks rebuilds colors from it.
     */
    int[] colors = new int[NUMBER_OF_TICKS];
    int[] recentColors = new int[NUMBER_OF_TICKS];

    int defaultSize;
    int height;
    int width;
    float TICK_HEIGHT;
    float angleDelta = 2f;
    float TICK_ANGLE = 8f;
    /**
     * angle is the start of the next arc in degrees. onDraw advances it by 10 per tick and 360 per
     * frame, so angle % 360 is back at 265 when each frame starts.
     */
    float angle = 265f;

    final boolean GROUP_TOGETHER = true;


    /**
     * updateTicks recomputes these counts from scratch. bumpRecentUp also uses offCount to shorten
     * the usable history.
     */
    int redCount;
    int blueCount;
    int greenCount;
    int offCount;

    int calibratingCount;

    int totalTicks;


    private final Paint mOvalPaint;
    private final Paint mArcPaint;

    /**
     * These are the codes stored in recentColors. RECENT_NONE marks an empty slot, which
     * updateTicks neither counts nor paints.
     */
    final int RECENT_NONE = -1;
    final int RECENT_RED = 0;
    final int RECENT_BLUE = 1;
    final int RECENT_GREEN = 2;
    final int RECENT_OFFCOLOR = 3;
    final int RECENT_CALIBRATING = 4;  // no colors yet

    /**
     * idxRecent is the slot the newest entry went into. It starts at RECENT_NONE (-1), so the
     * first bump yields slot 0.
     */
    int idxRecent;
    int count;

    double lastTime;
    int lastIndex;
    int lastRecentColor;
    private int challengeLevel;
    private CoherenceThreshold coherenceThreshold;

    /**
     * isFirstColor stays true until the first scored color arrives. That color then overwrites
     * every calibrating entry.
     */
    boolean isFirstColor;

    public IBEggTimer(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // 240 dp, converted to pixels, is both the starting size and the minimum width used in
        // onMeasure.
        density = getResources().getDisplayMetrics().density;
        defaultSize = (int) (240 * density);
        height = defaultSize;
        width = defaultSize;


        // The stroke width is 5.5% of the diameter, and onMeasure recomputes it whenever the size
        // changes.
        TICK_HEIGHT = height * 0.055f;

        mArcPaint = new Paint() {
            {
                setDither(true);
                setStyle(Paint.Style.STROKE);
                setColor(COLOR_OFF);
                setStrokeWidth(TICK_HEIGHT);
                setAntiAlias(true);
            }
        };


        mOvalPaint = new Paint() {
            {
                setStyle(Paint.Style.FILL);
                setColor(Color.TRANSPARENT);
            }
        };

        // The history is cleared here, so the ring starts with every arc off.
        init();

        SessionPreference sessionPreference;
        // The context must be a BaseActivity, or this cast throws. The challenge level selects the
        // thresholds that onDataReceived compares scores against.
        sessionPreference = SessionPreference.getInstance().readPreference(((BaseActivity) context).getSharedPreference());

        challengeLevel = sessionPreference.challengeLevel;
        coherenceThreshold = CommonUtils.getThreshold(challengeLevel);
        ((IBApplication) context.getApplicationContext()).ibSensorDataListeners.add(this);
    }

    private void init() {
        reset();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IBApplication app = (IBApplication) getContext().getApplicationContext();
        // The contains check prevents a second registration, because the constructor has already
        // added this view and the view can be attached again after a detach.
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
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        // The oval is inset by TICK_HEIGHT at left and top and reaches width and height at right
        // and bottom. onMeasure adds TICK_HEIGHT to the measured size so the stroke, which is
        // centred on the oval's edge, fits inside the view.
        final RectF bounds = new RectF(TICK_HEIGHT, TICK_HEIGHT, width, height);
        c.drawOval(bounds, mOvalPaint);

        for (int idx = 0; idx < NUMBER_OF_TICKS; idx++) {
            mArcPaint.setColor(colors[idx]);
            // Arc idx uses colors[idx] and sweeps TICK_ANGLE degrees. It is not closed through the
            // centre because useCenter is false.
            c.drawArc(bounds, angle % 360, TICK_ANGLE, false, mArcPaint);
            angle = angle + angleDelta + TICK_ANGLE;
        }
    }


    private void reset() {
        isFirstColor = true;
        lastRecentColor = RECENT_NONE;
        for (int i = 0; i < NUMBER_OF_TICKS; i++) {
            colors[i] = COLOR_OFF;
            recentColors[i] = RECENT_NONE;
        }

        lastIndex = 0;
        totalTicks = 0;
        Log.i(TAG, "totalticks goes to 0");
        redCount = 0;
        blueCount = 0;
        greenCount = 0;
        offCount = 0;
        updateTicks();
        idxRecent = RECENT_NONE;
        count = 0;
    }


    private void updateTicks() {
        int iTickOffset = 0;
        // Once the history has wrapped, painting starts at totalTicks % 36, so the runs rotate
        // around the ring; for example, totalTicks 37 gives offset 1. Whenever the offset is 1,
        // one off entry is added, and addOffColor sees offCount from the previous recount, because
        // the counts are reset only below.
        if (totalTicks >= NUMBER_OF_TICKS) {
            iTickOffset = totalTicks % NUMBER_OF_TICKS;
            if (iTickOffset == 1) {
                addOffColor();
            }
        }

        Log.i(TAG, "totalTicks = " + totalTicks + " offCount = " + offCount + "  iTickOffset = " + iTickOffset);

        redCount = 0;
        blueCount = 0;
        greenCount = 0;
        offCount = 0;
        calibratingCount = 0;

        // Every slot is recounted on each call, so the counts include calibrating entries that
        // have been recolored and history that has shifted.
        for (int i = 0; i < NUMBER_OF_TICKS; i++) {
            if (recentColors[i] == RECENT_RED) {
                redCount++;
            } else if (recentColors[i] == RECENT_BLUE) {
                blueCount++;
            } else if (recentColors[i] == RECENT_GREEN) {
                greenCount++;
            } else if (recentColors[i] == RECENT_OFFCOLOR) {
                offCount++;
            } else if (recentColors[i] == RECENT_CALIBRATING) {
                calibratingCount++;
            }
        }


        // paint the ticks grouped by color, starting at the current tick offset
        for (int ii = 0; ii < calibratingCount; ii++) {
            colors[(ii + iTickOffset) % NUMBER_OF_TICKS] = COLOR_GRAY;
        }

        for (int ii = calibratingCount; ii < calibratingCount + redCount; ii++) {
            colors[(ii + iTickOffset) % NUMBER_OF_TICKS] = COLOR_RED;
        }

        for (int ii = calibratingCount + redCount; ii <
                calibratingCount + redCount + blueCount; ii++) {
            colors[(ii + iTickOffset) % NUMBER_OF_TICKS] = COLOR_BLUE;
        }

        for (int ii = calibratingCount + redCount + blueCount; ii < calibratingCount + redCount + blueCount + greenCount; ii++) {
            colors[(ii + iTickOffset) % NUMBER_OF_TICKS] = COLOR_GREEN;
        }

        for (int ii = calibratingCount + redCount + blueCount + greenCount; ii < calibratingCount + redCount + blueCount + greenCount + offCount; ii++) {
            colors[(ii + iTickOffset) % NUMBER_OF_TICKS] = COLOR_OFF;
        }

    }


    private void bumpRecentUp() {
        idxRecent++;

        // if the recent array is full, slide every thing up one.
        if (idxRecent >= NUMBER_OF_TICKS - 1 - offCount) {
            idxRecent = NUMBER_OF_TICKS - 1 - offCount;
            for (int i = 0; i < idxRecent; i++) {
                recentColors[i] = recentColors[i + 1];
            }
        }
    }


    /**
     * Adds a calibrating entry, counts it as a tick and repaints. The first scored color later
     * recolors all calibrating entries through replaceCalibratingWithColorIndex.
     */
    private void addCalibrating() {
        Log.i(TAG, "CALIBRATING COLOR - ");

        bumpRecentUp();
        totalTicks++;
        Log.i(TAG, "totalTicks = " + totalTicks);
        Log.i(TAG, "addCalibrating idx=" + idxRecent);
        recentColors[idxRecent] = RECENT_CALIBRATING;

        updateTicks();
    }


    // go change all calibrating items
    private void replaceCalibratingWithColorIndex(int newColorIndex) {
        for (int i = 0; i < NUMBER_OF_TICKS; i++) {
            if (recentColors[i] == RECENT_CALIBRATING)
                recentColors[i] = newColorIndex;
        }
    }


    /**
     * addRed, addBlue and addGreen all follow the same order: recolor calibrating entries if this
     * is the first color, bump the index, count the tick, store the class, then repaint.
     * GROUP_TOGETHER is the constant true, so the body always runs.
     */
    private void addRed() {
        if (GROUP_TOGETHER) {
            if (isFirstColor) {
                replaceCalibratingWithColorIndex(RECENT_RED);
                isFirstColor = false;
            }

            bumpRecentUp();
            totalTicks++;
            Log.i(TAG, "totalTicks = " + totalTicks);

            Log.i(TAG, "addRed idx=" + idxRecent);
            recentColors[idxRecent] = RECENT_RED;
            updateTicks();
        }
    }


    private void addBlue() {
        if (GROUP_TOGETHER) {
            if (isFirstColor) {
                replaceCalibratingWithColorIndex(RECENT_BLUE);
                isFirstColor = false;
            }

            bumpRecentUp();
            totalTicks++;

            Log.i(TAG, "addBlue idx=" + idxRecent);
            recentColors[idxRecent] = RECENT_BLUE;
            updateTicks();
        }
    }


    private void addGreen() {
        if (GROUP_TOGETHER) {
            if (isFirstColor) {
                replaceCalibratingWithColorIndex(RECENT_GREEN);
                isFirstColor = false;
            }

            bumpRecentUp();
            totalTicks++;
            Log.i(TAG, "totalTicks " + totalTicks);
            Log.i(TAG, "addGreen idx=" + idxRecent);
            recentColors[idxRecent] = RECENT_GREEN;
            updateTicks();
        }

    }


    private void addOffColor() {
        // At most nine off entries are inserted, going by the count from the last updateTicks.
        // Unlike the add methods, this method neither counts a tick nor repaints, because its
        // caller updateTicks recounts and repaints straight after.
        if (offCount == 9) {
            return;
        }

        bumpRecentUp();
        Log.i(TAG, "addOffColor idx=" + idxRecent);

        recentColors[idxRecent] = RECENT_OFFCOLOR;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);//screenwidth
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);//screenheight

        // In landscape the ring takes 25% of the measured width on a Chromebook and 37% otherwise.
        // In portrait it takes 57%, so a width of 1080 px gives 615 px.
        if (widthSize > heightSize) {
            // landscape
            width = (int) ((widthSize) * (BaseActivity.isChromebook ? 0.25f : 0.37f));
        } else {
            width = (int) ((widthSize) * 0.57f);
        }

        if (width < defaultSize)
            width = defaultSize;

        // The ring is square. At width 615 the stroke is 615 * 0.055 ≈ 33.8 px, and the measured
        // size is 648 by 648 after the int cast truncates 33.8 to 33.
        height = width;
        TICK_HEIGHT = height * 0.055f;
        mArcPaint.setStrokeWidth(TICK_HEIGHT);

        setMeasuredDimension(width + (int) (TICK_HEIGHT), height + (int) (TICK_HEIGHT));
    }


    @Override
    public void onStateChange(UserPrefDefinitions.SessionState newState) {
        // Only INITIATED is handled. Rereading the preference makes a changed challenge level
        // apply to the new session. postInvalidate may be called from any thread.
        if (newState == UserPrefDefinitions.SessionState.INITIATED) {
            SessionPreference sessionPreference;
            sessionPreference = SessionPreference.getInstance().readPreference(((BaseActivity) getContext()).getSharedPreference());

            challengeLevel = sessionPreference.challengeLevel;
            coherenceThreshold = CommonUtils.getThreshold(challengeLevel);

            reset();
            postInvalidate();
        }
    }


    @Override
    public void onDataReceived(Point point, IBI ibi) {
        Score scoreData = point.score();
        // Points whose result is false are ignored. A score at or below mediumThreshold is red, a
        // score above it up to highThreshold is blue, and a score above highThreshold is green;
        // with thresholds of 1.0 and 3.0, for example, a score of 2.0 is blue.
        if (scoreData.result == true) {
            if (scoreData.coherenceScore <= coherenceThreshold.mediumThreshold) {
                addRed();
            } else if (scoreData.coherenceScore > coherenceThreshold.mediumThreshold && scoreData.coherenceScore <= coherenceThreshold.highThreshold) {
                addBlue();
            } else if (scoreData.coherenceScore > coherenceThreshold.highThreshold) {
                addGreen();
            }
            postInvalidate();
        }

    }
}
