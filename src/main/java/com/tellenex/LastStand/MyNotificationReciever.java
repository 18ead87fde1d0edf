/*
 * Posts the weekly reminder when the alarm broadcast arrives. Each receive shows notification 891,
 * which opens StartingActivity with extra "891". It also attaches a delete intent, so dismissing
 * the notification sends "notification_cancelled" to NewMyNotificationReciever, which schedules
 * the next alarm. The context field is shared, and onReceive sets it before getDeleteIntent reads
 * it.
 */
package com.tellenex.LastStand;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Random;

public class MyNotificationReciever extends BroadcastReceiver {

	Context context;
	String msg;

	public MyNotificationReciever(Context ref) {
		this.context = ref;
	}

	public MyNotificationReciever() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;

		int min = 65;
		int max = 70;

		Random rand = new Random();

		// randomNum falls in 65..70, but every branch assigns the same text, so the drawn value
		// never changes the message.
		int randomNum = rand.nextInt((max - min) + 1) + min;
		if (randomNum == 66) {
			msg = "Zombie hoarde is back. Civilians need your help.";
		}

		else if (randomNum == 67) {

			msg = "Zombie hoarde is back. Civilians need your help.";
		} else {
			msg = "Zombie hoarde is back. Civilians need your help.";

		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, StartingActivity.class);
		notificationIntent.putExtra("891", 891);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with flags 0 reuses an existing matching PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		Notification notif = new Notification(context.getResources().getIdentifier("ic_launcher", "drawable", "com.tellenex.LastStand"),
				"The Last Stand", System.currentTimeMillis());
		notif.setLatestEventInfo(context, "The Last Stand", msg, contentIntent);
		notif.deleteIntent = getDeleteIntent();
		
		
		// A repeat with id 891 replaces the shown reminder; this id differs from
		// StartingActivity's 888.
		notificationManager.notify(891, notif);

	} // CLOSE onReceive

	// Protected Pending Intent having the intent for
	// setting the NotificationCancelled Receiver Class

	protected PendingIntent getDeleteIntent() {
		// Relies on this.context, which a receiver created by the system only gets in onReceive.
		Intent intent = new Intent(context, NewMyNotificationReciever.class);

		intent.setAction("notification_cancelled");

		// FLAG_CANCEL_CURRENT drops any earlier delete PendingIntent before creating this one.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
