/*
 * Shows every image in one assets subfolder as a swipeable page, with a circle indicator marking
 * the current page and a caller-given action bar title. newInstance stores the folder and the
 * title in the arguments bundle, and onCreate reads them back. onCreateView lists the folder's
 * file names. onResume builds the adapter from those names and binds the indicator to the pager,
 * so it relies on the views and the list that onCreateView set up.
 */
package com.britelin.deye.fragment.glossary;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.adapter.GlossaryImageSlideAdapter;
import com.britelin.deye.control.CirclePageIndicator;
import com.britelin.deye.control.PageIndicator;
import com.britelin.deye.fragment.DeyeFragment;

import java.io.IOException;

/**
 * This class is a slider that shows the given images into a ViewPager
 * It use an indicator to tell to the user which
 * slide is active.
 *
 */
public class GlossaryDetailFragment extends DeyeFragment
{
	public static final String FRAGMENT_ID = "GlossaryImageSlide";

	private ViewPager mViewPager;
	private PageIndicator mIndicator;
	/**
	 * Keys for the arguments bundle that newInstance fills and onCreate reads.
	 */
	private static final String subFolderKey = "subFolderKey";
	private String mSubFolder;
	private static final String actionBarTitleKey = "subActionBarTitle";
	private String mActionBarTitle;

	private Context mContext;

	private String[] mImages;

	private AssetManager mAssetManager;

	public static GlossaryDetailFragment newInstance(
			String subfolder, String actionbarTitle)
	{
		GlossaryDetailFragment slider = new GlossaryDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString(subFolderKey, subfolder);
		bundle.putString(actionBarTitleKey, actionbarTitle);
		slider.setArguments(bundle);
		return slider;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// An empty string is used when the arguments lack a key.
		mSubFolder = getArguments().getString(subFolderKey, "");
		mActionBarTitle = getArguments().getString(actionBarTitleKey, "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.pathology_fragment_layout
				, container, false);

		findViewById(view);

		mAssetManager = mContext.getAssets();
		try
		{
			// list returns names relative to mSubFolder, which is why the adapter also receives
			// the folder. If listing throws, mImages keeps its previous value.
			mImages = mAssetManager.list(mSubFolder);
		}
		catch (IOException e)
		{
		}

		return view;
	}

	/**
	 * Find all the views inside the image slider.
	 */
	private void findViewById(View view)
	{
		mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
		// The view is cast to CirclePageIndicator but kept through the PageIndicator type.
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
	}

	@Override
	public void onResume()
	{
		// A new adapter is built on every resume, so returning to this screen rebinds the pager
		// from the stored list.
		mViewPager.setAdapter(new GlossaryImageSlideAdapter
				(mContext, mImages, mAssetManager, mSubFolder));
		// The adapter is set first so the indicator can read the page count when it binds.
		mIndicator.setViewPager(mViewPager);

		getActivity().setTitle(mActionBarTitle);
		((MainActivity) getActivity()).currentFragment = this;

		super.onResume();
	}
}
