package com.renbevo.innerbalance.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.renbevo.hmbase.Elapsed;
import com.renbevo.hmbase.Point;
import com.renbevo.hmbase.RBG;
import com.renbevo.hmbase.Score;
import com.rentavan.charts.NumberRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IBChartCOTTest {

    /**
     * 40 scores arrive 5 apart on x (0..195), alternating 0.2 and 0.8, plus one unscored point
     * that must be skipped. The window has slid to 15..195, and the white line passes through each
     * score in it, scaled into that window and the 0..1.2 y range of challenge level 1, whose
     * coloured bands fill the plot area.
     */
    @Test
    public void liveScoresAreDrawnInTheSlidingWindow() {
        IBChartCOT chart = new IBChartCOT(RuntimeEnvironment.getApplication(), null);
        for (int i = 0; i < 40; i++) {
            chart.onDataReceived(new Point(new Elapsed(), new Score(RBG.Blue, 0, 0, i % 2 == 0 ? 0.2 : 0.8, 0, null)), null);
        }
        chart.onDataReceived(new Point(new Elapsed(), new Score()), null);
        NumberRange x = (NumberRange) chart.getShinobiChart().getXAxis().getCurrentDisplayedRange();
        assertEquals(15.0, x.getMinimum(), 0);
        assertEquals(195.0, x.getMaximum(), 0);

        int w = 600, h = 300;
        chart.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bm));

        // Plot edges: where the opaque bands end, walking out from the middle.
        int top = h / 2, bottom = h / 2;
        while (top > 0 && Color.alpha(bm.getPixel(w / 2, top - 1)) != 0) top--;
        while (bottom < h - 1 && Color.alpha(bm.getPixel(w / 2, bottom + 1)) != 0) bottom++;
        int left = w / 2, right = w / 2;
        while (left > 0 && Color.alpha(bm.getPixel(left - 1, top + 3)) != 0) left--;
        while (right < w - 1 && Color.alpha(bm.getPixel(right + 1, top + 3)) != 0) right++;
        assertTrue("plot area " + left + "," + top + "," + right + "," + bottom,
                right - left > w / 2 && bottom - top > h / 2);

        // Inner points (the edge ones sit under the border): x = 15 + 5k holds score i = 3 + k.
        for (int k = 1; k < 36; k++) {
            double score = (3 + k) % 2 == 0 ? 0.2 : 0.8;
            int col = Math.round(left + 5 * k / 180f * (right + 1 - left));
            float row = (float) (bottom + 1 - score / 1.2 * (bottom + 1 - top));
            boolean white = false;
            for (int r = Math.round(row) - 2; r <= Math.round(row) + 2; r++) {
                int c = bm.getPixel(col, r);
                white |= Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c))) >= 130;
            }
            assertTrue("no line at point " + k + " (" + col + "," + row + ")", white);
        }
    }
}
