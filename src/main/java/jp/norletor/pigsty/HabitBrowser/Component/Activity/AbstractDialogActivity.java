/*
 * Base for dialog-style activities that do not extend AbstractActivity. After the platform
 * onCreate it applies the same fullscreen preferences with the same per-orientation overrides.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;

/**
 * ダイアログアクティビティクラス
 */
public class AbstractDialogActivity extends Activity {
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The preferences are applied once per creation, so an orientation change only takes
		// effect if the platform recreates the activity.
		super.onCreate(savedInstanceState);

		// 全画面表示設定を反映
		setOtherFullscreen();
	}

	/**
	 * 全画面表示設定を反映
	 */
	protected void setOtherFullscreen() {
		// The global fullscreen setting is turned off when the override for the current
		// orientation is set. Orientations other than portrait or landscape keep the global
		// setting.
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
	            // The window flags change 10 ms later on the App handler. Entering fullscreen also
	            // clears FLAG_FORCE_NOT_FULLSCREEN.
	            @Override
	            public void run() {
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

}
