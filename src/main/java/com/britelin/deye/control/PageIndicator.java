package com.britelin.deye.control;

import android.support.v4.view.ViewPager;

/**
 * Extends OnPageChangeListener so an implementation can receive page events from the ViewPager it
 * is bound to. It can forward them to a listener set with setOnPageChangeListener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     * @param view
     */
    public abstract void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     * @param view
     * @param initialPosition
     */
    public abstract void setViewPager(ViewPager view, int initialPosition);

    /**
     * <p>Set the current page of both the ViewPager and indicator.</p>
     * @param item
     */
    public abstract void setCurrentItem(int item);

    /**
     * Set a page change listener which will receive forwarded events.
     * @param listener
     */
    public abstract void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Notify the indicator that the fragment list has changed.
     */
    public abstract void notifyDataSetChanged();
}
