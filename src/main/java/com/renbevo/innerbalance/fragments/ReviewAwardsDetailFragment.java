/*
 * Dialog that shows one award's image and description. It looks the award up on the active user by
 * the long "ID" argument and takes the image from `AwardsAdapter.imageDrawables`. Back dismisses
 * it.
 */
package com.renbevo.innerbalance.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.adapters.AwardsAdapter;
import com.renbevo.innerbalance.models.Award;
import com.renbevo.innerbalance.views.IBTextView;

public class ReviewAwardsDetailFragment extends DialogFragment {
    private final static String TAG = "ReviewAwardsDetailFragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IBApplication ibApplication = (IBApplication) getActivity().getApplication();
        View rootView = inflater.inflate(R.layout.fragment_review_detail_awards, container, false);

        long awardId = getArguments().getLong("ID");
        // Award ids start at 1 and images at index 0, so ID 3 uses `imageDrawables[2]`.
        int awardImageId = (int) awardId - 1;

        rootView.findViewById(R.id.vgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        Award award = ibApplication.user.getAward(awardId);

        // If the user has no such award, the image and description keep their layout defaults.
        if (award != null) {
            ((ImageView) rootView.findViewById(R.id.award_detail_image)).setImageResource(AwardsAdapter.imageDrawables[awardImageId]);
            ((IBTextView) rootView.findViewById(R.id.award_detail_description)).setText(award.awardDesc);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }
}
