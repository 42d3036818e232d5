package com.lanvavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import apistub.ApiServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app in its host: the stub API server at HttpProtocal.URL, and the device's part done by hand
 * (the main looper, the activities and services the app asks for).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ApiServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = new ApiServer();
		// The URL is static, so this points every HttpProtocal at this test's own server, on a
		// fresh port each test; a test that changes it needs no reset.
		HttpProtocal.URL = server.url();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until done holds; the server's replies come on other threads. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Ten-second cap, polled every 10 ms, so a reply that never comes fails the test instead
		// of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Replies are posted to the main thread; without idling, their callbacks would never
			// run and done would never hold.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	Intent nextStartedActivity() {
		// Idles first so that activity starts posted through the main looper are counted.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Hands the next service start (GCM's registration) to GCMIntentService. */
	void runNextService() {
		Intent intent = shadowOf(app).getNextStartedService();
		// Robolectric starts no service by itself; this runs the next started one inline. It fails
		// if none was started.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	static AlertDialog latestDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the dialog's button; the dialog calls its listener through the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
