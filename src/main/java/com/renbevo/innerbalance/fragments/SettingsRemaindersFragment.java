/*
 * Shows the stored reminders in a list whose footer row opens the weekly reminder screen. On API
 * 33 and above, the footer first checks whether exact alarms may be scheduled; if they may not, it
 * sends the user to the system screen that grants this instead of opening the editor. The list is
 * loaded from Reminder each time the view is built.
 */
package com.renbevo.innerbalance.fragments;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.activities.SettingsActivity;
import com.renbevo.innerbalance.adapters.RemainderAdapter;
import com.renbevo.innerbalance.models.Reminder;

import java.util.ArrayList;
import java.util.List;

public class SettingsRemaindersFragment extends Fragment {

    ListView remainderList;
    LinearLayout linearLayout,remainderLayout;
    List<String> dateList,weekList;
    /**
     * Backing field for getInstance, so one fragment object is reused.
     */
    private static SettingsRemaindersFragment settingsRemaindersFragment;
    ScrollView scrollView;

    public static SettingsRemaindersFragment getInstance() {
        if (settingsRemaindersFragment == null) {
            settingsRemaindersFragment = new SettingsRemaindersFragment();
        }
        return settingsRemaindersFragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_settings_remainders, container, false);
        remainderList = (ListView) view.findViewById(R.id.remainderList);

        // The footer is inflated without a parent, so its root layout params are not applied. The
        // clickable part is the remainder_layout view inside it.
        FrameLayout frameLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.footer_view,null);
        remainderLayout = (LinearLayout) frameLayout.findViewById(R.id.remainder_layout);

        // Added before setAdapter, because on releases before KitKat a footer could only be added
        // before the adapter was set.
        remainderList.addFooterView(frameLayout);
        dateList = new ArrayList<>();
        weekList = new ArrayList<>();

        remainderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Greater than 32 means API 33 and up, while canScheduleExactAlarms itself exists
                // from API 31.
                if(android.os.Build.VERSION.SDK_INT > 32){
                    AlarmManager alarmManager =(AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    if(!alarmManager.canScheduleExactAlarms()){
                        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                        // Only the system settings screen opens here. After granting, the user
                        // must tap the footer again to reach the editor.
                        getActivity().startActivity(intent);
                    } else{
                        ((SettingsActivity) getActivity()).replaceFragment(SettingsRemainderWeeklyFragment.getInstance());
                    }
                } else{
                    ((SettingsActivity) getActivity()).replaceFragment(SettingsRemainderWeeklyFragment.getInstance());
                }

            }
        });

            BaseActivity baseActivity = (BaseActivity) getActivity();
            // The back control shows only on phone layouts and is hidden otherwise.
            if(BaseActivity.isPhone()) {
                view.findViewById(R.id.vgBack_settings_remainders).setVisibility(View.VISIBLE);
            } else{
                view.findViewById(R.id.vgBack_settings_remainders).setVisibility(View.GONE);
            }
        view.findViewById(R.id.vgBack_settings_remainders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        linearLayout = (LinearLayout) view.findViewById(R.id.main_layout);


        // Read each time the view is built, so a reminder saved in the weekly screen appears once
        // this view is built again.
        List<Reminder> list = Reminder.getRemainders();

        RemainderAdapter remainderAdapter = new RemainderAdapter(getActivity(), R.layout.view_remainder_listitem, list);
        remainderList.setAdapter(remainderAdapter);


        return view;

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Sizes a ListView to show every row without scrolling of its own: each row is measured at the
     * list's width with unbounded height, then the heights are summed and a divider is added
     * between each pair of rows. For example, three rows of 100 px with 2 px dividers give 300 + 2
     * × 2 = 304 px. Once a footer is set, the adapter returned by the list counts that footer as a
     * row.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The same view is passed back as convertView, so an adapter that recycles it measures
            // one view object over and over.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                // Rows fresh from an adapter may lack layout params, so the first one is given the
                // measure width and wrap-content height before it is measured.
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams laParams = listView.getLayoutParams();
        laParams.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // The list's parent must be a LinearLayout, or the cast in the invalidate call that
        // follows throws.
        listView.setLayoutParams(laParams);
        ((LinearLayout) listView.getParent()).invalidate();
    }

}
