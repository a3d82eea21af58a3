/*
 * Robolectric test of the HRV chart in review mode: a stored session is loaded, the view is laid
 * out at 600 by 300, and drag sends it touch gestures whose effect is read from the x axis's
 * displayed range.
 */
package com.renbevo.innerbalance.views;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.NumberRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IBChartHRVTest {

    /**
     * One swipe at y 150, the middle of the 300-high view; the three events share down time t, so
     * the view sees them as one gesture, with move and up 50 ms apart.
     */
    private static void drag(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 150, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 150, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 150, 0));
    }

    /**
     * A stored session of 200 intervals (x 0..99500) opens at 0..60000; dragging pans x but stops
     * at the session's last and first points.
     */
    @Test
    public void reviewPansWithinTheSession() {
        IBChartHRV chart = new IBChartHRV(RuntimeEnvironment.getApplication(), null);
        DataAdapter<Double, Double> session = new DataAdapter<Double, Double>() {};
        for (int i = 0; i < 200; i++) {
            // Points sit 500 apart on x, so the last, i = 199, is at 99500.
            session.add(new DataPoint<>(i * 500.0, 60000.0 / (800 + i % 7 * 10)));
        }
        chart.enableGraphForReview(session);
        chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 600, 300);

        drag(chart, 550, 50);
        NumberRange x = (NumberRange) chart.getShinobiChart().getXAxis().getCurrentDisplayedRange();
        // The window keeps its 60000 width, so stopping at 99500 leaves a minimum of 99500 - 60000
        // = 39500.
        assertEquals(39500.0, x.getMinimum(), 0);
        assertEquals(99500.0, x.getMaximum(), 0);

        // Two drags back, so that together they pass the first point however far one drag moves
        // the window.
        drag(chart, 50, 550);
        drag(chart, 50, 550);
        x = (NumberRange) chart.getShinobiChart().getXAxis().getCurrentDisplayedRange();
        assertEquals(0.0, x.getMinimum(), 0);
        assertEquals(60000.0, x.getMaximum(), 0);
    }
}
