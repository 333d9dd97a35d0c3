/*
 * onCreate hands the launching intent to the subclass's doIntent; if that returns false, a bare
 * intent opens BrowserActivity instead, and any error from that is swallowed. The activity always
 * finishes itself afterwards, so it never stays on screen.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * IntentをBrowserActivityに流す抽象クラス
 * ユーザーに意識させないように変換してくれる
 *
 */
public abstract class AbstractIntentActivity extends Activity {

	protected abstract boolean doIntent(Intent intent);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!doIntent(getIntent())) {
			try {
				Intent intent = new Intent();
				intent.setClass(this, BrowserActivity.class);
				startActivity(intent);
			} catch (Exception e) {
				// 握りつぶし
			}
		}
		finish();
	}

}
