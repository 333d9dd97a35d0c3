/*
 * Drives the browser's speed-dial grid under Robolectric. Each test seeds TableSpeedDial through
 * SpeedDialManager, starts BrowserActivity through AppTestSupport and waits for the grid to lay
 * out. It then taps, long-presses, drags or flicks the grid with MotionEvents built here, and
 * checks the started intents, the loaded URL and the stored rows. Picked gallery images reach the
 * editor and the settings page as document Uris whose file paths MediaStoreStandIn answers from
 * its static map, and CropImage then runs with RegionDecoderStandIn installed. The tile helpers
 * read the grid's child views, so they see only tiles that are laid out. In every test the "+"
 * tile is listed last, with an empty title.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.SpeedDial;

import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ApplicationSelectDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.CropImage.CropImage;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.ForwardManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.SpecialViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.History.HistoryActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.ArchiveActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.ConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view.ConfigrationUISpeedDialFragment;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Model.SpeedDialInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Table.TableSpeedDial;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Util.SpeedDialManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The speed dial (habit:home): opening, adding, editing and reordering tiles, its settings and flicks. */
@RunWith(RobolectricTestRunner.class)
public class SpeedDialTest {

	/**
	 * The gallery's side of a picked image: the media store answers a document's file path (the column App reads).
	 * Host stand-in, as the system media provider would answer.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Keyed by the bare numeric id that galleryImage stores, not by the "image:<id>" document
		 * id. Being static, it is shared by whatever provider instance setupContentProvider
		 * creates.
		 */
		static final Map<String, String> paths = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor carries exactly the requested columns, and each row gets one value, so a
			// single-column projection (the path column) is what this answers.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only the first selection argument is used as the key. With no arguments, or an id
			// never stored, the cursor comes back empty, so the caller finds no path.
			if (args != null && paths.containsKey(args[0])) {
				cursor.addRow(new Object[] {paths.get(args[0])});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri reports PNG, which matches the files galleryImage writes.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The picker flow only reads: insert returns null, and delete and update report zero
			// rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Host fix: Robolectric's region decoder fails on the null options a device accepts (CropImage passes null).
	 */
	@Implements(BitmapRegionDecoder.class)
	public static class RegionDecoderStandIn extends ShadowBitmapRegionDecoder {
		@Implementation
		@Override
		protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
			// Null is replaced by a fresh default Options before delegating, so the parent shadow
			// never sees null; non-null options pass through unchanged.
			return super.decodeRegion(rect, options == null ? new BitmapFactory.Options() : options);
		}
	}

	/** Puts a picture in the gallery and returns the document Uri a picker hands back for it. */
	static Uri galleryImage(int id, int width, int height) throws Exception {
		// One file per id in the cache directory; a repeated id overwrites the earlier picture.
		// The bitmap is blank ARGB_8888 at the requested size, and quality 100 has no effect on
		// lossless PNG.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + id + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return galleryImage(id, file);
	}

