package jp.norletor.pigsty.syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A small working replacement for the Firefox Sync server (storage API 1.1), which can't be reached
 * here. It serves one account on 127.0.0.1 over HTTP, speaking what the app's client
 * (Features.Bookmark.Util.firefox.WeaveUtil) asks for:
 *
 * <pre>
 * GET /user/1.0/{user}/node/weave          -> this server's own address (the storage node)
 * GET /1.1/{user}/storage/crypto/keys      -> the collection keys, encrypted with the recovery key
 * GET /1.1/{user}/storage/bookmarks?full=1 -> the bookmark records, encrypted with the collection keys
 * </pre>
 *
 * Every request needs HTTP Basic authentication with the account's name and password (401 otherwise).
 * {user} is the account name as Sync clients send it: a plain name as is, an e-mail address as the
 * lower-case base32 of the SHA-1 of its lower-case form.
 *
 * At start it reads a plain bookmarks file (a JSON array of cleartext Sync bookmark records:
 * id, type "folder"/"bookmark", title, bmkUri, parentid, children, deleted) and encrypts it as
 * another Sync client would have uploaded it: a fresh random collection key pair, itself encrypted
 * with keys derived from the recovery key (HMAC-SHA256 with "Sync-AES_256_CBC-HMAC256" + user + 1
 * and 2); each record AES-256-CBC with a random IV and an HMAC-SHA256 over the base64 ciphertext.
 *
 * By hand: {@code SyncServer <port> <account> <password> <recovery key> <bookmarks.json>}
 * (port 0 picks a free one); it prints the address to type as the server in the app's dialog.
 */
public class SyncServer {

	private static final String HMAC_INPUT = "Sync-AES_256_CBC-HMAC256";
	private static final String BASE32 = "abcdefghijklmnopqrstuvwxyz234567";

	private final HttpServer server;
	private final String user;
	private final String password;
	private final String keysRecord;
	private final String bookmarkRecords;

	/**
	 * Encrypts the bookmarks and starts serving.
	 *
	 * @param port 0 for any free port
	 * @param account the account's user name or e-mail address
	 * @param password its password
	 * @param recoveryKey its recovery key (26 base32 characters, dashes allowed)
	 * @param bookmarksJson the plain bookmark records
	 */
	public SyncServer(int port, String account, String password, String recoveryKey, String bookmarksJson) throws Exception {
		this.user = accountName(account);
		this.password = password;
		SecureRandom random = new SecureRandom();

		byte[] syncKey = decodeRecoveryKey(recoveryKey);
		byte[] info = (HMAC_INPUT + user).getBytes(StandardCharsets.UTF_8);
		byte[] encKey = hmac(syncKey, concat(info, new byte[] { 1 }));
		byte[] hmacKey = hmac(syncKey, concat(encKey, info, new byte[] { 2 }));

		byte[] collectionEnc = new byte[32];
		byte[] collectionHmac = new byte[32];
		random.nextBytes(collectionEnc);
		random.nextBytes(collectionHmac);
		JSONObject keys = new JSONObject();
		keys.put("id", "keys");
		keys.put("collection", "crypto");
		keys.put("default", new JSONArray().put(b64(collectionEnc)).put(b64(collectionHmac)));
		keys.put("collections", new JSONObject());
		keysRecord = record("keys", encrypt(keys.toString(), encKey, hmacKey, random)).toString();

		JSONArray plain = new JSONArray(bookmarksJson);
		JSONArray records = new JSONArray();
		for (int i = 0; i < plain.length(); i++) {
			JSONObject clear = plain.getJSONObject(i);
			records.put(record(clear.getString("id"), encrypt(clear.toString(), collectionEnc, collectionHmac, random)));
		}
		bookmarkRecords = records.toString();

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to type as the server: http://127.0.0.1:port/ */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getQuery();
			String expected = "Basic " + b64((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				reply(exchange, 401, "Unauthorized");
			} else if (!"GET".equals(exchange.getRequestMethod())) {
				reply(exchange, 405, "Method not allowed");
			} else if (path.equals("/user/1.0/" + user + "/node/weave")) {
				reply(exchange, 200, getAddress());
			} else if (path.equals("/1.1/" + user + "/storage/crypto/keys")) {
				reply(exchange, 200, keysRecord);
			} else if (path.equals("/1.1/" + user + "/storage/bookmarks") && "full=1".equals(query)) {
				reply(exchange, 200, bookmarkRecords);
			} else {
				reply(exchange, 404, "Not found");
			}
		} finally {
			exchange.close();
		}
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", code == 200 && body.startsWith("http") ? "text/plain" : "application/json");
		exchange.sendResponseHeaders(code, data.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(data);
		}
	}

