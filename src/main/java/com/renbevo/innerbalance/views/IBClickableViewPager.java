/*
 * Adds tap reporting to a ViewPager: a confirmed single tap calls an optional listener with the
 * index of the current page. Every touch is fed to a GestureDetector through a touch listener that
 * returns false, so the pager still handles swipes itself.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class IBClickableViewPager extends ViewPager {

    private OnItemClickListener mOnItemClickListener;

    public IBClickableViewPager(Context context) {
        super(context);
        setup();
    }

    public IBClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Both constructors call this, so taps are detected however the pager is created.
     */
    private void setup() {
        // attach a gesture detector to this class
        final GestureDetector tapGestureDetector = new GestureDetector(getContext(), new TapGestureListener());
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                tapGestureDetector.onTouchEvent(motionEvent);
                // Returning false leaves the ViewPager's own touch handling, and with it paging,
                // unaffected.
                return false; // allow motionEvent to pass to next listener
            }
        });
    }

    /**
     * Passing null turns tap reporting off.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClick(getCurrentItem());

            return true;
        }
    }
}
