/*
 * Drives each settings list editor end to end and checks that what it stores changes browsing. It
 * covers the engine the address bar searches with, the ad-block list the web view client blocks
 * by, a per-page user agent and setting pattern, user scripts run on matching pages, a URL pattern
 * that sends pages to another app, and a copied theme colouring the address bar. The static
 * helpers are shared with ListEditorRulesTest. List loaders and table reads run on the app's
 * background thread, so checks that depend on them poll through await, which keeps running posted
 * main-thread work.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings;

import static jp.norletor.pigsty.HabitBrowser.Features.Settings.CommandEditorsTest.SETTINGS;
import static jp.norletor.pigsty.HabitBrowser.Features.Settings.CommandEditorsTest.follow;
import static jp.norletor.pigsty.HabitBrowser.Features.Settings.CommandEditorsTest.handBack;
import static jp.norletor.pigsty.HabitBrowser.Features.Settings.CommandEditorsTest.openSettingsPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.webkit.WebViewClient;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.net.InetSocketAddress;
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
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Model.AdBlockItemInfo;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Table.TableAdBlock;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Model.SearchEngineInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Table.TableSearchEngine;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.adblock.ConfigrationAdBlockBlackListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.useragent.ConfigrationUserAgentListFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.userscript.ConfigrationUserScriptListFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.urlPattern.ConfigrationUrlPatternFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.settingsPattern.ConfigrationSettingPatternListFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.theme.ConfigrationThemeListFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.general.ConfigrationGeneralSearchEngineFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Table.TableUserAgent;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Table.TableUserAgentPattern;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.UserScriptEditActivity;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScript;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Table.TableUrlPattern;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Model.SettingPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Table.TableSettingPattern;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Table.TableTheme;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The settings' list editors of search engines, ad-block lists, user agents, scripts, patterns and themes. */
@RunWith(RobolectricTestRunner.class)
public class ListEditorsTest {

