/*
 * Robolectric tests of the Privacy settings page. One test turns off location on the page and then
 * calls the web view's Chrome client prompt directly, checking that the page's request is denied.
 * The other test fills the search history, then checks that the clear row's dialog keeps the
 * history on cancel and empties it on OK. Both tests open the page from a running
 * `BrowserActivity` through `CommandEditorsTest.openSettingsPage`.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Table.TableSearchHistory;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.privacy.ConfigrationPrivacyFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The Privacy page: its switches reach the browser, its clear rows ask before they clear. */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsTest {

	@Test
	public void locationSwitchedOffDeniesAPagesLocationRequest() {
		ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		AppTestSupport.idle();
		ConfigrationFragmentActivity settings = CommandEditorsTest.openSettingsPage(browser.get(), ConfigrationPrivacyFragmentActivity.class);
		// The browser is stopped while the settings page is in front, so the later
		// `restart().resume()` takes it through the path that applies changed settings.
		browser.pause().stop();
		CommandEditorsTest.clickPreference(settings, "conf_privacy_geolocation");
		// The read defaults to true, so false here proves the click stored false rather than
		// leaving the key unset.
		assertFalse(App.getPreferenceBoolean("conf_privacy_geolocation", true));
		// The settings page, held by `CommandEditorsTest.SETTINGS`, is stopped before the browser
		// comes back so that only one activity is in front.
		CommandEditorsTest.SETTINGS.pause().stop();
		browser.restart().resume();
		AppTestSupport.idle();

		List<String> calls = new ArrayList<>();
		// The callback records the origin and the allow flag of each call, so the check below
		// demands exactly one answer, and that answer must deny.
		shadowOf(AppTestSupport.nowTab().getWebView()).getWebChromeClient().onGeolocationPermissionsShowPrompt(
				"https://example.com", (origin, allow, retain) -> calls.add(origin + " " + allow));
		assertEquals(List.of("https://example.com false"), calls);
	}

	@Test
	public void searchHistoryClearRowKeepsItOnCancelAndEmptiesItOnOk() {
		BrowserActivity browser = AppTestSupport.startBrowser();
		TableSearchHistory.insert("piglet");
		// The row count is polled until the inserted entry is visible, so both later checks start
		// from exactly one row.
		AppTestSupport.waitFor(() -> TableSearchHistory.select("", 10).size() == 1);
		ConfigrationFragmentActivity settings = CommandEditorsTest.openSettingsPage(browser, ConfigrationPrivacyFragmentActivity.class);

		CommandEditorsTest.clickPreference(settings, "conf_save_search_historyclear");
		// Cancel first: the single row must still be there afterwards.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestSupport.idle();
		assertEquals(1, TableSearchHistory.select("", 10).size());

		CommandEditorsTest.clickPreference(settings, "conf_save_search_historyclear");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The message check proves this dialog is the clear question and not some other dialog
		// before OK is pressed.
		assertEquals(App.getStrings(R.string.conf_save_search_historyclear_question), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals(0, TableSearchHistory.select("", 10).size());
	}
}
