/*
 * Stand-in for the design server that ComUtil posts to, which can't be had here: a small working
 * server on a free loopback port, for the tests and the start only, not part of the app. It takes
 * a POSTed UTF-8 form. cmd=getdesignlist checks the check value (the first 6 hex digits of MD5 of
 * name+"123") and lists one design per Java logical font that can render the name, as
 * {"list":[[index, font, key], ...]}; cmd=getdesign checks the key and index and renders the name
 * in that font as a PNG, small for size 1 and large otherwise, black ink with white ground around
 * it, half the font size plus 10 px wide. A bad check, key or index gets a 400 reply that is
 * neither a list nor a PNG. With cutShort set, a reply stops halfway and the connection drops.
 */
package designserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class DesignServer {
	private static final String[] FONTS = { Font.SERIF, Font.SANS_SERIF, Font.MONOSPACED,
			Font.DIALOG, Font.DIALOG_INPUT };
	private final String secret = UUID.randomUUID().toString();
	private final HttpServer server;
	public volatile boolean cutShort;

	/** Starts on a free loopback port and points the app's design.url setting at it. */
	public DesignServer() throws IOException {
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/design_json.html", this::handle);
		server.start();
		System.setProperty("design.url", "http://127.0.0.1:" + server.getAddress().getPort()
				+ "/design_json.html");
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String name = form.getOrDefault("name", "");
		byte[] reply = null;
		String type = "application/json; charset=utf-8";
		if ("getdesignlist".equals(form.get("cmd"))
				&& md5(name + "123").substring(0, 6).equals(form.get("check"))) {
			List<String> rows = new ArrayList<String>();
			for (int index = 0; index < FONTS.length; index++) {
				if (!name.isEmpty() && new Font(FONTS[index], Font.PLAIN, 12).canDisplayUpTo(name) == -1) {
					rows.add("[" + index + ",\"" + FONTS[index] + "\",\"" + key(name, index) + "\"]");
				}
			}
			reply = ("{\"list\":[" + String.join(",", rows) + "]}").getBytes(StandardCharsets.UTF_8);
		} else if ("getdesign".equals(form.get("cmd"))) {
			int index = -1;
			try {
				index = Integer.parseInt(form.get("index"));
			} catch (NumberFormatException e) {
			}
			if (index >= 0 && index < FONTS.length && key(name, index).equals(form.get("key"))) {
				reply = render(name, FONTS[index], "1".equals(form.get("size")) ? 24 : 120);
				type = "image/png";
			}
		}
		int status = 200;
		if (reply == null) {
			reply = "bad request".getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
			status = 400;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply, 0, cutShort ? reply.length / 2 : reply.length);
		}
	}

	/** The key that the list gives for this name and index. */
	public String key(String name, int index) {
		return md5(secret + "/" + name + "/" + index).substring(0, 16);
	}

	private static byte[] render(String name, String fontName, int size) throws IOException {
		Font font = new Font(fontName, Font.PLAIN, size);
		int ground = size / 2 + 10;
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
				.getFontMetrics(font);
		BufferedImage image = new BufferedImage(metrics.stringWidth(name) + 2 * ground,
				metrics.getHeight() + 2 * ground, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.BLACK);
		g.setFont(font);
		g.drawString(name, ground, ground + metrics.getAscent());
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
