/*
 * Draws a row of circles, one per page of the bound ViewPager's adapter, filling the circle at
 * mCurrentPage and outlining the others in the accent colour. The view registers itself as the
 * pager's page-change listener, so a page selection updates mCurrentPage and triggers a redraw.
 * Every pager callback is also passed on to the listener set through setOnPageChangeListener, if
 * there is one. setViewPager must run before setCurrentItem, which uses the pager without a null
 * check.
 */
package com.britelin.deye.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.britelin.deye.R;

/**
 * One circle per page of the bound ViewPager, the current one filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = context.getResources().getColor(R.color.colorAccent);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        // The width is 2 dp in pixels, so a screen of density 3.0 gets a 6 px stroke.
        mPaintStroke.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaintStroke.setColor(color);
        mPaintFill.setColor(color);
    }

    private int getCount() {
        // With no pager or no adapter yet the count is 0, so onDraw draws nothing.
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        // A radius of a quarter of the height makes each circle half as tall as the view, and
        // centres sit 3 radii apart.
        float radius = getHeight() / 4f;
        // The row is count diameters plus count-1 one-radius gaps, (3·count−1)·r wide, centred in
        // the view. For width 300, height 40 and 3 pages: r=10, row=80, left=(300−80)/2+10=120,
        // giving centres at 120, 150 and 180.
        float left = (getWidth() - (count * 3 - 1) * radius) / 2f + radius;
        for (int i = 0; i < count; i++) {
            float x = left + i * 3 * radius;
            canvas.drawCircle(x, getHeight() / 2f, radius, i == mCurrentPage ? mPaintFill : mPaintStroke);
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Detaching from the previous pager stops a second pager from also driving this indicator.
        if (mViewPager != null)
            mViewPager.removeOnPageChangeListener(this);
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null)
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The only place where a swipe changes the filled circle; scroll callbacks do not move it.
        mCurrentPage = position;
        invalidate();
        if (mListener != null)
            mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null)
            mListener.onPageScrollStateChanged(state);
    }
}
