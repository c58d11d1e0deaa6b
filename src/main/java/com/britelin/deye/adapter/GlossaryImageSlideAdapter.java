/*
 * Feeds a ViewPager with pages that each show one image read from the app's assets. The
 * constructor fixes the list of file names and the asset subfolder, and getCount sizes the pager
 * from that list. instantiateItem inflates a page, decodes the named asset through
 * getBitmapFromAssets and attaches the page to the container; destroyItem detaches it again. The
 * page view itself is the key object, which is why isViewFromObject compares by identity.
 */
package com.britelin.deye.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.britelin.deye.R;

import java.io.IOException;
import java.io.InputStream;

public class GlossaryImageSlideAdapter extends PagerAdapter {
    private Context mContext;
    private AssetManager mAssetManager;
    private String[] mImages;
    private String mSubFolder;

    public GlossaryImageSlideAdapter(Context context, String[] images, AssetManager assetManager, String subFolder) {
        mAssetManager = assetManager;
        mContext = context;
        mImages = images;
        mSubFolder = subFolder;
    }

    @Override
    public int getCount() {
        return mImages.length;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        View mView;
        LayoutInflater mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = mLayoutInflater.inflate(R.layout.vp_image, container, false);
        ImageView mImageView = (ImageView) mView.findViewById(R.id.image_display);
        // position indexes mImages directly, so it must be below getCount(). A missing or
        // undecodable asset yields null, and the page is still added, only without a bitmap.
        Bitmap bitmap = getBitmapFromAssets(mImages[position]);
        if (bitmap!= null) {
            mImageView.setImageBitmap(bitmap);
        }
        container.addView(mView);

        return mView;
    }

    public Bitmap getBitmapFromAssets(String fileName) {
        // The asset path is subfolder, slash, then file name, e.g. "sub" and "a.png" give
        // "sub/a.png". try-with-resources closes the stream once decoding returns.
        try (InputStream istr = mAssetManager.open(mSubFolder + "/" + fileName)) {
            return BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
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
