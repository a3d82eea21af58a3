/*
 * Image button that exposes a custom play or stop drawable state, so a state-list drawable can
 * switch its image when setPlayState flips the flag.
 */
package com.renbevo.innerbalance.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.renbevo.innerbalance.R;

public class IBButtonPlay extends ImageButton {
    private static final int[] STATE_PLAY = {R.attr.state_play};
    private static final int[] STATE_STOP = {R.attr.state_stop};
    private boolean mIsPlaying = false;

    public IBButtonPlay(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Add the state_play attribute if button is playing,
        // otherwise add the state_stop attribute
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        // Two extra slots are reserved in the state array, though only one of the two states is
        // merged in.
        if (mIsPlaying) {
            mergeDrawableStates(drawableState, STATE_PLAY);
        } else {
            mergeDrawableStates(drawableState, STATE_STOP);
        }
        return drawableState;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void setPlayState(boolean isPlaying) {
        mIsPlaying = isPlaying;
        // Makes the view rebuild its drawable state through onCreateDrawableState, so the image
        // updates at once.
        refreshDrawableState();
    }
}