	/** Puts {@code file} in the gallery under {@code id} and returns the document Uri a picker hands back for it. */
	public static Uri galleryImage(int id, File file) {
		// Registers the provider under the authority "media" on every call. The path map is
		// static, so entries from earlier calls stay visible.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		MediaStoreStandIn.paths.put(String.valueOf(id), file.getAbsolutePath());
		// For example, id 42 yields document id "image:42" under the media documents authority,
		// while the map key is "42". The app's query must therefore pass the part after "image:"
		// as its first selection argument.
		return DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + id);
	}


	static SpeedDialArrayGridView grid(Activity browser) {
		// findViewById returns null when the speed dial is not in the browser's current view tree.
		return browser.findViewById(R.id.SpeeddialLayoutGridView);
	}

	/** Waits until the grid shows {@code count} tiles (the "+" tile included). */
	static SpeedDialArrayGridView tiles(Activity browser, int count) {
		SpeedDialArrayGridView grid = grid(browser);
		// All three must hold: an adapter is set, its item count matches, and the same number of
		// child views is laid out, because titles and tap read child views rather than the
		// adapter.
		waitFor(() -> grid.getAdapter() != null && grid.getCount() == count && grid.getChildCount() == count);
		return grid;
	}

	/** Waits until the grid shows these tile titles in this order. */
	static SpeedDialArrayGridView tiles(Activity browser, List<String> expected) {
		SpeedDialArrayGridView grid = grid(browser);
		try {
			waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == expected.size() && titles(grid).equals(expected));
		} catch (AssertionError e) {
			// When the wait times out, the comparison is redone as assertEquals, so the failure
			// shows the expected and actual titles instead of the wait's own error.
			assertEquals(expected, titles(grid));
		}
		return grid;
	}

	static List<String> titles(SpeedDialArrayGridView grid) {
		List<String> res = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Child index equals adapter position only while the first visible position is 0,
			// which holds as long as the whole grid fits on screen.
			res.add(((TextView) grid.getChildAt(i).findViewById(R.id.SpeeddialLayoutItemFaviconTitleTextView)).getText().toString());
		}
		return res;
	}

	static int position(SpeedDialArrayGridView grid, String title) {
		int index = titles(grid).indexOf(title);
		// Fails with the missing title in the message instead of handing back -1.
		assertTrue("no tile " + title, index >= 0);
		return index;
	}

	static void tap(SpeedDialArrayGridView grid, int position) {
		// Uses the AdapterView item-click path directly, bypassing touch handling, so edit mode
		// and long-press timing play no part here.
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		AppTestSupport.idle();
	}

	static List<String> storedUrls() {
		List<String> res = new ArrayList<>();
		// Rows come back in the table's list order, and the "+" tile has its own row with
		// ADDBUTTON_URL, as the assertions below show.
		for (SpeedDialInfo info : TableSpeedDial.selectList()) {
			res.add(info.getUrl());
		}
		return res;
	}

	@Test
	public void tapOpensTileInTabOrNewTabOrByPattern() {
		SpeedDialManager.insertItem("A", "http://127.0.0.1/a");
		SpeedDialManager.insertItem("History", "habit:historys");
		BrowserActivity browser = AppTestSupport.startBrowser();
		// Three tiles: the two inserted rows, then the "+" tile.
		SpeedDialArrayGridView grid = tiles(browser, 3);
		assertEquals(List.of("A", "History", ""), titles(grid));

		// An internal URL pattern opens its screen instead of loading.
		tap(grid, 1);
		// getNextStartedActivityForResult consumes the recorded start, so later checks see only
		// later starts.
		assertEquals(HistoryActivity.class.getName(), shadowOf(browser).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals("habit:home", AppTestSupport.loadedUrl());

		// With the new-tab preference on, tapping A opens a second tab and loads A there.
		App.setPreferenceBoolean("conf_operation_newtab_speeddialitem", true);
		tap(grid, 0);
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
		assertEquals("http://127.0.0.1/a", AppTestSupport.loadedUrl());

		// With it off, the first tab is selected again and the tap loads A in it, so the tab count
		// stays at 2.
		App.setPreferenceBoolean("conf_operation_newtab_speeddialitem", false);
		MainController.getInstance().getTabManager().selectTab(MainController.getInstance().getTabManager().getTabList().get(0));
		tap(grid, 0);
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
		assertEquals("http://127.0.0.1/a", AppTestSupport.loadedUrl());
	}

	/** A tile made for an app (the URL the "+" editor stores for a picked app) starts that app, as an app command does. */
	@Test
	public void appTileStartsThePickedApp() {
		// A launcher intent for another package. Serialized with toUri(0) behind the "intent:"
		// prefix, it becomes the stored tile URL.
		Intent app = new Intent(Intent.ACTION_MAIN).setClassName("com.example.notes", "com.example.notes.Main")
				.addCategory(Intent.CATEGORY_LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SpeedDialManager.insertItem("Notes", "intent:" + app.toUri(0));
		BrowserActivity browser = AppTestSupport.startBrowser();
		tap(tiles(browser, 2), 0);

		// The start is recorded on the application's shadow, not the activity's. The intent must
		// name the app's component without CATEGORY_BROWSABLE, and the tab must stay on
		// habit:home.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.example.notes/.Main", sent.getComponent().flattenToShortString());
		assertFalse(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("habit:home", AppTestSupport.loadedUrl());
	}

	@Test
	public void commandAddsCurrentPage() {
		BrowserActivity browser = AppTestSupport.startBrowser();
		tiles(browser, 1);
		HabitWebView webView = AppTestSupport.nowTab().getWebView();
		// The load and the title are fed in through the web view's own client callbacks, and the
		// stored title is later compared with what getPageTitle reports.
		AppTestSupport.nowTab().loadUrl("http://127.0.0.1/news");
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://127.0.0.1/news", null);
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "News");

		AppTestSupport.run(23);

		// After command 23, the page's row sits before the "+" row.
		assertEquals(List.of("http://127.0.0.1/news", TableSpeedDial.ADDBUTTON_URL), storedUrls());
		String title = webView.getPageTitle();
		assertEquals(title, TableSpeedDial.selectList().get(0).getTitle());
		// The grid shows the new tile only after command 47 brings the speed dial back.
		AppTestSupport.run(47);
		assertEquals(List.of(title, ""), titles(tiles(browser, 2)));
	}

	/** The "+" tile's editor: a history row, an app, a bookmark, an icon from the gallery cropped; then save. */
	@Test
	@Config(shadows = RegionDecoderStandIn.class)
	public void plusTileEditorPicksAndSavesTile() throws Exception {
		// Exactly one history row, so page 0 of the editor lists one item.
		jp.norletor.pigsty.HabitBrowser.Features.History.HistoryScreenTest.addRow("http://127.0.0.1/seen", "Seen", System.currentTimeMillis());
		BrowserActivity browser = AppTestSupport.startBrowser();
		// With only the "+" tile present, tapping position 0 starts the editor, which is then
		// created from that very intent.
		tap(tiles(browser, 1), 0);
		Intent editIntent = shadowOf(browser).getNextStartedActivity();
		assertEquals(SpeedDialEditActivity.class.getName(), editIntent.getComponent().getClassName());
		SpeedDialEditActivity edit = AppTestSupport.startFrom(SpeedDialEditActivity.class, editIntent);
		EditText title = edit.findViewById(R.id.SpeedDialLayoutEditTitleTextView);
		EditText url = edit.findViewById(R.id.SpeedDialLayoutEditUrlTextView);

		// Page 0 of the pager lists the history.
		waitFor(() -> pageList(edit) != null && pageList(edit).getChildCount() == 1);
		ListView history = pageList(edit);
		history.performItemClick(history.getChildAt(0), 0, history.getItemIdAtPosition(0));
		assertEquals("Seen", title.getText().toString());
		assertEquals("http://127.0.0.1/seen", url.getText().toString());

		// Page 1 lists the commands (habit: URLs).
		android.support.v4.view.ViewPager pager = edit.findViewById(R.id.SpeedDialLayoutEditViewPager);
		pager.setCurrentItem(1);
		waitFor(() -> commandList(pager) != null);
		ListView commands = commandList(pager);
		// Item 1 of the command list is the one that fills in habit:historys.
		commands.performItemClick(commands.getChildAt(1), 1, commands.getItemIdAtPosition(1));
		assertEquals("habit:historys", url.getText().toString());

		// Apps: ApplicationSelectDialog lists the launcher apps; the choice comes back as an intent: URL.
		edit.findViewById(R.id.SpeedDialLayoutEditAppImageView).performClick();
		ShadowActivity.IntentForResult appRequest = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(ApplicationSelectDialog.REQUEST_SELECT_APPLICATION, appRequest.requestCode);
		ApplicationSelectDialog apps = AppTestSupport.startFrom(ApplicationSelectDialog.class, appRequest.intent);
		// The first click picks a kind. The wait then checks that a second dialog, titled for
		// apps, has replaced the first before its list is read.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
				&& App.getStrings(R.string.dialog_runapp_kind_app_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// Row 0 of the app list is this application, so the resulting intent: URL names this
		// package as its component.
		assertEquals(App.getAppName(), ((TextView) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getView(0, null, null)
				.findViewById(R.id.DialogLayoutApplicationSelectApplicationListItemTextView)).getText().toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(apps.isFinishing());
		// Results are not passed between activities on their own here, so the dialog's result code
		// and intent are delivered to the editor by hand.
		shadowOf(edit).receiveResult(appRequest.intent, shadowOf(apps).getResultCode(), shadowOf(apps).getResultIntent());
		assertTrue(url.getText().toString(), url.getText().toString().startsWith("intent:#Intent;"));
		assertTrue(url.getText().toString(), url.getText().toString().contains("component=" + browser.getPackageName() + "/"));

		// Bookmarks: BookmarkActivity in choice mode; its answer names a bookmark folder.
		edit.findViewById(R.id.SpeedDialLayoutEditChoiceBookmarkImageView).performClick();
		ShadowActivity.IntentForResult bookmarkRequest = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(BookmarkActivity.class.getName(), bookmarkRequest.intent.getComponent().getClassName());
		assertEquals(3, bookmarkRequest.intent.getIntExtra("mode", 0));
		// The forward data names folder id 0, titled "Root". The editor turns it into title Root
		// and URL bookmarks:0.
		shadowOf(edit).receiveResult(bookmarkRequest.intent, Activity.RESULT_OK,
				ForwardManager.createForwardIntentData(0, "Root", new long[] {0}, false));
		assertEquals("Root", title.getText().toString());
		assertEquals("bookmarks:0", url.getText().toString());

		// The icon: gallery pick (3003), then CropImage (3004).
		edit.findViewById(R.id.SpeedDialLayoutEditIconImageView).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		assertEquals("image/*", pick.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
		// A 64x64 picture with id 42 comes back as the pick. The editor then starts CropImage, and
		// its save result is handed back the same way.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryImage(42, 64, 64)));
		ShadowActivity.IntentForResult cropRequest = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), cropRequest.intent.getComponent().getClassName());
		CropImage crop = AppTestSupport.startFrom(CropImage.class, cropRequest.intent);
		crop.findViewById(R.id.save).performClick();
		shadowOf(edit).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		// The title is overwritten after the bookmark pick, so the saved row keeps URL bookmarks:0
		// under the new title.
		title.setText("Folder");
		edit.findViewById(R.id.SpeedDialLayoutEditSavePanel).performClick();
		assertTrue(edit.isFinishing());
		// The new tile is row 0, ahead of the "+" row, and it has both its custom-icon flag and
		// its icon file.
		SpeedDialInfo saved = TableSpeedDial.selectList().get(0);
		assertEquals("Folder", saved.getTitle());
		assertEquals("bookmarks:0", saved.getUrl());
		assertTrue(saved.isCustomIcon());
		assertTrue(SpeedDialManager.existsCustomIcon(saved.getId()));
		assertEquals(List.of("Folder", ""), titles(tiles(browser, 2)));
	}

	/** The pager page whose list shows the commands. */
	static ListView commandList(android.support.v4.view.ViewPager pager) {
		// The page order among the pager's children is not fixed, so the page is found by its
		// content: a list with more than one row whose first row's URL starts with habit:. Null is
		// returned until such a page is laid out, and the caller's waitFor keeps retrying.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = pager.getChildAt(i).findViewById(R.id.SpeedDialLayoutEditListView);
			if (list != null && list.getChildCount() > 1
					&& ((TextView) list.getChildAt(0).findViewById(R.id.SpeedDialLayoutEditItemListItemUrlTextView)).getText().toString().startsWith("habit:")) {
				return list;
			}
		}
		return null;
	}

	static ListView pageList(SpeedDialEditActivity edit) {
		// findViewById returns the first match in the view tree; the test treats it as the history
		// list while the pager shows page 0.
		return edit.findViewById(R.id.SpeedDialLayoutEditListView);
	}

	@Test
	public void editModeDeletesReordersAndEditsTiles() {
		SpeedDialManager.insertItem("A", "http://127.0.0.1/a");
		SpeedDialManager.insertItem("B", "http://127.0.0.1/b");
		SpeedDialManager.insertItem("C", "http://127.0.0.1/c");
		BrowserActivity browser = AppTestSupport.startBrowser();
		// Four tiles: A, B, C and "+".
		SpeedDialArrayGridView grid = tiles(browser, 4);

		// A long press enters edit mode: every tile but "+" shows its delete button.
		longPress(grid, 0);
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.SpeeddialLayoutItemCloseImageView).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(3).findViewById(R.id.SpeeddialLayoutItemCloseImageView).getVisibility());

		// Deleting B takes its delete button and then the confirm dialog's positive button. Both
		// the grid and the stored rows drop it.
		grid.getChildAt(1).findViewById(R.id.SpeeddialLayoutItemCloseImageView).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		grid = tiles(browser, List.of("A", "C", ""));
		assertEquals(List.of("http://127.0.0.1/a", "http://127.0.0.1/c", TableSpeedDial.ADDBUTTON_URL), storedUrls());

		// Drag: a long press lifts tile C, the finger moves onto tile A and is lifted.
		drag(grid, 1, 0);
		grid = tiles(browser, List.of("C", "A", ""));
		assertEquals(List.of("http://127.0.0.1/c", "http://127.0.0.1/a", TableSpeedDial.ADDBUTTON_URL), storedUrls());

		// A tap in edit mode opens the tile in the editor.
		tap(grid, 1);
		Intent editIntent = shadowOf(browser).getNextStartedActivity();
		SpeedDialEditActivity edit = AppTestSupport.startFrom(SpeedDialEditActivity.class, editIntent);
		EditText title = edit.findViewById(R.id.SpeedDialLayoutEditTitleTextView);
		assertEquals("A", title.getText().toString());
		title.setText("Alpha");
		edit.findViewById(R.id.SpeedDialLayoutEditSavePanel).performClick();
		// The editor updates A in place at index 1 rather than adding a row, leaving C, Alpha and
		// "+".
		assertEquals("Alpha", TableSpeedDial.selectList().get(1).getTitle());
		assertEquals(3, TableSpeedDial.selectList().size());
	}

	/** Renaming a tile in the editor keeps the icon picked for it earlier. */
	@Test
	public void editingATileKeepsItsCustomIcon() {
		SpeedDialManager.insertItem("A", "http://127.0.0.1/a");
		SpeedDialInfo tile = TableSpeedDial.selectList().get(0);
		// The tile is flagged and its icon file is saved before the browser starts, matching a
		// tile whose icon was picked earlier.
		tile.setCustomIcon(true);
		TableSpeedDial.update(tile);
		SpeedDialManager.saveCustomIcon(tile.getId(), Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
		BrowserActivity browser = AppTestSupport.startBrowser();
		SpeedDialArrayGridView grid = tiles(browser, 2);
		// Edit mode makes the following tap open the editor on this tile instead of loading its
		// URL.
		longPress(grid, 0);
		tap(grid, 0);
		SpeedDialEditActivity edit = AppTestSupport.startFrom(SpeedDialEditActivity.class, shadowOf(browser).getNextStartedActivity());
		((EditText) edit.findViewById(R.id.SpeedDialLayoutEditTitleTextView)).setText("Alpha");
		edit.findViewById(R.id.SpeedDialLayoutEditSavePanel).performClick();
		// Read back by id, so the check does not depend on list position.
		SpeedDialInfo saved = TableSpeedDial.select(tile.getId());
		assertEquals("Alpha", saved.getTitle());
		assertTrue(saved.isCustomIcon());
		assertTrue(SpeedDialManager.existsCustomIcon(tile.getId()));
	}

	/** A finger held on a tile until the long press fires, then moved onto another tile and lifted. */
	static void drag(SpeedDialArrayGridView grid, int from, int to) {
		// Both views are captured before any event, so the coordinates are the ones from before
		// the grid rearranges.
		View lifted = grid.getChildAt(from);
		View target = grid.getChildAt(to);
		// Every event shares this down time, which makes the move and the lift part of one
		// gesture.
		long down = SystemClock.uptimeMillis();
		touch(grid, down, MotionEvent.ACTION_DOWN, lifted);
		// The pause after the down is where the long press is meant to fire, before the finger
		// moves.
		AppTestSupport.idle();
		touch(grid, down, MotionEvent.ACTION_MOVE, target);
		touch(grid, down, MotionEvent.ACTION_UP, target);
		AppTestSupport.idle();
	}

	/** A long press on a tile: down, held past the long-press time, up. */
	static void longPress(SpeedDialArrayGridView grid, int position) {
		long down = SystemClock.uptimeMillis();
		touch(grid, down, MotionEvent.ACTION_DOWN, grid.getChildAt(position));
		AppTestSupport.idle();
		touch(grid, down, MotionEvent.ACTION_UP, grid.getChildAt(position));
		AppTestSupport.idle();
	}

	/**
	 * Each event lands at the centre of the view's bounds in grid coordinates. For example, a tile
	 * at left 0, top 0, 100x120 gets (50, 60). The event time is now; the down time is the
	 * gesture's start.
	 */
	static void touch(SpeedDialArrayGridView grid, long down, int action, View at) {
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
				at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0));
	}

	@Test
	@Config(shadows = RegionDecoderStandIn.class)
	public void commandOpensSpeedDialWithItsSettingsApplied() throws Exception {
		SpeedDialManager.insertItem("A", "http://127.0.0.1/a");
		// Built through a controller instead of startBrowser, so the same activity can be paused,
		// stopped and later restarted around the settings screen.
		ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		BrowserActivity browser = controller.get();
		AppTestSupport.idle();
		HabitWebView webView = AppTestSupport.nowTab().getWebView();
		AppTestSupport.nowTab().loadUrl("http://127.0.0.1/page");
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://127.0.0.1/page", null);
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Page");
		// The browser is left stopped while the settings activity runs in front of it.
		controller.pause().stop();

		// Settings > UI > Speed dial, opened on its page as its header opens it.
		Intent settings = new Intent(browser, ConfigrationFragmentActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ConfigrationUISpeedDialFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		ConfigrationFragmentActivity conf = Robolectric.buildActivity(ConfigrationFragmentActivity.class, settings)
				.create().start().resume().get();
		AppTestSupport.idle();
		ConfigrationUISpeedDialFragment page = (ConfigrationUISpeedDialFragment) conf.getFragmentManager().getFragments().get(0);
		// The column count is read through the page's own SharedPreferences and starts at 2.
		assertEquals(2, page.getPreferenceManager().getSharedPreferences().getInt("conf_ui_speeddial_v_count", -1));
		// The seek bars' rows are the settings pages' own layout; their stored values are what they write.
		page.getPreferenceManager().getSharedPreferences().edit()
				.putInt("conf_ui_speeddial_v_count", 4).putInt("conf_ui_speeddial_textsize", 20).commit();
		// Clicking the checkbox preference turns it on, and App reads it back.
		page.findPreference("conf_speeddial_enable_background_image").performClick(page.getPreferenceScreen());
		assertTrue(App.getPreferenceBoolean("conf_speeddial_enable_background_image", false));
		android.preference.Preference background = page.findPreference("conf_speeddial_select_background_image");
		background.performClick(page.getPreferenceScreen());
		ShadowActivity.IntentForResult pick = shadowOf(conf).getNextStartedActivityForResult();
		// The background image goes through request 3001 for the pick and 3004 for the crop. Both
		// results are delivered to the settings activity by hand.
		assertEquals(3001, pick.requestCode);
		assertEquals("image/*", pick.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
		shadowOf(conf).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryImage(7, 120, 80)));
		ShadowActivity.IntentForResult cropRequest = shadowOf(conf).getNextStartedActivityForResult();
		assertEquals(3004, cropRequest.requestCode);
		CropImage crop = AppTestSupport.startFrom(CropImage.class, cropRequest.intent);
		crop.findViewById(R.id.save).performClick();
		shadowOf(conf).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		// The cropped image is stored as backgroundimage in the speeddialbackground directory, and
		// the preference row now shows an icon.
		assertTrue(new File(IOUtil.getDirectory("speeddialbackground"), "backgroundimage").exists());
		assertNotNull(background.getIcon());

		// Back in the browser, command 47 shows the speed dial with them.
		controller.restart().resume();
		AppTestSupport.idle();
		AppTestSupport.run(47);
		assertEquals("habit:home", AppTestSupport.loadedUrl());
		assertTrue(SpecialViewManager.isSpeeddialView(AppTestSupport.nowTab()));
		SpeedDialArrayGridView grid = tiles(browser, 2);
		// Four columns, from the stored count of 4.
		assertEquals(4, grid.getNumColumns());
		// Compared in sp: the pixel size divided by scaledDensity must come back as the stored 20,
		// within 0.01.
		assertEquals(20f, ((TextView) grid.getChildAt(0).findViewById(R.id.SpeeddialLayoutItemFaviconTitleTextView)).getTextSize()
				/ browser.getResources().getDisplayMetrics().scaledDensity, 0.01f);
		assertNotNull(grid.getBackground());
	}

	@Test
	public void horizontalFlickRunsConfiguredCommands() {
		// Left flick runs command 22 and right flick runs 76; the assertions tie these to
		// HistoryActivity and ArchiveActivity.
		App.setPreferenceInt("conf_operation_flick_left", 22);
		App.setPreferenceInt("conf_operation_flick_right", 76);
		BrowserActivity browser = AppTestSupport.startBrowser();
		SpeedDialArrayGridView grid = tiles(browser, 1);

		// From x 300 to 20 is a leftward flick.
		flick(grid, 300, 20);
		assertEquals(HistoryActivity.class.getName(), shadowOf(browser).getNextStartedActivityForResult().intent.getComponent().getClassName());
		flick(grid, 20, 300);
		assertEquals(ArchiveActivity.class.getName(), shadowOf(browser).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// A vertical move is no flick.
		flick(grid, 150, 150);
		// Null means no start was recorded after the vertical move.
		assertEquals(null, shadowOf(browser).getNextStartedActivityForResult());
	}

	/**
	 * Sends a down, four moves 10 ms apart, and an up at 50 ms. For example, 300 to 20 moves
	 * through x 244, 188, 132 and 76, then lifts at 20, all at y 100.
	 */
	static void flick(SpeedDialArrayGridView grid, float fromX, float toX) {
		long time = SystemClock.uptimeMillis();
		float y = 100;
		// Equal start and end x make the gesture vertical: y runs from 100 to 300 while x stays
		// fixed.
		float toY = fromX == toX ? 300 : y;
		grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 4; i++) {
			grid.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 5, y + (toY - y) * i / 5, 0));
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, toX, toY, 0));
		AppTestSupport.idle();
	}

	/** The order after a drag, both ways, with the "+" tile kept last; and a tile saved with an empty URL. */
	@Test
	public void dragOrderRulesAndEmptyUrlIsNotSaved() {
		for (String name : new String[] {"A", "B", "C", "D"}) {
			SpeedDialManager.insertItem(name, "http://127.0.0.1/" + name);
		}
		BrowserActivity browser = AppTestSupport.startBrowser();
		SpeedDialArrayGridView grid = tiles(browser, 5);
		// The long press turns on edit mode before the drags.
		longPress(grid, 0);

		// Dragging A (0) onto C (2) takes A out and puts it in C's place, shifting B and C up: B,
		// C, A, D.
		drag(grid, 0, 2);
		grid = tiles(browser, List.of("B", "C", "A", "D", ""));
		// Dragging D (3) onto B (0) moves it to the front and shifts the others down one place.
		drag(grid, 3, 0);
		grid = tiles(browser, List.of("D", "B", "C", "A", ""));
		// The "+" tile never moves.
		drag(grid, 4, 0);
		grid = tiles(browser, List.of("D", "B", "C", "A", ""));
		assertEquals(TableSpeedDial.ADDBUTTON_URL, storedUrls().get(4));

		// Back leaves edit mode; the "+" tile's editor refuses a tile without a URL.
		grid.notifyBackKey();
		tap(grid, 4);
		SpeedDialEditActivity edit = AppTestSupport.startFrom(SpeedDialEditActivity.class, shadowOf(browser).getNextStartedActivity());
		((EditText) edit.findViewById(R.id.SpeedDialLayoutEditTitleTextView)).setText("No URL");
		edit.findViewById(R.id.SpeedDialLayoutEditSavePanel).performClick();
		// The editor stays open and no row is added: four tiles plus "+".
		assertFalse(edit.isFinishing());
		assertEquals(5, TableSpeedDial.selectList().size());
	}
}
