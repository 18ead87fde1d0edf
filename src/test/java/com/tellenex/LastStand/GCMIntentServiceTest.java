/*
 * Robolectric tests that drive StartingActivity and GCMIntentService against an in-process
 * GameServer. Before each test a server starts on a free port and its URL is written into
 * ServerUtilities.SERVER_URL; after each test the current server is stopped. GCMRegistrar.register
 * here issues a random id and queues a start of GCMIntentService, and the tests pop that intent
 * and deliver it with handle. The cases cover registration on launch, a launch with no network,
 * retrying a registration the server missed, unregistration, and the text and tap target of push
 * notifications.
 */
package com.tellenex.LastStand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	/**
	 * Action of both the intent that GCMRegistrar.register starts and the hand-built registration
	 * and unregistration intents below.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private final Application app = RuntimeEnvironment.getApplication();
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port; getPort reads back the one actually bound.
		server = new GameServer(0);
		// SERVER_URL is static and stopServer does not restore it.
		ServerUtilities.SERVER_URL = "http://localhost:" + server.getPort();
	}

	@After
	public void stopServer() {
		// Stops whichever server the field holds at the end, so a test that replaces it has the
		// replacement stopped.
		server.stop();
	}

	private static void handle(Intent intent) {
		// Runs onHandleIntent synchronously on the test thread, so the service's work is done when
		// this returns.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	/**
	 * Launches the game and hands the registration that it asks for to GCMIntentService.
	 */
	private String launchAndRegister() {
		// setup runs the activity through onResume; the launch is expected to ask GCMRegistrar for
		// a registration, which queues the started service popped next.
		Robolectric.buildActivity(StartingActivity.class).setup();
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(REGISTRATION, registration.getAction());
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		handle(registration);
		String regId = GCMRegistrar.getRegistrationId(app);
		// Shows the service stored the id from the intent before handle returned.
		assertEquals(registration.getStringExtra("registration_id"), regId);
		return regId;
	}

	@Test
	public void launchRegistersTheDeviceWithGcmAndTheServer() {
		String regId = launchAndRegister();

		Map<String, String> device = server.getDevice(regId);
		assertEquals(Build.BRAND + "/" + Build.DEVICE, device.get("name"));
		assertEquals("111", device.get("appID"));
		assertEquals("GID_BANGBANG", device.get("gameID"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void launchWithoutNetworkAsksForNoRegistration() {
		// With no active network the device looks offline, and the launch must then start no
		// registration service.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		Robolectric.buildActivity(StartingActivity.class).setup();

		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deviceTheServerMissedIsSentOnTheNextLaunch() throws Exception {
		// With the server down the post fails, so the id is kept locally but the on-server flag
		// stays false.
		server.stop();
		String regId = launchAndRegister();
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		// The new server gets a new port, so the URL must be updated or the retry would still hit
		// the dead one.
		server = new GameServer(0);
		ServerUtilities.SERVER_URL = "http://localhost:" + server.getPort();
		launchAndWaitForTheServer();

		assertEquals("GID_BANGBANG", server.getDevice(regId).get("gameID"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void registrationBeforeAnyLaunchIsSentOnTheFirstLaunch() throws Exception {
		// Clears the static mInstance before the registration arrives, as if no launch had
		// happened; the test expects the id to stay unsent until the launch below.
		StartingActivity.mInstance = null;
		handle(new Intent(REGISTRATION).putExtra("registration_id", "early-id"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		launchAndWaitForTheServer();

		assertEquals("GID_BANGBANG", server.getDevice("early-id").get("gameID"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}

	/**
	 * Launches the game, which asks GCM for nothing and sends the kept id to the server from its AsyncTask.
	 */
	private void launchAndWaitForTheServer() throws InterruptedException {
		Robolectric.buildActivity(StartingActivity.class).setup();
		// Polls the flag at most 100 times, 50 ms apart, about 5 s in all, stopping as soon as it
		// turns true; if it never does, the caller's assertTrue fails.
		for (int i = 0; i < 100 && !GCMRegistrar.isRegisteredOnServer(app); i++) {
			Thread.sleep(50);
		}
		// Runs whatever the background work posted back to the main looper before the caller
		// checks the server.
		ShadowLooper.idleMainLooper();
		// A launch that already has a kept id must not ask GCM for another.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void unregistrationTakesTheDeviceOffTheServer() {
		String regId = launchAndRegister();
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// The "unregistered" extra makes the base service clear the stored id and pass the old one
		// to onUnregistered, which is expected to remove it from the server.
		handle(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));

		assertNull(server.getDevice(regId));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	private Notification push(String message) {
		// The push text travels in the "price" extra, and the notification is looked up under id
		// 0.
		handle(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("price", message));
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test
	public void pushShowsTheMessageAndOpensTheGame() {
		Notification notif = push("Double coins this weekend");

		assertEquals("Bang Bang", shadowOf(notif).getContentTitle());
		assertEquals("Double coins this weekend", shadowOf(notif).getContentText());
		Intent open = shadowOf(notif.contentIntent).getSavedIntent();
		assertEquals(StartingActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Double coins this weekend", open.getStringExtra("push_id"));
	}

	@Test
	public void pushWithALinkOpensTheLinkUnlessItIsEmpty() {
		Notification notif = push("New weapons]|[http://localhost/weapons");
		assertEquals("New weapons", shadowOf(notif).getContentText());
		Intent open = shadowOf(notif.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("http://localhost/weapons"), open.getData());

		// An empty link after the separator falls back to opening the game.
		notif = push("New weapons]|[");
		assertEquals("New weapons", shadowOf(notif).getContentText());
		open = shadowOf(notif.contentIntent).getSavedIntent();
		assertEquals(StartingActivity.class.getName(), open.getComponent().getClassName());
	}
}
