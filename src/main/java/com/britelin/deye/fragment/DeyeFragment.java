package com.britelin.deye.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;

import com.britelin.deye.control.Utils;

/**
 * Base of the app's screens: each one shows only the menu items it sets visible.
 */
public class DeyeFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Utils.disableAllItemsInMenu(menu);
		super.onPrepareOptionsMenu(menu);
	}
}
