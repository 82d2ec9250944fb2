/*
 * Stands in for the app's REST server (https://api.social-app.example), which cannot be had: a small working
 * replacement on the JDK's HTTP server with Gson, all state in memory, on 127.0.0.1. Its starting data (cities,
 * venues, people, events, Facebook test users) comes from stubs/server/seed.json (system property "server.data").
 * It also answers the Facebook Graph paths the Facebook stand-in sends (<base>/graph/<path>), and since login
 * links cannot be mailed it prints each one and keeps the latest per e-mail at GET /dev/login-link?email=...
 * (GET /dev/ping?user_id=... gives the t of that user's last keep-alive ping).
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Holds users, photos, files, conversations and events in maps that requests reach only through
 * route, which handle runs under synchronized(this). handle turns a byte[] result into a file
 * reply typed by its leading bytes, other results into UTF-8 JSON, an Err into its own code and
 * body, and any other runtime error into 400. File, Graph, dev, sign-up, e-mail and city paths
 * need no auth; the rest need an X-Auth header naming a current session, and each login replaces
 * the earlier one. One counter, seq, names new users, photos, files, messages and events, so
 * message ids rise in sending order.
 */
public class LocalServer implements HttpHandler {

	static final Gson G = new Gson();
	static final long MIN = 60000L, HOUR = 60 * MIN;

	/** An app user; j holds the public profile, x the seed-only data (likes, friends). */
	static class U {
		String id, auth, token, fbId, notif, ping, avatar; // avatar: the photo id of the picture, apart from the order
		JsonObject j = new JsonObject(), x = new JsonObject(), bc;
		boolean pending, off;
		long bcUntil, seen;
		List<String> photos = new ArrayList<>();
		Set<String> blocked = new LinkedHashSet<>();
		List<JsonObject> reviews = new ArrayList<>();
	}

	static class Conv {
		String a, b;
		List<JsonObject> msgs = new ArrayList<>();
		Map<String, Integer> unread = new HashMap<>();
		Map<String, Long> cleared = new HashMap<>();
	}

	static class Ev {
		JsonObject d;
		List<String> parts = new ArrayList<>();
		Map<String, Boolean> notif = new HashMap<>();
		List<JsonObject> wall = new ArrayList<>();
	}

	static class Err extends RuntimeException {
		final int code;
		final JsonObject body;

