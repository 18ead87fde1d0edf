/*
 * Registers and unregisters the device on the game's server: each public method builds an ordered
 * map of form fields and hands it to post, which URL-encodes the non-null values into a UTF-8
 * body, POSTs it to SERVER_URL plus the endpoint path and reports whether the answer was 200.
 * GCMRegistrar's on-server flag changes only on a true result, so any failed post leaves it as it
 * was. SERVER_URL is a mutable static read on every call, so whatever it holds at call time is the
 * target. Failures are logged and turned into false, never thrown.
 */
package com.tellenex.LastStand;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the device's GCM registration to the game's server.
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	/**
	 * The game's server.
	 */
	static String SERVER_URL = "http://localhost:8080";

	private ServerUtilities() {
	}

	/**
	 * Registers the device on the server; on success it is marked as registered on the server, else the
	 * next launch sends it again.
	 */
	public static void register(Context context, String regId, String name, String imsi, String imei, String msisdn, String appID, String gameID) {
		// LinkedHashMap keeps insertion order, so the body lists the fields in the order they are
		// put here, regId first and gameID last.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("regId", regId);
		params.put("name", name);
		params.put("imsi", imsi);
		params.put("imei", imei);
		params.put("msisdn", msisdn);
		params.put("appID", appID);
		params.put("gameID", gameID);
		if (post(SERVER_URL + "/register", params)) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
	}

	/**
	 * Sends only regId; a failed post leaves the device still marked as registered on the server.
	 */
	public static void unregister(Context context, String regId) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("regId", regId);
		if (post(SERVER_URL + "/unregister", params)) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}

	/**
	 * Posts the params that have a value as form fields; true when the server answers OK.
	 */
	private static boolean post(String endpoint, Map<String, String> params) {
		// Declared outside the try so that finally can disconnect it; it stays null if building
		// the body fails before the connection opens.
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				// A null value drops its key as well, so {regId=a, name=null, imsi=b} becomes
				// "regId=a&imsi=b"; keys are sent unencoded, only values are encoded.
				if (param.getValue() != null) {
					// The '&' goes only between fields actually written, so leading nulls never
					// leave a stray separator.
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			}
			byte[] bytes = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(endpoint).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// The declared length comes from the encoded bytes and must be set before
			// getOutputStream; writing more or fewer bytes than declared makes the request fail.
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// Blocks until the server answers; any status other than 200, even another 2xx, counts
			// as failure.
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				return true;
			}
			Log.e(TAG, "Server answered " + status + " to " + endpoint);
		} catch (IOException e) {
			Log.e(TAG, "Could not reach " + endpoint, e);
		} finally {
			// Runs on every path, including the early return true.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return false;
	}
}
