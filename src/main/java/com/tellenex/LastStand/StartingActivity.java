/*
 * Unity host activity. On create it records device brand and model plus SIM-derived identifiers,
 * publishes itself through mInstance for GCMIntentService, and starts GCM registration when a
 * network is active. It also runs a weekly local reminder: onCreate cancels notification 888 and
 * any pending MyNotificationReciever alarm, and onStart re-arms a one-shot RTC_WAKEUP alarm for
 * the next Friday 20:01. setAlarm_sun reuses the am and pendingIntent fields built in onCreate, so
 * onCreate must run before onStart arms the alarm.
 */
package com.tellenex.LastStand;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

public class StartingActivity extends UnityPlayerActivity {
	public String brandName;
	public String modelNumber;
	Calendar cal1;
	public String msisdn;
	/**
	 * Static fields filled by getNetworkDetail and read by GCMIntentService without an instance.
	 */
	public static String MCC, MNC, IMSI, IMEI;
	public String appID = "111";
	public String gameID = "GID_BANGBANG";
	/**
	 * The most recently created activity; it stays null until the first onCreate.
	 */
	public static StartingActivity mInstance;

	int timeToFire = 1;

	/**
	 * Id used for startTheNotification and cancelled in onCreate and cancelTimeAlarm.
	 */
	public static int MY_NOTIFICATION_ID = 888;

	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle intent_extras;

		intent_extras = getIntent().getExtras();
		if (intent_extras != null) {

			// A launch from the reminder notification carries extra "891" and sets callonce.
			if (intent_extras.containsKey("891")) {
				if (!callonce) {
					callonce = true;
				}
			}
		}

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		new MyNotificationReciever(this);
		context = this;

		// Published before registerWithGCM so onRegistered can find this instance; brandName and
		// modelNumber are filled before registration starts.
		mInstance = this;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		notificationManager.cancel(MY_NOTIFICATION_ID);
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, MyNotificationReciever.class);

		// Intent matching ignores extras, so cancelling this also clears the alarm
		// NewMyNotificationReciever sets with extra "891".
		pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		am.cancel(pendingIntent);

		isAlarmSet = false;

		brandName = Build.BRAND;
		modelNumber = Build.DEVICE;

		getNetworkDetail();
		registerWithGCM();

	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	NotificationManager notificationManager;

	public Context context;

	@Override
	protected void onStart() {

		super.onStart();

		// Cancelling first means each start leaves exactly one pending reminder alarm.
		cancelTimeAlarm();

		// setOneTimeAlarm ignores its argument, so 45 has no effect on the trigger time.
		setOneTimeAlarm(45);

	}

	boolean isAlarmSet = false;
	boolean callonce = false;


	AlarmManager am;

	PendingIntent pendingIntent;

	public void cancelTimeAlarm() {
		// Only acts after setOneTimeAlarm, and uses the context field set in onCreate.
		if (isAlarmSet == true) {
			// Removing Notification
			notificationManager.cancel(MY_NOTIFICATION_ID);

			// Removing the alarm
			am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, MyNotificationReciever.class);
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

			am.cancel(pendingIntent);
			isAlarmSet = false;
		}

	}

	public void setOneTimeAlarm(int time) {

		isAlarmSet = true;

		// setAlarm_sun ignores dayOfWeek and always targets Friday.
		setAlarm_sun(7);

	}

	public void setAlarm_sun(int dayOfWeek) {

		Calendar calendar = Calendar.getInstance();

		// Sets Friday at 20:01 of the current week, keeping the current seconds;
		// once that moment is past, next week's is taken.
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);

		calendar.set(Calendar.HOUR_OF_DAY, 20);

		calendar.set(Calendar.MINUTE, 1);

		// At Friday 21:00, the set gives today 20:01, which is past, so a week is added; on a
		// Wednesday, this week's Friday is still ahead.
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
			calendar.add(Calendar.WEEK_OF_YEAR, 1);
		}

		// Uses the pendingIntent from onCreate or cancelTimeAlarm; an alarm set with a matching
		// PendingIntent replaces any earlier one.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

	}

	@Override
	protected void onStop() {

		super.onStop();

	}

	// Used to display the notification.
	@SuppressWarnings("deprecation")
	public void startTheNotification(String msg) {

		Intent notificationIntent = new Intent(context, StartingActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with flags 0 reuses an existing matching PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		Notification notif = new Notification(context.getResources().getIdentifier("ic_launcher", "drawable", "com.tellenex.LastStand"), "BANG BANG!",
				System.currentTimeMillis());
		notif.setLatestEventInfo(getApplicationContext(), "The Last Stand", msg, contentIntent);

		// The notification is removed once the user taps it
		notif.flags = Notification.FLAG_AUTO_CANCEL;

		notificationManager.notify(MY_NOTIFICATION_ID, notif);

	}

	// GCM
	private void registerWithGCM() {
		// With no active network, no registration is attempted on this launch.
		if (checkNetworkData()) {

			final String regId = GCMRegistrar.getRegistrationId(context);
			System.out.println("Registration iD    --->" + regId);
			// An empty id means the device is not yet registered; register runs asynchronously and
			// its result reaches GCMIntentService.onRegistered.
			if (regId.equals("")) {

				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
			} else {

				// Already holding an id but not confirmed on the server, the id is resent off the
				// UI thread.
				if (!GCMRegistrar.isRegisteredOnServer(context)) {
					mRegisterTask = new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {

							System.out.println("Registration iD    --->" + regId);

							// mInstance is used because this inside the anonymous task refers to
							// the AsyncTask.
							ServerUtilities.register(mInstance, regId, brandName + "/" + modelNumber, IMSI, IMEI, msisdn, appID, gameID);

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// Clearing the field drops the finished task.
							mRegisterTask = null;
						}

					};

					// execute AsyncTask
					mRegisterTask.execute(null, null, null);
				}

			}
		}
	}

	private boolean checkNetworkData() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null
		if (activeNetwork != null) {

			return true;
		}
		return false;

	}

	public void saveTheCurrentLevelNo(int levelNo) {

		// Private preferences file "MyPref" keeps the level under "levelno"; commit writes it
		// synchronously.
		SharedPreferences sharedpreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedpreferences.edit();

		editor.putInt("levelno", levelNo);

		editor.commit();

	}

	// Method to get the network related info like MCC,MNC,IMEI,IMSI
	public void getNetworkDetail() {
		TelephonyManager mTelephonyMgr;

		mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// For an absent or unknown SIM the statics keep their previous values, which are null on
		// first run.
		switch (mTelephonyMgr.getSimState()) {
		case TelephonyManager.SIM_STATE_ABSENT:
			/**
			 * No sim inserted
			 * */
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			/**
			 * Could not know the state of SIM
			 * */
			break;
		default:
			IMSI = mTelephonyMgr.getSubscriberId();
			String networkOperator = mTelephonyMgr.getNetworkOperator();
			// An operator "123456" gives MCC "123" and MNC "456"; a string shorter than three
			// characters leaves both unchanged.
			if (networkOperator != null && networkOperator.length() >= 3) {
				MCC = networkOperator.substring(0, 3);
				MNC = networkOperator.substring(3);
			}
			IMEI = mTelephonyMgr.getDeviceId();
		}
	}
	
	
	
	/**
	 * Returns null before any onCreate, otherwise the last created activity.
	 */
	public static StartingActivity getInstance(){
		return mInstance;
	}
}
