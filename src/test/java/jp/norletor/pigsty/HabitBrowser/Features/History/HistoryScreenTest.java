/*
 * Drives the browsing history end to end under Robolectric. Rows go straight into the table
 * through the content resolver, then the browser is started, command 22 opens the history screen,
 * and menus, dialogs and rows are clicked as a user would. Whatever the history screen returns is
 * fed back to the browser by hand with receiveResult, so tab opening is checked on the browser
 * side. Checks read the table through urls() and read the preference history_add_counter, which
 * trimming and full deletes reset. Tests that pin the clock or start a local server undo it in a
 * finally block.
 */
package jp.norletor.pigsty.HabitBrowser.Features.History;

import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.History.Model.HistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;
import jp.norletor.pigsty.HabitBrowser.Util.Date.DateTool;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** History: the list screen (command 22), its filters, deletes and row menu, and the upkeep of the table. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000). Because it is a long, products such as 400 *
	 * DAY are computed in long and cannot overflow int.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Inserts one row with an access count of 1, bypassing the browser, and returns the id parsed
	 * from the URI that the insert yields.
	 */
	public static long addRow(String url, String title, long date) {
		HistoryInfo info = new HistoryInfo();
		info.setUrl(url);
		info.setTitle(title);
		info.setLastDate(date);
		info.setAccessCount(1L);
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(TableHistory.getUri(), TableHistory.createContentValues(info)));
	}

	static List<String> urls() {
		List<String> res = new ArrayList<>();
		// The try-with-resources closes the cursor even when reading throws. URLs come back in the
		// cursor's own order, which the list assertions below depend on.
		try (Cursor c = TableHistory.getCursor()) {
			while (c.moveToNext()) {
				res.add(c.getString(c.getColumnIndex(TableHistory.Column.URL.column)));
			}
		}
		return res;
	}


	static ListView list(Activity history) {
		return history.findViewById(R.id.ActivityHistoryLayoutListView);
	}

	/** The history screen as command 22 opens it, with its list loaded. */
	static HistoryActivity openHistory(BrowserActivity browser, Intent[] request) {
		AppTestSupport.run(22);
		// The browser starts the screen for a result. The intent is stored in request[0] so a test
		// can later hand the screen's result back under the same request.
		request[0] = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(HistoryActivity.class.getName(), request[0].getComponent().getClassName());
		HistoryActivity history = AppTestSupport.startFrom(HistoryActivity.class, request[0]);
		// Waits until the list is bound and has laid out at least one row, so callers need at
		// least one stored row first.
		waitFor(() -> list(history).getAdapter() != null && list(history).getChildCount() > 0);
		return history;
	}

	/**
	 * Searches only the children the ListView has laid out, so a row outside the visible part is
	 * not found. A missing title fails the test with an AssertionError that names it.
	 */
	static View row(Activity history, String title) {
		ListView list = list(history);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (title.contentEquals(((android.widget.TextView) row.findViewById(R.id.ActivityHistoryLayoutItemTitleTextView)).getText())) {
				return row;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Toggles the row's delete checkbox. In the tests, the checked rows are what options items 1
	 * (open as tabs) and 3 (delete) act on.
	 */
	static void check(Activity history, String title) {
		row(history, title).findViewById(R.id.ActivityHistoryLayoutItemDeleteCheckBox).performClick();
	}

	/** Picks a filter from the menu's refinement dialog (the kinds of conf_historylist_list_kind_array). */
	static void filter(HistoryActivity history, int kind, int rows) {
		pickFilter(history, kind);
		// Builds the title the screen shows after filtering: the kind's label, the row count in
		// parentheses and a trailing space, so kind 1 with 3 rows gives "Today (3) ". Waiting on
		// both the title and the child count keeps a test from reading a list that is still
		// refreshing.
		String title = App.getResourceArrayStringsValue(R.array.conf_historylist_list_kind_array)[kind] + " (" + rows + ") ";
		waitFor(() -> title.equals(history.getTitle().toString()) && list(history).getChildCount() == rows);
	}

	static void pickFilter(HistoryActivity history, int kind) {
		// Options item 2 opens the refinement dialog. The choice is clicked through the adapter's
		// view at position kind with id kind, so kind indexes conf_historylist_list_kind_array
		// directly.
		shadowOf(history).clickMenuItem(2);
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		choices.performItemClick(choices.getAdapter().getView(kind, null, choices), kind, kind);
	}

	static void clickOk() {
		// Confirms the latest dialog, then idles so queued main-looper work from the confirmation
		// runs before the caller polls.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
	}

	@Test
	public void browsesFiltersAndOpensHistory() {
		// The three stored rows plus the visit to /start make four. "old", at 400 days, falls
		// outside Today, so filter kind 1 leaves 3: today, other and start.
		long now = System.currentTimeMillis();
		addRow("http://127.0.0.1/today", "today", now);
		addRow("http://127.0.0.1/old", "old", now - 400 * DAY);
		addRow("http://127.0.0.1/other", "other", now - 1000);
		BrowserActivity browser = AppTestSupport.startBrowser();
		// A page in the tab, so that the new-tab icon does not reuse the speed-dial tab.
		visit("http://127.0.0.1/start", "start");
		// The visit is recorded asynchronously, hence the polling until the table holds the three
		// inserted rows plus /start.
		waitFor(() -> urls().size() == 4);
		Intent[] request = new Intent[1];
		HistoryActivity history = openHistory(browser, request);
		assertEquals(4, list(history).getCount());
		assertEquals("All (4) ", history.getTitle().toString());

		filter(history, 1, 3);
		assertEquals("Today (3) ", history.getTitle().toString());

		// The new-tab icon of a row hands it back to the browser, which opens it in a new tab.
		row(history, "today").findViewById(R.id.ActivityHistoryLayoutItemNewTabPanel).performClick();
		// Tapping the icon finishes the screen with a result, which the test passes to the browser
		// itself.
		assertTrue(history.isFinishing());
		shadowOf(browser).receiveResult(request[0], shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
		AppTestSupport.idle();
		// Two tabs afterwards: the first still shows /start and the new one loaded /today.
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
		assertEquals("http://127.0.0.1/today", AppTestSupport.loadedUrl());
		assertEquals("http://127.0.0.1/start",
				shadowOf(MainController.getInstance().getTabManager().getTabList().get(0).getWebView()).getLastLoadedUrl());
	}

	@Test
	public void opensCheckedItemsAsTabs() {
		long now = System.currentTimeMillis();
		addRow("http://127.0.0.1/a", "a", now);
		addRow("http://127.0.0.1/b", "b", now - 1000);
		addRow("http://127.0.0.1/c", "c", now - 2000);
		BrowserActivity browser = AppTestSupport.startBrowser();
		Intent[] request = new Intent[1];
		HistoryActivity history = openHistory(browser, request);

		check(history, "a");
		check(history, "c");
		// Options item 1 ends the screen with the checked rows a and c in its result intent. b was
		// left unchecked, so no tab may load it.
		shadowOf(history).clickMenuItem(1);
		Intent result = shadowOf(history).getResultIntent();
		shadowOf(browser).receiveResult(request[0], shadowOf(history).getResultCode(), result);
		AppTestSupport.idle();

		// Collects the last URL each tab loaded, since the checked rows may land in any tab
		// position.
		List<String> loaded = new ArrayList<>();
		for (int i = 0; i < MainController.getInstance().getTabManager().getTabCount(); i++) {
			loaded.add(shadowOf(MainController.getInstance().getTabManager().getTabList().get(i).getWebView()).getLastLoadedUrl());
		}
		assertTrue(loaded.toString(), loaded.contains("http://127.0.0.1/a") && loaded.contains("http://127.0.0.1/c"));
		assertFalse(loaded.contains("http://127.0.0.1/b"));
	}

	@Test
	public void deletesCheckedThenFilteredThenAll() {
		long now = System.currentTimeMillis();
		addRow("http://127.0.0.1/a", "a", now);
		addRow("http://127.0.0.1/b", "b", now - 1000);
		addRow("http://127.0.0.1/old", "old", now - 400 * DAY);
		addRow("http://127.0.0.1/old2", "old2", now - 401 * DAY);
		BrowserActivity browser = AppTestSupport.startBrowser();
		HistoryActivity history = openHistory(browser, new Intent[1]);

		check(history, "b");
		// Options item 3 deletes only the checked row "b" once the confirmation is accepted.
		shadowOf(history).clickMenuItem(3);
		clickOk();
		waitFor(() -> urls().size() == 3);
		assertFalse(urls().contains("http://127.0.0.1/b"));

		// With nothing checked the delete removes what the current filter lists.
		waitFor(() -> list(history).getChildCount() == 3);
		// Today now holds only "a", because b is gone and the old rows are 400 or more days back.
		// The delete with nothing checked therefore leaves old and old2, listed newest first.
		filter(history, 1, 1);
		shadowOf(history).clickMenuItem(3);
		clickOk();
		waitFor(() -> urls().size() == 2);
		assertEquals(List.of("http://127.0.0.1/old", "http://127.0.0.1/old2"), urls());

		// All (kind 0) shows the two rows left. Deleting them empties the table and the counter
		// reads 0.
		filter(history, 0, 2);
		shadowOf(history).clickMenuItem(3);
		clickOk();
		waitFor(() -> urls().isEmpty());
		assertEquals(0, App.getPreferenceInt("history_add_counter", -1));
	}

	@Test
	public void longPressMenuCopiesDeletesAndAddsShortcut() throws Exception {
		// The shortcut looks for the site's favicon: a loopback site that has none.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			// A length of -1 sends headers with no body, so the favicon fetch ends at once with a
			// 404.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		site.start();
		try {
			// The page URL carries the server's port, so the shortcut's favicon lookup reaches
			// this server.
			String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/page";
			addRow(url, "Page", System.currentTimeMillis());
			addRow("http://127.0.0.1/keep", "keep", System.currentTimeMillis() - 1000);
			BrowserActivity browser = AppTestSupport.startBrowser();
			HistoryActivity history = openHistory(browser, new Intent[1]);
			ClipboardManager clipboard = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);

			// Row menu items, as the assertions show: 2 copies the title, 3 copies the URL, 0 adds
			// a home-screen shortcut and 1 deletes after a confirmation.
			pickFromRowMenu(history, "Page", 2);
			assertEquals("Page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
			pickFromRowMenu(history, "Page", 3);
			assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

			pickFromRowMenu(history, "Page", 0);
			// The shortcut arrives as an INSTALL_SHORTCUT broadcast only after the favicon
			// attempt, so the test polls the recorded broadcasts.
			waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
					.anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
			Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
					.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
			assertEquals("Page", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			// The shortcut's intent reopens the stored URL in BrowserActivity.
			Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			assertEquals(url, target.getDataString());
			assertEquals(BrowserActivity.class.getName(), target.getComponent().getClassName());

			pickFromRowMenu(history, "Page", 1);
			clickOk();
			waitFor(() -> urls().size() == 1);
			assertEquals(List.of("http://127.0.0.1/keep"), urls());
		} finally {
			// stop(0) stops without waiting for open exchanges, and the finally block runs it even
			// when an assertion fails.
			site.stop(0);
		}
	}

	static void pickFromRowMenu(HistoryActivity history, String title, int item) {
		// The long press must hit the title panel. The dialog's title is then checked against the
		// row's title before item is clicked, and idling lets any work it queues run.
		row(history, title).findViewById(R.id.ActivityHistoryLayoutItemTitlePanel).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(menu).getTitle().toString());
		shadowOf(menu).clickOnItem(item);
		AppTestSupport.idle();
	}

	@Test
	public void startTrimsOldHistoryAndExitDeletesIt() {
		long now = System.currentTimeMillis();
		// One row lies past six months and one within it. A counter of 101 is above the 100 visits
		// that trimmingRule shows are needed before anything is trimmed.
		addRow("http://127.0.0.1/old", "old", now - 200 * DAY);
		addRow("http://127.0.0.1/new", "new", now - 100 * DAY);
		App.setPreferenceInt("history_add_counter", 101);
		BrowserActivity browser = AppTestSupport.startBrowser();

		// About 20 s after the first draw the start trims rows older than the kept span (6 months).
		AppTestSupport.idle(21);
		// The trim drops the 200-day row, keeps the 100-day one and resets the counter to 0.
		waitFor(() -> urls().size() == 1);
		assertEquals(List.of("http://127.0.0.1/new"), urls());
		assertEquals(0, App.getPreferenceInt("history_add_counter", -1));

		// Exit with "clear history" set deletes the rest.
		App.setPreferenceBoolean("conf_exit_dialog", false);
		App.setPreferenceBoolean("conf_exit_clear_history", true);
		AppTestSupport.run(17);
		assertTrue(urls().isEmpty());
	}

	@Test
	public void privateModeSavesNoHistory() {
		AppTestSupport.startBrowser();
		AppTestSupport.run(48);
		// Command 48 toggles private mode: the first run turns it on, as asserted, and the second
		// turns it off before /open is visited.
		assertTrue(MainController.getInstance().getConfigrationStatus().isPrivatemode);
		visit("http://127.0.0.1/secret", "Secret");

		AppTestSupport.run(48);
		visit("http://127.0.0.1/open", "Open");
		// Waits for the /open visit, then idles once more so that a late write of /secret would
		// also show before the comparison.
		waitFor(() -> urls().size() == 1);
		AppTestSupport.idle();
		assertEquals(List.of("http://127.0.0.1/open"), urls());
	}

	/** The engine's part of a visit: the page starts, then its title arrives. */
	static void visit(String url, String title) {
		// Robolectric's WebView loads nothing, so the test calls the clients' onPageStarted and
		// onReceivedTitle itself, in engine order. The idles let the browser record the visit.
		HabitWebView webView = AppTestSupport.nowTab().getWebView();
		AppTestSupport.nowTab().loadUrl(url);
		AppTestSupport.idle();
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
		AppTestSupport.idle();
	}

	/**
	 * The filters' date bounds: today from midnight, yesterday the day before, the week the six days before that,
	 * this month the days of the month before that week, last month and half a year the months before.
	 */
	@Test
	public void filtersSplitHistoryByDateBounds() {
		// 2024-03-20 12:00 local time: the week is Mar 13..18, "this month" Mar 1..12, last month February,
		// the half year September..January.
		DateTool.initSystemDate(DateTool.getDate(2024, 3, 20, 12, 0, 0));
		// The clock stays pinned for the whole test. The finally block passes null to put it back
		// for later tests.
		try {
			// Each row sits just inside one bound, such as one second after midnight for today and
			// 23:00 for the day before.
			addRow("http://127.0.0.1/today", "today", DateTool.getDate(2024, 3, 20, 0, 0, 1).getTime());
			addRow("http://127.0.0.1/yesterday", "yesterday", DateTool.getDate(2024, 3, 19, 23, 0, 0).getTime());
			addRow("http://127.0.0.1/week", "week", DateTool.getDate(2024, 3, 13, 0, 0, 0).getTime());
			addRow("http://127.0.0.1/month", "month", DateTool.getDate(2024, 3, 12, 23, 0, 0).getTime());
			addRow("http://127.0.0.1/lastmonth", "lastmonth", DateTool.getDate(2024, 2, 1, 0, 0, 0).getTime());
			addRow("http://127.0.0.1/halfyear", "halfyear", DateTool.getDate(2023, 9, 1, 0, 0, 0).getTime());
			addRow("http://127.0.0.1/older", "older", DateTool.getDate(2023, 8, 31, 23, 0, 0).getTime());
			BrowserActivity browser = AppTestSupport.startBrowser();
			HistoryActivity history = openHistory(browser, new Intent[1]);
			// All lists seven rows, including "older", which no other filter shows.
			assertEquals(7, list(history).getCount());

			String[] expected = {"today", "yesterday", "week", "month", "lastmonth", "halfyear"};
			// Kinds 1 to 6 each show one row in the order of expected, so expected[kind - 1] names
			// it.
			for (int kind = 1; kind <= 6; kind++) {
				filter(history, kind, 1);
				assertNotNull(row(history, expected[kind - 1]));
			}

			// The keyword filter matches title or URL once the keyword is sent from the box.
			pickFilter(history, 7);
			// Kind 7 shows the keyword panel instead of filtering at once.
			assertEquals(View.VISIBLE, history.findViewById(R.id.ActivityHistoryLayoutKeywordHelpPanel).getVisibility());
			android.widget.EditText keyword = history.findViewById(R.id.ActivityHistoryLayoutKeywordText);
			keyword.setText("month");
			// The search action sends the keyword. "month" matches the month and lastmonth rows,
			// giving "Keyword (2) ".
			keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
			waitFor(() -> "Keyword (2) ".equals(history.getTitle().toString()) && list(history).getChildCount() == 2);
			assertNotNull(row(history, "lastmonth"));
		} finally {
			DateTool.initSystemDate(null);
		}
	}

	/** The trimming rule: nothing before more than 100 recorded visits; then the kept span or the kept count; an unknown setting keeps all. */
	@Test
	public void trimmingRule() {
		long now = System.currentTimeMillis();
		// Row i is stored i seconds before now, so /100 and /101 are the two oldest of the 102
		// rows.
		for (int i = 0; i < 102; i++) {
			addRow("http://127.0.0.1/" + i, "p" + i, now - i * 1000L);
		}
		App.setPreferenceInt("conf_history_save_where", 6);
		// A counter of 100 is not above the threshold, so nothing is trimmed even with setting 6.
		App.setPreferenceInt("history_add_counter", 100);
		TableHistory.clean();
		assertEquals(102, urls().size());

		App.setPreferenceInt("history_add_counter", 101);
		// Setting 9 is unknown: every row stays and the counter keeps 101.
		App.setPreferenceInt("conf_history_save_where", 9);
		TableHistory.clean();
		assertEquals(102, urls().size());
		assertEquals(101, App.getPreferenceInt("history_add_counter", -1));

		// Newest 100 kept.
		App.setPreferenceInt("conf_history_save_where", 6);
		// Setting 6 keeps the newest 100, drops /100 and /101 and resets the counter to 0.
		TableHistory.clean();
		assertEquals(100, urls().size());
		assertFalse(urls().contains("http://127.0.0.1/100") || urls().contains("http://127.0.0.1/101"));
		assertEquals(0, App.getPreferenceInt("history_add_counter", -1));

		// A year kept: a row of 400 days ago goes, one of 300 days stays.
		addRow("http://127.0.0.1/year-old", "y", now - 400 * DAY);
		addRow("http://127.0.0.1/months-old", "m", now - 300 * DAY);
		// The counter is raised again because the previous clean reset it. Setting 0 keeps a year.
		App.setPreferenceInt("history_add_counter", 101);
		App.setPreferenceInt("conf_history_save_where", 0);
		TableHistory.clean();
		assertFalse(urls().contains("http://127.0.0.1/year-old"));
		assertTrue(urls().contains("http://127.0.0.1/months-old"));
	}
}
