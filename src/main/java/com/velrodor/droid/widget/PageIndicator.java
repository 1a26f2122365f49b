package com.velrodor.droid.widget;

import android.support.v4.view.ViewPager;

/**
 * Indicator bound to a ViewPager; it also listens to that pager's page changes itself.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Bind the indicator to a ViewPager.
     */
    public void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     */
    public void setViewPager(ViewPager view, int initialPosition);

    /**
     * <p>Set the current page of both the ViewPager and indicator.</p>
     */
    public void setCurrentItem(int item);
    
    /**
     * Set a page change listener which will receive forwarded events.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Tells the indicator that the set of pages has changed.
     */
    public void notifyDataSetChanged();
}
