/*
 * Shows the image files of one multishot exam in a swipeable pager, with a page counter, an
 * editable note and controls for deleting single images or the whole exam. The exam comes from the
 * examName argument, and fromCamera decides whether the save item shows and where it leads. The
 * note is loaded from FileManager in onResume and written back in onPause. showTagChooser is
 * static and also serves the video viewer.
 */
package com.britelin.deye.fragment.result;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.control.FileManager;
import com.britelin.deye.control.ShareController;
import com.britelin.deye.fragment.DeyeFragment;
import com.britelin.deye.model.Examination;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.BasePagerAdapter;
import ru.truba.touchgallery.GalleryWidget.FilePagerAdapter;
import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;

public class ResultMultishotFragment extends DeyeFragment {
	
	public static final String FRAGMENT_ID = "GalleryImageSlide";
	
	private GalleryViewPager viewPager;
	private List<String> items;
	private TextView counter;
	private EditText notes;
	
	private Examination exam;
	
	private FilePagerAdapter pagerAdapter;
	
	private boolean fromCamera; // to know if fragment is invoked normally from gallery or from taking photos with camera and save is requested
	
	
	public static ResultMultishotFragment newInstance() {
		
		return new ResultMultishotFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.gallery_image_slide, container, false);
		
		if (getArguments() != null) {

			exam = new Examination(getActivity(), getArguments().getString("examName"));
			fromCamera = getArguments().getBoolean("fromCamera", false);
		}
		
		counter = (TextView) v.findViewById(R.id.counter);
		notes = (EditText) v.findViewById(R.id.note);
		Button deleteButton = (Button) v.findViewById(R.id.delete);
		
		if (exam != null) {
			
			// File paths of the exam's images; the pager adapter below is built on this list, and
			// the delete button removes entries from it.
			items = FileManager.getExamFiles(((MainActivity)getActivity()).getLoggedUser().getUsernameHash(), exam.examName);
		
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The current page is torn down before its entry is removed from the list.
					pagerAdapter.destroyItem(viewPager, pagerAdapter.getCurrentPosition(), BasePagerAdapter.currentObject);
					
					int position = pagerAdapter.getCurrentPosition();
					
					// The pager is detached while its list shrinks and reattached afterwards so
					// that it rebuilds its pages.
					viewPager.setAdapter(null);
					
					File file = new File(items.remove(position));
					file.delete();
					
					Log.d("position", "" + position);
					
					// Deleting the last image deletes the whole exam and leaves the screen.
					// Otherwise the pager returns to the same index, which now holds the following
					// image.
					if (items.size() == 0) {
						
						delete();
					}
					else {
						
						viewPager.setAdapter(pagerAdapter);
						
						viewPager.setCurrentItem(position);
					}
				}
			});
		}
		
		pagerAdapter = new FilePagerAdapter(getActivity(), items);
		pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {

			@Override
			public void onItemChange(int currentPosition) {
				
				// Counts from 1, so page index 0 of 4 shows "1/4".
				counter.setText((currentPosition + 1) + "/" + pagerAdapter.getCount());
			}
		});
		
		viewPager = (GalleryViewPager) v.findViewById(R.id.viewer);
		// Keeps up to three pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(pagerAdapter);
		
		return v;
	}
	
	@Override
	public void onResume() {

		super.onResume();
		
		((MainActivity)getActivity()).currentFragment = this;
		
		// Relies on exam having been set from the arguments in onCreateView.
		getActivity().setTitle(exam.name);
		
		notes.setText(FileManager.getNote(((MainActivity)getActivity()).getLoggedUser().getUsernameHash(), exam.examName));
	}
	
	@Override
	public void onPause() {
		
		// Saves the note on every pause so that edits survive leaving the screen.
		FileManager.setNote(((MainActivity)getActivity()).getLoggedUser().getUsernameHash(), exam.examName, notes.getText().toString());
		
		super.onPause();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);

		menu.findItem(R.id.menu_tag).setVisible(true);
		// The save item shows only for exams just taken with the camera.
		if (fromCamera)
			menu.findItem(R.id.menu_save).setVisible(true);
		menu.findItem(R.id.menu_share).setVisible(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case R.id.delete:

				delete();

				break;

			case R.id.menu_tag:

				showTagChooser(getActivity(), exam);

				break;
			
			case R.id.menu_save:
				
				// After a camera capture, save returns to the app's initial screen; when opened
				// from the archive, it just goes back.
				if (fromCamera)
					((MainActivity)getActivity()).initialFragment();
				else
					getFragmentManager().popBackStackImmediate();
				
				break;
			
			case R.id.menu_share:

				ShareController.share(getActivity(), FileManager.getFile(((MainActivity)getActivity()).getLoggedUser().getUsernameHash(), exam.examName));

				break;
		}
		
		// Every branch ends by returning the superclass result.
		return super.onOptionsItemSelected(item); 
	}
	
	private void delete() {
		
		boolean result = FileManager.deleteExam(((MainActivity)getActivity()).getLoggedUser().getUsernameHash(), exam.examName);
		Log.d("D-EYE", "Delete folder '" + exam.examName + "' " + result);
		
		// Refreshes the archive's list if that fragment is still held, then pops back to it.
		ArchiveFragment gallery = (ArchiveFragment) getFragmentManager().findFragmentByTag(ArchiveFragment.FRAGMENT_ID);
		if (gallery != null)
			gallery.loadExams();
		
		getFragmentManager().popBackStackImmediate();
	}
	
	/**
	 * Needs a MainActivity as context to get the logged user. It opens a multi-choice list of the
	 * tags in R.array.tags with the exam's stored tags pre-checked; OK stores the checked tags and
	 * Cancel discards the changes.
	 */
	public static void showTagChooser(final Context context, final Examination exam) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		final String[] tags = context.getResources().getStringArray(R.array.tags);

		final boolean[] selected = new boolean[tags.length];

		ArrayList<String> selectedTags = FileManager.getTags(((MainActivity) context).getLoggedUser().getUsernameHash(), exam.examName);

		for (int i = 0; i < tags.length; i++) {

			if (selectedTags.contains(tags[i]))
				selected[i] = true;
		}

		builder.setMultiChoiceItems(tags, selected, new DialogInterface.OnMultiChoiceClickListener() {

			public void onClick(DialogInterface dialogInterface, int i, boolean b) {

				selected[i] = b;
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {

				// Rebuilt only from the array's entries in array order, so a stored tag that is
				// not in R.array.tags is not written back.
				ArrayList<String> selectedTags = new ArrayList<String>();

				for (int j = 0; j < tags.length; j++) {

					if (selected[j])
						selectedTags.add(tags[j]);
				}

				FileManager.setTags(((MainActivity) context).getLoggedUser().getUsernameHash(), exam.examName, selectedTags);

				dialogInterface.dismiss();
			}
		});

		builder.show();
	}
}