		Err(int code, JsonObject body) {
			super(body.toString());
			this.code = code;
			this.body = body;
		}
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "LocalServer");
		t.setDaemon(true);
		return t;
	});
	final Map<String, U> users = new LinkedHashMap<>();
	final Map<String, String> auths = new HashMap<>();
	final Map<String, JsonObject> cities = new LinkedHashMap<>(), venues = new LinkedHashMap<>(), fb = new LinkedHashMap<>();
	final Map<String, String[]> photos = new HashMap<>(); // photo id -> {owner id, file name}
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, Conv> convs = new LinkedHashMap<>();
	final Map<String, Ev> events = new LinkedHashMap<>();
	final Map<String, JsonObject> links = new HashMap<>();
	long seq = 1000;

	private LocalServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.setExecutor(pool);
		load(json(Files.readAllBytes(Paths.get(System.getProperty("server.data", "stubs/server/seed.json")))));
		http.start();
	}

	public static LocalServer start(int port) {
		try {
			return new LocalServer(port);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int getPort() { return http.getAddress().getPort(); }

	public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		LocalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.getBaseUrl());
		Thread.currentThread().join();
	}

	private void load(JsonObject seed) {
		for (JsonElement e : arr(seed, "cities")) cities.put(str(e, "_id"), e.getAsJsonObject());
		for (JsonElement e : arr(seed, "venues")) venues.put(str(e, "id"), e.getAsJsonObject());
		for (JsonElement e : arr(seed, "facebook_users")) {
			JsonObject f = e.getAsJsonObject();
			fb.put(str(f, "token"), f);
			if (f.has("picture")) f.addProperty("picture", url(image(f.remove("picture").getAsString(), 200)));
			for (JsonElement a : arr(f, "albums"))
				for (JsonElement p : arr(a, "photos")) {
					String c = obj(p).remove("color").getAsString();
					JsonArray im = new JsonArray();
					for (int w : new int[]{720, 320, 130}) im.add(o("width", w, "height", w, "source", url(image(c, w))));
					obj(p).add("images", im);
				}
			for (JsonElement v : arr(f, "events")) times(obj(v));
		}
		for (JsonElement e : arr(seed, "users")) {
			JsonObject j = e.getAsJsonObject().deepCopy();
			U u = new U();
			u.id = str(j, "id");
			u.fbId = str(j.remove("facebook_id"));
			u.seen = bool(j.remove("online")) ? Long.MAX_VALUE / 2 : 0;
			for (String k : new String[]{"likes", "friends"}) if (j.has(k)) u.x.add(k, j.remove(k));
			for (JsonElement c : arr(j.remove("photos"))) addPhoto(u, image(c.getAsString(), 320), u.photos.isEmpty());
			JsonObject b = obj(j.remove("broadcast"));
			if (b != null) {
				u.bcUntil = now() + (long) (b.remove("hours").getAsDouble() * HOUR);
				u.bc = b;
			}
			if (j.has("currently_in")) j.add("currently_in", city(str(j, "currently_in")));
			if (!j.has("num_friends")) j.addProperty("num_friends", arr(u.x, "friends").size());
			j.remove("id");
			u.j = j;
			users.put(u.id, u);
		}
		for (JsonElement e : arr(seed, "reviews")) {
			U to = users.get(str(e, "to"));
			to.reviews.add(0, review(users.get(str(e, "from")), obj(e)));
		}
		for (JsonElement e : arr(seed, "messages")) {
			JsonObject m = obj(e);
			message(users.get(str(m, "from")), users.get(str(m, "to")), m, now() - m.get("minutes_ago").getAsLong() * MIN);
		}
		for (JsonElement e : arr(seed, "events")) {
			JsonObject d = e.getAsJsonObject().deepCopy();
			Ev ev = new Ev();
			for (JsonElement p : arr(d.remove("participants"))) {
				ev.parts.add(p.getAsString());
				ev.notif.put(p.getAsString(), true);
			}
			for (JsonElement w : arr(d.remove("wall"))) ev.wall.add(0, wallPost(users.get(str(w, "user_id")), str(w, "text"), now() - HOUR));
			times(d);
			if (d.has("venue_id")) {
				JsonObject v = venues.get(str(d.remove("venue_id"))), c = cities.get(str(v, "city_id"));
				d.add("place", o("name", v.get("name"), "id", v.get("id"), "location", o("city", c.get("name"), "country", c.get("country"),
						"latitude", arr(v, "location").get(0), "longitude", arr(v, "location").get(1))));
				d.add("location", v.get("location"));
				d.add("city_id", c.get("_id"));
			}
			newEvent(d, ev);
		}
	}

	/** Turns seed "start_in_hours"/"hours" into start_time/end_time and a "cover" colour into a cover image. */
	private void times(JsonObject d) {
		long start = now() + (long) (d.remove("start_in_hours").getAsDouble() * HOUR);
		String tz = str(d, "timezone");
		d.addProperty("start_time", date(start, tz));
		if (d.has("hours")) d.addProperty("end_time", date(start + (long) (d.remove("hours").getAsDouble() * HOUR), tz));
		if (d.has("cover")) d.add("cover", o("source", url(image(str(d, "cover"), 400))));
	}

	private void newEvent(JsonObject d, Ev ev) {
		String id = str(d, "_id") != null ? str(d, "_id") : "e" + (++seq);
		d.addProperty("_id", id);
		if (str(o(d, "cover"), "source") != null) d.addProperty("cover_url", str(o(d, "cover"), "source"));
		d.addProperty("created", date(now(), null));
		d.addProperty("deleted", false);
		d.addProperty("is_available", true);
		d.addProperty("end_time_available", d.has("end_time"));
		if (!d.has("is_featured")) d.addProperty("is_featured", false);
		if (!d.has("facebook_id")) d.addProperty("facebook_id", 0);
		ev.d = d;
		events.put(id, ev);
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			byte[] body = x.getRequestBody().readAllBytes();
			Object r;
			synchronized (this) {
				r = route(x.getRequestMethod().toUpperCase(Locale.ROOT), x.getRequestURI(), x.getRequestHeaders().getFirst("X-Auth"), body);
			}
			if (r instanceof byte[]) {
				out = (byte[]) r;
				type = mime(out);
			} else out = r.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Err e) {
			code = e.code;
			out = e.body.toString().getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 400;
			out = o("error", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
		}
		System.out.println("LocalServer " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	private Object route(String m, URI uri, String xAuth, byte[] raw) {
		String p = uri.getRawPath();
		Map<String, String> q = query(uri.getRawQuery());
		if (p.startsWith("/files/") && m.equals("GET")) {
			byte[] f = files.get(p.substring(7));
			if (f == null) throw err(404, "no such file");
			return f;
		}
		if (p.startsWith("/graph/")) {
			if (raw.length > 0) q.putAll(query(new String(raw, StandardCharsets.UTF_8)));
			return graph(m, p.substring(7).replaceAll("^/+|/+$", ""), q);
		}
		if (p.equals("/dev/login-link")) {
			JsonObject l = links.get(lower(q.get("email")));
			if (l == null) throw err(404, "no login link for this e-mail");
			return l;
		}
		if (p.equals("/dev/ping")) return o("t", users.get(q.get("user_id")).ping); // the last keep-alive ping's t
		if (!p.startsWith("/2.0/")) throw err(404, "not found");
		String[] s = p.substring(5).split("/");
		int n = s.length;
		if (s[0].equals("users") && n == 1 && m.equals("POST")) return signUp(user(raw));
		if (s[0].equals("users") && n == 1 && m.equals("PUT")) return requestLink(str(o(user(raw), "data"), "email"));
		if (s[0].equals("users") && n == 2 && m.equals("POST")) return confirm(s[1], o(user(raw), "data"));
		if (s[0].equals("checkemail")) {
			U u = byEmail(q.get("email"));
			return o("taken", u != null && !u.pending);
		}
		if (s[0].equals("searchcity")) { // asked during sign-up, before there is an auth
			String t = lower(q.getOrDefault("query", "")).trim();
			return o("suggestions", cities.values().stream().filter(c -> lower(str(c, "name") + ", " + str(c, "country")).contains(t)).limit(10)
					.map(c -> o("id", c.get("_id"), "_id", c.get("_id"), "name", str(c, "name") + ", " + str(c, "country"), "city", c.get("name"), "country", c.get("country")))
					.collect(arrayOf()));
		}
		String uid = xAuth == null ? null : auths.get(xAuth);
		U me = uid == null ? null : users.get(uid);
		if (me == null) throw err(401, "not logged in, or logged in on another device");
		me.seen = Math.max(me.seen, now());
		me.off = false;
		String id = n > 1 ? s[1] : null;
		if (s[0].equals("users") && n == 1) return people(me, q, "/2.0/users", false);
		if (s[0].equals("recommended")) return people(me, q, null, true);
		if (s[0].equals("users") && n == 2) {
			U u = other(id);
			switch (m) {
				case "GET": {
					// A user's details give nearby as the profile shows it; other replies keep "place:<venue>".
					JsonObject v = view(u, me, loc(me));
					if (v.has("nearby")) v.addProperty("nearby", "Currently near " + str(v, "nearby").substring("place:".length()));
					return o("user", v, "mutual_friends", mutual(u, me, "friends"), "mutual_likes", mutual(u, me, "likes"));
				}
				case "PUT": return update(mine(me, u), user(raw));
				case "DELETE": return delete(mine(me, u));
			}
		}
		if (s[0].equals("users") && n == 3) {
			U u = other(id);
			switch (s[2] + ":" + m) {
				case "photos:GET": return o("photos", u.photos.stream().map(this::photo).collect(arrayOf()));
				case "photos:PUT": return reorder(mine(me, u), json(raw));
				case "reviews:GET":
					return o("reviews", u.reviews.stream().limit(intQ(q, "limit", 100)).collect(arrayOf()));
				case "reviews:POST": return postReview(me, u, o(json(raw), "review"));
				case "messages:GET": return messages(me, u, q);
				case "messages:POST": return postMessage(me, u, o(json(raw), "message"));
				case "messages:PUT": return markRead(me, u);
				case "messages:DELETE": {
					Conv c = conv(me.id, u.id);
					c.cleared.put(me.id, c.msgs.isEmpty() ? 0 : c.msgs.get(c.msgs.size() - 1).get("id").getAsLong());
					c.unread.put(me.id, 0);
					return o("deleted", true);
				}
			}
		}
		if (s[0].equals("photos")) {
			if (n == 1 && m.equals("POST")) return o("photo", photo(addPhoto(me, store(raw), "true".equals(q.get("sign_up")) || me.photos.isEmpty())));
			String[] ph = photos.get(id);
			if (n != 2 || ph == null || !ph[0].equals(me.id)) throw err(404, "no such photo of yours");
			if (m.equals("DELETE")) {
				me.photos.remove(id);
				photos.remove(id);
				files.remove(ph[1]);
				return o("deleted", true);
			}
			if (m.equals("PUT")) {
				if (raw.length > 0 && new String(raw, 0, Math.min(raw.length, 16), StandardCharsets.UTF_8).trim().startsWith("{")) {
					me.avatar = id;
				} else if (raw.length > 0) {
					files.remove(ph[1]);
					ph[1] = store(raw);
				} else throw err(400, "empty body");
				return o("photo", photo(id), "user", view(me, me, null));
			}
		}
		switch (s[0]) {
			case "conversations": return conversations(me, q);
			case "venues": {
				double[] c = new double[]{dbl(q.get("lat")), dbl(q.get("lon"))};
				List<JsonElement> l = venues.values().stream().sorted(Comparator.comparingDouble(v -> km(c, pos(v)))).map(v -> venue(v, c)).collect(Collectors.toList());
				return page(o(), "venues", l, q, "/2.0/venues", 50);
			}
			case "ping":
				me.off = "-1".equals(q.get("t"));
				me.ping = q.get("t");
				return o("online", !me.off);
			case "block":
				if (n == 2 && m.equals("POST")) {
					if (me.id.equals(id)) throw err(400, "you cannot block yourself");
					me.blocked.add(other(id).id);
					return o("blocked", true, "user", view(me, me, null));
				}
				if (n == 2 && m.equals("DELETE")) return o("unblocked", me.blocked.remove(id), "user", view(me, me, null));
				break;
			case "userevents": {
				boolean featured = "1".equals(q.get("featured"));
				return outer(pageUrl(events.values().stream().filter(e -> live(e) && bool(e.d.get("is_featured")) == featured)
						.sorted(Comparator.comparing(e -> time(str(e.d, "start_time")))).map(e -> event(e, me)).collect(Collectors.toList()), q, "/2.0/userevents", 100));
			}
			case "event": return event(ev(id), me);
			case "eventwall": {
				Ev e = ev(id);
				if (m.equals("POST")) {
					String text = str(json(raw), "text");
					if (text == null || text.trim().isEmpty()) throw err(400, "empty text");
					JsonObject post = wallPost(me, text, now());
					e.wall.add(0, post);
					return o("success", true, "post", post);
				}
				return outer(pageUrl(e.wall, q, "/2.0/eventwall/" + id, 50));
			}
			case "eventparticipants": {
				Ev e = ev(id);
				switch (m) {
					case "POST":
						if (!e.parts.contains(me.id)) e.parts.add(me.id);
						e.notif.putIfAbsent(me.id, true);
						return o("success", true, "joined", true, "event", event(e, me));
					case "DELETE":
						e.parts.remove(me.id);
						e.notif.remove(me.id);
						return o("success", true, "joined", false, "event", event(e, me));
					case "PUT":
						if (!e.parts.contains(me.id)) throw err(403, "not a participant");
						e.notif.put(me.id, bool(json(raw).get("notifications")));
						return o("success", true, "notifications", e.notif.get(me.id));
				}
				List<JsonObject> l = e.parts.stream().map(users::get).filter(Objects::nonNull)
						.map(u -> o("user_id", u.id, "name", u.j.get("name"), "picture", picture(u), "href", href(u), "is_current_user", u == me)).collect(Collectors.toList());
				return pageUrl(l, q, "/2.0/eventparticipants/" + id, 50);
			}
			case "eventexists": {
				Ev e = events.values().stream().filter(v -> str(v.d, "facebook_id").equals(q.get("facebook_id"))).findFirst().orElse(null);
				return e == null ? o("exists", false, "deleted", false) : o("exists", true, "deleted", e.d.get("deleted"), "event", event(e, me).get("event"));
			}
			case "importevent": return importEvent(me, json(raw));
		}
		throw err(404, "not found: " + m + " " + p);
	}

	private JsonObject signUp(JsonObject b) {
		if (b == null) throw err(400, "no user");
		String token = str(b, "facebook_access_token");
		if (token != null) {
			JsonObject f = fb.get(token);
			if (f == null) throw err(401, "invalid Facebook access token");
			U u = users.values().stream().filter(v -> str(f, "id").equals(v.fbId)).findFirst().orElse(null);
			String place = str(b, "place");
			if (place != null && place.isEmpty()) place = null;
			boolean created = u == null;
			if (u != null && place != null) setCity(u, place);
			if (u == null || !u.j.has("currently_in")) {
				if (place == null) throw new Err(412, o("error", "location required", "place_required", true));
				if (created) {
					u = newUser(str(f, "email"), str(f, "first_name"), str(f, "gender"), age(str(f, "birthday"), "MM/dd/yyyy"), place);
					u.fbId = str(f, "id");
					if (f.has("hometown")) u.j.add("hometown", f.get("hometown"));
					if (str(f, "picture") != null) addPhoto(u, store(fileAt(str(f, "picture"))), true);
				}
			}
			return login(u, created);
		}
		JsonObject d = o(b, "data");
		String email = lower(str(d, "email"));
		if (email == null || !email.contains("@")) throw err(400, "Please enter a valid e-mail address.");
		if (str(d, "first_name") == null || str(d, "first_name").trim().isEmpty()) throw err(400, "Please enter your first name.");
		U u = byEmail(email);
		if (u != null && !u.pending) throw err(409, "This e-mail address is already registered. Log in instead.");
		int age = age(str(d, "birthday"), "yyyy/dd/MM");
		if (age < 18) throw err(403, "You must be 18 or older to sign up.");
		String place = str(d, "place") != null ? str(d, "place") : str(d, "location");
		if (u != null) users.remove(u.id);
		u = newUser(email, str(d, "first_name"), str(d, "gender"), age, place);
		u.pending = true;
		mailLink(u);
		return o("user", o("id", u.id, "href", href(u), "email", email, "name", u.j.get("name")), "sent", true);
	}

	private U newUser(String email, String name, String gender, int age, String place) {
		U u = new U();
		u.id = String.valueOf(++seq);
		gender = gender == null ? "?" : gender.startsWith("f") ? "female" : gender.startsWith("m") ? "male" : gender;
		u.j = o("name", name, "gender", gender, "age", age, "email", email, "rank", "Traveller", "local", false, "num_friends", 0,
				"is_champion", false, "is_verified", false, "friend_invites", 0);
		if (place != null) setCity(u, place);
		if (place != null) u.j.add("location", G.toJsonTree(pos(cities.get(place))));
		users.put(u.id, u);
		return u;
	}

	private JsonObject login(U u, boolean signUp) {
		if (u.auth != null) auths.remove(u.auth);
		u.auth = UUID.randomUUID().toString().replace("-", "");
		auths.put(u.auth, u.id);
		u.seen = Math.max(u.seen, now());
		JsonObject v = view(u, u, null);
		v.addProperty("auth", u.auth);
		v.addProperty("sign_up", signUp);
		return o("user", v);
	}

	private void mailLink(U u) {
		u.token = UUID.randomUUID().toString().replace("-", "");
		String link = "https://social-app.example/login?user_id=" + u.id + "&token=" + u.token;
		String email = lower(str(u.j, "email"));
		links.put(email, o("link", link, "user_id", u.id, "token", u.token, "email", email));
		System.out.println("LocalServer login link for " + email + ": " + link);
	}

	private JsonObject requestLink(String email) {
		U u = byEmail(email);
		if (u == null) throw new Err(404, o("sent", false, "error", "No account with this e-mail address."));
		mailLink(u);
		return o("sent", true);
	}

	private JsonObject confirm(String id, JsonObject d) {
		U u = users.get(id);
		String token = str(d, "token");
		if (u == null || token == null || !token.equals(u.token) || !id.equals(str(d, "user_id"))) throw err(401, "This login link is not valid any more.");
		u.token = null;
		links.remove(lower(str(u.j, "email")));
		boolean signUp = u.pending;
		u.pending = false;
		return login(u, signUp);
	}

	private JsonObject update(U u, JsonObject b) {
		if (b == null) throw err(400, "no user");
		if (b.has("location")) u.j.add("location", b.get("location"));
		for (String k : new String[]{"bio", "details", "device_token", "device_token_platform", "occupation"})
			if (b.has(k)) u.j.add(k, b.get(k));
		if (b.has("currently_in")) setCity(u, str(b, "currently_in"));
		String nearby = str(b, "user_nearby_enabled");
		if (Arrays.asList("all_push_notifications", "highlight_push_notifications", "disable_push_notifications").contains(nearby)) u.notif = nearby;
		JsonObject st = o(b, "settings");
		if (st != null) {
			JsonObject cur = u.j.has("settings") ? o(u.j, "settings") : new JsonObject();
			if (st.has("user_filter")) cur.add("user_filter", st.get("user_filter"));
			String sc = str(st, "spoof_city_id");
			cur.remove("spoof_city");
			cur.remove("spoof_city_id");
			if (sc != null && !sc.isEmpty()) {
				cur.add("spoof_city", city(sc));
				cur.addProperty("spoof_city_id", sc);
			}
			u.j.add("settings", cur);
		}
		JsonObject bc = o(b, "broadcast");
		if (bc != null) {
			String msg = str(bc, "message");
			long secs = bc.has("expires") ? bc.get("expires").getAsLong() : 0;
			if (msg == null || msg.trim().isEmpty() || secs <= 0) u.bc = null;
			else {
				String vid = str(bc, "venue_id");
				if (vid != null && !venues.containsKey(vid)) throw err(400, "unknown venue");
				u.bc = o("message", msg, "venue_id", vid);
				u.bcUntil = now() + secs * 1000;
			}
		}
		String t = str(b, "facebook_access_token");
		if (t != null) {
			JsonObject f = fb.get(t);
			if (f == null) throw err(400, "invalid Facebook access token");
			if (users.values().stream().anyMatch(v -> v != u && str(f, "id").equals(v.fbId))) throw err(409, "This Facebook account belongs to another user.");
			u.fbId = str(f, "id");
		}
		return o("user", view(u, u, null));
	}

	private JsonObject delete(U u) {
		users.remove(u.id);
		auths.remove(u.auth);
		for (String p : u.photos) files.remove(photos.remove(p)[1]);
		for (U v : users.values()) v.blocked.remove(u.id);
		for (Ev e : events.values()) e.parts.remove(u.id);
		convs.values().removeIf(c -> c.a.equals(u.id) || c.b.equals(u.id));
		return o("deleted", true);
	}

	private void setCity(U u, String id) { u.j.add("currently_in", city(id)); }

	private JsonObject city(String id) {
		JsonObject c = cities.get(id);
		if (c == null) throw err(400, "unknown city " + id);
		return o("_id", id, "name", c.get("name"), "country", c.get("country"));
	}

	/** The people list (path != null) or the recommendations, filtered as the app asks. */
	private JsonObject people(U me, Map<String, String> q, String path, boolean reco) {
		JsonObject spoof = q.get("spoof_city") == null ? null : cities.get(q.get("spoof_city"));
		double[] c = spoof != null ? pos(spoof) : q.containsKey("lat") && q.containsKey("lon") ? new double[]{dbl(q.get("lat")), dbl(q.get("lon"))} : loc(me);
		int minAge = intQ(q, "min_age", 0), maxAge = intQ(q, "max_age", 200), dist = intQ(q, "distance", 0);
		String rank = q.get("rank");
		if (q.containsKey("count")) q.putIfAbsent("offset", q.get("count"));
		Predicate<U> ok = u -> u != me && !u.pending && !u.blocked.contains(me.id) && !me.blocked.contains(u.id)
				&& num(u.j.get("age")) >= minAge && num(u.j.get("age")) <= maxAge
				&& (rank == null || bool(u.j.get("local")) == rank.equals("l"))
				&& (dist <= 0 || c == null || (loc(u) != null && km(c, loc(u)) <= dist))
				&& (!"1".equals(q.get("broadcast")) || bc(u) != null);
		List<U> l = users.values().stream().filter(ok).sorted(Comparator.comparingDouble(u -> c == null || loc(u) == null ? 1e9 : km(c, loc(u)))).collect(Collectors.toList());
		if (!reco) return page(o(), "users", l.stream().map(u -> view(u, me, c)).collect(Collectors.toList()), q, path, 30);
		long lim = intQ(q, "limit", 20);
		return o("broadcast", l.stream().filter(u -> bc(u) != null).limit(lim).map(u -> view(u, me, c)).collect(arrayOf()),
				"sl", l.stream().filter(u -> "super local".equalsIgnoreCase(str(u.j, "rank"))).limit(lim).map(u -> view(u, me, c)).collect(arrayOf()),
				"events", events.values().stream().filter(e -> live(e) && bool(e.d.get("is_featured"))).limit(lim).map(e -> event(e, me)).collect(arrayOf()));
	}

	/** A user as the app reads it; private keys only for the user's own view. */
	private JsonObject view(U u, U me, double[] from) {
		JsonObject v = u.j.deepCopy();
		v.addProperty("id", u.id);
		v.addProperty("href", href(u));
		if (picture(u) != null) v.addProperty("picture", picture(u));
		v.addProperty("num_reviews", u.reviews.size());
		if (bc(u) != null) v.add("broadcast", bc(u));
		v.addProperty("is_online", !u.off && now() - u.seen < 15 * MIN);
		double[] l = loc(u);
		if (from != null && l != null) v.addProperty("distance", String.format(Locale.US, "%.1f", km(from, l)));
		JsonObject near = l == null ? null : venues.values().stream().filter(x -> km(l, pos(x)) < 0.5).min(Comparator.comparingDouble(x -> km(l, pos(x)))).orElse(null);
		if (near != null) v.addProperty("nearby", "place:" + str(near, "name"));
		if (u == me) {
			v.add("blocked_users", G.toJsonTree(u.blocked));
			v.add("blocked_for", G.toJsonTree(users.values().stream().filter(x -> x.blocked.contains(u.id)).map(x -> x.id).collect(Collectors.toList())));
		} else for (String k : new String[]{"email", "settings", "device_token", "device_token_platform"}) v.remove(k);
		return v;
	}

	private JsonObject bc(U u) {
		if (u.bc == null || now() >= u.bcUntil) return null;
		JsonObject b = u.bc.deepCopy();
		b.addProperty("expires", (u.bcUntil - now()) / 1000);
		if (str(b, "venue_id") != null) b.add("venue", venue(venues.get(str(b, "venue_id")), loc(u)));
		return b;
	}

	private JsonArray mutual(U a, U b, String k) {
		JsonArray r = new JsonArray();
		for (JsonElement e : arr(a.x, k))
			if (a != b && arr(b.x, k).contains(e)) {
				U f = users.get(e.getAsString());
				r.add(f != null ? o("name", f.j.get("name"), "picture", picture(f)) : o("name", e));
			}
		return r;
	}

	private U other(String id) {
		U u = users.get(id);
		if (u == null || u.pending) throw err(404, "no such user");
		return u;
	}

	private U mine(U me, U u) {
		if (u != me) throw err(403, "not your account");
		return u;
	}

	private U byEmail(String email) {
		return users.values().stream().filter(u -> email != null && email.equalsIgnoreCase(str(u.j, "email"))).findFirst().orElse(null);
	}

	private String addPhoto(U u, String file, boolean avatar) {
		String id = "p" + (++seq);
		photos.put(id, new String[]{u.id, file});
		u.photos.add(id);
		if (avatar) u.avatar = id;
		return id;
	}

	private String store(byte[] raw) {
		if (raw.length == 0) throw err(400, "empty image");
		String m = mime(raw), name = "f" + (++seq) + (m.endsWith("png") ? ".png" : m.endsWith("jpeg") ? ".jpg" : m.endsWith("gif") ? ".gif" : ".img");
		files.put(name, raw);
		return name;
	}

	private JsonObject photo(String id) { return o("id", id, "uri", url(photos.get(id)[1]), "href", "/2.0/photos/" + id); }

	private JsonObject reorder(U u, JsonObject b) {
		List<String> order = new ArrayList<>();
		for (JsonElement e : arr(o(b, "update"), "order"))
			if (u.photos.contains(e.getAsString()) && !order.contains(e.getAsString())) order.add(e.getAsString());
		for (String p : u.photos) if (!order.contains(p)) order.add(p);
		u.photos = order;
		return o("photos", order.stream().map(this::photo).collect(arrayOf()));
	}

	private String picture(U u) {
		return u.photos.contains(u.avatar) ? url(photos.get(u.avatar)[1]) : u.photos.isEmpty() ? null : url(photos.get(u.photos.get(0))[1]);
	}

	private JsonObject postReview(U me, U u, JsonObject r) {
		if (u == me) throw err(400, "you cannot review yourself");
		if (r == null || str(r, "body") == null || str(r, "body").trim().isEmpty()) throw err(400, "empty review");
		JsonObject rv = review(me, r);
		u.reviews.add(0, rv);
		return o("review", rv);
	}

	private JsonObject review(U from, JsonObject r) {
		return o("body", r.get("body"), "experience", "negative".equals(str(r, "experience")) ? "negative" : "positive",
				"from", o("name", from.j.get("name"), "picture", picture(from), "href", href(from)), "created", date(now(), null));
	}

	private Conv conv(String a, String b) {
		String k = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
		return convs.computeIfAbsent(k, x -> {
			Conv c = new Conv();
			c.a = a;
			c.b = b;
			return c;
		});
	}

	private JsonObject message(U from, U to, JsonObject m, long at) {
		Conv c = conv(from.id, to.id);
		JsonObject s = o("id", String.valueOf(++seq), "from", from.id, "to", to.id, "body", m.get("body"), "sent_at", date(at, null),
				"message_type", m.get("message_type"));
		c.msgs.add(s);
		c.unread.merge(to.id, 1, Integer::sum);
		return s;
	}

	private JsonObject postMessage(U me, U u, JsonObject m) {
		if (u == me) throw err(400, "you cannot message yourself");
		if (m == null || str(m, "body") == null) throw err(400, "empty message");
		if (u.blocked.contains(me.id) || me.blocked.contains(u.id)) throw err(403, "blocked");
		return o("message", msg(message(me, u, m, now()), me));
	}

	private JsonObject msg(JsonObject s, U me) {
		boolean mine = str(s, "from").equals(me.id);
		U other = users.get(mine ? str(s, "to") : str(s, "from"));
		return o("id", s.get("id"), "from", mine ? "me" : "them", "to", mine ? "them" : "me", "body", s.get("body"), "sent_at", s.get("sent_at"),
				"message_type", s.get("message_type"), "otherPersonId", other == null ? null : href(other));
	}

	private List<JsonObject> visible(Conv c, U me) {
		long from = c.cleared.getOrDefault(me.id, 0L);
		return c.msgs.stream().filter(x -> x.get("id").getAsLong() > from).collect(Collectors.toList());
	}

	private JsonObject messages(U me, U u, Map<String, String> q) {
		List<JsonObject> all = visible(conv(me.id, u.id), me), l;
		conv(me.id, u.id).unread.put(me.id, 0); // reading a conversation marks it read
		JsonObject rel = new JsonObject();
		if (q.containsKey("latest")) {
			long after = Long.parseLong(q.get("latest"));
			l = all.stream().filter(x -> x.get("id").getAsLong() > after).collect(Collectors.toList());
		} else {
			long before = q.containsKey("before") ? Long.parseLong(q.get("before")) : Long.MAX_VALUE;
			int lim = intQ(q, "limit", 50);
			List<JsonObject> older = all.stream().filter(x -> x.get("id").getAsLong() < before).collect(Collectors.toList());
			l = older.subList(Math.max(0, older.size() - lim), older.size());
			if (older.size() > lim) rel.addProperty("next", href(u) + "/messages?before=" + str(l.get(0), "id") + "&limit=" + lim);
		}
		JsonObject c = convView(conv(me.id, u.id), me);
		c.add("messages", l.stream().map(x -> msg(x, me)).collect(arrayOf()));
		c.add("rel", rel);
		return o("conversation", c);
	}

	private JsonObject markRead(U me, U u) {
		conv(me.id, u.id).unread.put(me.id, 0);
		return o("unread_messages", 0);
	}

	private JsonObject convView(Conv c, U me) {
		U w = users.get(c.a.equals(me.id) ? c.b : c.a);
		List<JsonObject> l = visible(c, me);
		JsonObject last = l.isEmpty() ? null : l.get(l.size() - 1);
		return o("with", o("id", w.id, "name", w.j.get("name"), "picture", picture(w), "href", href(w), "rank", w.j.get("rank"),
						"is_online", !w.off && now() - w.seen < 15 * MIN, "is_champion", bool(w.j.get("is_champion")), "is_verified", bool(w.j.get("is_verified"))),
				"href", href(w) + "/messages", "unread_messages", c.unread.getOrDefault(me.id, 0),
				"message", last == null ? null : msg(last, me), "last_message", last == null ? null : last.get("body"),
				"last_message_sent_at", last == null ? null : last.get("sent_at"));
	}

	private JsonObject conversations(U me, Map<String, String> q) {
		List<Conv> l = convs.values().stream().filter(c -> (c.a.equals(me.id) || c.b.equals(me.id)) && !visible(c, me).isEmpty())
				.sorted(Comparator.comparingLong((Conv c) -> time(str(c.msgs.get(c.msgs.size() - 1), "sent_at")))
						.thenComparingLong(c -> c.msgs.get(c.msgs.size() - 1).get("id").getAsLong()).reversed()).collect(Collectors.toList());
		int unread = l.stream().mapToInt(c -> c.unread.getOrDefault(me.id, 0)).sum();
		return page(o("unread_count", unread), "conversations", l.stream().map(c -> convView(c, me)).collect(Collectors.toList()), q, "/2.0/conversations", 30);
	}

	private Ev ev(String id) {
		Ev e = id == null ? null : events.get(id);
		if (e == null) throw err(404, "no such event");
		return e;
	}

	private boolean live(Ev e) {
		return !bool(e.d.get("deleted")) && time(e.d.has("end_time") ? str(e.d, "end_time") : str(e.d, "start_time")) + (e.d.has("end_time") ? 0 : 6 * HOUR) > now();
	}

	private JsonObject event(Ev e, U me) {
		JsonObject d = e.d.deepCopy();
		d.addProperty("attending_count", e.parts.size());
		U first = e.parts.isEmpty() ? null : users.get(e.parts.get(0));
		d.addProperty("participating_text", first == null ? null : str(first.j, "name") + (e.parts.size() > 1 ? " and " + (e.parts.size() - 1) + " more are going" : " is going"));
		return o("event", d, "is_participant", e.parts.contains(me.id), "notifications", Boolean.TRUE.equals(e.notif.get(me.id)));
	}

	private JsonObject wallPost(U u, String text, long at) {
		return o("user_id", u.id, "name", u.j.get("name"), "picture", picture(u), "text", text, "created", date(at, null));
	}

	private JsonObject importEvent(U me, JsonObject d) {
		String fbId = str(d, "id");
		if (fbId == null || str(d, "name") == null || str(d, "start_time") == null) throw err(400, "an event needs a Facebook id, a name and a start time");
		Ev old = events.values().stream().filter(v -> fbId.equals(str(v.d, "facebook_id")) && !bool(v.d.get("deleted"))).findFirst().orElse(null);
		if (old != null) throw new Err(409, o("error", "This event has already been added.", "event", event(old, me).get("event")));
		d = d.deepCopy();
		d.remove("_id");
		d.addProperty("facebook_id", Long.parseLong(fbId));
		JsonObject pl = o(o(d, "place"), "location");
		if (pl != null && pl.has("latitude")) {
			double[] at = new double[]{pl.get("latitude").getAsDouble(), pl.get("longitude").getAsDouble()};
			d.add("location", G.toJsonTree(at));
			if (str(d, "city_id") == null) d.add("city_id", cities.values().stream().min(Comparator.comparingDouble(c -> km(at, pos(c)))).get().get("_id"));
		}
		Ev e = new Ev();
		e.parts.add(me.id);
		e.notif.put(me.id, true);
		newEvent(d, e);
		JsonObject r = event(e, me);
		r.addProperty("success", true);
		return r;
	}

	private Object graph(String m, String path, Map<String, String> q) {
		String[] s = path.split("/");
		// An event's picture is its cover, served without a token.
		if (s.length == 2 && s[1].equals("picture"))
			for (JsonObject u : fb.values())
				for (JsonElement v : arr(u, "events"))
					if (s[0].equals(str(v, "id")) && str(o(obj(v), "cover"), "source") != null) return fileAt(str(o(obj(v), "cover"), "source"));
		JsonObject f = fb.get(q.get("access_token"));
		if (f == null) throw new Err(400, o("error", o("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
		if (path.equals("me") || path.equals(str(f, "id"))) {
			JsonObject r = new JsonObject();
			for (String k : q.getOrDefault("fields", "id,name").split(",")) {
				// Modifiers and nested lists after a field name, as in picture.type(large) or
				// albums{name}, are cut off here, and token, albums and events are never returned
				// as fields, whereas the Graph API applies such modifiers and can expand albums
				// and events inline.
				k = k.trim().replaceAll("[.{].*", "");
				if (k.equals("picture")) r.add(k, o("data", o("url", f.get("picture"), "is_silhouette", !f.has("picture"), "width", 200, "height", 200)));
				else if (f.has(k) && !k.equals("token") && !k.equals("albums") && !k.equals("events")) r.add(k, f.get(k));
			}
			return r;
		}
		if (path.equals("me/albums")) {
			List<JsonObject> l = new ArrayList<>();
			for (JsonElement a : arr(f, "albums")) l.add(o("id", obj(a).get("id"), "name", obj(a).get("name"), "count", arr(a, "photos").size()));
			return graphPage(l, q, path);
		}
		if (path.equals("me/events")) {
			long since = q.containsKey("since") ? Long.parseLong(q.get("since")) * 1000 : Long.MIN_VALUE;
			List<JsonObject> l = new ArrayList<>();
			for (JsonElement v : arr(f, "events")) {
				JsonObject e = obj(v).deepCopy();
				e.remove("feed");
				if (time(str(e, "start_time")) >= since) l.add(e);
			}
			return graphPage(l, q, path);
		}
		if (s.length == 2 && s[1].equals("photos"))
			for (JsonElement a : arr(f, "albums"))
				if (s[0].equals(str(a, "id"))) {
					List<JsonObject> l = new ArrayList<>();
					for (JsonElement p : arr(a, "photos")) l.add(obj(p));
					q.putIfAbsent("limit", "4"); // small pages, so the seed's albums (3 and 6 photos) page
					return graphPage(l, q, path);
				}
		if (s.length == 2 && s[1].equals("picture"))
			for (JsonElement a : arr(f, "albums"))
				if (s[0].equals(str(a, "id")) && arr(a, "photos").size() > 0) return fileAt(str(arr(arr(a, "photos").get(0), "images").get(1), "source"));
		if (s.length == 2 && s[1].equals("feed"))
			for (JsonElement v : arr(f, "events"))
				if (s[0].equals(str(v, "id"))) {
					if (!obj(v).has("feed")) obj(v).add("feed", new JsonArray());
					JsonArray feed = arr(v, "feed");
					if (m.equals("GET")) {
						List<JsonObject> l = new ArrayList<>();
						for (JsonElement p : feed) l.add(obj(p));
						return graphPage(l, q, path);
					}
					String id = s[0] + "_" + (++seq);
					feed.add(o("id", id, "message", q.get("message"), "link", q.get("link"), "from", o("id", f.get("id"), "name", f.get("name")), "created_time", date(now(), null)));
					return o("id", id);
				}
		throw new Err(404, o("error", o("message", "Unsupported request: " + m + " " + path, "type", "GraphMethodException", "code", 100)));
	}

	private JsonObject graphPage(List<JsonObject> l, Map<String, String> q, String path) {
		// The after value here is just a numeric offset, and paging carries only next, whereas the
		// Graph API hands out opaque after cursors under paging.cursors alongside next.
		q.put("offset", Objects.toString(q.remove("after"), "0"));
		JsonObject p = pageUrl(l, q, getBaseUrl() + "/graph/" + path, 25);
		return o("data", p.get("data"), "paging", o("next", str(p, "next_url") == null ? null : str(p, "next_url").replace("&offset=", "&after=")));
	}

	/** A page of a list with "rel":{"next": path?...&offset=N} while more remain. */
	private JsonObject page(JsonObject out, String key, List<? extends JsonElement> l, Map<String, String> q, String path, int def) {
		JsonObject p = pageUrl(l, q, path, def);
		out.add(key, p.get("data"));
		out.add("rel", o("next", p.get("next_url")));
		return out;
	}

	/** {count, previous_url, next_url, data} of a page chosen by limit and offset (or page). */
	private JsonObject pageUrl(List<? extends JsonElement> l, Map<String, String> q, String path, int def) {
		int lim = Math.max(1, intQ(q, "limit", def)), pg = intQ(q, "page", -1), off = pg >= 0 ? pg * lim : intQ(q, "offset", 0);
		return o("count", l.size(), "previous_url", off > 0 ? near(q, path, lim, pg, off, -1) : null,
				"next_url", off + lim < l.size() ? near(q, path, lim, pg, off, 1) : null, "data", G.toJsonTree(l.subList(Math.min(off, l.size()), Math.min(l.size(), off + lim))));
	}

	private String near(Map<String, String> q, String path, int lim, int pg, int off, int dir) {
		Map<String, String> n = new LinkedHashMap<>(q);
		n.put("limit", String.valueOf(lim));
		n.put(pg >= 0 ? "page" : "offset", String.valueOf(pg >= 0 ? pg + dir : Math.max(0, off + dir * lim)));
		return path + "?" + enc(n);
	}

	private static JsonObject outer(JsonObject p) {
		return o("count", p.get("count"), "next_url", p.get("next_url"), "previous_url", p.get("previous_url"), "data", p);
	}

	private JsonObject venue(JsonObject v, double[] from) {
		JsonObject r = v.deepCopy();
		r.add("is_featured", v.get("featured"));
		if (from != null) {
			double d = km(from, pos(v));
			r.addProperty("distance", d < 1 ? Math.round(d * 1000) + " m" : String.format(Locale.US, "%.1f km", d));
		}
		return r;
	}

	private String href(U u) { return "/2.0/users/" + u.id; }

	private String url(String file) { return getBaseUrl() + "/files/" + file; }

	/** The bytes of a file that url() named. */
	private byte[] fileAt(String url) { return files.get(url.substring(url.lastIndexOf('/') + 1)); }

	private String image(String color, int size) {
		BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.decode(color));
		g.fillRect(0, 0, size, size);
		g.setColor(Color.decode(color).brighter());
		g.fillOval(size / 4, size / 4, size / 2, size / 2);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, "png", b);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return store(b.toByteArray());
	}

	static String mime(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
		if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
		return "application/octet-stream";
	}

	static JsonObject o(Object... kv) {
		JsonObject r = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null) r.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : G.toJsonTree(kv[i + 1]));
		return r;
	}

	static Err err(int code, String msg) { return new Err(code, o("error", msg)); }

	static java.util.stream.Collector<JsonElement, JsonArray, JsonArray> arrayOf() {
		return java.util.stream.Collector.of(JsonArray::new, JsonArray::add, (a, b) -> {
			a.addAll(b);
			return a;
		});
	}

	static JsonObject obj(JsonElement e) { return e != null && e.isJsonObject() ? e.getAsJsonObject() : null; }

	static JsonObject o(JsonObject o, String k) { return o == null ? null : obj(o.get(k)); }

	static JsonArray arr(JsonElement e) { return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }

	static JsonArray arr(JsonElement o, String k) { return obj(o) == null ? new JsonArray() : arr(obj(o).get(k)); }

	static String str(JsonElement e) { return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString(); }

	static String str(JsonElement o, String k) { return obj(o) == null ? null : str(obj(o).get(k)); }

	static boolean bool(JsonElement e) {
		return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equals(e.getAsString()) || "1".equals(e.getAsString()));
	}

	static int num(JsonElement e) { return e == null || e.isJsonNull() ? 0 : e.getAsInt(); }

	static String lower(String s) { return s == null ? null : s.toLowerCase(Locale.ROOT); }

	static double dbl(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			throw err(400, "bad number " + s);
		}
	}

	static int intQ(Map<String, String> q, String k, int def) { return q.containsKey(k) ? (int) dbl(q.get(k)) : def; }

	static double[] pos(JsonObject o) {
		JsonArray a = arr(o, "location");
		return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
	}

	static double[] loc(U u) {
		JsonArray a = arr(u.j, "location");
		return a.size() < 2 ? null : new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
	}

	static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}

	static long now() { return System.currentTimeMillis(); }

	static String date(long ms, String tz) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone(tz == null ? "UTC" : tz));
		return f.format(new Date(ms));
	}

	static long time(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(s).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	static int age(String birthday, String format) {
		try {
			Calendar b = Calendar.getInstance(), n = Calendar.getInstance();
			b.setTime(new SimpleDateFormat(format, Locale.US).parse(birthday));
			int a = n.get(Calendar.YEAR) - b.get(Calendar.YEAR);
			return n.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR) ? a - 1 : a;
		} catch (Exception e) {
			return 0;
		}
	}

	static JsonObject json(byte[] raw) {
		String s = new String(raw, StandardCharsets.UTF_8).trim();
		return s.isEmpty() ? new JsonObject() : new JsonParser().parse(s).getAsJsonObject();
	}

	static JsonObject user(byte[] raw) { return o(json(raw), "user"); }

	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null)
			for (String kv : raw.split("&"))
				if (!kv.isEmpty()) {
					int i = kv.indexOf('=');
					q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
		return q;
	}

	static String enc(Map<String, String> q) {
		return q.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
	}

}
