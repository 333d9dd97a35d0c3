/*
 * Changes one General, Content or Tab settings row as the user would and checks where the browser
 * uses it. Each test opens the page with CommandEditorsTest.openSettingsPage and clicks the row
 * with clickPreference. For rows that open a list, it picks the entry at index 1 with
 * SettingsPagesTest.pick. It then leaves settings through CommandEditorsTest.SETTINGS. Tests that
 * check WebView or view state build their own browser controller, so they can stop it while
 * settings show and restart and resume it afterwards, before checking.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings;

import static jp.norletor.pigsty.HabitBrowser.Features.Settings.CommandEditorsTest.clickPreference;
import static jp.norletor.pigsty.HabitBrowser.Features.Settings.CommandEditorsTest.openSettingsPage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.ConfigrationContentFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.general.ConfigrationGeneralFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.tab.ConfigrationTabFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The General, Content and Tab pages' rows for what the app reads (issue 20): each changed as the user does, seen where it is read. */
@RunWith(RobolectricTestRunner.class)
public class GeneralContentSettingsTest {

	@Test
	public void pdfServiceRowPicksTheConverterThatCommand91Asks() throws Exception {
		// the app's connections go through a proxy that is not there: the URL each one asks for is recorded
		final List<String> asked = Collections.synchronizedList(new ArrayList<>());
		// Kept so the finally block can restore the default selector for later tests.
		ProxySelector before = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				asked.add(uri.toString());
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			// Failed connections are ignored; only the recorded URI matters.
			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			BrowserActivity browser = AppTestSupport.startBrowser();
			ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationGeneralFragmentActivity.class);
			clickPreference(settings, "conf_general_download_pdf_type");
			SettingsPagesTest.pick(1);
			// Stops the settings screen so the browser is in front again.
			CommandEditorsTest.SETTINGS.pause().stop();

			String page = "http://example.com/doc?id=1";
			HabitWebView web = AppTestSupport.nowTab().getWebView();
			web.loadUrl(page);
			// The tab's WebViewClient callbacks are called by hand, so the tab takes the page as
			// loaded.
			shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
			shadowOf(web).getWebViewClient().onPageFinished(web, page);
			AppTestSupport.run(91);
			String pdfmyurl = "http://pdfmyurl.com/index.php?url=" + URLEncoder.encode(page, "UTF-8");
			// The list is synchronized because select can run off the test thread; waitFor polls
			// until the converter URL shows up.
			AppTestSupport.waitFor(() -> asked.contains(pdfmyurl));
		} finally {
			// Restores the saved selector even if the wait fails.
			ProxySelector.setDefault(before);
		}
	}

	@Test
	public void cacheRowSetToNoCacheLoadsTheTabWithoutTheCache() {
		ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		AppTestSupport.idle();
		// Before the change, the tab's WebView uses the default cache mode.
		assertEquals(WebSettings.LOAD_DEFAULT, AppTestSupport.nowTab().getWebView().getSettings().getCacheMode());
		ConfigrationFragmentActivity settings = openSettingsPage(browser.get(), ConfigrationContentFragmentActivity.class);
		browser.pause().stop();
		// Entry 1 of the cache row is the one checked here as LOAD_NO_CACHE after restart and
		// resume.
		clickPreference(settings, "conf_contents_cache_priority");
		SettingsPagesTest.pick(1);
		CommandEditorsTest.SETTINGS.pause().stop();
		browser.restart().resume();
		AppTestSupport.idle();
		assertEquals(WebSettings.LOAD_NO_CACHE, AppTestSupport.nowTab().getWebView().getSettings().getCacheMode());
	}

	@Test
	public void hardwareRenderingRowSwitchesThePagePanelsToSoftwareLayers() {
		ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		AppTestSupport.idle();
		// The same panel object is checked again after restart, so its layer type is changed in
		// place.
		View panel = browser.get().findViewById(R.id.MainLayoutBrowserBackgroundPanel);
		assertEquals(View.LAYER_TYPE_HARDWARE, panel.getLayerType());
		ConfigrationFragmentActivity settings = openSettingsPage(browser.get(), ConfigrationContentFragmentActivity.class);
		browser.pause().stop();
		// A single click on this checkbox row turns hardware rendering off.
		clickPreference(settings, "conf_content_hardwear_rendering");
		CommandEditorsTest.SETTINGS.pause().stop();
		browser.restart().resume();
		AppTestSupport.idle();
		assertEquals(View.LAYER_TYPE_SOFTWARE, panel.getLayerType());
	}

	@Test
	public void speedDialRowOpensTheSpeedDialInANewTab() {
		BrowserActivity browser = AppTestSupport.startBrowser();
		HabitWebView web = AppTestSupport.nowTab().getWebView();
		web.loadUrl("http://example.com/");
		// Calling onPageStarted makes the tab take example.com as its current page.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://example.com/", null);
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationTabFragmentActivity.class);
		clickPreference(settings, "conf_operation_newtab_speeddial");
		CommandEditorsTest.SETTINGS.pause().stop();
		// With the speed dial row toggled, command 47 opens a second tab.
		AppTestSupport.run(47);
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
	}
}
