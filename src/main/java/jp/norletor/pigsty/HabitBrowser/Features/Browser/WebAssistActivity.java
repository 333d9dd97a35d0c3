/*
 * Forwards an ACTION_ASSIST launch to BrowserActivity, returning false for other intents so the
 * base class opens the browser without an action.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import android.content.Intent;
import android.os.Build;

/**
 * アシスト起動用アクティビティ
 *
 */
public class WebAssistActivity extends AbstractIntentActivity {

	protected boolean doIntent(Intent now) {
		if (now != null && (now.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			String action = now.getAction();
			if (action != null && Intent.ACTION_ASSIST.equals(action)) {
				try {
					Intent intent = new Intent();
					intent.setClass(this, BrowserActivity.class);
					// The action is copied only on API 16 and above; below that BrowserActivity
					// gets an intent with no action.
					if (Build.VERSION.SDK_INT >= 16) {
						intent.setAction(Intent.ACTION_ASSIST);
					}
					startActivity(intent);
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}
		return false;
	}

}
