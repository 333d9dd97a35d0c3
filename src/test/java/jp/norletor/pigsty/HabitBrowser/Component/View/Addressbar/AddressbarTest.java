/*
 * Robolectric tests that drive the browser's address bar through its views, stored preferences and
 * AppTestSupport.run commands, then check the loaded address, the history tables or view state.
 * Each test writes settings with pref before start() launches the browser, types with setText and
 * editor actions or sends synthetic touch events, and polls with waitFor where a result arrives
 * later. The suggestion test installs SuggestServer as the default ResponseCache so its HTTP
 * request gets a fixed XML body, and removes it in a finally block.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.History.Model.HistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Model.SearchEngineInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager;
import jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Table.TableSearchHistory;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The address bar: showing it, typed input, suggestions, the engine list, its buttons, paste and go, voice search. */
@RunWith(RobolectricTestRunner.class)
public class AddressbarTest {

	/**
	 * Set by start(); field() and the other view lookups need it, so each test calls start()
	 * before touching views.
	 */
	private BrowserActivity activity;

	private AddressbarView bar() {
		return MainController.getInstance().getUiManager().getAddressbarView();
	}

	private EditText field() {
		return activity.findViewById(R.id.AddressbarSuggestLayoutTextView);
	}

	/** Starts the browser; Google suggest (source 0) stays off unless the test sets the sources, so no outside host is asked. */
	private void start() {
		// The contains check keeps a source list a test wrote before start(), such as "0,1,2,3,4"
		// or "3,1".
		if (!PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("conf_suggest_settings")) {
			pref("conf_suggest_settings", "1,2,3,4");
		}
		activity = AppTestSupport.startBrowser();
	}

