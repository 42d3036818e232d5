/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * It does the GCM service's part on this device: register hands the device's registration id, a
 * new one the first time, to the app's <package>.GCMIntentService as a REGISTRATION intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
	static final String PREFERENCES = "gcm_stand_in";
	static final String DELIVERED_ID = "delivered_id";

	private GCMRegistrar() {
	}

	/** Push delivery came with Android 2.2 (FROYO); older devices can't use it. */
	public static void checkDevice(Context context) {
		// Only the SDK level is checked here; the library also throws when the Google Services
		// Framework package is missing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("no push delivery on SDK " + Build.VERSION.SDK_INT);
		}
	}

	/** The manifest must declare the permission that GCM needs to deliver messages to this package. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("the manifest lacks " + permission);
		}
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		String id = getRegistrationId(context);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, id.isEmpty() ? UUID.randomUUID().toString() : id);
		context.startService(intent);
	}

	/** The id last delivered to onRegistered, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(DELIVERED_ID, "");
	}

	/** Nothing is held between calls here, so there is nothing to release. */
	public static void onDestroy(Context context) {
	}
}
