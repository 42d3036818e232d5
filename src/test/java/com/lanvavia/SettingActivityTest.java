/*
 * Checks SettingActivity's push toggle. Its checked state and text color follow the message alarm
 * in Preferences: black when on, red when off. A click flips the preference and tells the server,
 * sending update.gcm.status with the stored token to turn off and set.gcm to turn on. When no
 * token is stored, turning on registers with GCM first.
 */
package com.lanvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingActivityTest extends AppTest {

	private ToggleButton toggle() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.toggleButton1);
	}

	@Test
	public void turningOffSendsUpdateWithTheStoredToken() throws Exception {
		Preferences.setUserToken(app, "token-1");
		// The stub accepts update.gcm.status only for a token it already knows, so the token is
		// seeded as on.
		server.push.put("token-1", true);
		ToggleButton tb = toggle();
		// The alarm was never set here, so the checked state shows that it defaults to on.
		assertTrue(tb.isChecked());
		assertEquals(Color.BLACK, tb.getCurrentTextColor());

		tb.performClick();
		assertFalse(Preferences.getMessageAlarm(app));
		assertEquals(Color.RED, tb.getCurrentTextColor());
		waitFor(() -> Boolean.FALSE.equals(server.push.get("token-1")));
		assertEquals("update.gcm.status", server.calls.get(0));
	}

	@Test
	public void turningOnSendsSetGcmWithTheStoredToken() throws Exception {
		Preferences.setMessageAlarm(app, false);
		Preferences.setUserToken(app, "token-2");
		ToggleButton tb = toggle();
		assertFalse(tb.isChecked());
		assertEquals(Color.RED, tb.getCurrentTextColor());

		tb.performClick();
		assertTrue(Preferences.getMessageAlarm(app));
		assertEquals(Color.BLACK, tb.getCurrentTextColor());
		waitFor(() -> Boolean.TRUE.equals(server.push.get("token-2")));
		// With a token stored, turning on must start no GCM registration.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void turningOnWithoutTokenRegistersFirst() throws Exception {
		Preferences.setMessageAlarm(app, false);
		toggle().performClick();
		// Without a token nothing is sent yet. The token appears only after the registration
		// service runs.
		assertNull(Preferences.getUserToken(app));

		runNextService();
		waitFor(() -> Preferences.getUserToken(app) != null);
		assertEquals(Boolean.TRUE, server.push.get(Preferences.getUserToken(app)));
	}
}
