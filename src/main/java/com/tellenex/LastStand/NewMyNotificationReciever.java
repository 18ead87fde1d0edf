package com.tellenex.LastStand;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class NewMyNotificationReciever extends BroadcastReceiver {

	
	public NewMyNotificationReciever() {
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// getAction() is null for a broadcast sent without an action, which would throw here.
		if (intent.getAction().equals("notification_cancelled")) {

		// After the notification is cleared, schedule
		// MyNotificationReciever again

		AlarmManager am;
		PendingIntent pendingIntent;
		 am = (AlarmManager) context.getSystemService
				(Context.ALARM_SERVICE);

		Intent in = new Intent(context,
				MyNotificationReciever.class);
		in.putExtra("891", 891);

		// FLAG_ONE_SHOT lets the PendingIntent be sent only once; a later reschedule needs a fresh
		// one.
		pendingIntent = 
				PendingIntent.getBroadcast(
						context, 0,in, 
						PendingIntent.FLAG_ONE_SHOT);

		Calendar calendar = Calendar.getInstance();

		// The Current Time
		calendar.setTimeInMillis(System.currentTimeMillis());

		calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 20);
		calendar.set(Calendar.MINUTE, 1);
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
			calendar.add(Calendar.WEEK_OF_YEAR, 1);
		}

		// The trigger is Friday 20:01 of the current week, or of next week once
		// that is past.
		am.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),
				pendingIntent);
	
		}
	}
}
