/*
 * Robolectric tests of the backup rows on Settings › Other. Each test points
 * `system_export_settings_folder` at a fresh folder in external storage and drives the export or
 * import dialogs by hand. It waits for the completion toast of the background job and then checks
 * preferences, the bookmark, history, search engine and user script tables, and icon files. Export
 * shows a folder dialog and then a list of parts to tick. Import shows a file list and then the
 * same parts list. `importFile` writes hand-made content to test the old format and a file that is
 * not a backup.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.History.Model.HistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Model.SearchEngineInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Table.TableSearchEngine;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.ConfigrationOtherFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScript;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** Settings › Other: the backup written to one file and read back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

	private static ConfigrationFragmentActivity openOtherPage(BrowserActivity browser) {
		return CommandEditorsTest.openSettingsPage(browser, ConfigrationOtherFragmentActivity.class);
	}

	/** Runs the main looper until the background job's toast shows. */
	private static void waitForToast(int text) {
		// The text is looked up once; `waitFor` polls until the latest toast equals it. A toast
		// with the same text left from an earlier job would pass at once, so callers reset toasts
		// between jobs.
		String expected = App.getStrings(text);
		AppTestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void clickItem(AlertDialog dialog, int position) {
		// A click on a ticked list toggles that item, so clicking the same index twice restores
		// its first state.
		dialog.getListView().performItemClick(null, position, position);
		AppTestSupport.idle();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
	}

	@Test
	public void exportedSettingsComeBackAfterTheAppIsCleared() throws Exception {
		BrowserActivity browser = AppTestSupport.startBrowser();
		File folder = new File(Environment.getExternalStorageDirectory(), "backup");
		// `mkdirs` must create the folder, so it starts empty and `listFiles` later sees only the
		// export.
		assertTrue(folder.mkdirs());
		App.setPreferenceString("system_export_settings_folder", folder.getPath());
		App.setPreferenceString("conf_general_home_url", "http://example.com/home");
		BookmarkInfo bookmark = new BookmarkInfo();
		bookmark.setTitle("Example");
		bookmark.setUrl("http://example.com/b");
		bookmark.setParentId(-1L);
		TableBookmark.insert(bookmark);
		HistoryInfo history = new HistoryInfo();
		history.setUrl("http://example.com/h");
		history.setTitle("visited");
		history.setLastDate(System.currentTimeMillis());
		history.setAccessCount(1L);
		// History goes in through the content resolver with values built by `TableHistory`.
		App.getInstance().getContentResolver().insert(TableHistory.getUri(), TableHistory.createContentValues(history));
		ConfigrationFragmentActivity settings = openOtherPage(browser);

		// export: the folder chooser opens on the last folder; OK, tick history too, OK
		CommandEditorsTest.clickPreference(settings, "setting_export");
		ok(ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog parts = ShadowAlertDialog.getLatestAlertDialog();
		// Item 11 is ticked on top of the defaults before OK.
		clickItem(parts, 11);
		ok(parts);
		waitForToast(R.string.setting_export_complete);
		File[] files = folder.listFiles();
		// Exactly one file is written, and it has the `.habit` ending that import later lists.
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".habit"));

		// the app is cleared of what was saved
		App.getInstance().getContentResolver().delete(TableBookmark.getUri(), null, null);
		App.getInstance().getContentResolver().delete(TableHistory.getUri(), null, null);
		App.setPreferenceString("conf_general_home_url", "http://example.com/other");

		// import: the file chooser lists the backup after "../"; pick it, keep every part, OK
		CommandEditorsTest.clickPreference(settings, "setting_import");
		clickItem(ShadowAlertDialog.getLatestAlertDialog(), 1);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		waitForToast(R.string.setting_import_complete);

		assertEquals("http://example.com/home", App.getPreferenceString("conf_general_home_url", ""));
		List<BookmarkInfo> bookmarks = TableBookmark.selectAll();
		// The table was emptied, so exactly one bookmark shows the import added the saved one
		// once.
		assertEquals(1, bookmarks.size());
		assertEquals("http://example.com/b", bookmarks.get(0).getUrl());
		assertEquals(1, TableHistory.selectUrl("http://example.com/h", 10).size());
	}

	@Test
	public void aSearchEngineKeepsItsOwnIconThroughExportAndImport() throws Exception {
		BrowserActivity browser = AppTestSupport.startBrowser();
		File folder = new File(Environment.getExternalStorageDirectory(), "icons");
		assertTrue(folder.mkdirs());
		App.setPreferenceString("system_export_settings_folder", folder.getPath());
		// The first engine is marked as having its own icon, so its icon file is part of what is
		// exported.
		SearchEngineInfo engine = TableSearchEngine.selectAll().get(0);
		engine.setCustomIcon(true);
		TableSearchEngine.update(engine);
		// The bytes only have to match after the round trip; their content is arbitrary.
		byte[] icon = "own icon".getBytes(StandardCharsets.UTF_8);
		SearchEngineManager.saveFaviconFile(engine.getId(), icon);
		ConfigrationFragmentActivity settings = openOtherPage(browser);

		CommandEditorsTest.clickPreference(settings, "setting_export");
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// The second OK takes the parts list with its defaults, with nothing ticked or unticked.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		waitForToast(R.string.setting_export_complete);
		// This clears the export toast, which would otherwise not end the wait for the import
		// toast but could hide a missing one if the texts matched.
		ShadowToast.reset();
		CommandEditorsTest.clickPreference(settings, "setting_import");
		clickItem(ShadowAlertDialog.getLatestAlertDialog(), 1);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		waitForToast(R.string.setting_import_complete);

		// the engines come back under new ids; the icon follows its engine
		SearchEngineInfo back = TableSearchEngine.selectAll().get(0);
		assertEquals(engine.getName(), back.getName());
		assertTrue(back.getId() != engine.getId());
		// The icon is read by the new id, so it passes only if the file was stored again under
		// that id.
		assertArrayEquals(icon, Files.readAllBytes(SearchEngineManager.getFaviconFile(back.getId()).toPath()));
	}

	/** Imports {@code content} as the only backup file of a folder, through Settings › Other › import, unticking {@code untick}. */
	private static void importFile(ConfigrationFragmentActivity settings, String name, String content, int... untick) throws Exception {
		// `name` is both the folder and the file's base name. Because `mkdirs` must succeed, each
		// call in a test needs a different name.
		File folder = new File(Environment.getExternalStorageDirectory(), name);
		assertTrue(folder.mkdirs());
		Files.write(new File(folder, name + ".habit").toPath(), content.getBytes(StandardCharsets.UTF_8));
		App.setPreferenceString("system_export_settings_folder", folder.getPath());
		// Without this, the toast from an earlier import in the same test would end the wait
		// before this import finished.
		ShadowToast.reset();
		CommandEditorsTest.clickPreference(settings, "setting_import");
		clickItem(ShadowAlertDialog.getLatestAlertDialog(), 1);
		AlertDialog parts = ShadowAlertDialog.getLatestAlertDialog();
		// Each index is clicked once and so untoggled once; a repeated index would tick that item
		// again.
		for (int item : untick) {
			clickItem(parts, item);
		}
		ok(parts);
		waitForToast(R.string.setting_import_complete);
	}

	@Test
	public void oldFormatIsReadAndAFileThatIsNoBackupChangesNothing() throws Exception {
		BrowserActivity browser = AppTestSupport.startBrowser();
		ConfigrationFragmentActivity settings = openOtherPage(browser);

		// a backup of the old format: no "new_habit", preferences and bookmarks under their old keys
		importFile(settings, "old", "{\"SharedPreferences\":{\"conf_general_home_url\":\"http://example.com/old\"},"
				+ "\"Bookmark\":[{\"id\":5,\"parentId\":-1,\"url\":\"http://example.com/o\",\"title\":\"Old\",\"directory\":false}]}");
		assertEquals("http://example.com/old", App.getPreferenceString("conf_general_home_url", ""));
		List<BookmarkInfo> bookmarks = TableBookmark.selectAll();
		assertEquals(1, bookmarks.size());
		assertEquals("Old", bookmarks.get(0).getTitle());

		// a file that is no backup changes nothing
		importFile(settings, "notes", "shopping list\r\nmilk\r\n");
		assertEquals("http://example.com/old", App.getPreferenceString("conf_general_home_url", ""));
		// The old-format bookmark is still the only one, so nothing was added or removed.
		assertEquals(1, TableBookmark.selectAll().size());
	}

	@Test
	public void oldFormatLeavesUserScriptsAloneWhenTheirBoxIsUnticked() throws Exception {
		// The script is inserted before the browser starts, so it is in the table before the
		// import begins.
		UserScriptInfo script = new UserScriptInfo();
		script.setName("kept");
		script.setSrc("window.kept = 1;");
		TableUserScript.insert(script);
		BrowserActivity browser = AppTestSupport.startBrowser();
		ConfigrationFragmentActivity settings = openOtherPage(browser);

		// an old-format backup holding user scripts; item 5 (user scripts) unticked
		importFile(settings, "oldscripts", "{\"UserScript\":[]}", 5);
		assertEquals(1, TableUserScript.selectAll().size());
		assertEquals("kept", TableUserScript.selectAll().get(0).getName());
	}
}
