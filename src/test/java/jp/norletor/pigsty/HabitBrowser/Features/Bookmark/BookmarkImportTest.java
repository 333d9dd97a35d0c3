/*
 * Drives the bookmark screen's import and export commands under Robolectric, then checks what the
 * bookmark table holds afterwards. Each test seeds its source first: in-memory content providers
 * registered under the system browser's authorities, an HTML file in external storage, or a local
 * SyncServer started for the test. It then opens the screen through BookmarkScreenTest.open and
 * fires a menu id. Each test waits for the toast the command posts, because the work finishes off
 * the main thread, and reads TableBookmark only after that toast has appeared.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Bookmark;

import static jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkScreenTest.add;
import static jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkScreenTest.button;
import static jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkScreenTest.dialog;
import static jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkScreenTest.item;
import static jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkScreenTest.menu;
import static jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkScreenTest.open;
import static jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkScreenTest.stored;
import static jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.Browser;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;
import jp.norletor.pigsty.syncserver.SyncServer;

/** Bookmarks in and out of the bookmark screen: the system browser, HTML files, Firefox Sync (J95-J97). */
@RunWith(RobolectricTestRunner.class)
public class BookmarkImportTest {

	/** The system browser's bookmark provider (another app's), keeping its rows as that app does. */
	public static class SystemBrowserProvider extends ContentProvider {
		/**
		 * In-memory database that onCreate creates; OlderBrowserProvider alters it through
		 * super.db, so it must exist before the subclass adds its column.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so each provider instance, and so each
			// test, starts with an empty table.
			db = SQLiteDatabase.create(null);
			// deleted defaults to 0, so rows inserted without it, as in the older-browser test,
			// count as live; the two account columns tell local rows from rows synced to an
			// account.
			db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, title TEXT, url TEXT, folder INTEGER, parent INTEGER,"
					+ " account_type TEXT, account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and order pass straight through and the uri is ignored, so
			// whatever path the import queries, it reads this one table with its own filter.
			return db.query("bookmarks", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The answer is the given uri with the new row id appended, as a provider reports an
			// insert.
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("bookmarks", null, values)));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** The older system browser's provider (Browser.BOOKMARKS_URI): bookmarks and history in one flat table. */
	public static class OlderBrowserProvider extends SystemBrowserProvider {
		@Override
		public boolean onCreate() {
			// super.onCreate must run first: it creates db and the bookmarks table that the ALTER
			// below extends.
			super.onCreate();
			// The bookmark flag tells saved bookmarks (1) from history rows (0) in the one flat
			// table; the older-browser test sets it per row.
			super.db.execSQL("ALTER TABLE bookmarks ADD bookmark INTEGER");
			return true;
		}
	}

	/**
	 * Inserts one provider row: a null url makes it a folder, a non-null account marks it as
	 * synced with a fixed account type, and deleted 1 marks a removed row. The call goes to the
	 * provider object directly, so the uri is only echoed back.
	 */
	private static void row(ContentProvider provider, long id, String title, String url, long parent, String account, int deleted) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("title", title);
		values.put("url", url);
		values.put("folder", url == null ? 1 : 0);
		values.put("parent", parent);
		values.put("account_type", account == null ? null : "com.google");
		values.put("account_name", account);
		values.put("deleted", deleted);
		provider.insert(Uri.parse("content://com.android.browser/bookmarks"), values);
	}

	/**
	 * Polls until the latest toast text equals text; waitFor fails after 30 seconds, so a missing
	 * or differently worded toast shows up as a timeout.
	 */
	private static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Titles of the stored rows under parent, in the order selectInFolder returns them; the
	 * asserts compare lists, so that order is part of what they check.
	 */
	private static List<String> titlesIn(long parent) {
		List<String> titles = new ArrayList<String>();
		for (BookmarkInfo info : TableBookmark.selectInFolder(parent)) {
			titles.add(info.getTitle());
		}
		return titles;
	}

