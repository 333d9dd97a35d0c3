/*
 * Static helpers built around one Application object: onCreate stores itself in the static
 * instance, creates the handler and loads the default SharedPreferences, and nearly every other
 * method reaches resources, context or settings through getInstance(), so most of them only behave
 * once onCreate has run. Preference getters catch errors and fall back to the supplied default,
 * and the numeric getters retry by parsing a value stored as a string. Preference setters open an
 * editor, put one value and hand it to commitSharedPreference. Version strings, window sizes and
 * the inflater are read lazily and cached in static fields. For fonts, the device font scale is
 * saved at startup and setFontSize later rewrites the application resources' configuration per
 * activity.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Application;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Set;

import jp.norletor.pigsty.HabitBrowser.Features.Archive.ArchiveActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Download.DownloadActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadService;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.GestureEditActivity;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.GestureSimpleEditActivity;
import jp.norletor.pigsty.HabitBrowser.Features.History.HistoryActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.ConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Locale.LocaleUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SW;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class App extends Application {

	/**
	 * Set only in onCreate; until then getInstance() returns null, so getContext() throws while
	 * the resource and preference helpers catch the failure and return their defaults.
	 */
	private static App instance = null;
	/**
	 * Stays null until setDownloadService is called, and getDownloadService simply hands back
	 * whatever was stored.
	 */
	private static DownloadService downloadService = null;
	/**
	 * Created with no Looper argument inside onCreate, so it is bound to the thread that runs
	 * Application.onCreate, the main thread.
	 */
	private static android.os.Handler mHandler = null;

	// 使いまわし用
	private static String appVersion = null;
	/**
	 * Any negative value means not yet read; if the package lookup fails it stays -1, -1 is
	 * returned and the lookup is tried again on the next call.
	 */
	private static int appVersionCode = -1;
	/**
	 * Compared against raw API levels (9 and 13) in this class to choose between old and new
	 * framework calls.
	 */
	public static final int BUILD_VERSION = android.os.Build.VERSION.SDK_INT;
	/**
	 * Filled on the first getWindowSize call made in that orientation and never refreshed
	 * afterwards, so later display changes are not picked up.
	 */
	private static android.graphics.Point windowSizePortrait = null;
	private static android.graphics.Point windowSizeLandscape = null;
	// inflate用インフレーター
	private static android.view.LayoutInflater inflater = null;
	// 設定
	private static android.content.SharedPreferences appPreference;

	/**
	 * 文字の拡大率。<br>
	 * Context.getResources().getDisplayMetrics()のscaledDensityをdensityで割って 標準のドットピッチを1とした相対値を算出する。<br>
	 * ドットピッチだけ設定して文字の拡大率が自動で決まるものは相対値を乗じる必要がない。
	 */
	public static float fontMult = 0.0F;
	/**
	 * 端末の現在の文字設定の拡大率
	 */
	private static float deviceFontScale = 1.0F;

	/**
	 * コミット処理を吸収
	 *
	 * @param in
	 * 対象
	 */
	private static void commitSharedPreference(android.content.SharedPreferences.Editor in) {
		// The editor is null when getSharedPreferences() or edit() threw in the caller, in which
		// case nothing is written.
		if (in == null) {
			// NOP
		} else {
			try {
				// commit writes to disk synchronously on the calling thread, while apply updates
				// the in-memory copy at once and writes in the background; either way a read
				// straight afterwards sees the new value.
				if (9 > BUILD_VERSION) {
					// Gingerbread未満
					in.commit();
				} else {
					// Gingerbread以上
					in.apply();
				}
			} catch (Exception ex) {
				Log.d(getAppName(), "commitSharedPreference", ex);
			}
		}
	}

	/**
	 * アプリ名由来の文字列を取得する
	 *
	 * @return アプリ名由来の文字列
	 */
	public static String getAppName() {
		// getStrings returns an empty string rather than throwing, so this stays usable as a log
		// tag even when the resource cannot be read.
		return getStrings(R.string.app_name);
	}

	public static String getAppPhysicalName() {
		return getStrings(R.string.app_physical_name);
	}

	/**
	 * アプリのバージョに由来する文字列を取得する
	 *
	 * @return アプリのバージョン
	 */
	public static String getAppVersion() {
		// Cached after the first successful lookup; if getPackageInfo throws, null is returned and
		// the lookup is retried on the next call.
		if (null == appVersion) {
			android.content.pm.PackageManager pm = getContext().getPackageManager();
			try {
				android.content.pm.PackageInfo packageInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
				appVersion = packageInfo.versionName;
			} catch (Exception ex) {
				Log.d(getAppName(), "getAppVersion", ex);
			}
		}
		return appVersion;
	}

	/**
	 * アプリのバージョンを整数値表現で取得する。
	 * @return アプリのバージョン。整数値
	 */
	public static int getAppVersionCode() {
		if (appVersionCode < 0) {
			android.content.pm.PackageManager pm = getContext().getPackageManager();
			try {
				android.content.pm.PackageInfo packageInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
				appVersionCode = packageInfo.versionCode;
			} catch (Exception ex) {
				Log.d(getAppName(), "getAppVersion", ex);
			}
		}

		return appVersionCode;
	}

	/**
	 * assets からデータを読み出します<br>
	 * 読み込みに失敗した場合はそれまでに読み込めた分を返します<br>
	 * ファイルが存在しない場合は空の配列を返します
	 *
	 * @param file
	 * ファイルパス。assets以下を指定します
	 * @return バイナリ配列
	 */
	public static byte[] getAssetsBinary(String file) {

		// A missing asset makes open throw before anything is written, giving an empty array; a
		// failure mid-read keeps what was copied so far. A 10000-byte asset is copied as chunks of
		// 4096, 4096 and 1808.
		java.io.InputStream is = null;

		android.content.res.AssetManager manager = getContext().getAssets();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int len = 0;
		try {
			is = manager.open(file);
			while ((len = is.read(buff, 0, 4096)) > -1) {
				baos.write(buff, 0, len);
			}
		} catch (Exception ex) {
			// 読み込めた分だけを返す
		}finally {
			// Closed in finally so the asset stream is released on both the success and the
			// failure path.
			IOUtil.close(is);
		}
		return baos.toByteArray();
	}

	/**
	 * assets からストリームを生成します<br>
	 * セキュリティ例外が発生した場合はログに残します<br>
	 * ファイルが存在しない場合はnullを返します
	 *
	 * @param file
	 * ファイルパス。assets以下を指定します
	 * @return InputStream
	 */
	public static java.io.InputStream getAssetsStream(String file) {

		// The caller owns the returned buffered stream and must close it; null comes back when
		// open throws, after the exception is logged.
		java.io.InputStream ret = null;

		android.content.res.AssetManager manager = getContext().getAssets();
		try {
			ret = new BufferedInputStream(manager.open(file));
		} catch (Exception ex) {
			Log.d(getAppName(), "getAssetsStream", ex);
		}
		return ret;
	}

	/**
	 * assets から文字列データを読み出します<br>
	 * セキュリティ例外が発生した場合はログに残します<br>
	 * ファイルが存在しない場合は空文字列を返します
	 *
	 * @param file
	 * ファイルパス。assets以下を指定します
	 * @param encoding
	 * 文字列を読み出す際のエンコーディング
	 * @return 文字列
	 */
	public static String getAssetsString(String file, String encoding) {
		android.content.res.AssetManager manager = getContext().getAssets();
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			// An unknown encoding name or a missing file throws here, is logged, and an empty
			// string is returned.
			br = new BufferedReader(new InputStreamReader(manager.open(file), encoding));
			String line = null;
			// readLine strips line terminators and the lines are appended with no separator, so an
			// asset holding "a\nb" comes back as "ab".
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception ex) {
			Log.d(getAppName(), "getAssetsString", ex);
		} finally {
			IOUtil.close(br);
		}
		return sb.toString();
	}

	/**
	 * 指定されたキーの内容をboolean値として取得する。
	 *
	 * @param id
	 * 取得したい内容のキー
	 * @return 真偽値。取得できない場合はfalse
	 */
	static public boolean getBool(int id) {
		// Stays false when the id is not a boolean resource or when getInstance() is still null.
		boolean res = false;
		try {
			// リソースに設定されたboolean値を取得する
			res = getInstance().getResources().getBoolean(id);
		} catch (Exception ex) {}
		return res;
	}

	/**
	 * ContentResolver対応のファイルパスを返します。<br>
	 * 取得に失敗した場合はUriの文字列表現を返します<br>
	 * Kitkat以降の場合、ドキュメントIDの一致するレコードのファイルパスを<br>
	 * 画像のContentUriから取得します
	 *
	 * @param uri
	 * ConteentResolverを使用したUri
	 * @return ファイルパス
	 */
	public static String getContentFilePath(Uri uri) {
		String res;


		// From KitKat on, the document id is expected in a "type:id" form such as "image:42";
		// split(":")[1] takes "42" and looks that row up by _ID in the external images table only.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			Cursor c = null;

			try {
				// ドキュメントIDを取得
				String id = android.provider.DocumentsContract.getDocumentId(uri);

				String sel = MediaStore.Files.FileColumns._ID + "=?";
				// An id with no colon throws ArrayIndexOutOfBoundsException here, and a
				// non-document uri makes getDocumentId throw; both land in the catch and return
				// the uri string.
				String[] selOpt = {id.split(":")[1] };

				// 該当ファイルのファイル名＋パス
				String[] cols = {
					MediaStore.Files.FileColumns.DATA
				};

				ContentResolver contentResolver = getContext().getContentResolver();
				// A null cursor makes moveToFirst throw, which the catch turns into the uri's
				// string form.
				c = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, sel, selOpt, null);
				// An empty result or a blank DATA value also falls back to the uri's string form,
				// so the method never returns null.
				if (c.moveToFirst()) {
					res = c.getString(0);
					if (Is.isBlank(res)) {
						res = uri.toString();
					}
				} else {
					res = uri.toString();
				}
			} catch (Exception ex) {
				Util.LogError(ex);
				res = uri.toString();
			} finally {
				// Runs on every path, so the cursor is closed whether the lookup succeeded or
				// failed.
				if (c != null) {
					try {
						c.close();
					} catch (Exception e) {}
				}
			}
		} else {
			// KitKat未満
			Cursor c = null;

			try {
				// 該当ファイルのファイル名＋パス
				String[] cols = {
					MediaStore.Files.FileColumns.DATA
				};

				ContentResolver contentResolver = getContext().getContentResolver();
				// Before KitKat the given uri itself is queried for its DATA column, with no
				// selection.
				c = contentResolver.query(uri, cols,
					null,
					null,
					null);
				if (c.moveToFirst()) {
					res = c.getString(0);
					if (Is.isBlank(res)) {
						res = uri.toString();
					}
				} else {
					res = uri.toString();
				}
			} catch (Exception ex) {
				Util.LogError(ex);
				res = uri.toString();
			} finally {
				if (c != null) {
					try {
						c.close();
					} catch (Exception e) {}
				}
			}
		}
		return res;
	}

	/**
	 * ContentResolver対応のファイルパスをURI形式で返します。<br>
	 * 取得に失敗した場合はUriの文字列表現を返します<br>
	 *
	 * @param uri
	 * ConteentResolverを使用したUri
	 * @return ファイルパス
	 */
	public static String getContentPath(Uri uri) {
		String res;
		Cursor c = null;

		try {
			// 該当ファイルのファイル名＋パス
			String[] cols = {
				MediaStore.Files.FileColumns.DATA
			};

			ContentResolver contentResolver = getContext().getContentResolver();
			c = contentResolver.query(uri, cols,
				null,
				null,
				null);

			if (c.moveToFirst()) {
				res = c.getString(0);

				// toURI turns a path such as "/sdcard/a b.jpg" into "file:/sdcard/a%20b.jpg"; a
				// null DATA value makes new File throw, and the catch then returns the uri string.
				java.net.URI filePathUri = new File(res).toURI();
				res = filePathUri.toString();

				if (Is.isBlank(res)) {
					res = uri.toString();
				}
			} else {
				res = uri.toString();
			}

		} catch (Exception ex) {
			Util.LogError(ex);
			res = uri.toString();
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {}
			}
		}
		return res;
	}

	/**
	 * このアプリのコンテキストを表すオブジェクトを取得する。<br>
	 * thread safeであることは保証しない
	 *
	 * @return コンテキスト
	 */
	public static Context getContext() {
		// Throws NullPointerException if called before onCreate has assigned instance.
		return getInstance().getApplicationContext();
	}

	/**
	 * ダウンロードサービスを表すオブジェクトを取得する
	 *
	 * @return ダウンロードサービスインスタンス
	 */
	public static DownloadService getDownloadService() {
		return downloadService;
	}

	/**
	 * スレッドハンドラを取得する<br>
	 * UIスレッドから各種情報を取得する場合に使用する
	 *
	 * @return スレッドハンドラ
	 */
	public static android.os.Handler getHandler() {
		// Runnables posted to this handler run on the thread that ran onCreate, so background code
		// can use it to reach the UI thread.
		return mHandler;
	}

	/**
	 * @return the cache
	 */
	public static File getIconCacheDir() {
		// The result of mkdirs is not checked, so the returned File may still not exist if
		// creation failed.
		File ret = new File(getContext().getCacheDir(), "icon");
		if (!ret.exists()) {
			ret.mkdirs();
		}

		return ret;
	}

	/**
	 * シングルトンなAppオブジェクトを取得する
	 *
	 * @return アプリ本体を表すApp
	 */
	public static App getInstance() {
		return instance;
	}

	/**
	 * 指定されたキーの内容をInt値として取得する。
	 *
	 * @param id
	 * 取得したい内容のキー
	 * @return 数値。取得できない場合は0
	 */
	static public int getInt(int id) {
		int res = 0;
		try {
			// リソースに設定された数値を取得する
			res = getInstance().getResources().getInteger(id);
		} catch (Exception ex) {}
		return res;
	}

	/**
	 * 指定されたKeyの設定値を取得する。
	 *
	 * @param key
	 * boolean値を取得する対象のKey
	 * @param defValue
	 * デフォルト値
	 * @return 設定値.無い場合はdefValueの値
	 */
	public static boolean getPreferenceBoolean(String key, boolean defValue) {
		boolean res = defValue;

		try {

			// The catch also covers ClassCastException when the key holds another type, and a null
			// appPreference before onCreate; defValue is returned then.
			res = getSharedPreferences().getBoolean(key, defValue);
		} catch (Exception ex) {}

		return res;
	}

	/**
	 * 指定されたKeyの設定値を取得する。
	 *
	 * @param key
	 * 設定値を取得する対象のKey
	 * @param defValue
	 * デフォルト値
	 * @return 設定値.無い場合はdefValueの値
	 */
	public static float getPreferenceFloat(String key, float defValue) {
		float res = defValue;

		try {
			// getFloat throws ClassCastException when the key was stored as a string; the fallback
			// parses it, so "1.5" becomes 1.5F, while an unparsable or missing string leaves
			// defValue.
			res = getSharedPreferences().getFloat(key, defValue);
		} catch (Exception ex) {
			try {
				String stringVal = getPreferenceString(key, "");
				res = Float.parseFloat(stringVal);
			} catch (Exception ex2) {}
		}
		return res;
	}

	/**
	 * 指定されたKeyの設定値を取得する。
	 *
	 * @param key
	 * 設定値を取得する対象のKey
	 * @param defValue
	 * デフォルト値
	 * @return 設定値.無い場合はdefValueの値
	 */
	public static int getPreferenceInt(String key, int defValue) {
		int res = defValue;

		try {
			// Same string fallback as the float getter: a key stored as "3" yields 3. setFontSize
			// and onCreate read their index settings through this method.
			res = getSharedPreferences().getInt(key, defValue);
		} catch (Exception ex) {
			try {
				String stringVal = getPreferenceString(key, "");
				res = Integer.parseInt(stringVal);
			} catch (Exception ex2) {}
		}
		return res;
	}

	/**
	 * 指定されたKeyの設定値を取得する。
	 *
	 * @param key
	 * 設定値を取得する対象のKey
	 * @param defValue
	 * デフォルト値
	 * @return 設定値.無い場合はdefValueの値
	 */
	public static long getPreferenceLong(String key, int defValue) {
		long res = defValue;

		try {
			res = getSharedPreferences().getLong(key, defValue);
		} catch (Exception ex) {
			try {
				String stringVal = getPreferenceString(key, "");
				res = Long.parseLong(stringVal);
			} catch (Exception ex2) {}
		}
		return res;
	}

	/**
	 * 指定されたKeyの設定値を取得する。
	 *
	 * @param key
	 * 設定値を取得する対象のKey
	 * @param defValue
	 * デフォルト値
	 * @return 設定値.無い場合はdefValueの値
	 */
	public static Set<String> getPreferenceStingSet(String key, Set<String> defValue) {
		Set<String> res = defValue;

		try {
			res = getSharedPreferences().getStringSet(key, defValue);
		} catch (Exception ex) {}

		return res;
	}

	/**
	 * 指定されたKeyの設定値を取得する。
	 *
	 * @param key
	 * 設定値を取得する対象のKey
	 * @param defValue
	 * デフォルト値
	 * @return 設定値.無い場合はdefValueの値
	 */
	public static String getPreferenceString(String key, String defValue) {
		String res = defValue;

		try {
			String result = getSharedPreferences().getString(key, defValue);
			if (result != null) {
				res = result;
			}
		} catch (Exception ex) {}

		return res;
	}

	/**
	 * このアプリのリソースを取得する
	 *
	 * @return アプリのリソース
	 */
	static public android.content.res.Resources getResource() {
		return getInstance().getResources();
	}

	/**
	 * 指定されたキーの配列から指定位置の値を取得する
	 *
	 * @param id
	 * 値がセットされているID
	 * @return 値
	 */
	public static String getResourceArrayStringValue(int id, int index, String errorValue) {
		String res = errorValue;
		try {
			// Any exception, such as a bad id, leaves errorValue as the result.
			android.content.res.TypedArray arrayData = getInstance().getResources().obtainTypedArray(id);
			res = arrayData.getString(index);
			arrayData.recycle();
		} catch (Exception ex) {}

		return res;
	}

	/**
	 * 指定されたキーの内容を表す配列を取得する
	 *
	 * @param id
	 * 値がセットされているID
	 * @return 値
	 */
	public static String[] getResourceArrayStringsValue(int id) {
		String[] res = {
		};
		try {
			android.content.res.TypedArray arrayData = getInstance().getResources().obtainTypedArray(id);
			// The array is sized from the TypedArray; on any failure a fresh empty array is
			// returned, so callers never get null.
			res = new String[arrayData.length()];
			for (int index = 0, limit = arrayData.length(); index < limit; index++) {
				res[index] = arrayData.getString(index);
			}
			arrayData.recycle();
		} catch (Exception ex) {
			res = new String[] {
			};
		}

		return res;
	}

	/**
	 * 設定を保持しているオブジェクトを返す
	 *
	 * @return 設定を保持しているオブジェクト
	 */
	public static SharedPreferences getSharedPreferences() {
		return appPreference;
	}

	/**
	 * アプリのリソースから文字列を取得する
	 *
	 * @param id
	 * string.xmlに設定された値。R.string.???
	 * @return 文字列。取得できない場合は空文字列
	 */
	public static String getStrings(int id) {
		// Empty string when the id is unknown or onCreate has not run yet.
		String res = "";
		try {
			res = getInstance().getResources().getString(id);
		} catch (Exception ex) {}
		return res;
	}

	/**
	 * @return the cache
	 */
	public static File getWebcacheDir() {
		File ret = new File(getContext().getCacheDir(), "webcahce");
		if (!ret.exists()) {
			ret.mkdirs();
		}

		return ret;
	}


	/**
	 * ディスプレイのサイズを取得する<br>
	 * 縦横の場合に合わせて取得される
	 *
	 * @return ディスプレイのサイズ
	 */
	public static android.graphics.Point getWindowSize() {

		Point res;

		// Orientation is re-read on every call; only PORTRAIT takes the first branch, so square or
		// undefined orientations use the landscape cache.
		Configuration configration = getContext().getResources().getConfiguration();
		if (configration.orientation == Configuration.ORIENTATION_PORTRAIT) {

			// 縦の場合

			if (windowSizePortrait != null) {
				res = windowSizePortrait;
			} else {
				windowSizePortrait = new Point();
				WindowManager wm = (WindowManager)getInstance().getSystemService(WINDOW_SERVICE);
				android.view.Display disp = wm.getDefaultDisplay();

				// Both branches fill the same Point, which is stored in the static field and
				// returned on every later call in this orientation.
				if (13 > BUILD_VERSION) {
					// Honeycomb MR2より前の場合
					windowSizePortrait.x = disp.getWidth();
					windowSizePortrait.y = disp.getHeight();
				} else {
					// Honeycomb MR2以後の場合
					disp.getSize(windowSizePortrait);
				}
				res = windowSizePortrait;
			}
		} else {
			// 横の場合

			if (windowSizeLandscape != null) {
				res = windowSizeLandscape;
			} else {
				windowSizeLandscape = new Point();
				WindowManager wm = (WindowManager)getInstance().getSystemService(WINDOW_SERVICE);
				android.view.Display disp = wm.getDefaultDisplay();
				if (13 > BUILD_VERSION) {
					// Honeycomb MR2より前の場合
					windowSizeLandscape.x = disp.getWidth();
					windowSizeLandscape.y = disp.getHeight();
				} else {
					// Honeycomb MR2以後の場合
					disp.getSize(windowSizeLandscape);
				}
				res = windowSizeLandscape;
			}

		}
		return res;
	}

	/**
	 * インフレーター
	 *
	 * @param resourceId
	 * @param root
	 * @param attachToRoot
	 * @return ビュー
	 */
	public static <T> T inflate(int resourceId, ViewGroup root, boolean attachToRoot) {
		// Created once from the Application's system service, so views inflated here use the
		// application context; the Context overload below inflates with the caller's context
		// instead.
		if (inflater == null) {
			inflater = (LayoutInflater)getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		// The cast to T is unchecked, so a wrong target type only fails as a ClassCastException
		// where the caller assigns the result.
		return (T)inflater.inflate(resourceId, root, attachToRoot);
	}

	/**
	 * initialize a View by inflating a layout resource.
	 *
	 * @param context
	 * コンテキスト
	 * @param resourceId
	 * ビューID
	 * @param root
	 * ルートビュー
	 * @param attachToRoot
	 * ルートビューに接合するか否か
	 * @return ビュー
	 */
	public static <T> T inflate(Context context, int resourceId, ViewGroup root, boolean attachToRoot) {
		// A new inflater is taken from the given context on each call; nothing is cached.
		LayoutInflater inflater = LayoutInflater.from(context);
		return (T)inflater.inflate(resourceId, root, attachToRoot);
	}

	/**
	 * 10インチタブレットか否かを判定する
	 *
	 * @return タブレットかどうかを示す真偽値。true=10インチタブレット。false=7インチタブレット、スマートフォン
	 */
	public static boolean is10Tablet() {
		// Read from a boolean resource picked by resource qualifiers; false when the resource
		// cannot be read.
		return getBool(R.bool.Is10Tablet);
	}

	/**
	 * 7インチタブレットか否かを判定する
	 *
	 * @return タブレットかどうかを示す真偽値。true=7インチタブレット。false=10インチタブレット、スマートフォン
	 */
	public static boolean is7Tablet() {
		return getBool(R.bool.Is7Tablet);
	}

	public static boolean isPhone() {
		return getBool(R.bool.IsPhone);
	}

	/**
	 * 現在の画面が縦か否かを判定する
	 *
	 * @return true=縦
	 */
	public static boolean isPortrait() {
		Resources resources = getResource();
		Configuration config = resources.getConfiguration();
		// A square or undefined orientation counts as not portrait.
		return (config.orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * 指定されたキーの値を削除する。
	 *
	 * @param key
	 * 削除したい値のKey
	 */
	public static void removePreference(String key) {

		android.content.SharedPreferences.Editor el = null;

		try {
			// The editor is still committed in finally even if remove threw after edit() returned.
			el = getSharedPreferences().edit();
			el.remove(key);
		} catch (Exception ex) {
			Log.d(getAppName(), "removePreference", ex);
		} finally {
			commitSharedPreference(el);
		}
	}

	/**
	 * 端末の文字設定の倍率を保存する
	 */
	private static void saveDeviceFontScale() {
		Configuration configuration = getInstance().getResources().getConfiguration();
		// Called in onCreate before any setFontSize rewrites configuration.fontScale, so it holds
		// the device's own setting used when the font index is 0.
		deviceFontScale = configuration.fontScale;
	}

	/**
	 * ダウンロードサービスを表すオブジェクトを設定する
	 *
	 * @param downloadService
	 * ダウンロードサービスインスタンス
	 */
	public static void setDownloadService(DownloadService downloadService) {
		App.downloadService = downloadService;
	}

	/**
	 * 文字の拡大率を設定する<br>
	 * ドットピッチに関する値を変更する必要がある場合使用する。
	 */
	public static void setFontMult() {
		android.util.DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// With density 2.0 and scaledDensity 2.3 (a system font scale of 1.15), fontMult becomes
		// 1.15.
		fontMult = displayMetrics.scaledDensity / displayMetrics.density;
	}

	/**
	 * 渡されたアクティビティーのフォントサイズを設定する<br>
	 * 設定の値に応じてフォントサイズを決定する
	 *
	 * @param activity
	 * フォントサイズを設定する対象になっているアクティビティー
	 */
	public static void setFontSize(Activity activity) {
		String fontSizeKey = "conf_ui_fontsize_general";

		float scale = 0F;

		// The first matching type wins; any activity not listed uses the general key, and the
		// three settings-related screens share one key.
		if (activity instanceof BookmarkActivity) {
			fontSizeKey = "conf_ui_fontsize_bookmark";
		} else if (activity instanceof HistoryActivity) {
			fontSizeKey = "conf_ui_fontsize_history";
		} else if (activity instanceof DownloadActivity) {
			fontSizeKey = "conf_ui_fontsize_download";
		} else if (activity instanceof ArchiveActivity) {
			fontSizeKey = "conf_ui_fontsize_readitlater";
		} else if (activity instanceof ConfigrationFragmentActivity) {
			fontSizeKey = "conf_ui_fontsize_settings";
		} else if (activity instanceof GestureEditActivity) {
			fontSizeKey = "conf_ui_fontsize_settings";
		} else if (activity instanceof GestureSimpleEditActivity) {
			fontSizeKey = "conf_ui_fontsize_settings";
		}

		// The index is usually stored as a string and parsed by getPreferenceInt; 0 or anything
		// outside 1 to 5 keeps the device scale.
		int fonsizeIndex = getPreferenceInt(fontSizeKey, 0);
		android.content.res.Configuration configuration = getInstance().getResources().getConfiguration();

		/**
		 * デバイスのフォントサイズを読み替え
		 *
		 * @see android.content.res.Configuration#fontScale
		 */
		scale = deviceFontScale;

		// Index 4, for example, sets scale to 1.15F regardless of the device setting.
		switch (fonsizeIndex) {
			case 1:
				scale = 0.7F;
				break;
			case 2:
				scale = 0.85F;
				break;
			case 3:
				scale = 1F;
				break;
			case 4:
				scale = 1.15F;
				break;
			case 5:
				scale = 1.3F;
				break;
		}
		// The Configuration from the application resources is modified and written back, so the
		// scale applies to every lookup through App's resources until the next call; each activity
		// has to call this again to apply its own key.
		configuration.fontScale = scale;
		android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// scaledDensity is rebuilt from the chosen scale; with density 2.0 and scale 1.15 it
		// becomes 2.3.
		metrics.scaledDensity = configuration.fontScale * metrics.density;
		getInstance().getResources().updateConfiguration(configuration, metrics);
	}

	/**
	 * 設定値にboolean値を設定する<br>
	 * 保存まで行う
	 *
	 * @param key
	 * キー
	 * @param value
	 * 値
	 */
	public static void setPreferenceBoolean(String key, boolean value) {
		android.content.SharedPreferences.Editor el = null;
		try {
			// Same pattern as the other setters: edit, put one value, then commit in finally even
			// if put threw.
			el = getSharedPreferences().edit();
			el.putBoolean(key, value);
		} catch (Exception ex) {
			Log.d(getAppName(), "setBoolean", ex);
		} finally {
			commitSharedPreference(el);
		}
	}

	/**
	 * 設定値にFloat値を設定する<br>
	 * 保存まで行う
	 *
	 * @param key
	 * キー
	 * @param value
	 * 値
	 */
	public static void setPreferenceFloat(String key, float value) {
		android.content.SharedPreferences.Editor el = null;
		try {
			el = getSharedPreferences().edit();
			el.putFloat(key, value);
		} catch (Exception ex) {
			Log.d(getAppName(), "setFloat", ex);
		} finally {
			commitSharedPreference(el);
		}
	}

	/**
	 * 設定値にInt値を設定する<br>
	 * 保存まで行う
	 *
	 * @param key
	 * キー
	 * @param value
	 * 値
	 */
	public static void setPreferenceInt(String key, int value) {
		android.content.SharedPreferences.Editor el = null;
		try {
			el = getSharedPreferences().edit();
			el.putInt(key, value);
		} catch (Exception ex) {
			Log.d(getAppName(), "setInt", ex);
		} finally {
			commitSharedPreference(el);
		}
	}

	/**
	 * 設定値にLong値を設定する<br>
	 * 保存まで行う
	 *
	 * @param key
	 * キー
	 * @param value
	 * 値
	 */
	public static void setPreferenceLong(String key, long value) {
		SharedPreferences.Editor el = null;
		try {
			el = getSharedPreferences().edit();
			el.putLong(key, value);
		} catch (Exception ex) {
			Log.d(getAppName(), "setLong", ex);
		} finally {
			commitSharedPreference(el);
		}
	}

	/**
	 * 設定値にString値を設定する<br>
	 * 保存まで行う
	 *
	 * @param key
	 * キー
	 * @param value
	 * 値
	 */
	public static void setPreferenceString(String key, String value) {
		SharedPreferences.Editor el = null;
		try {
			el = getSharedPreferences().edit();
			el.putString(key, value);
		} catch (Exception ex) {
			Log.d(getAppName(), "setString", ex);
		} finally {
			commitSharedPreference(el);
		}
	}

	/**
	 * 設定値にString集合を設定する<br>
	 * 保存まで行う
	 *
	 * @param key
	 * キー
	 * @param value
	 * 値
	 */
	public static void setPreferenceStringSet(String key, Set<String> value) {
		SharedPreferences.Editor el = null;
		try {
			el = getSharedPreferences().edit();
			// Stored with putStringSet; it is read back through getPreferenceStingSet.
			el.putStringSet(key, value);
		} catch (Exception ex) {
			Log.d(getAppName(), "setString", ex);
		} finally {
			commitSharedPreference(el);
		}
	}

	/**
	 * アプリのcacheフォルダをクリアする
	 */
	public void clearCacheDir() {
		// The icon and web cache folders live under the cache dir, so they are removed too; their
		// getters recreate them on the next call.
		IOUtil.delete(getCacheDir());
	}

	/**
	 * アプリ起動時の初期化処理
	 */
	@Override
	public void onCreate() {

		SW.Sg();
		// instance, mHandler and appPreference must be set before the calls below, because
		// ThemeManager, LocaleUtil and getPreferenceInt are reached through the static getters.
		super.onCreate();
		// クラスインスタンス作成
		instance = this;
		mHandler = new android.os.Handler();
		// 設定オブジェクト作成・登録
		appPreference = PreferenceManager.getDefaultSharedPreferences(this);

		ThemeManager.applyActivityTheme(this, false);

		// 言語設定
		LocaleUtil.setLocale(getContext()
			, App.getPreferenceInt("conf_language_locale_new", 0)
			, true);

		// Must run before setFontSize changes the configuration, or the saved value would not be
		// the device's own scale.
		saveDeviceFontScale();

		ThreadUtil.init();

		// Computed once at startup from the current display metrics; call setFontMult again if
		// those change.
		setFontMult();

		// ディレクトリ作成
		File cacheDir = getCacheDir();
		if (null != cacheDir) {
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		}

        // この時点では常にfalseで
        setPreferenceBoolean("conf_use_download_support", false);

        // getExternalFilesDir returns null when external storage is unavailable; exists() then
        // throws NullPointerException, which the catch absorbs so startup continues without the
        // directory.
        try {
            File sdDir = getExternalFilesDir(null);

            if (!sdDir.exists()) {
                sdDir.mkdirs();
            }

        } catch (Exception ex) {

            // 外部ストレージにない！
        }

	}
}
