/*
 * Tests of the weekly reminder loop: MyNotificationReciever posts notification 891, whose tap
 * opens StartingActivity and whose dismissal broadcasts "notification_cancelled" to
 * NewMyNotificationReciever. That receiver then sets an RTC_WAKEUP alarm for the next Friday at
 * 20:01 that fires MyNotificationReciever again with the same extra. assertNextFridayAt2001 is
 * also used by StartingActivityTest to check the alarm set on launch. One test moves the default
 * time zone so that the device clock reads Saturday.
 */
package com.tellenex.LastStand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	/**
	 * Friday 20:01 of the current week, or of next week once that is past; the code keeps the current
	 * seconds, which may have ticked on since.
	 */
	static void assertNextFridayAt2001(long triggerAtMs) {
		// Calendar.getInstance uses the default zone, so the Saturday test's zone change applies
		// here too; setting DAY_OF_WEEK stays in the current week, so on a Saturday the Friday
		// found is yesterday, which is not after now, and one week is added.
		Calendar expected = Calendar.getInstance();
		expected.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		expected.set(Calendar.HOUR_OF_DAY, 20);
		expected.set(Calendar.MINUTE, 1);
		if (expected.getTimeInMillis() <= System.currentTimeMillis()) {
			expected.add(Calendar.WEEK_OF_YEAR, 1);
		}
		// The 5000 ms tolerance covers the seconds and milliseconds kept from now, plus the time
		// between the code under test and this check.
		assertEquals(expected.getTimeInMillis(), triggerAtMs, 5000);
	}

	@Test
	public void reminderPostsNotification891() {
		// The "891" extra is expected to be passed on to the intent that the notification opens.
		new MyNotificationReciever().onReceive(app, new Intent().putExtra("891", 891));

		Notification notif = shadowOf(notificationManager).getNotification(891);
		assertEquals("The Last Stand", shadowOf(notif).getContentTitle());
		assertEquals("Zombie hoarde is back. Civilians need your help.", shadowOf(notif).getContentText());
		Intent open = shadowOf(notif.contentIntent).getSavedIntent();
		assertEquals(StartingActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(891, open.getIntExtra("891", 0));
		Intent cleared = shadowOf(notif.deleteIntent).getSavedIntent();
		// The delete intent must be a broadcast, so that dismissing the notification reaches
		// NewMyNotificationReciever.
		assertTrue(shadowOf(notif.deleteIntent).isBroadcastIntent());
		assertEquals("notification_cancelled", cleared.getAction());
		assertEquals(NewMyNotificationReciever.class.getName(), cleared.getComponent().getClassName());
	}

	@Test
	public void clearingTheReminderSetsItAgainOnFriday() throws Exception {
		// An action other than "notification_cancelled" must schedule nothing.
		new NewMyNotificationReciever().onReceive(app, new Intent("some_other_action"));
		assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());

		new MyNotificationReciever().onReceive(app, new Intent());
		// Sending the delete intent delivers the broadcast; idling the main looper runs the queued
		// receiver before the alarm is read.
		shadowOf(notificationManager).getNotification(891).deleteIntent.send();
		ShadowLooper.idleMainLooper();

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertNextFridayAt2001(alarm.getTriggerAtMs());
		Intent fire = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MyNotificationReciever.class.getName(), fire.getComponent().getClassName());
		// The alarm fires MyNotificationReciever with the same 891 extra, which closes the weekly
		// loop.
		assertEquals(891, fire.getIntExtra("891", 0));
	}

	@Test
	public void onSaturdayTheReminderWaitsForNextFriday() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		long now = System.currentTimeMillis();
		// Moves now to Saturday 12:xx UTC in the current week, keeping minutes and seconds; the
		// difference becomes the raw offset of a new default zone. If now is Wednesday 09:30 UTC,
		// saturdayNoon is Saturday 12:30 UTC and the offset is 270,000,000 ms, so the local clock
		// reads Saturday 12:30. An offset within a week fits in an int.
		Calendar saturdayNoon = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		saturdayNoon.setTimeInMillis(now);
		saturdayNoon.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		saturdayNoon.set(Calendar.HOUR_OF_DAY, 12);
		// The phone's clock shows Saturday noon.
		TimeZone.setDefault(new SimpleTimeZone((int) (saturdayNoon.getTimeInMillis() - now), "Saturday"));
		try {
			Robolectric.buildActivity(StartingActivity.class).setup();
			// On Saturday the alarm set by the launch must be next Friday, not yesterday's.
			assertNextFridayAt2001(shadowOf(alarmManager).getNextScheduledAlarm().getTriggerAtMs());

			new MyNotificationReciever().onReceive(app, new Intent());
			shadowOf(notificationManager).getNotification(891).deleteIntent.send();
			ShadowLooper.idleMainLooper();
			assertNextFridayAt2001(shadowOf(alarmManager).getNextScheduledAlarm().getTriggerAtMs());
		} finally {
			// Restored in finally so that a failed assertion does not leave later tests on the
			// Saturday zone.
			TimeZone.setDefault(zone);
		}
	}
}
