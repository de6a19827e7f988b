// Stand-in for the podcast's feed host and its media and stream servers: a small loopback HTTP server.
// It listens where the http.proxyHost/http.proxyPort settings point, so every http:// host name the app
// uses reaches it as a proxy request. It serves the sample feed, its episodes, an HTML page and a
// Shoutcast v1 stream's 7.html; anything else is 404.
package com.mivorio.dev218177.app208037;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class FeedHost {
	public static final String FEED_URL = "http://feeds.podcast2416.example/feed.xml";
	public static final String MEDIA = "http://media.podcast2416.example/episodes/";
	public static final String PAGE_URL = "http://media.podcast2416.example/page.html";
	public static final String STREAM_URL = "http://stream.podcast2416.example:8000/";
	public static final String SLOW_URL = MEDIA + "slow.mp3";
	/** Size of each episode's audio, in bytes. */
	public static final int EPISODE_BYTES = 48 * 1024;
	public static final String[] TITLES = { "Episode One", "Episode Two", "Episode Three" };
	/** The episodes' audio under MEDIA, as the feed names it; a test may give two of them one file name. */
	public static String[] files = { "ep1.mp3", "ep2.mp3", "ep3.mp3" };
	public static final String SEVEN_HTML =
			"<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Live Song</body></html>";

	private static HttpServer server;

	public static synchronized void start() {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("localhost",
					Integer.getInteger("http.proxyPort", 18416)), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/", FeedHost::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		if (path.equals("/feed.xml")) {
			send(exchange, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/page.html")) {
			send(exchange, 200, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/7.html")) {
			send(exchange, 200, "text/html", SEVEN_HTML.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/episodes/slow.mp3")) {
			// Trickles its bytes so that a download can be cancelled while it runs.
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, EPISODE_BYTES);
			try (OutputStream os = exchange.getResponseBody()) {
				for (int i = 0; i < EPISODE_BYTES / 1024; i++) {
					os.write(new byte[1024]);
					os.flush();
					Thread.sleep(100);
				}
			} catch (InterruptedException | IOException e) {
				// The client went away.
			}
		} else if (path.matches("/episodes/.+\\.mp3")) {
			// Each file starts with its own path, so that two of them can be told apart.
			send(exchange, 200, "audio/mpeg", Arrays.copyOf(path.getBytes(StandardCharsets.UTF_8), EPISODE_BYTES));
		} else {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static String feed() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>Podcast2416</title><description>The sample podcast</description>");
		for (int i = 0; i < TITLES.length; i++) {
			sb.append("<item><title>").append(TITLES[i]).append("</title>")
				.append("<description>About ").append(TITLES[i].toLowerCase()).append(".</description>")
				.append("<pubDate>").append(new String[] { "Mon", "Sun", "Sat" }[i]).append(", 0").append(7 - i).append(" Dec 2026 10:00:00 GMT</pubDate>")
				.append("<itunes:author>The Host</itunes:author>")
				.append("<itunes:duration>").append(10 + i).append(":0").append(i).append("</itunes:duration>")
				.append("<enclosure url=\"").append(MEDIA).append(files[i])
				.append("\" length=\"").append(EPISODE_BYTES).append("\" type=\"audio/mpeg\"/></item>");
		}
		return sb.append("</channel></rss>").toString();
	}
}
