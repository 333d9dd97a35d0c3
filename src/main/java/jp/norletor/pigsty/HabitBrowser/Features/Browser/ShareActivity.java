/*
 * Takes an ACTION_SEND share and forwards its text to BrowserActivity as ACTION_SEND with
 * EXTRA_TEXT; any other intent yields false, so the base class opens the browser plainly.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import android.content.Intent;

/**
 * アプリ共有用アクティビティ
 *
 */
public class ShareActivity extends AbstractIntentActivity {

	protected boolean doIntent(Intent now) {
		// Intents replayed from the recent-apps list are skipped so an old share is not sent
		// again.
		if (now != null && (now.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			String action = now.getAction();
			if (action != null && android.content.Intent.ACTION_SEND.equals(action)) {
				String url = now.getStringExtra(Intent.EXTRA_TEXT);
				// A "url" extra overrides EXTRA_TEXT even when it holds null, which the next check
				// turns into an empty string.
				if (now.hasExtra("url")) {
					url = now.getStringExtra("url");
				}
				if (url == null) {
					url = "";
				}

				try {
					Intent intent = new Intent();
					intent.setClass(this, BrowserActivity.class);
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, url);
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
