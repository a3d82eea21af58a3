/*
 * Hosts the review screen as a tab bar of four child fragments: history, progress, awards and
 * goals. It also keeps the toolbar title and tab highlighting in step with the selected tab. Tabs
 * are built once per inflated view from two parallel arrays, and tab changes are routed back to
 * this fragment to retitle and recolour the tabs. Static fields expose the tab host, the fragment
 * manager and a shared instance to other classes, so their values always belong to the most
 * recently created view.
 */
package com.renbevo.innerbalance.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.MainActivity;
import com.renbevo.innerbalance.analytics.AnalyticsTracker;

public class ReviewFragment extends BaseFragment implements TabHost.OnTabChangeListener, View.OnClickListener {
    public static FragmentTabHost tabHost_review;
    /**
     * Indexed in step with tabIndicatorsReview, so both arrays must keep the same length and
     * order. Entry i of one describes the tab whose fragment is entry i of the other.
     */
    private final Class[] tabFragmentClassesReview = {ReviewHistoryFragment.class,
            ReviewProgressFragment.class, ReviewAwardsFragment.class, ReviewGoalsFragment.class};
    View rootView;
    /**
     * Each row holds a label string, an icon and a tag string. Only the icon and the tag are read.
     * The tag is a localized string that doubles as the toolbar title.
     */
    private final int[][] tabIndicatorsReview = new int[][]{
            {R.string.History, R.drawable.icn_review_history_selected, R.string.History},
            {R.string.Progress, R.drawable.icn_review_progress_selected, R.string.Progress},
            {R.string.Awards, R.drawable.icn_review_awards_selected, R.string.Awards},
            {R.string.Goals, R.drawable.icn_review_goals_selected, R.string.Goals}};
    private TextView txtTitle;
    /**
     * Stays false until the first tab change. Until then onResume leaves the toolbar title as it
     * is.
     */
    public static boolean isTabSelected;
    public static FragmentManager fragmentManager;

    ImageButton addButton;
    public static ReviewFragment reviewFragment;

    /**
     * Returns the shared instance and creates it lazily. getNewInstance below replaces it
     * unconditionally.
     */
    public static ReviewFragment getInstance() {
        if (reviewFragment == null)
            reviewFragment = new ReviewFragment();

        return reviewFragment;
    }

    public static ReviewFragment getNewInstance() {
        reviewFragment = new ReviewFragment();
        return reviewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // reCreateView forces a fresh inflation even when a view is cached. It is reset here so
        // that later calls reuse the new view.
        if (rootView != null && !reCreateView) {
            container.removeView(rootView);
            return rootView;
        }

        reCreateView = false;
        rootView = inflater.inflate(R.layout.fragment_review, container, false);
        fragmentManager = getFragmentManager();
        tabHost_review = rootView.findViewById(R.id.tabhost_review);

        Toolbar toolBar = ((Toolbar) getActivity().findViewById(R.id.toolBar));
        txtTitle = ((TextView) toolBar.findViewById(R.id.txtTitle));
        addButton = ((ImageButton) toolBar.findViewById(R.id.addJournal));

        initTabsReview();
        return rootView;
    }

    private void setTitle(String title) {
        txtTitle.setText(title);
    }

    private void initTabsReview() {

        // Tab content fragments are children of this fragment and are placed in tabcontent_review.
        tabHost_review.setup(getActivity(), getChildFragmentManager(), R.id.tabcontent_review);

        for (int i = 0; i < tabIndicatorsReview.length; i++) {
            // Uses the localized title as the tab tag, so onTabChanged can show tabId directly as
            // the title.
            tabHost_review.addTab(tabHost_review.newTabSpec(getResources().getString(tabIndicatorsReview[i][2]))
                            .setIndicator(getTabIndicatorReview(tabHost_review.getContext(), tabIndicatorsReview[i][1])),
                    tabFragmentClassesReview[i], null);
        }

        tabHost_review.setOnTabChangedListener(this);
        tabHost_review.setCurrentTab(0);
        // The first tab is highlighted by hand because the change listener does not run for the
        // initial selection here.
        tabHost_review.getTabWidget().getChildAt(tabHost_review.getCurrentTab()).setBackgroundResource(R.drawable.background_review_onclick);
    }

    private View getTabIndicatorReview(Context context, int icon) {

        View view = LayoutInflater.from(context).inflate(R.layout.view_tab_indicator_review, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView_review);
        imageView.setImageResource(icon);
        return view;
    }

    @Override
    public void onTabChanged(String tabId) {
        // tabId is the localized tag set in initTabsReview, so it is already the title to display.
        setTitle(tabId);

        // Every tab is reset to the plain background before the current one is highlighted, so
        // exactly one tab looks selected.
        for (int i = 0; i < tabHost_review.getTabWidget().getChildCount(); i++) {
            tabHost_review.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.background_review);
            tabHost_review.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.background_review));
        }
        tabHost_review.getTabWidget().getChildAt(tabHost_review.getCurrentTab()).setBackgroundResource(R.drawable.background_review_onclick);
        tabHost_review.getTabWidget().getChildAt(tabHost_review.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.background_review_onclick));


        isTabSelected = true;
    }

    /**
     * Shows the given fragment as a frameless dialog through the static fragmentManager. Only a
     * ReviewAwardsDetailFragment works here: any other type throws on the cast, and the exception
     * is caught and printed.
     */
    public static void replaceFragment(Fragment fragment) {

        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            ((ReviewAwardsDetailFragment)fragment).setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogCustomTheme);
            ((ReviewAwardsDetailFragment)fragment).show(fragmentManager, "Awards Review");
            fragmentTransaction.commit();
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        addButton.setVisibility(View.GONE);
        MainActivity.mToolbar.setVisibility(View.VISIBLE);
        // The title is restored from the current tab's tag only after a tab has been chosen at
        // least once.
        if (isTabSelected) setTitle(tabHost_review.getCurrentTabTag());

        if (MainActivity.batteryStatus.getVisibility() == View.VISIBLE) {
            MainActivity.batteryStatus.setVisibility(View.INVISIBLE);
        }

        ((BaseActivity) getActivity()).mFirebaseAnalytics.setCurrentScreen(getActivity(), "Review", null);
        // Marks review as the current analytics item and switches time tracking to it, so time
        // spent is attributed to this screen.
        AnalyticsTracker.getInstance().session_current_item = AnalyticsTracker.TrackerItem.REVIEW;
        AnalyticsTracker.getInstance().switch_time_tracker(AnalyticsTracker.TrackerItem.REVIEW);

        // Repeats the highlight pass because the tab widgets may have lost their backgrounds while
        // the fragment was paused.
        for (int i = 0; i < tabHost_review.getTabWidget().getChildCount(); i++) {
            tabHost_review.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.background_review));
        }

        tabHost_review.getTabWidget().getChildAt(tabHost_review.getCurrentTab()).
                setBackground(getResources().getDrawable(R.drawable.background_review_onclick));
    }

    @Override
    public void onClick(View view) {

    }
}