	private static void pref(String key, Object value) {
		// commit() writes synchronously, so the value is stored before the browser starts; any
		// value that is not Boolean or Integer is cast to String, so another type throws
		// ClassCastException.
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) e.putInt(key, (Integer) value);
		else e.putString(key, (String) value);
		e.commit();
	}

	/** Types into the field and presses Go on the soft keyboard. */
	private void enter(String text) {
		field().setText(text);
		// Runs the field's editor-action handling as a Go key press would; the idle after it lets
		// the resulting load happen before the test checks it.
		field().onEditorAction(EditorInfo.IME_ACTION_GO);
		AppTestSupport.idle();
	}

	/** The engine's part: the page of the current tab starts and finishes loading. */
	static void finishLoad() {
		android.webkit.WebView page = AppTestSupport.nowTab().getWebView();
		// The client is the one the app registered on the page; the test calls its start and
		// finish callbacks itself with the last loaded address, because the simulated WebView
		// loads nothing.
		android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
		client.onPageStarted(page, AppTestSupport.loadedUrl(), null);
		client.onPageFinished(page, AppTestSupport.loadedUrl());
		AppTestSupport.idle();
	}

	/** Idles the main looper until the check holds (background threads post their results there). */
	private static void waitFor(java.util.function.BooleanSupplier check) throws InterruptedException {
		// At most 100 rounds of 30 ms, about three seconds, before the final assert fails.
		for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
			Thread.sleep(30);
			AppTestSupport.idle();
		}
		assertTrue(check.getAsBoolean());
	}

	private static MotionEvent event(long down, int action, float x, float y) {
		// Every event of one gesture shares the same down time, so the view treats them as one
		// gesture.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	static void tap(View view) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 10, 10));
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 10, 10));
		AppTestSupport.idle();
	}

	static void longTap(View view) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 10, 10));
		// Unlike tap, the simulated clock moves 50 ms and the looper idles between down and up;
		// the tests expect this to count as a long tap on the bar's panels.
		ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(50));
		AppTestSupport.idle();
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 10, 10));
		AppTestSupport.idle();
	}

	/** A drag of 100 px by (dx, dy) units. */
	static void swipe(View view, int dx, int dy) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 200, 200));
		// Two moves, halfway and full: swipe(view, -1, 0) goes from x 200 to 150 to 100, a 100 px
		// drag to the left.
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 200 + dx * 50, 200 + dy * 50));
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 200 + dx * 100, 200 + dy * 100));
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 200 + dx * 100, 200 + dy * 100));
		AppTestSupport.idle();
	}

	@Test
	public void commandShowsAndFocusesBarAndScrollRevealsIt() {
		// Links the bar to page scrolling; written before start() so the browser reads it when it
		// starts.
		pref("conf_ui_link_addressbar_scroll", true);
		start();
		enter("http://example.com/page");
		assertFalse(bar().isVisible);

		// The test expects command 14 to show the bar and focus the field, and command 25 to hide
		// it again.
		AppTestSupport.run(14);
		assertTrue(bar().isVisible);
		assertEquals(View.VISIBLE, bar().getVisibility());
		assertTrue(field().isFocused());
		AppTestSupport.run(25);
		assertFalse(bar().isVisible);

		View page = AppTestSupport.nowTab().getWebView();
		long down = SystemClock.uptimeMillis();
		// A 100 px upward drag on the page, y 400 to 300, is expected to reveal the bar without
		// focusing the field, and three more idles to hide it.
		page.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, 100, 400));
		page.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 100, 300));
		AppTestSupport.idle();
		assertTrue(bar().isVisible);
		assertFalse(field().isFocused());
		AppTestSupport.idle(3);
		assertFalse(bar().isVisible);
	}

	@Test
	public void typedWordsAreSearchedWithEngineAndSaved() throws Exception {
		start();
		enter("weather tomorrow");
		// The search row may be written after enter returns, so the test polls for it before
		// checking the loaded address, where spaces have become "+".
		waitFor(() -> !TableSearchHistory.select("weather", 10).isEmpty());

		assertEquals("https://www.google.com/search?q=weather+tomorrow", AppTestSupport.loadedUrl());
		assertEquals("weather tomorrow", TableSearchHistory.select("weather", 10).get(0).getKeyword());
	}

	/** Serves the suggest response the test writes in place of the outside server, and keeps the URL asked for. */
	static class SuggestServer extends ResponseCache {
		/**
		 * Synchronized because the connection thread adds each URI while the test thread reads the
		 * list.
		 */
		final List<URI> asked = Collections.synchronizedList(new ArrayList<URI>());
		final String body;

		SuggestServer(String body) {
			this.body = body;
		}

		/**
		 * Every URI is answered here, so no request leaves the test. The null-key header is the
		 * status line, as URLConnection header maps keep it, and a secure response type lets an
		 * https request use the answer.
		 */
		@Override
		public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
			asked.add(uri);
			return new SecureCacheResponse() {
				@Override
				public Map<String, List<String>> getHeaders() {
					Map<String, List<String>> h = new java.util.HashMap<String, List<String>>();
					h.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
					h.put("Content-Type", Collections.singletonList("text/xml; charset=UTF-8"));
					return h;
				}

				@Override
				public InputStream getBody() {
					return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
				}

				@Override
				public String getCipherSuite() {
					return "TLS_AES_128_GCM_SHA256";
				}

				@Override
				public List<Certificate> getLocalCertificateChain() {
					return null;
				}

				@Override
				public List<Certificate> getServerCertificateChain() throws SSLPeerUnverifiedException {
					return Collections.emptyList();
				}

				@Override
				public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
					return null;
				}

				@Override
				public Principal getLocalPrincipal() {
					return null;
				}
			};
		}

		@Override
		public CacheRequest put(URI uri, URLConnection conn) {
			// Returning null stores nothing from any response.
			return null;
		}
	}

	/**
	 * Reads only the rows laid out as child views, not every item the adapter holds.
	 */
	private static List<String> rowTitles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.AddressbarSuggestLayoutItemTitleTextView)).getText().toString());
		}
		return titles;
	}

	/**
	 * The kind icon's Bitmap is returned so rows can be compared by bitmap object.
	 */
	private static Object kindIcon(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.AddressbarSuggestLayoutItemKindImageView)).getDrawable()).getBitmap();
	}

	@Test
	public void suggestionsListEverySourceWithKindIconsAndApplyOrOpen() throws Exception {
		jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Model.SearchHistoryInfo searched =
				new jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Model.SearchHistoryInfo();
		searched.setKeyword("kitten food");
		searched.setDate(System.currentTimeMillis());
		RuntimeEnvironment.getApplication().getContentResolver().insert(TableSearchHistory.getUri(), TableSearchHistory.createContentValues(searched));
		HistoryInfo history = new HistoryInfo();
		history.setUrl("http://kitten.example/visited");
		history.setTitle("Kitten visited");
		history.setLastDate(System.currentTimeMillis());
		history.setAccessCount(1L);
		RuntimeEnvironment.getApplication().getContentResolver().insert(TableHistory.getUri(), TableHistory.createContentValues(history));
		BookmarkInfo bookmark = new BookmarkInfo();
		bookmark.setId(5001);
		bookmark.setTitle("Kitten saved");
		bookmark.setUrl("http://kitten.example/saved");
		TableBookmark.insert(bookmark);
		// The body holds two suggestions, a phrase and an address, and each is expected to show as
		// its own row.
		SuggestServer server = new SuggestServer("<?xml version=\"1.0\"?><toplevel>"
				+ "<CompleteSuggestion><suggestion data=\"kitten names\"/></CompleteSuggestion>"
				+ "<CompleteSuggestion><suggestion data=\"http://kitten.example/\"/></CompleteSuggestion></toplevel>");
		ResponseCache.setDefault(server);
		// Turns source 0 on, so this test alone sends a suggestion request, which the response
		// cache above answers.
		pref("conf_suggest_settings", "0,1,2,3,4");
		ListView list;
		List<Integer> notified = new ArrayList<Integer>();
		try {
			start();
			AppTestSupport.run(14);
			list = activity.findViewById(R.id.AddressbarSuggestLayoutListView);
			final ListView shown = list;
			// the list is told the rows' new count when notified
			shown.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
				@Override
				public void onChanged() {
					notified.add(shown.getAdapter().getCount());
				}
			});
			field().setText("kitten");
			waitFor(() -> shown.getChildCount() == 6);
		} finally {
			// Resets the default cache even when waiting fails, so later tests in the same JVM
			// never reach this server.
			ResponseCache.setDefault(null);
		}
		assertEquals(6, (int) notified.get(notified.size() - 1));
		// The first request carries the typed text as the q parameter.
		assertEquals("https://google.com/complete/search?output=toolbar&oe=utf8&hl=en-US&q=kitten", server.asked.get(0).toString());
		// Expected order: the search row, the two server suggestions, the saved search, the
		// bookmark, then the visited page; the bookmark row also shows its address.
		assertEquals(Arrays.asList("Search for kitten", "kitten names", "http://kitten.example/", "kitten food", "Kitten saved", "Kitten visited"),
				rowTitles(list));
		assertEquals("http://kitten.example/saved",
				((TextView) list.getChildAt(4).findViewById(R.id.AddressbarSuggestLayoutItemUrlTextView)).getText().toString());
		// The search row and the phrase suggestion share one kind icon; each other pair compared
		// here uses different bitmaps.
		assertEquals(kindIcon(list.getChildAt(0)), kindIcon(list.getChildAt(1)));
		assertNotSame(kindIcon(list.getChildAt(1)), kindIcon(list.getChildAt(2)));
		assertNotSame(kindIcon(list.getChildAt(4)), kindIcon(list.getChildAt(5)));
		assertNotSame(kindIcon(list.getChildAt(3)), kindIcon(list.getChildAt(5)));

		// The apply panel copies the row's address into the field without loading it; a click on
		// the row itself loads it.
		list.getChildAt(5).findViewById(R.id.AddressbarSuggestLayoutItemApplyPanel).performClick();
		assertEquals("http://kitten.example/visited", field().getText().toString());
		list.getChildAt(4).performClick();
		AppTestSupport.idle();
		assertEquals("http://kitten.example/saved", AppTestSupport.loadedUrl());
	}

	@Test
	public void engineIconPicksEngineForNextSearch() {
		start();
		activity.findViewById(R.id.AddressbarSuggestLayoutSearchEngineImageView).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView engines = dialog.getListView();
		// Idling after opening the dialog lets its rows be laid out; row 1 is expected to match
		// the manager's engine at index 1.
		AppTestSupport.idle();
		assertEquals("Bing", ((TextView) engines.getChildAt(1).findViewById(R.id.AddressbarLayoutSearchEngineItemEngineTextView)).getText().toString());
		SearchEngineInfo bing = SearchEngineManager.getSearchEngineInfoList().get(1);

		engines.performItemClick(engines.getChildAt(1), 1, 1);
		AppTestSupport.idle();
		// The pick is stored as the engine's id, and the next typed search is expected to use that
		// engine.
		assertEquals(bing.getId(), PreferenceManager.getDefaultSharedPreferences(activity).getLong("conf_general_search_provider_select", 0));
		enter("cheap flights");
		assertEquals("http://www.bing.com/search?q=cheap+flights", AppTestSupport.loadedUrl());
	}

	@Test
	public void actionButtonsRunTheirTapLongTapAndSwipeCommands() {
		// Set after the first start's one-time move of the old swipe settings (keyed on this one).
		pref("conf_operation_tablistswipe_top", 39);
		// Each gesture on the first action panel gets its own command number; the asserts below
		// check each one by its effect.
		pref("conf_addressbar_action1_tap", 6);
		pref("conf_addressbar_action1_longtap", 62);
		pref("conf_addressbar_action1_hswipe_left", 7);
		pref("conf_addressbar_action1_hswipe_right", 8);
		pref("conf_addressbar_action1_vswipe_top", 68);
		pref("conf_addressbar_action1_vswipe_bottom", 9);
		start();
		enter("http://example.com/");
		finishLoad();
		View panel1 = activity.findViewById(R.id.AddressbarSuggestLayoutActionPanel1);
		View panel2 = activity.findViewById(R.id.AddressbarSuggestLayoutActionPanel2);

		AppTestSupport.run(14);
		// With no settings for the second panel, a long tap is expected to open speech recognition
		// and a tap to start loading the current address again.
		longTap(panel2);
		Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		AppTestSupport.run(14);
		assertFalse(AppTestSupport.nowTab().getWebView().isLoadingStarted);
		tap(panel2);
		assertTrue(AppTestSupport.nowTab().getWebView().isLoadingStarted);
		assertEquals("http://example.com/", AppTestSupport.loadedUrl());
		jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabManager tabs = MainController.getInstance().getTabManager();
		// On the first panel a tap adds a tab, a long tap adds a third and selects it at index 2,
		// a left swipe moves the selection down one and a right swipe back up, an upward swipe
		// moves it down one, and a downward swipe closes one, leaving two.
		tap(panel1);
		assertEquals(2, tabs.getTabCount());
		longTap(panel1);
		assertEquals(3, tabs.getTabCount());
		assertEquals(2, tabs.getTabIndex(AppTestSupport.nowTab().getTabId()));
		swipe(panel1, -1, 0);
		assertEquals(1, tabs.getTabIndex(AppTestSupport.nowTab().getTabId()));
		swipe(panel1, 1, 0);
		assertEquals(2, tabs.getTabIndex(AppTestSupport.nowTab().getTabId()));
		swipe(panel1, 0, -1);
		assertEquals(1, tabs.getTabIndex(AppTestSupport.nowTab().getTabId()));
		swipe(panel1, 0, 1);
		assertEquals(2, tabs.getTabCount());
	}

	@Test
	public void pasteAndGoOpensClipboardAndDeleteClearsText() {
		start();
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText(null, "http://paste.example/go"));
		// Long tapping the shown address opens a menu whose item 1 is expected to be "Paste and
		// go", which loads the clipboard text.
		longTap(activity.findViewById(R.id.AddressbarSuggestLayoutTextViewTemp));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Paste and go", dialog.getListView().getAdapter().getItem(1));
		// A null view is enough here; the position picks the item.
		dialog.getListView().performItemClick(null, 1, 1);
		AppTestSupport.idle();
		assertEquals("http://paste.example/go", AppTestSupport.loadedUrl());

		AppTestSupport.run(14);
		field().setText("typed");
		// The delete icon is expected to empty the field and leave it focused.
		activity.findViewById(R.id.AddressbarSuggestLayoutDeleteImageView).performClick();
		assertEquals("", field().getText().toString());
		assertTrue(field().isFocused());
	}

	@Test
	public void voiceSearchSendsRecognizerAndSearchesItsWords() {
		start();
		// Command 72 is expected to start speech recognition with request code 103.
		AppTestSupport.run(72);
		org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, sent.intent.getAction());
		assertEquals(103, sent.requestCode);

		Intent words = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("train times", "rain times")));
		// The result goes back through the intent that was sent and carries two candidates; only
		// the first is expected to be searched.
		shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, words);
		AppTestSupport.idle();
		// the first words, searched with the engine selected now
		assertEquals(jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager.createSearchUrl("train times"),
				AppTestSupport.loadedUrl());
		// Also checks that the space in the words is encoded as "+".
		assertTrue(AppTestSupport.loadedUrl().endsWith("=train+times"));
	}

	@Test
	public void emptyAddressIsNotSavedAsSearch() throws Exception {
		start();
		// Only spaces are typed; after 300 ms no search row may exist at all.
		enter("   ");
		Thread.sleep(300);
		assertTrue(TableSearchHistory.select(null, 10).isEmpty());
	}

	@Test
	public void suggestionSourcesFollowTheSettingOrderAndBlankListsSearches() throws Exception {
		// Sources 3 then 1 with source 0 off: the expected rows put the visited page before the
		// saved search, and the bookmark never appears.
		pref("conf_suggest_settings", "3,1");
		jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Model.SearchHistoryInfo searched =
				new jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Model.SearchHistoryInfo();
		searched.setKeyword("puppy toys");
		searched.setDate(System.currentTimeMillis());
		RuntimeEnvironment.getApplication().getContentResolver().insert(TableSearchHistory.getUri(), TableSearchHistory.createContentValues(searched));
		HistoryInfo history = new HistoryInfo();
		history.setUrl("http://puppy.example/visited");
		history.setTitle("Puppy visited");
		history.setLastDate(System.currentTimeMillis());
		history.setAccessCount(1L);
		RuntimeEnvironment.getApplication().getContentResolver().insert(TableHistory.getUri(), TableHistory.createContentValues(history));
		BookmarkInfo bookmark = new BookmarkInfo();
		bookmark.setId(5002);
		bookmark.setTitle("Puppy saved");
		bookmark.setUrl("http://puppy.example/saved");
		TableBookmark.insert(bookmark);
		start();
		ListView list = activity.findViewById(R.id.AddressbarSuggestLayoutListView);

		AppTestSupport.run(14);
		field().setText("puppy.example");
		// After three rows appear, a short sleep and another idle let any late result change the
		// list before the order is checked; for address-like text the address row comes first,
		// ahead of the search row.
		waitFor(() -> list.getChildCount() == 3);
		Thread.sleep(200);
		AppTestSupport.idle();
		assertEquals(Arrays.asList("http://puppy.example", "Search for puppy.example", "Puppy visited"), rowTitles(list));
		field().setText("puppy");
		// The count is already 3 from the previous text, so the wait also needs the first title to
		// change.
		waitFor(() -> list.getChildCount() == 3 && rowTitles(list).get(0).equals("Search for puppy"));
		assertEquals(Arrays.asList("Search for puppy", "Puppy visited", "puppy toys"), rowTitles(list));
		field().setText("");
		// Blank text is expected to leave only the saved search.
		waitFor(() -> list.getChildCount() == 1);
		assertEquals(Arrays.asList("puppy toys"), rowTitles(list));
	}
}
