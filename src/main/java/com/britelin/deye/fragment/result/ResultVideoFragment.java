/*
 * Plays the video file of one exam with standard media controls and an editable note, and offers
 * tag, share and save items. Like the multishot viewer, it reads examName and fromCamera from its
 * arguments, loads the note in onResume and saves it in onPause.
 */
package com.britelin.deye.fragment.result;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.VideoView;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.control.FileManager;
import com.britelin.deye.control.ShareController;
import com.britelin.deye.fragment.DeyeFragment;
import com.britelin.deye.model.Examination;

import java.io.File;

public class ResultVideoFragment extends DeyeFragment {
	
	public static final String FRAGMENT_ID = "VideoPlayerFragment";
	
	private Examination exam;
	private boolean fromCamera;
	
	private EditText notes;
	private File videoFile;
	
	public static ResultVideoFragment newInstance() {
		
		return new ResultVideoFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.video_player_fragment_layout, container, false);
		
		if (getArguments() != null) {

			exam = new Examination(getActivity(), getArguments().getString("examName"));
			fromCamera = getArguments().getBoolean("fromCamera", false);
		}
		
		notes = (EditText) v.findViewById(R.id.note);
		
		// Uses the exam read from the arguments above; the video path is the single file that
		// FileManager returns for it.
		videoFile = FileManager.getFile(((MainActivity)getActivity()).getLoggedUser().getUsernameHash(), exam.examName);
		
		VideoView videoView = (VideoView) v.findViewById(R.id.videoView);
		MediaController mediaController = new MediaController(getActivity());
		mediaController.setAnchorView(videoView);
		videoView.setVideoPath(videoFile.getAbsolutePath());
		videoView.setMediaController(mediaController);
		// Playback starts as soon as the view is created.
		videoView.start();
		
		return v;
	}
	
	@Override
	public void onResume() {

		super.onResume();
		
		((MainActivity)getActivity()).currentFragment = this;
		
		getActivity().setTitle(exam.name);
		
		notes.setText(FileManager.getNote(((MainActivity)getActivity()).getLoggedUser().getUsernameHash(), exam.examName));
	}
	
	@Override
	public void onPause() {

		// Saving on pause keeps edits when the user leaves the screen.
		FileManager.setNote(((MainActivity)getActivity()).getLoggedUser().getUsernameHash(), exam.examName, notes.getText().toString());
		
		super.onPause();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);

		menu.findItem(R.id.menu_tag).setVisible(true);
		// The save item shows only for an exam just recorded with the camera.
		if (fromCamera)
			menu.findItem(R.id.menu_save).setVisible(true);
		menu.findItem(R.id.menu_share).setVisible(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {

			case R.id.menu_tag:

				// Reuses the multishot viewer's tag dialog, so both kinds of exam share one tag
				// list.
				ResultMultishotFragment.showTagChooser(getActivity(), exam);

				break;
			
			case R.id.menu_save:
				
				// After recording, save goes to the initial screen; when opened from the archive,
				// it goes back one step.
				if (fromCamera)
					((MainActivity)getActivity()).initialFragment();
				else
					getFragmentManager().popBackStackImmediate();
				
				break;
			
			case R.id.menu_share:
				
				// Shares the same file that is playing.
				ShareController.share(getActivity(), videoFile);
				
				break;
		}
		
		return super.onOptionsItemSelected(item); 
	}
}
