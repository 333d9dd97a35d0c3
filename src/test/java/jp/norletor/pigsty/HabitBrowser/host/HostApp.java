package jp.norletor.pigsty.HabitBrowser.host;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;

/**
 * Host stand-in for the tests (robolectric.properties): Android creates an app's content providers before
 * Application.onCreate, Robolectric only on their first use. Until then SQLiteProvider's static instance, which
 * the Table classes use, would still be the previous test's, with its database: the provider is created first.
 */
public class HostApp extends App {

	@Override
	public void onCreate() {
		getContentResolver().getType(Contract.BOOKMARK.contentUri);
		super.onCreate();
	}
}
