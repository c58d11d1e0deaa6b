/*
 * Lists five pathology names from string resources and opens a GlossaryDetailFragment for the row
 * the user taps. The adapter array, the position constants and the switch in showPathology share
 * one order. For example, row 2 is glossary_retinopathy, RETINOPATHY is 2, and the switch sends it
 * to the "hypertensive_retinopathy" assets folder. Reordering any one of the three without the
 * others opens the wrong folder or title.
 */
package com.britelin.deye.fragment.glossary;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.fragment.DeyeFragment;

/**
 * This is the main glossary fragment
 * @see com.britelin.deye.fragment.DeyeFragment
 *
 */
public class GlossaryFragment extends DeyeFragment
{
	public static final String FRAGMENT_ID = "GlossaryFragment"; //The id of this fragment

	private ListView mList;
	private ArrayAdapter mAdapter;

	/**
	 * These match the rows' positions in the adapter array; OCCLUSION, 4, is the glossary_retinal
	 * row.
	 */
	private final int DIABETIC = 0, GLAUCOMA = 1, RETINOPATHY = 2, PAPILLEDEMA = 3, OCCLUSION = 4;

	/**
	 * This is a factory method to help the fragment instantiation.
	 * @return the glossary fragment
	 */
	public static GlossaryFragment newInstance()
	{
		return new GlossaryFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater
			, ViewGroup container, Bundle savedInstanceState)
	{
		// The list is built in code and returned as the whole view, with no layout file.
		mList = new ListView(getActivity());

		Resources resources = getResources();
		// With this constructor, R.layout.row_text must have a TextView as its root, which
		// receives each string.
		mAdapter = new ArrayAdapter(getActivity(), R.layout.row_text, new
				String[]{resources.getString(R.string.glossary_diabetic)
				, resources.getString(R.string.glossary_glaucoma)
				, resources.getString(R.string.glossary_retinopathy)
				, resources.getString(R.string.glossary_papilledema)
				, resources.getString(R.string.glossary_retinal)});

		mList.setAdapter(mAdapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The raw row position is used as the pathology constant, so tapping the first row
				// (position 0) opens DIABETIC.
				showPathology(position);
			}
		});


		return mList;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((MainActivity) getActivity()).currentFragment = this;
		// The title is set on every resume, so it comes back after returning from a detail screen.
		getActivity().setTitle(R.string.glossary_label);
	}

	/**
	 * Maps a row position to its assets folder and title, then asks MainActivity to show the
	 * detail fragment under its FRAGMENT_ID.
	 */
	private void showPathology(int position)
	{
		GlossaryDetailFragment fragment = null;
		switch (position)
		{
			case DIABETIC:
				// The detail title reuses the row's own string, so the list and the detail screen
				// show the same name.
				fragment = GlossaryDetailFragment.newInstance(
						"diabetic_retinopathy", getResources()
						.getString(R.string.glossary_diabetic));
				break;
			case GLAUCOMA:
				fragment = GlossaryDetailFragment.newInstance(
						"glaucoma", getResources()
						.getString(R.string.glossary_glaucoma));
				break;
			case RETINOPATHY:
				fragment = GlossaryDetailFragment.newInstance(
						"hypertensive_retinopathy", getResources()
						.getString(R.string.glossary_retinopathy));
				break;
			case PAPILLEDEMA:
				fragment = GlossaryDetailFragment.newInstance(
						"papilledema", getResources()
						.getString(R.string.glossary_papilledema));
				break;
			case OCCLUSION:
				fragment = GlossaryDetailFragment.newInstance(
						"retinal_vascular_occlusion", getResources()
						.getString(R.string.glossary_retinal));
				break;
			default:
				break;
		}
		((MainActivity) getActivity()).showFragment(fragment
				, GlossaryDetailFragment.FRAGMENT_ID, null);
	}
}
