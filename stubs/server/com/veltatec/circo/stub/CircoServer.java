/*
 * Stand-in for the outside services the app talks to, for runs and tests on this machine:
 * - the app's own server (api.php): HTTPS on 127.0.0.1, certificate for localhost from stubs/server/localhost.p12
 *   (the same certificate is the app's asset veltatec.com2018.crt). Action in the APIAction header, JSON body,
 *   answer = HTTP 200 + errorCode header + the payload itself. It keeps accounts, SMS codes, sessions, circos,
 *   safe zones, messages and avatars in memory.
 * - the tracker devices: not rebuilt; their state is kept here and played from the console or the public methods.
 *   A pairing is answered at once, SMS commands are taken as received.
 * - Google geocoding and static maps, and the avatar files: plain HTTP on the next port.
 * HTTP is written by hand: the JDK's HttpServer sends "Errorcode" where the app looks for "errorCode" (exact case).
 * SMS that the server would send (sign-up code, new password) are printed on the console instead.
 * GCM pushes (each message to every member with a session, and "loginAnotherDevice" to a phone whose session a
 * log-in elsewhere ended) are kept per registration id (login / updateMsgToken msgToken); pushes(id) hands them on.
 */
package com.veltatec.circo.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircoServer {
	static final String KEYSTORE = "stubs/server/localhost.p12", PASS = "circoserver";

	static class Fail extends RuntimeException {
		final int code;
		Fail(int code) { super("errorCode " + code); this.code = code; }
	}

	static class Account {
		String no, pwd, code, avatarDate = "", msgToken = "";
		byte[] avatar;
	}

	static class Device {
		String initId, hw, phone = "", status = "1", battery = "4", charging = "0", range = "10";
		double lat = 25.0330, lng = 121.5654;
		String time = now();
	}

	static class Circo {
		String id, host, timerStart = "null", timerEnd = "null", timerStatus = "0", sos = "0", sosId = "", trackId = "";
		String ble = "0", bleUser = "", avatarDate = "", zone;
		Device dev;
		boolean paired;
		long trackUntil;
		byte[] avatar;
		JSONObject target = new JSONObject();
		List<String> followers = new ArrayList<String>(), waiting = new ArrayList<String>();
		Map<String, String> names = new HashMap<String, String>();
		Map<String, JSONObject> zones = new LinkedHashMap<String, JSONObject>();
		List<String[]> route = new ArrayList<String[]>(), sosPath = new ArrayList<String[]>();
	}

	static class Reply {
		String type = "text/plain; charset=utf-8";
		byte[] body = new byte[0];
		Map<String, String> headers = new LinkedHashMap<String, String>();
		int status = 200;
	}

	static class Msg {
		long id;
		String circo, time, payload;
		Set<String> to;
	}

	public final String serverUrl, geocodeUrl, staticMapUrl, avatarUrl;
	final ServerSocket https, http;
	final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
	final Map<String, Account> accounts = new HashMap<String, Account>(), sessions = new HashMap<String, Account>();
	final Map<String, Device> devices = new HashMap<String, Device>();
	final Map<String, Circo> circos = new LinkedHashMap<String, Circo>();
	final Map<String, String> sms = new HashMap<String, String>(), shutdowns = new HashMap<String, String>();
	final List<Msg> msgs = new ArrayList<Msg>();
	// what GCM would deliver, per registration id (msgToken): the "message" extra of each push
	final Map<String, List<String>> pushes = new HashMap<String, List<String>>();
	final Random random = new Random();
	String oldest = "0";
	int seq = 1000;
	long msgSeq = 0;

	/** Starts both servers (port 0: any free ports) and points the app at them through the system properties. */
	public static CircoServer start(int port) throws Exception {
		CircoServer s = new CircoServer(port);
		System.setProperty("circo.server", s.serverUrl);
		System.setProperty("circo.geocode", s.geocodeUrl);
		System.setProperty("circo.staticmap", s.staticMapUrl);
		return s;
	}

	CircoServer(int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, PASS.toCharArray());
		// the default TLS: under Robolectric that is Conscrypt (the JDK's own fails there once Conscrypt is first)
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		https = ssl.getServerSocketFactory().createServerSocket(port, 50, lo);
		http = new ServerSocket(port == 0 ? 0 : port + 1, 50, lo);
		for (ServerSocket ss : new ServerSocket[] { https, http })
			pool.execute(() -> {
				while (!ss.isClosed())
					try {
						Socket so = ss.accept();
						pool.execute(() -> serve(so, ss == https));
					} catch (Exception e) {
					}
			});
		serverUrl = "https://localhost:" + https.getLocalPort() + "/api/v1/api.php";
		String base = "http://127.0.0.1:" + http.getLocalPort();
		geocodeUrl = base + "/maps/api/geocode/json";
		staticMapUrl = base + "/maps/api/staticmap";
		avatarUrl = base + "/avatar/";
	}

	public void stop() throws Exception {
		https.close();
		http.close();
	}

	/** java CircoServer [port]: HTTPS on port (default 8443), plain HTTP on port+1; device commands on standard input. */
	public static void main(String[] args) throws Exception {
		CircoServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("circo stand-in: -Dcirco.server=" + s.serverUrl + " -Dcirco.geocode=" + s.geocodeUrl
				+ " -Dcirco.staticmap=" + s.staticMapUrl);
		System.out.println(s.command("help"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			if (!line.trim().isEmpty())
				System.out.println(s.command(line.trim()));
	}

	// ---- the device side: console commands and the methods tests call ----

	public synchronized String command(String line) {
		String[] a = line.split("\\s+");
		try {
			switch (a[0]) {
			case "pos": setPosition(a[1], Double.parseDouble(a[2]), Double.parseDouble(a[3])); break;
			case "battery": setBattery(a[1], Integer.parseInt(a[2])); break;
			case "charging": setCharging(a[1], a[2].equals("1")); break;
			case "status": setStatus(a[1], Integer.parseInt(a[2])); break;
			case "device": setDevice(a[1], a[2]); break;
			case "endtrack": endTracking(a[1]); break;
			case "sos":
				double[][] path = new double[a.length - 2][];
				for (int i = 2; i < a.length; i++) {
					String[] p = a[i].split(",");
					path[i - 2] = new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) };
				}
				sos(a[1], path);
				break;
			case "list":
				StringBuilder b = new StringBuilder();
				for (Circo c : circos.values())
					b.append(c.id + " init " + c.dev.initId + " host " + c.host + " followers " + c.followers + " waiting "
							+ c.waiting + " at " + c.dev.lat + "," + c.dev.lng + " status " + c.dev.status + " battery "
							+ c.dev.battery + "\n");
				return b.toString();
			default:
				return "commands (circo = cheetahID or init id):\n  pos <circo> <lat> <lng>\n  battery <circo> <0-4>\n"
						+ "  charging <circo> <0|1>\n  status <circo> <0 off|1 on|2 sleep|3 offline>\n"
						+ "  sos <circo> <lat,lng> [<lat,lng> ...]\n  endtrack <circo>   (the tracking period ends now)\n"
						+ "  device <initId> <hwType 501|502|502p>\n  list";
			}
			return "ok";
		} catch (Exception e) {
			return "error: " + e;
		}
	}

	/** The oldest app version (Appversion header) the server still serves; an older app gets 190 ("too old") on every request. */
	public synchronized void setOldestVersion(String version) {
		oldest = version;
	}

	/** Dotted versions compared part by part as numbers. */
	static boolean older(String v, String than) {
		String[] a = v.split("\\."), b = than.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x < y;
		}
		return false;
	}

	/** What the server last sent to this number by SMS: the sign-up code or the new password. */
	public synchronized String lastSms(String mobileNo) {
		return sms.get(mobileNo);
	}

	/** Takes the pushes sent to this GCM registration id so far, oldest first (GCM's "message" extra of each). */
	public synchronized List<String> pushes(String msgToken) {
		List<String> l = pushes.remove(msgToken);
		return l != null ? l : new ArrayList<String>();
	}

	/** Makes a device known with its hardware type before anybody adds it. */
	public synchronized void setDevice(String initId, String hwType) {
		device(initId, hwType).hw = hwType;
	}

	public synchronized void setPosition(String circo, double lat, double lng) throws Exception {
		Circo c = find(circo);
		c.dev.lat = lat;
		c.dev.lng = lng;
		c.dev.time = now();
		String[] p = { String.valueOf(lat), String.valueOf(lng), c.dev.time };
		c.route.add(p);
		if (c.sos.equals("1"))
			c.sosPath.add(p);
		if (tracking(c))
			report(c, "0");
		JSONObject z = zoneAt(c);
		String zone = z == null ? null : z.getString("safeZoneID");
		if (zone != null && !zone.equals(c.zone))
			post(c, null, ev("entrySafeZone", c).put("safeZoneName", enc(z.getString("safeZoneName"))));
		else if (zone == null && c.zone != null && c.zones.containsKey(c.zone))
			post(c, null, ev("leaveSafeZone", c).put("safeZoneName", enc(c.zones.get(c.zone).getString("safeZoneName"))));
		c.zone = zone;
	}

	public synchronized void setBattery(String circo, int level) {
		find(circo).dev.battery = String.valueOf(level);
	}

	public synchronized void setCharging(String circo, boolean charging) {
		find(circo).dev.charging = charging ? "1" : "0";
	}

	/** 0 off, 1 on, 2 sleeping, 3 offline; the members get the matching message (a device nobody has added has none). */
	public synchronized void setStatus(String circo, int status) throws Exception {
		Device d = devices.get(circo);
		if (d != null && circos.values().stream().noneMatch(x -> x.dev == d)) {
			d.status = String.valueOf(status);
			return;
		}
		Circo c = find(circo);
		c.dev.status = String.valueOf(status);
		post(c, null, ev(new String[] { "powerOff", "wakeup", "suspend", "offline" }[status], c));
	}

	/** The device raises an SOS at path[0] and then reports the rest of the path while it is tracked. */
	public synchronized void sos(String circo, double[]... path) throws Exception {
		Circo c = find(circo);
		c.sos = "1";
		c.sosId = c.trackId = String.valueOf(++seq);
		c.sosPath.clear();
		track(c);
		c.dev.lat = path[0][0];
		c.dev.lng = path[0][1];
		c.dev.time = now();
		c.sosPath.add(new String[] { String.valueOf(path[0][0]), String.valueOf(path[0][1]), c.dev.time });
		post(c, null, ev("SOSAction", c).put("y", String.valueOf(path[0][0])).put("x", String.valueOf(path[0][1]))
				.put("checkinTime", c.dev.time).put("sosID", c.sosId));
		for (int i = 1; i < path.length; i++)
			setPosition(circo, path[i][0], path[i][1]);
	}

	/** The tracking period ends now, as when it runs out. */
	public synchronized void endTracking(String circo) throws Exception {
		Circo c = find(circo);
		if (tracking(c))
			endTracking(c);
	}

	/** The device sends its last report of the period, with trackingending "1". */
	void endTracking(Circo c) throws Exception {
		c.trackUntil = 0;
		report(c, "1");
	}

	/** A position report while the device is tracked; during an SOS it names the SOS. */
	void report(Circo c, String ending) throws Exception {
		JSONObject m = where(c, "reportTrackingPath").put("trackingending", ending);
		if (c.sos.equals("1"))
			m.put("sosID", c.sosId);
		post(c, null, m);
	}

	/** A tracking period of 600 s starts; the device ends it when it runs out, unless a later one has taken its place. */
	void track(Circo c) {
		long until = c.trackUntil = System.currentTimeMillis() + 600000;
		pool.execute(() -> {
			try {
				Thread.sleep(600000);
				synchronized (this) {
					if (c.trackUntil == until && circos.containsValue(c))
						endTracking(c);
				}
			} catch (Exception e) {
			}
		});
	}

	Circo find(String idOrInit) {
		for (Circo c : circos.values())
			if (c.id.equals(idOrInit) || c.dev.initId.equals(idOrInit))
				return c;
		throw new Fail(30);
	}

	Device device(String initId, String hwType) {
		Device d = devices.get(initId);
		if (d == null) {
			d = new Device();
			d.initId = initId;
			d.hw = hwType;
			devices.put(initId, d);
		}
		return d;
	}

	// ---- the app's server ----

	/** One request per connection: request line, headers, body of Content-Length; the answer closes it. */
	void serve(Socket so, boolean secure) {
		try (Socket s = so) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] line = readLine(in).split(" ");
			Map<String, String> h = new HashMap<String, String>();
			for (String l; !(l = readLine(in)).isEmpty();)
				h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(Locale.US), l.substring(l.indexOf(':') + 1).trim());
			byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
			String path = line[1].replaceAll("\\?.*", ""), query = line[1].contains("?") ? line[1].substring(line[1].indexOf('?') + 1) : "";
			Reply r = new Reply();
			if (secure && path.equals("/api/v1/api.php"))
				api(h, body, r);
			else if (!secure && path.equals("/maps/api/geocode/json"))
				geocode(query, r);
			else if (!secure && path.equals("/maps/api/staticmap"))
				staticMap(query, r);
			else if (!secure && path.startsWith("/avatar/"))
				avatar(path.substring(8), r);
			else
				r.status = 404;
			StringBuilder out = new StringBuilder("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : " Not Found") + "\r\n");
			r.headers.put("Content-Type", r.type);
			r.headers.put("Content-Length", String.valueOf(r.body.length));
			r.headers.put("Connection", "close");
			for (Map.Entry<String, String> e : r.headers.entrySet())
				out.append(e.getKey() + ": " + e.getValue() + "\r\n");
			OutputStream o = s.getOutputStream();
			o.write(out.append("\r\n").toString().getBytes("ISO-8859-1"));
			o.write(r.body);
			o.flush();
		} catch (Exception e) {
		}
	}

	static String readLine(InputStream in) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				throw new java.io.EOFException();
			if (c != '\r')
				b.append((char) c);
		}
		return b.toString();
	}

	void api(Map<String, String> h, byte[] bytes, Reply r) {
		String action = h.get("apiaction"), token = h.get("token");
		int code = 0;
		Object out = "";
		String[] newToken = { null };
		try {
			String body = new String(bytes, "ISO-8859-1").trim();
			JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
			synchronized (this) {
				if (older(h.getOrDefault("appversion", ""), oldest))
					throw new Fail(190);
				out = call(action, in, token, newToken);
			}
		} catch (Fail f) {
			code = f.code;
		} catch (Exception e) {
			e.printStackTrace();
			code = 5;
		}
		System.out.println("circo stand-in: " + action + " -> " + code);
		if (newToken[0] != null)
			r.headers.put("Token", newToken[0]);
		r.headers.put("errorCode", String.valueOf(code));
		if (!(out instanceof String))
			r.type = "application/json; charset=utf-8";
		r.body = out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	Object call(String action, JSONObject in, String token, String[] newToken) throws Exception {
		String no = in.optString("mobileNo");
		Account acc = accounts.get(no);
		switch (action) {
		case "register": {
			no = in.getString("regionCode") + no;
			acc = accounts.get(no);
			if (acc != null && acc.pwd != null)
				throw new Fail(20);
			if (acc == null) {
				acc = new Account();
				acc.no = no;
				accounts.put(no, acc);
			}
			acc.code = String.format("%06d", random.nextInt(1000000));
			sendSms(no, acc.code, " is your circo sign-up code.");
			return "";
		}
		case "checkRegisterSMS":
		case "setPwd":
			if (acc == null || acc.code == null)
				throw new Fail(10);
			if (!acc.code.equals(in.optString("SMS")))
				throw new Fail(25);
			if (action.equals("setPwd")) {
				acc.pwd = dec(in.getString("pwd"));
				acc.code = null;
			}
			return "";
		case "getNewPwd":
			if (acc == null || acc.pwd == null)
				throw new Fail(10);
			acc.pwd = String.format("%08d", random.nextInt(100000000));
			sendSms(no, acc.pwd, " is your new circo password.");
			return "";
		case "login":
			if (acc == null || acc.pwd == null)
				throw new Fail(10);
			if (!acc.pwd.equals(dec(in.getString("pwd"))))
				throw new Fail(15);
			// a session on another phone ends: that phone is told by a push
			if (sessions.values().remove(acc) && !acc.msgToken.equals(in.optString("msgToken")))
				push(acc.msgToken, new JSONObject().put("messageType", "loginAnotherDevice"), ++msgSeq, now());
			acc.msgToken = in.optString("msgToken");
			newToken[0] = UUID.randomUUID().toString();
			sessions.put(newToken[0], acc);
			return new JSONObject();
		}
		Account me = token == null ? null : sessions.get(token);
		if (me == null)
			throw new Fail(55);
		String my = me.no;
		Circo c = null;
		JSONArray arr = new JSONArray();
		switch (action) {
		case "logout":
			sessions.values().remove(me);
			return "";
		case "setNewPwd":
			if (in.has("oldPwd") && !me.pwd.equals(dec(in.getString("oldPwd"))))
				throw new Fail(110);
			me.pwd = dec(in.getString("newPwd"));
			return "";
		case "deleteAccount":
			if (!me.pwd.equals(dec(in.getString("Pwd"))))
				throw new Fail(15);
			for (Circo x : new ArrayList<Circo>(circos.values()))
				if (member(x, my) || x.waiting.contains(my))
					leave(x, my);
			sessions.values().remove(me);
			accounts.remove(my);
			return "";
		case "updateMsgToken":
			me.msgToken = in.optString("msgToken");
			return "";
		case "getCheetahList":
			for (Circo x : circos.values())
				if (member(x, my) || x.waiting.contains(my))
					arr.put(new JSONObject().put("cheetahID", x.id).put("cheetahName", enc(name(x, my)))
							.put("isOwner", x.host.equals(my) ? "1" : "0").put("status", member(x, my) ? "1" : "0"));
			return arr;
		case "addCheetah": {
			String initId = in.getString("cheetahInitID"), hw = in.getString("hwType");
			if (initId.trim().isEmpty())
				throw new Fail(5);
			Device d = device(initId, hw);
			if (!d.hw.equals(hw) && !(d.hw.equals("502p") && hw.equals("502")))
				throw new Fail(204);
			for (Circo x : circos.values())
				if (x.dev == d)
					c = x;
			if (c == null && d.status.matches("[03]")) // off or offline: the server cannot reach it
				throw new Fail(135);
			if (c == null) {
				c = new Circo();
				c.id = String.valueOf(++seq);
				c.dev = d;
				c.host = my;
				c.names.put(my, initId);
				c.target.put("type", -1);
				circos.put(c.id, c);
			} else if (!member(c, my) && !c.waiting.contains(my)) {
				c.waiting.add(my);
				post(c, set(c.host), ev("followCheetah", c).put("newFollower", my));
			}
			return new JSONObject().put("cheetahID", c.id).put("isHost", c.host.equals(my) ? "Y" : "N").put("cheetahHWType", d.hw);
		}
		case "setCheetahPhone":
		case "pairCheetah":
			c = host(find(in.getString("cheetahInitID")), my);
			c.dev.phone = in.getString("cheetahMobileNo");
			if (action.equals("setCheetahPhone") && in.getString("pairing").equals("0"))
				post(c, null, ev("simChangeConfirm", c).put("callback", "0080"));
			else if (!c.paired && !c.dev.status.matches("[03]")) { // a device that is off never answers the pairing
				c.paired = true;
				// the paired device reports its sleep timer, off (CircoProfilePage offers the timer only once times are known)
				c.timerStart = now().substring(0, 11) + "14:00:00";
				c.timerEnd = now().substring(0, 11) + "22:00:00";
				c.route.add(new String[] { String.valueOf(c.dev.lat), String.valueOf(c.dev.lng), c.dev.time = now() });
				post(c, null, where(c, "hostCheetah").put("circoName", enc(name(c, my))));
			}
			return "";
		case "getCheetahPushed":
			if (!host(find(in.getString("cheetahID")), my).paired)
				throw new Fail(75);
			return "";
		case "unpairCheetah":
			circos.remove(host(find(in.getString("cheetahID")), my).id);
			return "";
		case "confirmShutdownCheetah": {
			c = circos.get(shutdowns.remove(in.optString("callback_id")));
			if (c == null || !member(c, my))
				throw new Fail(30);
			if (in.getBoolean("confirm_shutdown")) {
				c.dev.status = "0";
				post(c, null, ev("powerOffCheetah", c).put("fromMobileNo", my));
			}
			return new JSONObject().put("callback_id", in.getInt("callback_id")).put("confirm_shutdown", in.getBoolean("confirm_shutdown"));
		}
		case "uploadAccountAvatar":
			me.avatar = Base64.getDecoder().decode(in.getString("accountAvatar"));
			me.avatarDate = now();
			return "";
		case "downloadAvatar":
			if (in.has("avatarMobileNo")) {
				Account a = accounts.get(in.getString("avatarMobileNo"));
				boolean has = a != null && a.avatar != null;
				return new JSONObject().put("accountAvatarUrl", has ? avatarUrl + "a" + a.no.substring(1) : "")
						.put("accountAvatarDate", has ? a.avatarDate : "");
			}
			c = find(in.getString("cheetahID"));
			return new JSONObject().put("cheetahAvatarUrl", c.avatar != null ? avatarUrl + "c" + c.id : "")
					.put("cheetahAvatarDate", c.avatarDate);
		}
		c = find(in.optString("cheetahID", in.optString("imei")));
		if (!member(c, my) && !c.waiting.contains(my) && !action.equals("getMsgList"))
			throw new Fail(30);
		if (c.waiting.contains(my) && !action.equals("modifyCheetah") && !action.equals("getCheetahInfo")
				&& !action.equals("getMsgList") && !action.equals("deleteCheetah"))
			throw new Fail(30);
		switch (action) {
		case "modifyCheetah":
			c.names.put(my, dec(in.getString("cheetahName")));
			if (in.has("cheetah_target"))
				c.target = in.getJSONObject("cheetah_target");
			return "";
		case "deleteCheetah":
			leave(c, my);
			return "";
		case "getFollowerWaiting":
			for (String w : host(c, my).waiting)
				arr.put(new JSONObject().put("mobileNo", w));
			return arr;
		case "approveAddCheetah": {
			String f = in.getString("trackingMobileNo");
			if (!host(c, my).waiting.remove(f))
				throw new Fail(30);
			if (in.getString("approved").equals("Y")) {
				c.followers.add(f);
				post(c, null, ev("newFollower", c).put("newFollower", f));
			} else
				post(c, set(f), ev("rejectFollower", c).put("newFollower", f));
			return "";
		}
		case "deleteFollower": {
			String f = in.getString("followerID");
			if (!f.equals(my))
				host(c, my);
			if (!c.followers.contains(f))
				throw new Fail(30);
			leave(c, f);
			return "";
		}
		case "getCheetahInfo":
			return full(c, my);
		case "getLastLocation":
		case "setBLEConnected":
			if (action.equals("setBLEConnected")) {
				c.ble = in.getString("status");
				c.bleUser = my;
				post(c, null, ev(c.ble.equals("1") ? "cheetahBLEConnected" : "cheetahBLEDisConnected", c).put("follower", my));
				return full(c, my);
			}
			JSONObject o = full(c, my).put("y", String.valueOf(c.dev.lat)).put("x", String.valueOf(c.dev.lng))
					.put("Range", c.dev.range).put("checkinTime", c.dev.time);
			return o.put("is_safezone", zoneAt(c) == null ? "0" : "1");
		case "getCurrentLocation":
			post(c, null, ev("questionWhere", c).put("fromMobileNo", my));
			if (c.dev.status.equals("1")) {
				c.dev.time = now();
				c.route.add(new String[] { String.valueOf(c.dev.lat), String.valueOf(c.dev.lng), c.dev.time });
				post(c, null, where(c, "answerQuestionWhere"));
			} else
				post(c, null, where(c, "answerWhereLast").put("cheetahTracking", tracking(c) ? "1" : "0"));
			return "";
		case "pushNotification": {
			JSONObject n = new JSONObject(in.getString("notification"));
			post(c, null, n.put("fromMobileNo", my).put("cheetahID", c.id));
			return "";
		}
		case "getMsgList": {
			long after = in.optString("afterMsg").matches("\\d+") ? Long.parseLong(in.getString("afterMsg")) : 0;
			for (Msg m : msgs)
				if (m.circo.equals(c.id) && m.id > after && m.to.contains(my))
					arr.put(new JSONObject().put("msgID", String.valueOf(m.id)).put("sendTime", m.time).put("message", m.payload));
			return arr;
		}
		case "getCheetahSOSPath":
		case "getCheetahRoute": {
			String from = in.optString("dateFrom", ""), to = in.optString("dateTo", "9999");
			for (String[] p : action.equals("getCheetahRoute") ? c.route : c.sosPath)
				if (p[2].compareTo(from) >= 0 && p[2].compareTo(to) <= 0)
					arr.put(new JSONObject().put("y", p[0]).put("x", p[1]).put("checkinTime", p[2]));
			return arr;
		}
		case "dismissCheetahSOS":
			c.sos = "0";
			c.trackUntil = 0;
			post(c, null, ev("dismissSOSAction", c).put("fromMobileNo", my));
			return "";
		case "setCheetahTimerBySMS":
			c.timerStatus = in.getString("timerStatus");
			c.timerStart = in.getString("timeFrom");
			c.timerEnd = in.getString("timeTo");
			post(c, null, ev("setCheetahTimerSuccess", c));
			return "CIRCO TIMER " + c.timerStatus + " " + c.timerStart.substring(11, 16) + " " + c.timerEnd.substring(11, 16);
		case "setCheetahTrackingModeBySMS":
			c.trackId = String.valueOf(++seq);
			track(c);
			post(c, null, where(c, "reportTrackingPath").put("trackingending", "0"));
			return "CIRCO TRACK 600";
		case "setCheetahVxpUpdateBySMS":
			return "CIRCO UPDATE";
		case "setCheetahVxpComplete":
			c.dev.status = "1";
			post(c, null, ev("vxpUpdateEnd", c));
			return "";
		case "shutdownCheetahBySMS": {
			String id = String.valueOf(++seq);
			shutdowns.put(id, c.id);
			return new JSONObject().put("callback_id", Integer.parseInt(id)).put("SMS", "CIRCO OFF " + id);
		}
		case "addSafeZone":
		case "modifySafeZone": {
			JSONObject z = c.zones.get(in.optString("safeZoneID"));
			if (action.equals("addSafeZone")) {
				z = new JSONObject().put("safeZoneID", String.valueOf(++seq)).put("userConfirm", "1");
				c.zones.put(z.getString("safeZoneID"), z);
			} else if (z == null)
				throw new Fail(30);
			if (in.has("safeZoneName")) // the app sends it URL-encoded on both
				in.put("safeZoneName", dec(in.getString("safeZoneName")));
			for (String k : new String[] { "safeZoneName", "y", "x", "userConfirm", "safeZoneIcon" })
				if (in.has(k))
					z.put(k, in.getString(k));
			if (in.has("r"))
				z.put("r", String.valueOf(Math.round(in.getDouble("r"))));
			return new JSONObject().put("safeZoneID", z.getString("safeZoneID"));
		}
		case "getSafeZone":
			for (JSONObject z : c.zones.values())
				arr.put(new JSONObject(z.toString()).put("safeZoneName", enc(z.getString("safeZoneName"))));
			return new JSONObject().put("safeZone", arr);
		case "deleteSafeZone":
			if (c.zones.remove(in.getString("safeZoneID")) == null)
				throw new Fail(30);
			return "";
		case "smartSafeZoneTest":
			// The server's place learning, run at once: "incremental" takes the device's position, "batch" every place of its route.
			List<String[]> places = new ArrayList<String[]>();
			if (in.getString("action").equals("batch"))
				places.addAll(c.route);
			places.add(new String[] { String.valueOf(c.dev.lat), String.valueOf(c.dev.lng) });
			for (String[] p : places) {
				double lat = Double.parseDouble(p[0]), lng = Double.parseDouble(p[1]);
				if (zoneAt(c, lat, lng) != null)
					continue;
				JSONObject z = new JSONObject().put("safeZoneID", String.valueOf(++seq)).put("safeZoneName", now())
						.put("y", p[0]).put("x", p[1]).put("r", "100").put("userConfirm", "0").put("safeZoneIcon", "0");
				c.zones.put(z.getString("safeZoneID"), z);
				post(c, null, ev("recommendSafeZone", c).put("safeZoneID", z.getString("safeZoneID")).put("y", p[0]).put("x", p[1]));
			}
			return "";
		case "uploadCheetahAvatar":
			c.avatar = Base64.getDecoder().decode(in.getString("cheetahAvatar"));
			c.avatarDate = now();
			return "";
		}
		throw new Fail(5);
	}

	// ---- plain HTTP: geocoding, static maps, avatar files ----

	void geocode(String query, Reply r) {
		// Reverse geocoding only: other query parameters such as key or language are ignored. Any
		// parseable latlng gets status OK with one result, whose formatted address and single
		// "route" component are the coordinates themselves. For example, 25.033,121.5654 gives
		// "25.0330N 121.5654E". Google's geocoding service instead returns named addresses with
		// several components, and can answer ZERO_RESULTS.
		JSONObject o = new JSONObject();
		try {
			String[] p = dec(query.replaceAll(".*latlng=([^&]*).*", "$1")).split(",");
			double lat = Double.parseDouble(p[0]), lng = Double.parseDouble(p[1]);
			String text = String.format(Locale.US, "%.4f%s %.4f%s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng), lng < 0 ? "W" : "E");
			JSONObject part = new JSONObject().put("long_name", text).put("short_name", text).put("types", new JSONArray().put("route"));
			o.put("status", "OK").put("results", new JSONArray().put(new JSONObject().put("formatted_address", text)
					.put("address_components", new JSONArray().put(part))));
		} catch (Exception e) {
			try {
				o.put("status", "INVALID_REQUEST").put("results", new JSONArray());
			} catch (Exception e2) {
			}
		}
		r.type = "application/json; charset=utf-8";
		r.body = o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	/** A plain picture of the asked size: the map's ground in one colour. */
	void staticMap(String query, Reply r) {
		try {
			// Only the size parameter is read, and each side is capped at 2048. Center, zoom and
			// markers are ignored, unlike Google's Static Maps API, which draws the map they
			// describe.
			String[] size = query.replaceAll(".*size=(\\d+)x(\\d+).*", "$1 $2").split(" ");
			BufferedImage img = new BufferedImage(Math.min(2048, Integer.parseInt(size[0])), Math.min(2048, Integer.parseInt(size[1])),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0xCFE3C1));
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			r.type = "image/png";
			r.body = out.toByteArray();
		} catch (Exception e) {
			r.status = 404;
		}
	}

	synchronized void avatar(String key, Reply r) {
		byte[] img = null;
		if (key.startsWith("c") && circos.containsKey(key.substring(1)))
			img = circos.get(key.substring(1)).avatar;
		else if (key.startsWith("a") && accounts.containsKey("+" + key.substring(1)))
			img = accounts.get("+" + key.substring(1)).avatar;
		if (img == null)
			r.status = 404;
		else {
			r.type = "image/jpeg";
			r.body = img;
		}
	}

	// ---- helpers ----

	static boolean member(Circo c, String no) {
		return c.host.equals(no) || c.followers.contains(no);
	}

	static Circo host(Circo c, String no) {
		if (!c.host.equals(no))
			throw new Fail(40);
		return c;
	}

	static String name(Circo c, String no) {
		String n = c.names.get(no);
		return n != null ? n : c.names.get(c.host);
	}

	/** A member leaves; when the host leaves, the circo goes. */
	void leave(Circo c, String no) throws Exception {
		if (c.host.equals(no)) {
			post(c, new HashSet<String>(c.followers), ev("hostDeleteCheetah", c).put("circoName", enc(name(c, no))));
			circos.remove(c.id);
		} else if (c.waiting.remove(no))
			return;
		else {
			post(c, null, ev("followerDeleteCheetah", c).put("follower", no));
			c.followers.remove(no);
		}
	}

	boolean tracking(Circo c) {
		return System.currentTimeMillis() < c.trackUntil;
	}

	JSONObject full(Circo c, String my) throws Exception {
		JSONObject o = new JSONObject();
		o.put("cheetahID", c.id).put("cheetahInitID", c.dev.initId).put("cheetahName", enc(name(c, my))).put("host", c.host);
		o.put("follower", new JSONArray(c.followers)).put("cheetah_target", c.target).put("cheetahStatus", c.dev.status);
		o.put("timerStart", c.timerStart).put("timerEnd", c.timerEnd).put("timerStatus", c.timerStatus).put("simchange_status", "0");
		o.put("urgentCall", c.dev.battery).put("cheetah_phone", c.dev.phone).put("support_status", "0").put("is_charging", c.dev.charging);
		o.put("sos_status", c.sos).put("BLE_status", c.ble).put("BLE_userPhone", c.bleUser).put("hwtype", c.dev.hw);
		return o.put("trackingStatus", tracking(c) ? "1" : "0").put("tracking_callbackID", c.trackId);
	}

	/** A location report of the device, as the messages carry it. */
	JSONObject where(Circo c, String type) throws Exception {
		return ev(type, c).put("y", String.valueOf(c.dev.lat)).put("x", String.valueOf(c.dev.lng)).put("checkinTime", c.dev.time)
				.put("urgentCall", c.dev.battery).put("cheetahStatus", c.dev.status).put("is_safezone", zoneAt(c) == null ? "0" : "1")
				.put("checkinRange", c.dev.range);
	}

	static JSONObject ev(String type, Circo c) throws Exception {
		return new JSONObject().put("messageType", type).put("cheetahID", c.id);
	}

	/** Stores a message for the circo; to == null: everybody in the circo now. */
	void post(Circo c, Set<String> to, JSONObject payload) {
		Msg m = new Msg();
		m.id = ++msgSeq;
		m.circo = c.id;
		m.time = now();
		m.payload = payload.toString();
		m.to = to != null ? to : set(c.host);
		if (to == null)
			m.to.addAll(c.followers);
		msgs.add(m);
		for (String no : m.to)
			if (accounts.containsKey(no) && sessions.containsValue(accounts.get(no)))
				push(accounts.get(no).msgToken, payload, m.id, m.time);
	}

	/** A GCM push: the payload with its message id and send time. */
	void push(String msgToken, JSONObject payload, long id, String time) {
		try {
			String text = new JSONObject(payload.toString()).put("messageID", String.valueOf(id)).put("sendTime", time).toString();
			pushes.computeIfAbsent(msgToken, k -> new ArrayList<String>()).add(text);
		} catch (Exception e) {
		}
	}

	JSONObject zoneAt(Circo c) throws Exception {
		return zoneAt(c, c.dev.lat, c.dev.lng);
	}

	static JSONObject zoneAt(Circo c, double lat, double lng) throws Exception {
		for (JSONObject z : c.zones.values()) {
			double dLat = Math.toRadians(z.getDouble("y") - lat), dLng = Math.toRadians(z.getDouble("x") - lng);
			double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(z.getDouble("y")))
					* Math.pow(Math.sin(dLng / 2), 2);
			if (2 * 6371000 * Math.asin(Math.sqrt(h)) <= z.getDouble("r"))
				return z;
		}
		return null;
	}

	void sendSms(String no, String secret, String text) {
		sms.put(no, secret);
		System.out.println("circo stand-in: SMS to " + no + ": " + secret + text);
	}

	static Set<String> set(String no) {
		Set<String> s = new HashSet<String>();
		s.add(no);
		return s;
	}

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	static String dec(String s) throws Exception {
		return URLDecoder.decode(s, "UTF-8");
	}
}
