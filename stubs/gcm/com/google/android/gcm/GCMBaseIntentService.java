/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * Hands the intents that GCM delivers to the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	protected GCMBaseIntentService(String... senderIds) {
		super("gcm " + String.join(",", senderIds));
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra("unregistered");
			if (registrationId != null) {
				store(registrationId);
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				store("");
				onUnregistered(context, unregistered);
			} else {
				// Every error goes straight to onError in this stub. The real library first offers
				// SERVICE_NOT_AVAILABLE to onRecoverableError and retries with backoff.
				onError(context, intent.getStringExtra("error"));
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	private void store(String registrationId) {
		getSharedPreferences(GCMRegistrar.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(GCMRegistrar.DELIVERED_ID, registrationId).apply();
	}
}
