/*
 * Tests the display commands: night mode and its dark panel, the night and brightness dialogs, the
 * theme list, the font-size setting, and the one-tap switches for page features. Each test starts
 * the browser, fires a numbered command through `run`, then checks three things: the stored
 * preference, the view or web setting it drives, and any toast or menu icon state.
 * `MainController` is a singleton, so every check reads the live state of the started activity.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.idle;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.nowTab;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.run;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.startBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;

/** Night mode, brightness, themes, font size and the quick switches (J82–J86). */
@RunWith(RobolectricTestRunner.class)
public class DisplaySwitchesTest {

	private static MainController main() {
		return MainController.getInstance();
	}

	/** The state the menu's icon for the command shows, read as the menu reads it. */
	private static int menuIconState(int id) {
		main().getActionToolbarManager().isChangeStatus(2, id);
		return main().getActionToolbarManager().getStatus(2, id);
	}

	// J82
	@Test
	public void nightModeCommandShowsAndHidesTheDarkPanel() {
		BrowserActivity activity = startBrowser();
		View panel = activity.findViewById(R.id.MainLayoutNightModePanel);

		run(16);
		assertTrue(App.getPreferenceBoolean("conf_other_nightmode", false));
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Once command 16 has turned night mode on, the menu reports icon state 2 for the same
		// command.
		assertEquals(2, menuIconState(16));

		run(16);
		assertFalse(App.getPreferenceBoolean("conf_other_nightmode", true));
		assertEquals(View.GONE, panel.getVisibility());
	}

