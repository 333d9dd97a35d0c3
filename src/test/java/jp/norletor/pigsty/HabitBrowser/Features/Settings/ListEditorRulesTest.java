/*
 * Robolectric tests for the rules behind the settings list editors: engine validation and
 * ordering, user script header parsing, ad-block import, reset, hit counts and search, and theme
 * copying and creation. Each test starts the browser and opens a settings page with
 * CommandEditorsTest's helpers. It acts through numbered menu items, dialogs and the file chooser,
 * and lets queued work run with AppTestSupport.idle or ListEditorsTest.await. It then reads stored
 * rows back through the Table classes. Import files are first written to the external storage
 * directory, and a local HttpServer on a free port gives engine templates a reachable address.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings;

import static jp.norletor.pigsty.HabitBrowser.Features.Settings.CommandEditorsTest.SETTINGS;
import static jp.norletor.pigsty.HabitBrowser.Features.Settings.CommandEditorsTest.follow;
import static jp.norletor.pigsty.HabitBrowser.Features.Settings.CommandEditorsTest.handBack;
import static jp.norletor.pigsty.HabitBrowser.Features.Settings.CommandEditorsTest.openSettingsPage;
import static jp.norletor.pigsty.HabitBrowser.Features.Settings.ListEditorsTest.adList;
import static jp.norletor.pigsty.HabitBrowser.Features.Settings.ListEditorsTest.await;
import static jp.norletor.pigsty.HabitBrowser.Features.Settings.ListEditorsTest.browse;
import static jp.norletor.pigsty.HabitBrowser.Features.Settings.ListEditorsTest.chooseFile;
import static jp.norletor.pigsty.HabitBrowser.Features.Settings.ListEditorsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.SearchEngineEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Model.SearchEngineInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Table.TableSearchEngine;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.userscript.ConfigrationUserScriptListFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.adblock.ConfigrationAdBlockBlackListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.theme.ConfigrationThemeListFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.general.ConfigrationGeneralSearchEngineFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScript;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Table.TableTheme;
import jp.norletor.pigsty.HabitBrowser.Component.View.SpeedDial.SpeedDialTest;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The rules the list editors rest on: engine templates, the list order after a drag, script headers, list files. */
@RunWith(RobolectricTestRunner.class)
public class ListEditorRulesTest {

	/**
	 * An engine with an empty name is refused; a named one is added, dragged to the top and
	 * selected; its template without * is then loaded as it is.
	 */
	@Test
	public void engineWithoutANameIsNotSavedAKeywordlessTemplateOpensAsItIsAndADraggedEngineLeadsTheAddressBarsList() throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.start();
		try {
			String plain = "http://127.0.0.1:" + site.getAddress().getPort() + "/top";
			BrowserActivity browser = AppTestSupport.startBrowser();
			ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationGeneralSearchEngineFragmentActivity.class);
			ListView list = settings.findViewById(R.id.ListViewPanel);
			int engines = TableSearchEngine.selectAll().size();
			// The list fills asynchronously, so the test waits until it shows every stored engine
			// before adding one.
			await(() -> ListEditorsTest.rows(list) == engines);
			// no name: OK keeps the editor open and hands nothing back
			SearchEngineEditDialog edit = addEngine(settings, "", plain);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// A result code of 0 is RESULT_CANCELED: the refused editor sent nothing back.
			assertEquals(0, shadowOf(edit).getResultCode());
			handBack(settings, edit);
			// The table still holds the same number of engines after the refused dialog is handed
			// back.
			assertEquals(engines, TableSearchEngine.selectAll().size());

			handBack(settings, addEngine(settings, "Plain", plain));
			await(() -> ListEditorsTest.rows(list) == engines + 1);

			// the new last row dragged to the top
			((ResourceDragSortCursorAdapter) list.getAdapter()).drop(engines, 0);
			AppTestSupport.idle();
			// The tap selects Plain, the engine the address bar then searches with.
			row(list, R.id.SettingsSearchEngineListViewItemNameTextView, "Plain")
					.findViewById(R.id.SettingsSearchEngineListViewItemPanel).performClick();
			SETTINGS.pause().stop();
			List<SearchEngineInfo> order = SearchEngineManager.getSearchEngineInfoList();
			// Before the drag Google led the list; the drag pushed it to second place.
			assertEquals("Plain", order.get(0).getName());
			assertEquals("Google", order.get(1).getName());

