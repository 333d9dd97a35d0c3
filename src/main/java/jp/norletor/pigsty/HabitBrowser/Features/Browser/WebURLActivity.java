/*
 * Takes an ACTION_VIEW or NFC NDEF_DISCOVERED intent, works out a URL from its data or EXTRA_TEXT,
 * strips the web scheme from habit: addresses, and forwards the URL to BrowserActivity as
 * ACTION_VIEW together with a from_habit int. Other intents return false.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import android.content.Intent;
import android.net.Uri;

import jp.norletor.pigsty.HabitBrowser.Util.Is;

/**
 * URL表示用アクティビティ
 *
 */
public class WebURLActivity extends AbstractIntentActivity {

	protected boolean doIntent(Intent now) {

		if (now != null && (now.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			String action = now.getAction();
			if (action != null && (android.content.Intent.ACTION_VIEW.equals(action) ||
					android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))) {
				// Tries the data URI first, then EXTRA_TEXT when that is blank, then an empty
				// string; a null url would fail on startsWith below, hence the empty-string
				// fallback.
				String url = (now.getData() != null) ? now.getData().toString() : now.getDataString();
				if (Is.isBlank(url)) {
					url = now.getStringExtra(Intent.EXTRA_TEXT);
				}
				if (url == null) {
					url = "";
				}

				// スキーム部分のみを取り除き "habit:" 以降を残す
				if (url.startsWith("http://habit:")) {
					url = url.substring("http://".length());
				} else if (url.startsWith("https://habit:")) {
					url = url.substring("https://".length());
				}

				// from_habit is always passed on, as 0 when the incoming intent lacks it.
				int habitId = 0;
				if (now.hasExtra("from_habit")) {
					habitId = now.getIntExtra("from_habit", 0);
				}

				try {
					Intent intent = new Intent();
					intent.setClass(this, BrowserActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					intent.putExtra("from_habit", habitId);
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
