/*
 * Robolectric tests of how the browser starts and how a URL first reaches a tab. start builds
 * BrowserActivity from a given intent and idles the main looper; loadedUrl reads what the current
 * tab's WebView was last asked to load. The cases cover a plain launch, which shows the speed-dial
 * home tab, and an address typed into the bar. They also cover a VIEW intent that WebURLActivity
 * passes on to BrowserActivity, and a pick returned from the history screen as a forward intent.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.ForwardManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.SpecialViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.History.HistoryActivity;
import jp.norletor.pigsty.HabitBrowser.Features.History.Model.HistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;

/** The start: the launcher activity, its home tab, and URLs that reach a tab from the bar, other apps and history. */
@RunWith(RobolectricTestRunner.class)
public class BrowserStartTest {

	/**
	 * setup runs create, start and resume. The idle afterwards lets work the activity posts to the
	 * main looper finish before the test looks.
	 */
	private static BrowserActivity start(Intent intent) {
		BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Runs main-looper tasks that fall due within the next second of Robolectric's clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * The shadow records the last loadUrl call, so this tells what the engine was asked to load,
	 * not whether a page finished.
	 */
	private static String loadedUrl() {
		TabClient tab = MainController.getInstance().getTabManager().getNowTab();
		return shadowOf(tab.getWebView()).getLastLoadedUrl();
	}

	@Test
	public void resumesWithHomeTabShowingSpeedDial() {
		// Robolectric must have built the manifest's App class as the application.
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		BrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));

		assertEquals(1, MainController.getInstance().getTabManager().getTabCount());
		// A fresh launch has exactly one tab, showing the speed dial loaded as "habit:home".
		assertTrue(SpecialViewManager.isSpeeddialView(MainController.getInstance().getTabManager().getNowTab()));
		assertEquals("habit:home", loadedUrl());
		assertTrue(activity.findViewById(R.id.MainLayoutSpeedDialPanel).isShown());
		assertTrue(activity.findViewById(R.id.SpeeddialLayoutGridView).isShown());
	}

	@Test
	public void enteredAddressIsLoadedByCurrentTab() {
		BrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
		EditText urlText = activity.findViewById(R.id.AddressbarSuggestLayoutTextView);

		urlText.setText("http://example.com/page");
		// IME_ACTION_GO runs the bar's editor-action handling just as the keyboard's Go key does.
		// The idle lets the load it posts happen.
		urlText.onEditorAction(EditorInfo.IME_ACTION_GO);
		idle();

		assertEquals("http://example.com/page", loadedUrl());
		// Once an ordinary page is loaded, the speed-dial panel is no longer shown.
		assertFalse(activity.findViewById(R.id.MainLayoutSpeedDialPanel).isShown());
	}

	@Test
	public void viewIntentFromAnotherAppOpensItsUrlInTab() {
		// WebURLActivity receives the VIEW intent and starts BrowserActivity. The test then
		// replays that started intent into a new BrowserActivity.
		Activity relay = Robolectric.buildActivity(WebURLActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news"))).setup().get();
		Intent forwarded = shadowOf(relay).getNextStartedActivity();
		assertNotNull(forwarded);
		assertEquals(BrowserActivity.class.getName(), forwarded.getComponent().getClassName());

		start(forwarded);

		assertEquals("https://example.org/news", loadedUrl());
	}

	@Test
	public void historyScreenResultOpensPickedPage() {
		HistoryInfo info = new HistoryInfo();
		info.setUrl("http://example.net/old");
		info.setTitle("old");
		info.setLastDate(System.currentTimeMillis());
		info.setAccessCount(1L);
		// The row goes in through the content provider, and parseId reads the new row's id from
		// the returned URI.
		long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(TableHistory.getUri(), TableHistory.createContentValues(info)));
		BrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));

		// Action id 22 opens HistoryActivity for a result, as the next assertion checks.
		MainController.getInstance().executeActionId(22, null);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(HistoryActivity.class.getName(), request.getComponent().getClassName());
		// The history screen's answer is a forward intent of type 1 carrying the row's id.
		// receiveResult hands it to the activity as if the screen had returned it.
		Intent result = ForwardManager.createForwardIntentData(1, "old", new long[] {id}, false);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		idle();

		// The id was resolved to the history row's URL, and that URL was loaded in the current
		// tab.
		assertEquals("http://example.net/old", loadedUrl());
	}
}
