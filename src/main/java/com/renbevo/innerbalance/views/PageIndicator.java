package com.renbevo.innerbalance.views;

import androidx.viewpager.widget.ViewPager;

/**
 * A view that shows a ViewPager's position and follows its page changes.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Binds the indicator to the pager; the pager's other listeners stay registered.
     */
    void setViewPager(ViewPager view);
}
