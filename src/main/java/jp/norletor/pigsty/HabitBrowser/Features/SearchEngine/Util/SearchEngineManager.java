/*
 * Keeps search engine rows in TableSearchEngine, a favicon file per row in ICON_DIR and an
 * in-memory ImageCache, with the file name and the cache key both being the row id as a decimal
 * string. init seeds the default engines once, then reload fills the shared list and
 * selectSearchEngine copies the chosen engine's URL pattern into a static field that
 * createSearchUrl uses. Until selectSearchEngine runs, that pattern is
 * DEFAULT_SEARCH_ENGINE_PATTERN. Icon methods keep the file and the cache entry for an id in step,
 * and getIcon reads the cache first, then the file, then falls back to blankIcon.
 */
package jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.DateUtils;
import android.webkit.URLUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Model.SearchEngineInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Table.TableSearchEngine;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageCache;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Locale.LocaleUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * 検索エンジン管理クラス
 *
 */
public class SearchEngineManager {
	/**
	 * キャッシュ
	 */
	private static final ImageCache cache = new ImageCache(1048576);

	/**
	 * ファビコン保存先ディレクトリ
	 */
	public static final File ICON_DIR = IOUtil.getDirectory("searchengine");

	/**
	 * 空のアイコン
	 */
	public static final Bitmap blankIcon = ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_0, ThemeManager.getSelectThemeInfo().getThemeForeground());

	/**
	 * デフォルトの検索URL
	 */
	private static final String DEFAULT_SEARCH_ENGINE_PATTERN = "http://portal.example/?Keywords=*";

	/**
	 * 検索エンジンの設定
	 */
	private static String searchEnginePattern = DEFAULT_SEARCH_ENGINE_PATTERN;

	/**
	 * 検索エンジンリスト
	 */
	private static List<SearchEngineInfo> searchEngineInfoList = new ArrayList<SearchEngineInfo>();

	/**
	 * イベントリスナー
	 *
	 */
	public static interface OnSearchEngineManagerListener {
		/**
		 * ファビコン取得完了
		 * 
		 */
		public void onCompleteGetIcon();
	}

	/**
	 * 検索エンジンの追加
	 * 
	 * @param info
	 *            検索エンジン情報
	 * @param listener
	 *            イベントリスナー
	 */
	public static void addSearchEngine(SearchEngineInfo info, OnSearchEngineManagerListener listener) {
		// ソート順の更新
		info.setSort(TableSearchEngine.getNewOrder());
		// 追加
		long id = TableSearchEngine.insert(info);
		// The id returned by the insert becomes the key for the icon file and the cache entry
		// below.
		info.setId(id);
		// ファビコン取得
		if (info.isCustomIcon()) {
			// A custom icon is expected to sit in ICON_DIR under the name "0" before the row
			// exists; it is moved to the new id's name so getIcon can find it.
			renameFavicon(0, id);
		} else if (!info.isCustomIcon()) {
			// Non-custom engines fetch or pick their icon asynchronously, and the listener is told
			// once it is stored.
			getUrlFavicon(id, info.getUrl(), listener);
		}
	}

	/**
	 * ファビコンの削除
	 * 
	 */
	public static void cleanFavicon() {
		// キャッシュの削除
		cache.dispose();
		// ファビコンの削除
		IOUtil.delete(ICON_DIR);
		// The directory is created again right after deletion so later favicon writes have a place
		// to go.
		ICON_DIR.mkdirs();
	}

	/**
	 * 画像キャッシュの削除
	 *
	 */
	public static void cleanImageCache() {
		cache.dispose();
	}

	/**
	 * 画像検索URLの生成
	 *
	 * @param url
	 *            画像URL
	 * @return 画像検索URL
	 */
	public static String createImageSearchUrl(String url) {
		// 言語
		String language = LocaleUtil.getLanguage();
		try {
			// The language code is URL-encoded because it goes straight into the hl query
			// parameter; if encoding throws, the raw value is used.
			language = URLEncoder.encode(language, "UTF-8");
		} catch (Exception ex) {
			Util.LogError(ex);
		}
		return URLUtil.composeSearchUrl(url, String.format("http://www.google.com/searchbyimage?hl=%s&image_url=", language) + "%s",
				"%s");
	}

	/**
	 * 指定したキーワードのURL生成
	 * 
	 * @param keyword
	 *            キーワード
	 * @return 生成したURL
	 */
	public static String createSearchUrl(String keyword) {
		String res = URLUtil.composeSearchUrl(keyword, searchEnginePattern, "*");
		// composeSearchUrl returns null when encoding fails; the bare pattern is returned instead
		// so callers never get null.
		if (res == null) {
			res = searchEnginePattern;
		}
		return res;
	}

	/**
	 * 検索エンジンの全削除
	 * 
	 */
	public static void deleteSearchEngine() {
		// The directory is not recreated here; getUrlFavicon and saveFaviconFile create it again
		// when it is missing.
		IOUtil.delete(ICON_DIR);
		cache.dispose();
		TableSearchEngine.deleteAll();
	}

	/**
	 * 検索エンジンの削除
	 * 
	 * @param id
	 *            ID
	 */
	public static void deleteSearchEngine(final long id) {
		// ファビコン削除
		File favicon = new File(ICON_DIR, String.valueOf(id));
		// Both the file and the cache entry are dropped so getIcon cannot return a stale image for
		// this id.
		favicon.delete();
		cache.remove(String.valueOf(id));
		// 削除
		TableSearchEngine.delete(id);
	}

	/**
	 * 検索エンジンの削除
	 * 
	 * @param ids
	 *            IDリスト
	 */
	public static void deleteSearchEngine(final HashSet<Long> ids) {
		// All row deletes run in one transaction; the file and cache removals happen immediately
		// inside the loop and are not undone if the transaction fails.
		SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableSearchEngine.getUri(),
				new SQLiteProvider.OnTransactionListener() {

					@Override
					public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
						for (long id : ids) {
							// ファビコン削除
							File favicon = new File(ICON_DIR, String.valueOf(id));
							favicon.delete();
							cache.remove(String.valueOf(id));
							// 削除
							db.delete(TableSearchEngine.Column.ID.column + " = ?", new String[] { String.valueOf(id) });
						}
					}

					// Errors from the transaction are ignored.
					@Override
					public void onError(Exception ex) {
					}
				});
	}

	/**
	 * 検索URLテンプレートの取得
	 *
	 * @param kind
	 *            検索エンジンの種類
	 * @return URLテンプレート
	 */
	public static String getDefaultSearchUrlTemplate(int kind) {
		// Kind 0 and any value not listed fall to the default branch and get the Google template.
		String templete = "";
		Locale locale = LocaleUtil.getSelectLocale();
		switch (kind) {
			// Google
			default:
				templete = "https://www.google.com/search?q=*";
				break;
			// Bing
			case 1:
				templete = "http://www.bing.com/search?q=*";
				break;
			// Yandex
			case 2:
				// The selected locale's language code is compared against each listed language;
				// every branch, including the final else, assigns the same Yandex template.
				if (Locale.US.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (Locale.JAPAN.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (new Locale("ru").getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (Locale.GERMAN.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (Locale.CHINA.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (Locale.TAIWAN.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (new Locale("tr").getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (new Locale("sk").getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (Locale.KOREAN.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (new Locale("es").getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (new Locale("pl").getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (new Locale("cs").getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (Locale.FRENCH.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (Locale.ITALIAN.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (new Locale("uk").getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (new Locale("sv").getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else if (new Locale("pt").getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					templete = "https://yandex.ru/search/?text=*";
				} else {
					templete = "https://yandex.ru/search/?text=*";
				}
				break;
			// DuckDuckGo
			case 3:
				templete = "https://duckduckgo.com/?q=*";
				break;
			// Kind 4 gives the same pattern as DEFAULT_SEARCH_ENGINE_PATTERN.
			case 4:
				templete = "http://portal.example/?Keywords=*";
				break;
		}
		return templete;
	}

	/**
	 * ファビコンキャッシュを取得する
	 * 
	 * @param id
	 *            ID
	 * @return ファビコンファイル
	 */
	public static File getFaviconFile(long id) {
		// Only builds the path; the file may not exist.
		return new File(ICON_DIR, String.valueOf(id));
	}

	/**
	 * ファビコンを取得する
	 * 
	 * @param id
	 *            ID
	 * @return アイコン
	 */
	public static Bitmap getIcon(long id) {
		String key = String.valueOf(id);
		Bitmap res = cache.get(key);
		// On a cache miss the file is read and cached only if decoding succeeds.
		if (res == null) {
			File favicon = new File(ICON_DIR, key);
			if (favicon.exists()) {
				res = ImageUtil.readBitmapFile(favicon);
				if (res != null) {
					cache.put(key, res);
				}
			}
			if (res == null) {
				// blankIcon is not cached, so once an icon file is saved a later call picks it up.
				res = blankIcon;
			}
		}
		return res;
	}

	/**
	 * 検索エンジンリストの取得
	 * 
	 * @return 検索エンジンリスト
	 */
	public static List<SearchEngineInfo> getSearchEngineInfoList() {
		// Callers get the live list itself; reload clears and refills this same object, so
		// references held elsewhere see the new contents.
		return searchEngineInfoList;
	}

	/**
	 * ファビコンを取得する
	 * 
	 * @param id
	 *            ID
	 * @param url
	 *            URL
	 * @param listener
	 *            イベントリスナー
	 */
	public static void getUrlFavicon(final long id, final String url, final OnSearchEngineManagerListener listener) {
		// The whole lookup is passed as a Runnable to ThreadUtil.runRowPriority, and completion is
		// reported only through the listener.
		ThreadUtil.runRowPriority(new Runnable() {

			@Override
			public void run() {
				try {
					// Long.MAX_VALUE marks a bundled icon: in reloadIcon now minus this value is
					// negative, so it never reaches the weekly interval and is never fetched
					// again.
					long date = Long.MAX_VALUE;
					Uri uri = Uri.parse(url);
					Bitmap icon = null;
					// A URL without an authority makes getAuthority return null, and the resulting
					// exception is caught and logged below.
					if (uri.getAuthority().contains("www.google.com")) {
						// google
						icon = ImageUtil.readBitmapResource(R.drawable.ic_searchengine_google);
					} else if (uri.getAuthority().contains("www.bing.com")) {
						// bing
						icon = ImageUtil.readBitmapResource(R.drawable.ic_searchengine_bing);
					} else if (uri.getAuthority().contains("yandex")) {
						// yandex
						icon = ImageUtil.readBitmapResource(R.drawable.ic_searchengine_yahoo);
					} else if (uri.getAuthority().contains("duckduckgo.com")) {
						// duckduckgo
						icon = ImageUtil.readBitmapResource(R.drawable.ic_searchengine_duckduckgo);
					} else if (uri.getAuthority().contains("portal.example")) {
						// 既定の検索
						icon = ImageUtil.readBitmapResource(R.drawable.ic_launcher);
					} else {
						// 一般
						String rootUrl = uri.getScheme() + "://" + uri.getAuthority() + "/favicon.ico";
						// For other hosts the site's root favicon.ico is fetched, and the time is
						// stored so reloadIcon fetches it again after a week.
						icon = ImageUtil.readIcoFromUrl(rootUrl);
						date = System.currentTimeMillis();
					}
					// If no icon was obtained nothing is stored and the listener is not called.
					if (icon != null) {
						if (!ICON_DIR.exists()) {
							ICON_DIR.mkdirs();
						}
						// Cache, file and stored date are updated together so getIcon and
						// reloadIcon agree on this id.
						cache.put(String.valueOf(id), icon);
						ImageUtil.saveBitmap(icon, new File(ICON_DIR, String.valueOf(id)));
						TableSearchEngine.updateIconGetDate(id, date);
						if (listener != null) {
							// The listener is posted to the App handler, and any exception it
							// throws is swallowed.
							App.getHandler().post(new Runnable() {

								@Override
								public void run() {
									try {
										listener.onCompleteGetIcon();
									} catch (Exception e) {
									}
								}
							});
						}
					}
				} catch (Exception ex) {
					Util.LogError(ex);
				}
			}
		});
	}

	/**
	 * 検索エンジンの初期化
	 * 
	 */
	public static synchronized void init() {
		// The flag is set before seeding, so seeding is tried only once even if the transaction
		// fails.
		if (!App.getPreferenceBoolean("system_init_searchengine", false)) {
			App.setPreferenceBoolean("system_init_searchengine", true);
			// Seeding is skipped when the table already has rows, so existing engines are not
			// duplicated.
			if (!TableSearchEngine.existsData()) {
				SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableSearchEngine.getUri(),
						new SQLiteProvider.OnTransactionListener() {

							@Override
							public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
								// Google
								SearchEngineInfo google = new SearchEngineInfo();
								google.setName("Google");
								google.setUrl(getDefaultSearchUrlTemplate(0));
								google.setSort(1);
								// Bundled icons get Long.MAX_VALUE so the weekly refresh never
								// replaces them.
								google.setIconGetDate(Long.MAX_VALUE);
								long id = db.insert(TableSearchEngine.createContentValues(google));
								ImageUtil.saveBitmap(ImageUtil.readBitmapResource(R.drawable.ic_searchengine_google),
										new File(ICON_DIR, String.valueOf(id)));
								// The Google row's id becomes the selected provider that
								// selectSearchEngine reads.
								App.setPreferenceLong("conf_general_search_provider_select", id);
								// Bing
								SearchEngineInfo bing = new SearchEngineInfo();
								bing.setName("Bing");
								bing.setUrl(getDefaultSearchUrlTemplate(1));
								bing.setSort(2);
								bing.setIconGetDate(Long.MAX_VALUE);
								id = db.insert(TableSearchEngine.createContentValues(bing));
								ImageUtil.saveBitmap(ImageUtil.readBitmapResource(R.drawable.ic_searchengine_bing),
										new File(ICON_DIR, String.valueOf(id)));
								// Yandex
								SearchEngineInfo yahoo = new SearchEngineInfo();
								yahoo.setName("Yandex");
								yahoo.setUrl(getDefaultSearchUrlTemplate(2));
								yahoo.setSort(3);
								yahoo.setIconGetDate(Long.MAX_VALUE);
								id = db.insert(TableSearchEngine.createContentValues(yahoo));
								ImageUtil.saveBitmap(ImageUtil.readBitmapResource(R.drawable.ic_searchengine_yahoo),
										new File(ICON_DIR, String.valueOf(id)));
								// DuckDuckGo
								SearchEngineInfo duckduckgo = new SearchEngineInfo();
								duckduckgo.setName("DuckDuckGo");
								duckduckgo.setUrl(getDefaultSearchUrlTemplate(3));
								duckduckgo.setSort(4);
								duckduckgo.setIconGetDate(Long.MAX_VALUE);
								id = db.insert(TableSearchEngine.createContentValues(duckduckgo));
								ImageUtil.saveBitmap(ImageUtil.readBitmapResource(R.drawable.ic_searchengine_duckduckgo),
										new File(ICON_DIR, String.valueOf(id)));
							}

							@Override
							public void onError(Exception ex) {
							}
						});
			}
		}
		// These two run on every init, not only after seeding.
		reload();
		reloadIcon();
	}

	/**
	 * 検索エンジンのリロード
	 * 
	 */
	public static void reload() {
		// Clearing and refilling, rather than assigning a new list, keeps the object returned by
		// getSearchEngineInfoList current.
		searchEngineInfoList.clear();
		searchEngineInfoList.addAll(TableSearchEngine.selectAll());
		selectSearchEngine();
	}

	/**
	 * アイコンの定期更新
	 */
	private static void reloadIcon() {
		// Defaults to 0, so the first run always passes the weekly check.
		final long before = App.getPreferenceLong("system_searchengine_icon_before_reload", 0);
		if ((System.currentTimeMillis() - before) >= DateUtils.WEEK_IN_MILLIS) {
			// The timestamp is written before the work is queued, so another call within a week
			// does nothing even if the refresh fails.
			App.setPreferenceLong("system_searchengine_icon_before_reload", System.currentTimeMillis());
			ThreadUtil.runRowPriority(new Runnable() {
				@Override
				public void run() {
					// Waits three seconds before reading the table.
					ThreadUtil.sleep(3000);
					long now = System.currentTimeMillis();
					long interval = DateUtils.WEEK_IN_MILLIS;
					List<SearchEngineInfo> list = TableSearchEngine.selectAll();
					for (SearchEngineInfo item : list) {
						// Custom icons are skipped, as are bundled ones, whose date of
						// Long.MAX_VALUE never reaches the interval.
						if (!item.isCustomIcon() && (now - item.getIconGetDate()) >= interval) {
							SearchEngineManager.getUrlFavicon(item.getId(), item.getUrl(), null);
						}
					}
				}
			});
		}
	}

	/**
	 * ファビコンの所有権の変更
	 * 
	 * @param before
	 *            ID前
	 * @param after
	 *            ID後
	 */
	public static void renameFavicon(long before, long after) {
		File beforeFile = new File(ICON_DIR, String.valueOf(before));
		File afterFile = new File(ICON_DIR, String.valueOf(after));
		// Only the old key's cache entry is dropped; for the new id, getIcon falls back to the
		// moved file when the cache has no entry.
		beforeFile.renameTo(afterFile);
		cache.remove(String.valueOf(before));
	}

	/**
	 * ファビコンの保存
	 * 
	 * @param id
	 *            ID
	 * @param bitmap
	 *            画像
	 */
	public static void saveFavicon(long id, Bitmap bitmap) {
		String key = String.valueOf(id);
		File favicon = new File(ICON_DIR, key);
		// The directory is not created here, unlike saveFaviconFile.
		ImageUtil.saveBitmap(bitmap, favicon);
		cache.put(key, bitmap);
	}

	/**
	 * ファビコンキャッシュの保存
	 * 
	 * @param id
	 *            ID
	 * @param buff
	 *            キャッシュデータ
	 */
	public static void saveFaviconFile(long id, byte[] buff) {
		if (!ICON_DIR.exists()) {
			ICON_DIR.mkdirs();
		}
		// Writes raw bytes without touching the cache, so a bitmap already cached for this id is
		// still what getIcon returns.
		IOUtil.save(new File(ICON_DIR, String.valueOf(id)), buff);
	}

	/**
	 * 検索エンジンの選択
	 */
	public static void selectSearchEngine() {
		// The preference defaults to 0; when no row is found for the id, the default pattern is
		// used.
		long id = App.getPreferenceLong("conf_general_search_provider_select", 0);
		SearchEngineInfo info = TableSearchEngine.select(id);
		if (info == null) {
			searchEnginePattern = DEFAULT_SEARCH_ENGINE_PATTERN;
		} else {
			searchEnginePattern = info.getUrl();
		}
		// The UI is notified only when the main controller instance and its UI manager both exist.
		if (MainController.existsInstance()) {
			if (MainController.getInstance().getUiManager() != null) {
				MainController.getInstance().getUiManager().notifyChangeSearchEngine();
			}
		}
	}

	/**
	 * 検索エンジンの更新
	 * 
	 * @param info
	 *            検索エンジン情報
	 * @param isIconUpdate
	 *            アイコン更新
	 * @param listener
	 *            イベントリスナー
	 */
	public static void updateSearchEngine(SearchEngineInfo info, boolean isIconUpdate, OnSearchEngineManagerListener listener) {
		// ファビコン取得
		if ((isIconUpdate) && (!info.isCustomIcon())) {
			// ファビコン削除
			File favicon = new File(ICON_DIR, String.valueOf(info.getId()));
			// Old file and cache entry go first, so getIcon returns blankIcon until the new icon
			// is stored; custom icons are left in place.
			favicon.delete();
			cache.remove(String.valueOf(info.getId()));
			// 取得
			getUrlFavicon(info.getId(), info.getUrl(), listener);
		}

		// 更新
		TableSearchEngine.update(info);
	}
}
