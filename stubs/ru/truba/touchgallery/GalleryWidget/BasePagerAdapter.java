// Stand-in for TouchGallery's BasePagerAdapter (not served from the registries): a PagerAdapter
// that tells its listener which page is shown.
package ru.truba.touchgallery.GalleryWidget;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Records the page shown last in a static field shared by every adapter, and tells the listener,
 * if set, when that page object changes.
 */
public abstract class BasePagerAdapter extends PagerAdapter {
    /**
     * The page shown last, by any adapter.
     */
    public static Object currentObject;

    private int mCurrentPosition = -1;
    private OnItemChangeListener mOnItemChangeListener;

    public interface OnItemChangeListener {
        void onItemChange(int currentPosition);
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        mOnItemChangeListener = listener;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (currentObject != object) {
            mCurrentPosition = position;
            currentObject = object;
            if (mOnItemChangeListener != null)
                mOnItemChangeListener.onItemChange(position);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
