/*
 * Holds static helpers for logging, ARGB bit math, string joining, lenient number parsing,
 * clipboard access, intent launching and home-screen shortcuts, plus the backup export and import
 * of the app's settings. Export and import each run as a chain. A file picker first remembers its
 * path in the "system_export_settings_folder" preference, then a multi-choice dialog fills a
 * twelve-slot boolean array. A new thread then runs the private worker while a progress dialog
 * shows, and a toast is posted back through the app handler. The backup file holds one JSON line,
 * then optional sections, each a key line and one Base64 data line, separated by CRLF. Import
 * reads that layout back and replaces each chosen table by deleting its rows and inserting the
 * decoded list in a transaction.
 */
package jp.norletor.pigsty.HabitBrowser.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.FileChooseDialog;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Model.ActionToolbarInfo;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Table.TableActionToolbar;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Model.AdBlockItemInfo;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Table.TableAdBlock;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Util.AdBlockManager;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Model.ArchiveInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Table.TableArchive;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Model.GestureInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Table.TableGesture;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Util.GestureManager;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Model.GestureSimpleInfo;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Table.TableGestureSimple;
import jp.norletor.pigsty.HabitBrowser.Features.History.Model.HistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Model.IntentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Table.TableIntent;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Model.SearchEngineInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Table.TableSearchEngine;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Model.SettingPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Table.TableSettingPattern;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Util.SettingPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Model.SpeedDialInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Table.TableSpeedDial;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Util.SpeedDialManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Table.TableTheme;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Model.UrlPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Table.TableUrlPattern;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Model.UserAgentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Table.TableUserAgent;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Util.UserAgentManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Model.UserAgentPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Table.TableUserAgentPattern;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Util.UserAgentPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptUrlInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScript;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScriptUrl;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Util.UserScriptManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Encrypt.base64.Base64Args;
import jp.norletor.pigsty.HabitBrowser.Util.Encrypt.base64.Base64Util;
import jp.norletor.pigsty.HabitBrowser.Util.Encrypt.zip.ZipUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Favicon.FaviconManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings.OldBookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings.OldIntentInfo;
import jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings.OldSpeedDialInfo;
import jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings.OldThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings.OldUrlPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings.OldUserAgentInfo;
import jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings.OldUserAgentPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings.OldUserScriptInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.ToastManager;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.json.Dson;
import jp.norletor.pigsty.json.convertor.Convertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * The class declares no fields. All state the helpers touch lives in App preferences, the SQLite
 * tables reached through the Table classes, or files under IOUtil directories.
 */
@SuppressWarnings("all")
public class Util {
	/**
	 * Writes a debug-level entry tagged with the app name, so every call site shares one log tag.
	 */
	public static void Log(String message) {
		Log.d(App.getAppName(), message);
	}
	
	/**
	 * Logs at error level under the app-name tag with the fixed text "Error", and attaches the
	 * exception so its stack trace is printed.
	 */
	public static void LogError(Exception ex) {
		Log.e(App.getAppName(), "Error", ex);
	}

	/**
	 * Keeps the low 24 RGB bits and replaces the top byte. For example, color 0x80FF8040 with
	 * alpha 0xFF gives 0xFFFF8040. Alpha is shifted as given without masking, so callers should
	 * pass 0 to 255.
	 */
	public static int changeColorAlpha(int color, int alpha) {
		int cr = (color >> 16) & 0xFF;
		int cg = (color >> 8) & 0xFF;
		int cb = (color) & 0xFF;
		return (alpha << 24) | (cr << 16) | (cg << 8) | cb;
	}

