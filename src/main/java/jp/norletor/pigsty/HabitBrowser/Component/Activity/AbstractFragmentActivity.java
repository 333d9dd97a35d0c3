package jp.norletor.pigsty.HabitBrowser.Component.Activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.view.KeyEvent;

import jp.norletor.pigsty.HabitBrowser.Component.Fragment.AbstractFragment;

/**
 * フラグメントアクティビティクラス
 */
public abstract class AbstractFragmentActivity extends Activity {
	/** キー長押し */
	private boolean KeyLongPress = false;
	/** キーダウン */
	private boolean KeyDown = false;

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

		// BACK is tracked only on its first event, so onKeyLongPress fires and the isTracking
		// check in onKeyUp passes. KeyLongPress is reset on each fresh press.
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
		boolean res = false;

		// キーダウンなしで来た場合
		if(KeyDown == false) {
			// A key up with no down seen here is consumed and not handled.
			res = true;
			return res;
		}
		// キーアップ
		KeyDown = false;

		// After a long press the up is skipped, so the short action never follows the long one.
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
		if(res == false) {
			// Unconsumed keys fall through to the platform, so BACK keeps its default behaviour.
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
		return false;
	}

	/**
	 * view取得
	 * @param <T> viewの型
	 * @param id  ID
	 * @return view
	 */
	@SuppressWarnings("unchecked")
	public <T> T findViewByIdExt(int id) {
		// The cast is unchecked: a wrong T fails with ClassCastException at the caller, and an
		// unknown id gives null.
		return (T)findViewById(id);
	}
	/**
	 * ハンドラーを取得する
	 * @return ハンドラー
	 */
	public abstract Handler getHandler();

	/**
	 * 現在のフラグメントを取得する
	 * @param id Fragment ID
	 * @return 現在のフラグメント
	 */
	protected AbstractFragment getCurrentFragment(int id) {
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
	 * @param key Fragmentキー
	 * @param id Fragment ID
	 */
	protected void replaceFragment(AbstractFragment fragment, String key, int id) {
		// フラグメントマネージャーを取得
		FragmentManager fragmentManager = getFragmentManager();
		// フラグメントトランザクション開始
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// フラグメントを置き換え
		fragmentTransaction.replace(id, fragment, key);
		// バックスタックに積む
		fragmentTransaction.addToBackStack(null);
		// The key given to replace is the tag that replaceHistoryFragment later searches for.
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
		FragmentManager fragmentManager = getFragmentManager();
		// 履歴から取得
		Fragment fragment = fragmentManager.findFragmentByTag(key);
		// If no fragment has this tag, nothing is committed and the caller gets false.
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
}
