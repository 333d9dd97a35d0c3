package jp.norletor.pigsty.HabitBrowser.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;

/** What every start test does: start the launcher activity, run its posted work, read the current tab. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Starts BrowserActivity from the launcher intent, as the host does. */
	public static BrowserActivity startBrowser() {
		return startBrowser(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public static BrowserActivity startBrowser(Intent intent) {
		BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		idle();
		settle();
		return activity;
	}

	/**
	 * The app's worker threads that wait for a layout (the first tab's selection among them) post their work
	 * when it is done: give them the time a device would and run what they post, so that it lands in this test
	 * (before the test types into the address bar, or before its tabs go).
	 */
	public static void settle() {
		for (int i = 0; i < 5; i++) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts the activity that {@code intent} names (one the app itself sent) and runs its posted work. */
	public static <T extends Activity> T startFrom(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	public static void idle() {
		idle(1);
	}

	public static void idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Runs the main looper, 200 ms at a time, while background work (loaders, pool threads) finishes. */
	public static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	public static TabClient nowTab() {
		return MainController.getInstance().getTabManager().getNowTab();
	}

	/** The URL that the current tab's WebView loaded last. */
	public static String loadedUrl() {
		return shadowOf(nowTab().getWebView()).getLastLoadedUrl();
	}

	/** Runs a command the way every menu, toolbar slot and gesture does. */
	public static void run(int actionId) {
		MainController.getInstance().executeActionId(actionId, null);
		idle();
	}
}