	/**
	 * A null varargs array yields an empty string. A null element is passed to
	 * StringBuilder.append, which writes the text "null" for it.
	 */
	public static String concat(String... values) {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for(String s : values) {
				sb.append(s);
			}
		}
		return sb.toString();
	}

	public static int convertBooleanToInt(boolean is) {
		return is ? 1 : 0;
	}

	/**
	 * Only exactly 1 maps to true, so 2 or -1 read as false. This mirrors convertBooleanToInt,
	 * which only ever writes 0 or 1.
	 */
	public static boolean convertIntToBoolean(int i) {
		return 1 == i;
	}

	/**
	 * Hands the whole job to ThreadUtil.run because it may fetch an icon over the network. The
	 * icon is built first, and a failure there only logs and leaves the default resource icon. The
	 * launcher broadcast is then sent in its own try, so a shortcut is still requested without a
	 * favicon.
	 */
	public static void createShortCut(String title, String url) {
		ThreadUtil.run(new Runnable() {
			@Override
			public void run() {
				Bitmap favicon = null;
				try {
					// Tries the cached favicon for this URL first. A cached bitmap is owned by the
					// cache, which is why isCache keeps it from being recycled below.
					favicon = FaviconManager.get(FaviconManager.createCacheKey(url));
					boolean isCache = true;
					if (favicon == null) {
						// On a cache miss, the icon URL is rebuilt from only the scheme and
						// authority plus "/favicon.ico", so any path or query of the page is
						// dropped.
						Uri uri = Uri.parse(url);
						String rootUrl = uri.getScheme() + "://" + uri.getAuthority() + "/favicon.ico";
						favicon = ImageUtil.readIcoFromUrl(rootUrl);
						isCache = false;
					}
					if (favicon != null) {
						// The final icon is scaled to 48 dp, converted to pixels for the current
						// screen density.
						int size = UIUtil.convertDpPx(48);
						Bitmap scBitmap = ImageUtil.readBitmapResource( R.drawable.ic_shortcut2);
						Bitmap baseBitmap = Bitmap.createBitmap(scBitmap.getWidth(), scBitmap.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(baseBitmap);
						// The favicon slot is 40% of the frame width, rounded up, then centred
						// horizontally and placed 66% down the free space. For a 100 px frame:
						// fwidth = 40, fleft = (60 * 0.5) = 30, ftop = (int)(60 * 0.66) = 39. ftop
						// is also computed from the width, so the slot sits as if the frame were
						// square.
						int fwidth = (int)Math.ceil(((double)scBitmap.getWidth() * 0.4));
						int fleft = (int)((double)(scBitmap.getWidth() - fwidth) * 0.5);
						int ftop = (int)((double)(scBitmap.getWidth() - fwidth) * 0.66);
						// The favicon is drawn into the slot first and the frame bitmap after it,
						// so the frame is painted over the favicon's edges.
						canvas.drawBitmap(favicon, new Rect(0, 0, favicon.getWidth(), favicon.getHeight()), new Rect(fleft, ftop, fleft + fwidth, ftop + fwidth), null);
						canvas.drawBitmap(scBitmap, 0, 0, null);
						// Bitmaps are recycled as soon as they are composed. A freshly downloaded
						// favicon is freed, but a cached one is left alone.
						scBitmap.recycle();
						if (!isCache) {
							favicon.recycle();
						}
						// The thumbnail call may hand back the same object it was given. The
						// identity check keeps the composed bitmap alive when it is itself the
						// result, and frees it only when a new scaled copy was made.
						favicon = ImageUtil.getThumbnauilBitmap(baseBitmap, size, true);
						if (System.identityHashCode(favicon) != System.identityHashCode(baseBitmap)) {
							baseBitmap.recycle();
						}
					}
				} catch (Exception ex) {
					LogError(ex);
				}
				try {
					// The shortcut targets the browser activity explicitly with a VIEW action on
					// the page URL. The "shortcut" extra set to 1 marks the launch as coming from
					// a home-screen icon.
					Intent shortcutIntent = new Intent();
					shortcutIntent.setData(Uri.parse(url));
					shortcutIntent.setClassName("jp.norletor.pigsty.HabitBrowser", "jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity");
					shortcutIntent.setAction("android.intent.action.VIEW");
					shortcutIntent.addCategory("android.intent.category.DEFAULT");
					shortcutIntent.putExtra("shortcut", 1);
					// The application id extra is hash(title + url), so two shortcuts with the
					// same title and URL share an id.
					shortcutIntent.putExtra("com.android.browser.application_id", hash(title + url));

					Intent broadcastIntent = new Intent();
					broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
					broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
					// favicon is still null when every icon step failed or returned nothing, and
					// then the bundled shortcut drawable is used as an icon resource.
					if (favicon == null) {
						Parcelable iconResource = Intent.ShortcutIconResource.fromContext(App.getContext(),
								R.drawable.ic_shortcut);
						broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
					} else {
						broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, favicon);
					}
					// Uses the launcher's INSTALL_SHORTCUT broadcast. The "duplicate" extra set to
					// true lets the same shortcut be added more than once.
					broadcastIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					broadcastIntent.putExtra("duplicate", true);
					App.getContext().sendBroadcast(broadcastIntent);
				} catch (Exception ex) {
					Log.d(App.getAppName(), "createShortCut", ex);
				}
			}
		});
	}

	/**
	 * Starts an export. The remembered folder is reused only when it still exists as a directory.
	 * A blank, missing or non-directory path, or an error while checking it, makes null the
	 * dialog's starting folder.
	 */
	public static void exportSettings(Activity activity) {
		String folder = App.getPreferenceString("system_export_settings_folder", "");
		if (!Is.isBlank(folder)) {
			try {
				File dir = new File(folder);
				if (!dir.exists() || !dir.isDirectory()) {
					folder = null;
				}
			} catch (Exception ex) {
			}
		} else {
			folder = null;
		}
		FileChooseDialog dialog = new FileChooseDialog(activity);
		// The chooser is put in directory mode, because the export writes a new file into the
		// chosen folder.
		dialog.setSelectDirectory(true);
		dialog.show(folder, null, new FileChooseDialog.OnSelectListener() {
			@Override
			public void OnSelect(File file) {
				// The chosen path is saved under the same key importSettings reads, so both
				// pickers open where the last export or import happened.
				App.setPreferenceString("system_export_settings_folder", file.getPath());
				exportSettingsSelectTarget(activity, file);
			}

			@Override
			public void OnCancel() {
			}
		});
	}

	/**
	 * Writes one backup file into dir. check uses the dialog's index order: 0 general settings, 1
	 * bookmarks, 2 speed dial, 3 URL patterns, 4 setting patterns, 5 user scripts, 6 user agents,
	 * 7 user agent patterns, 8 themes, 9 gestures, 10 archive, 11 history. Slots 0 to 9 go into
	 * one JSON map. Archive rows also go into it, but the archive files, the history and the speed
	 * dial background image are appended afterwards as Base64 sections. Each table has its own
	 * try, so one failing table is logged and the others are still written.
	 */
	private static void exportSettings(File dir, boolean[] check) {
		Map<String, Object> map = new HashMap<>();
		// The "new_habit" key marks the new format. importSettings falls back to importOldSettings
		// when this key is absent.
		map.put("new_habit", "1");
		// Adds a colon-separated device summary from getDeviceInfo. The import code shown here
		// never reads it.
		map.put("info", getDeviceInfo());

		if (check[0]) {
			try {
				Map<String, String> prefStringMap = new HashMap<>();
				Map<String, Integer> prefIntMap = new HashMap<>();
				Map<String, Long> prefLongMap = new HashMap<>();
				Map<String, Float> prefFloatMap = new HashMap<>();
				Map<String, Boolean> prefBooleanMap = new HashMap<>();
				Map<String, Set<String>> prefStringSetMap = new HashMap<>();
				// Preferences are split into one map per value type because the JSON loses the
				// Java type. Import reads each map back with its own element type, so an int
				// setting returns through putInt and not as a long or string. Null values are
				// dropped.
				for(Map.Entry<String, ?> entry : App.getSharedPreferences().getAll().entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					if (value != null) {
						if (value instanceof String) {
							prefStringMap.put(key, (String)value);
						} else if (value instanceof Integer) {
							prefIntMap.put(key, (Integer)value);
						} else if (value instanceof Long) {
							prefLongMap.put(key, (Long)value);
						} else if (value instanceof Float) {
							prefFloatMap.put(key, (Float)value);
						} else if (value instanceof Boolean) {
							prefBooleanMap.put(key, (Boolean)value);
						} else if (value instanceof Set) {
							// SharedPreferences stores only string sets, so the unchecked cast to
							// Set<String> matches what getAll can return.
							prefStringSetMap.put(key, (Set<String>)value);
						}
					}
				}
				map.put("new_preferenceStringMap", prefStringMap);
				map.put("new_preferenceIntegerMap", prefIntMap);
				map.put("new_preferenceLongMap", prefLongMap);
				map.put("new_preferenceFloatMap", prefFloatMap);
				map.put("new_preferenceBooleanMap", prefBooleanMap);
				map.put("new_preferenceStringSetMap", prefStringSetMap);
			} catch (Exception ex) {
				LogError(ex);
			}
			try {
				map.put("new_actiontoolbar", TableActionToolbar.selectAll());
			} catch (Exception ex) {
				LogError(ex);
			}
			try {
				map.put("new_intentinfo", TableIntent.selectAll());
			} catch (Exception ex) {
				LogError(ex);
			}
			try {
				map.put("new_adblock", TableAdBlock.selectAll());
			} catch (Exception ex) {
				LogError(ex);
			}
			try {
				List<SearchEngineInfo> list = TableSearchEngine.selectAll();
				map.put("new_searchengine", list);
				// Custom search-engine icons are stored as Base64 strings keyed by the engine's
				// current id. Import matches these keys against each row's old id before it is
				// reinserted under a new one.
				Map<Long, String> fileMap = new HashMap<>();
				for(SearchEngineInfo info : list) {
					if (info.isCustomIcon()) {
						File file = SearchEngineManager.getFaviconFile(info.getId());
						if (file.exists()) {
							BufferedInputStream bis = null;
							try {
								bis = new BufferedInputStream(new FileInputStream(file));
								// NO_WRAP and NO_PADDING keep each encoded icon as a single
								// unbroken string value inside the JSON line.
								fileMap.put(info.getId(), Base64.encodeToString(IOUtil.readByte(bis), Base64.NO_PADDING | Base64.NO_WRAP));
							} catch (Exception ex) {
								LogError(ex);
							} finally {
								IOUtil.close(bis);
							}
						}
					}
				}
				map.put("new_searchengine_favicon", fileMap);
				// The selected engine is saved as "name_url" and not as its id, because ids change
				// when rows are reinserted on import. Import looks the selection up again by this
				// key.
				SearchEngineInfo info = TableSearchEngine.select(App.getPreferenceLong("conf_general_search_provider_select", 0));
				if (info != null) {
					map.put("new_searchengine_select_key", info.getName() + "_" + info.getUrl());
				}
			} catch (Exception ex) {
				LogError(ex);
			}
		}

		if (check[1]) {
			try {
				map.put("new_bookmark", TableBookmark.selectAll());
			} catch (Exception ex) {
				LogError(ex);
			}
		}

		if (check[2]) {
			try {
				List<SpeedDialInfo> list = TableSpeedDial.selectList();
				map.put("new_speeddial", list);
				Map<Long, String> fileMap = new HashMap<>();
				for(SpeedDialInfo info : list) {
					if (info.isCustomIcon()) {
						// Speed dial custom icons are read from the "speeddialcustom" directory,
						// one file per entry named by its id. They are exported like the
						// search-engine icons, keyed by that id.
						File file = new File(IOUtil.getDirectory("speeddialcustom"), String.valueOf(info.getId()));
						if (file.exists()) {
							BufferedInputStream bis = null;
							try {
								bis = new BufferedInputStream(new FileInputStream(file));
								fileMap.put(info.getId(), Base64.encodeToString(IOUtil.readByte(bis), Base64.NO_PADDING | Base64.NO_WRAP));
							} catch (Exception ex) {
								LogError(ex);
							} finally {
								IOUtil.close(bis);
							}
						}
					}
				}
				map.put("new_speeddial_favicon", fileMap);
			} catch (Exception ex) {
				LogError(ex);
			}
		}

		if (check[3]) {
			try {
				map.put("new_urlpattern", TableUrlPattern.selectAll());
			} catch (Exception ex) {
				LogError(ex);
			}
		}

		if (check[4]) {
			try {
				map.put("new_settingpattern", TableSettingPattern.selectAll());
			} catch (Exception ex) {
				LogError(ex);
			}
		}

		if (check[5]) {
			try {
				map.put("new_userscript", TableUserScript.selectAll());
			} catch (Exception ex) {
				LogError(ex);
			}
		}

		if (check[6]) {
			try {
				map.put("new_useragent", TableUserAgent.selectAll());
			} catch (Exception ex) {
				LogError(ex);
			}
		}

		if (check[7]) {
			try {
				map.put("new_useragentpattern", TableUserAgentPattern.selectList());
			} catch (Exception ex) {
				LogError(ex);
			}
		}

		if (check[8]) {
			try {
				map.put("new_theme", TableTheme.selectAll());
			} catch (Exception ex) {
				LogError(ex);
			}
		}

		if (check[9]) {
			try {
				map.put("new_gesture", TableGesture.selectAll());
			} catch (Exception ex) {
				LogError(ex);
			}
			try {
				// The gesture library file is stored as one Base64 string next to the gesture
				// rows. GestureManager needs both to stay matched by id.
				map.put("new_gesture_file", Base64.encodeToString(GestureManager.readGestureFile(), Base64.NO_PADDING | Base64.NO_WRAP));
			} catch (Exception ex) {
				LogError(ex);
			}
			try {
				map.put("new_simple_gesture", TableGestureSimple.selectAll());
			} catch (Exception ex) {
				LogError(ex);
			}
		}

		if (check[10]) {
			try {
				// Only the archive rows go into the JSON. The archived files themselves follow as
				// the "archive" section. A failure here is swallowed without logging.
				map.put("new_archive", TableArchive.selectAll());
			} catch (Exception ex) {
			}
		}

		// The name carries a "yyyy_MM_dd HH_mm_ss" timestamp, so repeated exports never overwrite
		// each other.
		File file = new File(dir, "new_habit_backup_" + new SimpleDateFormat("yyyy_MM_dd HH_mm_ss").format(new Date()) + ".habit");
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// The whole map is written as JSON in UTF-8 through the stream. importSettings reads
			// this back with a single readLine, so the JSON must stay on one line.
			Dson.encodes(map, bos, "UTF-8");
			map.clear();
		} catch (Exception ex) {
			LogError(ex);
		} finally {
			IOUtil.close(bos);
		}
		// Binary sections follow the JSON line: a key line, then the Base64 data, separated by CRLF
		boolean isOutputFile = false;
		boolean isInitOutputFile = true;
		if (check[10]) {
			File archiveDir = IOUtil.getDirectory("archive");
			// The archive directory is zipped into its parent folder, appended as Base64, and the
			// zip is deleted afterwards, even if encoding failed.
			File zipFile = new File(archiveDir.getParentFile(), "archive.zip");
			ZipUtil.compress(archiveDir, zipFile);

			try {
				// Reopens the backup in append mode (second argument true), so sections land after
				// the JSON already written and closed above.
				bos = new BufferedOutputStream(new FileOutputStream(file, true));
				if (isOutputFile || isInitOutputFile) {
					bos.write('\r');
					bos.write('\n');
					isInitOutputFile = false;
				}
				// The key depends on the running SDK level. Import looks only for the key matching
				// its own SDK, so archives exported on SDK 19 or newer restore only on SDK 19 or
				// newer, and older ones likewise.
				bos.write((App.BUILD_VERSION >= 19 ? "archive4.4" : "archive").getBytes("UTF-8"));
				bos.write('\r');
				bos.write('\n');
				{
					// These encode options must stay identical to the decode options
					// importSettings uses for the same section, or the section cannot be read
					// back.
					Base64Args args = new Base64Args();
					args.setInputFile(zipFile);
					args.setOutput(bos);
					args.setFill(true);
					args.setMime(false);
					args.setUrlsafe(false);
					Base64Util.encode(args);
				}
				isOutputFile = true;
			} catch (Exception ex) {
				LogError(ex);
			} finally {
				IOUtil.close(bos);
			}
			zipFile.delete();
		}
		if (check[11]) {
			BufferedWriter bw = null;
			Cursor cursor = null;
			try {
				// History is staged in a temp text file as one JSON object per row, joined by
				// CRLF. Import decodes the section and reads it back line by line into HistoryInfo
				// rows.
				File textFile = new File(IOUtil.getDirectory("temp"), "history.txt");
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(textFile), "UTF-8"));
				cursor = TableHistory.getCursor();
				// With no history rows, no section is written. Only the empty temp file is
				// deleted.
				if (cursor.moveToFirst()) {
					boolean first = true;
					do {
						if (!first) {
							bw.write("\r\n");
						} else {
							first = false;
						}
						String json = Dson.encodes(TableHistory.getHistoryInfo(cursor));
						bw.write(json);
					} while (cursor.moveToNext());
					// The cursor and writer are closed before the text file is Base64-encoded, so
					// the whole file is flushed to disk first.
					SQLiteProvider.closeCursor(cursor);
					bw.flush();
					bw.close();

					bos = new BufferedOutputStream(new FileOutputStream(file, true));
					if (isOutputFile || isInitOutputFile) {
						bos.write('\r');
						bos.write('\n');
						isInitOutputFile = false;
					}
					bos.write("history".getBytes("UTF-8"));
					bos.write('\r');
					bos.write('\n');
					{
						Base64Args args = new Base64Args();
						args.setInputFile(textFile);
						args.setOutput(bos);
						args.setFill(true);
						args.setMime(false);
						args.setUrlsafe(false);
						Base64Util.encode(args);
					}
					isOutputFile = true;
				}
				textFile.delete();
			} catch (Exception ex) {
			} finally {
				if (cursor != null) {
					SQLiteProvider.closeCursor(cursor);
				}
				IOUtil.close(bw);
				IOUtil.close(bos);
			}
		}
		if (check[0]) {
			try {
				// The speed dial background image belongs to the general settings slot, and it is
				// written only when the image file exists.
				File backgroundImageFile = new File(IOUtil.getDirectory("speeddialbackground"), "backgroundimage");
				if (backgroundImageFile.exists()) {
					bos = new BufferedOutputStream(new FileOutputStream(file, true));
					// This is the last section written, so the flags are not updated after it.
					if (isOutputFile || isInitOutputFile) {
						bos.write('\r');
						bos.write('\n');
					}
					bos.write("speeddialbackground".getBytes("UTF-8"));
					bos.write('\r');
					bos.write('\n');
					{
						Base64Args args = new Base64Args();
						args.setInputFile(backgroundImageFile);
						args.setOutput(bos);
						args.setFill(true);
						args.setMime(false);
						args.setUrlsafe(false);
						Base64Util.encode(args);
					}
				}
			} catch (Exception ex) {
			} finally {
				IOUtil.close(bos);
			}
		}
	}
	/**
	 * Shows the twelve-item choice dialog for export. Every item starts checked except the last
	 * one, history. The list listener writes straight into check, and the OK handler passes that
	 * same array to the worker thread, so the final state of the boxes is what gets exported.
	 */
	private static void exportSettingsSelectTarget(final Activity activity, final File file) {
		final boolean[] check = new boolean[] { true, true, true, true, true, true, true, true, true, true, true, false };
		// The label order must match the index meaning used by exportSettings and importSettings.
		final String[] mes = new String[] { App.getStrings(R.string.conf_title),
				App.getStrings(R.string.other_bookmark),
				App.getStrings(R.string.conf_operation_newtab_speeddial),
				App.getStrings(R.string.urlpatternlist_title),
				App.getStrings(R.string.conf_advanced_setting_pattern),
				App.getStrings(R.string.dialog_userscript_title),
				App.getStrings(R.string.ua_edit_dialog_ua),
				App.getStrings(R.string.conf_pageuseragent_title),
				App.getStrings(R.string.conf_other_theme),
				App.getStrings(R.string.conf_gesture),
				App.getStrings(R.string.conf_readitlater),
				App.getStrings(R.string.conf_operation_newtab_history) };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setTitle(App.getStrings(R.string.setting_export_question));
		builder.setMultiChoiceItems(mes, check, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				check[which] = isChecked;
			}
		});
		builder.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With all boxes cleared, OK does nothing, and no file or progress dialog is
				// created.
				boolean isExport = false;
				for(boolean is : check) {
					if (is) {
						isExport = true;
						break;
					}
				}
				if (isExport) {
					final ProgressDialog pdialog = new ProgressDialog(activity);
					pdialog.setMessage(App.getStrings(R.string.setting_export_progress));
					pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdialog.setCancelable(false);
					pdialog.show();
					// The export runs on a plain new thread, so file and database work stays off
					// the main thread. The finish step is posted back to the main handler, because
					// dismissing dialogs and showing toasts need the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							exportSettings(file, check);
							App.getHandler().post(new Runnable() {
								@Override
								public void run() {
									// An exception from dismiss is swallowed so the completion
									// toast still appears.
									try {
										pdialog.dismiss();
									} catch (Exception ex) {
									}
									ToastManager.show(activity, App.getStrings(R.string.setting_export_complete));
								}
							});
						}
					}).start();
				}
			}
		});
		builder.setNegativeButton(App.getStrings(R.string.dialog_exit_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show().setCanceledOnTouchOutside(true);
	}

	/**
	 * Returns the non-blank text of each primary-clip item. Items whose text is null or cannot be
	 * read throw inside the inner try and are skipped. The result is null, never an empty list,
	 * when there is no clip, no usable text, or any outer error.
	 */
	public static List<String> getClipBoard() {
		List<String> res = null;
		try {
			ClipboardManager manager = (ClipboardManager)App.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			if (manager.hasPrimaryClip()) {
				res = new ArrayList<String>();
				ClipData data = manager.getPrimaryClip();
				int count = data.getItemCount();
				for(int i = 0;i < count;i++) {
					try {
						ClipData.Item item = data.getItemAt(i);
						String text = item.getText().toString();
						if (!Is.isBlank(text)) {
							res.add(text);
						}
					} catch (Exception ex) {
					}
				}
				if (res.size() == 0) {
					res = null;
				}
			}
		} catch (Exception error) {
			res = null;
		}
		return res;
	}

	public static int getColorAlpha(int color) {
		// The unsigned shift keeps the top byte positive. For example, 0x80FF0000 gives 128, where
		// a signed >> would give -128.
		return color >>> 24;
	}

	/**
	 * Builds "appName:vVersion:model:device:release" from App and android.os.Build, which
	 * exportSettings stores under "info".
	 */
	private static String getDeviceInfo() {
		return "" + String.format("%s:v%s:%s:%s:%s", App.getAppName(), App.getAppVersion(), Build.MODEL, Build.DEVICE, Build.VERSION.RELEASE);
	}

	/**
	 * Null or empty input returns "1". Any other string returns its String.hashCode in hex, for
	 * example "a" (hash 97) gives "61". Different strings can share a hash, so the value is not
	 * unique.
	 */
	public static String hash(String value) {
		return (value == null || value.length() == 0 ? "1" : Integer.toHexString(value.hashCode()));
	}
	
	/**
	 * Imports the old backup format, used when the JSON lacks "new_habit". It reads the old keys:
	 * "SharedPreferences", "IntentAction", "Bookmark", "HomeLink", "IntentInfo", "UserScript",
	 * "UserAgent", "UserAgentPattern" and "Theme". Each present and selected part first clears its
	 * table, then inserts rows converted from the Old*Info models. Slots 4, 9, 10 and 11 have no
	 * old-format handling here.
	 */
	@SuppressWarnings("deprecation")
	private static void importOldSettings(final Map<String, Object> map, boolean[] check) {
		if (check[0] && map.containsKey("SharedPreferences")) {
			SharedPreferences.Editor editor = null;
			try {
				editor = App.getSharedPreferences().edit();
				// All existing preferences are cleared before the old ones are written. The editor
				// is applied in the finally block, so whatever was put before an error is still
				// saved.
				editor.clear();
				final Map<String, Object> pref = (Map<String, Object>)map.get("SharedPreferences");
				for(String k : pref.keySet()) {
					Object v = pref.get(k);
					// These three keys are always written as long, parsed from the value's string
					// form. A non-numeric value becomes 0 through parseLong. Other values keep
					// Integer or Boolean when they have that type, and anything else is stored as
					// its string.
					if ("conf_operation_save_bookmarkfolder_id".equals(k) || "conf_general_useragent".equals(k) || "conf_theme_select_id".equalsIgnoreCase(k)) {
						editor.putLong(k, parseLong(v.toString()));
					} else if (v instanceof Integer) {
						editor.putInt(k, (Integer)v);
					} else if (v instanceof Boolean) {
						editor.putBoolean(k, (Boolean)v);
					} else {
						editor.putString(k, v.toString());
					}
				}
				// Four init flags are reset to false after the old preferences are copied in.
				editor.putBoolean("conf_theme_initdata", false);
				editor.putBoolean("system_actiontoolbarmanager_init", false);
				editor.putBoolean("system_urlpattern_manager_init", false);
				editor.putBoolean("system_useragentmanager_init", false);
				TableActionToolbar.deleteAll();
				SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableActionToolbar.getUri(), new SQLiteProvider.OnTransactionListener() {
					@Override
					public void onError(Exception ex) {
					}

					@Override
					public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
						// The old format kept six toolbar buttons as numbered preferences,
						// ConfToolbarTap1 to ConfToolbarHSwipe6. Each button becomes one
						// ActionToolbarInfo row with sort 1 to 6. A missing key, or a value that
						// does not parse, falls back to action 0.
						for(int i = 1;i <= 6;i++) {
							ActionToolbarInfo info = new ActionToolbarInfo();
							String tap = (pref.containsKey("ConfToolbarTap" + i) ? pref.get("ConfToolbarTap" + i).toString() : "0");
							String longTap = (pref.containsKey("ConfToolbarLongpress" + i) ? pref.get("ConfToolbarLongpress" + i).toString() : "0");
							String vSwipe = (pref.containsKey("ConfToolbarVSwipe" + i) ? pref.get("ConfToolbarVSwipe" + i).toString() : "0");
							String s = (pref.containsKey("ConfToolbarHSwipe" + i) ? pref.get("ConfToolbarHSwipe" + i).toString() : "0");
							info.setTap(parseInt(tap));
							info.setLongTap(parseInt(longTap));
							info.setVswipe(parseInt(vSwipe));
							info.setHswipe(parseInt(s));
							info.setSort(i);
							db.insert(TableActionToolbar.createContentValues(info));
						}
					}
				});
				// Old intent actions are restored only inside the preferences branch, so they need
				// check[0]. Their icons are removed before the old rows are inserted.
				if (map.containsKey("IntentAction")) {
					TableIntent.deleteAll();
					IntentManager.removeAllIcon();
					try {
						@SuppressWarnings("unchecked")
						final ArrayList<OldIntentInfo> list = (ArrayList<OldIntentInfo>)Convertor.convert(null, map.get("IntentAction"), ArrayList.class, OldIntentInfo.class);
						if (list != null) {
							SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableIntent.getUri(), new SQLiteProvider.OnTransactionListener() {
								@Override
								public void onError(Exception ex) {
								}

								@Override
								public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
									for(OldIntentInfo i : list) {
										IntentInfo info = new IntentInfo();
										info.setIntent(i.getIntent());
										info.setKind(i.getKind());
										info.setName(i.getName());
										info.setId(i.getId());
										db.insert(TableIntent.createContentValues(info));
									}
								}
							});
						}
					} catch (Exception ex) {
						Util.LogError(ex);
					}
				}
			} catch (Exception ex) {
				Util.LogError(ex);
			} finally {
				if (editor != null) {
					try {
						editor.apply();
					} catch (Exception ex) {
						Util.LogError(ex);
					}
				}
			}
		}		
		if (check[1] && map.containsKey("Bookmark")) {
			TableBookmark.deleteAll();
			try {
				final ArrayList<OldBookmarkInfo> list = (ArrayList<OldBookmarkInfo>)Convertor.convert(null, map.get("Bookmark"), ArrayList.class, OldBookmarkInfo.class);
				if (list != null) {
					SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableBookmark.getUri(), new SQLiteProvider.OnTransactionListener() {
						@Override
						public void onError(Exception ex) {
						}

						@Override
						public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
							// Bookmarks get sort numbers 1, 2, 3 and so on in file order. All
							// share one last-date timestamp taken when the transaction starts. Ids
							// and parent ids are kept, so the folder tree survives.
							int i = 1;
							long date = System.currentTimeMillis();
							for(OldBookmarkInfo oldInfo : list) {
								BookmarkInfo info = new BookmarkInfo();
								info.setId(oldInfo.getId());
								info.setParentId(oldInfo.getParentId());
								info.setUrl(oldInfo.getUrl());
								info.setTitle(oldInfo.getTitle());
								info.setDirectory(oldInfo.isDirectory());
								info.setSort(i++);
								info.setLastDate(date);
								db.insert(TableBookmark.createContentValues(info));
							}
						}
					});
				}
			} catch (Exception ex) {
				LogError(ex);
			}
		}
		if (check[2] && map.containsKey("HomeLink")) {
			TableSpeedDial.deleteAll();
			try {
				final ArrayList<OldSpeedDialInfo> list = (ArrayList<OldSpeedDialInfo>)Convertor.convert(null, map.get("HomeLink"), ArrayList.class, OldSpeedDialInfo.class);
				if (list != null) {
					SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableSpeedDial.getUri(), new SQLiteProvider.OnTransactionListener() {
						@Override
						public void onError(Exception ex) {
						}

						@Override
						public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
							int i = 1;
							for(OldSpeedDialInfo old : list) {
								// The "##ADDBUTTONURL##" row is the add-button placeholder. Old
								// ones are skipped and a single new one is inserted after the loop
								// with sort Integer.MAX_VALUE, so it orders after every real
								// entry. Each real entry's file name is hash(url).
								if (!"##ADDBUTTONURL##".equalsIgnoreCase(old.getUrl())) {
									SpeedDialInfo info = new SpeedDialInfo();
									info.setUrl(old.getUrl());
									info.setTitle(old.getTitle());
									info.setFileName(hash(old.getUrl()));
									info.setSort(i++);
									db.insert(TableSpeedDial.createContentValues(info));
								}
							}
							SpeedDialInfo info = new SpeedDialInfo();
							info.setUrl("##ADDBUTTONURL##");
							info.setSort(Integer.MAX_VALUE);
							db.insert(TableSpeedDial.createContentValues(info));
						}
					});
				}
			} catch (Exception ex) {
				LogError(ex);
			}
		}
		// In the old format the "IntentInfo" key holds URL patterns. The old intent name goes to
		// the class name, the old package name to the package, and the old app name to the new
		// intentName field.
		if (check[3] && map.containsKey("IntentInfo")) {
			TableUrlPattern.deleteAll();
			try {
				final ArrayList<OldUrlPatternInfo> list = (ArrayList<OldUrlPatternInfo>)Convertor.convert(null, map.get("IntentInfo"), ArrayList.class, OldUrlPatternInfo.class);
				if (list != null) {
					SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableUrlPattern.getUri(), new SQLiteProvider.OnTransactionListener() {
						@Override
						public void onError(Exception ex) {
						}

						@Override
						public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
							int sort = 1;
							for(OldUrlPatternInfo old : list) {
								UrlPatternInfo info = new UrlPatternInfo();
								info.setPatternSrc(old.getSrc());
								info.setClassName(old.getIntentName());
								info.setPackageName(old.getIntentPackageName());
								info.setEnable(old.isEnable());
								info.setIntentName(old.getAppName());
								info.setSort(sort++);
								db.insert(TableUrlPattern.createContentValues(info));
							}
						}
					});
				}
			} catch (Exception ex) {
				LogError(ex);
			}
		}
		if (check[5] && map.containsKey("UserScript")) {
			TableUserScript.deleteAll();
			TableUserScriptUrl.deleteAll();
			try {
				final ArrayList<OldUserScriptInfo> list = (ArrayList<OldUserScriptInfo>)Convertor.convert(null, map.get("UserScript"), ArrayList.class, OldUserScriptInfo.class);
				if (list != null) {
					final List<UserScriptUrlInfo> scriptList = new ArrayList<>();
					SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableUserScript.getUri(), new SQLiteProvider.OnTransactionListener() {
						@Override
						public void onError(Exception ex) {
						}

						@Override
						public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
							int sort = 1;
							for(OldUserScriptInfo old : list) {
								// Each script's source is parsed again to rebuild its info and URL
								// list. The URL rows need the script id returned by the insert, so
								// they are gathered here and written in a second transaction after
								// every script exists.
								UserScriptManager.ScriptInfo scriptInfo = UserScriptManager.parse(old.getScript());
								UserScriptInfo info = scriptInfo.info;
								info.setEnbale(old.isEnable());
								info.setSort(sort++);
								long id = db.insert(TableUserScript.createContentValues(info));
								if (scriptInfo.urlList != null) {
									for(UserScriptUrlInfo url : scriptInfo.urlList) {
										url.setScriptId(id);
									}
									scriptList.addAll(scriptInfo.urlList);
								}
							}
						}
					});
					SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableUserScriptUrl.getUri(), new SQLiteProvider.OnTransactionListener() {
						@Override
						public void onError(Exception ex) {
						}

						@Override
						public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
							for(UserScriptUrlInfo url : scriptList) {
								db.insert(TableUserScriptUrl.createContentValues(url));
							}
						}
					});
				}
			} catch (Exception ex) {
				LogError(ex);
			}
		}
		if (check[6] && map.containsKey("UserAgent")) {
			TableUserAgent.deleteAll();
			try {
				final ArrayList<OldUserAgentInfo> list = (ArrayList<OldUserAgentInfo>)Convertor.convert(null, map.get("UserAgent"), ArrayList.class, OldUserAgentInfo.class);
				if (list != null) {
					SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableUserAgent.getUri(), new SQLiteProvider.OnTransactionListener() {
						@Override
						public void onError(Exception ex) {
						}

						@Override
						public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
							int sort = 1;
							for(OldUserAgentInfo old : list) {
								UserAgentInfo info = new UserAgentInfo();
								info.setId(old.getId());
								info.setName(old.getName());
								info.setUserAgent(old.getUa());
								info.setSort(sort++);
								db.insert(TableUserAgent.createContentValues(info));
							}
						}
					});
				}
			} catch (Exception ex) {
				LogError(ex);
			}
		}
		if (check[7] && map.containsKey("UserAgentPattern")) {
			TableUserAgentPattern.deleteAll();
			try {
				final ArrayList<OldUserAgentPatternInfo> list = (ArrayList<OldUserAgentPatternInfo>)Convertor.convert(null, map.get("UserAgentPattern"), ArrayList.class, OldUserAgentPatternInfo.class);
				if (list != null) {
					SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableUserAgentPattern.getUri(), new SQLiteProvider.OnTransactionListener() {
						@Override
						public void onError(Exception ex) {
						}

						@Override
						public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
							int sort = 1;
							for(OldUserAgentPatternInfo old : list) {
								UserAgentPatternInfo info = new UserAgentPatternInfo();
								info.setUserAgentId(old.getUaId());
								info.setPatternSrc(old.getSrc());
								info.setEnable(old.isEnable());
								info.setSort(sort++);
								db.insert(TableUserAgentPattern.createContentValues(info));
							}
						}
					});
				}
			} catch (Exception ex) {
				LogError(ex);
			}
		}
		if (check[8] && map.containsKey("Theme")) {
			TableTheme.deleteAll();
			try {
				final ArrayList<OldThemeInfo> list = (ArrayList<OldThemeInfo>)Convertor.convert(null, map.get("Theme"), ArrayList.class, OldThemeInfo.class);
				if (list != null) {
					SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableTheme.getUri(), new SQLiteProvider.OnTransactionListener() {
						@Override
						public void onError(Exception ex) {
						}

						@Override
						public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
							int sort = 1;
							for(OldThemeInfo old : list) {
								// Old theme fields are copied directly. Every newer color is then
								// derived from the action bar colors (background, text, icon,
								// highlight) or set to a fixed constant. The same derivation is
								// applied again in importSettings for new-format themes with too
								// few fields.
								ThemeInfo theme = new ThemeInfo();
								theme.setApplyAppIcon(old.isApplyAppIcon());
								theme.setApplyScrollbar(old.isApplyScrollbar());
								theme.setApplyMenuIcon(old.isApplyMenuIcon());
								theme.setName(old.getThemeName());
								theme.setActionbarBackground(old.getToolbarBackground());
								theme.setActionbarHighlight(old.getToolbarHightlight());
								theme.setActionbarIcon(old.getToolbarIcon());
								theme.setActionbarText(old.getToolbarForeground());
								theme.setTabtoolbarBackground(old.getTabtoolbarBackground());
								theme.setTabtoolbarText(old.getTabtoolbarForeground());
								theme.setTabtoolbarSelectBackground(old.getSelectTabtoolbarBackground());
								theme.setTabtoolbarSelectText(old.getSelectTabtoolbarForeground());
								theme.setQuickmenuBackground(old.getQuickmenuBackground());
								theme.setQuickmenuIcon(old.getQuickmenuIcon());
								theme.setProgressbarBackground(old.getProgressbarBackground());
								theme.setProgressbarForeground(old.getProgressbarForeground());
								theme.setSort(sort++);
								theme.setApplyAppIconActionToolbar(theme.isApplyAppIcon());
								theme.setTabtoolbarIcon(theme.getActionbarIcon());
								theme.setApplyAppIconTabToolbar(theme.isApplyAppIcon());
								theme.setTabListBackground(theme.getActionbarBackground());
								theme.setTabListForeground(theme.getActionbarText());
								theme.setTabListIcon(theme.getActionbarIcon());
								theme.setTabListHighlight(theme.getActionbarHighlight());
								theme.setTabListunSelect(0xffb0b0b0);
								theme.setApplyAppIconTabList(theme.isApplyAppIcon());
								theme.setAddressbarBackground(theme.getActionbarBackground());
								theme.setAddressbarHighlight(theme.getActionbarHighlight());
								theme.setAddressbarIcon(theme.getActionbarIcon());
								theme.setApplyAppIconAddressbar(theme.isApplyAppIcon());
								theme.setMenuBackground(theme.getActionbarBackground());
								theme.setMenuForeground(theme.getActionbarText());
								theme.setMenuIcon(theme.getActionbarIcon());
								theme.setMenuHighlight(theme.getActionbarHighlight());
								theme.setApplyAppIconMenu(theme.isApplyAppIcon());
								theme.setSpeeddialHeaderBackground(theme.getActionbarBackground());
								theme.setSpeeddialHeaderForeground(theme.getActionbarIcon());
								theme.setSpeeddialBackground(0xffffffff);
								theme.setSpeeddialItemBackground(0x33999999);
								theme.setSpeeddialItemHighlight(0x33999999);
								theme.setSpeeddialItemBorder(0x33406b7d);
								theme.setSpeeddialItemForeground(0xff000000);
								theme.setSpeeddialItemIcon(0xff000000);
								theme.setApplyAppIconSpeeddial(theme.isApplyAppIcon());
								theme.setApplyAppIconQuickmenu(theme.isApplyAppIcon());
								theme.setScrollbarBackground(theme.isApplyScrollbar() ? theme.getActionbarBackground() : Color.GRAY);
								theme.setMenuiconBackground(theme.isApplyMenuIcon() ? theme.getActionbarBackground() : 0xff999999);
								theme.setAllMenuiconPanelBackground(0xff000000);
								theme.setAllMenuiconPanelForeground(0xffffffff);
								theme.setAllMenuiconPanelBorder(0xff999999);
								theme.setAllMenuiconPanelIcon(theme.getActionbarIcon());
								theme.setAllMenuiconPanelHighlight(theme.getActionbarHighlight());
								db.insert(TableTheme.createContentValues(theme));
							}
						}
					});
				}
			} catch (Exception ex) {
				LogError(ex);
			}
		}
	}

	/**
	 * Starts an import. The remembered folder is checked as in exportSettings, and the picker
	 * opens in file mode with ".habit" as its extension argument. After a file is picked, the same
	 * twelve-item dialog appears with every box checked, history included. OK then runs
	 * importSettings(File, boolean[]) on a new thread.
	 */
	public static void importSettings(final Activity activity) {
		String folder = App.getPreferenceString("system_export_settings_folder", "");
		if (!Is.isBlank(folder)) {
			try {
				File dir = new File(folder);
				if (!dir.exists() || !dir.isDirectory()) {
					folder = null;
				}
			} catch (Exception ex) {
			}
		} else {
			folder = null;
		}
		FileChooseDialog dialog = new FileChooseDialog(activity);
		dialog.setSelectDirectory(false);
		dialog.show(folder, ".habit", new FileChooseDialog.OnSelectListener() {
			@Override
			public void OnSelect(final File file) {
				// Saves the path of the picked file itself, not its folder, under the key both
				// pickers read.
				App.setPreferenceString("system_export_settings_folder", file.getPath());
				final boolean[] check = new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true };
				String[] mes = new String[] { App.getStrings(R.string.conf_title),
						App.getStrings(R.string.other_bookmark),
						App.getStrings(R.string.conf_operation_newtab_speeddial),
						App.getStrings(R.string.urlpatternlist_title),
						App.getStrings(R.string.conf_advanced_setting_pattern),
						App.getStrings(R.string.dialog_userscript_title),
						App.getStrings(R.string.ua_edit_dialog_ua),
						App.getStrings(R.string.conf_pageuseragent_title),
						App.getStrings(R.string.conf_other_theme),
						App.getStrings(R.string.conf_gesture),
						App.getStrings(R.string.conf_readitlater),
						App.getStrings(R.string.conf_operation_newtab_history) };
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCancelable(true);
				builder.setTitle(App.getStrings(R.string.setting_import_question));
				builder.setMultiChoiceItems(mes, check, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						check[which] = isChecked;
					}
				});
				builder.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag only tests whether at least one box is checked. With none
						// checked, OK does nothing.
						boolean isExport = false;
						for(boolean is : check) {
							if (is) {
								isExport = true;
								break;
							}
						}
						if (isExport) {
							final ProgressDialog pdialog = new ProgressDialog(activity);
							pdialog.setMessage(App.getStrings(R.string.setting_import_progress));
							pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pdialog.setCancelable(false);
							pdialog.show();
							new Thread(new Runnable() {
								@Override
								public void run() {
									importSettings(file, check);
									App.getHandler().post(new Runnable() {
										@Override
										public void run() {
											try {
												pdialog.dismiss();
											} catch (Exception ex) {
											}
											ToastManager.show(activity, App.getStrings(R.string.setting_import_complete));
										}
									});
								}
							}).start();
						}
					}
				});
				builder.setNegativeButton(App.getStrings(R.string.dialog_exit_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show().setCanceledOnTouchOutside(true);
			}

			@Override
			public void OnCancel() {
			}
		});
	}

	/**
	 * Restores a backup file. First the JSON line is read, and the selected binary sections are
	 * copied to temp files keyed by their section key. Then the JSON is decoded and each checked
	 * slot is replaced table by table. Each table has its own try, so one failure is logged
	 * without stopping the rest. The temp_import directory is deleted in the finally block,
	 * whatever happened.
	 */
	private static void importSettings(File file, boolean[] check) {
		File tempDir = IOUtil.getDirectory("temp_import");
		try {
			String json = null;
			Map<String, File> fileMap = new HashMap<>();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				// The first line is always the JSON map, which exportSettings writes without line
				// breaks.
				json = br.readLine();
				// Sections are scanned only when a slot that uses them is selected: 0 for the
				// speed dial background, 10 for the archive, 11 for history.
				if (check[0] || check[10] || check[11]) {
					// Each section after the JSON line is a key line followed by one line of Base64 data
					while(true) {
						String key = br.readLine();
						if (key == null) {
							break;
						} else if (Is.isBlank(key)) {
							// A blank key line is renamed to the current time in milliseconds,
							// which matches none of the prefixes below, so the data line after it
							// is skipped.
							key = System.currentTimeMillis() + "";
						}
						boolean enable = false;
						// The prefix test accepts both "archive" and "archive4.4". The full key is
						// kept, so the archive step later picks the one matching the running SDK.
						if (key.startsWith("archive") && check[10]) {
							enable = true;
						} else if (key.startsWith("history") && check[11]) {
							enable = true;
						} else if (key.startsWith("speeddialbackground") && check[0]) {
							enable = true;
						}
						File temp = new File(tempDir, key);
						// The key becomes a file name inside tempDir. A key that would resolve
						// outside tempDir, such as one containing "../", is not written and its
						// data line is skipped.
						if (enable && !isInsideDirectory(tempDir, temp)) {
							enable = false;
						}
						if (enable) {
							BufferedWriter bw = null;
							try {
								bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), "UTF-8"));
								// Copies characters up to the first CR (13) and then reads one
								// more character, the LF. Each data line therefore ends at its
								// CRLF, and end of file also ends it.
								while(true) {
									int c = br.read();
									if (c > -1) {
										if (c == 13) {
											br.read();
											break;
										} else {
											bw.write(c);
										}
									} else {
										break;
									}									
								}
							} catch (Exception ex) {
								LogError(ex);
							} finally {
								IOUtil.close(bw);
							}
							fileMap.put(key, temp);
						} else {
							try {
								// Unselected or rejected sections are read through to their CRLF
								// without being stored, so the reader stays aligned on the next
								// key line.
								while(true) {
									int c = br.read();
									if (c > -1) {
										if (c == 13) {
											br.read();
											break;
										}
									} else {
										break;
									}									
								}
							} catch (Exception ex) {
								LogError(ex);
							}
						}
					}
				}
			} catch (Exception ex) {
				LogError(ex);
			} finally {
				IOUtil.close(br);
			}
			Map<String, Object> map = null;
			try {
				// A missing or undecodable JSON line leaves map null. Nothing is then imported,
				// and only the temp directory cleanup runs.
				map = (Map<String, Object>) Dson.decodes(json, Map.class);
			} catch (Exception ex) {
				LogError(ex);
			}
			if (map != null) {
				boolean isImportOld = false;
				if (!map.containsKey("new_habit")) {
					importOldSettings(map, check);
					isImportOld = true;
				}
				// The action toolbar icon directory is emptied on every decoded import, whichever
				// slots are selected.
				IOUtil.delete(IOUtil.getDirectory("actiontoolbaricon"));
				if (check[0]) {
					SharedPreferences.Editor editor = null;
					try {
						editor = App.getSharedPreferences().edit();
						// After an old-format import the preferences were already cleared and
						// rewritten there, so clearing is skipped and any new-format maps are
						// layered on top.
						if (!isImportOld) {
							editor.clear();
						}
					} catch (Exception ex) {
						LogError(ex);
					}
					try {
						if (map.containsKey("new_preferenceStringMap")) {
							Map<String, String> prefMap = (Map<String, String>) Convertor.convert(new Configration(), map.get("new_preferenceStringMap"), Map.class, String.class, String.class);
							for(Map.Entry<String, String> entry : prefMap.entrySet()) {
								String key = entry.getKey();
								String value = entry.getValue();
								// Blank string values are skipped and not stored, so those keys
								// stay unset after the clear.
								if (!Is.isBlank(key) && !Is.isBlank(value) && editor != null) {
									editor.putString(key, value);
								}
							}
						}
					} catch (Exception ex) {
						LogError(ex);
					}
					try {
						if (map.containsKey("new_preferenceIntegerMap")) {
							Map<String, Integer> prefMap = (Map<String, Integer>) Convertor.convert(new Configration(), map.get("new_preferenceIntegerMap"), Map.class, String.class, Integer.class);
							for(Map.Entry<String, Integer> entry : prefMap.entrySet()) {
								String key = entry.getKey();
								Integer value = entry.getValue();
								if (!Is.isBlank(key) && editor != null) {
									editor.putInt(key, value);
								}
							}
						}
					} catch (Exception ex) {
						LogError(ex);
					}
					try {
						if (map.containsKey("new_preferenceLongMap")) {
							Map<String, Long> prefMap = (Map<String, Long>) Convertor.convert(new Configration(), map.get("new_preferenceLongMap"), Map.class, String.class, Long.class);
							for(Map.Entry<String, Long> entry : prefMap.entrySet()) {
								String key = entry.getKey();
								Long value = entry.getValue();
								// The "conf_speeddial_icon" long preference is never restored, so
								// it keeps whatever value it had, or stays unset if the editor was
								// cleared.
								if (!Is.isBlank(key) && editor != null && !"conf_speeddial_icon".equals(key)) {
									editor.putLong(key, value);
								}
							}
						}
					} catch (Exception ex) {
						LogError(ex);
					}
					try {
						if (map.containsKey("new_preferenceFloatMap")) {
							Map<String, Float> prefMap = (Map<String, Float>) Convertor.convert(new Configration(),  map.get("new_preferenceFloatMap"), Map.class, String.class, Float.class);
							for(Map.Entry<String, Float> entry : prefMap.entrySet()) {
								String key = entry.getKey();
								Float value = entry.getValue();
								if (!Is.isBlank(key) && editor != null) {
									editor.putFloat(key, value);
								}
							}
						}
					} catch (Exception ex) {
						LogError(ex);
					}
					try {
						if (map.containsKey("new_preferenceBooleanMap")) {
							Map<String, Boolean> prefMap = (Map<String, Boolean>) Convertor.convert(new Configration(), map.get("new_preferenceBooleanMap"), Map.class, String.class, Boolean.class);
							for(Map.Entry<String, Boolean> entry : prefMap.entrySet()) {
								String key = entry.getKey();
								Boolean value = entry.getValue();
								if (!Is.isBlank(key) && editor != null) {
									editor.putBoolean(key, value);
								}
							}
						}
					} catch (Exception ex) {
						LogError(ex);
					}
					try {
						if (map.containsKey("new_preferenceStringSetMap")) {
							Map<String, Set<String>> prefMap = (Map<String, Set<String>>) Convertor.convert(new Configration(), map.get("new_preferenceStringSetMap"), Map.class, String.class, HashSet.class, String.class);
							for(Map.Entry<String, Set<String>> entry : prefMap.entrySet()) {
								String key = entry.getKey();
								Set<String> value = entry.getValue();
								if (!Is.isBlank(key) && value != null && editor != null) {
									editor.putStringSet(key, value);
								}
							}
						}
					} catch (Exception ex) {
						LogError(ex);
					}
					try {
						if (editor != null) {
							editor.apply();
						}
					} catch (Exception ex) {
						LogError(ex);
					}
					try {
						if (map.containsKey("new_actiontoolbar")) {
							TableActionToolbar.deleteAll();
							final ArrayList<ActionToolbarInfo> actionToolbarList = (ArrayList<ActionToolbarInfo>)Convertor.convert(new Configration(), map.get("new_actiontoolbar"), ArrayList.class, ActionToolbarInfo.class);
							try {
								// Older exports lack "swipeTop" in their toolbar rows. When the
								// first raw row has no such key, every row gets its top and bottom
								// swipe from the vertical swipe, and its left and right swipe from
								// the horizontal swipe.
								List<Map<String, String>> temp = (List<Map<String, String>>)map.get("new_actiontoolbar");
								if (temp.size() > 0) {
									if (!temp.get(0).containsKey("swipeTop")) {
										for(ActionToolbarInfo info : actionToolbarList) {
											info.setSwipeTop(info.getVswipe());
											info.setSwipeBottom(info.getVswipe());
											info.setSwipeLeft(info.getHswipe());
											info.setSwipeRight(info.getHswipe());
										}
									}
								}
							} catch (Exception ex) {}

							if (actionToolbarList != null) {
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableActionToolbar.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onError(Exception ex) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										for(ActionToolbarInfo info : actionToolbarList) {
											db.insert(TableActionToolbar.createContentValues(info));
										}
									}
								});
							}
						}
					} catch (Exception ex) {
						LogError(ex);
					}
					try {
						if (map.containsKey("new_intentinfo")) {
							TableIntent.deleteAll();
							final ArrayList<IntentInfo> list = (ArrayList<IntentInfo>)Convertor.convert(new Configration(), map.get("new_intentinfo"), ArrayList.class, IntentInfo.class);
							if (list != null) {
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableIntent.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onError(Exception ex) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										for(IntentInfo info : list) {
											db.insert(TableIntent.createContentValues(info));
										}
									}
								});
							}
						}
					} catch (Exception ex) {
						LogError(ex);
					}
					try {
						if (map.containsKey("new_adblock")) {
							TableAdBlock.deleteAll();
							final ArrayList<AdBlockItemInfo> list = (ArrayList<AdBlockItemInfo>)Convertor.convert(new Configration(), map.get("new_adblock"), ArrayList.class, AdBlockItemInfo.class);
							if (list != null) {
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableAdBlock.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onError(Exception ex) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										for(AdBlockItemInfo info : list) {
											db.insert(TableAdBlock.createContentValues(info));
										}
									}
								});
								AdBlockManager.reload();
							}
						}
					} catch (Exception ex) {
						LogError(ex);
					}
					try {
						if (map.containsKey("new_searchengine")) {
							// Custom favicons are stored by old id. The loop below reads each one
							// back by the row's old id and saves it under the id the insert
							// returns. Engines without a custom icon get their favicon fetched
							// again from their URL.
							SearchEngineManager.cleanFavicon();
							final Map<Long, String> mapFile = new HashMap<>();
							if (map.containsKey("new_searchengine_favicon")) {
								Map<Long, String> temp = (Map<Long, String>)Convertor.convert(new Configration(), map.get("new_searchengine_favicon"), HashMap.class, Long.class, String.class);
								if (temp != null) {
									mapFile.putAll(temp);
								}
							}
							SearchEngineManager.deleteSearchEngine();
							final ArrayList<SearchEngineInfo> list = (ArrayList<SearchEngineInfo>)Convertor.convert(new Configration(), map.get("new_searchengine"), ArrayList.class, SearchEngineInfo.class);
							// ids[0] holds the first inserted id. It is a one-element array so the
							// anonymous listener can write it, and it becomes the selected engine
							// when the backup names no selection.
							final long[] ids = new long[1];
							SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableSearchEngine.getUri(), new SQLiteProvider.OnTransactionListener() {
								@Override
								public void onError(Exception ex) {
								}

								@Override
								public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
									boolean isFirst = true;
									for(SearchEngineInfo info : list) {
										long oldId = info.getId();
										long id = db.insert(TableSearchEngine.createContentValues(info));
										info.setId(id);
										if (isFirst) {
											isFirst = false;
											ids[0] = id;
										}
										if (!info.isCustomIcon()) {
											SearchEngineManager.getUrlFavicon(id, info.getUrl(), null);
										}
										if (mapFile.containsKey(oldId)) {
											SearchEngineManager.saveFaviconFile(id, Base64.decode(mapFile.get(oldId), Base64.DEFAULT));
										}
									}
								}
							});
							// The selection is found again by comparing "name_url" with each
							// reinserted engine, whose id was updated in the loop above. With no
							// match, the selection preference is left unchanged.
							if (map.containsKey("new_searchengine_select_key")) {
								String key = map.get("new_searchengine_select_key").toString();
								for(SearchEngineInfo info : list) {
									if (key.equals(info.getName() + "_" + info.getUrl())) {
										App.setPreferenceLong("conf_general_search_provider_select", info.getId());
										break;
									}
								}
							} else {
								App.setPreferenceLong("conf_general_search_provider_select", ids[0]);
							}
							SearchEngineManager.reload();
						}
					} catch (Exception ex) {
						LogError(ex);
					}
					// The speed dial background is restored inside the settings slot, decoded from
					// its temp section file into the same path the export read it from.
					if (fileMap.containsKey("speeddialbackground")) {
						File temp = fileMap.get("speeddialbackground");
						File backgroundImageFile = new File(IOUtil.getDirectory("speeddialbackground"), "backgroundimage");
						Base64Args args = new Base64Args();
						args.setInputFile(temp);
						args.setOutputFile(backgroundImageFile);
						args.setUrlsafe(false);
						args.setMime(false);
						args.setFill(true);
						Base64Util.decode(args);
					}
				}
				if (check[1]) {
					try {
						if (map.containsKey("new_bookmark")) {
							TableBookmark.deleteAll();
							final ArrayList<BookmarkInfo> list = (ArrayList<BookmarkInfo>)Convertor.convert(new Configration(), map.get("new_bookmark"), ArrayList.class, BookmarkInfo.class);
							if (list != null) {
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableBookmark.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onError(Exception ex) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										// Rows with id 0 get new ids counting up from the current
										// time in milliseconds. Any parent id not found among the
										// file's nonzero ids is reset to 0. For example, with ids
										// {5, 9}, a row whose parent is 7 is moved to parent 0.
										long id = System.currentTimeMillis();
										HashSet<Long> idList = new HashSet<>();
										for(BookmarkInfo info : list) {
											if (info.getId() != 0) {
												idList.add(info.getId());
											}
										}
										for(BookmarkInfo info : list) {
											if (info.getId() == 0) {
												info.setId(id++);
											}
											if (info.getParentId() != 0 && !idList.contains(info.getParentId())) {
												info.setParentId(0);
											}
											db.insert(TableBookmark.createContentValues(info));
										}
									}
								});
							}
						}
					} catch (Exception ex) {
						LogError(ex);
					}
				}
				if (check[2]) {
					try {
						if (map.containsKey("new_speeddial")) {
							TableSpeedDial.deleteAll();
							SpeedDialManager.clearCache();
							final Map<Long, String> mapFile = new HashMap<>();
							if (map.containsKey("new_speeddial_favicon")) {
								Map<Long, String> temp = (Map<Long, String>)Convertor.convert(new Configration(), map.get("new_speeddial_favicon"), HashMap.class, Long.class, String.class);
								if (temp != null) {
									mapFile.putAll(temp);
								}
							}
							final ArrayList<SpeedDialInfo> speedDialList = (ArrayList<SpeedDialInfo>)Convertor.convert(new Configration(), map.get("new_speeddial"), ArrayList.class, SpeedDialInfo.class);
							if (speedDialList != null) {
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableSpeedDial.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onError(Exception ex) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										// Add-button rows from the file are skipped, and
										// insertAddButtonData adds one afterwards. An entry keeps
										// its custom icon only if its stored bytes decode to a
										// bitmap. The bitmap is saved under the newly inserted id,
										// and the last and thumbnail dates are reset to 0.
										for(SpeedDialInfo info : speedDialList) {
											if (!"##ADDBUTTONURL##".equalsIgnoreCase(info.getUrl())) {
												Bitmap bitmap = null;
												if (mapFile.containsKey(info.getId())) {
													bitmap = ImageUtil.convertBytesBitmap(Base64.decode(mapFile.get(info.getId()), Base64.DEFAULT));
													if (bitmap == null) {
														info.setCustomIcon(false);
													}
												} else {
													info.setCustomIcon(false);
												}
												info.setLastDate(0);
												info.setThumbnailDate(0);
												long id = db.insert(TableSpeedDial.createContentValues(info));
												if (bitmap != null) {
													SpeedDialManager.saveCustomIcon(id, bitmap);
													SpeedDialManager.saveCustomThumbnailIcon(id, bitmap);
												}
											}
										}
									}
								});
							}
							TableSpeedDial.insertAddButtonData();
						}
					} catch (Exception ex) {
						LogError(ex);
					}
				}
				if (check[3]) {
					try {
						if (map.containsKey("new_urlpattern")) {
							TableUrlPattern.deleteAll();
							final ArrayList<UrlPatternInfo> urlPatternList = (ArrayList<UrlPatternInfo>)Convertor.convert(new Configration(), map.get("new_urlpattern"), ArrayList.class, UrlPatternInfo.class);
							if (urlPatternList != null) {
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableUrlPattern.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onError(Exception ex) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										for(UrlPatternInfo info : urlPatternList) {
											db.insert(TableUrlPattern.createContentValues(info));
										}
									}
								});
							}
							// The manager reloads from the table after the insert, so the new
							// patterns take effect without a restart. The setting pattern, user
							// agent and user agent pattern managers below do the same.
							UrlPatternManager.read();
						}
					} catch (Exception ex) {
						LogError(ex);
					}
				}
				if (check[4]) {
					try {
						if (map.containsKey("new_settingpattern")) {
							TableSettingPattern.deleteAll();
							final ArrayList<SettingPatternInfo> settingPatternList = (ArrayList<SettingPatternInfo>)Convertor.convert(new Configration(), map.get("new_settingpattern"), ArrayList.class, SettingPatternInfo.class);
							if (settingPatternList != null) {
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableSettingPattern.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onError(Exception ex) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										for(SettingPatternInfo info : settingPatternList) {
											db.insert(TableSettingPattern.createContentValues(info));
										}
									}
								});
							}
							SettingPatternManager.read();
						}
					} catch (Exception ex) {
						LogError(ex);
					}
				}
				if (check[5]) {
					try {
						if (map.containsKey("new_userscript")) {
							TableUserScript.deleteAll();
							TableUserScriptUrl.deleteAll();
							final ArrayList<UserScriptInfo> userScriptList = (ArrayList<UserScriptInfo>)Convertor.convert(new Configration(), map.get("new_userscript"), ArrayList.class, UserScriptInfo.class);
							if (userScriptList != null) {
								final List<UserScriptUrlInfo> scriptList = new ArrayList<>();
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableUserScript.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onError(Exception ex) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										// New-format rows keep their stored fields. The script
										// source is parsed only to rebuild the URL list, which is
										// then tied to the new script id and written in the second
										// transaction.
										for(UserScriptInfo info : userScriptList) {
											UserScriptManager.ScriptInfo scriptInfo = UserScriptManager.parse(info.getSrc());
											long id = db.insert(TableUserScript.createContentValues(info));
											if (scriptInfo.urlList != null) {
												for(UserScriptUrlInfo url : scriptInfo.urlList) {
													url.setScriptId(id);
												}
												scriptList.addAll(scriptInfo.urlList);
											}
										}
									}
								});
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableUserScriptUrl.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onError(Exception ex) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										for(UserScriptUrlInfo url : scriptList) {
											db.insert(TableUserScriptUrl.createContentValues(url));
										}
									}
								});
							}
						}
					} catch (Exception ex) {
						LogError(ex);
					}
				}
				if (check[6]) {
					try {
						if (map.containsKey("new_useragent")) {
							TableUserAgent.deleteAll();
							final List<UserAgentInfo> userAgentList = (List<UserAgentInfo>)Convertor.convert(new Configration(), map.get("new_useragent"), ArrayList.class, UserAgentInfo.class);
							if (userAgentList != null) {
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableUserAgent.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onError(Exception ex) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										// User agents with id 0 get ids counting up from the
										// current time in milliseconds. Existing ids are kept.
										long id = System.currentTimeMillis();
										for(UserAgentInfo info : userAgentList) {
											if (info.getId() == 0) {
												info.setId(id++);
											}
											db.insert(TableUserAgent.createContentValues(info));
										}
									}
								});
							}
							UserAgentManager.read();
						}
					} catch (Exception ex) {
						LogError(ex);
					}
				}
				if (check[7]) {
					try {
						if (map.containsKey("new_useragentpattern")) {
							TableUserAgentPattern.deleteAll();
							final List<UserAgentPatternInfo> userAgentPatternList = (List<UserAgentPatternInfo>)Convertor.convert(new Configration(), map.get("new_useragentpattern"), ArrayList.class, UserAgentPatternInfo.class);
							if (userAgentPatternList != null) {
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableUserAgentPattern.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onError(Exception ex) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										for(UserAgentPatternInfo info : userAgentPatternList) {
											db.insert(TableUserAgentPattern.createContentValues(info));
										}
									}
								});
							}
							UserAgentPatternManager.read();
						}
					} catch (Exception ex) {
						LogError(ex);
					}
				}
				if (check[8]) {
					try {
						if (map.containsKey("new_theme")) {
							TableTheme.deleteAll();
							// The selected theme id is read before the rows are deleted. It is
							// then moved to whichever reinserted theme had that old id.
							final long selectTheme = App.getPreferenceLong("conf_theme_select_id", 0);
							boolean isOld = false;
							try {
								// A first theme row with fewer than 30 fields is treated as the
								// older layout, and the newer colors are derived as in
								// importOldSettings. An empty or malformed list leaves isOld
								// false.
								int size = ((Map)((List)map.get("new_theme")).get(0)).size();
								if (size < 30) {
									isOld = true;
								}
							} catch (Exception ex) {
							}
							final ArrayList<ThemeInfo> themeList = (ArrayList<ThemeInfo>)Convertor.convert(new Configration(), map.get("new_theme"), ArrayList.class, ThemeInfo.class);
							if (themeList != null) {
								if (isOld) {
									for(ThemeInfo theme : themeList) {
										theme.setApplyAppIconActionToolbar(theme.isApplyAppIcon());
										theme.setTabtoolbarIcon(theme.getActionbarIcon());
										theme.setApplyAppIconTabToolbar(theme.isApplyAppIcon());
										theme.setTabListBackground(theme.getActionbarBackground());
										theme.setTabListForeground(theme.getActionbarText());
										theme.setTabListIcon(theme.getActionbarIcon());
										theme.setTabListHighlight(theme.getActionbarHighlight());
										theme.setTabListunSelect(0xffb0b0b0);
										theme.setApplyAppIconTabList(theme.isApplyAppIcon());
										theme.setAddressbarBackground(theme.getActionbarBackground());
										theme.setAddressbarHighlight(theme.getActionbarHighlight());
										theme.setAddressbarIcon(theme.getActionbarIcon());
										theme.setApplyAppIconAddressbar(theme.isApplyAppIcon());
										theme.setMenuBackground(theme.getActionbarBackground());
										theme.setMenuForeground(theme.getActionbarText());
										theme.setMenuIcon(theme.getActionbarIcon());
										theme.setMenuHighlight(theme.getActionbarHighlight());
										theme.setApplyAppIconMenu(theme.isApplyAppIcon());
										theme.setSpeeddialHeaderBackground(theme.getActionbarBackground());
										theme.setSpeeddialHeaderForeground(theme.getActionbarIcon());
										theme.setSpeeddialBackground(0xffffffff);
										theme.setSpeeddialItemBackground(0x33999999);
										theme.setSpeeddialItemHighlight(0x33999999);
										theme.setSpeeddialItemBorder(0x33406b7d);
										theme.setSpeeddialItemForeground(0xff000000);
										theme.setSpeeddialItemIcon(0xff000000);
										theme.setApplyAppIconSpeeddial(theme.isApplyAppIcon());
										theme.setApplyAppIconQuickmenu(theme.isApplyAppIcon());
										theme.setScrollbarBackground(theme.isApplyScrollbar() ? theme.getActionbarBackground() : Color.GRAY);
										theme.setMenuiconBackground(theme.isApplyMenuIcon() ? theme.getActionbarBackground() : 0xff999999);
										theme.setAllMenuiconPanelBackground(0xff000000);
										theme.setAllMenuiconPanelForeground(0xffffffff);
										theme.setAllMenuiconPanelBorder(0xff999999);
										theme.setAllMenuiconPanelIcon(theme.getActionbarIcon());
										theme.setAllMenuiconPanelHighlight(theme.getActionbarHighlight());
									}
								}
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableTheme.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onError(Exception ex) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										for(ThemeInfo info : themeList) {
											long id = db.insert(TableTheme.createContentValues(info));
											if (info.getId() == selectTheme) {
												App.setPreferenceLong("conf_theme_select_id", id);
											}
										}
									}
								});
							}
						}
						// The theme manager is reloaded whenever slot 8 is selected, even if the
						// backup has no "new_theme".
						ThemeManager.reload();
					} catch (Exception ex) {
						LogError(ex);
					}
				}
				if (check[9]) {
					try {
						// The gesture file is written first, so its gestures can be looked up by
						// the ids the exported rows carry.
						if (map.containsKey("new_gesture_file")) {
							String value = (String)map.get("new_gesture_file");
							GestureManager.writeGestureFile(Base64.decode(value, Base64.DEFAULT));
						}
						if (map.containsKey("new_gesture")) {
							TableGesture.deleteAll();
							final ArrayList<GestureInfo> list = (ArrayList<GestureInfo>)Convertor.convert(new Configration(), map.get("new_gesture"), ArrayList.class, GestureInfo.class);
							SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableGesture.getUri(), new SQLiteProvider.OnTransactionListener() {
								@Override
								public void onError(Exception ex) {
								}

								@Override
								public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
									// Each gesture is taken out under its old id and collected by
									// its new id, and all are added back only after the loop. That
									// way a new id equal to a later row's old id cannot replace or
									// lose that row's gesture before it is read.
									Map<String, Gesture> map = new HashMap<>();
									for(GestureInfo info : list) {
										Gesture gesture = GestureManager.getGesture(info.getId());
										GestureManager.remove(String.valueOf(info.getId()));
										long id = db.insert(TableGesture.createContentValues(info));
										map.put(String.valueOf(id), gesture);
									}
									for(Map.Entry<String, Gesture> item : map.entrySet()) {
										GestureManager.add(item.getKey(), item.getValue());
									}
								}
							});
							GestureManager.save();
							GestureManager.reload();
						}
					} catch (Exception ex) {
						LogError(ex);
					}
					try {
						if (map.containsKey("new_simple_gesture")) {
							TableGestureSimple.deleteAll();
							final ArrayList<GestureSimpleInfo> list = (ArrayList<GestureSimpleInfo>)Convertor.convert(new Configration(), map.get("new_simple_gesture"), ArrayList.class, GestureSimpleInfo.class);
							SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableGestureSimple.getUri(), new SQLiteProvider.OnTransactionListener() {
								@Override
								public void onError(Exception ex) {
								}

								@Override
								public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
									for(GestureSimpleInfo info : list) {
										db.insert(TableGestureSimple.createContentValues(info));
									}
								}
							});
						}
					} catch (Exception ex) {
						LogError(ex);
					}
				}
				try {
					if (check[10]) {
						// Only the section matching this device's SDK level is used. Both that
						// section and "new_archive" rows must be present, otherwise the current
						// archive stays untouched.
						String key = App.BUILD_VERSION >= 19 ? "archive4.4" : "archive";
						if (fileMap.containsKey(key)) {
							if (map.containsKey("new_archive")) {
								TableArchive.deleteAll();
								IOUtil.delete(IOUtil.getDirectory("archive"));
								File temp = fileMap.get(key);
								File outTemp = new File(tempDir, key + ".zip");
								Base64Args args = new Base64Args();
								args.setInputFile(temp);
								args.setOutputFile(outTemp);
								args.setUrlsafe(false);
								args.setMime(false);
								args.setFill(true);
								Base64Util.decode(args);

								// The zip is unpacked into "archive_temp". Files under its
								// "app_archive" folder are named by old row id and are copied into
								// the archive directory renamed to the new id.
								ZipUtil.uncompress(outTemp, IOUtil.getDirectory("archive_temp"));
								final ArrayList<ArchiveInfo> list = (ArrayList<ArchiveInfo>)Convertor.convert(new Configration(), map.get("new_archive"), ArrayList.class, ArchiveInfo.class);
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableArchive.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onError(Exception ex) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										File src = new File(IOUtil.getDirectory("archive_temp"), "app_archive");
										File dest = IOUtil.getDirectory("archive");
										for(ArchiveInfo info : list) {
											long oldId = info.getId();
											long newId = db.insert(TableArchive.createContentValues(info));
											File xml = new File(src, oldId + ".xml");
											File png = new File(src, oldId + ".png");
											IOUtil.copy(xml, new File(dest, newId + ".xml"));
											IOUtil.copy(png, new File(dest, newId + ".png"));
											// On SDK 19 or newer, the page HTML and a folder are
											// also copied. A folder starting with "oldId_" keeps
											// its own name. Otherwise a folder named by the old id
											// is copied under that same old id.
											if (App.BUILD_VERSION >= 19) {
												File html = new File(src, oldId + ".html");
												File htmlDir = null;
												File[] files = src.listFiles();
												for(File f : files) {
													if (f.isDirectory() && f.getName().startsWith(oldId + "_")) {
														htmlDir = f;
													}
												}
												if (htmlDir != null) {
													IOUtil.copy(html, new File(dest, newId + ".html"));
													IOUtil.copy(htmlDir, new File(dest, htmlDir.getName()));
												} else {
													htmlDir = new File(src, oldId + "");
													IOUtil.copy(html, new File(dest, newId + ".html"));
													IOUtil.copy(htmlDir, new File(dest, oldId + ""));
												}
											}
										}
										IOUtil.delete(IOUtil.getDirectory("archive_temp"));
									}
								});
							}
						}
					}
					// History rows are replaced only when the history section was present in the
					// file. Each decoded line is one JSON HistoryInfo, inserted in a single
					// transaction, and the text file is deleted afterwards.
					if (check[11] && fileMap.containsKey("history")) {
						TableHistory.deleteAll();
						File temp = fileMap.get("history");
						final File outTemp = new File(tempDir, "history.txt");
						Base64Args args = new Base64Args();
						args.setInputFile(temp);
						args.setOutputFile(outTemp);
						args.setUrlsafe(false);
						args.setMime(false);
						args.setFill(true);
						Base64Util.decode(args);
						SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableHistory.getUri(), new SQLiteProvider.OnTransactionListener() {
							@Override
							public void onError(Exception ex) {
							}

							@Override
							public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
								BufferedReader br = null;
								try {
									br = new BufferedReader(new InputStreamReader(new FileInputStream(outTemp), "UTF-8"));
									while(true) {
										String line = br.readLine();
										if (line != null) {
											HistoryInfo info = (HistoryInfo) Dson.decodes(line, HistoryInfo.class);
											db.insert(TableHistory.createContentValues(info));
										} else {
											break;
										}
									}
								} catch (Exception ex) {
									LogError(ex);
								} finally {
									IOUtil.close(br);
								}
								outTemp.delete();
							}
						});
					}
					// Runs whichever slots were chosen. If the selected theme id matches no row,
					// the first theme in the table becomes selected, and an empty table leaves the
					// setting alone.
					if (TableTheme.getThemeInfo(App.getPreferenceLong("conf_theme_select_id", 0)) == null) {
						List<ThemeInfo> list = TableTheme.selectAll();
						if (list != null && list.size() > 0) {
							App.setPreferenceLong("conf_theme_select_id", list.get(0).getId());
						}
					}
				} catch (Exception ex) {
					LogError(ex);
				}
			}
		} catch (Exception ex) {
			LogError(ex);
		} finally {
			IOUtil.delete(tempDir);
		}
	}

	/**
	 * Compares canonical paths, which resolve "." and ".." segments and symbolic links. A
	 * separator is appended to the base, so a sibling such as "/data/tmp2" does not count as
	 * inside "/data/tmp". For example, a key "../x" under "/data/tmp" resolves to "/data/x" and
	 * returns false, and any exception also returns false.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * True when at least one activity resolves the intent. A lookup error is logged and reported
	 * as false.
	 */
	public static boolean isAvailableIntent(Intent intent) {
		boolean result = false;
		try {
			List<ResolveInfo> apps = App.getContext().getPackageManager().queryIntentActivities(intent, 0);
			if (apps.size() > 0) {
				result = true;
			}
		} catch (Exception ex) {
			Log.e(App.getAppName(), "isAvailableIntent", ex);
		}
		return result;
	}
	
	/**
	 * A null or empty array gives "". A blank delimiter joins with nothing between items. Null
	 * items add no text but still get a delimiter, so ["a", null, "b"] with "," gives "a,,b".
	 */
	public static String join(String[] value, String delimitter) {
		String s = "";
		if (value != null && value.length > 0) {
			StringBuilder sb = new StringBuilder();
			boolean apendDelimitter = false;
			if (!Is.isBlank(delimitter)) {
				apendDelimitter = true;
			}
			for(int i = 0;i < value.length;i++) {
				if (apendDelimitter && i > 0) {
					sb.append(delimitter);
				}
				if (value[i] != null) {
					sb.append(value[i]);
				}
			}
			s = sb.toString();
		}
		return s;
	}

	/**
	 * The parse helpers return 0 for null, blank or unparsable input instead of throwing, so
	 * callers cannot tell a real 0 from a failed parse.
	 */
	public static double parseDouble(String value) {
		double d = 0;
		try {
			d = Double.parseDouble(value);
		} catch (Exception ex) {
		}
		return d;
	}
	
	public static int parseInt(String value) {
		int i = 0;
		try {
			i = Integer.parseInt(value);
		} catch (Exception ex) {
		}
		return i;
	}

	/**
	 * Parses base 16 without a prefix. "ff" gives 255, "0xff" fails and gives 0, and "ffffffff"
	 * overflows int and also gives 0.
	 */
	public static int parseInt16(String value) {
		int i = 0;
		try {
			i = Integer.parseInt(value, 16);
		} catch (Exception ex) {
		}
		return i;
	}

	public static long parseLong(String value) {
		long i = 0;
		try {
			i = Long.parseLong(value);
		} catch (Exception ex) {
		}
		return i;
	}
	
	/**
	 * Opens a mail composer through ACTION_SENDTO. The subject carries the app name and version,
	 * and the body has the device, Android release and a localized text on CRLF-separated lines.
	 * NEW_TASK is needed because it starts from the application context.
	 */
	public static void sendFeedback() {
		try {
			String title = String.format("%s v%s feedback", App.getAppName(), App.getAppVersion());
			String device = String.format("Device: %s %s", Build.MODEL, Build.DEVICE);
			String android = String.format("Android: %s", Build.VERSION.RELEASE);
			String feedbackBody = App.getStrings(R.string.conf_other_feedback_body);
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example"));
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, device + "\r\n" + android + "\r\n" + feedbackBody + "\r\n\r\n");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getContext().startActivity(intent);
		} catch (Exception ex) {
			LogError(ex);
		}
	}

	/**
	 * Puts value on the clipboard as plain text with a null label. Returns false only if an
	 * exception was thrown.
	 */
	public static boolean setClipboard(String value) {
		boolean result = false;
		try {
			ClipboardManager manager = (ClipboardManager)App.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			manager.setPrimaryClip(ClipData.newPlainText(null, value));
			result = true;
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Opens the URL with whatever app handles ACTION_VIEW. There is no availability check first,
	 * so an unresolvable URL only logs the exception.
	 */
	public static void startBrowser(String url) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			App.getContext().startActivity(intent);
		} catch (Exception ex) {
			Log.e(App.getAppName(), "startBrowser", ex);
		}
	}

	/**
	 * First tries the store app's main activity by explicit package and class. If that does not
	 * resolve, it tries a generic VIEW intent for the same URL. Returns false when neither
	 * resolves or an error occurs.
	 */
	public static boolean startGooglePlay(String url) {
		boolean result = false;
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClassName("com.android.vending", "com.google.android.finsky.activities.MainActivity");
			intent.setData(Uri.parse(url));
			if (isAvailableIntent(intent)) {
				App.getContext().startActivity(intent);
				result = true;
			} else {
				Intent fallbackIntent = new Intent();
				fallbackIntent.setAction(Intent.ACTION_VIEW);
				fallbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				fallbackIntent.setData(Uri.parse(url));
				if (isAvailableIntent(fallbackIntent)) {
					App.getContext().startActivity(fallbackIntent);
					result = true;
				}
			}
		} catch (Exception ex) {
			Log.e(App.getAppName(), "startGooglePlay", ex);
		}
		return result;
	}
	
	/**
	 * Returns the decimal hash of src plus the current time in milliseconds, which may be
	 * negative. The same src within the same millisecond gives the same value.
	 */
	public static String unique(String src) {
		return String.valueOf((src + System.currentTimeMillis()).hashCode());
	}
}
