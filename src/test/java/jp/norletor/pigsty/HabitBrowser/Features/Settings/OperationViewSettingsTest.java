/*
 * Robolectric tests that start the browser from the launcher, open one settings page, change a row
 * there through its own UI, then bring the browser back and check the change in the browser's
 * views. `open` builds and stops the browser so the settings page is in front. `back` restarts and
 * resumes that same controller, so each test must call `open` before `back`. `pick` drives list
 * rows whose choice opens a dialog, and `SettingsPagesTest.seek` drives seek-bar rows.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.View.FindPage.FindPageView;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.PageToolsTest;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.quickmenu.ConfigrationQuickmenuFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation.ConfigrationOperationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUIFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The rows of the Operation, UI and Quick menu pages that the app reads, changed there and seen in the browser. */
@RunWith(RobolectricTestRunner.class)
public class OperationViewSettingsTest {

	/**
	 * Set by `open` and reused by `back`; it is null until `open` runs.
	 */
	private ActivityController<BrowserActivity> browser;

	/** Starts the browser from the launcher and opens this page of the settings as its header does. */
	private ConfigrationFragmentActivity open(Class<?> page) {
		browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		AppTestSupport.idle();
		ConfigrationFragmentActivity settings = CommandEditorsTest.openSettingsPage(browser.get(), page);
		// The browser is paused and stopped as it would be behind the settings page; `restart()`
		// in `back` needs it in this stopped state.
		browser.pause().stop();
		return settings;
	}

	/** Leaves the settings: the browser comes back and applies them. */
	private void back() {
		browser.restart().resume();
		AppTestSupport.idle();
	}

	/** Clicks the list row {@code key}, picks entry {@code which} in its dialog and gives that entry's text. */
	private static String pick(ConfigrationFragmentActivity settings, String key, int which) {
		CommandEditorsTest.clickPreference(settings, key);
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The view is null and both position and id are `which`, so the dialog's item listener
		// sees the same index the assertion reads below.
		list.performItemClick(null, which, which);
		AppTestSupport.idle();
		// The label comes from the adapter at that same index, so callers can check that index 1,
		// for example, really is "Bottom".
		return String.valueOf(list.getAdapter().getItem(which));
	}

	@Test
	public void operationPageAutoScrollSpeedSetsTheStep() throws Exception {
		ConfigrationFragmentActivity settings = open(ConfigrationOperationFragmentActivity.class);
		// Progress 9 is set here, and the check below expects a 10 dp step, so the test expects
		// this seek value to give a step one higher.
		SettingsPagesTest.seek(settings, "conf_op_autoscroll_speed", 9);
		back();

		AppTestSupport.nowTab().loadUrl("http://127.0.0.1/long");
		AppTestSupport.idle();
		HabitWebView web = AppTestSupport.nowTab().getWebView();
		// The page is made tall so the web view has room to scroll and `getScrollY()` can leave 0.
		PageToolsTest.tallPage(web);
		MainController.getInstance().executeActionId(95, null);
		// After 50 ms of main-looper time, the web view must have moved by exactly the 10 dp step
		// set above.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(UIUtil.convertDpPx(10), web.getScrollY());
	}

	@Test
	public void uiPagePlacesTheFindBarAndTheFastScrollDialog() throws Exception {
		ConfigrationFragmentActivity settings = open(ConfigrationUIFragmentActivity.class);
		// Entries are picked by index; each returned label proves the index matches the value the
		// assertions below rely on.
		assertEquals("Bottom", pick(settings, "conf_findpage_location", 1));
		assertEquals("Right", pick(settings, "conf_view_fastscroll_vlocation", 2));
		assertEquals("Top", pick(settings, "conf_view_fastscroll_hlocation", 0));
		back();

		ViewGroup root = browser.get().findViewById(R.id.MainLayoutRootLinearPanel);
		// With the find bar set to the bottom, the find view is expected as child 1 of the root
		// panel rather than above the content.
		assertTrue(root.getChildAt(1) instanceof FindPageView);
		AppTestSupport.nowTab().loadUrl("http://127.0.0.1/long");
		AppTestSupport.run(97);
		// The "Right" and "Top" picks above must combine into this one gravity value on the
		// dialog's window.
		assertEquals(Gravity.RIGHT | Gravity.TOP, ShadowDialog.getLatestDialog().getWindow().getAttributes().gravity);
	}

	@Test
	public void quickMenuPageSetsTheEdgeLineWidth() {
		ConfigrationFragmentActivity settings = open(ConfigrationQuickmenuFragmentActivity.class);
		// As with auto scroll, progress 29 is expected to give 30 dp.
		SettingsPagesTest.seek(settings, "conf_quickmenu_line_width", 29);
		back();

		assertEquals(UIUtil.convertDpPx(30), browser.get().findViewById(R.id.QuickmenuLayoutLeftLine).getLayoutParams().width);
	}
}
