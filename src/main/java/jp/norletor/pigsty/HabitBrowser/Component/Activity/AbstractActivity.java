/*
 * Base activity that applies the locale, theme and orientation before the platform onCreate, then
 * moves layout building to onStart. The created flag is set in onCreate and cleared in onPause, so
 * buildLayout and the brightness setting run only on the first onStart after each creation. Every
 * onStart calls applySettings with the selected theme. Two shared flags, KeyDown and KeyLongPress,
 * make each press reach doKeyPress either as a long press or as a short press on release, never
 * both. On resume, hardware rendering is applied to the views whose ids a subclass returns from
 * getRenderingViewIds.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Fragment.AbstractFragment;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Brightness.BrightnessManager;
import jp.norletor.pigsty.HabitBrowser.Util.Locale.LocaleUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Orientation.OrientationManager;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
* <pre>
* アクティビティクラス
* </pre>
*/
public abstract class AbstractActivity extends Activity {
	/** create済み */
	private boolean created = false;
	/** onCreate用 */
	private Bundle onCreateBundle = null;

	/** キー長押し */
	private boolean KeyLongPress = false;
	/** キーダウン */
	private boolean KeyDown = false;

	/** 本文ハードウェアレンダリングビューリスト */
	private HashMap<Integer, View> viewHashMap = new HashMap<Integer, View>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Localeを適用
		LocaleUtil.applyLocale(this);
		// テーマを設定
		ThemeManager.applyActivityTheme(this, isNoTitle());
		// 画面向きを設定
		OrientationManager.apply(this);

		// Locale, theme and orientation are handled before this call, so they are in place when
		// the platform creates the activity.
		super.onCreate(savedInstanceState);

		// create済み
		created = true;
		// onCreate用
		onCreateBundle = savedInstanceState;

