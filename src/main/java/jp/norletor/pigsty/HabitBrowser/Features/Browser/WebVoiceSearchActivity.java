/*
 * Forwards a voice search results intent to BrowserActivity under the same action, with the same
 * list of result URLs; other intents return false.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import android.content.Intent;

import java.util.ArrayList;

/**
 * 音声検索結果用アクティビティ
 *
 */
public class WebVoiceSearchActivity extends AbstractIntentActivity {

	protected boolean doIntent(Intent now) {
		if (now != null && (now.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			String action = now.getAction();
			if (action != null && "android.speech.action.VOICE_SEARCH_RESULTS".equals(action)) {
				// The list may be null when the extra is absent; it is passed on unchanged, not
				// replaced with an empty list.
				ArrayList<String> urls = now.getStringArrayListExtra("android.speech.extras.VOICE_SEARCH_RESULT_URLS");

				try {
					Intent intent = new Intent();
					intent.setClass(this, BrowserActivity.class);
					// Raw action and extra strings are used here, the same ones checked above, so
					// the forwarded intent carries matching keys.
					intent.setAction("android.speech.action.VOICE_SEARCH_RESULTS");
					intent.putStringArrayListExtra("android.speech.extras.VOICE_SEARCH_RESULT_URLS", urls);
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
