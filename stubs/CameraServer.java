/*
 * Stand-in for the MRT-3 CCTV camera server (dotcmrt3.gov.ph) that LiveFeedFragment polls; own
 * code, JDK only. Run as `java stubs/CameraServer.java`: it listens on 127.0.0.1 port 80, prints
 * "ready", then a line for each request (its path and the session's station).
 * GET /cctv.php?stationId=N starts a session for station N in a cookie.
 * GET /admin/system/encodeImage.php?cameraId=C&action=client&timeLapse=T answers
 * "data:image/jpeg;base64," and a 640x480 JPEG drawn for the session's station, camera C and time
 * T (seconds since 1970), one colour per camera; with no session, or C outside 1..4, the answer
 * holds no image data.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CameraServer {
	static final Color[] CAMERA_COLOURS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
	static final String PREFIX = "data:image/jpeg;base64,";

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/cctv.php", exchange -> {
			exchange.getResponseHeaders().add("Set-Cookie",
					"stationId=" + query(exchange).get("stationId") + "; Path=/");
			reply(exchange, "<html><body>cctv</body></html>", null);
		});
		server.createContext("/admin/system/encodeImage.php", exchange -> {
			Map<String, String> query = query(exchange);
			String station = session(exchange);
			String camera = query.getOrDefault("cameraId", "");
			String answer = PREFIX;
			if (station != null && camera.matches("[1-4]")) {
				answer += Base64.getEncoder().encodeToString(
						frame(station, Integer.parseInt(camera), query.get("timeLapse")));
			}
			reply(exchange, answer, station);
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("ready");
	}

	static byte[] frame(String station, int camera, String timeLapse) throws IOException {
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(CAMERA_COLOURS[camera - 1]);
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
		g.drawString("Station " + station + "  Camera " + camera, 40, 200);
		g.drawString(new Date(Long.parseLong(timeLapse) * 1000).toString(), 40, 260);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	static String session(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null) {
			return null;
		}
		for (String pair : cookie.split(";\\s*")) {
			if (pair.startsWith("stationId=")) {
				return pair.substring("stationId=".length());
			}
		}
		return null;
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return query;
	}

	static void reply(HttpExchange exchange, String body, String station) throws IOException {
		System.out.println(exchange.getRequestURI() + " station=" + station);
		byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
		// each request on a connection of its own: this server may leave a reused one unanswered
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
