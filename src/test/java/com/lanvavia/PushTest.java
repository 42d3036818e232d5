/*
 * Feeds pushes to GCMIntentService as RECEIVE intents and checks the result against the top
 * activity that getRunningTasks reports. When another activity or no task is on top, the app posts
 * notification 7790 with the text, or with a big picture downloaded from the stub. With
 * MainActivity on top, a dialog asks before loading the push's url, and no notification is posted.
 * Tapping the notification opens MainActivity with the url and removes the notification.
 */
package com.lanvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Vibrator;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

	/** Delivers a push as the GCM service does. */
	private void push(String type, String alertMsg, String url) {
		// img always links to the stub's 3x2 PNG. alert_msg is left out when null, to check the
		// text used when a push carries none.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("url", url).putExtra("type", type).putExtra("img", server.url() + "intro.png");
		if (alertMsg != null) {
			intent.putExtra("alert_msg", alertMsg);
		}
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	/** What getRunningTasks(1) reports as the top activity. */
	private void inFront(String className) {
		// Only topActivity is set, and this single task is what the shadow reports.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), className);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7790);
	}

	@Test
	public void textPushNotifiesThenVibrates() {
		inFront(SettingActivity.class.getName());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		push("text", null, server.url());

		assertEquals("알림", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void imagePushShowsTheDownloadedPicture() {
		inFront(SettingActivity.class.getName());
		push("image", "새 사진", server.url());

		Notification n = notification();
		assertEquals("새 사진", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		// A width of 3 matches the stub's intro.png, so the picture is the downloaded one and not
		// a resource.
		assertEquals(3, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
	}

	@Test
	public void pushWhileTheAppHasNoTaskStillNotifies() {
		// No inFront call here, so the shadow reports no task at all.
		push("text", "새 글", server.url());
		assertEquals("새 글", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void mainInFrontAsksBeforeLoadingTheUrl() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView wv = main.findViewById(R.id.webView);
		inFront(MainActivity.class.getName());

		// A second push while the first dialog is open must dismiss it. The negative button leaves
		// the page loaded at start, and the positive button on a third push loads that push's url.
		push("text", "첫 소식", server.url() + "first");
		AlertDialog first = latestDialog();
		assertEquals("첫 소식", message(first));
		push("text", "둘째 소식", server.url() + "second");
		AlertDialog second = latestDialog();
		assertFalse(first.isShowing());
		assertEquals("둘째 소식", message(second));

		click(second, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(second.isShowing());
		assertEquals(server.url(), shadowOf(wv).getLastLoadedUrl());

		push("text", "셋째 소식", server.url() + "third");
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(server.url() + "third", shadowOf(wv).getLastLoadedUrl());
		assertNull(notification());
	}

	@Test
	public void tappingTheNotificationOpensMainWithTheUrl() throws Exception {
		push("text", "이벤트", server.url() + "event");
		// Sending the contentIntent acts like a tap. The intent it starts is then fed to a new
		// MainActivity to prove it carries the url.
		notification().contentIntent.send();

		Intent opened = nextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertNull(notification());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
		assertEquals(server.url() + "event", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
