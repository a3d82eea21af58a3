/*
 * Shows reminder settings as two tabs, daily and weekly, each hosting its own fragment through a
 * FragmentTabHost. The tabs are built in onCreateView from two parallel arrays, and the tab change
 * listener restyles the indicators so that only the current tab has the highlighted background and
 * primary-colour text.
 */
package com.renbevo.innerbalance.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;

public class SettingsSetRemaindersFragment extends Fragment implements TabHost.OnTabChangeListener  {

    private static SettingsSetRemaindersFragment settingsSetRemaindersFragment;

    FragmentTabHost tabHost_remainder;
    TextView textView;

    /**
     * Parallel to tabIndicatorsRemainder: entry i here is the fragment class for the tab whose
     * strings sit at index i there, so a new tab needs entries in both arrays at the same index.
     */
    private final Class[] tabFragmentClassesRemainder = {
            SettingsRemainderDailyFragment.class,
            SettingsRemainderWeeklyFragment.class
    };
    /**
     * Only column 1 is read, and it serves as both the tab tag and the indicator title.
     */
    private final int[][] tabIndicatorsRemainder = {
            {R.string.Daily, R.string.Daily},
            { R.string.Weekly, R.string.Weekly},
    };
    /**
     * Static and set from getFragmentManager() on every onCreateView, so it holds the manager of
     * the most recently created view of this fragment.
     */
    public  static FragmentManager fragmentManager;


    /**
     * Creates the instance lazily on the first call and returns that same one afterwards.
     */
    public static SettingsSetRemaindersFragment getInstance() {
        if (settingsSetRemaindersFragment == null) {
            settingsSetRemaindersFragment = new SettingsSetRemaindersFragment();
        }
        return settingsSetRemaindersFragment;
    }

    public SettingsSetRemaindersFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_setremainders,  container, false);
        fragmentManager = getFragmentManager();
        tabHost_remainder = (FragmentTabHost)view.findViewById(R.id.tabhost_remainder);
        initTabsReview();

        BaseActivity activity = (BaseActivity) getActivity();

        if(activity.isPhone()){
            view.findViewById(R.id.vgBack_settings_setremainders).setVisibility(View.VISIBLE);
        }


        view.findViewById(R.id.vgBack_settings_setremainders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initTabsReview() {
        // Uses the child fragment manager, so the tab fragments are nested in this fragment and
        // placed in tabcontent_remainder.
        tabHost_remainder.setup(getActivity(), getChildFragmentManager(), R.id.tabcontent_remainder);

        // Create tabs from tabIndicatorsRemainder and tabFragmentClassesRemainder
        for (int i=0; i < tabIndicatorsRemainder.length; i++) {
            tabHost_remainder.addTab(
                    tabHost_remainder.newTabSpec(getResources().getString(tabIndicatorsRemainder[i][1]))
                            .setIndicator(getTabIndicatorReview(tabHost_remainder.getContext(),getResources().getString(tabIndicatorsRemainder[i][1])))
                    ,tabFragmentClassesRemainder[i], null);

            // Right after addTab, child i of the tab widget is the indicator just added, so each
            // new tab starts in the unselected style.
            tabHost_remainder.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.selector_radiobutton);

        }
        // Set up onTabChangeListener
        tabHost_remainder.setOnTabChangedListener(this);

        // Show the first tab - we need to call this, so the initially selected
        // fragment is shown
        tabHost_remainder.setCurrentTab(0);
        // The listener is attached only after the tabs are added, so the first tab's selected look
        // is applied here by hand rather than by onTabChanged.
        tabHost_remainder.getTabWidget().getChildAt(tabHost_remainder.getCurrentTab()).
                setBackgroundResource(R.drawable.selector_radiobutton_click);

        TextView tv  = (TextView)tabHost_remainder.getTabWidget().getChildAt(tabHost_remainder.getCurrentTab()).
                findViewById(R.id.textView_remainder);

        tv.setTextColor(getResources().getColor(R.color.colorPrimary));
    }


    @Override
    public void onTabChanged(String s) {
        for (int i = 0; i < tabHost_remainder.getTabWidget().getChildCount(); i++) {

            // unselected

            tabHost_remainder.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.selector_radiobutton);
            TextView tv = (TextView)tabHost_remainder.getTabWidget().getChildAt(i).
                    findViewById(R.id.textView_remainder);

            tv.setTextColor(getResources().getColor(R.color.textColor));
        }
        tabHost_remainder.getTabWidget().getChildAt(tabHost_remainder.getCurrentTab()).
                setBackgroundResource(R.drawable.selector_radiobutton_click);

        TextView tv  = (TextView)tabHost_remainder.getTabWidget().getChildAt(tabHost_remainder.getCurrentTab()).
                findViewById(R.id.textView_remainder);

        tv.setTextColor(getResources().getColor(R.color.colorPrimary));
    }


    /**
     * The textView field is overwritten on each call, so after setup it refers to the last tab's
     * title view.
     */
    private View getTabIndicatorReview(Context context, String title) {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.view_tab_indicator_remainder, null);
        textView = (TextView) view.findViewById(R.id.textView_remainder);
        textView.setText(title);
        return view;
    }
}
