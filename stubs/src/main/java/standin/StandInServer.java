/*
 * Each request goes through handle, which routes by path before host: initial/, weight/ and
 * report/ match on any host, then image paths listed in data.json, then the per-host ad routes;
 * anything else gets 404, and any exception gets 500 with its message. Ads are looked up by find,
 * where an entry keyed "app/spot" wins over the app's own entry, and adsta entries are nested by
 * slot. A missing ad becomes type 0 or adstir_rtb_show(null) rather than an error. The reports
 * list is the only state that changes; the executor's threads fill it, and reports() copies it
 * under its lock. Call proxyHttp after construction; stop clears the proxy properties for the
 * whole JVM.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad servers that can't be had here: one small HTTP server on 127.0.0.1 that
 * answers, from the request and the data file standin/data.json,
 * <ul>
 * <li>the AdStir API: initial/ and weight/ (an app's networks for a spot) and report/ (records
 * the impressions posted, readable through {@link #reports()});</li>
 * <li>the Adsta ad server (adserver.example) and the AdServer ad server (dist.ad-stir.com,
 * ad-stir.com): one ad line and the images it names;</li>
 * <li>the RTB ad server's script (rtb.adserver.example/ad.js);</li>
 * <li>the SSP's settings and ads (ssp.adserver.example).</li>
 * </ul>
 * The code's fixed http:// hosts reach it as the JVM's HTTP proxy ({@link #proxyHttp()}); the API
 * is reached by setting AdstirUtil.ADSTIR_API_DOMAIN to {@link #apiDomain()}.
 */
