/*
 * Robolectric tests for the rules the browser's start-up path relies on. They cover URL filtering
 * in UrlUtils, and forward intents that carry bookmark ids and resolve them back to URLs through
 * TableBookmark. They also cover WebViewManager keeping views per tab id and view id and
 * rebuilding a freed view from its saved data, and user-script include and exclude matching in
 * TableUserScript. Rows are inserted straight through the table classes. The WebView test starts
 * BrowserActivity first so that MainController already has its managers and a current tab.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.WebViewData;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.ForwardManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScript;
import jp.norletor.pigsty.HabitBrowser.Util.Url.UrlUtils;

/** The rules under the start: URL filtering, forward intents, the WebViews kept per tab, page scripts. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest {

	@Test
	public void urlFilterKeepsUrlsCompletesHostsAndRejectsWords() {
		assertEquals("https://example.com/a%20b", UrlUtils.smartUrlFilter(" HTTPS://example.com/a b "));
		// A javascript: URL is returned as given, spaces included.
		assertEquals("javascript:alert(1 + 1)", UrlUtils.smartUrlFilter("javascript:alert(1 + 1)"));
		assertEquals("http://example.com/path", UrlUtils.smartUrlFilter("example.com/path"));
		assertTrue(UrlUtils.isUrlPattern("example.com"));
		// Words with a space and no host shape give null rather than a URL.
		assertNull(UrlUtils.smartUrlFilter("weather tomorrow"));
		assertFalse(UrlUtils.isUrl("weather"));
		assertFalse(UrlUtils.isUrlPattern("exa mple.com"));
		assertFalse(UrlUtils.isUrlPattern("http//:bad"));
		assertEquals("example.com/a", UrlUtils.getHostPath("http://example.com/a?q=1#top"));
	}

	/**
	 * Inserts one bookmark row whose title and URL are both the given url. It returns the given id
	 * so the caller can use it as a parent id or put it in a forward intent.
	 */
	private static long bookmark(long id, long parentId, String url, boolean directory) {
		BookmarkInfo info = new BookmarkInfo();
		info.setId(id);
		info.setParentId(parentId);
		info.setTitle(url);
		info.setUrl(url);
		info.setDirectory(directory);
		TableBookmark.insert(info);
		return id;
	}

	@Test
	public void forwardIntentCarriesIdsAndResolvesThemToUrls() {
		// Folder 9001 at the root holds 9002 and 9003, and 9004 sits alone at the root. Fixed ids
		// make the rows the test refers to known in advance.
		long folder = bookmark(9001, 0, "", true);
		bookmark(9002, folder, "http://a.example/", false);
		bookmark(9003, folder, "http://b.example/", false);
		long single = bookmark(9004, 0, "http://c.example/", false);

		// The intent holds only ids. getUrlList turns the folder id into the URLs of the bookmarks
		// under it, in the order they were inserted.
		Intent folderData = ForwardManager.createForwardIntentData(0, "folder", new long[] {folder}, true);
		assertEquals(0, ForwardManager.getType(folderData));
		assertTrue(ForwardManager.isNewTab(folderData));
		assertEquals("folder", ForwardManager.getTitle(folderData));
		assertEquals(Arrays.asList("http://a.example/", "http://b.example/"), ForwardManager.getUrlList(folderData));

		Intent singleData = ForwardManager.createForwardIntentData(0, "c", new long[] {single}, false);
		assertEquals("http://c.example/", ForwardManager.getUrl(singleData));
		// An id with no row resolves to an empty list, not to null.
		assertEquals(Collections.emptyList(),
				ForwardManager.getUrlList(ForwardManager.createForwardIntentData(1, "none", new long[] {424242}, false)));
	}

	@Test
	public void webViewsAreKeptPerTabAndRestoredFromTheirSavedState() {
		// Starting the activity gives MainController its managers and a first tab. Idling for one
		// second runs the main-looper work that start posts.
		BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		WebViewManager manager = MainController.getInstance().getWebViewManager();
		TabClient tab = MainController.getInstance().getTabManager().getNowTab();
		long tabId = tab.getTabId();

		// Views are keyed by tab id and view id, and while one is registered getWebView hands back
		// that same instance.
		HabitWebView kept = manager.createWebView(activity, tabId, 77);
		kept.loadUrl("http://example.com/kept");
		manager.addWebView(tabId, kept);
		assertSame(kept, manager.getWebView(activity, tabId, 77));

		HabitWebView freed = manager.createWebView(activity, tabId, 78);
		// The URL set here is the one that the saved data lists after the low-memory notice.
		freed.setPageUrl("http://example.com/freed");
		manager.addWebView(tabId, freed);
		// After notifyLowMemory, view 78 exists only as WebViewData holding its URL list and its
		// tab id.
		manager.notifyLowMemory();
		WebViewData data = manager.getWebViewData(tabId, 78L);
		assertEquals(Collections.singletonList("http://example.com/freed"), data.getUrlList());
		assertEquals(tabId, data.getTabId());

		// Asking again for view 78 builds a new view with the same id and loads the saved URL into
		// it.
		HabitWebView restored = manager.getWebView(activity, tabId, 78);
		assertNotSame(freed, restored);
		assertEquals(78, restored.getWebViewId());
		assertEquals("http://example.com/freed", shadowOf(restored).getLastLoadedUrl());

		// removeTab also discards the tab's saved data, so the lookup afterwards gives null.
		manager.addWebView(tabId, restored);
		manager.removeTab(tabId);
		assertNull(manager.getWebViewData(tabId, 78L));
	}

	/**
	 * Inserts a user script whose name and source are the same text. The enable flag decides
	 * whether selectTarget may return it.
	 */
	private static void script(String src, boolean enable) {
		UserScriptInfo info = new UserScriptInfo();
		info.setName(src);
		info.setSrc(src);
		info.setEnbale(enable);
		TableUserScript.insert(info);
	}

	@Test
	public void pageScriptsRunWhereIncludedAndNotExcluded() {
		script("// ==UserScript==\n// @include http://*.example.com/*\n// @exclude http://skip.example.com/*\n// ==/UserScript==\nvar a = 1;", true);
		// A disabled script whose include matches every URL. It must never be counted, which keeps
		// the counts below at one and zero.
		script("// ==UserScript==\n// @include *\n// ==/UserScript==\nvar off = 1;", false);

		// The www host matches the include pattern. The skip host matches the include but also the
		// exclude, so it gets nothing, and other.org matches neither.
		assertEquals(1, TableUserScript.selectTarget("http://www.example.com/page").size());
		assertTrue(TableUserScript.selectTarget("http://skip.example.com/page").isEmpty());
		assertTrue(TableUserScript.selectTarget("http://other.org/").isEmpty());
	}
}
