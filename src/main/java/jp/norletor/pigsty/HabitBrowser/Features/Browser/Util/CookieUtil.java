/*
 * Saves in-memory WebView cookies to storage at points in the page lifecycle, and no exception
 * from any method reaches the caller because each catches Exception and only logs it. onCreate
 * must run first, since CookieSyncManager.getInstance needs createInstance to have been called.
 * resetSync and stopSync use CookieSyncManager on every version.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Cookieの保存（メモリ→ストレージ）の同期を行うクラス
 * 5.0未満はCookieSyncManager、5.0以降はCookieManager.flush()で保存する。
 *
 */
@SuppressWarnings("deprecation")
public class CookieUtil {

	/**
	 * 同期の準備をする（Activity作成時）
	 * @param context Context
	 */
	public static void onCreate(Context context) {
		try {
			CookieSyncManager.createInstance(context);
			CookieManager.getInstance();
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	/**
	 * Cookieを保存する（ページ読み込み完了時）
	 */
	public static void sync() {
		try {
			// From Lollipop on, flush writes cookies directly; older versions ask the
			// CookieSyncManager to write them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				CookieManager.getInstance().flush();
			} else {
				CookieSyncManager.getInstance().sync();
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	/**
	 * 同期のタイマを初期化する（ページ読み込み開始時）
	 */
	public static void resetSync() {
		try {
			CookieSyncManager.getInstance().resetSync();
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	/**
	 * 同期を止める（Cookie削除前）
	 */
	public static void stopSync() {
		try {
			CookieSyncManager.getInstance().stopSync();
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}
}
