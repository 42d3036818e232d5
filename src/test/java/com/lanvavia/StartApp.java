package com.lanvavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host, Robolectric, against the stub API server, and prints what a user
 * gets: the splash, the main screen, the push registration. The README's start command runs it;
 * the test command leaves it out.
 */
public class StartApp extends AppTest {

	private static Activity start(Intent intent) throws ClassNotFoundException {
		// The class comes from the intent, so the manifest, not this code, decides which activity
		// launches.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		Activity intro = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		ImageView iv = intro.findViewById(R.id.ivIntro);
		// The server's image or the bg_intro fallback, whichever the server's reply leads to.
		waitFor(() -> iv.getDrawable() != null || iv.getBackground() != null);
		System.out.println("splash: " + (iv.getDrawable() != null ? "the server's image, " + server.url() + "intro.png" : "bg_intro"));

		// Past the splash delay, so Main has been started.
		shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
		Activity main = start(nextStartedActivity());
		System.out.println(main.getClass().getSimpleName() + " loaded: " + shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());

		runNextService();
		waitFor(() -> Preferences.getUserToken(app) != null);
		System.out.println("token stored: " + Preferences.getUserToken(app));
		// Shows each token the server holds, true when push is on.
		System.out.println("server recorded (token=push on): " + server.push);
	}
}