	@Test
	public void j95_importFromTheSystemBrowser() {
		// Registered under the com.android.browser authority so that the app's queries for that
		// authority reach this provider.
		ContentProvider provider = Robolectric.buildContentProvider(SystemBrowserProvider.class).create("com.android.browser").get();
		// Row 1 is a root folder with parent 0; rows 2, 4 and 5 hang under it and row 3 under
		// folder 2, giving a two-level tree.
		row(provider, 1, "Bookmarks", null, 0, null, 0);
		row(provider, 2, "Sports", null, 1, null, 0);
		row(provider, 3, "Scores", "http://example.com/scores", 2, null, 0);
		row(provider, 4, "Home", "http://example.com/home", 1, null, 0);
		// 0 + 1 sets deleted to 1, and the final assert expects this row to be left out.
		row(provider, 5, "Removed", "http://example.com/removed", 1, null, 0 + 1);
		// Rows 6 and 7 belong to an account; the expected titles show the account folder is named
		// after the account name, not its own title.
		row(provider, 6, "Synced", null, 0, "me@example.com", 0);
		row(provider, 7, "Phone", "http://example.com/phone", 6, "me@example.com", 0);
		BookmarkActivity screen = open(AppTestSupport.startBrowser());

		// Menu id 5 starts the system-browser import.
		menu(screen, 5);
		waitForToast("Bookmarks imported");
		// The provider's root folder is not copied itself: its live children land at the top
		// level, followed by the account folder.
		assertEquals(List.of("Sports", "Home", "me@example.com"), titlesIn(0));
		assertEquals(List.of("Scores"), titlesIn(stored("Sports").getId()));
		assertEquals("http://example.com/phone", TableBookmark.selectInFolder(stored("me@example.com").getId()).get(0).getUrl());
		assertNull(stored("Removed"));
	}

	/** A bookmark file as another browser writes it: nested folders, entities, attributes in both cases. */
	static final String OTHER_BROWSER = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
			+ "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n"
			+ "<DL><p>\n    <DT><H3 ADD_DATE=\"1\" PERSONAL_TOOLBAR_FOLDER=\"true\">Toolbar</H3>\n    <DL><p>\n"
			+ "        <DT><a href=\"https://example.com/tj?x=1&amp;y=2\" ICON=\"data:image/png;base64,AA==\">Tom &amp; Jerry</a>\n"
			+ "        <DT><H3>Deep</H3>\n        <DL><p>\n            <DT><A HREF='https://example.com/deep'>&lt;Deepest&gt;</A>\n"
			+ "        </DL><p>\n    </DL><p>\n    <DT><A HREF=\"https://example.com/after\">After</A>\n</DL><p>\n";

	@Test
	public void j96_exportAndImportHtml() throws Exception {
		// Titles and URLs with &, < and > check that export writes them as entities and that
		// import reads them back.
		BookmarkInfo folder = add(0, "Tools & Co", null);
		add(folder.getId(), "Search <fast>", "http://example.com/q?a=1&b=2");
		add(0, "Top", "http://example.com/top");
		// Export writes into external storage; mkdirs makes sure that directory exists before the
		// screen uses it.
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		BookmarkActivity screen = open(AppTestSupport.startBrowser());

		// Menu id 7 asks to export, and the positive button confirms it.
		menu(screen, 7);
		button(DialogInterface.BUTTON_POSITIVE);
		waitForToast("Bookmarks exported");
		// The name between bookmarks_ and .html isn't fixed, so the file is found by this filter,
		// and exactly one must exist.
		File[] written = storage.listFiles((dir, name) -> name.startsWith("bookmarks_") && name.endsWith(".html"));
		assertEquals(1, written.length);
		String html = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
		// The pattern wants the folder as an H3 followed by its own DL holding the escaped
		// bookmark, then the top-level bookmark after the folder's closing DL; [^>]* allows any
		// extra attributes.
		assertTrue(html, html.matches("(?s).*<DT><H3[^>]*>Tools &amp; Co</H3>\\s*<DL><p>\\s*"
				+ "<DT><A HREF=\"http://example.com/q\\?a=1&amp;b=2\"[^>]*>Search &lt;fast&gt;</A>\\s*</DL><p>\\s*"
				+ "<DT><A HREF=\"http://example.com/top\"[^>]*>Top</A>.*"));
		// Deleted so that only the file written next is in storage when the import is run.
		written[0].delete();

		Files.write(new File(storage, "exported.html").toPath(), OTHER_BROWSER.getBytes(StandardCharsets.UTF_8));
		// Menu id 6 and then item 1 of the dialog it shows run the HTML import.
		menu(screen, 6);
		item(1);
		waitForToast("Bookmarks imported");
		// Existing rows stay first; the file's top-level folder and bookmark follow, and its H1
		// Bookmarks heading does not become a folder.
		assertEquals(List.of("Tools & Co", "Top", "Toolbar", "After"), titlesIn(0));
		long toolbar = stored("Toolbar").getId();
		assertEquals(List.of("Tom & Jerry", "Deep"), titlesIn(toolbar));
		// &amp; inside the quoted href decodes to a plain &.
		assertEquals("https://example.com/tj?x=1&y=2", stored("Tom & Jerry").getUrl());
		assertEquals("https://example.com/deep", TableBookmark.selectInFolder(stored("Deep").getId()).get(0).getUrl());
		// &lt; and &gt; in a title decode to < and >.
		assertEquals("<Deepest>", stored("<Deepest>").getTitle());
	}

