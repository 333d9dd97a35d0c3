/*
 * Drives the bookmark screen as a user would under Robolectric, and holds the helpers the import
 * tests reuse. The screen is reached through the browser: run(11) makes the browser start it for
 * result, open builds the activity from that started intent, and back hands the finished screen's
 * result to the browser so the browser acts on it. Rows are found by laying out the ListView at a
 * fixed size and reading each child's title. Worker-thread work is awaited with waitFor, which
 * runs the main looper until a condition holds or 30 seconds pass. Test data goes into
 * TableBookmark through add before the screen opens, and assertions read it back with stored and
 * selectInFolder.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Bookmark;

import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.idle;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.loadedUrl;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ApplicationSelectDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.BookmarkEditDialog;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Model.IntentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Util.IDManager;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The bookmark screen from the browser's command 11 (J87-J94, J98, J99). */
@RunWith(RobolectricTestRunner.class)
public class BookmarkScreenTest {

	/** Stores a bookmark (url given) or a folder (url null) as the screen keeps it. */
	static BookmarkInfo add(long parent, String title, String url) {
		BookmarkInfo info = new BookmarkInfo();
		// A new id from IDManager; the returned info carries it so that callers can nest children
		// under it.
		info.setId(IDManager.newId());
		info.setParentId(parent);
		info.setTitle(title);
		info.setUrl(url);
		// A row is a folder exactly when it has no url.
		info.setDirectory(url == null);
		// getNewOrder gives the sort value for a new row; the drag tests expect selectAll to
		// return rows in the order they were added.
		info.setSort(TableBookmark.getNewOrder());
		TableBookmark.insert(info);
		return info;
	}

	/** Command 11 and the screen built from the intent the browser sent. */
	static BookmarkActivity open(BrowserActivity browser) {
		// Command 11 makes the browser start the screen for result; the request is then taken from
		// the browser's shadow instead of being launched.
		run(11);
		ShadowActivity.IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
		// 203 is the code the browser starts the screen with; back() must return the result with
		// the same intent.
		assertEquals(203, request.requestCode);
		return AppTestSupport.startFrom(BookmarkActivity.class, request.intent);
	}

	/** The shown row whose title is {@code title}. */
	static View row(Activity screen, String title) {
		// One-element array so that the lambda can hand the row out; waitFor retries because the
		// list fills only after its loader finishes.
		View[] found = new View[1];
		waitFor(() -> (found[0] = findRow(screen.findViewById(R.id.ListViewPanel), title)) != null);
		return found[0];
	}

