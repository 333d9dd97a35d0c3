/*
 * Tests menus, the action toolbar, quick menus, drawn and simple gestures, flicks, hardware keys
 * and the window commands, all by driving a started `BrowserActivity` under Robolectric.
 * Preferences and table rows a test depends on are written before `startBrowser`, or are reloaded
 * after it. Commands are fired with `run(id)`. Touches are built from `event`, `line` and `stroke`
 * and dispatched straight to views, and any delayed work is drained with `idle`. Results are read
 * back from preferences, the next started activity, the tab count, view visibility and Robolectric
 * shadows of the toast, dialog, audio, power and vibrator services.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.idle;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.nowTab;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.run;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.startBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.Menu.MenuView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Quickmenu.QuickmenuView;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Model.ActionToolbarInfo;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Table.TableActionToolbar;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Download.DownloadActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Model.GestureInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Table.TableGesture;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Util.GestureManager;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Model.GestureSimpleInfo;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Table.TableGestureSimple;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Util.GestureSimpleManager;
import jp.norletor.pigsty.HabitBrowser.Features.History.HistoryActivity;
import jp.norletor.pigsty.HabitBrowser.Features.History.Model.HistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;
import jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Model.SearchHistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Table.TableSearchHistory;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.ActionInfo;

/** Menus, the action toolbar, quick menus, gestures, keys and the window commands (J68–J81). */
@RunWith(RobolectricTestRunner.class)
public class MenusGesturesTest {

	private static MainController main() {
		return MainController.getInstance();
	}

	private static int tabCount() {
		return main().getTabManager().getTabCount();
	}

	/**
	 * Pops the next started intent from the shadow's queue, so each call consumes one start; two
	 * calls in a row need two starts.
	 */
	private static String nextStarted(BrowserActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		// Returns the class name of the started component so it can be compared with an activity's
		// class name.
		return intent.getComponent().getClassName();
	}

	/**
	 * `down` is the gesture's start time and `at` is the time of this event; meta state is 0.
	 */
	private static MotionEvent event(long down, long at, int action, float x, float y) {
		return MotionEvent.obtain(down, at, action, x, y, 0);
	}

	/** A one-finger stroke through the points, sent to the view as the host dispatches touches. */
	private static void stroke(View view, float[][] pts, boolean lift) {
		// Events are spaced 10 ms apart from the current uptime. With `lift` false no UP is sent,
		// so a test can check interim UI such as gesture labels and then send its own UP.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, pts[0][0], pts[0][1]));
		for (int i = 1; i < pts.length; i++) {
			view.dispatchTouchEvent(event(t, t + i * 10, MotionEvent.ACTION_MOVE, pts[i][0], pts[i][1]));
		}
		if (lift) {
			float[] last = pts[pts.length - 1];
			view.dispatchTouchEvent(event(t, t + pts.length * 10, MotionEvent.ACTION_UP, last[0], last[1]));
		}
	}

	/**
	 * Returns n+1 evenly spaced points including both ends; for example, line(200, 20, 20, 20, 6)
	 * gives x values 200, 170, 140 and so on down to 20. With n of 0 the division yields NaN
	 * coordinates.
	 */
	private static float[][] line(float x0, float y0, float x1, float y1, int n) {
		float[][] pts = new float[n + 1][];
		for (int i = 0; i <= n; i++) {
			pts[i] = new float[] { x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n };
		}
		return pts;
	}

