// Stand-in for TouchGallery's FilePagerAdapter (not served from the registries): one page per image
// file of the given list, decoded from disk.
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import java.util.List;

import ru.truba.touchgallery.TouchView.TouchImageView;

public class FilePagerAdapter extends BasePagerAdapter {
    private final Context mContext;
    private final List<String> mResources;

    public FilePagerAdapter(Context context, List<String> resources) {
        mContext = context;
        mResources = resources;
    }

    @Override
    public int getCount() {
        return mResources == null ? 0 : mResources.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TouchImageView image = new TouchImageView(mContext);
        image.setImageBitmap(BitmapFactory.decodeFile(mResources.get(position)));
        container.addView(image);
        return image;
    }
}