	/**
	 * Records the local Sync server serves: a toolbar folder listing its children by id, a
	 * bookmark, a subfolder with one bookmark, and a record marked deleted. The toolbar's parent
	 * is not among the records, and j97 expects it at the top level.
	 */
	static final String PLAIN = "[{\"id\":\"toolbar\",\"type\":\"folder\",\"title\":\"Bookmarks Toolbar\",\"parentid\":\"places\",\"children\":[\"bm1\",\"fold1\"]},"
			+ "{\"id\":\"bm1\",\"type\":\"bookmark\",\"title\":\"Sync docs\",\"bmkUri\":\"http://example.com/sync\",\"parentid\":\"toolbar\"},"
			+ "{\"id\":\"fold1\",\"type\":\"folder\",\"title\":\"Reading\",\"parentid\":\"toolbar\",\"children\":[\"bm2\"]},"
			+ "{\"id\":\"bm2\",\"type\":\"bookmark\",\"title\":\"Novel\",\"bmkUri\":\"http://example.com/novel\",\"parentid\":\"fold1\"},"
			+ "{\"id\":\"gone\",\"deleted\":true}]";

	/**
	 * Recovery key the server is built with; the wrong-key test shows that a key differing in one
	 * letter makes the import fail.
	 */
	static final String KEY = "a-bcdef-ghijk-lmnop-qrstu-vwxyz";

