/*
 * Starts the app as the launcher would and prints what it shows. It takes the package's launch
 * intent. If a `url` system property is set, it first runs the activity that resolves a VIEW
 * intent for that link and uses the intent that activity starts instead. The chosen activity is
 * driven to visible and the main looper is idled, so posted work runs before anything is read. It
 * then prints the shown view tree, the tab count and the current tab's last loaded URL, and draws
 * the window to a PNG.
 */
package jp.norletor.pigsty.HabitBrowser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;

/**
 * Starts the app the way the launcher does and prints what it shows. Not part of the suite; run it by name:
 * {@code mvn -B -ntp test -Dtest=LaunchExample [-Durl=https://example.com/]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

	@Test
	public void launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// An unset or empty property keeps the plain launcher start.
		String url = System.getProperty("url");
		if (url != null && !url.isEmpty()) {
			// as another app hands a link over: the VIEW filter's activity relays it to the launcher's
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(intent.getPackage());
			// The package was set just above, so resolution only considers this app's activities
			// that take a VIEW intent for the link.
			view.setComponent(view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
			System.out.println("relay: " + view);
			android.app.Activity relay = Robolectric.buildActivity(
					Class.forName(view.getComponent().getClassName()).asSubclass(android.app.Activity.class), view)
					.setup().get();
			// The relay's next started intent replaces the launcher intent, so the activity built
			// below is the one the relay started.
			intent = shadowOf(relay).getNextStartedActivity();
		}
		System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("intent: " + intent);
		// Driven step by step through create, start, resume and visible, so the window gets
		// attached and laid out before it is printed.
		android.app.Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent)
				.create().start().resume().visible().get();
		// The `idle` property gives the seconds of looper time to run; `Long.getLong` falls back
		// to 1 when it is unset or not a number.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("idle", 1)));
		jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.settle();	// the first tab's selection, posted after the first layout

		System.out.println("visible views:");
		print(activity.getWindow().getDecorView(), "  ");
		List<TabClient> tabs = MainController.getInstance().getTabManager().getTabList();
		TabClient tab = MainController.getInstance().getTabManager().getNowTab();
		System.out.println("tabs: " + tabs.size());
		System.out.println("current tab loaded: " + shadowOf(tab.getWebView()).getLastLoadedUrl());

		View root = activity.getWindow().getDecorView();
		// A window that was never laid out has zero width or height, and `createBitmap` rejects
		// zero sizes, so the picture is skipped then.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			File png = new File("target/launch.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen: " + png.getAbsolutePath());
		}
	}

	private static void print(View view, String indent) {
		// `isShown` is false when this view or any ancestor is hidden, so the whole hidden subtree
		// is left out of the listing.
		if (!view.isShown()) {
			return;
		}
		String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	/**
	 * An id with no resource entry makes the lookup throw, so its hex form is printed instead; for
	 * example, id 255 prints as `ff`.
	 */
	private static String idName(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Exception ex) {
			return Integer.toHexString(view.getId());
		}
	}
}
