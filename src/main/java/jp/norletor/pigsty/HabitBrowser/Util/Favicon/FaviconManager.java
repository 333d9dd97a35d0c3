/*
 * Caches site icons under a key made from the page's host, so pages on one host share an icon. get
 * tries a 2 MB in-memory LRU first, then a 30 MB disk LRU in the favicon directory, and copies
 * disk hits into memory. set runs through ThreadUtil.runRowPriority and stores the icon under each
 * given URL. It always puts the icon in memory, but rewrites the disk copy only when its
 * last-modified time is zero or below, or at least 31 days old.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Favicon;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

import java.io.File;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Util.DiskLruCache.DiskLruCache;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;

public class FaviconManager {

	private static final LruCache<String, Bitmap> iconCache = new LruCache<String, Bitmap>(2 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Entries are weighed by pixel bytes (row bytes times height), so the 2 MB limit
			// counts bitmap memory, not the number of icons.
			return value.getRowBytes() * value.getHeight();
		}
	};

	private final static File cacheDirectory = IOUtil.getDirectory("favicon");
	private final static DiskLruCache diskCache = DiskLruCache.openCache(App.getContext(), cacheDirectory, 30 * 1024 * 1024);
	private static final long expires = (24 * 60 * 60 * 1000L) * 31;

	public static String createCacheKey(final String url) {
		final String host = getHost(url);
		// Pages on the same host with different paths or schemes map to one key. URLs that do not
		// start with http, or whose host cannot be read, give null.
		return host == null ? null : String.valueOf(host.hashCode());
	}

	public static boolean existsFileCache(final String key) {
		return key == null || key.length() == 0 ? false : new File(DiskLruCache.createFilePath(cacheDirectory, key)).exists();
	}

	public static Bitmap get(final String key) {
		if (key == null || key.length() == 0) return null;
		Bitmap icon = iconCache.get(key);
		if (icon == null) {
			if (diskCache != null) {
				icon = diskCache.get(key);
			}
			if (icon == null) return null;
			iconCache.put(key, icon);
		}
		return icon;
	}

	public static Bitmap getCache(final String key) {
		return key == null || key.length() == 0 ? null : iconCache.get(key);
	}

	private static String getHost(final String url) {
		String host = null;
		if (!Is.isBlank(url) && url.startsWith("http")) {
			try {
				final Uri uri = Uri.parse(url);
				host = uri.getHost();
			} catch (final Exception ex) {
			}
		}
		return host;
	}

	public static void init() {
	}

	public static void pause() {
	}

	public static synchronized void set(final Bitmap icon, final String... urls) {
		if (icon == null || urls == null || urls.length == 0) return;
		ThreadUtil.runRowPriority(new Runnable() {
			@Override public void run() {
				for (final String url : urls) {
					try {
						final String key = createCacheKey(url);
						if (key == null || key.length() == 0) continue;
						iconCache.put(key, icon);
						final long expire = diskCache.getLastModified(key);
						if (expire <= 0 || (System.currentTimeMillis() - expire) >= FaviconManager.expires) {
							diskCache.put(key, icon);
						}
					} catch (final Exception ex) { }
				}
			}
		});
	}
}
