/*
 * Stand-in for the app's backend (http://www.discount.example and its fixed IP), which can't be
 * had: a small working server on JDK's com.sun.net.httpserver, started in-process on 127.0.0.1 and
 * a free port. Items and banners come from items.json beside this class, their times counted from
 * the server's start; users, check codes, favourites, visits, reminders, search history, push
 * bindings and analytics live in memory. The paths and answers are those of DESIGN.md.
 */
package com.bravenix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealServer {
	private static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	private static final int PAGE_SIZE = 10;
	private static DealServer shared;

	/** One item of the data file, with its times made absolute at start. */
	private static class Deal {
		JSONObject o;
		String id;
		long online, end;
		boolean ju;
		double price, discount;
	}

	private final HttpServer server;
	private final String base;
	private final long start = System.currentTimeMillis(), hour0;
	private final String lastModified;
	private final byte[] picture;
	private final JSONArray banners;
	private final List<Deal> deals = new ArrayList<>();
	private final Random random = new Random();
	private final Map<String, List<Map<String, String>>> log = new HashMap<>();
	private final Map<String, String> passwords = new HashMap<>(), outbox = new HashMap<>(), pushes = new HashMap<>();
	private final Map<String, String[]> checkcodes = new HashMap<>();
	private int checkcodeIds;
	// per user: item id (or search word) -> time added, oldest first
	private final Map<String, LinkedHashMap<String, Long>> favs = new HashMap<>(), visits = new HashMap<>(),
			reminds = new HashMap<>(), searches = new HashMap<>();

	public static synchronized DealServer shared() {
		if (shared == null) {
			try {
				shared = new DealServer();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return shared;
	}

	private DealServer() throws Exception {
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		lastModified = http.format(new Date(start));
		picture = read("placeholder.png");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		hour0 = c.getTimeInMillis();
		JSONObject data = new JSONObject(new String(read("items.json"), StandardCharsets.UTF_8));
		banners = data.getJSONArray("banners");
		JSONArray items = data.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			Deal d = new Deal();
			d.o = items.getJSONObject(i);
			d.id = d.o.getString("id");
			JSONArray ju = d.o.optJSONArray("ju");
			d.ju = ju != null;
			// a ju item starts at its slot (day, hour from the start's hour) and lasts a day
			d.online = d.ju ? hour0 + ju.getInt(0) * DAY + ju.getInt(1) * HOUR : start + d.o.getLong("online") * MINUTE;
			d.end = d.ju ? d.online + DAY : start + d.o.getLong("end") * MINUTE;
			d.price = d.o.getDouble("price");
			d.discount = Math.round(d.price / d.o.getDouble("orig_price") * 100) / 10.0;
			deals.add(d);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "DealServer");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		// started from a daemon thread so its dispatcher is one too and never holds the JVM open
		Thread t = new Thread(server::start);
		t.setDaemon(true);
		t.start();
		t.join();
	}

	public String baseUrl() {
		return base;
	}

	/** The params of every request made to path so far, oldest first. */
	public synchronized List<Map<String, String>> requests(String path) {
		return new ArrayList<>(log.getOrDefault(path, Collections.emptyList()));
	}

	private static byte[] read(String name) throws IOException {
		try (InputStream in = DealServer.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static Map<String, String> params(String query) {
		Map<String, String> p = new LinkedHashMap<>();
		if (query != null) {
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return p;
	}

	private static String user(Map<String, String> p) {
		return p.containsKey("username") ? p.get("username") : p.getOrDefault("did", "");
	}

	private static LinkedHashMap<String, Long> of(Map<String, LinkedHashMap<String, Long>> m, String user) {
		return m.computeIfAbsent(user, k -> new LinkedHashMap<>());
	}

	private static void add(LinkedHashMap<String, Long> m, String key) {
		m.remove(key);
		m.put(key, System.currentTimeMillis());
	}

	private static List<String> newestFirst(LinkedHashMap<String, Long> m) {
		List<String> keys = new ArrayList<>(m.keySet());
		Collections.reverse(keys);
		return keys;
	}

	private Deal find(String id) {
		for (Deal d : deals) {
			if (d.id.equals(id)) {
				return d;
			}
		}
		return null;
	}

	private int favCount(Deal d) {
		int n = d.o.optInt("fav");
		for (LinkedHashMap<String, Long> m : favs.values()) {
			n += m.containsKey(d.id) ? 1 : 0;
		}
		return n;
	}

	private static JSONObject status(String status) throws JSONException {
		return new JSONObject().put("status", status);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			try {
				JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				for (Iterator<String> k = body.keys(); k.hasNext();) {
					String key = k.next();
					p.put(key, body.get(key).toString());
				}
			} catch (JSONException e) {
				send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				return;
			}
		} else if (path.equals("/login") || path.equals("/register") || path.equals("/repassword")) {
			send(ex, 405, "text/plain", "passwords are taken in a POST body".getBytes(StandardCharsets.UTF_8));
			return;
		}
		log.computeIfAbsent(path, k -> new ArrayList<>()).add(Collections.unmodifiableMap(p));
		try {
			Object answer = answer(ex, path, p);
			if (answer != null) {
				String text = answer.toString();
				String type = answer instanceof String ? (text.startsWith("<?xml") ? "text/xml" : text.startsWith("<html") ? "text/html" : "text/plain")
						: "application/json";
				send(ex, 200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	/** The answer to send, or null when the exchange was answered here. */
	private Object answer(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		String user = user(p), id = p.get("item_id");
		long now = System.currentTimeMillis();
		switch (path) {
		case "/static/config.xml":
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config>\n");
			String[][] config = { { "versionNumber", "1" }, { "serverDomain", base }, { "serverIp", base }, { "suggestDomain", base },
					{ "suggestUrl", "/sug" }, { "loadingUrl", base + "/loading" }, { "categoryImgUrl", base + "/zhe_image/%s.jpg" },
					{ "aboutUrl", base + "/static/about.html" }, { "helpUrl", base + "/static/help.html" }, { "indexUrl", base + "/" } };
			for (String[] kv : config) {
				xml.append("<item key=\"").append(kv[0]).append("\">").append(kv[1]).append("</item>\n");
			}
			return xml.append("</config>\n").toString();
		case "/":
		case "/static/about.html":
		case "/static/help.html":
			return "<html><body><h1>" + path + "</h1></body></html>";
		case "/item":
			Deal shown = find(id);
			return "<html><body><h1>" + shown.o.optString("title") + "</h1><p>" + shown.o.optString("price") + "</p></body></html>";
		case "/taoke":
			if (find(id) != null) {
				add(of(visits, user), id);
			}
			ex.getResponseHeaders().set("Location", base + "/item?item_id=" + id);
			send(ex, 302, null, null);
			return null;
		case "/update_info":
			long last = 0, next = Long.MAX_VALUE;
			for (Deal d : deals) {
				if (!d.ju && d.online <= now) {
					last = Math.max(last, d.online);
				} else if (!d.ju) {
					next = Math.min(next, d.online);
				}
			}
			int count = 0;
			for (Deal d : deals) {
				count += !d.ju && d.online == last ? 1 : 0;
			}
			return new JSONObject().put("last_update_timestamp", last / 1000).put("last_update_count", count)
					.put("next_update_timestamp", next / 1000);
		case "/banners":
			JSONArray bs = new JSONArray();
			for (int i = 0; i < banners.length(); i++) {
				String link = banners.getJSONArray(i).getString(1);
				bs.put(new JSONArray().put(banners.getJSONArray(i).getString(0)).put(link.startsWith("/") ? base + link : link));
			}
			return bs;
		case "/list_items":
			if (p.containsKey("word")) {
				add(of(searches, user), p.get("word"));
			}
			List<Deal> all = new ArrayList<>();
			for (Deal d : deals) {
				// ju items show in their slots and in the "ju" tag only
				if (d.end > now && (d.online <= now || "true".equals(p.get("include_remind_items"))) && d.ju == "ju".equals(p.get("tag"))) {
					all.add(d);
				}
			}
			all.sort(Comparator.comparingLong((Deal d) -> d.online).reversed());
			return page(all, p, null);
		case "/list_fav_items":
		case "/list_browse_items":
		case "/list_remind_items":
			LinkedHashMap<String, Long> mine = of(path.equals("/list_fav_items") ? favs : path.equals("/list_browse_items") ? visits : reminds, user);
			List<Deal> listed = new ArrayList<>();
			for (String key : newestFirst(mine)) {
				Deal d = find(key);
				if (!p.containsKey("expire") || (d.end <= now) == "true".equals(p.get("expire"))) {
					listed.add(d);
				}
			}
			return page(listed, p, path.equals("/list_browse_items") ? mine : null);
		case "/ju_times":
			return new JSONObject().put("today", slots(0)).put("tomorrow", slots(1));
		case "/list_ju_items":
			List<Deal> slot = new ArrayList<>();
			for (Deal d : deals) {
				if (d.ju && String.valueOf(d.online / 1000).equals(p.get("timestamp"))) {
					slot.add(d);
				}
			}
			return page(slot, p, null);
		case "/remind_start":
			boolean started = false;
			for (String key : of(reminds, user).keySet()) {
				started |= find(key).online <= now;
			}
			return new JSONObject().put("is_start", String.valueOf(started));
		case "/user_info":
			return new JSONObject().put("fav_count", of(favs, user).size()).put("notify_count", of(reminds, user).size())
					.put("browse_count", of(visits, user).size());
		case "/get_search_his":
			JSONArray words = new JSONArray();
			for (String word : newestFirst(of(searches, user))) {
				words.put(new JSONArray().put(word));
			}
			return words;
		case "/del_search_his":
			of(searches, user).clear();
			return "ok";
		case "/send_checkcode":
			String cid = String.valueOf(++checkcodeIds), code = String.format("%06d", random.nextInt(1000000));
			checkcodes.put(cid, new String[] { p.get("phone"), code });
			outbox.put(p.get("phone"), code);
			return new JSONObject().put("id", cid);
		case "/sms_outbox":
			return outbox.getOrDefault(p.get("phone"), "");
		case "/register":
		case "/repassword":
			String name = p.get("username");
			String[] sent = checkcodes.get(p.get("checkcode_id"));
			if (sent == null || !sent[0].equals(name) || !sent[1].equals(p.get("checkcode"))) {
				return status("check_code_error");
			} else if (path.equals("/register") == passwords.containsKey(name)) {
				return status(path.equals("/register") ? "user_exists" : "no_user");
			}
			checkcodes.remove(p.get("checkcode_id"));
			passwords.put(name, p.get("password"));
			return status("ok");
		case "/login":
			boolean known = p.get("password") != null && p.get("password").equals(passwords.get(p.get("username")));
			return status(known ? "ok" : "login_fail");
		case "/add_fav_item":
		case "/del_fav_item":
		case "/add_remind_item":
		case "/del_remind_item":
			Deal d = find(id);
			if (d == null) {
				return status("no_item");
			}
			LinkedHashMap<String, Long> set = of(path.contains("fav") ? favs : reminds, user);
			if (path.startsWith("/add")) {
				add(set, id);
			} else {
				set.remove(id);
			}
			return path.contains("fav") ? status("ok").put("fav_count", favCount(d)) : status("ok");
		case "/baidu_user":
			pushes.put(user, p.get("baidu_result"));
			return status("ok");
		case "/app_click":
		case "/app_basic":
			return status("ok");
		case "/sug":
			String q = p.getOrDefault("q", "");
			Map<String, Integer> sug = new LinkedHashMap<>();
			for (Deal s : deals) {
				for (String word : new String[] { s.o.optString("cat"), s.o.optString("title") }) {
					if (!q.isEmpty() && word.contains(q) && !sug.containsKey(word)) {
						int n = 0;
						for (Deal m : deals) {
							n += m.o.optString("title").contains(word) || m.o.optString("cat").contains(word) ? 1 : 0;
						}
						sug.put(word, n);
					}
				}
			}
			JSONArray result = new JSONArray();
			for (Map.Entry<String, Integer> e : sug.entrySet()) {
				result.put(new JSONArray().put(e.getKey()).put(e.getValue()));
			}
			return new JSONObject().put("result", result);
		default:
			if (path.startsWith("/pic/") || path.startsWith("/banner/") || path.startsWith("/zhe_image/") || path.equals("/loading")) {
				ex.getResponseHeaders().set("Last-Modified", lastModified);
				boolean same = lastModified.equals(ex.getRequestHeaders().getFirst("If-Modified-Since"));
				send(ex, same ? 304 : 200, "image/png", same ? null : picture);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
			return null;
		}
	}

	/** Slot starts (seconds) of today (day 0) or tomorrow (day 1) that fall on that date. */
	private JSONArray slots(int day) {
		JSONArray a = new JSONArray();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(hour0 + day * DAY);
		int date = c.get(Calendar.DAY_OF_YEAR);
		for (long t = hour0 + day * DAY; t <= hour0 + day * DAY + HOUR; t += HOUR) {
			c.setTimeInMillis(t);
			if (c.get(Calendar.DAY_OF_YEAR) == date) {
				a.put(t / 1000);
			}
		}
		return a;
	}

	private static boolean tagged(Deal d, String tag, long now) {
		switch (tag) {
		case "9.9":
			return d.price <= 9.9;
		case "20":
			return d.price <= 20;
		case "baokuan":
			return d.o.optBoolean("hot");
		case "ending":
			return d.end - now <= DAY;
		case "ju":
			return d.ju;
		default:
			return false;
		}
	}

	/** Filters, sorts and cuts one page of list, answering it as the user sees the items. */
	private JSONObject page(List<Deal> list, Map<String, String> p, Map<String, Long> browsed) throws JSONException {
		long now = System.currentTimeMillis();
		String price = p.get("price"), word = p.get("word"), name = p.get("categoryName"), running = p.get("is_running");
		List<Deal> found = new ArrayList<>();
		for (Deal d : list) {
			String[] range = price == null ? null : price.split(",", -1);
			boolean wordHit = word == null;
			for (String w : word == null ? new String[0] : word.trim().split("\\s+")) {
				wordHit |= d.o.optString("title").contains(w) || d.o.optString("cat").contains(w);
			}
			if (wordHit && (!p.containsKey("categoryId") || p.get("categoryId").equals(d.o.optString("cid")))
					&& (name == null || name.equals(d.o.optString("parent")) || name.equals(d.o.optString("cat")))
					&& (!p.containsKey("tag") || tagged(d, p.get("tag"), now))
					&& (!p.containsKey("platform") || p.get("platform").equals(d.o.optString("platform")))
					&& (range == null || ((range[0].isEmpty() || d.price >= Double.parseDouble(range[0]))
							&& (range.length < 2 || range[1].isEmpty() || d.price <= Double.parseDouble(range[1]))))
					&& (!p.containsKey("discount") || d.discount <= Double.parseDouble(p.get("discount")))
					&& (running == null || (d.online <= now) == "true".equals(running))) {
				found.add(d);
			}
		}
		Comparator<Deal> by = null;
		switch (p.getOrDefault("sortby", "")) {
		case "time":
		case "online_time":
			by = Comparator.comparingLong((Deal d) -> d.online);
			break;
		case "price":
			by = Comparator.comparingDouble((Deal d) -> d.price);
			break;
		case "discount":
			by = Comparator.comparingDouble((Deal d) -> d.discount);
			break;
		case "sales_count":
			by = Comparator.comparingInt((Deal d) -> d.o.optInt("sales"));
			break;
		}
		if (by != null) {
			found.sort("false".equals(p.get("order")) ? by : by.reversed());
		}
		int pageno = Integer.parseInt(p.getOrDefault("pageno", "1"));
		JSONArray result = new JSONArray();
		String user = user(p);
		String link = base + "/taoke?did=" + enc(p.getOrDefault("did", "")) + (p.containsKey("username") ? "&username=" + enc(p.get("username")) : "")
				+ "&item_id=";
		for (Deal d : found.subList(Math.min(found.size(), (pageno - 1) * PAGE_SIZE), Math.min(found.size(), pageno * PAGE_SIZE))) {
			boolean reminded = of(reminds, user).containsKey(d.id);
			JSONObject o = new JSONObject().put("item_id", d.id).put("taoke_link", link + d.id).put("title", d.o.optString("title"))
					.put("price", d.o.optString("price")).put("orig_price", d.o.optString("orig_price"))
					.put("discount", String.valueOf(d.discount)).put("pic_url", base + "/pic/" + d.id + ".jpg")
					.put("is_favorite", of(favs, user).containsKey(d.id)).put("fav_count", favCount(d))
					.put("sales_count", d.o.optInt("sales")).put("platform", d.o.optString("platform")).put("is_remind", reminded)
					.put("is_remind_running", reminded && d.online <= now).put("remain_time", (int) Math.max(0, d.end - now))
					.put("limit_time", (int) Math.max(0, d.online - now)).put("pic_type", "default").put("end_time", d.end)
					.put("online_time", d.online);
			if (browsed != null) {
				o.put("browse_time", browsed.get(d.id));
			}
			result.put(o);
		}
		return status("ok").put("result", result);
	}
}
