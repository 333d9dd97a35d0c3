package jp.norletor.pigsty.HabitBrowser.host;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric's WebView has no provider behind WebIconDatabase.getInstance(); this gives the
 * app an icon database that keeps no icons (the page icons reach the app through WebChromeClient instead).
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {

	private static final WebIconDatabase INSTANCE = new WebIconDatabase() {
		@Override public void open(String path) { }
		@Override public void close() { }
		@Override public void removeAllIcons() { }
		@Override public void requestIconForPageUrl(String url, IconListener listener) { }
		@Override public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) { }
		@Override public void retainIconForPageUrl(String url) { }
		@Override public void releaseIconForPageUrl(String url) { }
	};

	@Implementation
	protected static WebIconDatabase getInstance() {
		return INSTANCE;
	}
}
