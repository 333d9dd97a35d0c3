package jp.norletor.pigsty.HabitBrowser.Features.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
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
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Table.TableUserAgent;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The settings screen and its pages, reached from the browser's start as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

	private ActivityController<BrowserActivity> browser;

	/** Starts the browser from the launcher intent and opens the settings (command 18). */
	private ConfigrationFragmentActivity openSettings() {
		browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		AppTestSupport.idle();
		AppTestSupport.run(18);
		Intent intent = shadowOf(browser.get()).getNextStartedActivity();
		assertEquals(ConfigrationFragmentActivity.class.getName(), intent.getComponent().getClassName());
		browser.pause().stop();
		return AppTestSupport.startFrom(ConfigrationFragmentActivity.class, intent);
	}

	/** Clicks the header with this title on the settings home; the page opens in place. */
	private static PreferenceFragment header(ConfigrationFragmentActivity home, int title) {
		ListView list = home.getListView();
		String text = App.getStrings(title);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) list.getAdapter().getItem(i);
			if (text.equals(header.getTitle(home.getResources()))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppTestSupport.idle();
				return page(home);
			}
		}
		throw new AssertionError("no header " + text);
	}

	/** The settings page shown now. */
	private static PreferenceFragment page(ConfigrationFragmentActivity activity) {
		activity.getFragmentManager().executePendingTransactions();
		PreferenceFragment shown = null;
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (f instanceof PreferenceFragment && f.isAdded()) {
				shown = (PreferenceFragment) f;
			}
		}
		assertNotNull(shown);
		return shown;
	}

	/** Clicks the row of the preference with this key (or, for links, this title) on the shown page. */
	private static void click(ConfigrationFragmentActivity activity, Object keyOrTitle) {
		ListView list = page(activity).getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		String title = keyOrTitle instanceof Integer ? App.getStrings((Integer) keyOrTitle) : null;
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference p = (Preference) adapter.getItem(i);
			if (keyOrTitle.equals(p.getKey()) || (title != null && title.equals(String.valueOf(p.getTitle())))) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				AppTestSupport.idle();
				return;
			}
		}
		throw new AssertionError("no preference " + keyOrTitle);
	}

	/** Picks an entry in the list dialog that a ListPreference shows. */
	private static void pick(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, which, which);
		AppTestSupport.idle();
	}


	/** Types into the EditTextPreference's dialog that the click opened and presses OK. */
	private static void type(ConfigrationFragmentActivity activity, String key, String text) {
		click(activity, key);
		((EditTextPreference) page(activity).findPreference(key)).getEditText().setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
	}

	/** Moves the seek bar of a SeekBarPreference row to this progress. */
	private static void seek(ConfigrationFragmentActivity activity, String key, int progress) {
		ListView list = page(activity).getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				SeekBar bar = list.getAdapter().getView(i, null, list).findViewById(R.id.seekBarPrefBar);
				bar.setProgress(progress);
				return;
			}
		}
		throw new AssertionError("no seek bar " + key);
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppTestSupport.idle();
	}

	/** The browser comes back from the settings. */
	private void back() {
		browser.restart().resume();
		AppTestSupport.idle();
	}

	@Test
	public void homeListsPagesAndAdListCommandsOpenTheirLists() {
		ConfigrationFragmentActivity home = openSettings();
		String[] lists = {ConfigrationAdBlockBlackListFragment.class.getName(), ConfigrationAdBlockWhiteListFragment.class.getName(),
				ConfigrationAdBlockPageWhiteListFragment.class.getName()};
		for (int i = 0; i < lists.length; i++) {
			String list = lists[i];
			AppTestSupport.run(88 + i);
			Intent intent = shadowOf(browser.get()).getNextStartedActivity();
			assertEquals(ConfigrationFragmentActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(list, intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
			assertTrue(home.isValidFragment(list));
		}

		assertEquals(17, home.getListView().getAdapter().getCount());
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

		assertFalse(general.findPreference("conf_general_home_url").isEnabled());
		click(settings, "conf_general_home");
		pick(1);
		assertTrue(general.findPreference("conf_general_home_url").isEnabled());
		type(settings, "conf_general_home_url", "http://127.0.0.1:8080/home");

		click(settings, "conf_general_downloaddir");
		String folder = DownloadManager.getDownloadFolder().getParentFile().getAbsolutePath();
		pick(0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(folder, App.getPreferenceString("conf_general_downloaddir", ""));

		click(settings, "conf_general_useragent");
		pick(3);
		String iphone = TableUserAgent.selectAll().get(2).getUserAgent();
		back();

		assertEquals(folder, DownloadManager.getDownloadFolder().getAbsolutePath());
		AppTestSupport.run(21);
		assertEquals("http://127.0.0.1:8080/home", AppTestSupport.loadedUrl());
		assertEquals(iphone, AppTestSupport.nowTab().getWebView().getSettings().getUserAgentString());
	}

	@Test
	public void proxyPageSetsTheProxyTheWebViewUses() {
		ConfigrationFragmentActivity settings = openSettings();
		header(settings, R.string.conf_general_title);
		click(settings, "conf_general_proxysetting");
		assertTrue(page(settings) instanceof ConfigrationGeneralProxyFragmentActivity);

		click(settings, "conf_general_proxysetting_enable");
		type(settings, "conf_general_proxysetting_host", "127.0.0.1");
		type(settings, "conf_general_proxysetting_port", "8118");
		assertTrue(App.getPreferenceBoolean("conf_general_proxysetting_enable", false));
		back();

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

		assertFalse(content.findPreference("conf_view_textzoom").isEnabled());
		click(settings, "conf_content_text_autosize");
		assertTrue(content.findPreference("conf_view_textzoom").isEnabled());
		seek(settings, "conf_view_textzoom", 19);
		assertEquals(20, App.getPreferenceInt("conf_view_textzoom", 0));
		click(settings, "conf_general_adblock");
		back();

		assertEquals(150, AppTestSupport.nowTab().getWebView().getSettings().getTextZoom());
		assertFalse(MainController.getInstance().getConfigrationStatus().isUseAdblock);
	}

	@Test
	public void tabPageStopsTheTabLoop() {
		ConfigrationFragmentActivity settings = openSettings();
		header(settings, R.string.conf_tab_title);
		click(settings, "conf_tab_move_loop");
		back();

		AppTestSupport.run(6);
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
		AppTestSupport.run(8);
		assertEquals(1, MainController.getInstance().getTabManager().getTabIndex(AppTestSupport.nowTab().getTabId()));
	}

	@Test
	public void exitPageOptionsAreTheExitDialogs() {
		ConfigrationFragmentActivity settings = openSettings();
		assertTrue(header(settings, R.string.conf_exit_title) instanceof ConfigrationExitFragmentActivity);
		click(settings, "conf_exit_save_tab");
		click(settings, "conf_exit_clear_history");
		back();

		AppTestSupport.run(17);
		ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(App.getStrings(R.string.conf_exit_save_tab), options.getAdapter().getItem(3));
		assertTrue(options.isItemChecked(3));
		assertTrue(options.isItemChecked(6));
		assertFalse(options.isItemChecked(5));
	}

	@Test
	public void otherPageExportAndImportStartTheBackup() {
		ConfigrationFragmentActivity settings = openSettings();
		assertTrue(header(settings, R.string.conf_other_title) instanceof ConfigrationOtherFragmentActivity);
		click(settings, "setting_export");
		press(DialogInterface.BUTTON_POSITIVE);
		ListView parts = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(App.getStrings(R.string.conf_title), parts.getAdapter().getItem(0));

		click(settings, "setting_import");
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(files.isShowing());
		assertEquals("../", files.getListView().getAdapter().getItem(0));
	}
}