	private static JSONObject record(String id, String payload) throws Exception {
		JSONObject record = new JSONObject();
		record.put("id", id);
		record.put("modified", System.currentTimeMillis() / 1000.0);
		record.put("payload", payload);
		return record;
	}

	/** The payload text: {"ciphertext", "IV", "hmac"} */
	private static String encrypt(String clear, byte[] encKey, byte[] hmacKey, SecureRandom random) throws Exception {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"), new IvParameterSpec(iv));
		String ciphertext = b64(cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8)));
		StringBuilder hex = new StringBuilder();
		for (byte b : hmac(hmacKey, ciphertext.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		JSONObject payload = new JSONObject();
		payload.put("ciphertext", ciphertext);
		payload.put("IV", b64(iv));
		payload.put("hmac", hex.toString());
		return payload.toString();
	}

	/** The name Sync clients send: an e-mail address as base32(SHA-1(lower case)), a plain name as is. */
	static String accountName(String account) throws Exception {
		String name = account.trim();
		if (name.matches("[A-Za-z0-9._-]*")) {
			return name;
		}
		StringBuilder sb = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (byte b : MessageDigest.getInstance("SHA-1").digest(name.toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8))) {
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				sb.append(BASE32.charAt((buffer >> (bits - 5)) & 0x1f));
				bits -= 5;
			}
		}
		if (bits > 0) {
			sb.append(BASE32.charAt((buffer << (5 - bits)) & 0x1f));
		}
		return sb.toString();
	}

	/** The 16-byte sync key of a recovery key (dashes dropped, 8 read as l and 9 as o, base32). */
	static byte[] decodeRecoveryKey(String recoveryKey) {
		String key = recoveryKey.replace("-", "").trim().toLowerCase(Locale.US).replace('8', 'l').replace('9', 'o');
		byte[] res = new byte[16];
		int buffer = 0;
		int bits = 0;
		int index = 0;
		for (int i = 0; i < key.length() && index < res.length; i++) {
			int value = BASE32.indexOf(key.charAt(i));
			if (value < 0) {
				throw new IllegalArgumentException("recovery key: not base32: " + key.charAt(i));
			}
			buffer = (buffer << 5) | value;
			bits += 5;
			if (bits >= 8) {
				res[index++] = (byte) (buffer >> (bits - 8));
				bits -= 8;
			}
		}
		if (index < res.length) {
			throw new IllegalArgumentException("recovery key: too short");
		}
		return res;
	}

	private static byte[] hmac(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}

	private static byte[] concat(byte[]... arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		byte[] res = new byte[length];
		int pos = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, res, pos, array.length);
			pos += array.length;
		}
		return res;
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.err.println("usage: SyncServer <port> <account> <password> <recovery key> <bookmarks.json>");
			System.exit(2);
		}
		String json = new String(Files.readAllBytes(Paths.get(args[4])), StandardCharsets.UTF_8);
		SyncServer server = new SyncServer(Integer.parseInt(args[0]), args[1], args[2], args[3], json);
		System.out.println("Sync server for " + args[1] + " at " + server.getAddress() + " (Ctrl-C stops it)");
	}
}
