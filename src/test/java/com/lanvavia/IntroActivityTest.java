/*
 * Checks IntroActivity's splash against the stub server. It shows the image that main.info names,
 * or bg_intro when there is none or the request fails, and it opens MainActivity only after the
 * splash delay. Back during the splash stops that, and with no network an uncancelable dialog
 * closes the splash without sending any request. afterSplash moves the main looper's clock forward
 * four seconds, so the delayed start runs without real waiting.
 */
package com.lanvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroActivityTest extends AppTest {

	private void afterSplash() {
		shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
	}

	@Test
	public void showsTheServersImageThenOpensMain() throws Exception {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ImageView iv = intro.findViewById(R.id.ivIntro);
		waitFor(() -> iv.getDrawable() != null);
		// A width of 3 matches the stub's 3x2 PNG, which proves the downloaded image is shown. The
		// null that follows shows Main has not started before the delay.
		assertEquals(3, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
		assertNull(nextStartedActivity());

		afterSplash();
		assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	private void showsBgIntroThenOpensMain() throws Exception {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ImageView iv = intro.findViewById(R.id.ivIntro);
		waitFor(() -> iv.getBackground() != null);
		assertEquals(R.drawable.bg_intro, shadowOf(iv.getBackground()).getCreatedFromResId());
		assertNull(iv.getDrawable());

		afterSplash();
		assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noImageShowsBgIntroAndGoesOn() throws Exception {
		// Three cases run in turn: intro.png answers 404, main.info names no image, and API points
		// at a path the stub answers with an error reply. Each must fall back to bg_intro and
		// still open Main.
		server.introImage = null;
		showsBgIntroThenOpensMain();
		server.hasIntro = false;
		showsBgIntroThenOpensMain();

		String api = HttpProtocal.API;
		HttpProtocal.API = "api/none.php";
		try {
			showsBgIntroThenOpensMain();
		} finally {
			// API is static, so it is restored even when an assertion fails. Otherwise later tests
			// would post to the wrong path.
			HttpProtocal.API = api;
		}
	}

	@Test
	public void backDuringTheSplashStopsMain() throws Exception {
		// create() alone presses back before the activity is started or resumed; the second
		// activity presses back after its image has loaded. The single splash wait that follows
		// must start Main for neither.
		IntroActivity early = Robolectric.buildActivity(IntroActivity.class).create().get();
		early.onBackPressed();
		ImageView earlyIv = early.findViewById(R.id.ivIntro);
		waitFor(() -> earlyIv.getDrawable() != null);

		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ImageView iv = intro.findViewById(R.id.ivIntro);
		waitFor(() -> iv.getDrawable() != null);
		intro.onBackPressed();

		afterSplash();
		assertNull(nextStartedActivity());
	}

	@Test
	public void noNetworkShowsErrorThatClosesTheSplash() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the mobile network's info set to null, the app is expected to see no connection.
		// The dialog is then already there after setup, and no request reaches the server.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

		AlertDialog dialog = latestDialog();
		assertEquals("서버와 통신할 수 없습니다.\nWIFI나 데이터 네트워크를 확인해주세요.", message(dialog));
		assertFalse(shadowOf(dialog).isCancelable());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(intro.isFinishing());
		assertTrue(server.calls.isEmpty());
	}
}