public class StandInServer {
	private final HttpServer server;
	private final JSONObject data;
	private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Starts the server; port 0 takes a free port. */
	public StandInServer(int port) throws IOException, JSONException {
		data = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The base URL of the API on this server. */
	public String apiDomain() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** Sends the JVM's http:// requests for other hosts to this server. */
	public void proxyHttp() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port()));
	}

	/** The reports received, each as its form fields. */
	public List<Map<String, String>> reports() {
		synchronized (reports) {
			return new ArrayList<Map<String, String>>(reports);
		}
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			String path = uri.getPath();
			Map<String, String> query = form(uri.getRawQuery());
			if (path.startsWith("/initial/") || path.startsWith("/weight/")) {
				send(exchange, 200, "application/json", networks(query, path.startsWith("/initial/")));
			} else if (path.startsWith("/report/")) {
				report(exchange);
			} else if (data.getJSONObject("images").has(path)) {
				send(exchange, 200, "image/png", resource(data.getJSONObject("images").getString(path)));
			} else if (host.equals("adserver.example") && path.equals("/s/l/")) {
				send(exchange, 200, "text/plain", adLine(find("adsta", query.get("id"), query.get("slot")), host));
			} else if (host.equals("dist.ad-stir.com") && path.equals("/ad")) {
				send(exchange, 200, "text/plain", adLine(find("adserver", query.get("app_id"), query.get("ad_spot_no")), host));
			} else if (host.equals("rtb.adserver.example") && path.equals("/ad.js")) {
				send(exchange, 200, "application/javascript", rtbScript(find("rtb", query.get("media"), query.get("spot"))));
			} else if (host.equals("ssp.adserver.example") && data.getJSONObject("ssp").has(String.valueOf(query.get("spot")))) {
				JSONObject spot = data.getJSONObject("ssp").getJSONObject(query.get("spot"));
				send(exchange, 200, "application/json", path.equals("/settings") ? sspSettings(spot) : sspAd(spot, query));
			} else {
				send(exchange, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	/** initial/ (the settings of each network) or weight/ (weight and priority), one line. */
	private String networks(Map<String, String> query, boolean initial) throws JSONException {
		JSONArray result = new JSONArray();
		JSONObject app = data.getJSONObject("apps").optJSONObject(String.valueOf(query.get("app_id")));
		String spot = query.containsKey("ad_spot_no") ? query.get("ad_spot_no") : "default";
		JSONArray networks = app == null ? null : app.optJSONArray(spot);
		for (int i = 0; networks != null && i < networks.length(); i++) {
			JSONObject network = networks.getJSONObject(i);
			JSONObject entry = new JSONObject();
			for (Iterator<String> keys = network.keys(); keys.hasNext();) {
				String key = keys.next();
				boolean weightKey = key.equals("weight") || key.equals("priority");
				if (key.equals("sdk_id") || weightKey != initial) {
					entry.put(key, network.get(key));
				}
			}
			result.put(entry);
		}
		return new JSONObject().put("data", result).toString();
	}

	/** Records a report of a known app and answers 200; an unknown app gets 404. */
	private void report(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!"POST".equals(exchange.getRequestMethod()) || !data.getJSONObject("apps").has(String.valueOf(fields.get("app_id")))) {
			send(exchange, 404, "text/plain", "unknown app");
			return;
		}
		reports.add(fields);
		System.out.println("[stand-in] report: app_id=" + fields.get("app_id") + " ad_spot_no=" + fields.get("ad_spot_no")
				+ " date=" + fields.get("date") + " data=" + fields.get("data"));
		send(exchange, 200, "application/json", "{\"result\":\"ok\"}");
	}

	/** The entry for key and, when given, key/sub, or key's own entry when it has no sub-entries. */
	private JSONObject find(String kind, String key, String sub) throws JSONException {
		JSONObject all = data.getJSONObject(kind);
		if (sub != null && !sub.isEmpty() && all.has(key + "/" + sub)) {
			return all.getJSONObject(key + "/" + sub);
		}
		JSONObject entry = all.optJSONObject(String.valueOf(key));
		if (entry != null && kind.equals("adsta")) {
			return entry.optJSONObject(String.valueOf(sub));
		}
		return entry;
	}

	/**
	 * One ad line of "key": value pairs as the ad views' split-and-trim parsers read them; type 0
	 * when there is no ad.
	 */
	private String adLine(JSONObject ad, String host) throws JSONException {
		if (ad == null) {
			return "{\"type\": 0}\n";
		}
		StringBuilder line = new StringBuilder("{\"type\": ").append(ad.getInt("type"));
		if (ad.has("adex_type")) {
			line.append(", \"adex_type\": ").append(ad.getInt("adex_type"));
			line.append(", \"adex_id\": ").append(quote(ad.getString("adex_id")));
		} else {
			String image = ad.has("image") ? "http://" + host + "/htdocs/image/" + ad.getString("image") : "";
			line.append(", \"image_url\": ").append(quote(image));
			line.append(", \"link_url\": ").append(quote(ad.getString("link_url")));
			line.append(", \"text\": ").append(quote(ad.optString("text", "")));
		}
		return line.append("}\n").toString();
	}

	/** The RTB script: a call of the page's adstir_rtb_show with the ad's HTML, or null. */
	private String rtbScript(JSONObject ad) throws JSONException {
		if (ad == null) {
			return "adstir_rtb_show(null);\n";
		}
		String html = "<a href=\"" + ad.getString("link_url") + "\"><div style=\"background:#1A237E;color:#FFFFFF;"
				+ "height:50px;line-height:50px;text-align:center;\">" + ad.getString("text") + "</div></a>";
		return "adstir_rtb_show(" + JSONObject.quote(html) + ");\n";
	}

	private String sspSettings(JSONObject spot) throws JSONException {
		JSONObject settings = new JSONObject();
		settings.put("background_color", spot.getString("background_color"));
		settings.put("rotation_interval", spot.getInt("rotation_interval"));
		settings.put("gps", spot.getBoolean("gps"));
		return settings.toString();
	}

	/** The SSP ad in the size and colour that the request asks for. */
	private String sspAd(JSONObject spot, Map<String, String> query) throws JSONException {
		String color = query.containsKey("color") ? query.get("color") : spot.getString("background_color");
		String text = ("1".equals(query.get("test")) ? "[TEST] " : "") + spot.getString("text");
		String html = "<div style=\"background:" + color + ";color:#FFFFFF;width:" + query.get("w") + "px;height:"
				+ query.get("h") + "px;text-align:center;\">" + text + "</div>";
		return new JSONObject().put("html", html).put("redirect_url", spot.getString("redirect_url")).toString();
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (encoded == null || encoded.isEmpty()) {
			return fields;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
