/*
 * Forwards an ACTION_WEB_SEARCH query to BrowserActivity as the same action with the
 * SearchManager.QUERY extra; other intents return false.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import android.app.SearchManager;
import android.content.Intent;

/**
 * Web検索用アクティビティ
 *
 */
public class WebSearchActivity extends AbstractIntentActivity {

	protected boolean doIntent(Intent now) {
		if (now != null && (now.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			String action = now.getAction();
			if (action != null && Intent.ACTION_WEB_SEARCH.equals(action)) {
				// A missing query becomes an empty string, so BrowserActivity always receives a
				// non-null keyword.
				String keyword = now.getStringExtra(SearchManager.QUERY);
				if (keyword == null) {
					keyword = "";
				}

				try {
					Intent intent = new Intent();
					intent.setClass(this, BrowserActivity.class);
					intent.setAction(Intent.ACTION_WEB_SEARCH);
					intent.putExtra(SearchManager.QUERY, keyword);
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
