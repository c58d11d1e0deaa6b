/*
 * Lists the six camera settings as two-line rows, each showing a title from TITLES and the value
 * read from SettingsStorage. Tapping a row opens a single-choice dialog over that row's OPTIONS
 * entry, with the stored value preselected. A choice is written through setValue, the list is
 * refreshed and the dialog closes. The row index is the shared key of TITLES, OPTIONS, getValue,
 * setValue and the adapter's items, so all five must keep the same order.
 */
package com.britelin.deye.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.model.SettingsStorage;

import java.util.Arrays;

public class SettingsFragment extends DeyeFragment {

	/**
	 * Row indexes, which also index TITLES and OPTIONS. Being constant-initialised finals, they
	 * can serve as switch case labels.
	 */
	public final int ZOOM = 0,
			PHOTO_TIME = 1,
			NUM_SHOOT = 2,
			VIDEO_TIME = 3,
			VIDEO_QUALITY = 4,
			AUDIO_VIDEO = 5;

	private static final int[] TITLES = {R.string.settings_zoom, R.string.settings_photo_time,
			R.string.settings_num_shoot, R.string.settings_video_time,
			R.string.settings_video_quality, R.string.settings_audio_video};

	/**
	 * One choice array per row, in row order. Row 2 has seven choices, and the others have five,
	 * three or two.
	 */
	private static final String[][] OPTIONS = {
			{SettingsStorage.Z100, SettingsStorage.Z125, SettingsStorage.Z150, SettingsStorage.Z175, SettingsStorage.Z200},
			{SettingsStorage.V1, SettingsStorage.V2, SettingsStorage.V3, SettingsStorage.V4, SettingsStorage.V5},
			{SettingsStorage.S1, SettingsStorage.S2, SettingsStorage.S3, SettingsStorage.S4, SettingsStorage.S5,
					SettingsStorage.S6, SettingsStorage.S7},
			{SettingsStorage.M1, SettingsStorage.M2, SettingsStorage.M3},
			{SettingsStorage.Q1, SettingsStorage.Q2, SettingsStorage.Q3},
			{SettingsStorage.A1, SettingsStorage.A2}};

	private SettingsStorage settings;

	private SettingsArrayAdapter mAdapter;

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The storage is rebuilt each time the view is created and is read fresh by every getValue
		// call.
		settings = new SettingsStorage(getActivity());
		ListView mList = new ListView(getActivity());

		mAdapter = new SettingsArrayAdapter(getActivity());
		mList.setAdapter(mAdapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(getActivity())
						.setTitle(TITLES[position])
						.setSingleChoiceItems(OPTIONS[position],
								Arrays.asList(OPTIONS[position]).indexOf(getValue(position)),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										setValue(position, OPTIONS[position][which]);
										// The adapter's getView calls getValue again, so the row
										// shows the new value without the adapter holding any
										// copy.
										mAdapter.notifyDataSetChanged();
										dialog.dismiss();
									}
								})
						.show().setCanceledOnTouchOutside(true);
			}
		});
		return mList;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).currentFragment = this;
		getActivity().setTitle(R.string.menu_settings);
	}

	private String getValue(int position) {
		switch (position) {
			case ZOOM: return settings.getZoomValue();
			case PHOTO_TIME: return settings.getPhotoTime();
			case NUM_SHOOT: return settings.getNumShoot();
			case VIDEO_TIME: return settings.getVideoTime();
			case VIDEO_QUALITY: return settings.getVideoQuality();
			// Position 5, like any unexpected position, falls through to the audio-video value.
			default: return settings.getAudioVideo();
		}
	}

	private void setValue(int position, String value) {
		switch (position) {
			case ZOOM: settings.setZoomValue(value); break;
			case PHOTO_TIME: settings.setPhotoTime(value); break;
			case NUM_SHOOT: settings.setNumShoot(value); break;
			case VIDEO_TIME: settings.setVideoTime(value); break;
			case VIDEO_QUALITY: settings.setVideoQuality(value); break;
			// Any other position writes nothing.
			case AUDIO_VIDEO: settings.setAudioVideo(value); break;
		}
	}

	private class SettingsArrayAdapter extends ArrayAdapter<Integer> {

		public SettingsArrayAdapter(Context context) {
			// The items are just the row indexes, which gives the list its six rows.
			super(context, R.layout.row_two_line, new Integer[]{ZOOM, PHOTO_TIME, NUM_SHOOT,
					VIDEO_TIME, VIDEO_QUALITY, AUDIO_VIDEO});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, because convertView is not reused.
			View rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_two_line, parent, false);
			((TextView) rowView.findViewById(R.id.text1)).setText(TITLES[position]);
			((TextView) rowView.findViewById(R.id.text2)).setText(getValue(position));
			return rowView;
		}
	}
}
