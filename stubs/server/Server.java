/*
 * Stand-in for the two servers the app calls, tv.mail.ru (HTTPS) and swa.mail.ru (HTTP), which
 * can't be reached here. It serves exactly the requests the app sends, computing every answer from
 * data.txt beside it:
 *   GET  /region_suggest                 every region                       (Setupparc.LoadListRegions)
 *   GET  /ajax/favorites/tune/           the channels of the cookie's region (Setupparc.LoadListChannels)
 *   POST /ajax/index/?date=YYYY-MM-DD    the day's schedule of the cookie's channels (Program)
 *   GET  /ajax/event/?id=..&region_id=.. one event's details                (DownloaderAnnotationThread)
 *   GET  /logo/..., /pic/...             a small PNG                        (channel logos, gallery)
 * Usage: java Server.java KEYSTORE PASSWORD HTTPS_PORT HTTP_PORT DATA_FILE; prints READY once listening.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
	static final String[] SIZES = { "small", "medium", "large" };

	final List<String[]> regions = new ArrayList<>();
	final Map<String, String[]> channels = new LinkedHashMap<>();
	final Map<String, List<String>> offers = new HashMap<>();
	final Map<String, List<String[]>> shows = new HashMap<>();
	final Map<String, String[]> about = new HashMap<>();

	Server(Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "region": regions.add(f); break;
			case "channel": channels.put(f[1], f); break;
			case "offers": offers.put(f[1], Arrays.asList(f[2].split(","))); break;
			case "show": shows.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f); break;
			case "about": about.put(f[1], f); break;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Server s = new Server(Path.of(args[4]));

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			ks.load(in, args[1].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, args[1].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", s::handle);
		https.start();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[3])), 50);
		http.createContext("/", s::handle);
		http.start();
		System.out.println("READY");
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = params(ex.getRequestURI().getRawQuery());
			String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
			if (path.startsWith("/region_suggest"))
				send(ex, 200, "application/json", regionsJson().getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/ajax/favorites/tune"))
				send(ex, 200, "application/json", tuneJson(cookie).getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/ajax/index")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String json = scheduleJson(LocalDate.parse(query.get("date")), cookie, params(body).get("region_id"));
				send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/ajax/event")) {
				String json = eventJson(query.get("id"));
				if (json == null)
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith(".png"))
				send(ex, 200, "image/png", png(path));
			else
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A cookie's value: "s=geo=5506" gives "5506" for "s=geo", "favorite_70=1.2; ..." "1.2" for "favorite_70". */
	static String cookie(String header, String name) {
		for (String part : header.split(";")) {
			part = part.trim();
			if (part.startsWith(name + "="))
				return part.substring(name.length() + 1);
		}
		return null;
	}

	String regionsJson() {
		StringBuilder sb = new StringBuilder("{\"regions\":[");
		for (String[] r : regions)
			sb.append(String.format("{\"id\":\"%s\",\"parentId\":\"%s\",\"cityName\":\"%s\",\"regionName\":\"%s\"},",
					r[1], r[2], r[3], r[4]));
		return trimComma(sb).append("]}").toString();
	}

	String tuneJson(String cookieHeader) {
		String region = cookie(cookieHeader, "s=geo");
		List<String> ids = List.of();
		for (String[] r : regions)
			if (r[1].equals(region))
				ids = offers.getOrDefault(r[2], List.of());
		StringBuilder sb = new StringBuilder("{\"channels\":[");
		for (String id : ids)
			sb.append(channelJson(channels.get(id))).append(',');
		return trimComma(sb).append("]}").toString();
	}

	static String channelJson(String[] c) {
		return String.format("{\"pic_url\":\"%s\",\"name\":\"%s\",\"id\":\"%s\"}", c[3], c[2], c[1]);
	}

	String scheduleJson(LocalDate date, String cookieHeader, String parent) {
		List<String> offered = offers.get(parent);
		String favorites = cookie(cookieHeader, "favorite_" + parent);
		if (offered == null || favorites == null)
			return "{\"schedule\":null}";
		StringBuilder sb = new StringBuilder("{\"schedule\":[");
		for (String id : favorites.split("\\.")) {
			if (!offered.contains(id))
				continue;
			sb.append("{\"channel\":").append(channelJson(channels.get(id))).append(",\"event\":[");
			List<String[]> list = shows.getOrDefault(id, List.of());
			for (int i = 0; i < list.size(); i++) {
				String[] s = list.get(i);
				sb.append(String.format("{\"id\":\"%d\",\"name\":\"%s\",\"start\":\"%s\",\"genre_id\":%s},",
						eventId(date, id, i), s[3], s[2], s[4]));
			}
			trimComma(sb).append("]},");
		}
		return trimComma(sb).append("]}").toString();
	}

	/** Numeric and unique per day and channel; fits an int, as the lists parse it. */
	static long eventId(LocalDate date, String channel, int index) {
		return (date.toEpochDay() % 10000) * 100000 + Integer.parseInt(channel) * 100 + index;
	}

	String eventJson(String id) {
		if (id == null || !id.matches("\\d{1,9}"))
			return null;
		long n = Long.parseLong(id);
		List<String[]> list = shows.get(String.valueOf(n / 100 % 1000));
		int index = (int) (n % 100);
		if (list == null || index >= list.size())
			return null;
		String[] show = list.get(index);
		String[] a = about.get(show[3]);
		StringBuilder sb = new StringBuilder("{\"data\":{\"name\":\"").append(show[3]).append("\",");
		if (a != null && !a[2].isEmpty()) {
			sb.append("\"participants\":[");
			for (String group : a[2].split(";")) {
				String[] roleAndPersons = group.split(":");
				sb.append("{\"title\":\"").append(roleAndPersons[0]).append("\",\"persons\":[");
				for (String person : roleAndPersons[1].split(","))
					sb.append("{\"name\":\"").append(person).append("\"},");
				trimComma(sb).append("]},");
			}
			trimComma(sb).append("],");
		}
		if (a != null) {
			sb.append("\"genre\":[").append(titles(a[3])).append("],");
			sb.append("\"company\":\"").append(a[4]).append("\",");
			sb.append("\"country\":[").append(titles(a[5])).append("],");
			sb.append("\"year\":{\"title\":\"").append(a[6]).append("\"},");
			sb.append("\"descr\":\"").append(a[7]).append("\",");
			sb.append("\"tv_gallery\":{\"items\":[");
			for (int p = 0; p < Integer.parseInt(a[8]); p++) {
				sb.append('{');
				for (String size : SIZES)
					sb.append(String.format("\"%s\":{\"src\":\"https://tv.mail.ru/pic/%s_%d_%s.png\"},", size, id, p, size));
				trimComma(sb).append("},");
			}
			trimComma(sb).append("]},");
		}
		return sb.append("\"id\":\"").append(id).append("\"}}").toString();
	}

	static String titles(String list) {
		StringBuilder sb = new StringBuilder();
		for (String t : list.split(","))
			if (!t.isEmpty())
				sb.append("{\"title\":\"").append(t).append("\"},");
		return trimComma(sb).toString();
	}

	static StringBuilder trimComma(StringBuilder sb) {
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',')
			sb.setLength(sb.length() - 1);
		return sb;
	}

	/** A small solid PNG whose colour follows the path, so logos and pictures differ. */
	static byte[] png(String path) throws IOException {
		// Gives a solid 32 by 32 square of one hue for any path ending in .png, where the real
		// service sends the actual logo or photo.
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(path.getBytes(StandardCharsets.UTF_8));
		Color c = Color.getHSBColor((crc.getValue() % 360) / 360f, 0.6f, 0.85f);
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
