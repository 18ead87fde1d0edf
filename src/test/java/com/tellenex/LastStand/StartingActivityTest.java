/*
 * Robolectric tests of StartingActivity by itself: what a launch leaves behind (notification 888
 * cancelled, exactly one Friday reminder alarm, landscape orientation, brand and model read from
 * Build), how getNetworkDetail fills the static MCC, MNC, IMSI and IMEI fields only while the SIM
 * is ready, and the two methods the game calls, startTheNotification and saveTheCurrentLevelNo.
 */
package com.tellenex.LastStand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class StartingActivityTest {

	@Test
	public void launchSetsTheReminderAndKeepsTheDevice() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted before the launch so the test can show the launch cancels it; the check below
		// looks it up as 888.
		notificationManager.notify(StartingActivity.MY_NOTIFICATION_ID, new Notification());

		StartingActivity activity = Robolectric.buildActivity(StartingActivity.class).setup().get();

		assertNull(shadowOf(notificationManager).getNotification(888));
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Exactly one alarm, so a launch sets a single reminder.
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		ReminderTest.assertNextFridayAt2001(alarm.getTriggerAtMs());
		assertEquals(MyNotificationReciever.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(Build.BRAND, activity.brandName);
		assertEquals(Build.DEVICE, activity.modelNumber);
	}

	@Test
	public void networkDetailsAreReadOnlyFromASim() {
		StartingActivity activity = Robolectric.buildActivity(StartingActivity.class).setup().get();
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
		// The operator code "310260" is expected to split into its first three digits, "310" as
		// MCC, and the rest, "260", as MNC.
		telephony.setNetworkOperator("310260");
		telephony.setSubscriberId("310260000000001");
		telephony.setDeviceId("490154203237518");

		activity.getNetworkDetail();
		assertEquals("310", StartingActivity.MCC);
		assertEquals("260", StartingActivity.MNC);
		assertEquals("310260000000001", StartingActivity.IMSI);
		assertEquals("490154203237518", StartingActivity.IMEI);

		// The fields are static and outlive the activity, so they are cleared first; otherwise the
		// values from the ready-SIM case would pass the null checks below only if getNetworkDetail
		// reset them.
		StartingActivity.MCC = StartingActivity.MNC = StartingActivity.IMSI = StartingActivity.IMEI = null;
		telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// With no SIM, getNetworkDetail must leave all four fields unset.
		activity.getNetworkDetail();
		assertNull(StartingActivity.MCC);
		assertNull(StartingActivity.MNC);
		assertNull(StartingActivity.IMSI);
		assertNull(StartingActivity.IMEI);
	}

	@Test
	public void gamePostsTheInGameNotification() {
		StartingActivity activity = Robolectric.buildActivity(StartingActivity.class).setup().get();

		// The given text becomes the content of notification 888, which is expected to carry
		// FLAG_AUTO_CANCEL so a tap dismisses it.
		activity.startTheNotification("Wave 3 is coming");

		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = shadowOf(notificationManager).getNotification(888);
		assertEquals("Wave 3 is coming", shadowOf(notif).getContentText());
		assertTrue((notif.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(notif.contentIntent).getSavedIntent();
		assertEquals(StartingActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void gameSavesTheCurrentLevel() {
		StartingActivity activity = Robolectric.buildActivity(StartingActivity.class).setup().get();

		// Expected in the private preferences file "MyPref" under "levelno"; the default 0 in the
		// read shows a missing value.
		activity.saveTheCurrentLevelNo(12);

		assertEquals(12, activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("levelno", 0));
	}
}
