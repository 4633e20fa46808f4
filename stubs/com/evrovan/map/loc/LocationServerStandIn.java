package com.evrovan.map.loc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the map vendor's location server (Consts.serverUrl), on this machine only. It reads
 * the GBK form NetRunner POSTs (ver, data, state), decodes LocateEncrypter's data and positions the
 * phone from a table of Wi-Fi BSSIDs and cells (WGS-84, with address fields), weighted by signal
 * strength. It answers {e:0, x, y (in the requested Coord), r, r1, r2, r3, a, l, s}, e 2 for an
 * unknown protocol version and e 1 when nothing in the request is known.
 */
public class LocationServerStandIn {

	static class Place {
		final double lat, lng;
		final String province, city, county, address;

		Place(double lat, double lng, String province, String city, String county, String address) {
			this.lat = lat;
			this.lng = lng;
			this.province = province;
			this.city = city;
			this.county = county;
			this.address = address;
		}
	}

	private final Map<String, Place> wifis = new ConcurrentHashMap<String, Place>();
	private final Map<String, Place> cells = new ConcurrentHashMap<String, Place>();
	private final AtomicInteger state = new AtomicInteger();
	private HttpServer server;

	public void putWifi(String bssid, double lat, double lng, String province, String city, String county, String address) {
		wifis.put(bssid.toLowerCase(), new Place(lat, lng, province, city, county, address));
	}

	/** A GSM/WCDMA cell (lac, cid) or an LTE cell (tac, ci). */
	public void putCell(int lac, int cid, double lat, double lng, String province, String city, String county, String address) {
		cells.put(lac + ":" + cid, new Place(lat, lng, province, city, county, address));
	}

	public void clear() {
		wifis.clear();
		cells.clear();
	}

	/** Starts on a free loopback port and returns the URL to put in Consts.serverUrl. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/loc", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = answer(readAll(exchange.getRequestBody())).toString().getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/loc";
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	JSONObject answer(String form) {
		try {
			Map<String, String> params = new ConcurrentHashMap<String, String>();
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "GBK"));
			}
			if (!"1.3".equals(params.get("ver")))
				return code(2);
			JSONObject req = new JSONObject(new String(Base64.getUrlDecoder().decode(params.get("data")), "UTF-8"));
			double sumW = 0, sumLat = 0, sumLng = 0, bestW = -1;
			int known = 0;
			Place best = null;
			JSONArray aps = req.optJSONArray("wifi");
			for (int i = 0; aps != null && i < aps.length(); i++) {
				JSONObject ap = aps.getJSONObject(i);
				Place p = wifis.get(ap.optString("mac").toLowerCase());
				if (p == null)
					continue;
				// received power in mW: -40 dBm weighs 10000 times -80 dBm
				double w = Math.pow(10, ap.optInt("level", -100) / 10.0);
				sumW += w;
				sumLat += w * p.lat;
				sumLng += w * p.lng;
				known++;
				if (w > bestW) {
					bestW = w;
					best = p;
				}
			}
			double accuracy = known > 1 ? 25 : 40;
			int confidence = known > 1 ? 3 : 2;
			if (known == 0) {
				JSONArray cellLs = req.optJSONArray("cells");
				for (int i = 0; cellLs != null && i < cellLs.length(); i++) {
					JSONArray c = cellLs.getJSONArray(i);
					Place p = c.length() == 7 ? cells.get(c.getInt(5) + ":" + c.getInt(6)) : null;
					if (p != null) {
						sumW += 1;
						sumLat += p.lat;
						sumLng += p.lng;
						known++;
						best = best == null ? p : best;
					}
				}
				accuracy = 500;
				confidence = 1;
			}
			if (known == 0)
				return code(1);
			double lat = sumLat / sumW, lng = sumLng / sumW;
			Coord coord = Coord.valueOf(req.optString("coord", "SG"));
			double[] xy = coord.fromWgs84(lng, lat);
			return new JSONObject().put("e", 0).put("x", xy[0]).put("y", xy[1]).put("r", accuracy)
					.put("r1", best.province).put("r2", best.city).put("r3", best.county).put("a", best.address)
					.put("l", confidence).put("s", "st" + state.incrementAndGet());
		} catch (Exception e) {
			return code(3);
		}
	}

	private static JSONObject code(int e) {
		JSONObject answer = new JSONObject();
		try {
			answer.put("e", e);
		} catch (Exception ignored) {
			// a fixed key and an int cannot fail
		}
		return answer;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		return buf.toString("ISO-8859-1");
	}
}
