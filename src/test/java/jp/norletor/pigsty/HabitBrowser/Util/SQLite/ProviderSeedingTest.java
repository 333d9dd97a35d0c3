/*
 * Checks the content provider that serves every table, always through `ContentResolver`. It covers
 * the first start's default rows, the upgrade steps run from a stored older version, and each
 * table's MIME types and columns. It also covers the provider's permissions, row URIs that narrow
 * a selection, and rollback of a transaction that throws. The `count` and `seededCounts` helpers
 * query a table and return how many rows came back. This lets a test snapshot the seeded tables
 * and compare two snapshots.
 */
package jp.norletor.pigsty.HabitBrowser.Util.SQLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Model.SearchEngineInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Table.TableSearchEngine;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The content provider behind every table, the first start's seeding and the upgrade steps. */
@RunWith(RobolectricTestRunner.class)
public class ProviderSeedingTest {

	/**
	 * The tables the first start fills; iterated in this order, so `seededCounts` keys follow it.
	 */
	private static final Contract[] SEEDED = {Contract.SPEEDDIAL, Contract.HABITCOMMAND, Contract.SEARCHENGINE,
			Contract.THEME, Contract.ACTIONTOOLBAR, Contract.ADBLOCK};

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static int count(Uri uri, String selection, String... args) {
		// A null projection returns all columns; the try block closes the cursor once the row
		// count is read.
		try (Cursor cursor = resolver().query(uri, null, selection, args, null)) {
			return cursor.getCount();
		}
	}

	private static Map<Contract, Integer> seededCounts() {
		Map<Contract, Integer> counts = new LinkedHashMap<>();
		for (Contract c : SEEDED) {
			counts.put(c, count(c.contentUri, null));
		}
		return counts;
	}

	@Test
	public void firstStartSeedsEachDefaultOnce() {
		// Idling ten seconds of looper time lets the seeding work posted during start finish
		// before the counts are read.
		ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
		AppTestSupport.idle(10);

		Map<Contract, Integer> first = seededCounts();
		// Speed dial gets exactly one default row; the other seeded tables need only be non-empty.
		assertEquals(1, (int) first.get(Contract.SPEEDDIAL));
		for (Contract c : SEEDED) {
			assertTrue(c + " is seeded", first.get(c) > 0);
		}
		// the bundled black list reached the table, comment lines of the asset did not
		assertEquals(1, count(Contract.ADBLOCK.contentUri, "url = ?", "doubleclick.net"));
		// No stored row starts with `!`, the asset's comment marker, so comment lines were dropped
		// while loading.
		assertEquals(0, count(Contract.ADBLOCK.contentUri, "url LIKE ?", "!%"));

		// Recreating runs the start path again; equal counts afterwards show no table received a
		// second copy of its defaults.
		controller.recreate();
		AppTestSupport.idle(10);
		assertEquals(first, seededCounts());
	}

	@Test
	public void upgradeFromAnOlderVersionRunsTheMigrationSteps() {
		// A stored version of 220 makes this start an upgrade from 220; the two flags start true
		// so the migration turning them off is visible.
		App.setPreferenceInt("system_app_version", 220);
		App.setPreferenceBoolean("conf_content_view_video_source_url", true);
		App.setPreferenceBoolean("conf_other_try_action", true);

		AppTestSupport.startBrowser();

		// The upgrade ends by storing the running version code, so the steps are not run again on
		// the next start.
		assertEquals(App.getAppVersionCode(), App.getPreferenceInt("system_app_version", 0));
		assertFalse(App.getPreferenceBoolean("conf_content_view_video_source_url", true));
		assertFalse(App.getPreferenceBoolean("conf_other_try_action", true));
		// step 248 adds the app's own engine and selects it
		SearchEngineInfo selected = TableSearchEngine.select(App.getPreferenceLong("conf_general_search_provider_select", 0));
		assertEquals(SearchEngineManager.getDefaultSearchUrlTemplate(4), selected.getUrl());
	}

	@Test
	public void everyTableAnswersAtItsOwnUriBehindTheSignaturePermission() {
		AppTestSupport.startBrowser();
		ContentResolver resolver = resolver();
		for (Contract c : Contract.values()) {
			assertEquals(c.mimeTypeForMany, resolver.getType(c.contentUri));
			// Id 7 only gives the URI the single-row shape; `getType` is checked on the shape, so
			// no row with that id has to exist.
			assertEquals(c.mimeTypeForOne, resolver.getType(ContentUris.withAppendedId(c.contentUri, 7)));
			try (Cursor cursor = resolver.query(c.contentUri, null, null, null, null)) {
				// the matcher's code picks the table: its columns are the ones the table creates
				for (String column : cursor.getColumnNames()) {
					// Every column returned must appear in that table's create SQL, which shows
					// the URI was routed to the matching table.
					assertTrue(c + " has " + column, c.table.createSql().contains(column));
				}
			}
		}
		try {
			// Only an `IllegalArgumentException` passes; returning normally reaches `fail`.
			resolver.query(Uri.parse("content://" + Contract.AUTHORITY + "/nosuchtable"), null, null, null, null);
			fail("an unknown table is refused");
		} catch (IllegalArgumentException expected) {
		}

		ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveContentProvider(Contract.AUTHORITY, 0);
		// Reads and writes both require the signature permission, so only apps signed with the
		// same key can use the authority.
		assertEquals("jp.norletor.pigsty.HabitBrowser.permission.signature", info.readPermission);
		assertEquals("jp.norletor.pigsty.HabitBrowser.permission.signature", info.writePermission);
	}

	@Test
	public void rowUriNarrowsTheSelectionAndFailedTransactionRollsBack() {
		AppTestSupport.startBrowser();
		// `insert` returns the new row's URI with its id appended, used below as a row URI.
		Uri first = resolver().insert(TableBookmark.getUri(), TableBookmark.createContentValues(bookmark("a")));
		resolver().insert(TableBookmark.getUri(), TableBookmark.createContentValues(bookmark("b")));

		assertEquals(1, count(first, null));
		// The selection alone matches row "b", but the row URI adds row "a"'s id, so no row
		// satisfies both and the count is 0.
		assertEquals(0, count(first, "title = ? OR title = ?", "b", "c"));
		assertEquals(1, resolver().delete(first, null, null));
		// Deleting through row "a"'s URI removed only that row, leaving row "b".
		assertEquals(1, count(TableBookmark.getUri(), null));

		// A one-element array lets the anonymous listener set the flag, since a captured local
		// must be effectively final.
		final boolean[] failed = {false};
		SQLiteProvider.beginTransaction(resolver(), TableBookmark.getUri(), new SQLiteProvider.OnTransactionListener() {
			@Override
			public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
				db.insert(TableBookmark.createContentValues(bookmark("c")));
				throw new IllegalStateException("failure inside the transaction");
			}

			@Override
			public void onError(Exception ex) {
				failed[0] = true;
			}
		});
		assertTrue(failed[0]);
		// The insert of "c" ran inside the transaction that threw, so it was rolled back and no
		// row titled "c" exists.
		assertEquals(0, count(TableBookmark.getUri(), "title = ?", "c"));
	}

	private static BookmarkInfo bookmark(String title) {
		BookmarkInfo info = new BookmarkInfo();
		info.setTitle(title);
		info.setUrl("http://example.com/" + title);
		info.setParentId(-1L);
		return info;
	}
}