	/** Fills the Sync account dialog as the user does (the typed server) and presses OK. */
	static void account(String server, String user, String password, String key) {
		((Spinner) dialog().findViewById(R.id.DialogFirefoxImportServerSpinner)).setSelection(1);
		((EditText) dialog().findViewById(R.id.DialogFirefoxImportServerEditText)).setText(server);
		((EditText) dialog().findViewById(R.id.DialogFirefoxImportUserNameEditText)).setText(user);
		((EditText) dialog().findViewById(R.id.DialogFirefoxImportPasswordEditText)).setText(password);
		((EditText) dialog().findViewById(R.id.DialogFirefoxImportRecoverkyEditText)).setText(key);
		// OK starts the import; callers then wait for the toast it ends with.
		button(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void j97_importFromFirefoxSync() throws Exception {
		// Port 0 lets the system choose a free port, read back through getAddress; the server
		// holds one account with PLAIN as its records.
		SyncServer server = new SyncServer(0, "alice@example.com", "secret", KEY, PLAIN);
		try {
			BookmarkActivity screen = open(AppTestSupport.startBrowser());
			// Menu id 12 opens the Sync account dialog that account() fills.
			menu(screen, 12);
			account(server.getAddress(), "alice@example.com", "secret", KEY);
			waitForToast("Bookmarks imported");
		} finally {
			// Stopped in finally so that a failed wait doesn't leave the server running into later
			// tests.
			server.stop();
		}
		// The deleted record adds nothing, and the toolbar folder ends up as the only top-level
		// row.
		assertEquals(List.of("Bookmarks Toolbar"), titlesIn(0));
		long toolbar = stored("Bookmarks Toolbar").getId();
		assertEquals(List.of("Sync docs", "Reading"), titlesIn(toolbar));
		assertEquals("http://example.com/novel", TableBookmark.selectInFolder(stored("Reading").getId()).get(0).getUrl());
	}

	@Test
	public void firefoxSyncWithAWrongPasswordOrRecoveryKeyImportsNothing() throws Exception {
		SyncServer server = new SyncServer(0, "bob", "secret", KEY, PLAIN);
		try {
			BookmarkActivity screen = open(AppTestSupport.startBrowser());
			menu(screen, 12);
			// First attempt: the right key with a wrong password.
			account(server.getAddress(), "bob", "guess", KEY);
			waitForToast("Import failed");
			// Clears the last toast so that the second wait can't pass on the first attempt's
			// failure toast.
			ShadowToast.reset();
			menu(screen, 12);
			// The dialog keeps what was typed last time.
			assertEquals("bob", ((EditText) dialog().findViewById(R.id.DialogFirefoxImportUserNameEditText)).getText().toString());
			// Second attempt: the right password with a key differing in its first letter, which
			// must fail as well.
			account(server.getAddress(), "bob", "secret", "b-bcdef-ghijk-lmnop-qrstu-vwxyz");
			waitForToast("Import failed");
		} finally {
			server.stop();
		}
		// Neither failed attempt may leave any rows behind.
		assertTrue(TableBookmark.selectAll().isEmpty());
	}

	@Test
	public void htmlImportMergesIntoRegisteredFoldersAndSkipsKnownUrls() throws Exception {
		BookmarkInfo toolbar = add(0, "Toolbar", null);
		// Same URL as the file's Tom & Jerry, under a different title, inside a folder with the
		// same title as the file's toolbar folder.
		add(toolbar.getId(), "Tom and Jerry", "https://example.com/tj?x=1&y=2");
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		Files.write(new File(storage, "exported.html").toPath(), OTHER_BROWSER.getBytes(StandardCharsets.UTF_8));
		BookmarkActivity screen = open(AppTestSupport.startBrowser());

		menu(screen, 6);
		item(1);
		waitForToast("Bookmarks imported");
		// The file's Toolbar merges into the registered folder of that title, so no second Toolbar
		// appears.
		assertEquals(List.of("Toolbar", "After"), titlesIn(0));
		// The known URL keeps its stored title and is not added again, while the new Deep folder
		// goes into the existing folder.
		assertEquals(List.of("Tom and Jerry", "Deep"), titlesIn(toolbar.getId()));
		assertEquals(List.of("<Deepest>"), titlesIn(stored("Deep").getId()));
	}

	@Test
	public void olderSystemBrowserGivesItsBookmarksWithoutHistoryOrBlanks() {
		// Registered under the browser authority, the one Browser.BOOKMARKS_URI points at.
		ContentProvider provider = Robolectric.buildContentProvider(OlderBrowserProvider.class).create("browser").get();
		// Each row is title, url and bookmark flag: a bookmark to keep, a history row (flag 0) and
		// a bookmark with an empty title.
		String[][] rows = { { "Kept", "http://example.com/kept", "1" }, { "Visited", "http://example.com/visited", "0" }, { "", "http://example.com/untitled", "1" } };
		for (String[] r : rows) {
			ContentValues values = new ContentValues();
			values.put("title", r[0]);
			values.put("url", r[1]);
			values.put("bookmark", Integer.parseInt(r[2]));
			// No _id is put, so the table assigns ids, and deleted takes its default 0.
			provider.insert(Browser.BOOKMARKS_URI, values);
		}
		BookmarkActivity screen = open(AppTestSupport.startBrowser());

		menu(screen, 5);
		waitForToast("Bookmarks imported");
		// Only the titled bookmark arrives: the history row and the blank-titled bookmark are
		// dropped.
		assertEquals(List.of("Kept"), titlesIn(0));
	}
}
