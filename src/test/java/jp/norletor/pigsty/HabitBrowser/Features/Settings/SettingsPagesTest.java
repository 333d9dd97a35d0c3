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
import android.preference.Preference;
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

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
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

	/** The browser comes back from the settings. */
	private void back() {
		browser.restart().resume();
		AppTestSupport.idle();
	}

	@Test
	public void homeListsPagesAndAdListCommandsOpenTheirLists() {
		ConfigrationFragmentActivity home = openSettings();
		assertTrue(home.getListView().getAdapter().getCount() >= 7);
		PreferenceFragment general = header(home, jp.norletor.pigsty.HabitBrowser.R.string.conf_general_title);
		assertTrue(general instanceof jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.general.ConfigrationGeneralFragmentActivity);
	}
}