	/**
	 * Linear scan returning the first row whose `ActionInfo` has the id; throwing `AssertionError`
	 * makes the test fail with the missing id in its message.
	 */
	private static int indexOfAction(Adapter adapter, int id) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((ActionInfo) adapter.getItem(i)).getActionId() == id) return i;
		}
		throw new AssertionError("command " + id + " not listed");
	}

	/**
	 * Depth-first walk that includes the root view itself and adds every view whose id matches, in
	 * tree order.
	 */
	private static void collect(View v, int id, List<View> out) {
		if (v.getId() == id) out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
		}
	}

	// J68
	@Test
	public void menuCommandListsTheChosenCommandsAndRunsThePick() {
		// The comma-separated ids 22 and 24 choose the menu's entries; 22 lists first, shown as
		// "History".
		App.setPreferenceString("conf_menulist_checks", "22,24");
		BrowserActivity activity = startBrowser();

		run(20);
		MenuView menu = main().getUiManager().getMenuView();
		assertTrue(menu.isVisible);
		ListView list = activity.findViewById(R.id.MenuLayoutListView);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("History", ((TextView) row.findViewById(R.id.MenuLayoutItemNameTextView)).getText().toString());

		// Clicking the row closes the menu and starts `HistoryActivity`, the command behind the
		// first entry.
		row.performClick();
		idle();
		assertFalse(menu.isVisible);
		assertEquals(HistoryActivity.class.getName(), nextStarted(activity));
	}

	// J68: with no command chosen for the menu, the all-commands dialog opens in its place
	@Test
	public void menuCommandWithoutMenuItemsOpensTheAllCommandsList() {
		// An empty choice list makes command 20 fall back to the dialog titled "All menu".
		App.setPreferenceString("conf_menulist_checks", "");
		startBrowser();

		run(20);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("All menu", shadowOf(dialog).getTitle().toString());
	}

	// J69
	@Test
	public void allCommandsListAndIconGridRunThePickedCommand() {
		BrowserActivity activity = startBrowser();

		run(41);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// The row is looked up by command id rather than position, so a change in list order does
		// not break the test.
		int history = indexOfAction(list.getAdapter(), 22);
		View row = list.getAdapter().getView(history, null, list);
		assertEquals("History", ((TextView) row.findViewById(R.id.DialogAllMenuItemNameTextView)).getText().toString());
		shadowOf(list).performItemClick(history);
		idle();
		assertEquals(HistoryActivity.class.getName(), nextStarted(activity));

		run(99);
		Dialog panel = ShadowDialog.getLatestDialog();
		assertTrue(panel.isShowing());
		GridView grid = panel.findViewById(R.id.DialogAllMenuPanelGridView);
		int downloads = indexOfAction(grid.getAdapter(), 24);
		// The grid cell is clicked as a view rather than through the grid's item click; the panel
		// closes and then the download screen starts.
		grid.getAdapter().getView(downloads, null, grid).performClick();
		idle();
		assertFalse(panel.isShowing());
		assertEquals(DownloadActivity.class.getName(), nextStarted(activity));
	}

	// J70
	@Test
	public void actionToolbarItemRunsItsTapLongTapAndSwipeCommands() {
		// With this flag false and the single row inserted below, the started toolbar shows
		// exactly one item, as asserted after start.
		App.setPreferenceBoolean("system_actiontoolbarmanager_init", false);
		// Long-press vibration is on so the long tap below can be checked through the vibrator
		// shadow.
		App.setPreferenceBoolean("conf_toolbar_longpress_vibration", true);
		ActionToolbarInfo info = new ActionToolbarInfo();
		info.setTap(11);
		info.setLongTap(6);
		info.setSwipeLeft(22);
		info.setSort(1);
		TableActionToolbar.insert(info);
		BrowserActivity activity = startBrowser();

		List<View> panels = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), R.id.ActionToolbarLayoutItemNomalPanel, panels);
		assertEquals(1, panels.size());
		// The matched panel sits inside the item view that handles touches, so events go to its
		// parent.
		View item = (View) panels.get(0).getParent();

		// A DOWN and UP at one point counts as a tap and runs tap command 11, which starts
		// `BookmarkActivity`.
		stroke(item, new float[][] { { 20, 20 } }, true);
		idle();
		assertEquals(BookmarkActivity.class.getName(), nextStarted(activity));

		stroke(item, new float[][] { { 20, 20 } }, false);
		// Two idle passes with the finger still down let the long-press fire; the UP that follows
		// then runs long-tap command 6, which opens a second tab.
		idle(2);
		long t = SystemClock.uptimeMillis();
		item.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_UP, 20, 20));
		idle();
		assertEquals(2, tabCount());
		assertTrue(shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);

		// A stroke from x 200 to x 20 is a leftward swipe that selects command 22. Its name is
		// shown before the finger lifts, and the UP then runs the command and hides the label.
		stroke(item, line(200, 20, 20, 20, 6), false);
		idle();
		// The label used is the one at the opposite end from the action toolbar's position.
		TextView label = activity.findViewById(main().getConfigrationStatus().isActionToolbarShowTop
				? R.id.QuickmenuLayoutLabelBottom : R.id.QuickmenuLayoutLabelTop);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("History", label.getText().toString());
		t = SystemClock.uptimeMillis();
		item.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_UP, 20, 20));
		idle();
		assertEquals(HistoryActivity.class.getName(), nextStarted(activity));
		assertEquals(View.GONE, label.getVisibility());
	}

	// J70: command 27 turns the action toolbar off and on
	@Test
	public void actionToolbarCommandTogglesTheBar() {
		startBrowser();
		View bar = main().getUiManager().getActionToolbarView();
		assertTrue(bar.isShown());

		run(27);
		assertFalse(App.getPreferenceBoolean("conf_toolbar", true));
		assertFalse(bar.isShown());
		run(27);
		assertTrue(App.getPreferenceBoolean("conf_toolbar", false));
		assertTrue(bar.isShown());
	}

	// J71
	@Test
	public void quickMenuOpensByCommandAndRunsThePickedSlot() {
		// All eight left slots get command 6, so whichever slot the touch lands on opens a new
		// tab.
		for (int i = 0; i < 8; i++) App.setPreferenceInt("conf_quickmenu_left_" + i, 6);
		startBrowser();

		run(86);
		QuickmenuView quick = main().getUiManager().getQuickmenuView();
		// The radial view and its centre and ring width are private fields, read by reflection to
		// aim the touch.
		View radial = ReflectionHelpers.getField(quick, "leftRadialView");
		assertEquals(View.VISIBLE, radial.getVisibility());
		float cx = ReflectionHelpers.<Float>getField(radial, "centerX");
		float cy = ReflectionHelpers.<Float>getField(radial, "centerY");
		float ring = ReflectionHelpers.<Float>getField(radial, "STROKE_WIDTH");
		long t = SystemClock.uptimeMillis();
		// Offsetting the touch by one ring width to the right of the centre lands it on the ring
		// of slots rather than at the centre.
		quick.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, cx + ring, cy));
		quick.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_UP, cx + ring, cy));
		idle();

		// After a slot runs, the radial view becomes INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, radial.getVisibility());
		assertEquals(2, tabCount());
	}

	// J71: a swipe in from the left edge opens the left quick menu; lifting on a slot runs it
	@Test
	public void edgeSwipeOpensTheQuickMenu() {
		for (int i = 0; i < 8; i++) App.setPreferenceInt("conf_quickmenu_left_" + i, 6);
		startBrowser();
		QuickmenuView quick = main().getUiManager().getQuickmenuView();
		View radial = ReflectionHelpers.getField(quick, "leftRadialView");
		float y = quick.getHeight() / 2f;

		long t = SystemClock.uptimeMillis();
		// The touch starts at x 1, on the left edge, and moves inward to x 120; the menu must be
		// visible before any UP.
		quick.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, y));
		quick.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_MOVE, 40, y));
		quick.dispatchTouchEvent(event(t, t + 40, MotionEvent.ACTION_MOVE, 120, y));
		assertEquals(View.VISIBLE, radial.getVisibility());

		float cx = ReflectionHelpers.<Float>getField(radial, "centerX");
		float cy = ReflectionHelpers.<Float>getField(radial, "centerY");
		float ring = ReflectionHelpers.<Float>getField(radial, "STROKE_WIDTH");
		// The finger then slides to one ring width below the centre and lifts there, which runs
		// that slot's command.
		quick.dispatchTouchEvent(event(t, t + 60, MotionEvent.ACTION_MOVE, cx, cy + ring));
		quick.dispatchTouchEvent(event(t, t + 80, MotionEvent.ACTION_UP, cx, cy + ring));
		idle();
		assertEquals(View.INVISIBLE, radial.getVisibility());
		assertEquals(2, tabCount());
	}

	/**
	 * Builds a single-stroke gesture whose point timestamps are 10 ms apart.
	 */
	private static Gesture gesture(float[][] pts) {
		ArrayList<GesturePoint> list = new ArrayList<>();
		for (int i = 0; i < pts.length; i++) list.add(new GesturePoint(pts[i][0], pts[i][1], i * 10));
		Gesture g = new Gesture();
		g.addStroke(new GestureStroke(list));
		return g;
	}

	/** Stores a drawn gesture for a command, as the gesture editor saves it. */
	private static void storeGesture(float[][] pts, int action) throws InterruptedException {
		// Polls up to 200 times, 10 ms apart, until the gesture store answers without a
		// NullPointerException, which is taken as the library having loaded.
		for (int i = 0; i < 200; i++) {
			try {
				GestureManager.getGesture(0);
				break;
			} catch (NullPointerException loading) {
				Thread.sleep(10);
			}
		}
		GestureInfo info = new GestureInfo();
		info.setAction(action);
		info.setSort(TableGesture.getNewOrder());
		// The row is inserted first because its generated id becomes the name the gesture is
		// stored under.
		long id = TableGesture.insert(info);
		GestureManager.add(String.valueOf(id), gesture(pts));
		TableGesture.updateEnable(id, true);
		// Saving and then reloading makes the manager recognise the new gesture straight away.
		GestureManager.save();
		GestureManager.reload();
	}

	// J72
	@Test
	public void drawnGestureShowsItsNameAndRunsItsCommand() throws Exception {
		BrowserActivity activity = startBrowser();
		storeGesture(line(40, 200, 280, 200, 12), 6);

		// Command 85 brings up the gesture overlay that the strokes below are drawn on.
		run(85);
		GestureOverlayView overlay = activity.findViewById(R.id.MainLayoutGesturePanel);
		assertTrue(overlay.isEnabled());
		float[][] pts = line(40, 200, 280, 200, 12);
		// The drawn stroke matches the stored line exactly; with no UP sent, the overlay only
		// shows the command's name.
		stroke(overlay, pts, false);
		TextView label = activity.findViewById(R.id.GestureActionNameLabel);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("New tab", label.getText().toString());

		long t = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_UP, 280, 200));
		idle();
		assertEquals(2, tabCount());
	}

	// J73
	@Test
	public void simpleGestureOfDirectionStrokesRunsItsCommand() {
		App.setPreferenceBoolean("conf_gesture_simple_enable", true);
		BrowserActivity activity = startBrowser();
		GestureSimpleInfo info = new GestureSimpleInfo();
		info.setPointer(1);
		// The stroke below runs right and then down with one pointer, which must match this stored
		// direction string.
		info.setDirection("42");
		info.setAction(6);
		info.setSort(TableGestureSimple.getNewOrder());
		TableGestureSimple.updateEnable(TableGestureSimple.insert(info), true);
		GestureSimpleManager.reload();

		View web = nowTab().getWebView();
		float[][] pts = { { 20, 20 }, { 80, 20 }, { 140, 20 }, { 140, 80 }, { 140, 140 } };
		// The simple gesture is drawn on the page's web view itself, not on an overlay.
		stroke(web, pts, false);
		idle();
		TextView label = activity.findViewById(R.id.GestureActionNameLabel);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("New tab", label.getText().toString());
		long t = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_UP, 140, 140));
		idle();
		assertEquals(2, tabCount());
		// Lifting runs the command and hides the name label.
		assertEquals(View.GONE, label.getVisibility());
	}

	// J74
	@Test
	public void horizontalFlickOnThePageSwitchesTabs() {
		BrowserActivity activity = startBrowser();
		TabClient first = nowTab();
		run(6);
		TabClient second = nowTab();
		// Command 6 opened a second tab, so there are two tabs to flick between.
		assertTrue(first != second);

		// a right flick runs conf_operation_flick_right (7, previous tab)
		stroke(second.getWebView(), line(20, 100, 300, 100, 3), true);
		idle();
		assertTrue(first == nowTab());

		// a left flick runs conf_operation_flick_left (8, next tab)
		stroke(first.getWebView(), line(300, 100, 20, 100, 3), true);
		idle();
		assertTrue(second == nowTab());
	}

	// J75
	@Test
	public void hardwareKeysRunTheirCommands() {
		// The search key is mapped to command 22, and volume-key mode 2 is stored before start so
		// it is in force at once.
		App.setPreferenceInt("conf_operation_search_key", 22);
		App.setPreferenceInt("conf_operation_volume_key", 2);
		BrowserActivity activity = startBrowser();

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// A full MENU press and release opens the menu view.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		idle();
		assertTrue(main().getUiManager().getMenuView().isVisible);

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		idle();
		assertEquals(HistoryActivity.class.getName(), nextStarted(activity));

		TabClient first = nowTab();
		run(6);
		// In mode 2, volume up moves from the new tab back to the first one.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		idle();
		assertTrue(first == nowTab());
	}

	// J75: a long back press exits through the exit dialog
	@Test
	public void longBackPressOpensTheExitDialog() {
		BrowserActivity activity = startBrowser();
		long t = SystemClock.uptimeMillis();
		activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		// The second DOWN, 600 ms later, carries repeat count 1 and the long-press flag, which the
		// activity treats as a long back press.
		activity.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0,
				KeyEvent.FLAG_LONG_PRESS));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("Exit", shadowOf(dialog).getTitle().toString());
	}

	// J76
	@Test
	public void volumeCommandsRaiseAndLowerTheRinger() {
		BrowserActivity activity = startBrowser();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The ringer starts at 3, so one step up gives 4 and two steps down give 2.
		audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);

		run(103);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
		run(104);
		run(104);
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	// J77
	@Test
	public void fullscreenCommandHidesTheStatusBarAndStatusBarCommandShowsIt() {
		BrowserActivity activity = startBrowser();

		run(19);
		assertTrue(App.getPreferenceBoolean("conf_fullscreen", false));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		run(19);
		assertFalse(App.getPreferenceBoolean("conf_fullscreen", true));
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// J78, J79, J80
	@Test
	public void rotationLockKeepScreenOnAndBackToCallingApp() {
		BrowserActivity activity = startBrowser();

		// Command 78 toggles the stored rotation value between 1 and 0; at 1 the orientation is
		// locked to portrait.
		run(78);
		assertEquals(1, App.getPreferenceInt("conf_other_lotation", 0));
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals("Screen orientation locked", ShadowToast.getTextOfLatestToast());
		run(78);
		assertEquals(0, App.getPreferenceInt("conf_other_lotation", -1));
		assertEquals("Screen orientation unlocked", ShadowToast.getTextOfLatestToast());

		// Command 57 toggles the no-sleep preference and takes or releases a wake lock.
		run(57);
		assertTrue(App.getPreferenceBoolean("conf_general_no_sleep", false));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		run(57);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Command 36 moves the task to the back.
		run(36);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	// J77: the status-bar command leaves fullscreen, pulls the shade down, and fullscreen comes back after it
	@Test
	public void statusBarCommandShowsTheBarInFullscreen() throws Exception {
		App.setPreferenceBoolean("conf_fullscreen", true);
		BrowserActivity activity = startBrowser();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// Command 66 clears the fullscreen flag at once; the flag comes back only after the idle
		// passes and a new layout.
		run(66);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		idle(3);
		activity.findViewById(R.id.MainLayoutRootPanel).requestLayout(); // the shade goes up: the host lays the window out
		idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The manifest must request `EXPAND_STATUS_BAR` for pulling the shade down.
		assertTrue(java.util.Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(),
				android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions).contains("android.permission.EXPAND_STATUS_BAR"));
	}

	// J81
	@Test
	public void exitDialogOptionsAreStoredAndDone() {
		// One history row, one search history row and one cookie are seeded so the exit options
		// can be seen clearing them.
		HistoryInfo info = new HistoryInfo();
		info.setUrl("http://127.0.0.1/old");
		info.setTitle("old");
		info.setLastDate(System.currentTimeMillis());
		info.setAccessCount(1L);
		App.getInstance().getContentResolver().insert(TableHistory.getUri(), TableHistory.createContentValues(info));
		SearchHistoryInfo search = new SearchHistoryInfo();
		search.setKeyword("kittens");
		search.setDate(System.currentTimeMillis());
		App.getInstance().getContentResolver().insert(TableSearchHistory.getUri(), TableSearchHistory.createContentValues(search));
		BrowserActivity activity = startBrowser();
		CookieManager.getInstance().setCookie("http://127.0.0.1/", "a=b");

		run(17);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// The exit dialog lists 12 options; position 6 is "Clear history".
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("Clear history", list.getAdapter().getItem(6).toString());
		// Positions 1, 6, 7 and 8 are toggled before the positive button is pressed; the checks
		// below show the flags stored as a result.
		shadowOf(list).performItemClick(1);
		shadowOf(list).performItemClick(6);
		shadowOf(list).performItemClick(7);
		shadowOf(list).performItemClick(8);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(App.getPreferenceBoolean("conf_exit_moveback", false));
		assertTrue(App.getPreferenceBoolean("conf_exit_clear_history", false));
		assertFalse(App.getPreferenceBoolean("conf_exit_clear_cache", true));
		assertTrue(App.getPreferenceBoolean("conf_exit_dialog", false));
		Cursor rows = App.getInstance().getContentResolver().query(TableHistory.getUri(), null, null, null, null);
		assertEquals(0, rows.getCount());
		rows.close();
		rows = App.getInstance().getContentResolver().query(TableSearchHistory.getUri(), null, null, null, null);
		assertEquals(0, rows.getCount());
		rows.close();
		// Both history tables are empty and the cookie is gone, and the app moved to the back and
		// finished.
		assertEquals(null, CookieManager.getInstance().getCookie("http://127.0.0.1/"));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertTrue(activity.isFinishing());
	}

	// Rules: drawn-gesture recognition (a match, a near miss in the other direction), and a
	// touch with no stroke to recognise runs nothing
	@Test
	public void drawnGestureRecognitionRules() throws Exception {
		BrowserActivity activity = startBrowser();
		storeGesture(line(40, 200, 280, 200, 12), 6);

		// A shifted, slightly slanted copy of the stored line still maps to action 6, while the
		// same line drawn backwards maps to 0, meaning no match.
		assertEquals(6, GestureManager.getAction(gesture(line(50, 220, 270, 215, 12))));
		assertEquals(0, GestureManager.getAction(gesture(line(280, 200, 40, 200, 12))));

		run(85);
		GestureOverlayView overlay = activity.findViewById(R.id.MainLayoutGesturePanel);
		// A single-point touch gives no stroke to recognise, so no tab opens and no label is
		// shown.
		stroke(overlay, new float[][] { { 40, 200 } }, true);
		idle();
		assertEquals(1, tabCount());
		assertEquals(View.GONE, activity.findViewById(R.id.GestureActionNameLabel).getVisibility());
	}

	// Rules: a simple gesture needs the stored directions and pointer count; a near miss runs nothing
	@Test
	public void simpleGestureRecognitionRules() {
		GestureSimpleInfo stored = new GestureSimpleInfo();
		stored.setPointer(1);
		stored.setDirection("42");
		stored.setAction(6);
		App.setPreferenceBoolean("conf_gesture_simple_enable", true);
		startBrowser();
		TableGestureSimple.updateEnable(TableGestureSimple.insert(stored), true);
		GestureSimpleManager.reload();

		GestureSimpleInfo drawn = new GestureSimpleInfo();
		drawn.setPointer(1);
		drawn.setDirection("42");
		assertEquals(6, GestureSimpleManager.getGesture(drawn).getAction());
		drawn.setPointer(2);
		// Same directions with two pointers finds no stored gesture and returns null.
		assertEquals(null, GestureSimpleManager.getGesture(drawn));

		// This stroke goes right and then up, a near miss of the stored right-then-down one, so
		// nothing runs.
		stroke(nowTab().getWebView(), new float[][] { { 20, 20 }, { 80, 20 }, { 140, 20 }, { 140, 0 } }, true);
		idle();
		assertEquals(1, tabCount());
	}

	// Rules: a flick shorter than the threshold, or a slow one, runs nothing
	@Test
	public void flickThresholdRules() {
		startBrowser();
		TabClient first = nowTab();
		run(6);
		TabClient second = nowTab();

		// A 30-pixel flick is below the threshold and leaves the current tab unchanged.
		stroke(second.getWebView(), line(100, 100, 130, 100, 3), true);
		idle();
		assertTrue(second == nowTab());

		View web = second.getWebView();
		long t = SystemClock.uptimeMillis();
		// This flick covers 280 pixels but takes 420 ms, too slow to count.
		web.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 20, 100));
		web.dispatchTouchEvent(event(t, t + 200, MotionEvent.ACTION_MOVE, 200, 100));
		web.dispatchTouchEvent(event(t, t + 400, MotionEvent.ACTION_MOVE, 300, 100));
		web.dispatchTouchEvent(event(t, t + 420, MotionEvent.ACTION_UP, 300, 100));
		idle();
		assertTrue(second == nowTab());

		// Setting the right-flick command to 0 and reapplying the config status disables that
		// flick, so the same fast stroke that worked before now does nothing.
		App.setPreferenceInt("conf_operation_flick_right", 0);
		main().applyConfigrationStatus();
		stroke(web, line(20, 100, 300, 100, 3), true);
		idle();
		assertTrue(second == nowTab());
		assertTrue(first != nowTab());
	}

	// Rules: volume keys switch tabs per conf_operation_volume_key, but not while music plays
	@Test
	public void volumeKeyMappingWithAndWithoutMusic() {
		// This test stores the mode as a string, where `hardwareKeysRunTheirCommands` uses an int.
		App.setPreferenceString("conf_operation_volume_key", "2");
		BrowserActivity activity = startBrowser();
		TabClient first = nowTab();
		run(6);
		TabClient second = nowTab();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		// While music plays, the volume keys are left to the audio and do not switch tabs.
		shadowOf(audio).setIsMusicActive(true);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		idle();
		assertTrue(second == nowTab());

		shadowOf(audio).setIsMusicActive(false);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		idle();
		assertTrue(first == nowTab());
		// Volume down moves forward again, back to the second tab.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		idle();
		assertTrue(second == nowTab());
	}

	// Rules: in fullscreen a bar whose hide rule is set goes away, the others stay
	@Test
	public void fullscreenHidesTheBarsItsRulesName() {
		// With this rule set, fullscreen hides the action toolbar, while the address bar stays
		// shown.
		App.setPreferenceBoolean("conf_general_disable_fullscreen_toolbar", true);
		startBrowser();
		View toolbar = main().getUiManager().getActionToolbarView();
		View address = main().getUiManager().getAddressbarView();
		assertTrue(toolbar.isShown());

		run(19);
		assertFalse(toolbar.isShown());
		assertTrue(address.isShown());
	}

	// Rules: fullscreen is refused in portrait when conf_general_disable_fullscreen_vertical is set
	@Test
	public void fullscreenHideRules() {
		// The activity runs in portrait here, so the preference still turns on but the window flag
		// is not set.
		App.setPreferenceBoolean("conf_general_disable_fullscreen_vertical", true);
		BrowserActivity activity = startBrowser();

		run(19);
		assertTrue(App.getPreferenceBoolean("conf_fullscreen", false));
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
