/*
 * Shows the home menu as a list of six fixed rows and routes each tap to a MainActivity screen or
 * to a support dialog. Each onResume marks this fragment as current in MainActivity, resets the
 * title and action bar, and asks the server for notifications. checkNotifications stores them
 * through Notification and, when the stored count grew, sets a flag and refreshes the adapter so
 * the notifications row shows its badge. Row positions are the shared contract between the click
 * handler and HomeArrayAdapter, whose own copy of the position constants must keep the same
 * values.
 */
package com.britelin.deye.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.control.HttpClient;
import com.britelin.deye.control.Utils;
import com.britelin.deye.db.Notification;
import com.britelin.deye.db.User;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class HomeFragment extends DeyeFragment {

	public static final String FRAGMENT_ID = "HomeFragment";

	/**
	 * Row positions in display order; onItemClick switches on them, so reordering rows means
	 * changing these values and the adapter's copy together.
	 */
	public final int RETINAL_SCREENING=0,
            ARCHIVE=1,
            GLOSSARY=2,
			NOTIFICATION=3,
			DEVICES=4,
			SUPPORT=5;

    /**
     * Set by checkNotifications when the stored count rises; getView reads it to decide whether
     * the notifications row shows its badge.
     */
    private boolean newNotifications;

	private HomeArrayAdapter mAdapter;

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // The list is built in code, not from a layout, and returned as the fragment's whole view.
        ListView mList = new ListView(getActivity());

		mAdapter = new HomeArrayAdapter(getActivity());
		mList.setAdapter(mAdapter);

        mList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped position selects the action; the devices row has no action.
                        switch (position) {
                            case RETINAL_SCREENING:
                                ((MainActivity) getActivity()).showRetinalScreening();
                                break;
                            case ARCHIVE:
                                ((MainActivity) getActivity()).showArchive(true);
                                break;
                            case GLOSSARY:
                                ((MainActivity) getActivity()).showGlossary();
                                break;
							case NOTIFICATION:
								((MainActivity) getActivity()).showNotifications();
								break;
                            case SUPPORT:
                                final Resources res = getActivity().getResources();
                                // Option order matters: indexes 0 and 1 open an email, and index 2
                                // opens the documentation page.
                                final String[] options = new String[]{
                                        res.getString(R.string.support_feedback),
                                        res.getString(R.string.support_support),
                                        res.getString(R.string.support_usermanual),
                                };

                                AlertDialog.Builder ab = new AlertDialog.Builder(
                                        getActivity());
                                ab.setTitle(R.string.support_label);
                                ab.setItems(options,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                if (which == 0 || which == 1) {
													// The chosen option's label becomes the email
													// subject, so feedback and support mails differ only
													// there.
													Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
													intent.setType("text/plain");
													intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
													intent.putExtra(Intent.EXTRA_SUBJECT, options[which]);
													try {
														// The body lists username, device, OS and app
														// version; reading the username requires a logged-in
														// user.
														intent.putExtra(
																Intent.EXTRA_TEXT,
																"INSERT YOUR MESSAGE\n\n\n\n" +
																		"Username: " + User.getLoggedUser(getActivity()).getUsername() +
																		"\nSmartphone: " + Utils.getDeviceName() +
																		"\nOS: Android " + Build.VERSION.RELEASE +
																		"\nApp: " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName +
																		"\nOPTIVIEW: OPTIVIEW_11.01.01");
													} catch (PackageManager.NameNotFoundException e) {
														// If the package info lookup fails, the body text is
														// never set, but the intent is still started below.
														e.printStackTrace();
													}
													startActivity(intent);
                                                } else if (which == 2) {
                                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/documentation"));
                                                    startActivity(browserIntent);
                                                }
                                            }
                                        });

                                AlertDialog supportDialog = ab.show();
                                // Tapping outside the dialog dismisses it without choosing an
                                // option.
                                supportDialog.setCanceledOnTouchOutside(true);
                                break;
                            case DEVICES:
                                break;
                        }
                    }
                }
        );
		return mList;
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The logout action is only made visible here, on top of whatever the superclass prepares.
        menu.findItem(R.id.menu_logout).setVisible(true);
    }
	@Override
	public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).currentFragment = this;
		getActivity().setTitle(R.string.fragment_main_title);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
		((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		// Runs on every resume, so returning to this screen fetches and stores notifications
		// again.
		checkNotifications();
	}

	private class HomeArrayAdapter extends ArrayAdapter<String> {

        public final int RETINAL_SCREENING=0,
                ARCHIVE=1,
                GLOSSARY=2,
                NOTIFICATION=3,
                DEVICES=4,
                SUPPORT=5;

		private final Context context;

		public HomeArrayAdapter(Context context) {
            // Placeholder items so the adapter reports six rows
            super(context, R.layout.row_image_text, new String[]{"a", "b", "c", "d", "e", "f"});
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.row_image_text, parent,
					false);
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			TextView icon = (TextView) rowView.findViewById(R.id.icon);
			// The badge starts hidden on each row, and only the notifications row can make it
			// visible.
			ImageView newNotification = (ImageView) rowView.findViewById(R.id.notification);
			newNotification.setVisibility(View.GONE);
            int id = 0;
			switch (position) {
                case RETINAL_SCREENING: id=R.string.retinal_screening_label; break;
                case ARCHIVE: id=R.string.archive_label; break;
                case GLOSSARY: id=R.string.glossary_label; break;
				case NOTIFICATION:
					id=R.string.fragment_title_notifications;
					if(newNotifications)
						newNotification.setVisibility(View.VISIBLE);
					break;
                case DEVICES: id=R.string.devices_label; break;
                case SUPPORT: id=R.string.support_label; break;
			}
			textView.setText(id);
            // The icon shows the first character of the row's label, so a label beginning with A
            // shows A.
            icon.setText(context.getResources().getString(id).charAt(0)+"");
			return rowView;
		}
	}

	private void checkNotifications() {
        final Context c = getActivity();
		// Counted before the request so the callback can tell whether parsing added rows.
		final int size = Notification.getNotifications(c, ((MainActivity) c).getLoggedUser().getUsernameHash()).size();
		HttpClient.notifications(c, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// A null body becomes empty, which JSONArray rejects with a JSONException, so
				// nothing is stored or refreshed.
				if(response == null)
					response = "".getBytes();
				Log.d("SUCCESS", "statuscode " + statusCode + " body " + new String(response));
				try {
					JSONArray array = new JSONArray(new String(response));
					// Example: 3 stored rows before the request and 2 parsed entries give 5 > 3,
					// so the flag is set.
					Notification.parseNotifications(array, c);
					// Check if there are new notifications:
					if(size < Notification.getNotifications(c, ((MainActivity) c).getLoggedUser().getUsernameHash()).size())
						newNotifications = true;
                    // Redraws the rows so getView picks up the flag.
                    mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Failed requests are ignored; the flag and the list stay as they were.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) { }
		});
	}
}
