package jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util.firefox;

import android.app.Activity;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.FirefoxImportBookmarkDialog;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util.BookmarkManager;
import jp.norletor.pigsty.HabitBrowser.Util.IDManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Firefox Sync (Weave, storage API 1.1) からのブックマーク取り込み
 *
 * <pre>
 * 1. GET {server}user/1.0/{user}/node/weave        -> storage node URL (text; blank or "null" = the server itself)
 * 2. GET {node}1.1/{user}/storage/crypto/keys       -> collection keys, encrypted with the recovery key
 * 3. GET {node}1.1/{user}/storage/bookmarks?full=1  -> bookmark records, encrypted with the collection keys
 * </pre>
 * Every request carries HTTP Basic authentication with the user name and password. Each record is
 * a JSON object whose "payload" is a JSON string {"ciphertext": base64, "IV": base64, "hmac": hex};
 * hmac is HMAC-SHA256 over the base64 ciphertext text, the cleartext is AES-256-CBC (PKCS#5).
 * The recovery key keys are derived as
 * enc = HMAC-SHA256(key, "Sync-AES_256_CBC-HMAC256" + user + 0x01),
 * hmac = HMAC-SHA256(key, enc + "Sync-AES_256_CBC-HMAC256" + user + 0x02).
 */
public class WeaveUtil {

	/** 鍵導出の情報文字列 */
	private static final String HMAC_INPUT = "Sync-AES_256_CBC-HMAC256";

	/** Base32 (friendly base32 of the recovery key after 8->l, 9->o) */
	private static final String BASE32 = "abcdefghijklmnopqrstuvwxyz234567";

	/**
	 * Firefox Sync のブックマークを取り込む
	 *
	 * Opens the account dialog; after OK the records are fetched and inserted into the folder on a
	 * background thread, and the listener is told the outcome on the UI thread.
	 *
	 * @param activity 呼び出し元
	 * @param directoryId 取り込み先のフォルダID
	 * @param listener 結果のリスナー
	 */
	public static void importBookmark(Activity activity, final long directoryId, final ISyncListener listener) {
		new FirefoxImportBookmarkDialog(activity, new FirefoxImportBookmarkDialog.OnFirefoxImportBookmarkDialogListener() {
			@Override
			public void onComplete(final String server, final String username, final String password, final String recoverKey) {
				ThreadUtil.run(new Runnable() {
					@Override
					public void run() {
						boolean result = false;
						try {
							List<BookmarkInfo> list = fetchBookmark(server, username, password, recoverKey, directoryId);
							result = insert(directoryId, list);
						} catch (Exception ex) {
							Util.LogError(ex);
						}
						final boolean success = result;
						App.getHandler().post(new Runnable() {
							@Override
							public void run() {
								if (listener == null) {
									return;
								}
								if (success) {
									listener.onSyncComplete();
								} else {
									listener.onSyncError();
								}
							}
						});
					}
				});
			}
		}).show();
	}

	/**
	 * ブックマークをサーバーから取得して復号し、ツリーにする
	 *
	 * @return the folders and bookmarks, each folder ahead of its contents, with new ids; top-level
	 *         items (children of the Places root or of a folder not in the collection) are put under
	 *         directoryId
	 */
	private static List<BookmarkInfo> fetchBookmark(String server, String username, String password, String recoverKey, long directoryId) throws Exception {
		String user = getAccountName(username);
		String base = server.endsWith("/") ? server : server + "/";

		// ストレージノード
		String node = new String(get(base + "user/1.0/" + user + "/node/weave", user, password), "UTF-8").trim();
		if (Is.isBlank(node) || "null".equals(node)) {
			node = base;
		} else if (!node.endsWith("/")) {
			node += "/";
		}
		String storage = node + "1.1/" + user + "/storage/";

		// リカバリーキーから鍵を導出
		byte[] syncKey = decodeRecoverKey(recoverKey);
		byte[] info = (HMAC_INPUT + user).getBytes("UTF-8");
		byte[] encKey = hmac(syncKey, concat(info, new byte[] { 1 }));
		byte[] hmacKey = hmac(syncKey, concat(encKey, info, new byte[] { 2 }));

		// コレクションの鍵
		JSONObject keysRecord = new JSONObject(new String(get(storage + "crypto/keys", user, password), "UTF-8"));
		JSONObject keys = decrypt(keysRecord, encKey, hmacKey);
		JSONArray bundle = keys.getJSONArray("default");
		JSONObject collections = keys.optJSONObject("collections");
		if (collections != null && collections.optJSONArray("bookmarks") != null) {
			bundle = collections.getJSONArray("bookmarks");
		}
		byte[] bookmarkEncKey = Base64.decode(bundle.getString(0), Base64.DEFAULT);
		byte[] bookmarkHmacKey = Base64.decode(bundle.getString(1), Base64.DEFAULT);

		// ブックマークレコード (deleted ones and the Places root itself are left out)
		JSONArray array = new JSONArray(new String(get(storage + "bookmarks?full=1", user, password), "UTF-8"));
		Map<String, JSONObject> records = new LinkedHashMap<String, JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject record = decrypt(array.getJSONObject(i), bookmarkEncKey, bookmarkHmacKey);
			String id = record.optString("id");
			if (record.optBoolean("deleted", false) || Is.isBlank(id) || "places".equals(id)) {
				continue;
			}
			records.put(id, record);
		}

		// ツリー化
		List<BookmarkInfo> list = new ArrayList<BookmarkInfo>();
		Set<String> done = new LinkedHashSet<String>();
		Set<String> tops = new LinkedHashSet<String>();
		for (JSONObject record : records.values()) {
			String parent = record.optString("parentid");
			if (!records.containsKey(parent)) {
				tops.add(parent);
			}
		}
		for (String top : tops) {
			addChildren(top, directoryId, records, list, done);
		}
		return list;
	}

	/**
	 * フォルダの中身をリストに追加する (in the folder's "children" order, then any other records
	 * naming it as parent)
	 */
	private static void addChildren(String guid, long parentId, Map<String, JSONObject> records, List<BookmarkInfo> list, Set<String> done) {
		Set<String> order = new LinkedHashSet<String>();
		JSONObject folder = records.get(guid);
		JSONArray children = folder == null ? null : folder.optJSONArray("children");
		if (children != null) {
			for (int i = 0; i < children.length(); i++) {
				order.add(children.optString(i));
			}
		}
		for (Map.Entry<String, JSONObject> entry : records.entrySet()) {
			if (guid.equals(entry.getValue().optString("parentid"))) {
				order.add(entry.getKey());
			}
		}

		for (String childId : order) {
			JSONObject record = records.get(childId);
			// A record is placed only under the folder its parentid names, and only once.
			if (record == null || done.contains(childId) || !guid.equals(record.optString("parentid"))) {
				continue;
			}
			done.add(childId);
			String type = record.optString("type");
			if ("folder".equals(type)) {
				BookmarkInfo info = new BookmarkInfo();
				info.setId(IDManager.newId());
				info.setParentId(parentId);
				info.setTitle(Is.isBlank(record.optString("title")) ? childId : record.optString("title"));
				info.setDirectory(true);
				list.add(info);
				addChildren(childId, info.getId(), records, list, done);
			} else if (("bookmark".equals(type) || "microsummary".equals(type)) && !Is.isBlank(record.optString("bmkUri"))) {
				String url = record.optString("bmkUri");
				BookmarkInfo info = new BookmarkInfo();
				info.setId(IDManager.newId());
				info.setParentId(parentId);
				info.setTitle(Is.isBlank(record.optString("title")) ? url : record.optString("title"));
				info.setUrl(url);
				info.setDirectory(false);
				list.add(info);
			}
		}
	}

	/**
	 * 取り込み先フォルダとマージして登録する
	 *
	 * @return false when the transaction failed
	 */
	private static boolean insert(final long directoryId, final List<BookmarkInfo> list) {
		final boolean[] result = new boolean[] { true };
		if (list.isEmpty()) {
			return true;
		}
		SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableBookmark.getUri(), new SQLiteProvider.OnTransactionListener() {
			@Override
			public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
				List<BookmarkInfo> existing = TableBookmark.selectSubFolderInItemList(directoryId);
				List<BookmarkInfo> addList = BookmarkManager.merge(directoryId, directoryId, existing, list);
				int sort = TableBookmark.getNewOrder();
				long date = System.currentTimeMillis();
				for (BookmarkInfo info : addList) {
					info.setSort(sort++);
					info.setLastDate(date);
					db.insert(TableBookmark.createContentValues(info));
				}
			}

			@Override
			public void onError(Exception ex) {
				result[0] = false;
			}
		});
		return result[0];
	}

	/**
	 * Syncのアカウント名 (an e-mail address is sent as the lower-case base32 of the SHA-1 of its
	 * lower-case form; a plain name as is)
	 */
	private static String getAccountName(String username) throws Exception {
		String name = username.trim();
		if (name.matches("[A-Za-z0-9._-]*")) {
			return name;
		}
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(name.toLowerCase(Locale.US).getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (byte b : digest) {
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

	/**
	 * リカバリーキーを16バイトの鍵に (dashes dropped, 8 read as l and 9 as o, then base32)
	 */
	private static byte[] decodeRecoverKey(String recoverKey) throws IOException {
		String key = recoverKey.replace("-", "").trim().toLowerCase(Locale.US).replace('8', 'l').replace('9', 'o');
		byte[] res = new byte[16];
		int buffer = 0;
		int bits = 0;
		int index = 0;
		for (int i = 0; i < key.length() && index < res.length; i++) {
			int value = BASE32.indexOf(key.charAt(i));
			if (value < 0) {
				throw new IOException("invalid recovery key");
			}
			buffer = (buffer << 5) | value;
			bits += 5;
			if (bits >= 8) {
				res[index++] = (byte) (buffer >> (bits - 8));
				bits -= 8;
			}
		}
		if (index < res.length) {
			throw new IOException("invalid recovery key");
		}
		return res;
	}

	/**
	 * レコードのpayloadを検証して復号する
	 */
	private static JSONObject decrypt(JSONObject record, byte[] encKey, byte[] hmacKey) throws Exception {
		JSONObject payload = new JSONObject(record.getString("payload"));
		String ciphertext = payload.getString("ciphertext");

		byte[] mac = hmac(hmacKey, ciphertext.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac) {
			hex.append(String.format("%02x", b & 0xff));
		}
		if (!hex.toString().equalsIgnoreCase(payload.getString("hmac"))) {
			throw new IOException("HMAC mismatch: " + record.optString("id"));
		}

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encKey, "AES"),
				new IvParameterSpec(Base64.decode(payload.getString("IV"), Base64.DEFAULT)));
		byte[] clear = cipher.doFinal(Base64.decode(ciphertext, Base64.DEFAULT));
		return new JSONObject(new String(clear, "UTF-8"));
	}

	/**
	 * HMAC-SHA256
	 */
	private static byte[] hmac(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}

	/**
	 * バイト列の連結
	 */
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

	/**
	 * Basic認証付きGET (anything but 200 is an error)
	 */
	private static byte[] get(String url, String user, String password) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		InputStream is = null;
		try {
			con.setRequestMethod("GET");
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			String auth = Base64.encodeToString((user + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
			con.setRequestProperty("Authorization", "Basic " + auth);
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + url);
			}
			is = con.getInputStream();
			return IOUtil.readByte(is);
		} finally {
			IOUtil.close(is);
			con.disconnect();
		}
	}
}
