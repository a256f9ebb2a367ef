// A stand-in for the servers the game calls over HTTP, which can't be had here: the score server
// (OnlineScore's score API and the install notice) and the ad server (AdManager's ad request and
// the banner image it names). One small HTTP server on a loopback port; the game's addresses stay
// as they are and reach it as the JVM's HTTP proxy (http.proxyHost / http.proxyPort), so it
// answers requests for any host by path. Users and scores live in memory.
package com.mellato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class StubServer
{
	/** One uploaded score; recordId is what the score answer hands back. */
	public static class Score
	{
		public final int recordId;
		public final int gameType;
		public final String login;
		public final int score;
		public final long time;

		Score(int recordId, int gameType, String login, int score, long time)
		{
			this.recordId = recordId;
			this.gameType = gameType;
			this.login = login;
			this.score = score;
			this.time = time;
		}
	}

	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	// The letters A and D, 5x7 cells each, for the banner.
	private static final String[] BANNER_WORD = {
		".###.  ####.",
		"#...#  #...#",
		"#...#  #...#",
		"#####  #...#",
		"#...#  #...#",
		"#...#  #...#",
		"#...#  ####."};

	/** login -> password */
	public final Map<String, String> users = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	public final List<Score> scores = Collections.synchronizedList(new ArrayList<Score>());
	public volatile int installNotices;
	public volatile int adRequests;
	public volatile int bannerRequests;

	private HttpServer server;
	private int nextRecordId = 1;
	private int nextClientId = 1;

	/** Starts on the loopback address; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try
			{
				handle(exchange);
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		// A proxied request carries the whole URL; only its path and query are read.
		String path = exchange.getRequestURI().getRawPath();
		Map<String, String> query = parseParams(exchange.getRequestURI().getRawQuery());
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = "127.0.0.1:" + server.getAddress().getPort();

		if (path.startsWith("/score/"))
		{
			String answer;
			try
			{
				answer = scoreApi(parseParams(new String(Base64.getDecoder().decode(path.substring(7)), StandardCharsets.ISO_8859_1)));
			}
			catch (IllegalArgumentException e)
			{
				answer = null;
			}
			if (answer == null)
				send(exchange, 400, "text/plain", new byte[0]);
			else
				send(exchange, 200, "text/plain", Base64.getEncoder().encode(answer.getBytes(StandardCharsets.ISO_8859_1)));
		}
		else if (path.equals("/i.php"))
		{
			installNotices++;
			send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.ISO_8859_1));
		}
		else if (path.equals("/simpleM2M/clientRequestAd"))
		{
			adRequests++;
			send(exchange, 200, "text/xml", adResponse(host, query).getBytes(StandardCharsets.UTF_8));
		}
		else if (path.equals("/ad/banner.png"))
		{
			bannerRequests++;
			send(exchange, 200, "image/png", banner(parseInt(query.get("w"), 480)));
		}
		else if (path.equals("/ad/click"))
			send(exchange, 200, "text/html", "<html><body>AD</body></html>".getBytes(StandardCharsets.ISO_8859_1));
		else
			send(exchange, 404, "text/plain", new byte[0]);
	}

	/**
	 * The score API: a=0 logs in, a=1 registers, a=3 uploads score=type:score[#type:score...]
	 * (aa=0 / aa=1 logs in / registers first). Errors are E<code> as OnlineScore numbers them.
	 * Returns null for an action it doesn't know, which is answered 400.
	 */
	private synchronized String scoreApi(Map<String, String> params)
	{
		String action = params.get("a");
		String login = params.get("uid");
		String password = params.get("pwd");
		if (login == null || login.length() == 0 || password == null)
			return "E1";

		if ("1".equals(action) || "3".equals(action) && "1".equals(params.get("aa")))
		{
			if (users.containsKey(login))
				return "E4";
			users.put(login, password);
		}
		else if ("0".equals(action) || "3".equals(action))
		{
			if (!users.containsKey(login))
				return "E1";
			if (!users.get(login).equals(password))
				return "E2";
		}
		else
			return null;

		if (!"3".equals(action))
			return "OK";

		// One record per uploaded game type: type:recordId:rank7days:rank30days:rankOverall#
		StringBuilder answer = new StringBuilder("OK");
		long now = System.currentTimeMillis();
		String list = params.get("score");
		List<Score> added = new ArrayList<Score>();
		try
		{
			for (String item : (list == null ? "" : list).split("#"))
			{
				if (item.length() == 0)
					continue;
				String[] parts = item.split(":");
				added.add(new Score(0, Integer.parseInt(parts[0]), login, Integer.parseInt(parts[1]), now));
			}
		}
		catch (RuntimeException e)
		{
			return "E5";
		}
		for (Score s : added)
		{
			Score stored = new Score(nextRecordId++, s.gameType, login, s.score, now);
			scores.add(stored);
			answer.append(stored.gameType).append(':').append(stored.recordId)
				.append(':').append(rank(stored, now - 7 * DAY_MS))
				.append(':').append(rank(stored, now - 30 * DAY_MS))
				.append(':').append(rank(stored, Long.MIN_VALUE)).append('#');
		}
		return answer.toString();
	}

	/** 1 + the number of stored scores of the same type, made since the given time, above it. */
	private int rank(Score score, long since)
	{
		int rank = 1;
		synchronized (scores)
		{
			for (Score other : scores)
				if (other.gameType == score.gameType && other.time >= since && other.score > score.score)
					rank++;
		}
		return rank;
	}

	/**
	 * The ad answer as AdManager.getBannerImageURL reads it: Error code, client id (a new one unless
	 * the request carries one this side gave out), click URL and image URL, ampersands escaped.
	 */
	private synchronized String adResponse(String host, Map<String, String> query)
	{
		int cid = parseInt(query.get("cid"), -1);
		if (cid <= 0 || cid >= nextClientId)
			cid = nextClientId++;
		String base = "http://" + host + "/ad/";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<tns:Response xmlns:tns=\"urn:stubs:ad\" Error=\"OK\">\n"
			+ "<tns:Client Id=\"" + cid + "\"/>\n"
			+ "<tns:Ad>\n"
			+ "<tns:URL>" + base + "click?cid=" + cid + "&amp;aid=" + query.get("aid") + "</tns:URL>\n"
			+ "<tns:Image>" + base + "banner.png?w=" + parseInt(query.get("w"), 480) + "&amp;cid=" + cid + "</tns:Image>\n"
			+ "</tns:Ad>\n"
			+ "</tns:Response>\n";
	}

	/** A plain banner, three quarters of the screen width wide: the word AD on a solid colour. */
	private static byte[] banner(int screenWidth) throws IOException
	{
		int width = Math.max(screenWidth * 3 / 4, 60);
		int height = Math.max(width / 6, 14);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xF0C020));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0x202060));
		g.fillRect(0, 0, width, 2);
		g.fillRect(0, height - 2, width, 2);
		g.fillRect(0, 0, 2, height);
		g.fillRect(width - 2, 0, 2, height);
		int cell = height * 6 / 10 / BANNER_WORD.length;
		int left = (width - cell * BANNER_WORD[0].length()) / 2;
		int top = (height - cell * BANNER_WORD.length) / 2;
		for (int row = 0; row < BANNER_WORD.length; row++)
			for (int col = 0; col < BANNER_WORD[row].length(); col++)
				if (BANNER_WORD[row].charAt(col) == '#')
					g.fillRect(left + col * cell, top + row * cell, cell, cell);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> parseParams(String text)
	{
		Map<String, String> params = new HashMap<String, String>();
		if (text == null)
			return params;
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return params;
	}

	private static int parseInt(String text, int otherwise)
	{
		try
		{
			return Integer.parseInt(text);
		}
		catch (RuntimeException e)
		{
			return otherwise;
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
	}
}