			// a template without * opens as it is
			browse(browser, "pig snout");
			assertEquals(plain, AppTestSupport.loadedUrl());
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void scriptHeaderGivesNameDescriptionAndTheUrlsItRunsOnOrNot() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		// The header starts after a comment line, uses CRLF line ends and a tab after //, keeps
		// spaces inside the name, and is followed by an @name that must be ignored.
		Files.write(new File(dir, "farm.js").toPath(), ("// a comment before the header\r\n"
				+ "// ==UserScript==\r\n"
				+ "//\t@name        Farm   Script\r\n"
				+ "// @description Oinks on the farm\r\n"
				+ "// @include     http://*.loopback.test/*\r\n"
				+ "// @exclude     http://private.loopback.test/*\r\n"
				+ "// ==/UserScript==\r\n"
				+ "// @name Not this one\r\n"
				+ "document.title = 'oink';\r\n").getBytes("UTF-8"));
		BrowserActivity browser = AppTestSupport.startBrowser();
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationUserScriptListFragmentActivity.class);
		// Menu.FIRST opens the add choices, and item 0 leads to the file chooser.
		shadowOf(settings).clickMenuItem(Menu.FIRST);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		AppTestSupport.idle();
		chooseFile("farm.js");

		UserScriptInfo script = TableUserScript.selectAll().get(0);
		// Spaces inside the name are kept and only the whitespace around it is dropped.
		assertEquals("Farm   Script", script.getName());
		assertEquals("Oinks on the farm", script.getDescription());
		// The stored source has its CRLF ends turned into LF and no final line end, and it still
		// holds the @name after the header.
		assertTrue(script.getSrc().endsWith("==/UserScript==\n// @name Not this one\ndocument.title = 'oink';"));
		// The wildcard include matches any subdomain, the exclude overrides it for the private
		// host, and a host outside both gets no script.
		assertEquals(1, TableUserScript.selectTarget("http://barn.loopback.test/pen").size());
		assertEquals(0, TableUserScript.selectTarget("http://private.loopback.test/pen").size());
		assertEquals(0, TableUserScript.selectTarget("http://barn.example.org/pen").size());
	}

	@Test
	public void listFileImportSkipsBlankLinesKeepsTheRestTrimmedAndResetBringsBackTheBundledList() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		Files.write(new File(dir, "mine.txt").toPath(),
				"! my own list\r\n\r\n   spaced.loopback.test/   \r\n\t\r\nplain.loopback.test\r\n".getBytes("UTF-8"));
		BrowserActivity browser = AppTestSupport.startBrowser();
		// The bundled list is loaded in the background at start; it is captured only once present,
		// so imported rows can be told apart.
		await(() -> !adList(0).isEmpty());
		List<String> bundled = adList(0);
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationAdBlockBlackListFragment.class);

		// Menu item 6 imports, and the imported entries are appended after the bundled ones.
		shadowOf(settings).clickMenuItem(6);
		chooseFile("mine.txt");
		List<String> after = adList(0);
		// the import skips blank lines only: the comment line is kept as an entry
		assertEquals(Arrays.asList("! my own list", "spaced.loopback.test/", "plain.loopback.test"),
				after.subList(bundled.size(), after.size()));

		// Reset to the bundled list: the asset's patterns, without its comment and blank lines
		shadowOf(settings).clickMenuItem(5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		List<String> asset = new ArrayList<>();
		// Builds the expected list from both bundled assets in order, dropping lines that are
		// blank after trimming and lines starting with "!"; kept lines are added untrimmed.
		for (String name : new String[] {"adblock/AdBlockClassic.txt", "adblock/AdBlockClassicAdd.txt"}) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open(name), "UTF-8"))) {
				for (String line; (line = in.readLine()) != null; ) {
					if (!line.trim().isEmpty() && !line.startsWith("!")) {
						asset.add(line);
					}
				}
			}
		}
		// An exact match shows that the reset removed the imported entries rather than keeping
		// them.
		assertEquals(asset, adList(0));
	}

	/** New engine: the editor opened from the menu, the name and template typed, OK pressed. */
	static SearchEngineEditDialog addEngine(ConfigrationFragmentActivity settings, String name, String template) {
		// Menu item 1 opens the engine editor; follow returns it, so callers can check its result
		// before handBack.
		shadowOf(settings).clickMenuItem(1);
		SearchEngineEditDialog edit = follow(settings, SearchEngineEditDialog.class);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.DialogSearchEngineEditLayoutNameEditText)).setText(name);
		((EditText) dialog.findViewById(R.id.DialogSearchEngineEditLayoutUrlEditText)).setText(template);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		return edit;
	}

	/**
	 * The favicon tap lets the user pick a gallery image. The picked document is sent to a crop
	 * screen for a 1:1 square, and the crop becomes the saved engine's custom icon.
	 */
	@Test
	public void engineIconPickedFromTheGalleryGoesToTheCropScreenAndItsCropIsKeptAsTheEnginesIcon() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		File picture = new File(dir, "pig.png");
		// A 64 by 64 image, larger than the expected crop, which the gallery answer points to
		// through SpeedDialTest.galleryImage.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
		android.net.Uri picked = SpeedDialTest.galleryImage(42, picture);
		BrowserActivity browser = AppTestSupport.startBrowser();
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationGeneralSearchEngineFragmentActivity.class);
		shadowOf(settings).clickMenuItem(1);
		SearchEngineEditDialog edit = follow(settings, SearchEngineEditDialog.class);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.DialogSearchEngineEditLayoutFaviconImageView).performClick();
		// Item 0 of the icon choice dialog asks the gallery for an image.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		AppTestSupport.idle();

		// the gallery is asked for an image and answers with the picked document
		org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
		// The started intent is a chooser; the real request is wrapped in its EXTRA_INTENT.
		android.content.Intent wanted = gallery.intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, wanted.getAction());
		assertEquals("image/*", wanted.getType());
		shadowOf(edit).receiveResult(gallery.intent, android.app.Activity.RESULT_OK,
				new android.content.Intent().setData(picked));
		AppTestSupport.idle();

		// the crop screen gets the picture's path and a square of 32 dp; it answers with the cropped file
		org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		// The crop screen receives the absolute file path behind the picked document, not the
		// content Uri.
		assertEquals(picture.getAbsolutePath(), crop.intent.getStringExtra("image-path"));
		assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
		assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
		// The test plays the crop screen, writing a 32 by 32 result where output-path asks.
		File cropped = new File(crop.intent.getStringExtra("output-path"));
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", cropped);
		shadowOf(edit).receiveResult(crop.intent, android.app.Activity.RESULT_OK,
				new android.content.Intent().putExtra("image-path", cropped.getAbsolutePath()));
		AppTestSupport.idle();
		// Once the result is handled, the temporary crop file no longer exists.
		assertFalse(cropped.exists());

		((EditText) dialog.findViewById(R.id.DialogSearchEngineEditLayoutNameEditText)).setText("Pig");
		((EditText) dialog.findViewById(R.id.DialogSearchEngineEditLayoutUrlEditText)).setText("http://127.0.0.1:9/?q=*");
		// the app made its icon folder at its first start in this process
		SearchEngineManager.ICON_DIR.mkdirs();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		handBack(settings, edit);
		List<SearchEngineInfo> engines = TableSearchEngine.selectAll();
		// A new engine is appended, so the last row is Pig.
		SearchEngineInfo pig = engines.get(engines.size() - 1);
		assertTrue(pig.isCustomIcon());
		assertTrue(SearchEngineManager.getFaviconFile(pig.getId()).exists());
	}

	/** The hit count of ad-block entry {@code url}. */
	static long hits(String url) {
		// Kind 0 is the list adList(0) reads; the hit count comes from getEqcount.
		for (jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Model.AdBlockItemInfo item : jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Table.TableAdBlock.selectAll()) {
			if (item.getKind() == 0 && url.equals(item.getUrl())) {
				return item.getEqcount();
			}
		}
		// -1 tells an absent entry apart from one with zero hits.
		return -1;
	}

	/**
	 * Blocked requests add to their entry's count, sorting by count puts the busiest first, and
	 * resetting counts under a search resets only the entries found.
	 */
	@Test
	public void blockedRequestsAreCountedSortedByCountAndASearchedCountIsReset() throws Exception {
		// Built through a controller so the browser can be paused and stopped, which writes the
		// counts.
		org.robolectric.android.controller.ActivityController<BrowserActivity> browser =
				org.robolectric.Robolectric.buildActivity(BrowserActivity.class).setup();
		AppTestSupport.idle();
		await(() -> adList(0).contains("adsrvr.org"));
		jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView view = browse(browser.get(), "http://example.com/news");
		android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
		// Requests go straight to the client: two match adsrvr.org through a subdomain, and one
		// matches criteo.com.
		client.shouldInterceptRequest(view, "http://x.adsrvr.org/1.js");
		client.shouldInterceptRequest(view, "http://x.adsrvr.org/2.js");
		client.shouldInterceptRequest(view, "http://x.criteo.com/1.js");
		// the counts are written when the browser stops
		ConfigrationFragmentActivity settings = openSettingsPage(browser.get(), ConfigrationAdBlockBlackListFragment.class);
		// The settings page is opened first so that it is still there once the browser stops; the
		// counts are then written in the background, hence the await.
		browser.pause().stop();
		await(() -> hits("adsrvr.org") == 2 && hits("criteo.com") == 1);

		// Menu item 3 sorts by count after confirmation: adsrvr.org (2) comes before criteo.com
		// (1).
		shadowOf(settings).clickMenuItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals(Arrays.asList("adsrvr.org", "criteo.com"), adList(0).subList(0, 2));

		// search for one entry: the list shows it alone, and Reset the counts resets it alone
		shadowOf(settings).clickMenuItem(9);
		EditText keyword = settings.findViewById(R.id.SettingsAdBlockListKeywordText);
		keyword.setText("adsrvr");
		ListView list = settings.findViewById(R.id.ListViewPanel);
		// the field searches on the Enter key
		keyword.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		keyword.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
		await(() -> ListEditorsTest.rows(list) == 1);
		// Menu item 4 resets the counts of the rows shown, so criteo.com keeps its 1.
		shadowOf(settings).clickMenuItem(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals(0, hits("adsrvr.org"));
		assertEquals(1, hits("criteo.com"));
	}

	@Test
	public void adBlockSearchRunsOnTheKeyboardsDoneButton() throws Exception {
		BrowserActivity browser = AppTestSupport.startBrowser();
		await(() -> adList(0).contains("adsrvr.org"));
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationAdBlockBlackListFragment.class);
		shadowOf(settings).clickMenuItem(9);
		EditText keyword = settings.findViewById(R.id.SettingsAdBlockListKeywordText);
		keyword.setText("adsrvr");
		// the soft keyboard's button sends its action with no key event
		keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		ListView list = settings.findViewById(R.id.ListViewPanel);
		// One row proves that the search ran without any key event.
		await(() -> ListEditorsTest.rows(list) == 1);
	}

	/**
	 * A long press on a theme row opens its three-item menu, and the selected theme stays the
	 * same.
	 */
	@Test
	public void aLongPressOnAThemeOpensItsMenuAndLeavesTheSelectedThemeAlone() throws Exception {
		BrowserActivity browser = AppTestSupport.startBrowser();
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationThemeListFragmentActivity.class);
		ListView list = settings.findViewById(R.id.ListViewPanel);
		int themes = TableTheme.selectAll().size();
		await(() -> ListEditorsTest.rows(list) == themes);
		long selected = App.getPreferenceLong("conf_theme_select_id", 0);
		// The last row's panel, found as a child of the list; every theme row has been laid out
		// once the row count matched.
		View panel = list.getChildAt(themes - 1).findViewById(R.id.SettingsThemeListViewItemPanel);
		// A down event in the panel's centre with no up event, so only the long-press timer can
		// act.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, panel.getWidth() / 2, panel.getHeight() / 2, 0));
		AppTestSupport.idle(); // held past the long-press time
		// The up event at 1000 ms ends the press; a plain tap here would have selected the theme.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, panel.getWidth() / 2, panel.getHeight() / 2, 0));
		AppTestSupport.idle();
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		// The stored selection is unchanged by the long press.
		assertEquals(selected, App.getPreferenceLong("conf_theme_select_id", 0));
	}

	/**
	 * A copied theme carries over its menu panel highlight colour.
	 */
	@Test
	public void aCopiedThemeKeepsItsMenuPanelHighlight() throws Exception {
		BrowserActivity browser = AppTestSupport.startBrowser();
		List<ThemeInfo> saved = TableTheme.selectAll();
		for (ThemeInfo theme : saved) {
			// Every saved theme gets the colour, so the copy's source has it whichever row comes
			// first.
			theme.setAllMenuiconPanelHighlight(0xFF336699);
			TableTheme.update(theme);
		}
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationThemeListFragmentActivity.class);
		ListView list = settings.findViewById(R.id.ListViewPanel);
		await(() -> ListEditorsTest.rows(list) == saved.size());
		list.getChildAt(0).findViewById(R.id.SettingsThemeListViewItemPanel).performLongClick();
		// Item 1 of the long-press menu is Copy, which opens the theme page on the copy.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		AppTestSupport.idle();
		// Popping the page saves the copy.
		settings.getFragmentManager().popBackStack();
		AppTestSupport.idle();
		List<ThemeInfo> now = TableTheme.selectAll();
		assertEquals(saved.size() + 1, now.size());
		// The copy is appended, so it is the last theme.
		assertEquals(0xFF336699, now.get(now.size() - 1).getAllMenuiconPanelHighlight());
	}

	/**
	 * A new theme saved with the white screen theme. Colours taken from an image of one grey are
	 * refused with an error toast.
	 */
	@Test
	public void newThemeKeepsTheWhiteScreenThemeAndAnImageOfOneColourGivesNoColours() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		File grey = new File(dir, "grey.png");
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// Every pixel is 0x808080, so the image has one colour only.
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				image.setRGB(x, y, 0x808080);
			}
		}
		javax.imageio.ImageIO.write(image, "png", grey);
		android.net.Uri picked = SpeedDialTest.galleryImage(7, grey);
		BrowserActivity browser = AppTestSupport.startBrowser();
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationThemeListFragmentActivity.class);
		int themes = TableTheme.selectAll().size();
		// Menu item 1 opens the theme page on a new theme.
		shadowOf(settings).clickMenuItem(1);
		AppTestSupport.idle();

		CommandEditorsTest.clickPreference(settings, "conf_theme_activity_theme");
		// Item 1 of the screen theme picker is the one stored as theme type 1.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		AppTestSupport.idle();

		// colours from an image: the gallery answers with a picture of one grey, which has no light and dark pair
		CommandEditorsTest.clickPreference(settings, "conf_theme_from_bitmap");
		org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT,
				((android.content.Intent) gallery.intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getAction());
		shadowOf(settings).receiveResult(gallery.intent, android.app.Activity.RESULT_OK,
				new android.content.Intent().setData(picked));
		AppTestSupport.idle();
		assertEquals(App.getStrings(R.string.conf_theme_from_bitmap_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// leaving the page saves the new theme with the white screen theme
		settings.getFragmentManager().popBackStack();
		AppTestSupport.idle();
		List<ThemeInfo> saved = TableTheme.selectAll();
		assertEquals(themes + 1, saved.size());
		// Theme type 1 is kept even though the colours from the image failed.
		assertEquals(1, saved.get(saved.size() - 1).getThemeType());
	}
}
