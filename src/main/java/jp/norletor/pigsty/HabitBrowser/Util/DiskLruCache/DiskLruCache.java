package jp.norletor.pigsty.HabitBrowser.Util.DiskLruCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * ディスク上のBitmapキャッシュ
 *
 * Each entry is one PNG file in the cache directory, named by {@link #createFilePath}. The total
 * file size is kept at or under maxBytes by deleting the least recently used files. Use order
 * lives in memory (starting from the files' modification times when the cache is opened), so
 * reading an entry does not change its file date and {@link #getLastModified} stays the time it
 * was written.
 */
public class DiskLruCache {

	/** ファイル名の接頭辞 */
	private static final String CACHE_FILENAME_PREFIX = "cache_";

	/** キャッシュディレクトリ */
	private final File cacheDir;

	/** 最大サイズ */
	private final long maxBytes;

	/** 合計サイズ */
	private long size = 0;

	/** ファイルパスとサイズ (access order: least recently used first) */
	private final Map<String, Long> entries = new LinkedHashMap<String, Long>(32, 0.75f, true);

	/**
	 * キャッシュを開く
	 *
	 * @param context コンテキスト
	 * @param dir キャッシュディレクトリ (created when missing)
	 * @param maxBytes 最大サイズ
	 * @return the cache, or null when the directory cannot be created or written
	 */
	public static DiskLruCache openCache(Context context, File dir, long maxBytes) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (dir.isDirectory() && dir.canWrite()) {
			return new DiskLruCache(dir, maxBytes);
		}
		return null;
	}

	/**
	 * キーからキャッシュファイルのパスを作成する
	 *
	 * @param dir キャッシュディレクトリ
	 * @param key キー
	 * @return ファイルパス
	 */
	public static String createFilePath(File dir, String key) {
		try {
			// The key is URL-encoded so any text makes a valid file name.
			return dir.getAbsolutePath() + File.separator + CACHE_FILENAME_PREFIX + URLEncoder.encode(key, "UTF-8");
		} catch (Exception ex) {
			Util.LogError(ex);
		}
		return null;
	}

	/**
	 * コンストラクタ (reads the existing files, oldest first)
	 */
	private DiskLruCache(File dir, long maxBytes) {
		this.cacheDir = dir;
		this.maxBytes = maxBytes;

		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					long l = lhs.lastModified();
					long r = rhs.lastModified();
					return l < r ? -1 : (l == r ? 0 : 1);
				}
			});
			for (File file : files) {
				if (file.isFile() && file.getName().startsWith(CACHE_FILENAME_PREFIX)) {
					entries.put(file.getAbsolutePath(), file.length());
					size += file.length();
				}
			}
		}
		trim();
	}

	/**
	 * キャッシュの取得
	 *
	 * @param key キー
	 * @return the bitmap, or null when it is not cached or cannot be decoded
	 */
	public synchronized Bitmap get(String key) {
		String path = createFilePath(cacheDir, key);
		// get (not containsKey) moves the entry to the most recently used end.
		Long length = (path == null) ? null : entries.get(path);
		if (length == null) {
			return null;
		}
		File file = new File(path);
		if (!file.exists()) {
			// Removed behind the cache's back.
			entries.remove(path);
			size -= length;
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * キャッシュの保存 (as PNG; replaces an existing entry and marks it most recently used)
	 *
	 * @param key キー
	 * @param bitmap 画像
	 */
	public synchronized void put(String key, Bitmap bitmap) {
		String path = createFilePath(cacheDir, key);
		if (path == null || bitmap == null) {
			return;
		}
		File file = new File(path);
		OutputStream os = null;
		boolean saved = false;
		try {
			os = new BufferedOutputStream(new FileOutputStream(file));
			saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
		} catch (Exception ex) {
			Util.LogError(ex);
		} finally {
			IOUtil.close(os);
		}

		Long before = entries.remove(path);
		if (before != null) {
			size -= before;
		}
		if (saved && file.exists()) {
			entries.put(path, file.length());
			size += file.length();
			trim();
		} else {
			file.delete();
		}
	}

	/**
	 * キャッシュの保存日時
	 *
	 * @param key キー
	 * @return the time the entry was written, or 0 when there is none
	 */
	public synchronized long getLastModified(String key) {
		String path = createFilePath(cacheDir, key);
		if (path == null) {
			return 0;
		}
		// File.lastModified is 0 for a missing file.
		return new File(path).lastModified();
	}

	/**
	 * 最大サイズを超えた分を古い順に削除
	 */
	private void trim() {
		Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
		while (size > maxBytes && it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			new File(entry.getKey()).delete();
			size -= entry.getValue();
			it.remove();
		}
	}
}