	/** The row of the list on the settings page whose text view shows {@code text}. */
	static View row(ListView list, int textId, String text) throws InterruptedException {
		// Waits for the first delivery of rows, then builds each row's view fresh from the
		// adapter, with no convert view. The returned view is not a child of the list, but its
		// click listeners still act.
		await(() -> rows(list) > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Exact text match only; the first row that matches wins.
			if (text.equals(((android.widget.TextView) row.findViewById(textId)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The rows the list shows, or -1 before its loader first delivers. */
	static int rows(ListView list) {
		// -1 tells "not loaded yet" apart from an empty list, so a wait for 0 rows does not pass
		// early.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	/** Waits for the app's background thread to finish a job, running posted work meanwhile. */
	static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 100 tries of 50 ms, about 5 seconds. Each try runs the main looper, so results
		// posted back from the background thread are delivered. The final assert fails if the
		// condition never held.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			AppTestSupport.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * An engine added with a local template fetches its site's favicon, and once selected it is
	 * the engine the address bar search uses.
	 */
	@Test
	public void searchEngineAddedWithItsSiteFaviconAndSelectedIsWhatTheAddressBarSearches() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 16 by 16 transparent PNG, served as the site's favicon.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Written on the server's thread and read on the test thread, hence the copy-on-write
		// list.
		List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
		site.createContext("/favicon.ico", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		site.start();
		try {
			// The * in the template is where the search words go.
			String engine = "http://127.0.0.1:" + site.getAddress().getPort() + "/find?q=*";
			BrowserActivity browser = AppTestSupport.startBrowser();
			ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationGeneralSearchEngineFragmentActivity.class);
			// Menu item 1 opens the engine editor.
			shadowOf(settings).clickMenuItem(1);
			SearchEngineEditDialog edit = follow(settings, SearchEngineEditDialog.class);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.DialogSearchEngineEditLayoutNameEditText)).setText("Loopback");
			((EditText) dialog.findViewById(R.id.DialogSearchEngineEditLayoutUrlEditText)).setText(engine);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppTestSupport.idle();
			// Hands the editor's result back to the settings page so the new engine is stored and
			// listed.
			handBack(settings, edit);

			List<SearchEngineInfo> engines = TableSearchEngine.selectAll();
			// New engines are appended, so the last row is the one just added.
			SearchEngineInfo added = engines.get(engines.size() - 1);
			assertEquals("Loopback", added.getName());
			// the icon is fetched from the engine's site on a background thread, then stored under the engine's id
			await(() -> !asked.isEmpty() && SearchEngineManager.getFaviconFile(added.getId()).exists());
			// Exactly one request was made, for /favicon.ico at the site root.
			assertEquals(Arrays.asList("/favicon.ico"), asked);

			ListView list = settings.findViewById(R.id.ListViewPanel);
			// A tap on the row selects the engine.
			row(list, R.id.SettingsSearchEngineListViewItemNameTextView, "Loopback")
					.findViewById(R.id.SettingsSearchEngineListViewItemPanel).performClick();
			SETTINGS.pause().stop();

			EditText address = browser.findViewById(R.id.AddressbarSuggestLayoutTextView);
			address.setText("pig snout");
			address.onEditorAction(EditorInfo.IME_ACTION_GO);
			AppTestSupport.idle();
			// The query replaces the *, with its space encoded as +: "pig snout" gives
			// /find?q=pig+snout.
			assertEquals(engine.replace("*", "pig+snout"), AppTestSupport.loadedUrl());
		} finally {
			site.stop(0);
		}
	}

	/** Picks {@code name} in the file chooser's list that the app shows now. */
	static void chooseFile(String name) {
		// Compares each item's string form with the name, so items must print as plain file names;
		// the first match is clicked with its position as id.
		ListView files = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (name.equals(String.valueOf(files.getAdapter().getItem(i)))) {
				files.performItemClick(null, i, i);
				AppTestSupport.idle();
				return;
			}
		}
		throw new AssertionError("no file " + name);
	}

	/** The URLs of ad-block list {@code kind}, in their order. */
	static List<String> adList(int kind) {
		// Keeps selectAll's order and drops entries of other kinds.
		List<String> urls = new ArrayList<>();
		for (AdBlockItemInfo item : TableAdBlock.selectAll()) {
			if (item.getKind() == kind) {
				urls.add(item.getUrl());
			}
		}
		return urls;
	}

	/**
	 * A text file is imported into the black list, one entry is turned off, the list is exported,
	 * an entry is typed in, and the web view client then blocks all entries except the one turned
	 * off.
	 */
	@Test
	public void blackListImportedFromATextFileAndOneEntryDisabledIsWhatBrowsingBlocks() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		// Two entries with CRLF line ends, one with a trailing slash.
		Files.write(new File(dir, "ads.txt").toPath(), "ads.loopback.test/\r\ntrack.loopback.test\r\n".getBytes("UTF-8"));
		BrowserActivity browser = AppTestSupport.startBrowser();
		// Waits for the bundled list so that the imported entries come after it.
		await(() -> !adList(0).isEmpty());
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationAdBlockBlackListFragment.class);

		// Menu item 6 imports, and chooseFile picks the file written above.
		shadowOf(settings).clickMenuItem(6);
		chooseFile("ads.txt");
		List<String> urls = adList(0);
		assertEquals(Arrays.asList("ads.loopback.test/", "track.loopback.test"), urls.subList(urls.size() - 2, urls.size()));

		// a tap on a row turns the entry off
		ListView list = settings.findViewById(R.id.ListViewPanel);
		// Waits until the list shows every stored entry before tapping one.
		await(() -> rows(list) == urls.size());
		row(list, R.id.SettingsAdBlockListViewItemUrlTextView, "track.loopback.test")
				.findViewById(R.id.SettingsAdBlockListViewItemPanel).performClick();
		AppTestSupport.idle();

		// export into the storage folder: one URL a line
		shadowOf(settings).clickMenuItem(7);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		File[] exported = dir.listFiles((d, name) -> name.startsWith("blacklist_") && name.endsWith(".txt"));
		assertEquals(1, exported.length);
		assertEquals(urls, Files.readAllLines(exported[0].toPath()));

		// a new entry typed into the edit dialog
		shadowOf(settings).clickMenuItem(1);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.DialogAdBlockEditLayoutUrlEditText)).setText("typed.loopback.test");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertTrue(adList(0).contains("typed.loopback.test"));

		SETTINGS.pause().stop();
		HabitWebView view = AppTestSupport.nowTab().getWebView();
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The page start is reported first so that requests are checked in the context of a page.
		client.onPageStarted(view, "http://example.com/news", null);
		// A non-null response means blocked; null lets the request through, as for the disabled
		// entry.
		assertNotNull(client.shouldInterceptRequest(view, "http://ads.loopback.test/banner.js"));
		assertNull(client.shouldInterceptRequest(view, "http://track.loopback.test/pixel.gif"));
		assertNotNull(client.shouldInterceptRequest(view, "http://typed.loopback.test/ad.js"));
	}

	/** Types {@code url} into the address bar and lets the engine start loading it. */
	static HabitWebView browse(BrowserActivity browser, String url) {
		// Typing and the GO action open the text as an address or a search.
		EditText address = browser.findViewById(R.id.AddressbarSuggestLayoutTextView);
		address.setText(url);
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		AppTestSupport.idle();
		HabitWebView view = AppTestSupport.nowTab().getWebView();
		// The shadow web view does not call its client itself, so the page start is reported by
		// hand for the app's per-page work to run.
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		AppTestSupport.idle();
		return view;
	}

	/**
	 * A user agent is added in its editor, then linked to the current page's pattern by command
	 * 49; the page then loads with that agent, and other hosts do not.
	 */
	@Test
	public void userAgentAddedAndSetForThePageByCommand49IsWhatThePageLoadsWith() throws Exception {
		BrowserActivity browser = AppTestSupport.startBrowser();
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationUserAgentListFragmentActivity.class);
		shadowOf(settings).clickMenuItem(1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// OK on blank fields keeps the editor open
		AppTestSupport.idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.DialogUserAgentEditLayoutNameEditText)).setText("Pig");
		((EditText) dialog.findViewById(R.id.DialogUserAgentEditLayoutUAEditText)).setText("PigAgent/1.0");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		ListView list = settings.findViewById(R.id.ListViewPanel);
		await(() -> rows(list) == TableUserAgent.selectAll().size());
		row(list, R.id.SettingsUserAgentListViewItemNameTextView, "Pig");
		SETTINGS.pause().stop();

		browse(browser, "http://ua.loopback.test/page");
		// Command 49 opens the pattern editor prefilled with the page's host and path between
		// asterisks.
		AppTestSupport.run(49);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("*ua.loopback.test/page*", ((EditText) dialog.findViewById(R.id.DialogUserAgentPatternEditLayoutPatternEditText)).getText().toString());
		EditText pattern = dialog.findViewById(R.id.DialogUserAgentPatternEditLayoutPatternEditText);
		// An empty pattern is refused and the editor stays open.
		pattern.setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertTrue(dialog.isShowing());
		pattern.setText("*ua.loopback.test/page*");
		android.widget.Spinner agents = dialog.findViewById(R.id.DialogUserAgentPatternEditLayoutUASpinner);
		// Finds the spinner position whose item is the name Pig; the agent string is not matched.
		for (int i = 0; i < agents.getCount(); i++) {
			if ("Pig".equals(agents.getItemAtPosition(i))) {
				agents.setSelection(i);
			}
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals("*ua.loopback.test/page*", TableUserAgentPattern.selectAll().get(0).getPatternSrc());

		// the patterns are read again on a background thread: the page is opened until it takes them
		await(() -> "PigAgent/1.0".equals(browse(browser, "http://ua.loopback.test/page?again").getSettings().getUserAgentString()));
		HabitWebView view = browse(browser, "http://other.loopback.test/");
		// A host outside the pattern keeps a different agent.
		assertFalse("PigAgent/1.0".equals(view.getSettings().getUserAgentString()));
	}

	/**
	 * One script is imported from a file and one is written in the editor. Each runs only on pages
	 * its include matches, and command 42 runs a picked script on the current page.
	 */
	@Test
	public void userScriptsImportedAndWrittenInTheEditorRunOnThePagesTheyInclude() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		Files.write(new File(dir, "pig.user.js").toPath(), ("// ==UserScript==\n// @name Pig\n// @include http://script.loopback.test/*\n"
				+ "// ==/UserScript==\ndocument.title = 'oink';\n").getBytes("UTF-8"));
		BrowserActivity browser = AppTestSupport.startBrowser();
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationUserScriptListFragmentActivity.class);
		// Menu.FIRST opens the add choices: item 0 imports a file, item 1 opens the script editor.
		shadowOf(settings).clickMenuItem(android.view.Menu.FIRST);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		AppTestSupport.idle();
		chooseFile("pig.user.js");

		shadowOf(settings).clickMenuItem(android.view.Menu.FIRST);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		AppTestSupport.idle();
		// The editor activity is started by the settings page and is built here from the intent it
		// sent.
		Intent editIntent = shadowOf(settings).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<UserScriptEditActivity> edit =
				org.robolectric.Robolectric.buildActivity(UserScriptEditActivity.class, editIntent).setup();
		((EditText) edit.get().findViewById(R.id.SettingsUserScriptEditLayoutSrcEditText)).setText(
				"// ==UserScript==\n// @name Snout\n// @include http://other.loopback.test/*\n// ==/UserScript==\ndocument.title = 'snort';\n");
		// another app in between: the editor pauses twice and stores the script once
		edit.pause().resume().pause().stop().destroy();

		ListView list = settings.findViewById(R.id.ListViewPanel);
		// Both scripts are listed and stored in the order they were added.
		await(() -> rows(list) == 2);
		assertEquals(2, TableUserScript.selectAll().size());
		assertEquals("Pig", TableUserScript.selectAll().get(0).getName());
		assertEquals("Snout", TableUserScript.selectAll().get(1).getName());
		SETTINGS.pause().stop();

		HabitWebView view = browse(browser, "http://script.loopback.test/sty");
		// Scripts run once the page has finished, so the finish is reported to the client by hand.
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://script.loopback.test/sty");
		await(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains("'oink'"));
		// Snout's include names another host, so it did not run here.
		assertFalse(shadowOf(view).getLastEvaluatedJavascript().contains("snort"));

		// command 42 lists the scripts; the one picked runs on the page shown
		AppTestSupport.run(42);
		ListView scripts = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Row 1 is Snout, built from the adapter and clicked.
		scripts.getAdapter().getView(1, null, scripts).performClick();
		AppTestSupport.idle();
		assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("snort"));
	}

	/** Installs an app that opens http://{@code host} links, as a maps app would. */
	static ComponentName installLinkApp(String host) {
		// The filter accepts VIEW intents for http links to that host on any port, in the default
		// and browsable categories.
		ComponentName app = new ComponentName("test.maps", "test.maps.MapActivity");
		org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(app);
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addCategory(Intent.CATEGORY_BROWSABLE);
		links.addDataScheme("http");
		links.addDataAuthority(host, null);
		packages.addIntentFilterForActivity(app, links);
		return app;
	}

	/**
	 * A URL pattern made from the page by command 35 and tied to a link app makes command 73 send
	 * the page to that app; tapping its row in settings turns it off.
	 */
	@Test
	public void urlPatternAddedFromThePageByCommand35SendsThePageToItsAppOnCommand73UntilDisabled() throws Exception {
		ComponentName maps = installLinkApp("maps.loopback.test");
		BrowserActivity browser = AppTestSupport.startBrowser();
		browse(browser, "http://maps.loopback.test/place");
		AppTestSupport.run(35);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Command 35 prefills the page's host and path between asterisks.
		assertEquals("*maps.loopback.test/place*", ((EditText) dialog.findViewById(R.id.DialogUrlPatternLayoutPatternEditText)).getText().toString());
		// the apps are looked up again for the pattern as typed
		((EditText) dialog.findViewById(R.id.DialogUrlPatternLayoutPatternEditText)).setText("http://maps.loopback.test/*");
		android.widget.Spinner apps = dialog.findViewById(R.id.DialogUrlPatternLayoutAppSpinner);
		await(() -> apps.getCount() == 3); // the system default, always choose, the maps app
		// Position 2 is the installed maps app.
		apps.setSelection(2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		List<jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Model.UrlPatternInfo> patterns = TableUrlPattern.selectList();
		// The stored pattern names the app's package, and the newest pattern is last.
		assertEquals("test.maps", patterns.get(patterns.size() - 1).getPackageName());

		AppTestSupport.run(73);
		// The page goes out as an activity start on the application.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The intent names the maps app itself and carries the page's address, not the pattern.
		assertEquals(maps, sent.getComponent());
		assertEquals("http://maps.loopback.test/place", sent.getDataString());

		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationUrlPatternFragmentActivity.class);
		ListView list = settings.findViewById(R.id.ListViewPanel);
		await(() -> rows(list) > 0);
		// The tap turns the pattern off, so command 73 starts nothing.
		row(list, R.id.SettingsUrlPatternListViewItemPatternTextView, "http://maps.loopback.test/*")
				.findViewById(R.id.SettingsUrlPatternListViewItemPanel).performClick();
		AppTestSupport.idle();
		SETTINGS.pause().stop();
		AppTestSupport.run(73);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * A setting pattern made by command 96 turns JavaScript off only on pages matching it and then
	 * appears in the pattern list.
	 */
	@Test
	public void settingPatternAddedFromThePageByCommand96TurnsJavaScriptOffThereOnly() throws Exception {
		BrowserActivity browser = AppTestSupport.startBrowser();
		browse(browser, "http://js.loopback.test/page");
		AppTestSupport.run(96);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("*js.loopback.test/page*", ((EditText) dialog.findViewById(R.id.DialogUrlPatternLayoutPatternEditText)).getText().toString());
		((android.widget.CheckBox) dialog.findViewById(R.id.DialogSettingPatternJavaScript)).setChecked(true);
		((android.widget.Switch) dialog.findViewById(R.id.DialogSettingPatternJavaScriptValue)).setChecked(false);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		SettingPatternInfo stored = TableSettingPattern.selectAll().get(0);
		assertEquals(0, stored.getSettingJavaScript());
		assertEquals(-1, stored.getSettingCookie());

		// Patterns are read again in the background, so the page is reopened until JavaScript is
		// off.
		await(() -> !browse(browser, "http://js.loopback.test/page?again").getSettings().getJavaScriptEnabled());
		// Another host keeps JavaScript on.
		assertTrue(browse(browser, "http://other.loopback.test/").getSettings().getJavaScriptEnabled());

		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationSettingPatternListFragmentActivity.class);
		ListView list = settings.findViewById(R.id.ListViewPanel);
		await(() -> rows(list) == 1);
		row(list, R.id.SettingsSettingPatternListViewItemPatternTextView, "*js.loopback.test/page*");
	}

	/**
	 * A copied theme renamed Piggy with a new address-bar colour is selected and colours the
	 * browser's address bar after it restarts. Its toolbar icon flag stays off even though the
	 * preference was left on.
	 */
	@Test
	public void themeCopiedWithANewAddressBarColourAndSelectedColoursTheBrowsersAddressBar() throws Exception {
		// A controller is used so that the browser can be stopped and later restarted to read the
		// selected theme.
		org.robolectric.android.controller.ActivityController<BrowserActivity> browser =
				org.robolectric.Robolectric.buildActivity(BrowserActivity.class).setup();
		AppTestSupport.idle();
		// left ticked by a theme edited before
		App.setPreferenceBoolean("conf_color_toolbar_apply", true);
		ConfigrationFragmentActivity settings = openSettingsPage(browser.get(), ConfigrationThemeListFragmentActivity.class);
		// The browser is stopped while the settings page stays open over it.
		browser.pause().stop();
		ListView list = settings.findViewById(R.id.ListViewPanel);
		int themes = TableTheme.selectAll().size();
		await(() -> rows(list) == themes);

		// long-tap the first theme, Copy: the theme page opens on the copy
		list.getChildAt(0).findViewById(R.id.SettingsThemeListViewItemPanel).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		AppTestSupport.idle();
		// Renames the copy through the name preference's text dialog.
		CommandEditorsTest.clickPreference(settings, "conf_theme_text");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText("Piggy");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		CommandEditorsTest.clickPreference(settings, "conf_color_addressbar_background");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.color_picker_view_hex)).setText("3366CC");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();

		// Back pops the page off the fragment back stack, as the platform's back press does (Robolectric's
		// finishes the activity instead): the page saves the copy on pause; a tap on it in the list selects it
		settings.getFragmentManager().popBackStack();
		AppTestSupport.idle();
		// The saved copy adds one row.
		await(() -> rows(list) == themes + 1);
		row(list, R.id.SettingsThemeListViewItemNameTextView, "Piggy").findViewById(R.id.SettingsThemeListViewItemPanel).performClick();
		// The tap stored Piggy's id as the selected theme.
		ThemeInfo piggy = TableTheme.getThemeInfo(App.getPreferenceLong("conf_theme_select_id", 0));
		assertEquals("Piggy", piggy.getName());
		assertEquals(0xFF3366CC, piggy.getAddressbarBackground());
		// The copy does not take the preference that was left ticked.
		assertFalse(piggy.isApplyAppIconActionToolbar());

		SETTINGS.pause().stop();
		// Restarting and resuming the browser applies the selected theme to the address bar view.
		browser.restart().resume();
		AppTestSupport.idle();
		View bar = MainController.getInstance().getUiManager().getAddressbarView();
		assertEquals(0xFF3366CC, ((android.graphics.drawable.ColorDrawable) bar.getBackground()).getColor());
	}
}
