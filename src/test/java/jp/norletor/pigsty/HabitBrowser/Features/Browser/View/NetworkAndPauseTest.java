/*
 * Robolectric tests of how the browser's WebViews follow the system. A connectivity broadcast
 * switches the current tab's preload flag when the preference is set to 1. The activity's pause,
 * stop, start and resume are passed on to the tabs' WebViews. The preference is set before the
 * browser starts, and each network change is sent as the platform's CONNECTIVITY_ACTION broadcast.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.View;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The network-state watcher and the pause and resume of the tabs' WebViews with the browser. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndPauseTest {

	/**
	 * Sets the shadow's active network to a connected one of the given type, then broadcasts
	 * CONNECTIVITY_ACTION so receivers read it again. idle delivers the broadcast.
	 */
	private static void connect(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.idle();
	}

	@Test
	public void preloadFollowsTheConnectionWhenSetToWifiOnly() {
		// Written before start so that the launch reads it.
		App.setPreferenceInt("conf_preload_web", 1);
		AppTestSupport.startBrowser();
		HabitWebView webView = AppTestSupport.nowTab().getWebView();

		connect(ConnectivityManager.TYPE_WIFI);
		assertTrue(webView.isPreload);
		connect(ConnectivityManager.TYPE_MOBILE);
		assertFalse(webView.isPreload);
	}

	@Test
	public void browserPauseAndResumePauseAndResumeTheTabsWebViews() {
		ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
		AppTestSupport.idle();
		HabitWebView webView = AppTestSupport.nowTab().getWebView();
		assertTrue(webView.isResumed);

		// Stopping must reach the WebView's onPause and clear the app's resumed flag; start and
		// resume set the flag again.
		controller.pause().stop();
		assertTrue(shadowOf(webView).wasOnPauseCalled());
		assertFalse(webView.isResumed);

		controller.start().resume();
		AppTestSupport.idle();
		assertTrue(webView.isResumed);
	}
}
