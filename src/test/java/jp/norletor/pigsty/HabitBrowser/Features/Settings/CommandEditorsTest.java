/*
 * Drives the editors behind the command slots as a user would, walking a chain of activities and
 * dialogs. openSettingsPage runs command 18 and rebuilds the settings intent with a fragment extra
 * to open one page; the controller is kept in SETTINGS. follow starts whatever activity the
 * previous one asked for a result and records its request intent in REQUESTS. pickCommand clicks a
 * row in the command picker, and handBack delivers the child's result to its parent using that
 * recorded intent, so follow must run before handBack for the same activity. forgetStarts empties
 * Robolectric's record of started activities, so the next lookup sees only the start that follows.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.UrlSelectDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Model.ActionToolbarInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.GestureEditActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Table.TableGesture;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.GestureSimpleEditActivity;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Table.TableGestureSimple;
import jp.norletor.pigsty.HabitBrowser.Features.History.HistoryActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Model.IntentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Table.TableIntent;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ActionSelectDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ActionToolbarItemEditDialog;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Table.TableActionToolbar;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.actiontoolbar.ConfigrationToolbarFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.gesture.ConfigrationGestureFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.gestureSimple.ConfigrationGestureSimpleFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.quickmenu.ConfigrationQuickmenuFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The command slots' editors: the command picker, the action toolbar items, the quick menus and the gestures. */
@RunWith(RobolectricTestRunner.class)
public class CommandEditorsTest {

	/** Command 18 opens the settings; the page is opened as its header would open it. */
	static ConfigrationFragmentActivity openSettingsPage(BrowserActivity browser, Class<?> fragment) {
		// Command 18 opens the settings screen from the browser.
		AppTestSupport.run(18);
		Intent settings = shadowOf(browser).getNextStartedActivity();
		// The settings start can be recorded as a plain start or as a start for a result, so both
		// lists are checked.
		if (settings == null) {
			settings = shadowOf(browser).getNextStartedActivityForResult().intent;
		}
		assertEquals(ConfigrationFragmentActivity.class.getName(), settings.getComponent().getClassName());
		// EXTRA_SHOW_FRAGMENT makes the settings screen open straight onto the page for the given
		// fragment.
		settings.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		// SETTINGS is replaced on each call; tests leave the screen with SETTINGS.pause().stop().
		SETTINGS = Robolectric.buildActivity(ConfigrationFragmentActivity.class, settings).setup();
		AppTestSupport.idle();
		// Clears the starts recorded while the page opened, so a later follow or getNextStarted…
		// reads only the start a test causes.
		forgetStarts(SETTINGS.get());
		return SETTINGS.get();
	}

