/*
 * Handles GCM callbacks for the app. On registration, it passes the new id, along with device and
 * app fields read from the current StartingActivity, to ServerUtilities.register; on
 * unregistration it calls ServerUtilities.unregister. Each incoming message posts a notification
 * built from the "price" extra. generateNotification splits that text at a separator into the
 * shown message and an optional URL, so a tap either opens the URL or brings back
 * StartingActivity. The other callbacks only log.
 */
package com.tellenex.LastStand;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		// The same sender string is passed to GCMRegistrar.register in
		// StartingActivity.registerWithGCM.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		System.out.println("Application trying to register..........");
		// Reads fields from the last created StartingActivity; if no activity has been created in
		// this process, the id is kept and the next launch sends it to the server.
		StartingActivity mainActivity = StartingActivity.getInstance();
		if (mainActivity == null) {
			return;
		}
		// The device label joins brand and device code with "/", so "brand" and "dev" give
		// "brand/dev"; IMSI and IMEI are statics set by getNetworkDetail and stay null if the SIM
		// state was absent or unknown.
		ServerUtilities.register(mainActivity, registrationId, mainActivity.brandName + "/" + mainActivity.modelNumber, StartingActivity.IMSI, StartingActivity.IMEI,
				mainActivity.msisdn, mainActivity.appID, mainActivity.gameID);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		ServerUtilities.unregister(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		String message = intent.getExtras().getString("price");
		generateNotification(context, message);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		// Returning the base result leaves the retry decision to GCMBaseIntentService.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, String message) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = "Bang Bang";
		
		// A message may carry a link after the separator
		String sep = "]|[";
		// For "Sale]|[target", eIndex is 4, so main_msg is "Sale" and extra_msg starts at index 4
		// + 3 = 7, giving "target"; without the separator the whole text is shown and no link is
		// used.
		int eIndex = message.indexOf(sep);
		String main_msg = message;
		String extra_msg = "";
		boolean isLink = false;
		if(eIndex > -1){
			main_msg = message.substring(0, eIndex);
			extra_msg = message.substring(eIndex + sep.length());
			// A message ending in the separator, such as "Sale]|[", leaves extra_msg empty, so the
			// notification opens the app instead of a link.
			if(extra_msg != null && extra_msg.length() > 0) isLink = true;
		}
		Log.e("GCM", main_msg + "&&" + extra_msg);
		Intent notificationIntent;
		if(isLink)
		{
			notificationIntent = new Intent(Intent.ACTION_VIEW); 
			notificationIntent.setData(Uri.parse(extra_msg)); 
		}
		else
		{
			notificationIntent = new Intent(context, StartingActivity.class);
			// The full message, separator included, is passed to StartingActivity under "push_id".
			notificationIntent.putExtra("push_id", message);
		}

		
		// CLEAR_TOP with SINGLE_TOP brings back an existing StartingActivity instead of stacking a
		// new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		//The pending intent to launch when the user selects this notification
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The default notification sound is played on the system stream set below.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
 
        // The small icon is found by resource name at runtime, and tapping the notification and
        // the "click to view" action both fire the same pIntent.
        Notification mNotification = new Notification.Builder(context)
 
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(main_msg))
                .setContentText(main_msg)
                .setSmallIcon(context.getResources().getIdentifier("ic_launcher", "drawable", "com.tellenex.LastStand"))
                .setContentIntent(pIntent)
                .setSound(soundUri, AudioManager.STREAM_SYSTEM)
                .setAutoCancel(true)
                .addAction(0, "click to view", pIntent).build();

        // Id 0, together with request code 0 and FLAG_UPDATE_CURRENT, makes each new push replace
        // the shown notification and its intent extras.
        notificationManager.notify(0, mNotification);
	}

}
