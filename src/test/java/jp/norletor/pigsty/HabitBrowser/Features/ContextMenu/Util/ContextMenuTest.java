/*
 * Robolectric tests of the long-press handling on a page. page() loads a page and wraps the
 * WebView's provider so requestFocusNodeHref answers with a chosen link. longPress() sets the hit
 * result the engine would report, calls the view's long-click listener, and builds a context menu
 * only when that listener leaves the press unhandled. click() and pick() act on menu items and
 * dialog rows. Results are read from the clipboard, the tab list, started intents and services,
 * and the download and ad-block tables. Each test starts the browser before calling page().
 */
package jp.norletor.pigsty.HabitBrowser.Features.ContextMenu.Util;

import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.idle;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.nowTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.webkit.WebView.HitTestResult;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Table.TableAdBlock;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The long-press context menus (J62–J67): the hit the engine reports, the menu or direct action, each item. */
@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {

	/**
	 * Loaded by page(); tests expect it to stay current after background actions and to be the
	 * download referer.
	 */
	static final String PAGE = "http://example.com/page";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Loads the page; the engine answers requestFocusNodeHref with linkUrl as a real one does for the focused anchor. */
	static HabitWebView page(final String linkUrl) throws Exception {
		// Goes through the tab's loadUrl, then idle lets the WebView receive it.
		nowTab().loadUrl(PAGE);
		idle();
		HabitWebView web = nowTab().getWebView();
		// The real provider is kept, and every call other than requestFocusNodeHref is forwarded
		// to it by reflection.
		final Object real = ReflectionHelpers.getField(web, "mProvider");
		Class<?> type = Class.forName("android.webkit.WebViewProvider");
		ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> {
					if (method.getName().equals("requestFocusNodeHref")) {
						// The reply message is filled with the URL and title and sent to its
						// handler. A null linkUrl is stored as a null url.
						Message msg = (Message) args[0];
						msg.getData().putString("url", linkUrl);
						msg.getData().putString("title", "link text");
						msg.sendToTarget();
						return null;
					}
					return method.invoke(real, args);
				}));
		// The page callbacks are sent after the swap, so work started on load already sees the
		// proxy.
		shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
		idle();
		return web;
	}

	/**
	 * A long press where the engine reports the given hit. The engine hands the press to the view's long-click
	 * listener; when that leaves it unhandled, the host builds the context menu through the view's
	 * OnCreateContextMenuListener.
	 */
	static ContextMenuBuilder longPress(HabitWebView web, int type, String extra) {
		// Sets the type and extra that getHitTestResult will report to the app.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		// getListenerInfo is a hidden View method, reached by reflection to get the long-click
		// listener the app installed.
		Object listeners = ReflectionHelpers.callInstanceMethod(android.view.View.class, web, "getListenerInfo");
		boolean handled = ReflectionHelpers.<android.view.View.OnLongClickListener>getField(listeners, "mOnLongClickListener").onLongClick(web);
		idle();
		// A handled press means a direct action ran; callers check for null in that case.
		if (handled) return null;
		ContextMenuBuilder menu = new ContextMenuBuilder(web.getContext());
		// Runs the view's OnCreateContextMenuListener. When the app adds nothing, as for the page
		// long press that shows a dialog instead, the menu is empty.
		web.createContextMenu(menu);
		idle();
		return menu;
	}

	static List<String> titles(ContextMenuBuilder menu) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i).getTitle().toString());
		return items;
	}

	static void click(ContextMenuBuilder menu, String title) {
		int position = titles(menu).indexOf(title);
		// Fails with the current titles when the item is absent, rather than clicking position -1.
		assertTrue(title + " in " + titles(menu), position >= 0);
		menu.performItemAction(menu.getItem(position), 0);
		idle();
	}

	/** Picks a row of the page menu's list dialog as the user's tap does. */
	static void pick(String item) {
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		ListAdapter adapter = list.getAdapter();
		int position = 0;
		while (position < adapter.getCount() && !item.equals(String.valueOf(adapter.getItem(position)))) position++;
		assertTrue(item, position < adapter.getCount());
		shadowOf(list).performItemClick(position);
		idle();
	}

	static String clip() {
		// Reads the text of the primary clip's first item.
		return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	static int tabs() {
		return MainController.getInstance().getTabManager().getTabCount();
	}

	static String urlOfTab(int index) {
		// The shadow's last loaded URL is set by loadUrl alone, so background tabs report their
		// URL without finishing a page.
		return shadowOf(MainController.getInstance().getTabManager().getTabList().get(index).getWebView()).getLastLoadedUrl();
	}

	/** Runs the main looper until the download job for url is stored, as DownloadManager.startDownload stores it. */
	static jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo awaitDownloadRow(String url) throws Exception {
		// Polls up to 100 times, 50 ms apart (about five seconds), running the looper each time.
		// It queries the download table by url and returns the row found by its _id.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			idle();
			try (Cursor c = app().getContentResolver().query(jp.norletor.pigsty.HabitBrowser.Features.Download.Table.TableDownload.getUri(), null, "url = ?", new String[] {url}, null)) {
				if (c.moveToFirst()) return jp.norletor.pigsty.HabitBrowser.Features.Download.Table.TableDownload.select(c.getLong(c.getColumnIndexOrThrow("_id")));
			}
		}
		throw new AssertionError("no download job for " + url);
	}

	/** Types the URL into the AdBlockEditDialog now shown and presses OK. */
	static void adBlockDialogOk(String url) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) dialog.findViewById(jp.norletor.pigsty.HabitBrowser.R.id.DialogAdBlockEditLayoutUrlEditText)).setText(url);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static boolean adRow(int kind, String url) {
		try (Cursor c = app().getContentResolver().query(TableAdBlock.getUri(), null, null, null, null)) {
			while (c.moveToNext()) {
				// Only an exact match on both kind and url counts.
				if (c.getInt(c.getColumnIndexOrThrow("kind")) == kind && url.equals(c.getString(c.getColumnIndexOrThrow("url")))) return true;
			}
		}
		return false;
	}

	@Test
	public void linkMenuItemsDoWhatTheyName() throws Exception {
		AppTestSupport.startBrowser();
		HabitWebView web = page("http://example.com/target");
		String link = "http://example.com/target";
		ContextMenuBuilder menu = longPress(web, HitTestResult.SRC_ANCHOR_TYPE, link);
		// The menu starts with the first entry of the link array.
		assertEquals(Arrays.asList(app().getResources().getStringArray(jp.norletor.pigsty.HabitBrowser.R.array.contextmenu_array_link)).get(0), titles(menu).get(0));
		click(menu, "Copy link URL");
		assertEquals(link, clip());
		click(menu, "Copy link text");
		assertEquals("link text", clip());
		int before = tabs();
		// A background tab is appended last with the link, and the current tab still shows PAGE.
		click(menu, "Open in a new background tab");
		assertEquals(before + 1, tabs());
		assertEquals(PAGE, AppTestSupport.loadedUrl());
		assertEquals(link, urlOfTab(tabs() - 1));
		click(menu, "Share link");
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		// Share starts a chooser whose wrapped intent carries the link as EXTRA_TEXT.
		assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		click(menu, "Add to the ad block blacklist");
		adBlockDialogOk("example.com/target");
		// Blacklist entries are stored with kind 0, and the text typed into the dialog is the url.
		assertTrue(adRow(0, "example.com/target"));
		click(menu, "Open");
		assertEquals(link, AppTestSupport.loadedUrl());
	}

	@Test
	public void linkMenuNewTabOtherAppBookmarkAndDownloads() throws Exception {
		// A list that is safe to write from the server's thread while the test thread reads it.
		final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port. Each request path is recorded and answered with
		// a short text body.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			requests.add(ex.getRequestURI().getPath());
			byte[] body = "text".getBytes("UTF-8");
			ex.getResponseHeaders().add("Content-Type", "text/plain");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/notes.txt";
			android.content.pm.ResolveInfo reader = new android.content.pm.ResolveInfo();
			reader.activityInfo = new android.content.pm.ActivityInfo();
			reader.activityInfo.packageName = "org.example.reader";
			reader.activityInfo.name = "org.example.reader.Open";
			reader.activityInfo.applicationInfo = app().getApplicationInfo();
			// Registers this activity for VIEW of the link so that the other-app list has a row
			// for it.
			shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)), reader);
			android.app.Activity browser = AppTestSupport.startBrowser();
			HabitWebView web = page(null);
			ContextMenuBuilder menu = longPress(web, HitTestResult.SRC_ANCHOR_TYPE, link);

			click(menu, "Add to bookmarks");
			Intent bookmark = shadowOf(browser).getNextStartedActivityForResult().intent;
			assertEquals(jp.norletor.pigsty.HabitBrowser.Component.Dialog.BookmarkEditDialog.class.getName(), bookmark.getComponent().getClassName());
			// The extras need the app's class loader to unparcel BookmarkInfo.
			bookmark.setExtrasClassLoader(jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo.class.getClassLoader());
			assertEquals(link, ((jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo) bookmark.getParcelableExtra("bookmarkinfo")).getUrl());

			click(menu, "Open in another app");
			ListAdapter apps = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
			int index = 0;
			while (!"org.example.reader.Open".equals(((android.content.pm.ResolveInfo) apps.getItem(index)).activityInfo.name)) index++;
			shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(index);
			idle();
			Intent other = shadowOf(app()).getNextStartedActivity();
			assertEquals(link, other.getDataString());
			assertEquals("org.example.reader.Open", other.getComponent().getClassName());

			click(menu, "Download");
			jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo job = awaitDownloadRow(link);
			// The download job records PAGE as its referer, and DownloadService is started.
			assertEquals(PAGE, job.getReferer());
			assertEquals(jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

			// Save as asks for the name in DownloadDialog (issue 12's screen): the job reaches it after the same request.
			click(menu, "Save link as");
			// Waits up to about five seconds for the second request to reach the server.
			for (int i = 0; i < 100 && requests.size() < 2; i++) Thread.sleep(50);
			jp.norletor.pigsty.HabitBrowser.Features.Browser.PageToolsTest.awaitDownloadDialog();

			int before = tabs();
			click(menu, "Open in a new tab");
			assertEquals(before + 1, tabs());
			assertEquals(link, AppTestSupport.loadedUrl());
		}
		finally {
			server.stop(0);
		}
		// After both downloads, the server has seen exactly two requests, both for the file.
		assertEquals(Arrays.asList("/notes.txt", "/notes.txt"), requests);
	}

	@Test
	public void linkDirectActionAndMailPhoneAddress() throws Exception {
		// Link long press set to 2 runs a direct action, so longPress returns null and a new
		// current tab loads the link.
		App.setPreferenceString("conf_operation_linklongpress", "2");
		AppTestSupport.startBrowser();
		HabitWebView web = page("http://example.com/x");
		int before = tabs();
		longPress(web, HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/direct");
		assertEquals(before + 1, tabs());
		assertEquals("http://example.com/direct", AppTestSupport.loadedUrl());
		web = nowTab().getWebView();
		// Email, phone and address hits start SENDTO mailto:, DIAL tel: and a geo: query, with
		// spaces encoded as "+".
		longPress(web, HitTestResult.EMAIL_TYPE, "someone@example.com");
		Intent mail = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:someone@example.com", mail.getDataString());
		longPress(web, HitTestResult.PHONE_TYPE, "0123456789");
		Intent dial = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0123456789", dial.getDataString());
		longPress(web, HitTestResult.GEO_TYPE, "1 Main St");
		Intent geo = shadowOf(app()).getNextStartedActivity();
		assertEquals("geo:0,0?q=1+Main+St", geo.getDataString());
	}

	static final String IMAGE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

	@Test
	public void imageMenuSearchDownloadShareAndAdList() throws Exception {
		// The download folder where the FileProvider's external root is (Robolectric keeps the public Download folder elsewhere).
		App.setPreferenceString("conf_general_downloaddir", new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Download").getAbsolutePath());
		android.app.Activity browser = AppTestSupport.startBrowser();
		HabitWebView web = page(null);
		// Uses a data: URL as the image, so no network is needed.
		ContextMenuBuilder menu = longPress(web, HitTestResult.IMAGE_TYPE, IMAGE);
		int before = tabs();
		// The image search opens in a new background tab at the end; the current tab keeps PAGE.
		click(menu, "Search by image");
		assertEquals(before + 1, tabs());
		assertEquals(jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager.createImageSearchUrl(IMAGE), urlOfTab(tabs() - 1));
		assertEquals(PAGE, AppTestSupport.loadedUrl());

		click(menu, "Download image");
		// The download row is keyed by the data URL itself.
		awaitDownloadRow(IMAGE);
		assertEquals(jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		click(menu, "Share image");
		Intent chooser = null;
		// The chooser comes later and on the browser activity, so the loop polls its started
		// activities for up to about five seconds.
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(50);
			idle();
			chooser = shadowOf(browser).getNextStartedActivity();
		}
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The image is shared through the app's FileProvider authority, and the stream opens
		// through the content resolver with the asserted first byte.
		assertEquals("jp.norletor.pigsty.HabitBrowser.file", stream.getAuthority());
		try (java.io.InputStream in = app().getContentResolver().openInputStream(stream)) {
			assertEquals(0x89, in.read());
		}

		click(menu, "Add image to the ad block whitelist");
		adBlockDialogOk("example.com/ad.png");
		// Whitelist entries for images are stored with kind 1.
		assertTrue(adRow(1, "example.com/ad.png"));
	}

	@Test
	public void imageLinkMenuHasImageAndLinkItems() throws Exception {
		AppTestSupport.startBrowser();
		HabitWebView web = page("http://example.com/linked");
		ContextMenuBuilder menu = longPress(web, HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "http://example.com/img.png");
		// The expected titles are the image-link array entries indexed by the default id list, in
		// that order.
		String[] names = app().getResources().getStringArray(jp.norletor.pigsty.HabitBrowser.R.array.contextmenu_array_image_link);
		List<String> expected = new ArrayList<>();
		for (String v : defaults("conf_operation_imagelinklongpress_menu")) expected.add(names[Integer.parseInt(v)]);
		assertEquals(expected, titles(menu));
		int before = tabs();
		// Each background item appends a tab: first the link from requestFocusNodeHref, then the
		// hit's image URL.
		click(menu, "Open link in a new background tab");
		assertEquals("http://example.com/linked", urlOfTab(tabs() - 1));
		click(menu, "Open image in a new background tab");
		assertEquals(before + 2, tabs());
		assertEquals("http://example.com/img.png", urlOfTab(tabs() - 1));
		click(menu, "Copy link URL");
		assertEquals("http://example.com/linked", clip());
	}

	@Test
	public void pageMenuCopiesAndWhitelistsThePage() throws Exception {
		// Page long press set to 0 shows a list dialog instead of a context menu, so the menu is
		// empty and the dialog holds the whole page array.
		App.setPreferenceString("conf_operation_pagelongpress", "0");
		AppTestSupport.startBrowser();
		HabitWebView web = page(null);
		assertEquals(0, longPress(web, HitTestResult.UNKNOWN_TYPE, null).size());
		List<String> page = Arrays.asList(app().getResources().getStringArray(jp.norletor.pigsty.HabitBrowser.R.array.contextmenu_array_page));
		assertEquals(page.size(), ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		pick("Copy URL");
		assertEquals(PAGE, clip());
		longPress(web, HitTestResult.UNKNOWN_TYPE, null);
		pick("Don't block ads on this page");
		// Page whitelist entries are stored with kind 2 and the URL minus its scheme.
		assertTrue(adRow(2, "example.com/page"));
	}

	@Test
	public void adListEntriesFromThePage() throws Exception {
		jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Model.AdBlockItemInfo rule = new jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Model.AdBlockItemInfo();
		AppTestSupport.startBrowser();
		HabitWebView web = page(null);
		// Command 83 adds the page to the kind 2 list.
		AppTestSupport.run(83);
		assertTrue(adRow(2, "example.com/page"));
		rule.setKind(0);
		rule.setUrl("ads.example.net/banner");
		rule.setEnable(true);
		rule.setSort(TableAdBlock.getNewOrder());
		TableAdBlock.insert(rule);
		// The rule is listed as applied on this page, so command 84 can act on it.
		web.applyBlockList.add("ads.example.net/banner");
		AppTestSupport.run(84);
		// The rule is switched off asynchronously, so the loop polls up to about five seconds for
		// enable 0.
		boolean disabled = false;
		for (int i = 0; i < 100 && !disabled; i++) {
			Thread.sleep(50);
			try (Cursor c = app().getContentResolver().query(TableAdBlock.getUri(), null, "url = ?", new String[] {"ads.example.net/banner"}, null)) {
				disabled = c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow("enable")) == 0;
			}
		}
		assertTrue(disabled);
		ContextMenuBuilder menu = longPress(web, HitTestResult.SRC_ANCHOR_TYPE, "http://ads.example.org/click?id=1");
		click(menu, "Add to the ad block whitelist");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is prefilled with host and path; the scheme and the ?id=1 query are dropped.
		assertEquals("ads.example.org/click", ((android.widget.EditText) dialog.findViewById(jp.norletor.pigsty.HabitBrowser.R.id.DialogAdBlockEditLayoutUrlEditText)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(adRow(1, "ads.example.org/click"));
	}

	// J67: a page or link already in an ad list is not stored again
	@Test
	public void adListEntryAlreadyThereIsNotAddedAgain() throws Exception {
		AppTestSupport.startBrowser();
		HabitWebView web = page(null);
		// Sending 83 twice still leaves a single kind 2 row.
		AppTestSupport.run(83);
		AppTestSupport.run(83);
		try (Cursor c = app().getContentResolver().query(TableAdBlock.getUri(), null, "kind = 2 AND url = ?", new String[] {"example.com/page"}, null)) {
			assertEquals(1, c.getCount());
		}
		click(longPress(web, HitTestResult.SRC_ANCHOR_TYPE, "http://ads.example.org/click?id=1"), "Add to the ad block blacklist");
		adBlockDialogOk("ads.example.org/click");
		// After the first entry is saved, the second request only shows the toast.
		click(longPress(web, HitTestResult.SRC_ANCHOR_TYPE, "http://ads.example.org/click?id=1"), "Add to the ad block blacklist");
		assertEquals("Already registered", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editedLinkMenuShowsItsItemsInTheirNewOrder() throws Exception {
		android.app.Activity browser = AppTestSupport.startBrowser();
		// Opens the operation settings fragment directly, without the headers list.
		Intent open = new Intent(browser, jp.norletor.pigsty.HabitBrowser.Features.Settings.ConfigrationFragmentActivity.class);
		open.putExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT, jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation.ConfigrationOperationBrowserFragment.class.getName());
		open.putExtra(android.preference.PreferenceActivity.EXTRA_NO_HEADERS, true);
		android.app.Activity settings = AppTestSupport.startFrom(jp.norletor.pigsty.HabitBrowser.Features.Settings.ConfigrationFragmentActivity.class, open);
		ListView prefs = settings.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
		assertEquals("Show the menu", ((android.preference.Preference) prefs.getAdapter().getItem(0)).getSummary().toString());
		int position = 0;
		while (!"conf_operation_linklongpress_menu".equals(((android.preference.Preference) prefs.getAdapter().getItem(position)).getKey())) position++;
		shadowOf(prefs).performItemClick(position);
		idle();
		// Clicking the preference starts ContextMenuEditDialog with the key as an extra; the test
		// then starts that intent itself.
		Intent edit = shadowOf(settings).getNextStartedActivity();
		assertEquals("conf_operation_linklongpress_menu", edit.getStringExtra("key"));
		AppTestSupport.startFrom(jp.norletor.pigsty.HabitBrowser.Component.Dialog.ContextMenuEditDialog.class, edit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = dialog.findViewById(jp.norletor.pigsty.HabitBrowser.R.id.DialogContextMenuSettingLayoutListView);
		String[] names = app().getResources().getStringArray(jp.norletor.pigsty.HabitBrowser.R.array.contextmenu_array_link);
		assertEquals(names.length, rows.getAdapter().getCount());
		// Tapping row 0's panel removes that item, so names[0] is absent from the menu later.
		rows.getAdapter().getView(0, null, rows).findViewById(jp.norletor.pigsty.HabitBrowser.R.id.DialogContextMenuSettingLayoutItemPanel).performClick();
		// Dragging row 3 onto row 1 stores the order 3,1,2,… with 0 gone.
		drag(rows, 3, 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("3,1,2,4,12,5,6,7,8,15,9,13,14,10,11", App.getPreferenceString("conf_operation_linklongpress_menu", ""));
		ContextMenuBuilder menu = longPress(nowTab().getWebView(), HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/t");
		// The live menu follows the stored order.
		assertEquals(names[3], titles(menu).get(0));
		assertEquals(names[1], titles(menu).get(1));
		assertTrue(!titles(menu).contains(names[0]));
	}

	static String[] defaults(String key) {
		// The default value is a comma-separated list of item ids.
		return jp.norletor.pigsty.HabitBrowser.Component.Dialog.ContextMenuEditDialog.getDefaultValues(key).split(",");
	}

	static List<String> names(int arrayId, String key) {
		String[] names = app().getResources().getStringArray(arrayId);
		List<String> items = new ArrayList<>();
		// Maps each default id to its title, so the list is the menu's expected default order.
		for (String v : defaults(key)) items.add(names[Integer.parseInt(v)]);
		return items;
	}

	@Test
	public void menusPerHitTypeAndDirectActionChoice() throws Exception {
		AppTestSupport.startBrowser();
		HabitWebView web = page("http://example.com/linked");
		assertEquals(names(jp.norletor.pigsty.HabitBrowser.R.array.contextmenu_array_link, "conf_operation_linklongpress_menu"),
				titles(longPress(web, HitTestResult.ANCHOR_TYPE, "http://example.com/a")));
		assertEquals(names(jp.norletor.pigsty.HabitBrowser.R.array.contextmenu_array_image, "conf_operation_imagelongpress_menu"),
				titles(longPress(web, HitTestResult.IMAGE_TYPE, "http://example.com/i.png")));
		// The image-link hit type gets a menu of 24 titles.
		assertEquals(24, titles(longPress(web, HitTestResult.IMAGE_ANCHOR_TYPE, "http://example.com/i.png")).size());
		// The page menu is off until chosen, and a text field keeps its own long press.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(null, shown);
		assertEquals(0, longPress(web, HitTestResult.UNKNOWN_TYPE, null).size());
		assertEquals(0, longPress(web, HitTestResult.EDIT_TEXT_TYPE, null).size());
		// The latest dialog is still the same one (null), so neither press opened a dialog.
		assertTrue(shown == ShadowAlertDialog.getLatestAlertDialog());
		// An empty edited menu shows nothing; an edited page menu shows its items in the stored order.
		App.setPreferenceString("conf_operation_linklongpress_menu", "");
		assertEquals(0, longPress(web, HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/a").size());
		App.setPreferenceString("conf_operation_pagelongpress", "0");
		// Ids 3 and 2 give Copy title and then Copy URL, and nothing more.
		App.setPreferenceString("conf_operation_pagelongpress_menu", "3,2");
		longPress(web, HitTestResult.UNKNOWN_TYPE, null);
		ListAdapter page = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals(Arrays.asList("Copy title", "Copy URL"), Arrays.asList(page.getItem(0), page.getItem(1)));
		assertEquals(2, page.getCount());

		int before = tabs();
		App.setPreferenceString("conf_operation_linklongpress", "5");
		// With link long press set to 5, the listener handles the press and no tab opens.
		assertEquals(null, longPress(web, HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/none"));
		assertEquals(before, tabs());
		App.setPreferenceString("conf_operation_imagelongpress", "8");
		// With image long press set to 8, an image search tab is appended.
		longPress(web, HitTestResult.IMAGE_TYPE, "http://example.com/i.png");
		assertEquals(before + 1, tabs());
		assertEquals(jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager.createImageSearchUrl("http://example.com/i.png"), urlOfTab(tabs() - 1));
		App.setPreferenceString("conf_operation_imagelinklongpress", "6");
		// With image-link long press set to 6, the current tab loads the link from
		// requestFocusNodeHref, not the image URL from the hit.
		longPress(web, HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "http://example.com/i.png");
		assertEquals("http://example.com/linked", AppTestSupport.loadedUrl());
	}

	/** Drags row from by its handle onto row to, as a finger does. */
	static void drag(ListView rows, int from, int to) {
		// The drag starts at the centre of row from's sort handle, converted to ListView
		// coordinates.
		android.view.View handle = rows.getChildAt(from).findViewById(jp.norletor.pigsty.HabitBrowser.R.id.SortImageView);
		android.graphics.Rect rect = new android.graphics.Rect();
		handle.getDrawingRect(rect);
		rows.offsetDescendantRectToMyCoords(handle, rect);
		int x = rect.centerX();
		int y = rect.centerY();
		// The target y is shifted by the difference between the two rows' tops. For example, rows
		// 48 px tall moving from row 3 to row 1 give y − 96.
		int toY = y + rows.getChildAt(to).getTop() - rows.getChildAt(from).getTop();
		long t = android.os.SystemClock.uptimeMillis();
		// Down, move and up are sent 0, 50 and 100 ms after the down time, and idle then lets the
		// list settle.
		rows.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		rows.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x, toY, 0));
		rows.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, toY, 0));
		idle();
	}
}
