// Stand-in for GCMBaseIntentService of Google's GCM client library, which no registry serves: it turns the
// registration and message intents into the callbacks that the app's GCMIntentService overrides.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	/**
	 * The sender ids are ignored in this stub; the library's base service keeps them.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onDeletedMessages(Context context, int total);

	protected abstract void onError(Context context, String errorId);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(this, registrationId);
				onRegistered(this, registrationId);
			} else if (intent.getStringExtra("unregistered") != null) {
				String oldId = GCMRegistrar.getRegistrationId(this);
				GCMRegistrar.setRegistrationId(this, "");
				onUnregistered(this, oldId);
			} else if (error != null) {
				// On a recoverable SERVICE_NOT_AVAILABLE this stub does nothing, whereas the
				// library schedules a retry with backoff.
				if (!"SERVICE_NOT_AVAILABLE".equals(error) || !onRecoverableError(this, error)) {
					onError(this, error);
				}
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(this, intent.getIntExtra("total_deleted", 0));
			} else {
				onMessage(this, intent);
			}
		}
	}
}
