/*
 * Robolectric tests drive BrowserActivity through its start-up paths and the intents it receives,
 * then check the loaded URL, the tab count and side effects such as started services, preferences,
 * cache files and database rows. Most tests start the browser through AppTestSupport.startBrowser,
 * or through a relay activity whose forwarded intent is then started, and they feed later intents
 * to onNewIntent on the same activity. Asynchronous work is settled with idle, run and waitFor,
 * which polls a condition while the looper drains. State seeded before start, such as preferences
 * and table rows, decides which start-up branch runs, and the tab manager is reached through the
 * MainController singleton.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.idle;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.loadedUrl;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.nowTab;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.run;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.startBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadService;
import jp.norletor.pigsty.HabitBrowser.Features.History.Model.HistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager;
import jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Table.TableSearchHistory;

/** J1–J9: the start, and the intents other apps, shortcuts, NFC and the system hand to the browser. */
@RunWith(RobolectricTestRunner.class)
public class StartIntentsTest {

	/** Runs the main looper and lets the app's background pool work until {@code done} holds. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls at most 100 rounds, each an idle plus a 50 ms sleep, so background work gets
		// roughly five seconds of wall time.
		for (int i = 0; i < 100 && !done.call(); i++) {
			idle();
			Thread.sleep(50);
		}
		// Checks the condition once more, so a condition that never held fails here as a plain
		// assertion instead of passing silently.
		assertTrue(done.call());
	}

	/** Hands {@code intent} to the relay activity the manifest names, then starts what it forwards. */
	static BrowserActivity relay(Class<? extends Activity> type, Intent intent) {
		// setup runs create, start and resume, so the relay must forward its intent and finish
		// itself within those callbacks.
		Activity relay = Robolectric.buildActivity(type, intent).setup().get();
		Intent forwarded = shadowOf(relay).getNextStartedActivity();
		assertTrue(relay.isFinishing());
		// The forwarded intent must name BrowserActivity explicitly; a relay that started anything
		// else fails here before the browser is built.
		assertEquals(BrowserActivity.class.getName(), forwarded.getComponent().getClassName());
		return startBrowser(forwarded);
	}

	/**
	 * Sends a down and an up event so the activity sees a whole press, then idles so work posted
	 * by the back handling runs before callers assert.
	 */
	static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void coldStartShowsHomeThenResumesDownloadsAndTrimsHistory() throws Exception {
		HistoryInfo old = new HistoryInfo();
		old.setUrl("http://example.com/old");
		old.setTitle("old");
		// The entry is 200 days old: 200 × 86400000 ms before now.
		old.setLastDate(System.currentTimeMillis() - 200L * 86400000L);
		old.setAccessCount(1L);
		final long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(TableHistory.getUri(), TableHistory.createContentValues(old)));
		// Seeds the add counter at 101; the test then expects the history trim to run on this
		// start and delete the old row.
		App.setPreferenceInt("history_add_counter", 101);

