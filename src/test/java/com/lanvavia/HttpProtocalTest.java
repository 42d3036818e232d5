/*
 * Runs HttpProtocal against AppTest's stub server, using a SettingActivity as its context. The
 * tests check three things: an error reply shows the server's errmsg in a dialog only while
 * loading is shown, metadata travels in the posted form, and a refused connection offers a retry
 * that repeats the call. Replies come on other threads, so each test waits on the server's
 * records, the latest dialog or the result handler.
 */
package com.lanvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HttpProtocalTest extends AppTest {

	private Activity activity() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void errorReplyShowsErrmsgUnlessLoadingIsOff() throws Exception {
		Activity activity = activity();
		// The quiet call goes first. The count of one shown dialog at the end is what shows that
		// this call, made with loading off, opened none.
		HttpProtocal quiet = new HttpProtocal(activity);
		quiet.setShowLoading(false);
		quiet.callBackHttp("no.such.method");
		waitFor(() -> server.calls.size() == 1);

		new HttpProtocal(activity).callBackHttp("no.such.method");
		waitFor(() -> latestDialog() != null);
		assertEquals("알 수 없는 요청입니다.", message(latestDialog()));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void metaDataIsSentWithTheParams() throws Exception {
		HttpProtocal hp = new HttpProtocal(activity());
		hp.addMetaData("hash", "abc");
		hp.callBackHttp("main.info");
		waitFor(() -> server.calls.size() == 1);
		assertEquals("main.info", server.fields.get("method"));
		// The test expects the first metadata pair under the form field hash[1], next to the
		// method field.
		assertEquals("abc", server.fields.get("hash[1]"));
	}

	@Test
	public void noReplyOffersRetryThatCallsAgain() throws Exception {
		// Port 0 picks a free port, and closing the socket at once leaves nothing listening there.
		// The call fails to connect and the server records no request.
		try (ServerSocket closed = new ServerSocket(0)) {
			HttpProtocal.URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		JSONObject[] reply = new JSONObject[1];
		HttpProtocal hp = new HttpProtocal(activity());
		hp.setResultHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = (JSONObject) msg.obj;
			}
		});
		hp.callBackHttp("main.info");
		waitFor(() -> latestDialog() != null);
		AlertDialog retry = latestDialog();
		assertEquals("연결상태가 좋지 않습니다.\n재시도 하시겠습니까?", message(retry));
		assertTrue(server.calls.isEmpty());

		// URL is pointed back at the stub before retry is pressed, so the repeated call succeeds
		// and the handler gets the main.info reply with its img link.
		HttpProtocal.URL = server.url();
		click(retry, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> reply[0] != null);
		assertEquals(server.url() + "intro.png", reply[0].getString("img"));
	}
}