	/** The row titled {@code title} of a list laid out as on the screen, or null (the list's loader reads on a worker thread). */
	static View findRow(ListView list, String title) {
		// The list's children exist only after layout, so it is measured and laid out at a fixed
		// 480 by 800; rows past that height aren't created and can't be found.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			TextView text = child.findViewById(R.id.ActivityBookmarkLayoutItemTitleTextView);
			// Exact match of the shown title; null is returned when no laid-out row matches.
			if (title.equals(text.getText().toString())) {
				return child;
			}
		}
		return null;
	}

	static void tap(Activity screen, String title) {
		// The click goes to the row's title panel, which takes taps and long presses; idle then
		// runs what the click posted.
		row(screen, title).findViewById(R.id.ActivityBookmarkLayoutItemTitlePanel).performClick();
		idle();
	}

	static void longTap(Activity screen, String title) {
		row(screen, title).findViewById(R.id.ActivityBookmarkLayoutItemTitlePanel).performLongClick();
		idle();
	}

	static void menu(Activity screen, int id) {
		// Clicks the options menu item with this id; the same id means different things in
		// different modes of the screen, such as selection or reorder mode.
		shadowOf(screen).clickMenuItem(id);
		idle();
	}

	static AlertDialog dialog() {
		// The last AlertDialog shown, which is also how the tests reach the editor's and the
		// import dialogs' fields by id.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps list item {@code which} of the dialog shown last. */
	static void item(int which) {
		shadowOf(dialog()).clickOnItem(which);
		idle();
	}

	static void button(int which) {
		// which is a DialogInterface button constant such as BUTTON_POSITIVE.
		dialog().getButton(which).performClick();
		idle();
	}

	/** Runs the main looper until {@code done} holds (work handed to a worker thread). */
	static void waitFor(BooleanSupplier done) {
		// The 30-second deadline makes the assert below turn an endless wait into a timed out
		// failure.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round runs the queued main-thread work, then sleeps 20 ms so the worker thread
			// can progress and post its result.
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Wrapped because waitFor declares no checked exceptions.
				throw new AssertionError(e);
			}
		}
	}

	/** The stored row titled {@code title}, or null. */
	static BookmarkInfo stored(String title) {
		// Linear scan over all rows where the first title match wins, so the tests keep titles
		// unique.
		for (BookmarkInfo info : TableBookmark.selectAll()) {
			if (title.equals(info.getTitle())) {
				return info;
			}
		}
		return null;
	}

	/** The bookmark editor built from the intent {@code from} sent (request 303). */
	static BookmarkEditDialog editor(Activity from) {
		// The editor is its own activity started for result; the request code is checked before
		// building it from the sent intent.
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(BookmarkEditDialog.REQUEST_BOOKMARKEDIT, request.requestCode);
		return AppTestSupport.startFrom(BookmarkEditDialog.class, request.intent);
	}

	static void type(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	/** A page typed in the address bar and loaded, as the engine reports it. */
	static void page(BrowserActivity browser, String url) {
		EditText bar = browser.findViewById(R.id.AddressbarSuggestLayoutTextView);
		bar.setText(url);
		// Go in the address bar makes the tab load url; the WebView client's start and finish
		// callbacks are then called by hand, as the engine would, so the browser takes the page as
		// loaded.
		bar.onEditorAction(EditorInfo.IME_ACTION_GO);
		idle();
		WebView view = AppTestSupport.nowTab().getWebView();
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		idle();
	}

	static List<String> tabUrls() {
		List<String> urls = new ArrayList<String>();
		for (TabClient tab : MainController.getInstance().getTabManager().getTabList()) {
			// getLastLoadedUrl is the url the tab was last told to load, so this lists each tab's
			// target in tab order.
			urls.add(shadowOf(tab.getWebView()).getLastLoadedUrl());
		}
		return urls;
	}

	/** The titles the list shows, top down. */
	static List<String> titles(ListView list) {
		// Called only to lay the list out; the row it returns is ignored.
		findRow(list, "");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.ActivityBookmarkLayoutItemTitleTextView)).getText().toString());
		}
		return titles;
	}

	static void touch(View view, int action, View at) {
		int[] xy = new int[2];
		at.getLocationInWindow(xy);
		int[] base = new int[2];
		view.getLocationInWindow(base);
		// The point is the centre of at, relative to view's own window position, so view gets the
		// touch on that child.
		MotionEvent event = MotionEvent.obtain(0, 0, action, xy[0] - base[0] + at.getWidth() / 2, xy[1] - base[1] + at.getHeight() / 2, 0);
		view.dispatchTouchEvent(event);
		// The obtained event goes back to the pool once dispatched.
		event.recycle();
	}

	/** Hands the screen's result back to the browser as the host does. */
	static void back(BrowserActivity browser, Activity screen, Intent request) {
		ShadowActivity s = shadowOf(screen);
		// The screen must have finished itself before its result is handed over.
		assertTrue(screen.isFinishing());
		// The result is delivered under request so that the browser matches it to the activity it
		// started.
		shadowOf(browser).receiveResult(request, s.getResultCode(), s.getResultIntent());
		idle();
	}

	@Test
	public void j87_foldersOpenAndABookmarkOpensInTheTab() {
		BookmarkInfo folder = add(0, "News", null);
		add(folder.getId(), "Daily", "http://example.com/daily");
		BrowserActivity browser = AppTestSupport.startBrowser();
		run(11);
		// Taken by hand rather than through open, so the request intent is at hand for back().
		ShadowActivity.IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
		BookmarkActivity screen = AppTestSupport.startFrom(BookmarkActivity.class, request.intent);

		tap(screen, "News");
		// Entering a folder sets the screen title to the folder's name.
		assertEquals("News", screen.getTitle().toString());
		// Back: the platform's Activity.onBackPressed pops the fragment back stack (Robolectric's
		// shadow of it only finishes the activity).
		assertTrue(screen.getFragmentManager().popBackStackImmediate());
		idle();
		// Popping the folder's fragment returns to the root, titled Bookmarks.
		assertEquals("Bookmarks", screen.getTitle().toString());
		tap(screen, "News");
		tap(screen, "Daily");

		// Tapping a bookmark sets RESULT_OK and finishes the screen.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		back(browser, screen, request.intent);
		assertEquals("http://example.com/daily", loadedUrl());
		// The bookmark loaded into the current tab, and no tab was added.
		assertEquals(1, MainController.getInstance().getTabManager().getTabCount());

		// habit:bookmarks in the address bar opens the screen too; the new-tab icon opens the
		// bookmark beside the page.
		EditText bar = browser.findViewById(R.id.AddressbarSuggestLayoutTextView);
		bar.setText("habit:bookmarks");
		bar.onEditorAction(EditorInfo.IME_ACTION_GO);
		idle();
		ShadowActivity.IntentForResult opened = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(203, opened.requestCode);
		screen = AppTestSupport.startFrom(BookmarkActivity.class, opened.intent);
		Intent second = opened.intent;
		tap(screen, "News");
		// The row's new-tab panel rather than its title panel, so the bookmark opens in a second
		// tab.
		row(screen, "Daily").findViewById(R.id.ActivityBookmarkLayoutItemNewTabPanel).performClick();
		idle();
		back(browser, screen, second);
		assertEquals(Arrays.asList("http://example.com/daily", "http://example.com/daily"), tabUrls());
	}

	@Test
	public void j88_addEditAndRemoveBookmarks() {
		BrowserActivity browser = AppTestSupport.startBrowser();
		page(browser, "http://example.com/news");
		// With a page loaded and not yet bookmarked, command 12 opens the editor with the page's
		// url filled in.
		run(12);
		editor(browser);
		assertEquals("http://example.com/news", ((EditText) dialog().findViewById(R.id.DialogBookmarkEditLayoutUrlEditText)).getText().toString());
		type(R.id.DialogBookmarkEditLayoutTitleEditText, "News");
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://example.com/news", stored("News").getUrl());

		// Command 12 on a bookmarked page offers to remove it.
		AppTestSupport.nowTab().getWebView().setAlreadyBookmark();
		// The flag is set off the main thread, so it is polled before command 12 runs again.
		waitFor(() -> AppTestSupport.nowTab().getWebView().isAlreadyBookmark);
		run(12);
		// Item 1 of the choices command 12 offers now removes the bookmark.
		item(1);
		assertEquals(null, stored("News"));

		// New folder, then a long press > Edit renames it.
		BookmarkActivity screen = open(browser);
		// Menu id 4 makes a new folder through the same editor.
		menu(screen, 4);
		editor(screen);
		type(R.id.DialogBookmarkEditLayoutTitleEditText, "Work");
		button(DialogInterface.BUTTON_POSITIVE);
		BookmarkInfo folder = stored("Work");
		assertTrue(folder.isDirectory());
		idle();
		longTap(screen, "Work");
		// Item 0 of the long-press menu opens the editor on the folder.
		item(0);
		editor(screen);
		// a title left blank keeps the editor open
		type(R.id.DialogBookmarkEditLayoutTitleEditText, "");
		button(DialogInterface.BUTTON_POSITIVE);
		// The refusal shows only as the dialog still being up.
		assertTrue(dialog().isShowing());
		type(R.id.DialogBookmarkEditLayoutTitleEditText, "Office");
		button(DialogInterface.BUTTON_POSITIVE);
		// Same id: the rename updated the folder in place.
		assertEquals(folder.getId(), stored("Office").getId());

		// New bookmark inside the folder, added on top, linking an app picked on the app chooser.
		tap(screen, "Office");
		// Menu id 3 adds a bookmark inside the open folder.
		menu(screen, 3);
		BookmarkEditDialog edit = editor(screen);
		// The app icon starts the app chooser for result; its answer is fed back to the editor by
		// hand with an IntentInfo.
		dialog().findViewById(R.id.DialogBookmarkEditLayoutPanelAppImageView).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(ApplicationSelectDialog.class.getName(), pick.getComponent().getClassName());
		IntentInfo app = new IntentInfo();
		app.setName("Mail app");
		app.setIntent("#Intent;action=android.intent.action.MAIN;component=com.example.mail/.Inbox;end");
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("intentinfo", app));
		((CheckBox) dialog().findViewById(R.id.DialogBookmarkEditLayoutAddTopCheckBox)).setChecked(true);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(folder.getId(), stored("Mail app").getParentId());
		// The chosen intent string is stored as the url, prefixed with intent:.
		assertEquals("intent:#Intent;action=android.intent.action.MAIN;component=com.example.mail/.Inbox;end", stored("Mail app").getUrl());
		// Add on top gives sort 1, placing the bookmark first.
		assertEquals(1, stored("Mail app").getSort());
	}

	@Test
	public void j89_deleteByLongPressAndByMultiSelect() {
		BookmarkInfo folder = add(0, "Old", null);
		BookmarkInfo inner = add(folder.getId(), "Older", null);
		add(inner.getId(), "Deep", "http://example.com/deep");
		add(0, "Keep", "http://example.com/keep");
		BookmarkActivity screen = open(AppTestSupport.startBrowser());

		longTap(screen, "Old");
		// Item 2 asks to delete, and the confirmation removes the folder with everything beneath
		// it, nested folder included, leaving only Keep.
		item(2);
		button(DialogInterface.BUTTON_POSITIVE);
		// Deletion runs off the main thread, so the row count is polled.
		waitFor(() -> TableBookmark.selectAll().size() == 1);
		assertEquals("Keep", TableBookmark.selectAll().get(0).getTitle());

		menu(screen, 1);
		// After menu 1, menu 5, then menu 3 with OK, must leave the table empty.
		menu(screen, 5);
		menu(screen, 3);
		button(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> TableBookmark.selectAll().isEmpty());
	}

	@Test
	public void j90_openAndMoveTheSelected() {
		BookmarkInfo folder = add(0, "Archive", null);
		add(folder.getId(), "Zero", "http://example.com/0");
		add(0, "One", "http://example.com/1");
		add(0, "Two", "http://example.com/2");
		BrowserActivity browser = AppTestSupport.startBrowser();
		BookmarkActivity screen = open(browser);

		// Menu 1 turns on selection mode, where taps select rows instead of opening them.
		menu(screen, 1);
		tap(screen, "One");
		tap(screen, "Archive");
		// Menu 2 opens what is selected: the tabs then hold One's url and the folder's bookmark,
		// in the order selected.
		menu(screen, 2);
		back(browser, screen, screen.getIntent());
		assertEquals(Arrays.asList("http://example.com/1", "http://example.com/0"), tabUrls());

		// Move: the folder is chosen on the screen opened in folder-only mode.
		screen = open(browser);
		menu(screen, 1);
		tap(screen, "One");
		tap(screen, "Two");
		// Menu 4 moves the selection through the editor's folder field.
		menu(screen, 4);
		BookmarkEditDialog editor = editor(screen);
		// The folder field starts the bookmark screen again for result, this time in folder-only
		// mode.
		dialog().findViewById(R.id.DialogBookmarkEditLayoutFolderTextView).performClick();
		ShadowActivity.IntentForResult choose = shadowOf(editor).getNextStartedActivityForResult();
		BookmarkActivity chooser = AppTestSupport.startFrom(BookmarkActivity.class, choose.intent);
		tap(chooser, "Archive");
		// In the chooser, menu 1 takes the open folder as the choice.
		menu(chooser, 1);
		// The chooser's result is passed back to the editor by hand, as the host would.
		shadowOf(editor).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		idle();
		assertEquals("Archive", ((TextView) dialog().findViewById(R.id.DialogBookmarkEditLayoutFolderTextView)).getText().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(folder.getId(), stored("One").getParentId());
		assertEquals(folder.getId(), stored("Two").getParentId());
	}

	@Test
	public void j91_dragReordersAndDisplayOrderIsKept() {
		add(0, "Cat", "http://example.com/c");
		add(0, "Bee", "http://example.com/b");
		add(0, "Ant", null);
		BookmarkActivity screen = open(AppTestSupport.startBrowser());

		// Menu 2 turns on reorder mode, which shows each row's sort handle.
		menu(screen, 2);
		ListView list = screen.findViewById(R.id.ListViewPanel);
		View first = row(screen, "Cat");
		assertEquals(View.VISIBLE, first.findViewById(R.id.SortImageView).getVisibility());
		// Down on Cat's handle, then move and up over Ant's row, drags Cat from the first place to
		// the last.
		touch(list, MotionEvent.ACTION_DOWN, first.findViewById(R.id.SortImageView));
		touch(list, MotionEvent.ACTION_MOVE, row(screen, "Ant"));
		touch(list, MotionEvent.ACTION_UP, row(screen, "Ant"));
		idle();
		// The stored order is now Bee, Ant, Cat, which selectAll returns in that order.
		assertEquals(Arrays.asList("Bee", "Ant", "Cat"), Arrays.asList(TableBookmark.selectAll().get(0).getTitle(),
				TableBookmark.selectAll().get(1).getTitle(), TableBookmark.selectAll().get(2).getTitle()));
		// Menu 1 leaves reorder mode before the display order is changed.
		menu(screen, 1);

		// Display order: title A to Z, folders first.
		menu(screen, 9);
		// Item 1 of the first dialog and item 0 of the next are the title order and the
		// folders-first choice, recorded in the two preferences below.
		item(1);
		item(0);
		assertEquals(1, App.getPreferenceInt("conf_bookmark_displayorder", 0));
		assertEquals(0, App.getPreferenceInt("bookmarklist_actionbar_changeshoworder_priority", 2));
		// Only what the list shows is re-sorted, with the folder Ant first.
		waitFor(() -> titles(list).equals(Arrays.asList("Ant", "Bee", "Cat")));
	}

	@Test
	public void j92_searchFindsTitlesAndUrls() {
		BookmarkInfo folder = add(0, "Work", null);
		add(folder.getId(), "Mailbox", "http://example.com/inbox");
		add(0, "Maps", "http://example.com/mail-map");
		add(0, "News", "http://example.com/news");
		BrowserActivity browser = AppTestSupport.startBrowser();
		BookmarkActivity screen = open(browser);

		// Menu 8 shows the search panel.
		menu(screen, 8);
		EditText text = screen.findViewById(R.id.ActivityBookmarkLayoutSearchEditText);
		assertTrue(screen.findViewById(R.id.ActivityBookmarkLayoutSearchPanel).isShown());
		text.setText("mail");
		// Enter runs the search over titles and urls, ignoring case: Mailbox matches by its title,
		// Maps by its url, and News not at all.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ListView results = screen.findViewById(R.id.ActivityBookmarkLayoutSearchListView);
		waitFor(() -> titles(results).equals(Arrays.asList("Mailbox", "Maps")));

		// Inside a folder only the folder's subtree is searched.
		menu(screen, 8);
		tap(screen, "Work");
		menu(screen, 8);
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> titles(results).equals(Arrays.asList("Mailbox")));
		// A tapped search result acts as a list row does: the screen finishes and the browser
		// loads its url.
		findRow(results, "Mailbox").findViewById(R.id.ActivityBookmarkLayoutItemTitlePanel).performClick();
		back(browser, screen, screen.getIntent());
		assertEquals("http://example.com/inbox", loadedUrl());
	}

	@Test
	public void j92_searchKeyOfTheSoftKeyboardStartsTheSearch() {
		add(0, "Mailbox", "http://example.com/inbox");
		add(0, "News", "http://example.com/news");
		BookmarkActivity screen = open(AppTestSupport.startBrowser());

		menu(screen, 8);
		EditText text = screen.findViewById(R.id.ActivityBookmarkLayoutSearchEditText);
		text.setText("mail");
		// The soft keyboard's search action runs the same search as Enter.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> titles(screen.findViewById(R.id.ActivityBookmarkLayoutSearchListView)).equals(Arrays.asList("Mailbox")));
	}

	@Test
	public void j93_copyTitleAndUrlAndOpenAFolderAsTabs() {
		BookmarkInfo folder = add(0, "Daily", null);
		add(folder.getId(), "Paper", "http://example.com/paper");
		add(folder.getId(), "Weather", "http://example.com/weather");
		add(0, "Shop", "http://example.com/shop");
		BrowserActivity browser = AppTestSupport.startBrowser();
		BookmarkActivity screen = open(browser);
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);

		longTap(screen, "Shop");
		// Item 3 of a bookmark's long-press menu copies its title, and item 4 its url.
		item(3);
		assertEquals("Shop", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		longTap(screen, "Shop");
		item(4);
		assertEquals("http://example.com/shop", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		longTap(screen, "Daily");
		// On a folder, item 3 opens the folder's bookmarks, each in its own tab.
		item(3);
		back(browser, screen, screen.getIntent());
		assertEquals(Arrays.asList("http://example.com/paper", "http://example.com/weather"), tabUrls());
	}

	@Test
	public void j94_homeScreenShortcutsOpenFromTheStart() throws Exception {
		// The shortcut of a bookmark fetches the site's favicon: a loopback site that has none.
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Port 0 picks a free loopback port; every request gets a 404 with no body (-1 length).
		site.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		site.start();
		String page = "http://127.0.0.1:" + site.getAddress().getPort() + "/page";
		BookmarkInfo folder = add(0, "Daily", null);
		add(folder.getId(), "Paper", "http://example.com/paper");
		add(folder.getId(), "Weather", "http://example.com/weather");
		add(0, "Site", page);
		// Started by a launcher intent and set up through resume, as the home screen starts the
		// app.
		ActivityController<BrowserActivity> start = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		idle();
		BookmarkActivity screen = open(start.get());

		longTap(screen, "Site");
		// Item 1 of a bookmark's long-press menu asks the launcher for a shortcut to its url.
		item(1);
		Intent bookmark = shortcut(page);
		// The site is stopped only after the shortcut broadcast exists, so the favicon fetch has
		// been answered by then.
		site.stop(0);
		assertEquals("Site", shortcutName);
		longTap(screen, "Daily");
		// On a folder, item 1 opens a further list whose item 1 makes a shortcut to every bookmark
		// inside, addressed as bookmarks: and the folder id.
		item(1);
		item(1);
		Intent all = shortcut("bookmarks:" + folder.getId());
		assertEquals("Daily", shortcutName);
		tap(screen, "Daily");
		// Menu 13 inside the folder makes a shortcut that shows the folder, addressed as bookmark:
		// and the folder id.
		menu(screen, 13);
		Intent one = shortcut("bookmark:" + folder.getId());

		// The launcher hands the shortcut back to the running browser (singleTask).
		start.newIntent(bookmark);
		idle();
		assertEquals(page, loadedUrl());
		start.newIntent(all);
		idle();
		// The folder shortcut adds one tab per bookmark after the page's tab.
		assertEquals(Arrays.asList(page, "http://example.com/paper", "http://example.com/weather"), tabUrls());
		start.newIntent(one);
		idle();
		// The bookmark: shortcut starts the bookmark screen for result at that folder, passed as
		// the folderid extra.
		Intent shown = shadowOf(start.get()).getNextStartedActivityForResult().intent;
		assertEquals(BookmarkActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(folder.getId(), shown.getLongExtra("folderid", 0));
	}

	/**
	 * Name of the broadcast shortcut() last matched; static so that the lambda inside it can set
	 * it.
	 */
	private static String shortcutName;

	/** The shortcut intent of the launcher broadcast whose target is {@code url} (sent from a worker thread). */
	static Intent shortcut(String url) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// a copy: the worker thread may send while the list is read
			for (Intent broadcast : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
				Intent target = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				// Only launcher install broadcasts whose target data equals url count; scanning
				// goes on, so the last match wins.
				if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction()) && url.equals(target.getDataString())) {
					shortcutName = broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
					found[0] = target;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void j98_scrollbarAndDefaultFolder() {
		BookmarkInfo folder = add(0, "Travel", null);
		add(folder.getId(), "Trains", "http://example.com/trains");
		BrowserActivity browser = AppTestSupport.startBrowser();
		BookmarkActivity screen = open(browser);

		// Menu 10 turns on the fast-scroll bar and stores that preference.
		menu(screen, 10);
		assertTrue(App.getPreferenceBoolean("conf_bookmark_show_scrollbar", false));
		assertTrue(((ListView) screen.findViewById(R.id.ListViewPanel)).isFastScrollEnabled());
		tap(screen, "Travel");
		// Menu 11 stores the open folder as the default folder.
		menu(screen, 11);
		assertEquals(folder.getId(), App.getPreferenceLong("conf_bookmark_default_folder", -1));

		// Reopened, the screen starts in the default folder, titled with its name and showing its
		// bookmark.
		screen = open(browser);
		assertEquals("Travel", screen.getTitle().toString());
		row(screen, "Trains");
	}

	@Test
	public void j99_command108PicksAFolderForThePage() {
		BookmarkInfo folder = add(0, "Later", null);
		add(0, "Other", "http://example.com/other");
		BrowserActivity browser = AppTestSupport.startBrowser();
		page(browser, "http://example.com/article");

		// Command 108 starts the screen in choice mode to pick a folder for the loaded page.
		run(108);
		ShadowActivity.IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(BookmarkActivity.MESSAGE_MODE_CHANGE_CHOICE, request.requestCode);
		BookmarkActivity chooser = AppTestSupport.startFrom(BookmarkActivity.class, request.intent);
		// Choice mode lists folders only, so the bookmark Other is hidden.
		assertEquals(Arrays.asList("Later"), titles(chooser.findViewById(R.id.ListViewPanel)));
		tap(chooser, "Later");
		// Menu 1 takes the open folder; once the result reaches the browser, the page is saved
		// into that folder.
		menu(chooser, 1);
		back(browser, chooser, request.intent);

		List<BookmarkInfo> inFolder = TableBookmark.selectInFolder(folder.getId());
		assertEquals(1, inFolder.size());
		assertEquals("http://example.com/article", inFolder.get(0).getUrl());
	}

	@Test
	public void aFolderCannotBeMovedIntoItselfOrItsSubfolders() {
		BookmarkInfo parent = add(0, "Parent", null);
		add(parent.getId(), "Child", null);
		add(0, "Other", null);
		BookmarkActivity screen = open(AppTestSupport.startBrowser());

		longTap(screen, "Parent");
		item(0);
		BookmarkEditDialog editor = editor(screen);
		dialog().findViewById(R.id.DialogBookmarkEditLayoutFolderTextView).performClick();
		Intent choose = shadowOf(editor).getNextStartedActivityForResult().intent;
		// The editor passes the edited folder's id as excludeid to the chooser.
		assertEquals(parent.getId(), choose.getLongExtra("excludeid", 0));
		BookmarkActivity chooser = AppTestSupport.startFrom(BookmarkActivity.class, choose);
		// Parent is left out of the chooser's root list, so neither it nor Child beneath it can be
		// picked.
		waitFor(() -> titles(chooser.findViewById(R.id.ListViewPanel)).equals(Arrays.asList("Other")));
	}

	@Test
	public void deleteWithNothingSelectedEmptiesTheFolderWithItsSubfolders() {
		BookmarkInfo folder = add(0, "Box", null);
		BookmarkInfo inner = add(folder.getId(), "Inner", null);
		add(inner.getId(), "Deep", "http://example.com/deep");
		add(folder.getId(), "Loose", "http://example.com/loose");
		add(0, "Outside", "http://example.com/outside");
		BookmarkActivity screen = open(AppTestSupport.startBrowser());

		tap(screen, "Box");
		menu(screen, 1);
		// Inside Box, delete in selection mode with nothing picked clears everything beneath Box,
		// nested folder included.
		menu(screen, 3);
		button(DialogInterface.BUTTON_POSITIVE);
		// Two rows remain: Box itself and Outside.
		waitFor(() -> TableBookmark.selectAll().size() == 2);
		assertNotNull(stored("Box"));
		assertNotNull(stored("Outside"));
	}

	@Test
	public void dragUpwardShiftsTheRowsBetween() {
		add(0, "A", "http://example.com/a");
		add(0, "B", "http://example.com/b");
		add(0, "C", "http://example.com/c");
		add(0, "D", "http://example.com/d");
		BookmarkActivity screen = open(AppTestSupport.startBrowser());

		menu(screen, 2);
		ListView list = screen.findViewById(R.id.ListViewPanel);
		// Dragging C's handle onto A's row moves C up two places.
		touch(list, MotionEvent.ACTION_DOWN, row(screen, "C").findViewById(R.id.SortImageView));
		touch(list, MotionEvent.ACTION_MOVE, row(screen, "A"));
		touch(list, MotionEvent.ACTION_UP, row(screen, "A"));
		idle();
		List<String> order = new ArrayList<String>();
		List<BookmarkInfo> all = TableBookmark.selectAll();
		for (BookmarkInfo info : all) {
			// Each sort is taken relative to the first row's, so the check holds whatever base
			// getNewOrder started from; for example, sorts 5, 6, 7, 8 read as 0 to 3.
			order.add(info.getTitle() + (info.getSort() - all.get(0).getSort()));
		}
		// C takes A's place; A and B move down one; D keeps its place.
		assertEquals(Arrays.asList("C0", "A1", "B2", "D3"), order);
		// The list shown follows the new stored order.
		waitFor(() -> titles(list).equals(Arrays.asList("C", "A", "B", "D")));
	}

	@Test
	public void aBookmarkWithAnEmptyUrlIsNotSaved() {
		BookmarkActivity screen = open(AppTestSupport.startBrowser());

		// Menu 3 at the root opens the editor for a new bookmark, and its url is left empty.
		menu(screen, 3);
		BookmarkEditDialog editor = editor(screen);
		type(R.id.DialogBookmarkEditLayoutTitleEditText, "Nowhere");
		button(DialogInterface.BUTTON_POSITIVE);

		assertTrue(TableBookmark.selectAll().isEmpty());
		// The editor ends with RESULT_CANCELED, and nothing is stored.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}
}
