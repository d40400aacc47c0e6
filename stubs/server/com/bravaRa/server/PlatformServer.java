// Replacement for the vendor's platform server, which can't be had: platform (security level,
// init keys, app config and bundles), push, services (secure data) and analytics, in memory, on
// 127.0.0.1 at the port that res/values configURL names. The operator's part (security level,
// sign-in users, new bundle versions, protection rules...) is its public fields and methods.
package com.bravaRa.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {
	public static final String RULE_MESSAGE = "Invalid action - device is protected for an alarm";

	/** A device that has called init: its token and keys. */
	public static class Device {
		public String id, token, plainToken, level; // token: the plain token AES-encrypted for the device
		public KeyPair serverKeys;
		public PublicKey devicePublicKey;
		public byte[] aesKey = random(16), aesIv = random(16);
		public String[] rule; // protection rule pending for the device: ActionName, Event
	}

	public static class PushUser {
		public String user, passcode, email;
		public Map<String, String> attributes = new HashMap<>();
		public Map<String, String> gcmTokens = new HashMap<>(); // deviceid -> GCM token
	}

	public static class Message {
		public int id;
		public String user, msg, data, html = "", url = "", target = "", userkey = "";
		public boolean read;
	}

	public final String base;
	public String appName, appKey;
	public String securityLevel = "1", securityType = "";
	public boolean secureDataAllowed = true, pushOn = true, inactive, uiDisabled;
	public String gcmProjectId = "123456789012";
	public final Map<String, String> signInUsers = new HashMap<>();
	public final Map<String, String> oauthTokens = new HashMap<>(); // access token -> provider
	public final List<String> oauthProviders = new ArrayList<>();
	public int version = 1, updateType;
	public String updateMessage = "";
	public final Map<String, byte[]> bundle = new LinkedHashMap<>();

	public final Map<String, Device> devices = new HashMap<>();
	public final Map<String, PushUser> pushUsers = new LinkedHashMap<>();
	public final List<Message> messages = new CopyOnWriteArrayList<>();
	public final List<String> appStarts = new CopyOnWriteArrayList<>();
	public final List<String> analytics = new CopyOnWriteArrayList<>();
	public final List<String> clickThroughs = new CopyOnWriteArrayList<>();
	public final List<JSONObject> secureData = new CopyOnWriteArrayList<>();
	public final List<String> bundleDownloads = new CopyOnWriteArrayList<>();
	public final List<String> cleanedActions = new CopyOnWriteArrayList<>();
	public byte[] drmSample = "DRM sample content".getBytes(StandardCharsets.UTF_8);

	private final HttpServer server;

	public PlatformServer(String baseUrl, String appName, String appKey) throws IOException {
		this.base = baseUrl;
		this.appName = appName;
		this.appKey = appKey;
		java.net.URI uri = java.net.URI.create(baseUrl);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The operator publishes a new version of the app's bundle. */
	public synchronized void publish(int newVersion, int newUpdateType, String message, Map<String, byte[]> files) {
		version = newVersion;
		updateType = newUpdateType;
		updateMessage = message;
		bundle.clear();
		bundle.putAll(files);
	}

	public synchronized Device device(String id) {
		return devices.get(id);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String answer;
		int status = 200;
		byte[] raw = null;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				if (path.startsWith("/push/")) {
					answer = push(path.substring(6), q, body, byToken(ex.getRequestHeaders().getFirst("token")));
				} else if (path.startsWith("/apps/" + appName + "/")) {
					raw = app(path.substring(appName.length() + 7), q.get("deviceid"));
					answer = raw == null ? null : "";
				} else {
					answer = platform(path, q, body, ex);
				}
				if (path.equals("/drm/sample.jpg")) {
					Device d = byToken(ex.getRequestHeaders().getFirst("token"));
					raw = d == null ? null : aes(Cipher.ENCRYPT_MODE, d, drmSample);
					answer = raw == null ? null : "";
				}
			}
			if (answer == null) {
				status = 404;
				answer = "not found";
			}
		} catch (Exception e) {
			status = 500;
			answer = String.valueOf(e);
		}
		byte[] out = raw != null ? raw : answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private String platform(String path, Map<String, String> q, String body, HttpExchange ex) throws Exception {
		switch (path) {
		case "/api/platform/GETSECURITYLEVEL": {
			JSONObject data = new JSONObject().put("securitylevel", securityLevel).put("securitytype", securityType)
					.put("securedataallowed", secureDataAllowed).put("pushandroidprojectid", gcmProjectId)
					.put("uidisabled", uiDisabled);
			if ("oauth".equals(securityType)) {
				JSONArray providers = new JSONArray();
				for (String p : oauthProviders)
					providers.put(new JSONObject().put("provider", p).put("clientId", p + "-client")
							.put("clientSecret", p + "-secret").put("appScope", "profile"));
				data.put("providers", providers);
			}
			if (!appName.equals(q.get("appname")))
				return fail("app not found");
			return inactive ? answer("R000", "app is inactive", data) : ok("security level", data);
		}
		case "/api/platform/init":
			return init(new JSONObject(body));
		case "/api/platform/ECHOIP":
			return ex.getRemoteAddress().getAddress().getHostAddress();
		case "/api/platform/GETAPPCONFIG":
			return appName.equals(q.get("app")) ? appConfig(1, 0, "") : null;
		case "/api/platform/CleanProtectionActions": {
			JSONObject in = new JSONObject(body);
			Device d = device(in.optString("deviceid"));
			if (d == null || d.rule == null || !d.rule[0].equals(in.optString("actionname")))
				return fail("no such action");
			d.rule = null;
			cleanedActions.add(in.getString("actionname"));
			return ok("action cleaned", null);
		}
		case "/":
			appStarts.add(params(body).get("data"));
			return "message sent";
		case "/analytics":
			analytics.add(params(body).get("data"));
			return "PSTracking event saved";
		case "/analytics/appmobi_xpromo_clickthrough":
			clickThroughs.add(q.get("MessageBody"));
			return "message sent";
		case "/services/platform/SaveHashedData": {
			JSONObject in = new JSONObject(body);
			if (byToken(ex.getRequestHeaders().getFirst("token")) == null)
				return fail("invalid token");
			secureData.add(in);
			return ok("data saved", null);
		}
		}
		return null;
	}

	private String init(JSONObject in) throws Exception {
		if (!appKey.equals(in.optString("appkey")) || !appName.equals(in.optString("appname")))
			return fail("invalid app key");
		String level = in.has("oauthToken") ? "3" : securityLevel;
		if (level.equals("3") && in.has("oauthToken")) {
			if (!in.getString("provider").equals(oauthTokens.get(in.getString("oauthToken"))))
				return fail("invalid oauth token");
		} else if (level.equals("3")) {
			String pass = signInUsers.get(in.optString("AUTHUSER"));
			if (pass == null || !pass.equals(in.optString("AUTHPW")))
				return fail("invalid user name or password");
		}
		Device d = new Device();
		d.id = in.getString("deviceid");
		d.level = level;
		d.plainToken = UUID.randomUUID().toString().replace("-", "");
		d.token = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, d, d.plainToken.getBytes(StandardCharsets.UTF_8)));
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		d.serverKeys = kpg.generateKeyPair();
		if (in.has("devicersapublickey"))
			d.devicePublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
					Base64.getMimeDecoder().decode(in.getString("devicersapublickey"))));
		devices.put(d.id, d);
		PublicKey pub = d.serverKeys.getPublic();
		JSONObject data = new JSONObject().put("token", d.token)
				.put("rsaprivatekey", Base64.getEncoder().encodeToString(d.serverKeys.getPrivate().getEncoded()))
				.put("aeskey", rsa(pub, Base64.getEncoder().encodeToString(d.aesKey)))
				.put("aesiv", rsa(pub, Base64.getEncoder().encodeToString(d.aesIv)));
		return ok("device initialized", data);
	}

	private byte[] app(String file, String deviceId) throws Exception {
		if (file.equals("appconfig.xml"))
			return appConfig(version, updateType, updateMessage).getBytes(StandardCharsets.UTF_8);
		Device d = device(deviceId);
		if (!file.equals("bundle" + version + ".zip") || d == null || bundle.isEmpty())
			return null;
		bundleDownloads.add(file);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		for (Map.Entry<String, byte[]> e : bundle.entrySet()) {
			out.putNextEntry(new ZipEntry(e.getKey()));
			out.write(aes(Cipher.ENCRYPT_MODE, d, e.getValue()));
			out.closeEntry();
		}
		out.close();
		return zip.toByteArray();
	}

	private String appConfig(int v, int type, String message) {
		String esc = message.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CONFIG>\n"
				+ "  <APP name=\"" + appName + "\" release=\"RELEASE\" version=\"" + v + "\"/>\n"
				+ "  <UPDATES baseurl=\"" + base + "/apps/" + appName + "\" bundle=\"bundle" + v + ".zip\" type=\""
				+ type + "\" message=\"" + esc + "\"/>\n"
				+ (pushOn ? "  <PUSH server=\"" + base + "/push\"/>\n" : "")
				+ "  <SERVICES server=\"" + base + "/services\"/>\n"
				+ "  <ANALYTICS server=\"" + base + "/analytics\"/>\n</CONFIG>\n";
	}

	// ---- push ----

	/** caller: the device whose token came with the request; its data is encrypted for it. */
	private String push(String cmd, Map<String, String> q, String body, Device caller) throws Exception {
		JSONObject in = body.length() > 0 ? new JSONObject(body) : new JSONObject();
		PushUser u = pushUsers.get(in.has("user") ? in.getString("user") : q.get("user"));
		switch (cmd) {
		case "adduser":
			if (u != null && !u.passcode.equals(in.getString("passcode")))
				return fail("user already exists");
			if (u == null) {
				u = new PushUser();
				u.user = in.getString("user");
				u.passcode = in.getString("passcode");
				u.email = in.optString("email");
				pushUsers.put(u.user, u);
			}
			return ok("user added", null);
		case "CheckUser":
			if (u == null)
				return fail("user does not exist");
			if (!u.passcode.equals(in.optString("passcode")))
				return fail("invalid passcode");
			return ok("user checked", new JSONObject().put("email", u.email).put("user", u.user));
		case "adddevice":
			if (u == null || !u.passcode.equals(in.optString("passcode")))
				return fail("invalid passcode");
			u.gcmTokens.put(in.getString("deviceid"), in.getString("token"));
			return ok("device added", null);
		case "deletedevice":
			if (u == null || !u.passcode.equals(in.optString("passcode")))
				return fail("invalid passcode");
			u.gcmTokens.remove(in.getString("deviceid"));
			if (u.gcmTokens.isEmpty())
				pushUsers.remove(u.user);
			return ok("device deleted", null);
		case "editUser":
			if (u == null || !u.passcode.equals(in.optString("passcode")))
				return fail("invalid passcode");
			if (in.has("email"))
				u.email = in.getString("email");
			if (in.has("newpasscode"))
				u.passcode = in.getString("newpasscode");
			if (in.has("newuser")) {
				pushUsers.remove(u.user);
				u.user = in.getString("newuser");
				pushUsers.put(u.user, u);
			}
			return ok("user updated", null);
		case "GetPasscode":
			return u == null ? fail("user does not exist") : ok("passcode sent to " + u.email, null);
		case "SetUserAttributes":
			if (u == null)
				return fail("user does not exist");
			u.attributes.putAll(attributes(in.getString("attributes")));
			return ok("attributes set", null);
		case "finduser":
			for (PushUser p : pushUsers.values())
				if (p.user.equals(q.get("user")) || p.email.equals(q.get("email")))
					return ok("user found", new JSONObject().put("user", p.user).put("email", p.email));
			return fail("user not found");
		case "SendMessage":
			if (u == null)
				return fail("user does not exist");
			addMessage(u.user, decode(in.getString("msg")), decode(in.optString("data")));
			return ok("message sent", null);
		case "SendBroadCastMessage": {
			Map<String, String> wanted = attributes(decode(in.optString("attributes")));
			int sent = 0;
			for (PushUser p : pushUsers.values())
				if (p.attributes.entrySet().containsAll(wanted.entrySet())) {
					addMessage(p.user, decode(in.getString("msg")), decode(in.optString("data")));
					sent++;
				}
			return ok("broadcast sent to " + sent + " users", null);
		}
		case "GetMessagesForUser": {
			Device d = device(q.get("device"));
			if (d != null && d.rule != null)
				return answer("R005", RULE_MESSAGE, new JSONObject().put("action",
						new JSONObject().put("ActionName", d.rule[0]).put("Event", d.rule[1])));
			if (u == null)
				return fail("user does not exist");
			if (!u.passcode.equals(q.get("passcode")))
				return fail("invalid passcode");
			return ok("messages", messages(u.user, caller != null ? caller : d, -1, false));
		}
		case "": // ?CMD=ampush.getmessagesforuser
			if (u == null || !u.passcode.equals(q.get("passcode")))
				return fail("invalid passcode");
			return ok("messages", messages(u.user, caller, parseInt(q.get("lastid")), true));
		case "ReadMessages":
			for (String id : q.get("msgids").split("~"))
				for (Message m : messages)
					if (String.valueOf(m.id).equals(id))
						m.read = true;
			return ok("messages read", null);
		}
		return null;
	}

	public synchronized Message addMessage(String user, String msg, String data) {
		Message m = new Message();
		m.id = messages.size() + 1;
		m.user = user;
		m.msg = msg;
		m.data = data;
		messages.add(m);
		return m;
	}

	private JSONObject messages(String user, Device d, int newerThan, boolean withRead) throws Exception {
		JSONArray list = new JSONArray();
		for (Message m : messages)
			if (m.user.equals(user) && (withRead || !m.read) && m.id > newerThan)
				list.put(new JSONObject().put("id", String.valueOf(m.id)).put("msg", m.msg)
						.put("data", m.data.isEmpty() || d == null ? "" : rsa(deviceKey(d), m.data))
						.put("html", Base64.getEncoder().encodeToString(m.html.getBytes(StandardCharsets.UTF_8)))
						.put("url", m.url).put("target", m.target).put("userkey", m.userkey).put("richurl", ""));
		return new JSONObject().put("message", list);
	}

	/** The key that the device decrypts its data with: its own at levels 2 and 3, the server's pair at 1. */
	private static PublicKey deviceKey(Device d) {
		return d.devicePublicKey != null ? d.devicePublicKey : d.serverKeys.getPublic();
	}

	// ---- helpers ----

	private Device byToken(String token) {
		for (Device d : devices.values())
			if (d.token.equals(token) || d.plainToken.equals(token))
				return d;
		return null;
	}

	private static Map<String, String> attributes(String text) {
		Map<String, String> out = new HashMap<>();
		for (String pair : text.split(","))
			if (pair.contains("="))
				out.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
		return out;
	}

	private static String ok(String message, JSONObject data) throws JSONException {
		return answer("R000", message, data);
	}

	private static String fail(String message) throws JSONException {
		return answer("R005", message, null);
	}

	private static String answer(String code, String message, JSONObject data) throws JSONException {
		JSONObject out = new JSONObject().put("rtn_code", code).put("rtn", code.equals("R000") ? "ok" : "fail")
				.put("message", message);
		if (data != null)
			out.put("data", data);
		return out.toString();
	}

	private static String rsa(PublicKey key, String text) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, key);
		return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static byte[] aes(int mode, Device d, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(d.aesKey, "AES"), new IvParameterSpec(d.aesIv));
		return c.doFinal(data);
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		new SecureRandom().nextBytes(b);
		return b;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return -1;
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static Map<String, String> params(String query) {
		Map<String, String> out = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.contains("="))
					out.put(decode(pair.substring(0, pair.indexOf('='))), decode(pair.substring(pair.indexOf('=') + 1)));
		return out;
	}
}
