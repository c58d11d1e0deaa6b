/*
 * Shows the logged-in user's temporary image in a zoomable view inside a dialog with no title, and
 * deletes that image and its folder when the dialog stops. onCreateView finds the image path and
 * passes it to loadPhoto. If the file cannot be decoded yet, loadPhoto schedules itself again
 * after 500 ms on the UI thread, and keeps doing so until a bitmap decodes. onStop sets
 * imagePreview to null, so a retry that still finds no bitmap does not schedule another one.
 */
package com.britelin.deye.fragment.exam;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.control.FileManager;
import com.britelin.deye.control.Utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import ru.truba.touchgallery.TouchView.TouchImageView;

public class SingleImageFragment extends DialogFragment
{
	public static final String FRAGMENT_ID = "SingleImageFragment";

	private TouchImageView imagePreview;

	private File currentFile;

	/**
	 * Use this getMethode to get a instance of the fragment
	 *
	 * @return A new instance of fragment SingleImageFragment.
	 */
	public static SingleImageFragment newInstance()
	{
		return new SingleImageFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Theme 0 lets the platform pick the default theme for the no-title style.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater
			, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.single_image_fragment, container, false);
		imagePreview = (TouchImageView) v.findViewById(R.id.imagePreview);

		// The temp image path is built from the logged user's username hash, so the host must be a
		// MainActivity with a logged user.
		loadPhoto(FileManager
				.getTempImage(((MainActivity) getActivity())
						.getLoggedUser().getUsernameHash()));

		return v;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		Utils.disableAllItemsInMenu(menu);
		super.onPrepareOptionsMenu(menu);
	}

	private void loadPhoto(final String photoPath)
	{
		// ARGB_8888 decodes the image with full 32-bit color for each pixel.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// Set before decoding, so onStop can delete the file even if it never decoded.
		currentFile = new File(photoPath);

		Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);

		// Captured now because the retry runs later on a timer thread, when getActivity might no
		// longer return the activity.
		final Context context = getActivity();
		if (bitmap != null)
		{
			//The image have to be rotated.
			imagePreview.setImageBitmap(Utils.rotateBitmap(bitmap, 90));
		}
		else if (imagePreview != null)
		{
			// The image is not ready yet: retry later on the UI thread
			final Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Each retry has its own timer, which ends with its one task.
					timer.cancel();
					if (context != null)
					{
						((MainActivity) context).runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								loadPhoto(photoPath);
							}
						});
					}
				}
			}, 500);

		}
	}

	@Override
	public void onStop()
	{
		imagePreview = null;
		// The file goes first because File.delete removes a directory only when it is empty.
		currentFile.delete();
		currentFile.getParentFile().delete();
		super.onStop();
	}
}
