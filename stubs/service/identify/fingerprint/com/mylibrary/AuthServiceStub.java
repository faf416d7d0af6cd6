/*
 * Stand-in for the auth service at https://www.auth-service.example:7780/api,
 * which can't be reached here: an HTTPS server on 127.0.0.1:7780 (surefire gives
 * the JVM stubs/service/hosts for the name) that binds, checks and unbinds
 * devices, kept in memory. Its key is made at start with the JDK's keytool, and the JVM's
 * HttpsURLConnection is told to trust it.
 */
package identify.fingerprint.com.mylibrary;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class AuthServiceStub {
	public static final String HOST = "www.auth-service.example";
	public static final int PORT = 7780;
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static KeyStore keyStore;

	private final HttpsServer server;
	//appID + "/" + userID -> {deviceID, fingerprint}
	private final Map<String, String[]> bindings = new ConcurrentHashMap<String, String[]>();
	private final AtomicInteger requests = new AtomicInteger();

	private AuthServiceStub() throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore(), PASSWORD);
		SSLContext serverTls = SSLContext.getInstance("TLS", "SunJSSE");
		serverTls.init(keys.getKeyManagers(), null, null);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore());
		SSLContext clientTls = SSLContext.getInstance("TLS", "SunJSSE");
		clientTls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
		server.createContext("/api", this::handle);
	}

	public static AuthServiceStub start() throws Exception {
		AuthServiceStub stub = new AuthServiceStub();
		stub.server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	//how many requests reached /api
	public int requests() {
		return requests.get();
	}

	private static synchronized KeyStore keyStore() throws Exception {
		if (keyStore == null) {
			File file = File.createTempFile("auth-service", ".p12");
			file.delete();
			file.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "auth", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=" + HOST,
					"-ext", "san=dns:" + HOST, "-storetype", "PKCS12", "-keystore", file.getPath(),
					"-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
					.inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(file)) {
				store.load(in, PASSWORD);
			}
			keyStore = store;
		}
		return keyStore;
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		requests.incrementAndGet();
		JSONObject reply;
		try {
			reply = answer(form(exchange.getRequestBody()));
		} catch (Exception e) {
			reply = reply("9", "bad request: " + e);
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(Map<String, String> form) throws Exception {
		String method = form.get("method");
		String appID = form.get("appID");
		String userID = form.get("userID");
		String fingerprint = form.get("fingerprint");
		String deviceID = form.get("deviceID");
		String[] bound = bindings.get(appID + "/" + userID);
		if ("bindDevice".equals(method)) {
			if (anyEmpty(appID, userID, fingerprint)) {
				return reply("2", "appID, userID and fingerprint are required");
			}
			String newID = sha256(appID + "/" + userID + "/" + fingerprint).substring(0, 32);
			bindings.put(appID + "/" + userID, new String[]{newID, fingerprint});
			return reply("0", "device bound").put("deviceID", newID);
		} else if ("checkDevice".equals(method)) {
			if (anyEmpty(appID, userID, fingerprint) || deviceID == null) {
				return reply("2", "appID, userID, fingerprint and deviceID are required");
			}
			if (bound == null) {
				return reply("0", "device not bound").put("deviceID", "");
			}
			return reply("0", "device checked").put("deviceID", bound[0])
					.put("isSafe", bound[0].equals(deviceID) && bound[1].equals(fingerprint))
					.put("isVirtualDevice", isVirtualDevice(appID, fingerprint));
		} else if ("unbindDevice".equals(method)) {
			if (anyEmpty(appID, userID, deviceID)) {
				return reply("2", "appID, userID and deviceID are required");
			}
			if (bound == null) {
				return reply("3", "device not bound");
			}
			if (!bound[0].equals(deviceID)) {
				return reply("4", "deviceID is not the bound one");
			}
			bindings.remove(appID + "/" + userID);
			return reply("0", "device unbound");
		}
		return reply("1", "unknown method: " + method);
	}

	//undoes FingerprintEncoder, then looks at the build fields for an emulator or test device
	private static boolean isVirtualDevice(String appID, String fingerprint) throws Exception {
		int[] params = FingerprintEncoder.deriveParams(appID);
		StringBuilder encoded = new StringBuilder(fingerprint);
		for (int i = 0; i < encoded.length(); i += params[0]) {
			encoded.setCharAt(i, FingerprintEncoder.shiftChar(encoded.charAt(i), -params[1]));
		}
		String facts = new String(Base64.getDecoder().decode(encoded.toString()), StandardCharsets.UTF_8);
		JSONObject build = new JSONObject(facts).getJSONObject("android");
		for (String field : new String[]{"brand", "model", "product", "manufacturer", "device_host", "fingerprint_joininfo"}) {
			String value = build.optString(field).toLowerCase();
			for (String sign : new String[]{"generic", "emulator", "sdk", "goldfish", "ranchu", "test-keys", "robolectric"}) {
				if (value.contains(sign)) {
					return true;
				}
			}
		}
		return false;
	}

	private static JSONObject reply(String code, String message) {
		Map<String, String> reply = new HashMap<String, String>();
		reply.put("code", code);
		reply.put("message", message);
		return new JSONObject(reply);
	}

	private static boolean anyEmpty(String... values) {
		for (String value : values) {
			if (value == null || value.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, String> form(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String sha256(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