		// 並び替え画像読み込み
		ActionToolbarManager.readSortImage();
	}

	/**
	 * Activityの作成
	 * @param savedInstanceState 保存インスタンス
	 */
	protected abstract void buildLayout(Bundle savedInstanceState);

	/**
	 * Activityのタイトルなし設定を取得する
	 * @return true:タイトルなし
	 */
	protected abstract boolean isNoTitle();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		// Runs on every resume, so the rendering preference is read again whenever the activity
		// returns to the front.
		super.onResume();
		// ハードウェアレンダリングを設定
		setViewHardwareRendering();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		// The saved Bundle is handed to buildLayout once and then cleared, so getOnCreateBundle
		// returns null afterwards. After a stop and restart without a new onCreate, created is
		// false, so only applySettings runs.
		super.onStart();

		// created済みか？
		if(isCreated() == true) {
			// 明るさを設定
			BrightnessManager.applyBrightness(getWindow());

			// onCreate用値を取得
			Bundle bundle = getOnCreateBundle();
			// onCreate用値をクリアー
			onCreateBundle = null;
			// 入力Activityを生成
			buildLayout(bundle);
		}
		// 設定を反映
		applySettings(ThemeManager.getSelectThemeInfo());
	}

	/**
	 * 設定を反映
	 */
	protected abstract void applySettings(ThemeInfo themeInfo);

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		// Clearing created here keeps the next onStart from rebuilding the layout unless onCreate
		// runs again.
		super.onPause();

		// created済み
		created = false;
	}

	/**
	 * view取得
	 * @param <T> viewの型
	 * @param id  ID
	 * @return view
	 */
	@SuppressWarnings("unchecked")
	public <T> T findViewByIdExt(int id) {
		// The cast is unchecked here, so a wrong type fails with ClassCastException at the
		// caller's assignment, not in this method.
		return (T)findViewById(id);
	}

	/**
	 * Activityを取得する
	 * @return Activity
	 */
	public AbstractActivity getActivity() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 *
	 * 長押し時は処理しない
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// キー繰り返し回数
		if (event.getRepeatCount() == 0) {
			// キー長押し判断初期化
			KeyLongPress = false;

			// バックキーか？
			if (keyCode == KeyEvent.KEYCODE_BACK){
				// ロングプレスを使う場合、このメソッドから返ってくるまで処理後はキーを押し続けてもonKeyLongPress()が呼ばれない
				event.startTracking();
			}
		}
		// キーダウン
		KeyDown = true;

		// Tracking the back key on its first down event lets onKeyLongPress fire and lets onKeyUp
		// check isTracking.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// キー長押し
		KeyLongPress = true;

		// キーの長押しを処理
		boolean res = doKeyPress(keyCode, true);
		// A long press that the subclass does not handle falls back to the platform default.
		if(res == false) {
			res = super.onKeyLongPress(keyCode, event);
		}
		return res;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A key-up with no key-down seen by this activity is consumed and reported as handled, so
		// neither doKeyPress nor the platform acts on it.
		boolean res = false;

		// キーダウンなしで来た場合
		if(KeyDown == false) {
			res = true;
			return res;
		}
		// キーアップ
		KeyDown = false;

		// After a long press the release is ignored, so the same press does not also run as a
		// short press. The back key counts only if it was tracked and not canceled.
		if(KeyLongPress == false) {
			// バックキーか ?
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// キーダウン後にキーアップされた場合
				if (event.isTracking() && !event.isCanceled()) {
					// キーを処理
					res = doKeyPress(keyCode, false);
				}
			}
			else {
				// キーを処理
				res = doKeyPress(keyCode, false);
			}
		}
		// Short presses that doKeyPress leaves unhandled, and every release after a long press, go
		// to the platform handler.
		if(res == false) {
			res = super.onKeyUp(keyCode, event);
		}
		return res;
	}

	/**
	 * キーを処理
	 * @param keyCode コードをキー
	 * @param isLong  ロングプレス
	 * @return true:処理済み
	 */
	protected boolean doKeyPress(int keyCode, boolean isLong) {
		// By default no key is handled, so every key falls through to the platform behavior.
		return false;
	}

	/**
	 * ハンドラーを取得する
	 * @return ハンドラー
	 */
	public Handler getHandler() {
		// Returns null unless a subclass overrides it, so callers must allow for null.
		return null;
	}

	/**
	 * 現在のフラグメントを取得する
	 * @param id Fragment ID
	 * @return 現在のフラグメント
	 */
	protected AbstractFragment getCurrentFragment(int id) {
		// Returns null both when the container holds no fragment and when it holds one that is not
		// an AbstractFragment.
		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(id);
		AbstractFragment abstractFragment = null;
		if(fragment == null) {
			return abstractFragment;
		}
		else  {
			if(!(fragment instanceof AbstractFragment)) {
				return abstractFragment;
			}
			abstractFragment = (AbstractFragment)fragment;
		}
		return abstractFragment;
	}

	/**
	 * フラグメントを置き換え、バックスタックに積む
	 * @param fragment フラグメントオブジェクト
	 * @param id Fragment ID
	 */
	protected void replaceFragment(AbstractFragment fragment, int id) {
		// Adding to the back stack lets the back key return to the previous fragment. No tag is
		// given, so replaceHistoryFragment cannot find this fragment by key.
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.replace(id, fragment);
		// バックスタックに積む
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * 履歴からフラグメントを置き換え、バックスタックに積む
	 * @param key Fragmentキー
	 * @param id Fragment ID
	 * @return false:履歴から見つからなかった
	 * @return true:履歴から見つかり置き換えた
	 */
	protected boolean replaceHistoryFragment(String key, int id) {
		// Looks up an existing fragment by tag, re-shows it in the container with the same tag and
		// pushes the change onto the back stack. Returns false and changes nothing when no
		// fragment has that tag.
		FragmentManager fragmentManager = getFragmentManager();
		// 履歴から取得
		Fragment fragment = fragmentManager.findFragmentByTag(key);
		if(fragment == null) {
			return false;
		}

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(id, fragment, key);
		// バックスタックに積む
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
		return true;
	}

	/**
	 * 全画面表示設定を反映
	 */
	protected void setOtherFullscreen() {
		// Example: the global setting is on, the screen is portrait and the vertical override is
		// on, so isFullScreen becomes false and FLAG_FULLSCREEN is cleared. Orientations other
		// than portrait or landscape keep the global setting.
		boolean isFullScreen = App.getPreferenceBoolean("conf_fullscreen", false);

		// 縦画面か？
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 縦画面のフルスクリーンを無効か ?
			if (App.getPreferenceBoolean("conf_general_disable_fullscreen_vertical", false)) {
				// 全画面表示しない
				isFullScreen = false;
			}
		}
		// 横画面か？
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横画面のフルスクリーンを無効か ?
			if (App.getPreferenceBoolean("conf_general_disable_fullscreen_horizon", false)) {
				// 全画面表示しない
				isFullScreen = false;
			}
		}

		// 全画面表示か？
        if(isFullScreen == true) {
            // 待機
    		App.getHandler().postDelayed(new Runnable() {
	            // The flag change runs 10 ms later on the App handler, not during this call.
	            @Override
	            public void run() {
	                // Setting fullscreen also clears FLAG_FORCE_NOT_FULLSCREEN, which would
	                // otherwise keep the window out of fullscreen.
	                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	            	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	            }
    		}, 10);
        }
        else {
            // 待機
        	App.getHandler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	        		// 全画面表示を解除
	            	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	            }
        	}, 10);
        }
	}

	/**
	 * ハードウェアレンダリングビューIDリストを取得
	 * @return ハードウェアレンダリングビューIDリスト
	 */
	protected int[] getRenderingViewIds() {
		// オーバーライド先で完結
		return null;
	}

	/**
	 * 本文にハードウェアレンダリングを設定
	 */
	private void setViewHardwareRendering() {
		// The views are looked up only while the map is empty. Example: with ids {a, b} where b is
		// missing, a is cached and b is logged once, then never retried. If no id resolves, the
		// lookup repeats on every resume.
		if(viewHashMap.isEmpty()) {
			int[] ids = getRenderingViewIds();
			// 未設定か？
			if ((ids == null) || (ids.length == 0)) {
				return;
			}
			// ビューリスト取得
			for (int id : ids) {
				// 存在しないViewが混じる場合があるのでログ出力して続行
				try {
					View view = findViewById(id);
					if (view == null) {
						throw new Exception("View id [" + id + "] not found.");
					}
					// ビュー設定
					viewHashMap.put(id, view);
				}
				catch (Exception ex) {
					Util.LogError(ex);
				}
			}
		}
		// ハードウェアレンダリング設定状態を取得
		boolean isRendering = App.getPreferenceBoolean("conf_content_hardwear_rendering", App.getBool(R.bool.ui_hardware_rendering));
		UIUtil.setHardweaRendering(viewHashMap.values(), isRendering);
	}

	/**
	 * 作成済みを取得する
	 * @return true:作成済み
	 */
	protected boolean isCreated() {
		return created;
	}

	/**
	 * 作成済みを設定する
	 * @param created true:作成済み
	 */
	protected void setCreated(boolean created) {
		// Lets a subclass decide whether the next onStart rebuilds the layout.
		this.created = created;
	}

	/**
	 * onCreate用Bundleを取得する
	 * @return onCreate用Bundle
	 */
	public Bundle getOnCreateBundle() {
		// Non-null only between onCreate and the onStart that clears it, and only if the platform
		// passed a saved Bundle.
		return onCreateBundle;
	}
}