	/** Starts the activity that {@code from} started for a result, as the host does. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Reading the next start for a result also removes it from Robolectric's record.
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull(type.getSimpleName() + " was started", request);
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		T activity = AppTestSupport.startFrom(type, request.intent);
		// handBack looks this intent up by the child activity, so the result goes back under the
		// same request intent.
		REQUESTS.put(activity, request.intent);
		return activity;
	}

	/**
	 * Robolectric records every start in one list, and a plain start from a fragment (request code -1) in
	 * the for-result list too: the starts already handled are dropped before the next one is read.
	 */
	static void forgetStarts(Activity activity) {
		// Each call removes one recorded start; the empty loops run until both lists are empty.
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
		}
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
	}

	/** The settings screen that openSettingsPage opened; the user leaves it through its controller. */
	static ActivityController<ConfigrationFragmentActivity> SETTINGS;

	/**
	 * Maps each activity started through follow to the intent that started it, for handBack.
	 */
	private static final Map<Activity, Intent> REQUESTS = new HashMap<>();

	/** Clicks the row of {@code actionId} in the command picker that {@code from} opened. */
	static ActionSelectDialog pickCommand(Activity from, int actionId) {
		ActionSelectDialog select = follow(from, ActionSelectDialog.class);
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// A row's position equals the index of its id string in quickmenu_item_values, so looking
		// up String.valueOf(actionId) gives the row to click.
		String[] ids = App.getResourceArrayStringsValue(R.array.quickmenu_item_values);
		int position = Arrays.asList(ids).indexOf(String.valueOf(actionId));
		// The position is passed as both position and row id, with the adapter's own view for that
		// row.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppTestSupport.idle();
		return select;
	}

	/** Hands {@code from}'s result back to the activity that started it for a result. */
	static void handBack(Activity to, Activity from) {
		// The result code and data come from the child's shadow, as set when it finished.
		shadowOf(to).receiveResult(REQUESTS.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		AppTestSupport.idle();
	}

	@Test
	public void urlCommandPickedForASlotIsStoredOverTenThousandAndRuns() {
		BrowserActivity browser = AppTestSupport.startBrowser();
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationToolbarFragmentActivity.class);
		// Menu item 1 adds a toolbar item, which starts the item editor for a result.
		shadowOf(settings).clickMenuItem(1);
		ActionToolbarItemEditDialog edit = follow(settings, ActionToolbarItemEditDialog.class);
		AlertDialog editDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The tap panel opens the command picker for the item's tap command.
		editDialog.findViewById(R.id.DialogActionToolbarItemEditTapPanel).performClick();

		// Command 98 is the URL command, which leads on to the URL picker.
		ActionSelectDialog select = pickCommand(edit, 98);
		UrlSelectDialog urls = follow(select, UrlSelectDialog.class);
		// The row at position 2 leads to the URL input dialog, which is taken as the latest
		// dialog.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		// OK with no URL keeps the input open
		AppTestSupport.idle();
		// OK with an empty URL leaves the input dialog showing.
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertTrue(input.isShowing());
		((EditText) input.findViewById(R.id.DialogUrlInputLayoutUrlEditText)).setText("http://example.com/slot");
		((EditText) input.findViewById(R.id.DialogUrlInputLayoutTitleEditText)).setText("Slot page");
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		// Passing the URL picker's result back makes the command picker finish with the new
		// command id in its result.
		handBack(select, urls);
		int commandId = shadowOf(select).getResultIntent().getIntExtra(ActionSelectDialog.REQUEST_RESULT_ACTIONID, 0);
		// A URL command gets an id above 100000 and is stored as "HBURI:" followed by the URL.
		assertTrue(commandId > 100000);
		assertEquals("HBURI:http://example.com/slot", TableIntent.getActionIntentInfo(commandId).getIntent());

		// The picker's result goes to the item editor, and OK saves the new item as the last
		// toolbar row.
		handBack(edit, select);
		editDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		List<ActionToolbarInfo> rows = TableActionToolbar.selectAll();
		assertEquals(commandId, rows.get(rows.size() - 1).getTap());

		// Running the stored id loads its URL in the current tab.
		MainController.getInstance().executeActionId(commandId, null);
		AppTestSupport.idle();
		assertEquals("http://example.com/slot", AppTestSupport.loadedUrl());
	}

	@Test
	public void toolbarItemsReorderedAndDeletedInTheEditorShowSoOnTheToolbar() {
		ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class).setup();
		AppTestSupport.idle();
		List<ActionToolbarInfo> before = TableActionToolbar.selectAll();
		ConfigrationFragmentActivity settings = openSettingsPage(browser.get(), ConfigrationToolbarFragmentActivity.class);
		// The browser is paused and stopped as if the settings screen covered it; restart and
		// resume later rebuild its toolbar.
		browser.pause().stop();
		DragSortListView list = settings.findViewById(R.id.ListViewPanel);
		assertEquals(before.size(), list.getAdapter().getCount());

		// the list tells its adapter where a dragged row was dropped: the first row goes third
		((ResourceDragSortCursorAdapter) list.getAdapter()).drop(0, 2);
		AppTestSupport.idle();
		List<ActionToolbarInfo> moved = TableActionToolbar.getToolbarInfoList();
		assertEquals(before.get(0).getTap(), moved.get(2).getTap());
		assertEquals(before.get(1).getTap(), moved.get(0).getTap());

		// check the new first row, then Delete and confirm
		View row = list.getAdapter().getView(0, null, list);
		((CheckBox) row.findViewById(R.id.SettingsActionToolbarListViewItemDeleteCheckBox)).setChecked(true);
		// Menu item 2 deletes the checked rows after confirmation; here that is B, so C becomes
		// the first row.
		shadowOf(settings).clickMenuItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		List<ActionToolbarInfo> after = TableActionToolbar.getToolbarInfoList();
		assertEquals(before.size() - 1, after.size());
		assertEquals(before.get(2).getTap(), after.get(0).getTap());

		// After restart and resume the toolbar shows one child per stored row.
		browser.restart().resume();
		AppTestSupport.idle();
		ViewGroup toolbar = (ViewGroup) MainController.getInstance().getUiManager().getActionToolbarView().getChildAt(0);
		assertEquals(after.size(), toolbar.getChildCount());
	}

	@Test
	public void quickMenuSlotTakesThePickedCommandAndTheRingCountIsStored() {
		BrowserActivity browser = AppTestSupport.startBrowser();
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationQuickmenuFragmentActivity.class);
		// Opens the editor for the left quick menu.
		clickPreference(settings, "conf_quickmenu_left");

		Spinner count = settings.findViewById(R.id.QuickMenuCountSpinner);
		// Spinner position 2 stores the ring count "4" in conf_quickmenu_left_count.
		count.setSelection(2);
		AppTestSupport.idle();
		assertEquals("4", App.getPreferenceString("conf_quickmenu_left_count", ""));

		// a touch on the inner ring straight above the centre picks slot 0
		View pie = settings.findViewById(R.id.QuickMenuPiePanel);
		// The probe starts 5 px above the centre and moves up 5 px at a time, tapping until a
		// picker start is recorded or y reaches 0. peek leaves the start in place, so pickCommand
		// can still read it.
		float x = pie.getWidth() / 2f;
		for (float y = pie.getHeight() / 2f - 5; y > 0 && shadowOf(settings).peekNextStartedActivityForResult() == null; y -= 5) {
			pie.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			pie.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		}
		ActionSelectDialog select = pickCommand(settings, 22);
		// The picker was told to store its result under conf_quickmenu_left_0; handing it back
		// saves 22 there.
		assertEquals("conf_quickmenu_left_0", select.getIntent().getStringExtra(ActionSelectDialog.REQUEST_RESULT_KEY));
		handBack(settings, select);
		assertEquals(22, App.getPreferenceInt("conf_quickmenu_left_0", 0));
	}

	/** Clicks the preference with {@code key} on the page the settings screen shows. */
	static void clickPreference(ConfigrationFragmentActivity settings, String key) {
		// Takes the ListView of the visible PreferenceFragment; with several visible, the last in
		// the manager's order wins.
		ListView list = null;
		for (android.app.Fragment page : settings.getFragmentManager().getFragments()) {
			if (page instanceof PreferenceFragment && page.isVisible()) {
				list = page.getView().findViewById(android.R.id.list);
			}
		}
		// Rows that are not Preferences, or whose key differs, are skipped; when no row matches,
		// the test fails with the key.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppTestSupport.idle();
				return;
			}
		}
		fail("no preference " + key);
	}

	/** Draws an L: down the left side, then along the bottom, as one stroke over 0.6 s. */
	static void drawL(View view) {
		// The stroke keeps a 20 % margin on every side of the view.
		float left = view.getWidth() * 0.2f, top = view.getHeight() * 0.2f;
		float right = view.getWidth() * 0.8f, bottom = view.getHeight() * 0.8f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left, top, 0));
		// Moves 1–10 go down the left edge and 11–20 along the bottom, 30 ms apart. For example, i
		// = 5 is at mid-height on the left, and i = 15 is halfway across the bottom.
		for (int i = 1; i <= 20; i++) {
			float x = i <= 10 ? left : left + (right - left) * (i - 10) / 10f;
			float y = i <= 10 ? top + (bottom - top) * i / 10f : bottom;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The last move is at 600 ms and the lift at 630 ms, at the bottom-right corner.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 630, MotionEvent.ACTION_UP, right, bottom, 0));
		AppTestSupport.idle();
	}

	@Test
	public void drawnGestureSavedWithItsCommandRunsWhenDrawnOnTheBrowser() {
		App.setPreferenceBoolean("conf_gesture_enable", true);
		BrowserActivity browser = AppTestSupport.startBrowser();
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationGestureFragmentActivity.class);
		clickPreference(settings, "conf_gesture_list");
		// Menu item 1 starts the gesture editor as a plain start, so the intent is read from the
		// plain start list.
		shadowOf(settings).clickMenuItem(1);
		Intent editIntent = shadowOf(settings).getNextStartedActivity();
		GestureEditActivity edit = AppTestSupport.startFrom(GestureEditActivity.class, editIntent);

		drawL(edit.findViewById(R.id.GestureLayoutEditGestureView));
		edit.findViewById(R.id.GestureLayoutEditActionPanel).performClick();
		// Command 22 is picked for the gesture; on the browser it starts HistoryActivity for a
		// result.
		ActionSelectDialog select = pickCommand(edit, 22);
		handBack(edit, select);
		edit.findViewById(R.id.GestureLayoutEditSavePanel).performClick();
		AppTestSupport.idle();
		assertTrue(edit.isFinishing());
		// After saving, the editor finishes and exactly one gesture is stored.
		assertEquals(1, TableGesture.selectAll().size());

		SETTINGS.pause().stop();
		// Clears the settings start, so the next start read from the browser comes from the
		// gesture.
		forgetStarts(browser);
		drawL(browser.findViewById(R.id.MainLayoutGesturePanel));
		Intent history = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
	}

	@Test
	public void simpleGestureMadeOfArrowsRunsItsCommandWhenStrokedOnThePage() {
		App.setPreferenceBoolean("conf_gesture_simple_enable", true);
		BrowserActivity browser = AppTestSupport.startBrowser();
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationGestureSimpleFragmentActivity.class);
		clickPreference(settings, "conf_gesture_simple_list");
		shadowOf(settings).clickMenuItem(1);
		GestureSimpleEditActivity edit = AppTestSupport.startFrom(GestureSimpleEditActivity.class,
				shadowOf(settings).getNextStartedActivity());

		// The stored direction string has one digit per arrow taken: right then down gives "42".
		edit.findViewById(R.id.GestureLayoutEditRightImageView).performClick();
		edit.findViewById(R.id.GestureLayoutEditDownImageView).performClick();
		edit.findViewById(R.id.GestureLayoutEditDownImageView).performClick();
		edit.findViewById(R.id.GestureLayoutEditActionPanel).performClick();
		// Command 6 is picked for the arrows; stroked on the page, it opens a second tab.
		handBack(edit, pickCommand(edit, 6));
		edit.findViewById(R.id.GestureLayoutEditSavePanel).performClick();
		AppTestSupport.idle();
		// a direction never follows itself: the second down was not taken
		assertEquals("42", TableGestureSimple.selectAll().get(0).getDirection());

		SETTINGS.pause().stop();
		View page = AppTestSupport.nowTab().getWebView();
		long t = SystemClock.uptimeMillis();
		// The stroke goes 120 px right along y = 20 in 60 px steps, then 120 px down along x =
		// 140, matching right then down.
		float[][] points = {{20, 20}, {80, 20}, {140, 20}, {140, 80}, {140, 140}};
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		for (int i = 1; i < points.length; i++) {
			page.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, MotionEvent.ACTION_MOVE, points[i][0], points[i][1], 0));
		}
		// Moves come at 40, 80, 120 and 160 ms, and the lift at 240 ms.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 140, 140, 0));
		AppTestSupport.idle();
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
	}

	@Test
	public void storedCommandOverTenThousandShowsAsItsKindAndIsDroppedWhenReplaced() {
		BrowserActivity browser = AppTestSupport.startBrowser();
		IntentInfo app = new IntentInfo();
		// Kind 0 with a component intent is an app command; it is inserted over base 10000.
		app.setKind(0);
		app.setName("b");
		app.setIntent(new Intent(Intent.ACTION_VIEW).setClassName("org.example.other", "org.example.other.Main").toUri(0));
		int appId = (int) TableIntent.insert(app, 10000);
		IntentInfo url = new IntentInfo();
		// Kind 4 with an "HBURI:" intent is a URL command; it is inserted over base 100000.
		url.setKind(4);
		url.setName("a");
		url.setIntent("HBURI:http://example.com/a");
		int urlId = (int) TableIntent.insert(url, 100000);
		// an app picked first takes 10001; a URL then takes 100001, over its own base
		assertEquals(10001, appId);
		assertEquals(100001, urlId);

		ActionToolbarInfo row = TableActionToolbar.getToolbarInfoList().get(0);
		// The first toolbar row gets the URL command on tap and the app command on long tap.
		row.setTap(urlId);
		row.setLongTap(appId);
		TableActionToolbar.update(row);
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationToolbarFragmentActivity.class);
		DragSortListView list = settings.findViewById(R.id.ListViewPanel);
		// Clicking the first row's panel starts the item editor for that row.
		list.getAdapter().getView(0, null, list).findViewById(R.id.SettingsActionToolbarListViewItemPanel).performClick();
		ActionToolbarItemEditDialog edit = follow(settings, ActionToolbarItemEditDialog.class);
		AlertDialog editDialog = (AlertDialog) ShadowDialog.getLatestDialog();

		// the picker marks a URL command as "URL…" (98) and an app command as "app…" (54)
		String[] ids = App.getResourceArrayStringsValue(R.array.quickmenu_item_values);
		editDialog.findViewById(R.id.DialogActionToolbarItemEditLongTapPanel).performClick();
		follow(edit, ActionSelectDialog.class);
		// For the long tap, the picker checks the row whose value is "54".
		assertEquals(Arrays.asList(ids).indexOf("54"), ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		editDialog.findViewById(R.id.DialogActionToolbarItemEditTapPanel).performClick();
		// Command 3 replaces the URL command on tap.
		ActionSelectDialog select = pickCommand(edit, 3);
		// picking another command drops the stored URL behind the old id
		handBack(edit, select);
		// Handing back the new pick deletes the intent row of the replaced URL command.
		assertEquals(null, TableIntent.getActionIntentInfo(urlId));
		editDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals(3, TableActionToolbar.getToolbarInfoList().get(0).getTap());
	}
}
