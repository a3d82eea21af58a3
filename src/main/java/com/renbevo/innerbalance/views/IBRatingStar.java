/*
 * This ImageView adds a custom active or inactive drawable state, so a state-list drawable can
 * pick the star image from it.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renbevo.innerbalance.R;

public class IBRatingStar extends ImageView {

    private static final int[] STATE_ACTIVE = {R.attr.state_active};
    private static final int[] STATE_INACTIVE = { R.attr.state_inactive };
    private boolean mIsActive = false;

    public IBRatingStar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots are reserved beyond what the caller asked for, enough for the one custom
        // state merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        // Exactly one of the two states is merged, so the drawable always sees either active or
        // inactive.
        if (mIsActive) {
            mergeDrawableStates(drawableState, STATE_ACTIVE);
        }
        else {
            mergeDrawableStates(drawableState, STATE_INACTIVE);
        }

        return drawableState;
    }

    public boolean isActive() {
        return mIsActive;
    }

    /**
     * mIsActive starts false, so a new star shows its inactive image until this is called.
     */
    public void setActiveState(boolean active) {
        this.mIsActive = active;

        // force calling onCreateDrawableState on the next draw
        // call!
        refreshDrawableState();
    }
}
