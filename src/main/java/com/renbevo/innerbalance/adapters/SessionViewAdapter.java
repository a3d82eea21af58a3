/*
 * Pages through a caller-supplied fragment list. getItemPosition returns POSITION_NONE, so each
 * notifyDataSetChanged makes the pager drop and re-request every page. destroyItem removes a
 * fragment only when its index is past the current count, that is after the list shrank, and pages
 * still in range stay attached. saveState returns null, so no page state is saved or restored.
 */
package com.renbevo.innerbalance.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.renbevo.innerbalance.utils.SessionDisplayPreference;

import java.util.List;

/**
* Adapter for the session slider view
*
* */
public class SessionViewAdapter extends FragmentStatePagerAdapter {
    private FragmentManager fragmentManager;
    /**
     * The list is shared with the caller, and clear() empties it in place.
     */
    private List<Fragment> fragments;
    SessionDisplayPreference sessionDisplayPreference;
    private Context mContext;

    public SessionViewAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragmentManager = fm;
        this.fragments = fragments;
        mContext = context;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object object) {
        if (i >= this.getCount()) {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commit();
        }
    }

    /**
     * Removes every page in one transaction. commitAllowingStateLoss keeps the commit from
     * throwing after the host state has been saved. The list is emptied before notifying so
     * getCount already returns 0.
     */
    public void clear() {
        FragmentTransaction trans = fragmentManager.beginTransaction();
        for (Fragment f : fragments) {
            trans.remove(f);
        }
        fragments.clear();
        trans.commitAllowingStateLoss();
        notifyDataSetChanged();
    }

    /**
     * Does not notify; the pager sees the new list only after notifyDataSetChanged.
     */
    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

}
