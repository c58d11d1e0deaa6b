/*
 * Shows the logged-in user's notifications in a pull-to-refresh list built in code. The list is
 * first filled from local storage, filtered by the user's username hash. onRefresh then fetches
 * from the server, passes the JSON array to Notification.parseNotifications, and reloads the list
 * from storage. The adapter reads the fragment's notifications list directly, so each update is
 * clear and addAll followed by notifyDataSetChanged. Tapping a row opens its details with an
 * optional link, and a long press offers deletion followed by a refresh.
 */
package com.britelin.deye.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.control.HttpClient;
import com.britelin.deye.db.Notification;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class NotificationsFragment extends DeyeFragment implements SwipeRefreshLayout.OnRefreshListener {

    public final static String FRAGMENT_ID = "NotificationsFragment";
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView.Adapter mAdapter;
    /**
     * Shared with the inner adapter, which reads it for both count and rows; it is refilled in
     * place rather than replaced.
     */
    private ArrayList<Notification> notifications;

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        refreshLayout = new SwipeRefreshLayout(getActivity());
        notifications = new ArrayList<Notification>();
        // Stored notifications appear at once, before any server response.
        notifications.addAll(Notification.getNotifications(getActivity(), ((MainActivity) getActivity()).getLoggedUser().getUsernameHash()));
        mAdapter = new NotificationAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(layoutManager);
        list.setAdapter(mAdapter);
        refreshLayout.addView(list);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(this);
        // Starts a server fetch on each view creation; setRefreshing(true) is never called, so no
        // spinner shows for this first fetch.
        onRefresh();
        return refreshLayout;
    }

    @Override
    public void onResume(){
        super.onResume();
        ((MainActivity)getActivity()).currentFragment = this;
        getActivity().setTitle(R.string.fragment_title_notifications);
    }

    @Override
    public void onRefresh() {
        // Captures the activity when the request starts; both callbacks use it, and onSuccess
        // casts it to MainActivity to get the logged user's hash.
        final Context c = getActivity();
        HttpClient.notifications(c, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(responseBody == null)
                    responseBody = "".getBytes();
                Log.d("SUCCESS","statuscode "+statusCode+" body "+new String(responseBody));
                try{
                    // The body must be a JSON array; anything else, including an empty body, goes
                    // to onFailure as a server error. Parsed items are stored first, and the list
                    // is then reloaded from storage rather than built from the array.
                    JSONArray array = new JSONArray(new String(responseBody));
                    Notification.parseNotifications(array,c);
                    notifications.clear();
                    notifications.addAll(Notification.getNotifications(c,((MainActivity)c).getLoggedUser().getUsernameHash()));
                    refreshLayout.setRefreshing(false);
                    mAdapter.notifyDataSetChanged();
                }catch(JSONException e){
                    e.printStackTrace();
                    this.onFailure(0,null,"Error on server response".getBytes(),null);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(responseBody == null)
                    responseBody = "".getBytes();
                String response = new String(responseBody);
                Log.d("FAIL","statuscode "+statusCode+" body "+response);
                // Failure only stops the spinner and redraws, so the list keeps its earlier
                // contents.
                refreshLayout.setRefreshing(false);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder>{

        public class ViewHolder extends RecyclerView.ViewHolder{
            public View view;
            public TextView text1;

            public ViewHolder(View v){
                super(v);
                view = v;
                text1 = (TextView)v.findViewById(R.id.text1);
            }
        }

        public NotificationAdapter() {
            super();
        }

        @Override
        public NotificationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_two_line, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Only the title is shown in the row, though a two-line layout is used; the body
            // appears in the tap dialog.
            final Notification n = notifications.get(position);
            holder.text1.setText(n.getTitle());
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(getActivity());
                    ab.setTitle(n.getTitle()).setMessage(n.getBody());
                    // The open button is added only when the notification has a non-empty link.
                    if(n.getLink() != null && !n.getLink().isEmpty()){
                        ab.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String link = n.getLink();
                                if(link != null && !link.isEmpty()) {
                                    if(!link.contains("://"))
                                        link = "http://"+link;
                                    Uri uri = Uri.parse(link);
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(browserIntent);
                                }
                            }
                        });
                    }
                    ab.setNegativeButton(android.R.string.cancel,null).show().setCanceledOnTouchOutside(true);
                }
            });
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle(R.string.notification_dialog)
                            .setMessage(R.string.notification_dialog_message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The row is removed from storage, then onRefresh refetches
                                    // and reloads from storage. If that fetch fails, the list is
                                    // not reloaded and the deleted row stays visible until a later
                                    // successful refresh.
                                    Notification.deleteNotification(n,getActivity());
                                    onRefresh();
                                }
                            }).setNegativeButton(android.R.string.no, null).show().setCanceledOnTouchOutside(true);
                    // Returning true consumes the long press, so the tap listener does not also
                    // fire.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }
    }
}
