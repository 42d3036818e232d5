/*
 * Drives MainActivity against the stub server. The tests cover the page it loads (the site or the
 * "url" extra), GCM registration with the token sent to the server once, the one-item settings
 * menu, back through web history before an exit dialog, and the progress bar driven by the web
 * clients. The GCM stub delivers registration as a service start, so tests run that service with
 * runNextService and then wait for the token to reach Preferences.
 */
package com.lanvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.gcm.GCMRegistrar;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {

	private static ShadowWebView webView(MainActivity main) {
		return shadowOf((WebView) main.findViewById(R.id.webView));
	}

	@Test
	public void loadsTheSiteOrTheUrlExtra() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no extra, the page loaded is the address AppTest put into HttpProtocal.URL.
		assertEquals(server.url(), webView(main).getLastLoadedUrl());

		Intent intent = new Intent(app, MainActivity.class).putExtra("url", server.url() + "event");
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals(server.url() + "event", webView(main).getLastLoadedUrl());
	}

	@Test
	public void createRegistersAndSendsTheTokenOnce() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		runNextService();
		waitFor(() -> Preferences.getUserToken(app) != null);
		String token = Preferences.getUserToken(app);
		// The stored token must be the id that the GCM stub delivered, and the server must hold it
		// as on.
		assertEquals(GCMRegistrar.getRegistrationId(app), token);
		assertEquals(Boolean.TRUE, server.push.get(token));

		// On a second launch the stub GCMRegistrar delivers the id it already stored. The count of
		// one set.gcm shows that a token already stored is not sent again.
		Robolectric.buildActivity(MainActivity.class).setup();
		runNextService();
		assertEquals(token, Preferences.getUserToken(app));
		assertEquals(1, server.calls.stream().filter("set.gcm"::equals).count());
	}

	@Test
	public void tokenIsKeptOnlyOnceTheServerHasIt() throws Exception {
		// Nothing listens on the closed port, so set.gcm cannot reach a server and no token may be
		// stored.
		try (ServerSocket closed = new ServerSocket(0)) {
			HttpProtocal.URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		Robolectric.buildActivity(MainActivity.class).setup();
		runNextService();
		assertNull(Preferences.getUserToken(app));

		HttpProtocal.URL = server.url();
		// The GCM stub stored the id on delivery even though the server call failed. This launch
		// hands over the same id, which now reaches the server and is kept.
		Robolectric.buildActivity(MainActivity.class).setup();
		runNextService();
		waitFor(() -> Preferences.getUserToken(app) != null);
		assertEquals(Boolean.TRUE, server.push.get(GCMRegistrar.getRegistrationId(app)));

		// A REGISTRATION intent carrying a new id, as GCM delivers it, must replace the stored
		// token and be sent with set.gcm.
		Intent refreshed = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "new-id");
		Robolectric.buildIntentService(GCMIntentService.class, refreshed).create().handleIntent();
		waitFor(() -> "new-id".equals(Preferences.getUserToken(app)));
		assertEquals(Boolean.TRUE, server.push.get("new-id"));
	}

	@Test
	public void menuOpensSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		MenuItem item = menu.getItem(0);
		assertEquals("설정", item.getTitle().toString());

		assertTrue(main.onOptionsItemSelected(item));
		assertEquals(SettingActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backWalksTheHistoryThenAsksBeforeClosing() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView wv = main.findViewById(R.id.webView);
		// With two history entries, the first back goes back once to the earlier URL. With no
		// history left, the next back asks before closing: the negative button keeps the activity,
		// the positive one finishes it.
		shadowOf(wv).pushEntryToHistory(server.url());
		shadowOf(wv).pushEntryToHistory(server.url() + "next");
		main.onBackPressed();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertEquals(server.url(), wv.getUrl());

		main.onBackPressed();
		AlertDialog dialog = latestDialog();
		assertEquals("앱을 종료 하시겠습니까?", message(dialog));
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		main.onBackPressed();
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void progressBarFollowsThePageLoad() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView wv = main.findViewById(R.id.webView);
		ProgressBar bar = main.findViewById(R.id.pro);
		String url = server.url();

		// The test calls the clients that MainActivity set on the web view directly, so no real
		// page load is needed. ChromeClient passes the value 60 to the bar unchanged.
		webView(main).getWebViewClient().onPageStarted(wv, url, null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		webView(main).getWebChromeClient().onProgressChanged(wv, 60);
		assertEquals(60, bar.getProgress());
		webView(main).getWebViewClient().onPageFinished(wv, url);
		assertEquals(View.GONE, bar.getVisibility());
	}
}
