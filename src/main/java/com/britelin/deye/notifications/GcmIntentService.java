/*
 * Handles Google Cloud Messaging pushes passed on by GcmBroadcastReceiver. For a regular message
 * that has extras, it shows or clears the app's single notification. A badge other than "0" posts
 * a notification with the app name, the message text and the badge count, which opens MainActivity
 * when tapped. A badge of "0" or a missing badge cancels all the app's notifications.
 */
package com.britelin.deye.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.db.User;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	/**
	 * A fixed id makes each new notification replace the previous one instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			/*
			 * Only regular messages produce a notification
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				// ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				sendFullNotification(extras);
			}
		}
		// Runs for every intent, including ignored or empty ones, so the wake lock taken when the
		// intent was delivered is released.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendFullNotification(Bundle extra) {
		// Shows when nobody is logged in or the logged user has a non-empty auth token; a logged
		// user with an empty token gets nothing, not even the cancel.
		if(User.getLoggedUser(this) == null || !User.getLoggedUser(this).getAuthToken().isEmpty()){
			Log.d(TAG, "Received D-EYE notification");
			
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	
			Intent sIntent = new Intent(this, MainActivity.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
			// notifications.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, sIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this);
	
			String badge = extra.getString("badge");
	
			// A badge of "0" clears all notifications
			if (badge != null && !badge.equalsIgnoreCase("0")) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.mipmap.notification);
	
				mBuilder.setLargeIcon(bm)
								.setSmallIcon(R.mipmap.notification)
								.setContentTitle(
										getApplicationContext().getResources()
												.getString(R.string.app_name))
								.setContentText(extra.getString("message"))
								.setContentInfo(badge)
								.setLights(0xff, 500, 1000)
								.setContentIntent(contentIntent);
	
				// Sound and ticker are added only when a message key exists; without it the
				// content text above is null.
				if (extra.containsKey("message"))
					mBuilder.setSound(
							RingtoneManager
									.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
							.setTicker(extra.getString("message"));
	
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			} else
				mNotificationManager.cancelAll();
		}
	}
}