	// J83
	@Test
	public void nightModeSettingsAndBrightnessDialogsStoreAndApplyTheirValues() {
		BrowserActivity activity = startBrowser();

		run(107);
		AlertDialog night = ShadowAlertDialog.getLatestAlertDialog();
		// The night-mode dialog and the brightness dialog share this layout, and the night-mode
		// dialog hides the checkbox.
		assertEquals(View.GONE, night.findViewById(R.id.NightmodeBrightnessDialogCheckBox).getVisibility());
		((SeekBar) night.findViewById(R.id.NightmodeBrightnessDialogSeekBar)).setProgress(80);
		// The seek bar's change alone writes the preference; no dialog button is pressed.
		assertEquals(80, App.getPreferenceInt("system_nightmode_background", 0));
		View panel = activity.findViewById(R.id.MainLayoutNightModePanel);
		// Progress 80 must give a panel colour with alpha 160 and RGB all zero, that is `160 <<
		// 24`.
		assertEquals(160 << 24, ((ColorDrawable) panel.getBackground()).getColor());
		// Night mode itself was never switched on, so cancelling the dialog leaves the panel
		// hidden.
		night.cancel();
		idle();
		assertEquals(View.GONE, panel.getVisibility());

		run(77);
		AlertDialog brightness = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox system = brightness.findViewById(R.id.NightmodeBrightnessDialogCheckBox);
		// The brightness dialog opens with the checkbox checked, and the stored
		// `conf_other_brightness` becomes false once it is unchecked.
		assertTrue(system.isChecked());
		system.setChecked(false);
		((SeekBar) brightness.findViewById(R.id.NightmodeBrightnessDialogSeekBar)).setProgress(40);
		assertFalse(App.getPreferenceBoolean("conf_other_brightness", true));
		assertEquals(40, App.getPreferenceInt("conf_other_brightness_value", 0));
		// Progress 40 out of 100 becomes a window brightness of 0.4.
		assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	// J84
	@Test
	public void themeListPickIsStoredAndApplied() {
		startBrowser();
		long before = ThemeManager.getSelectThemeInfo().getId();
		View toolbar = main().getUiManager().getActionToolbarView();
		int beforeColor = ((ColorDrawable) toolbar.getBackground()).getColor();

		run(63);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		assertTrue(list.getAdapter().getCount() > 1);
		// If the first list entry is already the current theme, the test picks entry 1 instead, so
		// the pick always differs from the current theme.
		int pick = ((ThemeInfo) list.getAdapter().getItem(0)).getId() == before ? 1 : 0;
		ThemeInfo theme = (ThemeInfo) list.getAdapter().getItem(pick);
		View row = list.getAdapter().getView(pick, null, list);
		assertEquals(theme.getName(), ((TextView) row.findViewById(R.id.DialogThemeItemNameTextView)).getText().toString());
		shadowOf(list).performItemClick(pick);
		idle();

		assertEquals(theme.getId(), App.getPreferenceLong("conf_theme_select_id", -1));
		assertEquals(theme.getId(), ThemeManager.getSelectThemeInfo().getId());
		assertNotEquals(before, theme.getId());
		// The new theme's bar colour must differ from the old one, or the check on the next line
		// could pass without any change being applied.
		assertNotEquals(beforeColor, theme.getActionbarBackground());
		assertEquals(theme.getActionbarBackground(), ((ColorDrawable) toolbar.getBackground()).getColor());
	}

	// J85
	@Test
	public void fontSizeSettingScalesTheBrowserText() {
		// The setting is stored as a string and must be in place before the activity starts; the
		// value "5" must give a font scale of 1.3.
		App.setPreferenceString("conf_ui_fontsize_general", "5");
		BrowserActivity activity = startBrowser();
		assertEquals(1.3f, activity.getResources().getConfiguration().fontScale, 0.001f);
	}

	// J86
	@Test
	public void quickSwitchesFlipTheirSettingToastAndIcon() {
		startBrowser();
		WebSettings web = nowTab().getWebView().getSettings();
		// JavaScript is on at start, so the first switch below is known to turn it off.
		assertTrue(web.getJavaScriptEnabled());

		run(44);
		assertFalse(App.getPreferenceBoolean("conf_privacy_javascript", true));
		assertEquals("JavaScript disabled", ShadowToast.getTextOfLatestToast());
		assertEquals(2, menuIconState(44));
		assertFalse(web.getJavaScriptEnabled());

		run(55);
		assertEquals("Images will not be loaded", ShadowToast.getTextOfLatestToast());
		assertTrue(web.getBlockNetworkImage());

		run(102);
		assertFalse(App.getPreferenceBoolean("conf_privacy_popupblock", true));
		assertEquals("Pop-ups allowed", ShadowToast.getTextOfLatestToast());
		assertTrue(web.getJavaScriptCanOpenWindowsAutomatically());

		// Each row holds the command id, the preference key, that key's value before the flip, and
		// the expected toast text.
		String[][] switches = {
				{ "48", "conf_general_privatemode", "false", "Private mode on" },
				{ "59", "conf_general_adblock", "true", "Ad blocking off" },
				{ "60", "conf_privacy_cookie", "true", "Cookies disabled" },
				{ "65", "conf_general_use_inlinepdf_hook", "false", "Inline PDFs will be downloaded" },
				{ "70", "conf_operation_flick_disable", "true", "Flick disabled" },
				{ "71", "conf_general_proxysetting_enable", "false", "Proxy on" },
				{ "79", "conf_use_download_support", "false", "Download support on" } };
		// Cookies are accepted at start; command 60 in the table must turn this off, as checked
		// after the loop.
		assertTrue(android.webkit.CookieManager.getInstance().acceptCookie());
		for (String[] s : switches) {
			boolean before = Boolean.parseBoolean(s[2]);
			run(Integer.parseInt(s[0]));
			// The pre-flip value is passed as the default, so a key that was never written reads
			// as unflipped and fails; the key name is the failure message.
			assertEquals(s[1], !before, App.getPreferenceBoolean(s[1], before));
			assertEquals(s[3], ShadowToast.getTextOfLatestToast());
			// A switch that started true expects icon state 2 after its flip, and one that started
			// false expects 1.
			assertEquals(s[1], before ? 2 : 1, menuIconState(Integer.parseInt(s[0])));
		}
		assertFalse(android.webkit.CookieManager.getInstance().acceptCookie());
	}

	// J86: fast-back mode and the volume-key mode are picked from a list
	@Test
	public void fastBackAndVolumeKeySwitchesStoreThePickedMode() {
		startBrowser();

		run(74);
		AlertDialog fastBack = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking list position 2 stores the int 2 and closes the dialog without any confirm
		// button.
		shadowOf(fastBack.getListView()).performItemClick(2);
		assertEquals(2, App.getPreferenceInt("conf_contents_fastbackmode", 0));
		assertFalse(fastBack.isShowing());

		run(34);
		AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
		// The volume-key mode list offers four choices.
		assertEquals(4, volume.getListView().getAdapter().getCount());
		shadowOf(volume.getListView()).performItemClick(1);
		assertEquals(1, App.getPreferenceInt("conf_operation_volume_key", 0));
	}
}
