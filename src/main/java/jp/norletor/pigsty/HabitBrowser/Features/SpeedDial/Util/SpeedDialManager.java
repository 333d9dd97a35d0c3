/*
 * Manages the icons and thumbnail images shown on speed dial entries, each kept in one of two
 * in-memory LruCaches backed by one of four folders. Regular entries are keyed by Util.hash of a
 * theme-aware key from createKey, and user-chosen custom images are keyed by the entry id as a
 * decimal string. The getIcon and getThumbnail lookups try the cache first, then the file on disk,
 * then build an image from the URL scheme and store it. The save methods write PNGs, update the
 * cache and the table's dates, and raise the speed dial view's isUpdateIcon flag so it can redraw.
 */
package jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.LruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.ThumbnailManager;
import jp.norletor.pigsty.HabitBrowser.Features.HabitCommand.Util.CommandManager;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Model.SpeedDialInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Table.TableSpeedDial;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Favicon.FaviconManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class SpeedDialManager {
	/**
	 * Icon cache limited to 1 MiB of pixel bytes rather than an entry count; for example, a 48x48
	 * ARGB_8888 bitmap has 192 row bytes times 48 rows, or 9216 bytes, so about 113 such icons
	 * fit. Custom icons (id keys) and URL icons (hash keys) share this cache.
	 */
	private static LruCache<String, Bitmap> iconCache = new LruCache<String, Bitmap>(1024 * 1024) {
		@Override
        protected int sizeOf(String key, Bitmap value) {
	        return value.getRowBytes() * value.getHeight();
        }
	};
	/**
	 * Thumbnail cache sized the same way with a 3 MiB limit; both custom thumbnails and URL
	 * thumbnails live here.
	 */
	private static LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(1024 * 1024 * 3) {
		@Override
        protected int sizeOf(String key, Bitmap value) {
	        return value.getRowBytes() * value.getHeight();
        }
	};

	/** サムネイルアイコン */
	public static final Bitmap thumnailIcon = ImageUtil.readBitmapResource(R.drawable.ic_speeddial_blank);
	
	/** アイコン保存フォルダ */
	private static final File customIconDir = IOUtil.getDirectory("speeddialcustom");
	/** サムネイルアイコン保存フォルダ */
	private static final File customThumbnailIconDir = IOUtil.getDirectory("speeddialcustomthumbnail");
	/** アイコン保存フォルダ */
	private static final File iconDir = IOUtil.getDirectory("speeddial");
	/** サムネイルアイコン保存フォルダ */
	private static final File thumbnailIconDir = IOUtil.getDirectory("speeddialthumbnail");
	/** 空アイコン保存用 */
	private static Bitmap noneColorIcon = null;
	/** 空アイコン保存用 */
	private static int noneColor = 0;
	/** 空サムネイルアイコン保存用 */
	private static Bitmap noneColorThumbnailIcon = null;
	/** 空サムネイルアイコン保存用 */
	private static int noneColorThumbnail = 0;
	/**
	 * ThumbnailManager.WIDTH at the time noneColorThumbnailIcon was built, so a width change
	 * forces a rebuild.
	 */
	private static int noneColorThumbnailWidth = 0;
	/** サムネイルアイコンサイズ */
	private static int thumbnailWidth = 0;
	
	/** アイコン削除 */
	public static void cleanIcon() {
		// The counter is kept in preferences, so it persists across launches.
		int c = App.getPreferenceInt("system_speeddial_icon_count", 0) + 1;
		App.setPreferenceInt("system_speeddial_icon_count", c);
		// Calls up to the 50th only count. Because the stored counter keeps rising, every call
		// after that runs the sweep.
		if (c > 50) {
			File dir = IOUtil.getDirectory("speeddial");
			// Keeps a file only if the speed dial table still refers to its name, so images left
			// behind by deleted entries are removed.
			for (File f : dir.listFiles()) {
				if (!TableSpeedDial.existsFileName(f.getName())) {
					f.delete();
				}
			}
			dir = IOUtil.getDirectory("speeddialthumbnail");
			for (File f : dir.listFiles()) {
				if (!TableSpeedDial.existsFileName(f.getName())) {
					f.delete();
				}
			}
		}
	}
	
	/** アイコンキャッシュをクリア */
	public static void clearCache() {
		// Deletes the whole folders, both custom and URL-derived. The in-memory caches are left as
		// they are.
		IOUtil.delete(IOUtil.getDirectory("speeddialcustom"));
		IOUtil.delete(IOUtil.getDirectory("speeddialcustomthumbnail"));
		IOUtil.delete(IOUtil.getDirectory("speeddialthumbnail"));
		IOUtil.delete(IOUtil.getDirectory("speeddial"));
	}
	
	/**
	 * Returns "null" for a blank URL. For the four special schemes it appends the theme's
	 * speeddial item icon value, so a theme change leads to a different hash, file and cache entry
	 * instead of reusing an icon drawn in the old colour. Other URLs are returned unchanged.
	 */
	private static String createKey(String url) {
		if (Is.isBlank(url)) {
			url = "null";
		} else {
			// テーマによってアイコンの色が違う対象については、キーにテーマ名を含める				
			ThemeInfo t = ThemeManager.getSelectThemeInfo();
			// "bookmarks:" does not match the "bookmark:" prefix because the character after
			// "bookmark" differs, so each branch catches only its own scheme.
			if (url.startsWith("intent:")) {
				url += "_" + t.getSpeeddialItemIcon();
			} else if (url.startsWith("habit:")) {
				url += "_" + t.getSpeeddialItemIcon();
			} else if (url.startsWith("bookmark:")) {
				url += "_" + t.getSpeeddialItemIcon();
			} else if (url.startsWith("bookmarks:")) {
				url += "_" + t.getSpeeddialItemIcon();
			}
		}
		return url;
	}
	
	/** カスタムユーザアイコン 削除
	 * @param id 対象のID */
	public static void deleteCustomIcon(long id) {
		String filename = String.valueOf(id);
		File file = new File(customIconDir, filename);
		if (file.exists()) {
			file.delete();
		}
		// The cache entry is removed even when no file existed, so a stale bitmap held only in
		// memory is dropped too.
		iconCache.remove(filename);
	}

	/** カスタムユーザサムネイルアイコン 削除
	 * @param id 対象のID */
	public static void deleteCustomThumbnailIcon(long id) {
		String filename = String.valueOf(id);
		File file = new File(customThumbnailIconDir, filename);
		if (file.exists()) {
			file.delete();
		}
		thumbnailCache.remove(filename);
	}

	/** アイコン 削除
	 * @param url 対象のURL */
	public static void deleteIcon(String url) {
		// Must hash the same createKey result that getIcon used, or the file and cache key would
		// not match.
		String key = Util.hash(createKey(url));
		File file = new File(iconDir, key);
		if (file.exists()) {
			file.delete();
		}
		iconCache.remove(key);
	}

	/** アイテム 削除
	 * @param id 対象のID
	 * @param fileName ファイル名 */
	public static void deleteItem(long id, String fileName) {
		// アイコン削除
		File file = new File(iconDir, fileName);
		if (file.exists()) {
			file.delete();
		}
		// サムネイルアイコン削除
		file = new File(thumbnailIconDir, fileName);
		if (file.exists()) {
			file.delete();
		}
		// DB登録から削除
		TableSpeedDial.delete(id);
	}
	
	/** カスタムユーザアイコン存在チェック
	 * @param id 対象のID */
	public static boolean existsCustomIcon(long id) {
		String filename = String.valueOf(id);
		return new File(customIconDir, filename).exists();
	}

	/** カスタムユーザサムネイルアイコン存在チェック
	 * @param id 対象のID */
	public static boolean existsCustomThubmailIcon(long id) {
		String filename = String.valueOf(id);
		return new File(customThumbnailIconDir, filename).exists();
	}

	/** アイコン存在チェック
	 * @param url 対象のURL */
	public static boolean existsIcon(String url) {
		url = createKey(url);
		String key = Util.hash(url);
		return new File(iconDir, key).exists();
	}

	/** サムネイルアイコン存在チェック
	 * @param url 対象のURL */
	public static boolean existsThumbnailIcon(String url) {
		url = createKey(url);
		String key = Util.hash(url);
		return new File(thumbnailIconDir, key).exists();
	}

	/** カスタムユーザーアイコン取得
	 * @param id 対象のID 
	 * @return アイコン */
	public static Bitmap getCustomIcon(long id, int color) {
		// Order is cache, then the file named by the id, then the coloured placeholder. The result
		// is always put back in the cache, so the placeholder is also cached under the id.
		Bitmap res = getCustomIconCache(id);
		String filename = String.valueOf(id);
		if (res==null) {
			File file = new File(customIconDir, filename);
			if (file.exists()) {
				res = ImageUtil.readBitmapFile(file);
			}
		}
		if (res == null) {
			res = getNoneIcon(color);
		}
		if (res != null) {
			// Re-putting a cache hit only refreshes its LRU position.
			iconCache.put(filename, res);
		}
		return res;
	}
	
	/** カスタムユーザーアイコンをキャッシュから取得
	 * @param id 対象のID 
	 * @return アイコン */
	public static Bitmap getCustomIconCache(long id) {
		return iconCache.get(String.valueOf(id));
	}

	/** カスタムユーザー サムネイルアイコン取得
	 * @param id 対象のID 
	 * @return アイコン */
	public static Bitmap getCustomThumbnailIcon(long id, int color) {
		Bitmap res = getCustomThumbnailIconCache(id);
		String filename = String.valueOf(id);
		if (res==null) {
			File file = new File(customThumbnailIconDir, filename);
			if (file.exists()) {
				res = ImageUtil.readBitmapFile(file);
			} 
		}
		if (res == null) {
			// Falls back to the padded placeholder, so a custom thumbnail keeps the same w x h
			// shape as saved ones.
			res = getNoneThubnailIcon(color);
		}
		if (res != null) {
			thumbnailCache.put(filename, res);
		}
		return res;
	}
	
	/** カスタムユーザー サムネイルアイコンをキャッシュから取得
	 * @param id 対象のID 
	 * @return アイコン */
	public static Bitmap getCustomThumbnailIconCache(long id) {
		return thumbnailCache.get(String.valueOf(id));
	}

	/** アイコン取得
	 * @param url 対象
	 * @param filename ファイル名
	 * @return アイコン */
	public static Bitmap getIcon(String url, String filename, int color) {
		Bitmap res = null;
		// The filename argument is only tested for blankness; the file that is read is named by
		// hashing the theme-aware key.
		if (Is.isBlank(url) || Is.isBlank(filename)) {
			res = getNoneIcon(color);
		} else {
			// テーマによってアイコンの色が違う対象については、キーにテーマ名を含める
			String key = createKey(url);
			String key2 = Util.hash(key);
			// Cache first, then the icon folder, then an image built from the scheme.
			res = iconCache.get(key2);
			if (res == null) {
				File file = new File(iconDir, key2);
				if (file.exists()) {
					res = ImageUtil.readBitmapFile(file);
				} 
				if (res == null) {
					if(url.startsWith("intent:")) {
						// アプリ
						res = IntentManager.getAppIconFromUri(url.substring("intent:".length()));
						if (res == null) {
							res = getNoneIcon(color);
						}
						// Saved under the unhashed key; saveIcon hashes it again, which gives back
						// key2, so the next lookup finds the file.
						saveIcon(res, key);
					} else if(url.startsWith("habit:")) {
						// コマンド
						res = CommandManager.getCommandIcon(url, color);
						saveIcon(res, key);
					} else if(url.startsWith("bookmark:")) {
						// ブックマーク
						res = ImageUtil.getIconSizeImage(R.drawable.ic_bookmark_folder, color);
						saveIcon(res, key);
					} else if(url.startsWith("bookmarks:")) {
						// ブックマークを読み込み
						res = ImageUtil.getIconSizeImage(R.drawable.ic_bookmark_folder_in_bookmark, color);
						saveIcon(res, key);
					} else {
						// The favicon and the placeholder are cached in memory only and never
						// written to iconDir.
						if (url.startsWith("http")) {
							// Favicon
							res = FaviconManager.get(FaviconManager.createCacheKey(url));
						}
						if (res == null) {
							// 無い場合、空アイコン
							res = getNoneIcon(color);
						}
					}
				}

				if (res != null) {
					iconCache.put(key2, res);
				}
			}
		}
		return res;
	}
	
	/** キャッシュからアイコン取得
	 * @param url 対象
	 * @return アイコン */
	public static Bitmap getIconCache(String url) {
		url = createKey(url);
		String key = Util.hash(url);
		return iconCache.get(key);
	}
	
	/** 空のアイコン取得 
	 * @param color カラー 
	 * @return アイコン */
	public static synchronized Bitmap getNoneIcon(int color) {
		// Keeps a single memoised bitmap for the last colour. Calls that alternate between two
		// colours rebuild it every time. Synchronized because the fields are shared by callers on
		// any thread.
		if (noneColorIcon==null || color!=noneColor) {
			noneColor = color;
			noneColorIcon = ImageUtil.getIconSizeImage(R.drawable.ic_homelink_favicon, noneColor);
		}
		return noneColorIcon;
	}
	
	/** 空のサムネイルアイコン取得 
	 * @param color カラー 
	 * @return アイコン */
	public static synchronized Bitmap getNoneThubnailIcon(int color) {
		// Rebuilt when the colour or ThumbnailManager.WIDTH changes from what the cached copy was
		// made with.
		if (noneColorThumbnailIcon==null || noneColorThumbnail!=color || noneColorThumbnailWidth!=ThumbnailManager.WIDTH) {
			noneColorThumbnail = color;
			noneColorThumbnailWidth = ThumbnailManager.WIDTH;
			Bitmap b;
			int w, h;
			Bitmap res = getNoneIcon(color);
			w = res.getWidth();
			// The height comes from the icon's width. The icon is shrunk to that height, and a w x
			// h canvas is made and drawn into with the shrunk image shifted right by (w - h) / 2.
			// With w = 96 and h = 64 that shift is 16 pixels.
			h = ThumbnailManager.getThumbnailHeight(w);
			// 画像を縮小
			b = ImageUtil.getThumbnauilBitmap(res, h, false);
			// 画像をセンタリング
			res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(res);
			canvas.drawBitmap(b, (w - h) / 2, 0, null);
			noneColorThumbnailIcon = res;
		}
		return noneColorThumbnailIcon;
	}
	
	/** サムネイルアイコン取得
	 * @param url 対象
	 * @return アイコン */
	public static Bitmap getThumbnail(String url, int color) {
		Bitmap res = null;
		// テーマによってアイコンの色が違う対象については、キーにテーマ名を含める
		String key = createKey(url);
		String key2 = Util.hash(key);
		res = thumbnailCache.get(key2);
		if (res == null) {
			File file = new File(thumbnailIconDir, key2);
			if (file.exists()) {
				// A non-zero thumbnailWidth set through setThumbnailSize makes the file decode at
				// that width instead of full size.
				if (thumbnailWidth > 0) {
					res = ImageUtil.thumbnail(file, thumbnailWidth, false);
				} else {
					res = ImageUtil.readBitmapFile(file);
				}
			} 
			if (res == null) {
				// Only the special schemes can build a thumbnail here. An ordinary URL with no
				// file gets no result and falls through to the shared blank thumnailIcon.
				if(url.startsWith("intent:")) {
					// アプリ
					res = IntentManager.getAppIconFromUri(url.substring("intent:".length()));
					if (res == null) {
						res = getNoneIcon(color);
					}
				} else if(url.startsWith("habit:")) {
					// コマンド
					res = CommandManager.getCommandIcon(url, color);
				} else if(url.startsWith("bookmark:")) {
					// ブックマーク
					res = ImageUtil.getIconSizeImage(R.drawable.ic_bookmark_folder, color);
				} else if(url.startsWith("bookmarks:")) {
					// ブックマークを読み込み
					res = ImageUtil.getIconSizeImage(R.drawable.ic_bookmark_folder_in_bookmark, color);
				}
				// Pads the icon into the same w x h shape as getNoneThubnailIcon and saves it
				// under the theme-aware key, which saveThumbnail hashes back to key2.
				if (res != null) {
					Bitmap b;
					int w, h;
					w = res.getWidth();
					h = ThumbnailManager.getThumbnailHeight(w);
					// 画像を縮小
					b = ImageUtil.getThumbnauilBitmap(res, h, false);
					// 画像をセンタリング
					res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(res);
					canvas.drawBitmap(b, (w - h) / 2, 0, null);
					saveThumbnail(res, key);
				}
			}
			if (res == null) {
				// The blank placeholder is not cached, so the next call checks the disk again and
				// can find a thumbnail saved in the meantime.
				res = thumnailIcon;
			} else {
				thumbnailCache.put(key2, res);
			}
		}
		return res;
	}
	
	/** キャッシュからサムネイルアイコン取得
	 * @param url 対象
	 * @return アイコン */
	public static Bitmap getThumbnailCache(String url) {
		url = createKey(url);
		String key = Util.hash(url);
		return thumbnailCache.get(key);
	}
	
	/** アイテム登録
	 * @param title 件名
	 * @param url 対象のURL */
	public static void insertItem(String title, String url) {
		// DBへ保存
		SpeedDialInfo info = new SpeedDialInfo();
		info.setTitle(title);
		info.setUrl(url);
		// The stored file name is the hash of the raw URL; deleteItem and cleanIcon later use this
		// name.
		info.setFileName(Util.hash(url));
		info.setSort(TableSpeedDial.getNewOrder());
		info.setLastDate(System.currentTimeMillis());
		TableSpeedDial.insert(info);
	}
	
	/** 特殊対象のURLかチェック
	 * @param url 対象
	 * @return 判定結果 */
	public static boolean isSpecialUrl(String url) {
		// Throws NullPointerException on a null URL. The checks are prefix-only and
		// case-sensitive.
		return  (url.startsWith("intent:") 
			|| url.startsWith("habit:")
			|| url.startsWith("bookmark:")
			|| url.startsWith("bookmarks:"));
	}
	
	/** カスタムユーザーアイコン保存
	 * @param id 対象のID
	 * @param bitmap アイコン */
	public static void saveCustomIcon(long id, Bitmap bitmap) {
		BufferedOutputStream bos = null;
		try {
			String filename = String.valueOf(id);
			// Overwrites any previous custom icon for this id.
			bos = new BufferedOutputStream(new FileOutputStream(new File(customIconDir, filename)));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			iconCache.put(filename, bitmap);
			try {
				// Any exception from this lookup chain is ignored, so the save still counts as
				// successful when no speed dial view can be reached.
				MainController.getInstance().getUiManager().getSpeedDialView().isUpdateIcon = true;
			} catch (Exception e) {}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			IOUtil.close(bos);
		}
	}
	
	/** カスタムユーザーサムネイルアイコン保存
	 * @param id 対象のID
	 * @param bitmap アイコン */
	public static void saveCustomThumbnailIcon(long id, Bitmap bitmap) {
		BufferedOutputStream bos = null;
		try {
			String filename = String.valueOf(id);
			Bitmap b;
			int w, h;
			w = bitmap.getWidth();
			// The same shrink-and-pad step as getThumbnail, so custom thumbnails are stored
			// already in the w x h layout and are cached as the padded bitmap.
			h = ThumbnailManager.getThumbnailHeight(w);
			// 画像を縮小
			b = ImageUtil.getThumbnauilBitmap(bitmap, h, false);
			// 画像をセンタリング
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(b, (w - h) / 2, 0, null);
			bos = new BufferedOutputStream(new FileOutputStream(new File(customThumbnailIconDir, filename)));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			thumbnailCache.put(filename, bitmap);
			try {
				MainController.getInstance().getUiManager().getSpeedDialView().isUpdateIcon = true;
			} catch (Exception e) {}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			IOUtil.close(bos);
		}
	}
	
	/** アイコン保存
	 * @param bitmap アイコン
	 * @param urls 対象 */
	public static void saveIcon(final Bitmap bitmap, final String... urls) {
		// Returns at once on empty input. The writes happen on a low-priority background thread,
		// so the file and the cache entry appear after this returns.
		if (bitmap == null || urls == null || urls.length == 0) return;
		
		ThreadUtil.runRowPriority(new Runnable() {
			
			@Override
			public void run() {
				boolean isUpdate = false;
				try {
					for (String url : urls) {
						if (Is.isBlank(url)) continue;
						
						// Ordinary URLs are written only if the table has an entry with that URL.
						// Special scheme keys skip that check because they carry a theme suffix.
						if (!isSpecialUrl(url)) {
							if (!TableSpeedDial.existsUrl(url)) continue;
						}
						BufferedOutputStream bos = null; 
						try {
							bos = new BufferedOutputStream(new FileOutputStream(new File(iconDir, Util.hash(url))));
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
							iconCache.put(Util.hash(url), bitmap);
							TableSpeedDial.updateDate(url);
							isUpdate = true;
						} catch (Exception e) {
							Util.LogError(e);
						} finally {
							IOUtil.close(bos);
						}
					}
					
					// The view flag is raised once after the loop, and only if at least one file
					// was written.
					if (isUpdate) {
						try {
							MainController.getInstance().getUiManager().getSpeedDialView().isUpdateIcon = true;
						} catch (Exception e) {}
					}
				} catch (Exception e) {
					Util.LogError(e);
				}
			}
		});
	}
	
	/** アイコン保存
	 * @param url 対象
	 * @param buff アイコンファイル */
	public static void saveIconFile(String url, byte[] buff) {
		// Writes the given bytes as they are under the hash of the raw URL, without going through
		// createKey, and leaves the icon cache untouched.
		if (!iconDir.exists()) {
			iconDir.mkdirs();
		}
		IOUtil.save(new File(iconDir, Util.hash(url)), buff);
	}
	
	/** サムネイルアイコン保存
	 * @param bitmap アイコン
	 * @param urls 対象 */
	public static void saveThumbnail(final Bitmap bitmap, final String... urls) {
		if (bitmap == null || urls == null || urls.length == 0) return;
		
		// Does nothing unless the show-thumbnail preference is on, which defaults to false.
		if (!App.getPreferenceBoolean("conf_speeddial_show_thumbnail", false)) return;
		
		ThreadUtil.runRowPriority(new Runnable() {
			
			@Override
			public void run() {
				boolean isUpdate = false;
				try {
					// 更新する時間
					long limit = System.currentTimeMillis() - 172800000L;
					for (String url : urls) {
						if (Is.isBlank(url)) continue;

						boolean isSpecialUrl = isSpecialUrl(url);
						long lastDate;
						if (isSpecialUrl) {
							lastDate = 1;
						} else {
							// For ordinary URLs the table lookup returns a date, and a value of 1
							// skips the URL. Special URLs are given 1 only so that the variable is
							// set; the isSpecialUrl tests keep them from being skipped.
							lastDate = TableSpeedDial.existsThumbnailUrl(url);
						}
						if (!isSpecialUrl) {
							// 無い場合
							if (lastDate == 1) continue;
						}
						String filename = Util.hash(url);
						File f = new File(thumbnailIconDir, filename);
						// An existing thumbnail for an ordinary URL is rewritten only when its
						// last thumbnail date is at least 48 hours old. Special URL thumbnails are
						// always rewritten.
						if (f.exists()) {
							if (!isSpecialUrl) {
								if (lastDate > limit) continue;
							}
						}
						BufferedOutputStream bos = null; 
						try {
							bos = new BufferedOutputStream(new FileOutputStream(f));
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
							thumbnailCache.put(Util.hash(url), bitmap);
							TableSpeedDial.updateThumbnailDate(url);
							isUpdate = true;
						} catch (Exception e) {
							Util.LogError(e);
						} finally {
							IOUtil.close(bos);
						}
					}
					if (isUpdate) {
						try {
							MainController.getInstance().getUiManager().getSpeedDialView().isUpdateIcon = true;
						} catch (Exception e) {}
					}
				} catch (Exception e) {
					Util.LogError(e);
				}
			}
		});
	}
	
	/** サムネイルアイコンサイズ設定
	 * @param width 対象の幅 0の場合は変更しない */
	public static void setThumbnailSize(int width) {
		// Zero or an unchanged width keeps the current setting.
		if (width==0 || thumbnailWidth==width) return;
		
		thumbnailWidth = width;
		// Clears every thumbnail, custom ones included, because cached bitmaps were decoded at the
		// old width. They are read again at the new width on the next request.
		thumbnailCache.evictAll();
	}
	
	/** アイテム 更新
	 * @param info　更新対象 */
	public static void updateItem(SpeedDialInfo info) {
		// The last date is set to 0 before the row is written.
		info.setLastDate(0);
		TableSpeedDial.update(info);
	}
}
