/*
 * Robolectric tests that drive the browser through numbered commands, the address bar, the tab
 * strip and the tab toolbar, then check the tab list held by MainController's TabManager. Each
 * test writes its preferences with pref before start(), because launching the activity reads them.
 * open types an address and then plays the engine's part by calling the WebViewClient callbacks
 * and pushing a history entry. urls() and nowIndex() read the resulting order and selection. The
 * touch helpers build gestures from MotionEvents that share one down time and then run the main
 * looper.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.ForwardManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Model.UserAgentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Table.TableUserAgent;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** Tabs: new, switch, close, reopen, move, lock and protect, duplicate, history, the strip and toolbar, user agents, save and restore, bookmark all. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/**
	 * Assigned by start(); a test that relaunches the browser calls start() again and replaces it.
	 */
	private BrowserActivity activity;

	/**
	 * Writes one default preference by runtime type: Boolean and Integer get typed puts, and
	 * anything else is cast to String, so any other type throws ClassCastException. commit writes
	 * before returning.
	 */
	private static void pref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) e.putInt(key, (Integer) value);
		else e.putString(key, (String) value);
		e.commit();
	}

	/**
	 * Launches the browser through the shared support class; do the preference writes first.
	 */
	private void start() {
		activity = AppTestSupport.startBrowser();
	}

	/**
	 * Looked up through the MainController singleton on each call rather than cached in a field.
	 */
	private static TabManager tabs() {
		return MainController.getInstance().getTabManager();
	}

	/**
	 * Finds the selected tab's position by looking up its id in the list; 0 is the leftmost tab.
	 */
	private static int nowIndex() {
		return tabs().getTabIndex(AppTestSupport.nowTab().getTabId());
	}

	/**
	 * One URL per tab in list order, so assertions on the whole list also check order and count.
	 */
	private static List<String> urls() {
		List<String> urls = new ArrayList<String>();
		for (TabClient tab : tabs().getTabList()) {
			urls.add(tab.getWebView().getUrl());
		}
		return urls;
	}

	/** Types an address into the bar and presses Go; the engine then finishes the page. */
	private void open(String url) {
		// The bar handles Go itself; the typed text may end up in a new tab or be rewritten into a
		// search URL, as the last test shows.
		EditText field = activity.findViewById(R.id.AddressbarSuggestLayoutTextView);
		field.setText(url);
		field.onEditorAction(EditorInfo.IME_ACTION_GO);
		// Runs the posted work so the load request reaches a WebView before the callbacks below.
		AppTestSupport.idle();
		// Read after idle, so if Go opened a new tab, that tab's WebView gets the callbacks.
		WebView page = AppTestSupport.nowTab().getWebView();
		WebViewClient client = shadowOf(page).getWebViewClient();
		// The URL the app actually loaded is used instead of the typed text; for "news today" that
		// is the search URL.
		String loaded = AppTestSupport.loadedUrl();
		client.onPageStarted(page, loaded, null);
		// The entry is pushed between started and finished so that getUrl and the back-forward
		// list report the page when the app handles onPageFinished.
		shadowOf(page).pushEntryToHistory(loaded);
		client.onPageFinished(page, loaded);
		AppTestSupport.idle();
	}

	/** The engine finishes the current tab's page. */
	private static void finishLoad() {
		// Only onPageFinished is sent; no onPageStarted and no history entry, unlike open.
		WebView page = AppTestSupport.nowTab().getWebView();
		shadowOf(page).getWebViewClient().onPageFinished(page, AppTestSupport.loadedUrl());
		AppTestSupport.idle();
	}

	/** A new home tab (command 6) that then opens url. */
	private void openInNewTab(String url) {
		AppTestSupport.run(6);
		open(url);
	}

	/**
	 * All events of one gesture share the down time and get the current uptime as their event
	 * time.
	 */
	private static MotionEvent event(long down, int action, float x, float y) {
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	private static void tap(View view) {
		long down = SystemClock.uptimeMillis();
		// Down and up at the same point and time, with no clock advance, so the views see a tap
		// and not a long press.
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 10, 10));
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 10, 10));
		AppTestSupport.idle();
	}

	private static void longTap(View view) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 10, 10));
		// The clock moves 50 ms while the finger is down, and idle runs any callback that is now
		// due before the up arrives.
		ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(50));
		AppTestSupport.idle();
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 10, 10));
		AppTestSupport.idle();
	}

	/**
	 * Starts at (200, 200) and moves in two steps of 50 px per unit; for dx=0 and dy=-1 it ends at
	 * (200, 100), an upward swipe, and dx=-1 gives a leftward one.
	 */
	private static void swipe(View view, int dx, int dy) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 200, 200));
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 200 + dx * 50, 200 + dy * 50));
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 200 + dx * 100, 200 + dy * 100));
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 200 + dx * 100, 200 + dy * 100));
		AppTestSupport.idle();
	}

	private static int reloads() {
		// Counted per WebView, so after the selection changes it reads the new current tab's
		// count.
		return shadowOf(AppTestSupport.nowTab().getWebView()).getReloadInvocations();
	}

	private ViewGroup stripItems() {
		// The children of this holder are the strip items in tab order; the tests index them with
		// the same positions as urls().
		return activity.findViewById(R.id.TabListRayoutItemHolder);
	}

	@Test
	public void newHomeTabOpensAndFocusesBar() throws Exception {
		// Written before start() so the launch reads it.
		pref("conf_ui_addressbar_link_newtab", true);
		start();
		open("http://example.com/");

		// The new home tab is appended and selected: count 2, index 1.
		AppTestSupport.run(6);
		assertEquals(2, tabs().getTabCount());
		assertEquals(1, nowIndex());
		assertEquals("habit:home", AppTestSupport.loadedUrl());
		finishLoad();
		EditText field = activity.findViewById(R.id.AddressbarSuggestLayoutTextView);
		// Focus can arrive after a delay, so the loop waits up to about one second (50 × 20 ms)
		// and runs the looper on each pass.
		for (int i = 0; i < 50 && !field.isFocused(); i++) {
			Thread.sleep(20);
			AppTestSupport.idle();
		}
		assertTrue(field.isFocused());
	}

	@Test
	public void switchTabsByItemAndCommandsWrappingWithSlide() {
		pref("conf_general_enable_animation", true);
		start();
		openInNewTab("http://b.example/");
		openInNewTab("http://c.example/");
		assertEquals(2, nowIndex());

		// With three tabs and index 2 selected, command 8 wraps to index 0. With animation on,
		// translationX 0 means the slide has ended with the page in place.
		AppTestSupport.run(8);
		assertEquals(0, nowIndex());
		assertEquals(0f, AppTestSupport.nowTab().getWebView().getTranslationX(), 0f);
		AppTestSupport.run(7);
		assertEquals(2, nowIndex());
		AppTestSupport.run(7);
		assertEquals(1, nowIndex());
		// Shows the strip so that its first item can be tapped.
		AppTestSupport.run(10);
		tap(stripItems().getChildAt(0).findViewById(R.id.TabListRayoutItemSelectPanel));
		assertEquals(0, nowIndex());
	}

	@Test
	public void closeTabsByCommandIconAndVariantsAndLastTabExits() {
		// With last-tab closing on and the exit dialog off, closing the only tab finishes the
		// activity with no dialog in the way.
		pref("conf_finish_close_lasttab", true);
		pref("conf_exit_dialog", false);
		start();
		open("http://a.example/");
		openInNewTab("http://b.example/");
		openInNewTab("http://c.example/");
		openInNewTab("http://d.example/");
		openInNewTab("http://e.example/");
		openInNewTab("http://f.example/");

		// Six tabs a to f with f current; the test expects command 9 to remove the current tab.
		AppTestSupport.run(9);
		assertEquals(Arrays.asList("http://a.example/", "http://b.example/", "http://c.example/", "http://d.example/", "http://e.example/"), urls());
		// The close icon on the fifth item (e) removes that tab, leaving 4.
		stripItems().getChildAt(4).findViewById(R.id.TabListRayoutItemCloseImageView).performClick();
		AppTestSupport.idle();
		assertEquals(4, tabs().getTabCount());
		// With c selected among a, b, c, d, command 82 is expected to leave c and d, and command
		// 81 only c.
		tabs().selectTab(tabs().getTabList().get(2));
		AppTestSupport.run(82);
		assertEquals(Arrays.asList("http://c.example/", "http://d.example/"), urls());
		AppTestSupport.run(81);
		assertEquals(Arrays.asList("http://c.example/"), urls());
		openInNewTab("http://g.example/");
		// With c and g open and g current, command 28 is expected to leave only g.
		AppTestSupport.run(28);
		assertEquals(Arrays.asList("http://g.example/"), urls());
		openInNewTab("http://h.example/");
		// Command 80 is expected to leave one tab, which shows the home URL.
		AppTestSupport.run(80);
		assertEquals(1, tabs().getTabCount());
		assertEquals("habit:home", AppTestSupport.loadedUrl());

		AppTestSupport.run(9);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closedTabIsReopenedFromTabHistory() {
		start();
		open("http://a.example/");
		openInNewTab("http://closed.example/page");
		// Closing the second tab leaves a alone, so the reopened tab is the only closed one.
		AppTestSupport.run(9);
		assertEquals(Arrays.asList("http://a.example/"), urls());

		// The reopened tab is added (count 2), becomes current and shows the closed URL.
		AppTestSupport.run(31);
		assertEquals(2, tabs().getTabCount());
		assertEquals("http://closed.example/page", AppTestSupport.nowTab().getWebView().getUrl());
	}

	@Test
	public void moveTabLeftAndRight() {
		start();
		open("http://a.example/");
		openInNewTab("http://b.example/");
		openInNewTab("http://c.example/");

		// Command 68 swaps the current c with its left neighbour, giving a, c, b. The selection
		// moves with it to index 1, and so does the strip highlight.
		AppTestSupport.run(68);
		assertEquals(Arrays.asList("http://a.example/", "http://c.example/", "http://b.example/"), urls());
		assertEquals(1, nowIndex());
		assertTrue(stripItems().getChildAt(1).findViewById(R.id.TabListRayoutItemSelectPanel).isSelected());
		// 68 again gives c, a, b; two 67s then move c back to the right end, so the selection ends
		// at index 2.
		AppTestSupport.run(68);
		AppTestSupport.run(67);
		AppTestSupport.run(67);
		assertEquals(Arrays.asList("http://a.example/", "http://b.example/", "http://c.example/"), urls());
		assertEquals(2, nowIndex());
	}

	@Test
	public void lockedTabOpensLinksInNewTabsAndProtectedTabResistsClosing() {
		start();
		open("http://a.example/");
		WebView page = AppTestSupport.nowTab().getWebView();
		TabClient locked = AppTestSupport.nowTab();

		// With the lock set, a link followed in this tab opens in a new tab at index 1. The locked
		// tab stays current.
		AppTestSupport.run(92);
		assertTrue(locked.isTabLock);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://a.example/link");
		AppTestSupport.idle();
		assertEquals(2, tabs().getTabCount());
		assertEquals(locked, AppTestSupport.nowTab());
		assertEquals("http://a.example/link", shadowOf(tabs().getTabList().get(1).getWebView()).getLastLoadedUrl());

		// Command 93 sets the shift lock and clears the plain lock. The link now opens in a new
		// tab that becomes current, which is why loadedUrl reports it.
		AppTestSupport.run(93);
		assertTrue(locked.isTabShiftLock);
		assertFalse(locked.isTabLock);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://a.example/shift");
		AppTestSupport.idle();
		assertEquals(3, tabs().getTabCount());
		assertEquals("http://a.example/shift", AppTestSupport.loadedUrl());
		// The locked tab is selected again so the next commands act on it.
		tabs().selectTab(locked);

		// Once protected, the tab survives command 9 and command 80. The two tabs its links opened
		// are gone, and its strip item shows the protect icon.
		AppTestSupport.run(94);
		assertTrue(locked.isTabProtection);
		AppTestSupport.run(9);
		AppTestSupport.run(80);
		assertEquals(Arrays.asList("http://a.example/"), urls());
		assertEquals(View.VISIBLE, stripItems().getChildAt(0).findViewById(R.id.TabListRayoutItemProtectImageView).getVisibility());
	}

	@Test
	public void duplicateTabCopiesItsPage() {
		start();
		open("http://a.example/copied");

		// The copy is added next to the single source tab and selected: index 1, same URL.
		AppTestSupport.run(62);
		assertEquals(2, tabs().getTabCount());
		assertEquals(1, nowIndex());
		assertEquals("http://a.example/copied", AppTestSupport.nowTab().getWebView().getUrl());
	}

	// J38: with one view per page, the copy keeps its earlier pages when the original closes
	@Test
	public void duplicateKeepsItsEarlierPagesWhenTheOriginalCloses() {
		// The value is written as a String because the app reads it as one.
		pref("conf_contents_fastbackmode", "1");
		start();
		open("http://a.example/one");
		open("http://a.example/two");
		open("http://a.example/three");
		// Duplicates while on the third page, then selects the original at index 0 and closes it,
		// so the copy is current.
		AppTestSupport.run(62);
		tabs().selectTab(tabs().getTabList().get(0));
		AppTestSupport.run(9);

		// Two backward steps from the third page must reach the first.
		AppTestSupport.run(1);
		AppTestSupport.run(1);
		assertEquals("http://a.example/one", AppTestSupport.nowTab().getWebView().getUrl());
	}

	@Test
	public void tabHistoryDialogListsPagesAndJumps() {
		start();
		open("http://a.example/one");
		open("http://a.example/two");
		open("http://a.example/three");

		// Command 52 shows the history dialog for the current tab.
		AppTestSupport.run(52);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// The looper is run so the list lays out its rows before they are read.
		AppTestSupport.idle();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(((TextView) list.getChildAt(i).findViewById(R.id.DialogTabInHistoryItemUrlTextView)).getText().toString());
		}
		// Only membership is checked, not row order, so the clicked row is found by its text.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("http://a.example/one", "http://a.example/two", "http://a.example/three")));
		int first = shown.indexOf("http://a.example/one");
		list.performItemClick(list.getChildAt(first), first, first);
		AppTestSupport.idle();
		// The check reads the back-forward list's current item, which shows the jump happened
		// inside the same tab.
		assertEquals("http://a.example/one", AppTestSupport.nowTab().getWebView().copyBackForwardList().getCurrentItem().getUrl());
	}

	@Test
	public void tabListStripItemsAndPlusButtonRunTheirCommands() {
		// Set before the first start, which otherwise moves older swipe settings into these keys.
		pref("conf_operation_tablistswipe_top", 62);
		// Down-swipe on a strip item runs 9, and a left swipe on the plus button runs 7.
		pref("conf_operation_tablistswipe_bottom", 9);
		pref("conf_operation_newtabbutton_hswipe_left", 7);
		start();
		open("http://a.example/");
		View strip = activity.findViewById(R.id.TabListRayoutItemHolder);
		View plus = activity.findViewById(R.id.TabListRayoutAddButtonPanel);

		// Command 10 shows the strip; tapping an item below selects it and hides the strip again.
		AppTestSupport.run(10);
		assertTrue(MainController.getInstance().getUiManager().getTabList().isVisible);
		assertTrue(strip.isShown());
		tap(plus);
		assertEquals(2, tabs().getTabCount());
		assertEquals(2, stripItems().getChildCount());
		tap(stripItems().getChildAt(0).findViewById(R.id.TabListRayoutItemSelectPanel));
		assertEquals(0, nowIndex());
		assertFalse(MainController.getInstance().getUiManager().getTabList().isVisible);

		AppTestSupport.run(10);
		// No reloads before the long press, so the 1 afterwards comes from the long press alone.
		assertEquals(0, reloads());
		longTap(stripItems().getChildAt(0).findViewById(R.id.TabListRayoutItemSelectPanel));
		assertEquals(1, reloads());
		// An upward swipe runs the top-swipe command 62. The copy of a is appended after the home
		// tab rather than placed next to its source.
		swipe(stripItems().getChildAt(0).findViewById(R.id.TabListRayoutItemSelectPanel), 0, -1);
		assertEquals(Arrays.asList("http://a.example/", "habit:home", "http://a.example/"), urls());
		// A downward swipe on item 1 runs command 9 and closes the home tab.
		swipe(stripItems().getChildAt(1).findViewById(R.id.TabListRayoutItemSelectPanel), 0, 1);
		assertEquals(Arrays.asList("http://a.example/", "http://a.example/"), urls());
		// A long press on plus adds a third tab, and a left swipe runs 7, moving the selection
		// from 2 to 1.
		longTap(plus);
		assertEquals(3, tabs().getTabCount());
		swipe(plus, -1, 0);
		assertEquals(1, nowIndex());

		// Command 10 again hides the strip.
		AppTestSupport.run(10);
		assertFalse(MainController.getInstance().getUiManager().getTabList().isVisible);
	}

	@Test
	public void tabToolbarShowsFaviconsAndRunsItemCommands() {
		pref("conf_general_tabtoolbarbar_view_favicon", true);
		pref("conf_operation_tablistswipe_top", 39);
		pref("conf_operation_tabbarverticalswipe_top", 62);
		start();
		open("http://a.example/");
		openInNewTab("http://b.example/");
		ViewGroup items = activity.findViewById(R.id.TabtoolbarRayoutItemHolder);
		// The toolbar may or may not show at start, so command 29 is checked as a toggle and then
		// sent once more if needed to end up shown.
		boolean shownAtStart = MainController.getInstance().getUiManager().getTabToolbarView().isVisible;

		AppTestSupport.run(29);
		assertEquals(!shownAtStart, MainController.getInstance().getUiManager().getTabToolbarView().isVisible);
		if (shownAtStart) AppTestSupport.run(29);
		assertTrue(items.isShown());
		WebView page = AppTestSupport.nowTab().getWebView();
		// A 16×16 icon sent through the chrome client must appear on item 1, the current tab b.
		Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		shadowOf(page).getWebChromeClient().onReceivedIcon(page, icon);
		ImageView favicon = items.getChildAt(1).findViewById(R.id.TabtoolbarRayoutItemFavionImage);
		assertEquals(icon, ((BitmapDrawable) favicon.getDrawable()).getBitmap());

		// Tapping item 0 selects a, and a long press on it reloads that tab once.
		tap(items.getChildAt(0));
		assertEquals(0, nowIndex());
		longTap(items.getChildAt(0));
		assertEquals(1, reloads());
		// An upward swipe on b runs 62: the copy is appended and selected at index 2.
		swipe(items.getChildAt(1), 0, -1);
		assertEquals(Arrays.asList("http://a.example/", "http://b.example/", "http://b.example/"), urls());
		assertEquals(2, nowIndex());
		// Tapping the current tab's item closes it, and the delete icon closes a.
		tap(items.getChildAt(2));
		assertEquals(Arrays.asList("http://a.example/", "http://b.example/"), urls());
		items.getChildAt(0).findViewById(R.id.TabtoolbarRayoutItemDeleteImage).performClick();
		AppTestSupport.idle();
		assertEquals(Arrays.asList("http://b.example/"), urls());
		// The add button appends a home tab.
		tap(activity.findViewById(R.id.TabtoolbarRayoutAddButtonPanel));
		assertEquals(Arrays.asList("http://b.example/", "habit:home"), urls());
	}

	@Test
	public void tabAndGlobalUserAgentsAreChosenFromTheList() {
		// Sort 1 puts this agent at row 1 of the choice list.
		UserAgentInfo desk = new UserAgentInfo();
		desk.setName("Desk");
		desk.setUserAgent("DeskAgent/1.0");
		desk.setSort(1);
		TableUserAgent.insert(desk);
		start();
		open("http://a.example/");
		openInNewTab("http://b.example/");

		// Command 61 chooses a per-tab agent: it sets the tab's forced agent and its WebView
		// setting, and reloads that tab once.
		AppTestSupport.run(61);
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("Desk", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		AppTestSupport.idle();
		assertEquals("DeskAgent/1.0", AppTestSupport.nowTab().getForceUA());
		assertEquals("DeskAgent/1.0", AppTestSupport.nowTab().getWebView().getSettings().getUserAgentString());
		assertEquals(1, reloads());

		// Command 32 chooses the global agent. It stores the row id as a long under
		// conf_general_useragent, applies it to the current tab, and reloads it once.
		tabs().selectTab(tabs().getTabList().get(0));
		AppTestSupport.idle();
		AppTestSupport.run(32);
		list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		list.performItemClick(null, 1, 1);
		AppTestSupport.idle();
		assertEquals(desk.getId(), PreferenceManager.getDefaultSharedPreferences(activity).getLong("conf_general_useragent", 0));
		assertEquals("DeskAgent/1.0", AppTestSupport.nowTab().getWebView().getSettings().getUserAgentString());
		assertEquals(1, reloads());
	}

	@Test
	public void everyOpenTabIsBookmarkedIntoChosenFolder() {
		BookmarkInfo folder = new BookmarkInfo();
		// The fixed id lets the result intent below name this folder.
		folder.setId(7001);
		folder.setTitle("Reading");
		folder.setDirectory(true);
		TableBookmark.insert(folder);
		start();
		open("http://a.example/");
		openInNewTab("http://b.example/");
		// A third, home tab is opened, yet only a and b end up in the folder.
		AppTestSupport.run(6);

		// Command 108 starts BookmarkActivity for a result with the asserted request code and
		// extras.
		AppTestSupport.run(108);
		org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BookmarkActivity.class.getName(), sent.intent.getComponent().getClassName());
		assertEquals(1003, sent.requestCode);
		assertEquals(3, sent.intent.getIntExtra("mode", 0));
		assertEquals(1, sent.intent.getIntExtra("folderonly", 0));

		// The result names folder 7001, and the rows saved there follow tab order: a, then b.
		shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK,
				ForwardManager.createForwardIntentData(0, "Reading", new long[] {7001}, false));
		AppTestSupport.idle();
		List<String> saved = new ArrayList<String>();
		for (BookmarkInfo row : TableBookmark.selectInFolder(7001)) {
			saved.add(row.getUrl());
		}
		assertEquals(Arrays.asList("http://a.example/", "http://b.example/"), saved);
	}

	@Test
	public void tabsAreSavedOnExitAndRestoredAtNextStart() {
		pref("conf_exit_dialog", false);
		pref("conf_exit_save_tab", true);
		start();
		open("http://a.example/");
		openInNewTab("http://b.example/");
		// Command 17 finishes the activity; with tab saving on, the next start restores both tabs
		// with b still selected.
		AppTestSupport.run(17);
		assertTrue(activity.isFinishing());

		start();
		assertEquals(Arrays.asList("http://a.example/", "http://b.example/"), urls());
		assertEquals(1, nowIndex());
	}

	// J43: restored tabs not yet selected are saved again when the app is left (Home), so a kill then loses none
	@Test
	public void restoredTabsAreSavedAgainWhenTheAppIsLeft() {
		pref("conf_exit_dialog", false);
		pref("conf_exit_save_tab", true);
		start();
		open("http://a.example/");
		openInNewTab("http://b.example/");
		openInNewTab("http://c.example/");
		AppTestSupport.run(17);

		// A second activity is built directly from a launcher intent, so it restores the saved
		// tabs. It is then paused, stopped and destroyed as when the user leaves.
		ActivityController<BrowserActivity> restored = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		AppTestSupport.settle();
		restored.pause().stop().destroy();
		// All three tabs come back here only if leaving the app saved the restored tabs again.
		start();
		assertEquals(Arrays.asList("http://a.example/", "http://b.example/", "http://c.example/"), urls());
	}

	@Test
	public void onlyProtectedTabsSurviveExitWhenProtectionKeepsThem() {
		pref("conf_exit_dialog", false);
		// With this off, only protected tabs outlive the exit; here that is the second tab.
		pref("conf_tab_protection_finish", false);
		start();
		open("http://a.example/");
		openInNewTab("http://kept.example/");
		AppTestSupport.run(94);
		AppTestSupport.run(17);

		start();
		assertEquals(Arrays.asList("http://kept.example/"), urls());
		assertTrue(AppTestSupport.nowTab().isTabProtection);
	}

	@Test
	public void selectionStopsAtEndsWithoutLoop() {
		// Without looping, 8 at the last index stays there and 7 at index 0 stays at 0.
		pref("conf_tab_move_loop", false);
		start();
		openInNewTab("http://b.example/");

		AppTestSupport.run(8);
		assertEquals(1, nowIndex());
		AppTestSupport.run(7);
		assertEquals(0, nowIndex());
		AppTestSupport.run(7);
		assertEquals(0, nowIndex());
	}

	@Test
	public void closeVariantsKeepProtectedTabsButNotLockedOnes() {
		start();
		open("http://a.example/");
		// Tabs end up as a protected, b locked, c, d protected, e, f, with c selected at index 2.
		AppTestSupport.run(94);
		openInNewTab("http://b.example/");
		AppTestSupport.run(92);
		openInNewTab("http://c.example/");
		openInNewTab("http://d.example/");
		AppTestSupport.run(94);
		openInNewTab("http://e.example/");
		openInNewTab("http://f.example/");
		tabs().selectTab(tabs().getTabList().get(2));
		AppTestSupport.idle();

		// Command 82 removes b despite its lock but keeps the protected a.
		AppTestSupport.run(82);
		assertEquals(Arrays.asList("http://a.example/", "http://c.example/", "http://d.example/", "http://e.example/", "http://f.example/"), urls());
		// Command 81 removes e and f and keeps the protected d.
		AppTestSupport.run(81);
		assertEquals(Arrays.asList("http://a.example/", "http://c.example/", "http://d.example/"), urls());
		// Command 28 removes nothing here.
		AppTestSupport.run(28);
		assertEquals(Arrays.asList("http://a.example/", "http://c.example/", "http://d.example/"), urls());
		// Command 80 leaves only the protected a and d, and command 9 then leaves the count at 2.
		AppTestSupport.run(80);
		assertEquals(Arrays.asList("http://a.example/", "http://d.example/"), urls());
		AppTestSupport.run(9);
		assertEquals(2, tabs().getTabCount());
	}

	@Test
	public void typedAddressesAndSearchesFollowTheNewTabRules() {
		// Typed addresses open new tabs and searches do not.
		pref("conf_operation_newtab_address", true);
		pref("conf_operation_newtab_search", false);
		start();

		// The first address stays in the starting tab; the second opens a new one.
		open("http://a.example/");
		assertEquals(1, tabs().getTabCount());
		open("http://b.example/");
		assertEquals(Arrays.asList("http://a.example/", "http://b.example/"), urls());
		// A javascript: address adds no tab.
		open("javascript:void(0)");
		assertEquals(2, tabs().getTabCount());
		// A search replaces the current tab's page with a search URL whose words are joined by
		// "+".
		open("news today");
		assertEquals(Arrays.asList("http://a.example/", "https://www.google.com/search?q=news+today"), urls());
	}
}
