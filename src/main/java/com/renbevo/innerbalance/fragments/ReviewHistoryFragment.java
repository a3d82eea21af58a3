/*
 * Hosts the review history screen. It puts the session list into one container and, on tablets
 * only, a session report into a second container. It then lets any code swap child fragments into
 * those panes through a static method. The static field holds the instance built most recently,
 * and replaceFragment uses that instance's child fragment manager. While this fragment is resumed,
 * it takes over the shared help button in MainActivity and opens the review history help dialog
 * when the button is clicked.
 */
package com.renbevo.innerbalance.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;

public class ReviewHistoryFragment extends Fragment implements View.OnClickListener{
    View rootView;
    public static FragmentManager fragmentManager;
    private static ReviewHistoryFragment reviewHistoryFragment;

    /**
     * Every construction, including the one in getNewInstance, makes the new object the one that
     * getInstance and replaceFragment use. Retaining the instance keeps fields such as rootView
     * alive when the activity is recreated.
     */
    public ReviewHistoryFragment() {
        setRetainInstance(true);
        if (reviewHistoryFragment == null || reviewHistoryFragment != this)
            reviewHistoryFragment = this;
    }

    public static ReviewHistoryFragment getNewInstance() {
        reviewHistoryFragment = new ReviewHistoryFragment();
        return reviewHistoryFragment;
    }

    public static ReviewHistoryFragment getInstance() {
        if (reviewHistoryFragment == null)
            reviewHistoryFragment = new ReviewHistoryFragment();
        return reviewHistoryFragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A retained instance keeps the view it inflated, so a later call detaches that view from
        // its old parent and returns it. The child fragments below are therefore added only on the
        // first inflate.
        if (rootView != null) {
            container.removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_review_history, container, false);
        FragmentTransaction fragmentTransaction ;
        fragmentManager = getChildFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.vgReviewHistoryTitle, ReviewHistoryListFragment.getNewInstance());
        fragmentTransaction.commit();
        // Put session report fragment in tablet mode
        if(!BaseActivity.isPhone()) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.vgReviewHistoryItems, SessionReportFragment.getNewInstance());
            rootView.findViewById(R.id.vgReviewHistoryItems).setVisibility(View.VISIBLE);
            fragmentTransaction.commit();
        }
        return rootView;
    }

    /**
     * On a phone, the list pane itself is replaced and the change goes on the back stack, so Back
     * returns to the list. On a tablet, only the report pane changes and no back stack entry is
     * made.
     */
    public static void replaceFragment(Fragment fragment){
        FragmentTransaction fragmentTransaction = getInstance().getChildFragmentManager().beginTransaction();
        if(BaseActivity.isPhone()) {
            fragmentTransaction.replace(R.id.vgReviewHistoryTitle, fragment);
            fragmentTransaction.addToBackStack(null);
        } else
            fragmentTransaction.replace(R.id.vgReviewHistoryItems, fragment);

        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity.helpButton is shared between screens, so each resume sets it up again and
        // points its click listener at this fragment.
        MainActivity.helpButton.setVisibility(View.VISIBLE);
        MainActivity.helpButton.setEnabled(true);
        MainActivity.helpButton.setImageResource(R.drawable.icn_help_active);
        MainActivity.helpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.helpButton:
                Fragment newFragment = new HelpSessionFragment();
                Bundle bundle = new Bundle();
                bundle.putString("HELP", "REVIEW_HISTORY");
                newFragment.setArguments(bundle);
                ((HelpSessionFragment)newFragment).setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogCustomTheme);
                ((HelpSessionFragment)newFragment).show(getActivity().getSupportFragmentManager(), "REVIEW");
                break;
        }
    }
}
