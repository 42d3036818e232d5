/*
 * Stand-in for the site's API server, which can't be had here. HttpProtocal posts to
 * HttpProtocal.URL + HttpProtocal.API; the tests and the start set HttpProtocal.URL to url().
 * It reads the multipart body as HttpProtocal writes it, answers one JSON line, keeps its state
 * in memory and serves the intro image itself. Not packaged in the app.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {
	/** One part between boundaries: a field's value, or a file part's file name. */
	private static final Pattern PART = Pattern.compile(
			"Content-Disposition: form-data; name=\"([^\"]*)\"(?:;filename=\"([^\"]*)\")?\r\n\r\n([^\r]*)(?:\r\n)?");

	/** Push state by token: true when on. */
	public final Map<String, Boolean> push = new ConcurrentHashMap<String, Boolean>();
	/** Each method called, in order. */
	public final List<String> calls = new CopyOnWriteArrayList<String>();
	/** The fields of the last request to the API. */
	public volatile Map<String, String> fields;
	/** False: main.info names no image, as for a site that has none. */
	public volatile boolean hasIntro = true;
	/** The bytes served at intro.png; null answers 404. */
	public volatile byte[] introImage = image(3, 2);

	private final HttpServer server;

	public ApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** A PNG of the given size. */
	private static byte[] image(int width, int height) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/intro.png")) {
			byte[] image = introImage;
			if (image == null) {
				send(exchange, 404, "text/plain", new byte[0]);
			} else {
				send(exchange, 200, "application/octet-stream", image);
			}
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// What follows the closing boundary is not part of the form.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split("--\\*\\*\\*\\*\\*--\r\n", 2)[0].split("--\\*\\*\\*\\*\\*\r\n")) {
			Matcher m = PART.matcher(part);
			if (m.matches()) {
				params.put(m.group(1), m.group(2) != null ? m.group(2) : URLDecoder.decode(m.group(3), StandardCharsets.UTF_8));
			}
		}
		fields = params;
		String reply = path.equals("/api/push/api.php") ? answer(params) : error("알 수 없는 주소입니다.");
		send(exchange, 200, "application/json", (reply + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private String answer(Map<String, String> params) {
		String method = params.get("method");
		String token = params.get("token");
		calls.add(String.valueOf(method));
		if ("main.info".equals(method)) {
			return hasIntro ? "{\"result\":true,\"img\":\"" + url() + "intro.png\"}" : "{\"result\":true}";
		}
		if ("set.gcm".equals(method) && token != null && !token.isEmpty()) {
			push.put(token, true);
			return "{\"result\":true}";
		}
		if ("update.gcm.status".equals(method) && token != null && push.containsKey(token)) {
			push.put(token, false);
			return "{\"result\":true}";
		}
		if ("set.gcm".equals(method) || "update.gcm.status".equals(method)) {
			return error("등록되지 않은 토큰입니다.");
		}
		return error("알 수 없는 요청입니다.");
	}

	/** Non-ASCII is written as \\uXXXX, so the reply reads the same in any charset. */
	private static String error(String message) {
		StringBuilder json = new StringBuilder("{\"result\":false,\"errmsg\":\"");
		for (char c : message.toCharArray()) {
			json.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return json.append("\"}").toString();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