		BrowserActivity activity = startBrowser();
		assertEquals("habit:home", loadedUrl());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.MainLayoutRootPanel).getVisibility());
		// Right after start no service has been started yet, so resuming downloads is deferred
		// rather than done in onCreate.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		idle(10);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		// A DOWNLOAD_ID of -1 is what the deferred start-up resume sends to DownloadService.
		assertEquals(-1L, service.getLongExtra("DOWNLOAD_ID", 0));
		// The old row is still present after the service starts, so the trim comes later than the
		// download resume.
		assertNotNull(TableHistory.select(id));

		idle(10);
		// The trim runs off the main looper, so the test polls for the row to disappear.
		waitFor(() -> TableHistory.select(id) == null);
	}

	@Test
	public void startAfterCrashClearsCacheAndRestoresTabs() throws Exception {
		App.setPreferenceBoolean("conf_tab_save_crash", true);
		startBrowser();
		MainController.getInstance().getTabManager().addNewTab("http://example.com/kept", true);
		idle();
		TabClient tab = nowTab();
		WebViewClient client = shadowOf(tab.getWebView()).getWebViewClient();
		// Starting, recording and finishing the page gives the tab a URL and a history entry to
		// save.
		client.onPageStarted(tab.getWebView(), "http://example.com/kept", null);
		shadowOf(tab.getWebView()).pushEntryToHistory("http://example.com/kept");
		client.onPageFinished(tab.getWebView(), "http://example.com/kept");
		// A leftover cache file whose removal shows that the crash branch cleared the cache.
		File cached = new File(App.getContext().getCacheDir(), "left.tmp");
		assertTrue(cached.createNewFile());

		// The first run dies here: no onPause, so system_safe_exit stays false.
		assertFalse(App.getPreferenceBoolean("system_safe_exit", true));
		// Starting again without pausing the first run is what models the crash.
		startBrowser();
		waitFor(() -> !nowTab().isRestore); // the restored tab is rebuilt once the panel has its size

		assertFalse(cached.exists());
		// Both the home tab and the kept tab from the first run come back.
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
		assertEquals("http://example.com/kept", nowTab().getWebView().getUrl());
	}

	@Test
	public void normalStartWithHistoryDeleteRestoresOnlyProtectedTabs() throws Exception {
		// The controller is kept so the first run can be paused and stopped, which is what sets
		// system_safe_exit to true.
		ActivityController<BrowserActivity> first = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		idle();
		MainController.getInstance().getTabManager().addNewTab("http://example.com/guarded", true);
		idle();
		TabClient guarded = nowTab();
		shadowOf(guarded.getWebView()).pushEntryToHistory("http://example.com/guarded");
		// After run(94) the current tab is expected to be protected, as the next line checks.
		run(94);
		assertTrue(guarded.isTabProtection);
		first.pause().stop();
		assertTrue(App.getPreferenceBoolean("system_safe_exit", false));

		// History delete on and protection removal off make the next start keep protected tabs
		// only.
		App.setPreferenceBoolean("conf_save_history_delete", true);
		App.setPreferenceBoolean("conf_tab_protection_remove_task", false);
		startBrowser();
		waitFor(() -> !nowTab().isRestore);

		// The unprotected home tab is dropped, leaving just the guarded tab.
		assertEquals(1, MainController.getInstance().getTabManager().getTabCount());
		assertTrue(nowTab().isTabProtection);
		assertEquals("http://example.com/guarded", nowTab().getWebView().getUrl());
	}

	@Test
	public void protectedOnlyRestoreSelectsTheTabThatWasSelected() throws Exception {
		ActivityController<BrowserActivity> first = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		idle();
		// Each URL gets its own protected tab; "two" is added last and so is the selected tab when
		// the first run stops.
		for (String url : new String[] {"http://example.com/one", "http://example.com/two"}) {
			MainController.getInstance().getTabManager().addNewTab(url, true);
			idle();
			shadowOf(nowTab().getWebView()).pushEntryToHistory(url);
			run(94);
		}
		first.pause().stop();

		App.setPreferenceBoolean("conf_save_history_delete", true);
		App.setPreferenceBoolean("conf_tab_protection_remove_task", false);
		startBrowser();
		waitFor(() -> !nowTab().isRestore);

		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
		// The tab selected before the stop is selected again after the restore, not merely the
		// first restored tab.
		assertEquals("http://example.com/two", nowTab().getWebView().getUrl());
	}

	/** What WebURLActivity forwards for a VIEW intent of {@code url}. */
	static Intent relayed(String url) {
		Activity relay = Robolectric.buildActivity(WebURLActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
		return shadowOf(relay).getNextStartedActivity();
	}

	@Test
	public void viewIntentOpensIntentTabAndBackReturnsToCallingApp() {
		BrowserActivity activity = startBrowser();
		// A page in the existing tab gives back something to return to once the intent tab closes.
		MainController.getInstance().openUrl("http://example.com/first");
		idle();

		activity.onNewIntent(relayed("https://example.org/from-app"));
		idle();
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
		assertEquals("https://example.org/from-app", loadedUrl());
		// A tab opened for another app's intent gets intentIndex 0, unlike a plain tab.
		assertEquals(0, nowTab().intentIndex);

		// A javascript: URL is evaluated in the current tab instead of opening a tab, so the count
		// stays at 2.
		activity.onNewIntent(relayed("javascript:void(1)"));
		idle();
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
		assertEquals("https://example.org/from-app", loadedUrl());
		assertTrue(shadowOf(nowTab().getWebView()).getLastEvaluatedJavascript().contains("void(1)"));

		idle(3); // UrlPatternManager lets six URL checks through per three seconds
		// This internal URL opens BookmarkActivity for a result instead of loading a page.
		activity.onNewIntent(relayed("http://habit:bookmarks"));
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BookmarkActivity.class.getName(), screen.getComponent().getClassName());

		// Back closes the intent tab, returns to the first page and moves the task back, handing
		// control to the calling app.
		back(activity);
		assertEquals(1, MainController.getInstance().getTabManager().getTabCount());
		assertEquals("http://example.com/first", loadedUrl());
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		// A tag read while the browser is in front comes by foreground dispatch: a plain new tab.
		activity.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("http://example.com/tag")));
		idle();
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
		assertEquals("http://example.com/tag", loadedUrl());
		// A plain tab keeps intentIndex -1, so back from it will not move the task back.
		assertEquals(-1, nowTab().intentIndex);
	}

	/**
	 * Inserts a bookmark with the given id and uses the URL as its title; it returns the id so a
	 * folder can serve as the parent of later rows.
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

	/**
	 * An explicit VIEW intent to BrowserActivity carrying the shortcut extra, which marks it as a
	 * home-screen shortcut rather than a relayed link.
	 */
	private static Intent shortcut(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setClassName("jp.norletor.pigsty.HabitBrowser", BrowserActivity.class.getName());
		intent.putExtra("shortcut", 1);
		return intent;
	}

	@Test
	public void shortcutsOpenPageFolderAndAllOfFolder() {
		// Folder 7001 sits under parent 0 and holds two pages, 7002 and 7003.
		long folder = bookmark(7001, 0, "", true);
		bookmark(7002, folder, "http://a.example/", false);
		bookmark(7003, folder, "http://b.example/", false);
		BrowserActivity activity = startBrowser(shortcut("http://example.com/short"));
		assertEquals("http://example.com/short", loadedUrl());

		// The bookmark scheme opens BookmarkActivity on that folder, passed as folderid.
		activity.onNewIntent(shortcut("bookmark:" + folder));
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BookmarkActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(folder, screen.getLongExtra("folderid", -1));

		// The bookmarks scheme opens every page of the folder: one start tab plus two gives 3
		// tabs, and the current tab shows the first page while tab index 2 holds the second.
		activity.onNewIntent(shortcut("bookmarks:" + folder));
		idle();
		assertEquals(3, MainController.getInstance().getTabManager().getTabCount());
		assertEquals("http://a.example/", loadedUrl());
		TabClient last = MainController.getInstance().getTabManager().getTabList().get(2);
		assertEquals("http://b.example/", shadowOf(last.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void webSearchLoadsEngineUrlAndKeepsWords() throws Exception {
		Intent search = new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "rainy weather");
		relay(WebSearchActivity.class, search);

		assertEquals(SearchEngineManager.createSearchUrl("rainy weather"), loadedUrl());
		assertTrue(loadedUrl().contains("rainy"));
		// The search words are stored asynchronously; select with limit 5 must find exactly one
		// row.
		waitFor(() -> TableSearchHistory.select("rainy weather", 5).size() == 1);
	}

	@Test
	public void voiceSearchOpensFirstResult() {
		Intent voice = new Intent("android.speech.action.VOICE_SEARCH_RESULTS").putStringArrayListExtra(
				"android.speech.extras.VOICE_SEARCH_RESULT_URLS",
				new ArrayList<>(Arrays.asList("http://example.com/first", "http://example.com/second")));
		relay(WebVoiceSearchActivity.class, voice);

		// Of the two voice result URLs only the first is loaded.
		assertEquals("http://example.com/first", loadedUrl());
	}

	@Test
	public void sharedUrlHostAndTextAreOpenedOrSearched() {
		BrowserActivity activity = relay(ShareActivity.class,
				new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.com/shared"));
		assertEquals("http://example.com/shared", loadedUrl());

		activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "example.net"));
		idle();
		assertEquals("http://example.net", loadedUrl());

		// Text with a space is not treated as a host and goes to the search engine instead.
		activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "some words"));
		idle();
		assertEquals(SearchEngineManager.createSearchUrl("some words"), loadedUrl());
	}

	@Test
	public void assistOpensFocusedAddressBarAndIsEnabledOnlyBySetting() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName assist = new ComponentName(RuntimeEnvironment.getApplication(), WebAssistActivity.class);
		// The assist setting is enabled before the relay runs, so the component is enabled when
		// checked.
		App.setPreferenceBoolean("conf_assist_enable", true);
		Activity relay = Robolectric.buildActivity(WebAssistActivity.class, new Intent(Intent.ACTION_ASSIST)).setup().get();
		// The controller is kept so the browser can be paused and resumed after the setting
		// changes.
		ActivityController<BrowserActivity> browser =
				Robolectric.buildActivity(BrowserActivity.class, shadowOf(relay).getNextStartedActivity()).setup();
		BrowserActivity activity = browser.get();
		idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(assist));
		assertTrue(activity.findViewById(R.id.AddressbarSuggestLayoutTextView).hasFocus());

		App.setPreferenceBoolean("conf_assist_enable", false);
		// Pause and resume make the browser read the setting again and disable the assist
		// component.
		browser.pause().resume();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(assist));
	}

	@Test
	public void beamHandsOverCurrentPageUrl() throws Exception {
		// Faking NFC hardware and the feature flag lets the browser register its NDEF push
		// callback at start.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		BrowserActivity activity = startBrowser();
		NfcAdapter.CreateNdefMessageCallback callback =
				shadowOf(NfcAdapter.getDefaultAdapter(activity)).getNdefPushMessageCallback();
		// With only the home page shown, the callback offers no message.
		assertNull(callback.createNdefMessage(null));

		MainController.getInstance().openUrl("http://example.com/beam");
		idle();
		// onPageStarted sets the URL the callback reads; a loaded URL alone is not enough here.
		shadowOf(nowTab().getWebView()).getWebViewClient().onPageStarted(nowTab().getWebView(), "http://example.com/beam", null);
		NdefMessage message = callback.createNdefMessage(null);
		assertEquals(Uri.parse("http://example.com/beam"), message.getRecords()[0].toUri());
	}

	@Test
	public void emptyOrMissingIntentUrlOnlyShowsHome() {
		// An empty VIEW URL goes through the relay but opens no page.
		BrowserActivity activity = relay(WebURLActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("")));
		// An explicit intent with no data is handled the same way.
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW).setClass(activity, BrowserActivity.class));
		idle();

		// Neither intent adds a tab, so only the home tab remains.
		assertEquals(1, MainController.getInstance().getTabManager().getTabCount());
		assertEquals("habit:home", loadedUrl());
	}
}
