/*
 * Drives the settings screen through Robolectric the way a user reaches it: each test starts the
 * browser, opens the settings through a browser command, and clicks headers, rows and dialogs on
 * the pages. The helpers share the activity controller in the browser field, so openSettings must
 * run before back(). Each test changes one or more preferences, checks what is stored, then
 * restarts the browser with back() and checks that the browser's views or state show the new
 * setting. Clicks, dialog buttons and activity results are each followed by AppTestSupport.idle()
 * so the posted work runs before the next assertion.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.util.TypedValue;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.gesture.GestureOverlayView;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.SeekBar;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.ConfigrationOtherFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.ConfigrationContentFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.adblock.ConfigrationAdBlockBlackListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.adblock.ConfigrationAdBlockPageWhiteListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.adblock.ConfigrationAdBlockWhiteListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.general.ConfigrationGeneralFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.general.ConfigrationGeneralProxyFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.general.ConfigrationGeneralSearchEngineFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.quit.ConfigrationExitFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.tab.ConfigrationTabFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUIActionToolBarFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUIAddressBarFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUIAllMenuPanelFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUIFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUIFullscreenFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUIMenuFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUIMenuIconFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUIProgressBarFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUIScrollBarFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUISpeedDialFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUITabListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUITabToolbarFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUITouchScrollIconFragment;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Table.TableUserAgent;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.gesture.ConfigrationGestureFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.gestureSimple.ConfigrationGestureSimpleFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.quickmenu.ConfigrationQuickmenuFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Component.View.GestureSimple.GestureSimpleListener;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ActionSelectDialog;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation.ConfigrationOperationAddressbarFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation.ConfigrationOperationBrowserFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation.ConfigrationOperationFlickFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation.ConfigrationOperationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation.ConfigrationOperationKeyFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation.ConfigrationOperationMenuFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation.ConfigrationOperationNewTabFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation.ConfigrationOperationTabListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation.ConfigrationOperationTabToolbarFragment;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.MenuSettingDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The settings screen and its pages, reached from the browser's start as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

	/**
	 * Set by openSettings and reused by back() and by the assertions on browser views; it stays
	 * null until openSettings has run, so back() and browser.get() need openSettings to have been
	 * called first.
	 */
	private ActivityController<BrowserActivity> browser;

	/** Starts the browser from the launcher intent and opens the settings (command 18). */
	private ConfigrationFragmentActivity openSettings() {
		// setup() takes the activity through create, start and resume with a launcher intent, so
		// the browser starts as it would from the home screen.
		browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Lets the browser's posted startup work finish before a command is run against it.
		AppTestSupport.idle();
		AppTestSupport.run(18);
		// Running the command does not open the settings directly; it only records a started
		// intent on the browser's shadow, which is taken here and checked to target the settings
		// activity.
		Intent intent = shadowOf(browser.get()).getNextStartedActivity();
		assertEquals(ConfigrationFragmentActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing and stopping the browser puts it in the background, as when the settings
		// activity covers it; back() later reverses this with restart and resume.
		browser.pause().stop();
		// The settings activity is started from the exact intent the browser produced, so any
		// extras that the command put on it also reach the settings.
		return AppTestSupport.startFrom(ConfigrationFragmentActivity.class, intent);
	}

	/** Clicks the header with this title on the settings home; the page opens in place. */
	private static PreferenceFragment header(ConfigrationFragmentActivity home, int title) {
		// The settings home lists PreferenceActivity headers; each adapter item is cast to Header
		// and matched on its title resolved against the activity's resources.
		ListView list = home.getListView();
		String text = App.getStrings(title);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) list.getAdapter().getItem(i);
			// The title is compared as a resolved string, so two headers with the same text would
			// match the first one in list order.
			if (text.equals(header.getTitle(home.getResources()))) {
				// The view passed to performItemClick is built fresh by the adapter for this
				// position; the click goes through the list's item listener and opens the page
				// inside the same activity.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppTestSupport.idle();
				// The click commits a fragment transaction, and page() executes it before looking
				// for the shown fragment.
				return page(home);
			}
		}
		// Fails the test with the missing title instead of returning null, so callers can use the
		// result without a check.
		throw new AssertionError("no header " + text);
	}

	/** The settings page shown now. */
	private static PreferenceFragment page(ConfigrationFragmentActivity activity) {
		// Running pending transactions first makes a page opened by the click just before visible
		// in getFragments().
		activity.getFragmentManager().executePendingTransactions();
		PreferenceFragment shown = null;
		// When several PreferenceFragments are added, the last one in the fragment manager's list
		// wins, so a sub-page opened from a page is returned rather than the page behind it.
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (f instanceof PreferenceFragment && f.isAdded()) {
				shown = (PreferenceFragment) f;
			}
		}
		// An empty fragment list, or one with no added PreferenceFragment, fails here rather than
		// handing back null.
		assertNotNull(shown);
		return shown;
	}

	/** Clicks the row of the preference with this key (or, for links, this title) on the shown page. */
	private static void click(ConfigrationFragmentActivity activity, Object keyOrTitle) {
		// Rows are looked up in the shown page's own list view (android.R.id.list), not in the
		// header list of the settings home.
		ListView list = page(activity).getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// An Integer argument is read as a string resource and matched on titles; any other
		// argument is matched on preference keys only.
		String title = keyOrTitle instanceof Integer ? App.getStrings((Integer) keyOrTitle) : null;
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference p = (Preference) adapter.getItem(i);
			// An Integer never equals a String key, so a resource id can only match by title;
			// String.valueOf turns a missing title into "null", which avoids a
			// NullPointerException for rows without a title.
			if (keyOrTitle.equals(p.getKey()) || (title != null && title.equals(String.valueOf(p.getTitle())))) {
				// Uses the adapter's item id, as a real list click would; the row's preference
				// reacts to the click, for example by toggling a check box or opening its dialog.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				AppTestSupport.idle();
				return;
			}
		}
		// No row with this key or title on the shown page fails the test with the value that was
		// looked for.
		throw new AssertionError("no preference " + keyOrTitle);
	}

	/** Picks an entry in the list dialog that a ListPreference shows. */
	static void pick(int which) {
		// Relies on the ListPreference's dialog being the latest AlertDialog shown, so pick must
		// follow the click that opened it with no other dialog in between.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null view is enough because the dialog's item listener uses only the position; for
		// example pick(1) chooses the second entry.
		dialog.getListView().performItemClick(null, which, which);
		AppTestSupport.idle();
	}


	/** Types into the EditTextPreference's dialog that the click opened and presses OK. */
	private static void type(ConfigrationFragmentActivity activity, String key, String text) {
		// Opening the row shows the EditTextPreference's dialog, whose EditText is then filled
		// before OK is pressed.
		click(activity, key);
		((EditTextPreference) page(activity).findPreference(key)).getEditText().setText(text);
		// Pressing the positive button is what stores the typed text in the preference; until then
		// only the EditText holds it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
	}

	/** Moves the seek bar of a SeekBarPreference row to this progress. */
	static void seek(ConfigrationFragmentActivity activity, String key, int progress) {
		// Like click, this works on the rows of the shown page; the key must belong to a row that
		// has a seek bar with id seekBarPrefBar.
		ListView list = page(activity).getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				// The row view is built from the adapter for this position, and the seek bar
				// inside it is the one moved.
				SeekBar bar = list.getAdapter().getView(i, null, list).findViewById(R.id.seekBarPrefBar);
				// The progress is the bar's raw position, not the value stored: the tests below
				// expect, for example, progress 19 on the text zoom row to store 20.
				bar.setProgress(progress);
				return;
			}
		}
		throw new AssertionError("no seek bar " + key);
	}

	/**
	 * Presses a button of whatever AlertDialog was shown last and lets the posted work run, so
	 * callers need the right dialog to be the latest one.
	 */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppTestSupport.idle();
	}


	/** Opens the UI page and, through its link with this title, one of its sub-pages. */
	private ConfigrationFragmentActivity openUiPage(int title) {
		// Each sub-page test starts from a fresh browser and settings activity, then opens the UI
		// header and clicks the link row matched by its title.
		ConfigrationFragmentActivity settings = openSettings();
		header(settings, R.string.conf_ui_title);
		click(settings, title);
		return settings;
	}

	/** The fragment that the link with this title on the page opens. */
	private static String link(PreferenceFragment page, int title) {
		// Reads the link rows straight from the preference screen, without clicking, and returns
		// the fragment class name each one would open.
		String text = App.getStrings(title);
		// Only the top level of the preference screen is walked, so a link nested inside a
		// category would not be found.
		for (int i = 0; i < page.getPreferenceScreen().getPreferenceCount(); i++) {
			Preference p = page.getPreferenceScreen().getPreference(i);
			if (text.equals(String.valueOf(p.getTitle()))) {
				// Returns the first match in screen order, so two links with the same title
				// resolve to the first.
				return p.getFragment();
			}
		}
		throw new AssertionError("no link " + text);
	}

	/**
	 * Expected sizes go through the app's own dp-to-pixel conversion, so they match whatever
	 * density the test runs with.
	 */
	private static int dp(int value) {
		return UIUtil.convertDpPx(value);
	}


	/** Opens the Operation page and, through its link with this title, one of its sub-pages. */
	private ConfigrationFragmentActivity openOperationPage(int title) {
		// Same path as openUiPage but through the Operation header; the title picks which link row
		// on that page is clicked.
		ConfigrationFragmentActivity settings = openSettings();
		header(settings, R.string.conf_operation_title);
		click(settings, title);
		return settings;
	}

	/**
	 * Clicks a command slot: the page opens ActionSelectDialog with the slot's command and key, and
	 * the picked command comes back as the dialog returns it (result 503).
	 */
	private static void pickCommand(ConfigrationFragmentActivity settings, String key, int now, int picked) {
		// Clicking a command slot does not change the preference; it starts ActionSelectDialog for
		// a result, which the shadow records.
		click(settings, key);
		// Only the most recent started-for-result intent is taken, so the click above must be the
		// last thing that started an activity for a result.
		Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(ActionSelectDialog.class.getName(), request.getComponent().getClassName());
		// The now argument is the command the slot holds before the pick; -1 is the fallback if
		// ACTIONID is missing, so a missing extra fails this check unless now is -1.
		assertEquals(now, request.getIntExtra("ACTIONID", -1));
		assertEquals(key, request.getStringExtra("KEY"));
		// The result is built as the dialog would return it, echoing the slot's key so the page
		// knows which slot the picked command belongs to.
		Intent result = new Intent().putExtra("ACTIONID", picked).putExtra("KEY", key);
		// receiveResult delivers RESULT_OK to the settings activity as if the dialog had closed.
		shadowOf(settings).receiveResult(request, Activity.RESULT_OK, result);
		AppTestSupport.idle();
		// The picked command is stored as an int under the slot's key; -1 is only the fallback
		// when nothing is stored.
		assertEquals(picked, App.getPreferenceInt(key, -1));
		// The row's summary is expected to show the name ActionToolbarManager gives the picked
		// command, so both the stored value and the visible text change.
		assertEquals(ActionToolbarManager.getActionName(picked), String.valueOf(page(settings).findPreference(key).getSummary()));
	}

	private static void tap(View view) {
		// Both events share one down time; the up event comes 50 ms later so the two form one
		// short tap.
		long now = SystemClock.uptimeMillis();
		// Touches at (5, 5), near the view's top-left corner, so the view needs to be at least
		// that large for the tap to land inside it.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		AppTestSupport.idle();
	}

	/** The browser comes back from the settings. */
	private void back() {
		// The browser was stopped when the settings opened; restart and resume bring it back to
		// the front, and the assertions that follow expect the changed settings to be in effect by
		// then.
		browser.restart().resume();
		AppTestSupport.idle();
	}

	@Test
	public void homeListsPagesAndAdListCommandsOpenTheirLists() {
		// The same browser controller is used below to run the ad list commands while the settings
		// activity stays open.
		ConfigrationFragmentActivity home = openSettings();
		String[] lists = {ConfigrationAdBlockBlackListFragment.class.getName(), ConfigrationAdBlockWhiteListFragment.class.getName(),
				ConfigrationAdBlockPageWhiteListFragment.class.getName()};
		// Commands 88, 89 and 90 are run in turn; each is expected to start the settings activity
		// showing the black list, the white list and the page white list, in that order.
		for (int i = 0; i < lists.length; i++) {
			String list = lists[i];
			// Each command only records a started intent on the browser; nothing is opened in the
			// settings activity shown here.
			AppTestSupport.run(88 + i);
			Intent intent = shadowOf(browser.get()).getNextStartedActivity();
			assertEquals(ConfigrationFragmentActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(list, intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
			// The fragment named in the intent must be accepted by isValidFragment, or the
			// settings activity would refuse to show it.
			assertTrue(home.isValidFragment(list));
		}

		// The home list is expected to hold 18 headers.
		assertEquals(18, home.getListView().getAdapter().getCount());
		// Opening a header also changes the activity title to the header's title, which the next
		// assertion checks.
		assertTrue(header(home, R.string.conf_tab_title) instanceof ConfigrationTabFragmentActivity);
		assertEquals(App.getStrings(R.string.conf_tab_title), home.getTitle().toString());
	}

	@Test
	public void generalPageSetsHomePageFoldersAndUserAgent() {
		ConfigrationFragmentActivity settings = openSettings();
		PreferenceFragment general = header(settings, R.string.conf_general_title);
		assertTrue(general instanceof ConfigrationGeneralFragmentActivity);
		assertEquals(ConfigrationGeneralProxyFragmentActivity.class.getName(), general.findPreference("conf_general_proxysetting").getFragment());
		assertEquals(ConfigrationGeneralSearchEngineFragmentActivity.class.getName(), general.findPreference("conf_general_search_provider").getFragment());

		// The home URL row starts disabled and is expected to become enabled when the second entry
		// of the home page list is picked.
		assertFalse(general.findPreference("conf_general_home_url").isEnabled());
		click(settings, "conf_general_home");
		pick(1);
		assertTrue(general.findPreference("conf_general_home_url").isEnabled());
		// The typed URL is used after back(): command 21 is expected to load it.
		type(settings, "conf_general_home_url", "http://127.0.0.1:8080/home");

		click(settings, "conf_general_downloaddir");
		// The folder chosen below is expected to be the parent of the current download folder, so
		// it is read before the dialog changes anything.
		String folder = DownloadManager.getDownloadFolder().getParentFile().getAbsolutePath();
		// In the folder dialog, picking entry 0 and then pressing OK is expected to store that
		// parent folder.
		pick(0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(folder, App.getPreferenceString("conf_general_downloaddir", ""));

		click(settings, "conf_general_useragent");
		// The test pairs list entry 3 with row 2 of the user agent table, one position lower, so
		// the expected string is read from that row.
		pick(3);
		String iphone = TableUserAgent.selectAll().get(2).getUserAgent();
		back();

		// After the restart the download manager is expected to report the new folder.
		assertEquals(folder, DownloadManager.getDownloadFolder().getAbsolutePath());
		AppTestSupport.run(21);
		assertEquals("http://127.0.0.1:8080/home", AppTestSupport.loadedUrl());
		// The user agent is checked on the web view of the current tab, so the new setting must
		// reach tabs that already exist.
		assertEquals(iphone, AppTestSupport.nowTab().getWebView().getSettings().getUserAgentString());
	}

	@Test
	public void proxyPageSetsTheProxyTheWebViewUses() {
		ConfigrationFragmentActivity settings = openSettings();
		header(settings, R.string.conf_general_title);
		click(settings, "conf_general_proxysetting");
		assertTrue(page(settings) instanceof ConfigrationGeneralProxyFragmentActivity);

		// Clicking the check box row turns the proxy on; it is checked through the stored
		// preference below.
		click(settings, "conf_general_proxysetting_enable");
		type(settings, "conf_general_proxysetting_host", "127.0.0.1");
		// The port is typed as text and stored as a string.
		type(settings, "conf_general_proxysetting_port", "8118");
		assertTrue(App.getPreferenceBoolean("conf_general_proxysetting_enable", false));
		back();

		// The proxy is expected to reach the process-wide http.proxyHost and http.proxyPort system
		// properties once the browser resumes.
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		assertEquals("8118", System.getProperty("http.proxyPort"));
		assertTrue(MainController.getInstance().getConfigrationStatus().isEnableProxy);
	}

	@Test
	public void contentPageSetsTextZoomAndAdBlock() {
		ConfigrationFragmentActivity settings = openSettings();
		PreferenceFragment content = header(settings, R.string.conf_content_title);
		assertTrue(content instanceof ConfigrationContentFragmentActivity);
		assertEquals(ConfigrationAdBlockBlackListFragment.class.getName(), content.findPreference("conf_general_adblock_blacklist").getFragment());
		assertEquals(ConfigrationAdBlockWhiteListFragment.class.getName(), content.findPreference("conf_general_adblock_whitelist").getFragment());
		assertEquals(ConfigrationAdBlockPageWhiteListFragment.class.getName(), content.findPreference("conf_general_adblock_pagewhitelist").getFragment());

		// The text zoom row is expected to be disabled until the autosize row is clicked.
		assertFalse(content.findPreference("conf_view_textzoom").isEnabled());
		click(settings, "conf_content_text_autosize");
		assertTrue(content.findPreference("conf_view_textzoom").isEnabled());
		// Progress 19 is expected to be stored as 20.
		seek(settings, "conf_view_textzoom", 19);
		assertEquals(20, App.getPreferenceInt("conf_view_textzoom", 0));
		// Clicking the ad block check box row toggles it; after the restart ad blocking is
		// expected to be off.
		click(settings, "conf_general_adblock");
		back();

		// With the stored value 20, the web view's text zoom is expected to read 150.
		assertEquals(150, AppTestSupport.nowTab().getWebView().getSettings().getTextZoom());
		assertFalse(MainController.getInstance().getConfigrationStatus().isUseAdblock);
	}

	@Test
	public void tabPageStopsTheTabLoop() {
		ConfigrationFragmentActivity settings = openSettings();
		header(settings, R.string.conf_tab_title);
		// Clicking the row toggles the tab loop setting; the commands below check how the browser
		// behaves with the new value.
		click(settings, "conf_tab_move_loop");
		back();

		// Command 6 is expected to leave two tabs open.
		AppTestSupport.run(6);
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
		// After command 8 the current tab is expected to sit at index 1, the last of the two tabs.
		AppTestSupport.run(8);
		assertEquals(1, MainController.getInstance().getTabManager().getTabIndex(AppTestSupport.nowTab().getTabId()));
	}

	@Test
	public void exitPageOptionsAreTheExitDialogs() {
		ConfigrationFragmentActivity settings = openSettings();
		assertTrue(header(settings, R.string.conf_exit_title) instanceof ConfigrationExitFragmentActivity);
		// Each click toggles one check box on the exit page; the exit dialog below is expected to
		// show both new values.
		click(settings, "conf_exit_save_tab");
		click(settings, "conf_exit_clear_history");
		back();

		// Command 17 shows the exit dialog, whose list holds the options that the exit page sets.
		AppTestSupport.run(17);
		ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Row 3 of the exit dialog carries the same label as the save-tab option.
		assertEquals(App.getStrings(R.string.conf_exit_save_tab), options.getAdapter().getItem(3));
		assertTrue(options.isItemChecked(3));
		// Rows 6 and 5 are expected to be checked and unchecked.
		assertTrue(options.isItemChecked(6));
		assertFalse(options.isItemChecked(5));
	}

	@Test
	public void otherPageExportAndImportStartTheBackup() {
		ConfigrationFragmentActivity settings = openSettings();
		assertTrue(header(settings, R.string.conf_other_title) instanceof ConfigrationOtherFragmentActivity);
		// Export opens a confirmation dialog first; pressing OK leads to a list dialog.
		click(settings, "setting_export");
		press(DialogInterface.BUTTON_POSITIVE);
		ListView parts = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The first entry of that list is expected to be labelled with the settings title string.
		assertEquals(App.getStrings(R.string.conf_title), parts.getAdapter().getItem(0));

		// Import opens a file dialog, expected as the latest AlertDialog.
		click(settings, "setting_import");
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(files.isShowing());
		// The first entry is "../", which goes up one folder.
		assertEquals("../", files.getListView().getAdapter().getItem(0));
	}

	@Test
	public void gesturePageTurnsGesturesOn() {
		ConfigrationFragmentActivity settings = openSettings();
		assertTrue(header(settings, R.string.conf_gesture) instanceof ConfigrationGestureFragmentActivity);
		// Turns gestures on; the gesture panel in the browser layout is expected to be enabled
		// after the restart.
		click(settings, "conf_gesture_enable");
		// Progress 19 is expected to give a stroke width of 20.
		seek(settings, "conf_gesture_width", 19);
		back();

		GestureOverlayView gestures = browser.get().findViewById(R.id.MainLayoutGesturePanel);
		assertTrue(gestures.isEnabled());
		assertEquals(20f, gestures.getGestureStrokeWidth(), 0f);
	}

	@Test
	public void simpleGesturePageTurnsSimpleGesturesOn() {
		ConfigrationFragmentActivity settings = openSettings();
		assertTrue(header(settings, R.string.conf_gesture_simple) instanceof ConfigrationGestureSimpleFragmentActivity);
		click(settings, "conf_gesture_simple_enable");
		back();

		// The simple gesture setting is read through a static field of GestureSimpleListener, so
		// the value is shared by the whole process.
		assertTrue(GestureSimpleListener.enable);
	}

	@Test
	public void quickMenuPageSetsHowItOpens() {
		ConfigrationFragmentActivity settings = openSettings();
		assertTrue(header(settings, R.string.conf_quickmenu_title) instanceof ConfigrationQuickmenuFragmentActivity);
		// The slide trigger is on before any change; picking entry 1 below stores "1" and turns it
		// off.
		assertTrue(MainController.getInstance().getConfigrationStatus().isQuickmenuTriggerSlide);
		click(settings, "conf_quickmenu_trigger");
		pick(1);
		assertEquals("1", App.getPreferenceString("conf_quickmenu_trigger", ""));
		back();

		// The status is read from MainController after the restart, so the change must have been
		// applied while the browser resumed.
		assertFalse(MainController.getInstance().getConfigrationStatus().isQuickmenuTriggerSlide);
	}

	@Test
	public void uiPageOrdersTheBottomBarsAndLinksItsPages() {
		ConfigrationFragmentActivity settings = openSettings();
		PreferenceFragment ui = header(settings, R.string.conf_ui_title);
		assertTrue(ui instanceof ConfigrationUIFragmentActivity);
		// titles and pages are parallel arrays: entry i of titles names the link row that is
		// expected to open entry i of pages, so both must keep the same order and length.
		int[] titles = {R.string.conf_view_bar_sort_toolbar, R.string.conf_view_bar_sort_addressbar, R.string.conf_view_bar_sort_tabtoolbar,
				R.string.conf_general_tablist_title, R.string.conf_menulist_title, R.string.conf_ui_allmenupanel_title, R.string.pref_ui_menuicon,
				R.string.conf_general_progressbar_title, R.string.conf_general_scrollbar_title, R.string.conf_ui_touchscroll_title,
				R.string.conf_operation_category_fullscreen, R.string.conf_ui_speeddial_title};
		Class<?>[] pages = {ConfigrationUIActionToolBarFragment.class, ConfigrationUIAddressBarFragment.class, ConfigrationUITabToolbarFragment.class,
				ConfigrationUITabListFragment.class, ConfigrationUIMenuFragment.class, ConfigrationUIAllMenuPanelFragment.class,
				ConfigrationUIMenuIconFragment.class, ConfigrationUIProgressBarFragment.class, ConfigrationUIScrollBarFragment.class,
				ConfigrationUITouchScrollIconFragment.class, ConfigrationUIFullscreenFragment.class, ConfigrationUISpeedDialFragment.class};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(pages[i].getName(), link(ui, titles[i]));
		}

		// The bottom bar dialog lists the bars that can sit at the bottom; item 1 is the toolbar
		// and item 2 the address bar before the drop.
		click(settings, "conf_view_bar_sort_bottom");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		DragSortListView bars = dialog.findViewById(R.id.ConfViewBarListView);
		assertEquals(App.getStrings(R.string.conf_view_bar_sort_toolbar), bars.getAdapter().getItem(1));
		// The drop just below moves item 1 to position 2 through the adapter's DropListener, as
		// the end of a drag would, so the toolbar and the address bar trade places.
		assertEquals(App.getStrings(R.string.conf_view_bar_sort_addressbar), bars.getAdapter().getItem(2));
		((DragSortListView.DropListener) bars.getAdapter()).drop(1, 2);
		// The new order is stored only when OK is pressed; after it the address bar key is
		// expected to hold 2 and the toolbar key 1.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals(2, App.getPreferenceInt("conf_view_sort_addressbar_bottom", 0));
		assertEquals(1, App.getPreferenceInt("conf_view_sort_toolbar_bottom", 0));

		// Switching to the address bar sub-page by its title; clicking the always-visible row
		// there keeps the address bar shown in the bottom panel checked below.
		click(settings, R.string.conf_view_bar_sort_addressbar);
		click(settings, "conf_general_addressbar_always_visible");
		back();

		ViewGroup bottom = browser.get().findViewById(R.id.MainLayoutToolbarBottomPanel);
		View addressbar = MainController.getInstance().getUiManager().getAddressbarView();
		View toolbar = MainController.getInstance().getUiManager().getActionToolbarView();
		// After the restart the address bar is expected as child 0 of the bottom panel and the
		// toolbar as child 1.
		assertEquals(0, bottom.indexOfChild(addressbar));
		assertEquals(1, bottom.indexOfChild(toolbar));
	}

	@Test
	public void actionToolbarPageSetsItsHeight() {
		ConfigrationFragmentActivity settings = openUiPage(R.string.conf_view_bar_sort_toolbar);
		assertTrue(page(settings) instanceof ConfigrationUIActionToolBarFragment);
		// Progress 32 is expected to give a toolbar height of 56 dp.
		seek(settings, "conf_general_toolbar_height", 32);
		back();

		assertEquals(dp(56), MainController.getInstance().getUiManager().getActionToolbarView().getLayoutParams().height);
	}

	@Test
	public void addressBarPageSetsTextSizeAndSuggestionOrder() {
		ConfigrationFragmentActivity settings = openUiPage(R.string.conf_view_bar_sort_addressbar);
		// Progress 12 is expected to give an address bar text size of 20 sp.
		seek(settings, "conf_ui_addressbar_textsize", 12);
		click(settings, "conf_content_suggest_addressbar_title");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The suggestion dialog lists the suggestion sources; the drop just below moves row 3 to
		// the top.
		DragSortListView sources = dialog.findViewById(R.id.ConfAddressbarSuggestListView);
		((DragSortListView.DropListener) sources.getAdapter()).drop(3, 0);
		// After the drop, the first row is expected to name the history source.
		TextView first = sources.getAdapter().getView(0, null, sources).findViewById(R.id.ConfAddressbarSuggestListNameTextView);
		assertEquals(App.getStrings(R.string.conf_suggest_history), first.getText().toString());
		// Clicking the name in row 1 toggles that source; with the new order, OK is expected to
		// store "3,1,2,4".
		View row = sources.getAdapter().getView(1, null, sources);
		((TextView) row.findViewById(R.id.ConfAddressbarSuggestListNameTextView)).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals("3,1,2,4", App.getPreferenceString("conf_suggest_settings", ""));
		back();

		TextView url = browser.get().findViewById(R.id.AddressbarSuggestLayoutTextView);
		// The expected size is 20 sp turned into pixels with the browser's own display metrics,
		// and it is compared with a tolerance of 0.01.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, browser.get().getResources().getDisplayMetrics());
		assertEquals(px, url.getTextSize(), 0.01f);
	}

	@Test
	public void allMenuPanelPageKeepsItsGridCounts() {
		ConfigrationFragmentActivity settings = openUiPage(R.string.conf_ui_allmenupanel_title);
		// The stored values match the progress given, 2 and 3, with no offset.
		seek(settings, "conf_ui_allmenupanel_v_count", 2);
		seek(settings, "conf_ui_allmenupanel_h_count", 3);
		back();

		assertEquals(2, App.getPreferenceInt("conf_ui_allmenupanel_v_count", 0));
		assertEquals(3, App.getPreferenceInt("conf_ui_allmenupanel_h_count", 0));
	}

	@Test
	public void fullscreenPageTurnsFullscreenOn() {
		ConfigrationFragmentActivity settings = openUiPage(R.string.conf_operation_category_fullscreen);
		// Turns fullscreen on and then the option that hides the navigation bar.
		click(settings, "conf_fullscreen");
		click(settings, "conf_general_fullscreen_hide_navigationbar");
		back();

		// After the restart the window is expected to carry FLAG_FULLSCREEN and the decor view
		// SYSTEM_UI_FLAG_HIDE_NAVIGATION.
		assertTrue((browser.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((browser.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
	}

	@Test
	public void menuPageEditsTheMenuItems() {
		ConfigrationFragmentActivity settings = openUiPage(R.string.conf_menulist_title);
		// The menu items row starts MenuSettingDialog as a separate activity, which is started
		// here from the recorded intent.
		click(settings, "conf_item_settings");
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(MenuSettingDialog.class.getName(), intent.getComponent().getClassName());
		AppTestSupport.startFrom(MenuSettingDialog.class, intent);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.findViewById(R.id.DialogMenuSettingLayoutListView);
		// Clicking the panel of row 0 toggles that menu item before OK stores the list.
		items.getAdapter().getView(0, null, items).findViewById(R.id.DialogMenuSettingLayoutItemPanel).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		// The stored list holds nine ids, separated by commas.
		assertEquals("12,15,40,75,76,41,19,18,17", App.getPreferenceString("conf_menulist_checks", ""));
		back();

		ListView menu = MainController.getInstance().getUiManager().getMenuView().findViewById(R.id.MenuLayoutListView);
		// After the restart the menu is expected to show one row for each of the nine stored ids.
		assertEquals(9, menu.getAdapter().getCount());
	}

	@Test
	public void menuIconPageSetsTheButtonSize() {
		ConfigrationFragmentActivity settings = openUiPage(R.string.pref_ui_menuicon);
		// Progress 24 is expected to give a menu button width of 40 dp.
		seek(settings, "pref_ui_menuicon_size", 24);
		back();

		assertEquals(dp(40), browser.get().findViewById(R.id.MainLayoutFullscreenIconImageView).getLayoutParams().width);
	}

	@Test
	public void progressBarPageSetsItsThickness() {
		ConfigrationFragmentActivity settings = openUiPage(R.string.conf_general_progressbar_title);
		// Progress 7 is expected to give a bar height of 8 dp.
		seek(settings, "conf_ui_progressbar_thickness", 7);
		back();

		assertEquals(dp(8), browser.get().findViewById(R.id.ProgressBarLayoutSmoothProgressBar).getLayoutParams().height);
	}

	@Test
	public void scrollBarPageShowsTheScrollBar() {
		ConfigrationFragmentActivity settings = openUiPage(R.string.conf_general_scrollbar_title);
		click(settings, "conf_general_use_scroll");
		// Progress 18 is expected to give a scroll bar width of 20 dp.
		seek(settings, "conf_ui_scrollbar_width", 18);
		back();

		assertEquals(dp(20), browser.get().findViewById(R.id.MainLayoutScrollPanelIconImageView).getLayoutParams().width);
		assertTrue(MainController.getInstance().getConfigrationStatus().isUseScrollbar);
	}

	@Test
	public void tabListPageHidesTabTitles() {
		ConfigrationFragmentActivity settings = openUiPage(R.string.conf_general_tablist_title);
		// Clicking the row turns tab titles off; after the restart the title view of the tab list
		// is expected to be GONE.
		click(settings, "conf_tablist_show_title");
		back();

		assertEquals(View.GONE, browser.get().findViewById(R.id.TabListRayoutItemTitleTextView).getVisibility());
	}

	@Test
	public void tabToolbarPageKeepsFaviconAndCaptureApart() {
		ConfigrationFragmentActivity settings = openUiPage(R.string.conf_view_bar_sort_tabtoolbar);
		// Capture is clicked on first; clicking favicon afterwards is expected to clear capture,
		// so the two are never both on.
		click(settings, "conf_general_tabtoolbarbar_view_capture");
		click(settings, "conf_general_tabtoolbarbar_view_favicon");
		assertFalse(((CheckBoxPreference) page(settings).findPreference("conf_general_tabtoolbarbar_view_capture")).isChecked());
		// Clicking conf_tabbar is expected to leave the tab toolbar visible after the restart.
		click(settings, "conf_tabbar");
		back();

		assertFalse(App.getPreferenceBoolean("conf_general_tabtoolbarbar_view_capture", true));
		assertEquals(View.VISIBLE, MainController.getInstance().getUiManager().getTabToolbarView().getVisibility());
	}

	@Test
	public void touchScrollPageShowsTheButton() {
		ConfigrationFragmentActivity settings = openUiPage(R.string.conf_ui_touchscroll_title);
		click(settings, "conf_ui_touchscroll");
		// The stored size is read back before the restart and compared with the button width as it
		// is, with no dp conversion.
		seek(settings, "conf_ui_touchscroll_size", 44);
		int size = App.getPreferenceInt("conf_ui_touchscroll_size", 0);
		back();

		View button = browser.get().findViewById(R.id.MainLayoutTouchScrollImageView);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(size, button.getLayoutParams().width);
	}

	@Test
	public void operationPageLinksItsPagesAndSetsAFlick() {
		ConfigrationFragmentActivity settings = openSettings();
		PreferenceFragment operation = header(settings, R.string.conf_operation_title);
		assertTrue(operation instanceof ConfigrationOperationFragmentActivity);
		// titles and pages are parallel arrays, as on the UI page: entry i of titles is expected
		// to open entry i of pages.
		int[] titles = {R.string.conf_operation_category_addressbar, R.string.conf_operation_category_touch, R.string.conf_operation_flick_title,
				R.string.conf_operation_category_key, R.string.conf_operation_category_menu, R.string.conf_operation_category_touch_newtabbutton,
				R.string.conf_operation_category_touch_tabbar, R.string.conf_operation_category_touch_tabtoolbar};
		Class<?>[] pages = {ConfigrationOperationAddressbarFragment.class, ConfigrationOperationBrowserFragment.class,
				ConfigrationOperationFlickFragment.class, ConfigrationOperationKeyFragment.class, ConfigrationOperationMenuFragment.class,
				ConfigrationOperationNewTabFragment.class, ConfigrationOperationTabListFragment.class, ConfigrationOperationTabToolbarFragment.class};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(pages[i].getName(), link(operation, titles[i]));
		}

		click(settings, R.string.conf_operation_flick_title);
		assertTrue(page(settings) instanceof ConfigrationOperationFlickFragment);
		// The left flick slot is expected to hold command 8 before the pick and command 7 after
		// it.
		pickCommand(settings, "conf_operation_flick_left", 8, 7);
	}

	@Test
	public void addressBarButtonRunsThePickedCommand() {
		ConfigrationFragmentActivity settings = openOperationPage(R.string.conf_operation_category_addressbar);
		// The long tap slot of the first address bar button is expected to show the name of
		// command 37 before anything changes.
		assertEquals(ActionToolbarManager.getActionName(37), String.valueOf(page(settings).findPreference("conf_addressbar_action1_longtap").getSummary()));
		// The tap slot of the same button goes from command 12 to command 6.
		pickCommand(settings, "conf_addressbar_action1_tap", 12, 6);
		back();

		// A tap on the first action panel of the address bar is expected to run command 6, which
		// leaves two tabs open.
		tap(browser.get().findViewById(R.id.AddressbarSuggestLayoutActionPanel1));
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
	}

	@Test
	public void keyPageSetsTheSearchKey() {
		ConfigrationFragmentActivity settings = openOperationPage(R.string.conf_operation_category_key);
		// The search key slot starts at 0 and is set to command 6, so the search key is expected
		// to leave two tabs open after the restart.
		pickCommand(settings, "conf_operation_search_key", 0, 6);
		back();

		// A search key press is sent as a down and then an up event, as the hardware key would
		// send it.
		browser.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		browser.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		AppTestSupport.idle();
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
	}

	@Test
	public void menuOperationPageStoresItsSwitches() {
		ConfigrationFragmentActivity settings = openOperationPage(R.string.conf_operation_category_menu);
		assertTrue(page(settings) instanceof ConfigrationOperationMenuFragment);
		// Clicking the check box row stores true at once, with no restart needed to check it.
		click(settings, "conf_operation_backmenu_exit");
		assertTrue(App.getPreferenceBoolean("conf_operation_backmenu_exit", false));
	}

	@Test
	public void newTabButtonPageSetsItsLongPress() {
		ConfigrationFragmentActivity settings = openOperationPage(R.string.conf_operation_category_touch_newtabbutton);
		// The long press slot of the new tab button goes from command 31 to command 22.
		pickCommand(settings, "conf_operation_newtabbutton_longpress", 31, 22);
	}

	@Test
	public void tabListOperationPageSetsItsLongPress() {
		ConfigrationFragmentActivity settings = openOperationPage(R.string.conf_operation_category_touch_tabbar);
		// The long press slot of the tab list goes from command 3 to command 9.
		pickCommand(settings, "conf_operation_tablistlongpress", 3, 9);
	}

	@Test
	public void tabToolbarOperationPageSetsItsTap() {
		ConfigrationFragmentActivity settings = openOperationPage(R.string.conf_operation_category_touch_tabtoolbar);
		// The tap slot of the tab toolbar goes from command 9 to command 3.
		pickCommand(settings, "conf_operation_tabbartap", 9, 3);
	}

	@Test
	public void listEntriesStoreTheValuesTheBrowserSwitchesOn() {
		ConfigrationFragmentActivity settings = openUiPage(R.string.pref_ui_menuicon);
		// Entry 0 of the visibility list is expected to show the menu icon; entry 0 of the
		// location list stores "0".
		click(settings, "pref_ui_nouse_menuicon_visible");
		pick(0);
		click(settings, "pref_ui_menuicon_location");
		pick(0);
		assertEquals("0", App.getPreferenceString("pref_ui_menuicon_location", ""));
		// The summary is expected to show entry 0 of the location string array, so the list's text
		// and stored value belong to the same position.
		assertEquals(browser.get().getResources().getStringArray(R.array.pref_ui_menuicon_location)[0],
				String.valueOf(page(settings).findPreference("pref_ui_menuicon_location").getSummary()));
		back();

		View icon = browser.get().findViewById(R.id.MainLayoutFullscreenIconImageView);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// With location 0 the icon is expected at the bottom left of its FrameLayout.
		assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) icon.getLayoutParams()).gravity);
	}

	@Test
	public void barOrderIsKeptOnOkAndUnchangedOnCancel() {
		ConfigrationFragmentActivity settings = openSettings();
		header(settings, R.string.conf_ui_title);
		// The top bar dialog starts with the tab toolbar at position 0; the drop just below moves
		// it to position 3.
		click(settings, "conf_view_bar_sort_top");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		DragSortListView bars = dialog.findViewById(R.id.ConfViewBarListView);
		assertEquals(App.getStrings(R.string.conf_view_bar_sort_tabtoolbar), bars.getAdapter().getItem(0));
		((DragSortListView.DropListener) bars.getAdapter()).drop(0, 3);
		// OK stores the new order: the address bar key is expected to hold 0 and the tab toolbar
		// key 3.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals(0, App.getPreferenceInt("conf_view_sort_addressbar_top", -1));
		assertEquals(3, App.getPreferenceInt("conf_view_sort_tabtoolbar_top", -1));

		// Reopening the dialog is expected to show the stored order, with the address bar at the
		// top and the tab toolbar last.
		click(settings, "conf_view_bar_sort_top");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		bars = dialog.findViewById(R.id.ConfViewBarListView);
		assertEquals(App.getStrings(R.string.conf_view_bar_sort_addressbar), bars.getAdapter().getItem(0));
		assertEquals(App.getStrings(R.string.conf_view_bar_sort_tabtoolbar), bars.getAdapter().getItem(3));
		((DragSortListView.DropListener) bars.getAdapter()).drop(3, 0);
		// After the drop just above, cancelling the dialog is expected to throw the new order
		// away, so the tab toolbar key still holds 3.
		dialog.cancel();
		AppTestSupport.idle();
		assertEquals(3, App.getPreferenceInt("conf_view_sort_tabtoolbar_top", -1));
	}

	@Test
	public void cancelledCommandPickLeavesTheSlot() {
		ConfigrationFragmentActivity settings = openOperationPage(R.string.conf_operation_category_touch_tabtoolbar);
		// Opens ActionSelectDialog for the long press slot, but the result below is a cancel with
		// no data intent.
		click(settings, "conf_operation_tabbarlongpress");
		Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
		// RESULT_CANCELED with null data must be handled without storing anything.
		shadowOf(settings).receiveResult(request, Activity.RESULT_CANCELED, null);
		AppTestSupport.idle();

		// The preference stays unset, so the -1 fallback comes back, and the summary is expected
		// to keep showing the name of command 3.
		assertEquals(-1, App.getPreferenceInt("conf_operation_tabbarlongpress", -1));
		assertEquals(ActionToolbarManager.getActionName(3), String.valueOf(page(settings).findPreference("conf_operation_tabbarlongpress").getSummary()));
	}

	@Test
	public void proxyPortThatIsNoNumberSetsNoProxy() {
		ConfigrationFragmentActivity settings = openSettings();
		header(settings, R.string.conf_general_title);
		click(settings, "conf_general_proxysetting");
		click(settings, "conf_general_proxysetting_enable");
		type(settings, "conf_general_proxysetting_host", "127.0.0.1");
		// A port that is not a number is stored as typed.
		type(settings, "conf_general_proxysetting_port", "80a");
		assertEquals("80a", App.getPreferenceString("conf_general_proxysetting_port", ""));
		back();

		// With that port no http.proxyHost is expected to be set after the restart, even though
		// the proxy switch stays on, as the next check shows.
		assertEquals(null, System.getProperty("http.proxyHost"));
		assertTrue(MainController.getInstance().getConfigrationStatus().isEnableProxy);
	}
}
