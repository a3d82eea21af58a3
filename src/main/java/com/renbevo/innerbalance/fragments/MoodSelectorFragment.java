/*
 * Dialog with a wheel of eight moods, where tapping a segment records its mood, fills in the info
 * text and rotates an arrow to that segment's centre. A "DEFAULT_MOOD" argument can preselect a
 * mood in `onStart` if nothing is chosen yet. Done dismisses the dialog, and flags in
 * `MoodSelectionPreference` decide what follows, such as starting a session. On dismiss, the
 * chosen mood and the static `popupAfterSession` flag are delivered to the target fragment's
 * `onActivityResult`. A static instance is shared through `getInstance` and `getNewInstance` and
 * cleared in `onDestroy`.
 */
package com.renbevo.innerbalance.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.utils.MoodSelectionPreference;

import java.util.Arrays;

public class MoodSelectorFragment extends AppCompatDialogFragment implements View.OnClickListener {
    public final static int MOOD_SELECTOR_REQUEST_CODE = 1;
    private static MoodSelectorFragment moodSelectorFragment;

    /**
     * Indexes 0 to 7 line up with the rows of `moodHelperIds` and with `anglesInDegree`. Index 8,
     * "NoMood", has no segment and means nothing is chosen.
     */
    String[] moodValues = new String[]{"Excited", "Happy", "Peaceful", "Content", "Sad", "Bored", "Anxious", "Angry", "NoMood"};



    /**
     * Each row holds a segment view id and its mood's display string. The row index is stored as
     * that view's tag.
     */
    int[][] moodHelperIds = new int[][]{{R.id.view0, R.string.Excited},
            {R.id.view1, R.string.Happy},
            {R.id.view2, R.string.Peaceful},
            {R.id.view3, R.string.Content},
            {R.id.view4, R.string.Sad},
            {R.id.view5, R.string.Bored},
            {R.id.view6, R.string.Anxious},
            {R.id.view7, R.string.Angry}
    };

    // Arrow angle pointing at the middle of each mood segment
    float[] anglesInDegree=new float[]{
            22.499996f,
            67.499985f,
            112.49998f,
            157.49997f,
            202.50002f,
            247.5f,
            292.5f,
            337.5f};

    String current = moodValues[8];
    /**
     * Angle where the arrow last stopped; each rotation starts from it.
     */
    float currentAngle = 0;
    TextView txtInfo;
    ImageView imgMoodArrow;
    /**
     * Text holding a "%@" marker that is replaced with the chosen mood's display name.
     */
    String strInfo;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The retained instance survives configuration changes, which keeps `current` and
        // `currentAngle`.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_mood_selector, container, false);
        strInfo = getString(R.string.Done_to_confirm);

        for (int index = 0; index < moodHelperIds.length; index++) {
            View v = view.findViewById(moodHelperIds[index][0]);
            v.setOnClickListener(this);
            v.setTag(index);
        }

        txtInfo = (TextView) view.findViewById(R.id.txtInfo);
        imgMoodArrow = (ImageView) view.findViewById(R.id.imgMoodArrow);


        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoodSelectionPreference moodSelectionPreference = MoodSelectionPreference.getInstance().readPreference(( (BaseActivity) getActivity()).getSharedPreference());

                // The flags are checked in this order and the first true one decides the
                // follow-up. Every branch dismisses the dialog.
                if (moodSelectionPreference.shownBeforeSession) {
                    getDialog().dismiss();

                    // The static flag is cleared before the session starts, so a later Done does
                    // not start a second one.
                    if (SessionFragment.isMoodSelector) {
                        SessionFragment.isMoodSelector = false;
                        ((BaseActivity) getActivity()).startSession();
                    }
                } else if (moodSelectionPreference.shownAfterSession) {
                    getDialog().dismiss();
                    // Read in `onDismiss` and passed to the target as "POPUP_MESSAGE".
                    popupAfterSession = true;
                } else if (moodSelectionPreference.shownOnNewJournalEntry) {
                    getDialog().dismiss();
                } else {
                    getDialog().dismiss();
                }
            }
        });


        // Each new view starts with no mood, which lets `onStart` apply the default.
        current = moodValues[8];
        return view;

    }

    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        // The default applies only while no mood is chosen. For example, "Sad" gives index 4, and
        // the arrow turns to 202.5 degrees. Unknown names give -1 and are ignored, as is index 8,
        // which has no angle.
        if(args!=null && moodValues[8].equals(current)) {
            int index = Arrays.asList(moodValues).indexOf(args.getString("DEFAULT_MOOD"));
            if(index >= 0 && index != 8) {
                current = moodValues[index];
                txtInfo.setText(strInfo.replace("%@", getString(moodHelperIds[index][1])));
                rotateArrow(currentAngle, anglesInDegree[index]);
            }
        }
    }

    private void rotateArrow(float fromDegrees, float angle) {

        // Pivots on the arrow's centre; fill-after keeps it at the end angle once the 500 ms run
        // is over.
        RotateAnimation rotate = new RotateAnimation(fromDegrees, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        rotate.setRepeatCount(0);
        rotate.setFillBefore(true);
        rotate.setFillAfter(true);
        // Updated before the animation ends, so a tap during a rotation starts the next one from
        // this target angle.
        currentAngle = angle;
        imgMoodArrow.startAnimation(rotate);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SlideUpDownAnimation;
    }

    @Override
    public void onClick(View view) {

        // The tag is the row index set in `onCreateView`.
        int index = (Integer) view.getTag();
        txtInfo.setText(strInfo.replace("%@", getString(moodHelperIds[index][1])));
        current = moodValues[index];
        rotateArrow(currentAngle, anglesInDegree[index]);
    }

    public void show(FragmentManager manager, String tag) {

    }

    public static boolean popupAfterSession = false;

    /**
     * Returns the shared instance and creates it on first use. Otherwise it logs that one exists.
     */
    public static MoodSelectorFragment getInstance() {
        try {
            if (moodSelectorFragment == null) {
                moodSelectorFragment = new MoodSelectorFragment();
            } else {
                Log.d("", "Instance alread exists");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return moodSelectorFragment;
    }

    /**
     * Always replaces the shared reference with a new fragment.
     */
    public static MoodSelectorFragment getNewInstance() {
        try {
            moodSelectorFragment = new MoodSelectorFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moodSelectorFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Without a target fragment, the dialog is only dismissed. Otherwise the result goes out
        // with `RESULT_OK` before the dismissal completes.
        Fragment fragment = this.getTargetFragment();
        if (fragment == null) {
            super.onDismiss(dialog);
            return;
        }
        Intent data = new Intent();
        data.putExtra("SELECTED_MOOD", current);
        data.putExtra("POPUP_MESSAGE", popupAfterSession);
        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes the next `getInstance` build a new fragment.
        moodSelectorFragment = null;
    }
}
