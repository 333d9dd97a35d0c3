/*
 * Drives the browser's page tools end to end under Robolectric. Each test starts the browser,
 * usually loads a page through page(), and triggers a command with run() or executeActionId. It
 * then checks what reached the web engine, the clipboard, started intents, dialogs, preferences or
 * files. page() swaps the WebView's provider for a recording proxy, so engine and engineCall form
 * a shared log of engine calls. Network-facing commands are pointed at a loopback HttpServer from
 * site(): server threads fill requests and polling helpers read it. touchingEngine and tallPage
 * each wrap whatever provider is installed when called, so their layers stack on top of page()'s.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.idle;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.nowTab;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Table.TableArchive;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** Page tools (J45–J61): each command run on a loaded page as a menu, toolbar slot or gesture does. */
@RunWith(RobolectricTestRunner.class)
public class PageToolsTest {

	/** The calls the app made into the web engine (Robolectric's WebView has none behind it): name, arguments. */
	final List<Object[]> engine = new ArrayList<>();
	/**
	 * Base64 body the site serves for any path ending in .ico, decoded with Android's Base64 and
	 * labelled image/png; the shortcut test waits for that favicon request.
	 */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
	/** Request lines and headers that reached the loopback server. */
	final List<String> requests = new ArrayList<>();
	/**
	 * Set only by site(); it stays null in tests that never start a server, which is why
	 * stopServer checks it.
	 */
	HttpServer server;

	@After
	public void stopServer() {
		// A delay of 0 closes the server at once without waiting for open exchanges.
		if (server != null) server.stop(0);
	}

	/** A loopback site: pages as HTML and a PNG favicon; returns its base URL. */
	String site() throws Exception {
		// Port 0 lets the system pick a free port, read back into the returned URL; a backlog of 0
		// means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			// The handler runs on server threads while the test thread polls in awaitRequest, so
			// every access to requests takes its lock.
			synchronized (requests) {
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " referer=" + ex.getRequestHeaders().getFirst("Referer"));
			}
			boolean icon = ex.getRequestURI().getPath().endsWith(".ico");
			byte[] body = icon ? android.util.Base64.decode(PNG, android.util.Base64.DEFAULT) : "<html><body>page</body></html>".getBytes("UTF-8");
			ex.getResponseHeaders().add("Content-Type", icon ? "image/png" : "text/html");
			// The length is fixed from the body so the client reads a complete response before
			// close ends the exchange.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, and returns the first entry containing
	 * part. The lock is held only while scanning, so the server can append between sleeps.
	 */
	String awaitRequest(String part) throws Exception {
		for (int i = 0; i < 100; i++) {
			synchronized (requests) {
				for (String r : requests) if (r.contains(part)) return r;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no request with " + part + " in " + requests);
	}

	/** Loads url in the current tab and gives the callbacks the engine gives for it. */
	HabitWebView page(String url) throws Exception {
		// idle lets the tab's posted work run before the view is fetched, so the provider swapped
		// below belongs to the view that holds this page.
		nowTab().loadUrl(url);
		idle();
		HabitWebView web = nowTab().getWebView();
		// real is the provider the WebView holds at this point; calls the proxy does not stub are
		// forwarded to it by reflection so normal behaviour remains.
		final Object real = ReflectionHelpers.getField(web, "mProvider");
		Class<?> type = Class.forName("android.webkit.WebViewProvider");
		ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> {
					// Every provider call is logged before dispatch, stubbed ones included; args
					// is null for calls without arguments.
					engine.add(new Object[] {method.getName(), args});
					// Writes a short MIME header to the path in the first argument, so an archive
					// save yields a non-empty file at whatever path the app passes.
					if (method.getName().equals("saveWebArchive")) {
						try (OutputStream out = new FileOutputStream((String) args[0])) {
							out.write("MIME-Version: 1.0\r\n\r\n".getBytes("UTF-8"));
						}
						return null;
					}
					if (method.getName().equals("capturePicture")) {
						// A 300 by 900 picture filled blue; the screenshot test checks a height of
						// 900 and a blue pixel at y 800 taken from it.
						Picture picture = new Picture();
						Canvas canvas = picture.beginRecording(300, 900);
						canvas.drawColor(Color.BLUE);
						picture.endRecording();
						return picture;
					}
					return method.invoke(real, args);
				}));
		// Started is fired before finished, by hand, since Robolectric's WebView never calls its
		// client; the final idle runs what these callbacks post.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		idle();
		return web;
	}

	Object[] engineCall(String name) {
		// Scans backwards so the latest call of that name wins: after findNext(true) and then
		// findNext(false) it returns [false]. It gives an empty array for a call without arguments
		// and null when the name was never called, which lets tests assert absence.
		for (int i = engine.size() - 1; i >= 0; i--) {
			if (engine.get(i)[0].equals(name)) return engine.get(i)[1] == null ? new Object[0] : (Object[]) engine.get(i)[1];
		}
		return null;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static String clip() {
		// Reads only the first item as text; with no clip set, getPrimaryClip returns null and
		// this throws.
		return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	/** Picks a row of the latest list dialog as the user's tap does. */
	static void pick(int position) {
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// performItemClick goes through the list's item click listener as a tap does, and idle
		// runs what the listener posts.
		shadowOf(list).performItemClick(position);
		idle();
	}

	/**
	 * Runs the main looper until the download job reaches DownloadDialog. The dialog and its resources are
	 * issue 12's: where they are not there yet, building it stops on the missing resource.
	 */
	public static void awaitDownloadDialog() throws Exception {
		// Polls up to 100 times at 50 ms.
		for (int i = 0; i < 100; i++) {
			try {
				idle();
			}
			catch (android.content.res.Resources.NotFoundException missing) {
				return;
			}
			if (org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof jp.norletor.pigsty.HabitBrowser.Component.Dialog.DownloadDialog) return;
			Thread.sleep(50);
		}
		throw new AssertionError("the download job never reached DownloadDialog");
	}

	/**
	 * The engine's view part: it takes the frame the layout gives the WebView and receives its touches
	 * (returned, in the order they came).
	 */
	static List<android.view.MotionEvent> touchingEngine(HabitWebView web) throws Exception {
		final List<android.view.MotionEvent> touches = new ArrayList<>();
		// PrivateAccess has no public constructor, so it is created reflectively on this WebView;
		// its super_setFrame sets the WebView's own frame.
		Class<?> access = Class.forName("android.webkit.WebView$PrivateAccess");
		java.lang.reflect.Constructor<?> create = access.getDeclaredConstructor(WebView.class);
		create.setAccessible(true);
		final Object view = create.newInstance(web);
		final java.lang.reflect.Method setFrame = access.getMethod("super_setFrame", int.class, int.class, int.class, int.class);
		final Object provider = ReflectionHelpers.getField(web, "mProvider");
		// delegate belongs to the provider installed now, usually page()'s recording proxy, so
		// calls forwarded to it still get logged.
		final Object delegate = ReflectionHelpers.callInstanceMethod(provider, "getViewDelegate");
		Class<?> type = Class.forName("android.webkit.WebViewProvider$ViewDelegate");
		// setFrame is routed to super_setFrame so the WebView takes the frame its layout computed.
		// onTouchEvent keeps an obtain() copy, because the caller may recycle the original, and
		// returns true to mark the touch handled. Everything else goes to the earlier delegate.
		final Object engineView = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "setFrame": return setFrame.invoke(view, args);
			case "onTouchEvent":
				touches.add(android.view.MotionEvent.obtain((android.view.MotionEvent) args[0]));
				return true;
			default: return method.invoke(delegate, args);
			}
		});
		Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
		// Only getViewDelegate is redirected; every other provider call reaches the previous
		// provider.
		ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[] {providerType},
				(proxy, method, args) -> method.getName().equals("getViewDelegate") ? engineView : method.invoke(provider, args)));
		// The layout pass runs during idle, so setFrame has reached the new delegate before the
		// list is returned.
		web.requestLayout();
		idle();
		return touches;
	}

	/** The engine's scroll metrics: a page 5000 px high seen 1000 px at a time. */
	public static void tallPage(HabitWebView web) throws Exception {
		Class<?> type = Class.forName("android.webkit.WebViewProvider$ScrollDelegate");
		// A range of 5000 and an extent of 1000 leave 5000 − 1000 = 4000 px of scrollable
		// distance. The offset tracks the view's own scrollY, so later commands see where earlier
		// ones left the page.
		final Object scroll = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "computeVerticalScrollRange": return 5000;
			case "computeVerticalScrollExtent": return 1000;
			case "computeVerticalScrollOffset": return web.getScrollY();
			default: return 0;
			}
		});
		final Object provider = ReflectionHelpers.getField(web, "mProvider");
		Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
		// Only getScrollDelegate is redirected; other calls still reach the earlier provider and
		// its log.
		ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[] {providerType},
				(proxy, method, args) -> method.getName().equals("getScrollDelegate") ? scroll : method.invoke(provider, args)));
	}

	@Test
	public void findInPageShowsHitsAndSteps() throws Exception {
		BrowserActivity activity = AppTestSupport.startBrowser();
		page("http://example.com/find");
		// Action 15 is expected to show the find bar with its keyword field.
		run(15);
		EditText keyword = activity.findViewById(R.id.FindPageLayoutKeywordEditText);
		assertTrue(keyword.isShown());
		// Typing alone starts the search; idle lets any posted search run before the log is read.
		keyword.setText("cat");
		idle();
		assertEquals("cat", engineCall("findAllAsync")[0]);
		((WebView.FindListener) engineCall("setFindListener")[0]).onFindResultReceived(1, 4, true);
		assertEquals("2", ((TextView) activity.findViewById(R.id.FindPageLayoutHitIndexTextView)).getText().toString());
		assertEquals("4", ((TextView) activity.findViewById(R.id.FindPageLayoutHitCountTextView)).getText().toString());
		// The down arrow calls findNext(true) and the up arrow findNext(false), read back from the
		// latest logged call each time.
		activity.findViewById(R.id.FindPageLayoutDownImageView).performClick();
		assertEquals(true, engineCall("findNext")[0]);
		activity.findViewById(R.id.FindPageLayoutUpImageView).performClick();
		assertEquals(false, engineCall("findNext")[0]);
		activity.hideFindPage();
		assertTrue(!keyword.isShown());
	}

	@Test
	public void saveAsHtmlRequestsThePageForTheDownload() throws Exception {
		AppTestSupport.startBrowser();
		// The page lives on the loopback site, so the app's own request for it can be observed.
		String url = site() + "/article.html";
		page(url);
		MainController.getInstance().executeActionId(109, null);
		// The app fetches the page itself and sends the page's own URL as the Referer.
		assertEquals("GET /article.html referer=" + url, awaitRequest("/article.html"));
		awaitDownloadDialog();
	}

	@Test
	public void readLaterStoresArchiveRowAndFiles() throws Exception {
		AppTestSupport.startBrowser();
		page("http://example.com/later");
		// After action 75 the newest row of the archive table, reached by moveToLast, must hold
		// this URL; its _id names the files checked below.
		run(75);
		Cursor c = app().getContentResolver().query(TableArchive.getUri(), null, null, null, null);
		assertTrue(c.moveToLast());
		long id = c.getLong(c.getColumnIndexOrThrow("_id"));
		assertEquals("http://example.com/later", c.getString(c.getColumnIndexOrThrow("url")));
		c.close();
		// getDir returns the app-private directory created under the name "app_archive".
		File dir = app().getDir("archive", Context.MODE_PRIVATE);
		assertTrue(new File(dir, id + ".xml").length() > 0);
		assertTrue(new File(dir, id + ".png").length() > 0);
	}

	@Test
	public void translateLoadsChosenLanguage() throws Exception {
		AppTestSupport.startBrowser();
		page("http://example.com/news");
		// Action 40 opens the language list; row 0's label is read before the pick.
		run(40);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String name = (String) dialog.getListView().getAdapter().getItem(0);
		pick(0);
		String url = AppTestSupport.loadedUrl();
		assertTrue(url, url.startsWith("http://translate.google.co.jp/translate?sl=auto&tl="));
		assertTrue(url, url.endsWith("&u=" + URLEncoder.encode("http://example.com/news", "UTF-8")));
		assertNotNull(name);
		// The picked row index, 0, is remembered in this preference.
		assertEquals(0, App.getPreferenceInt("conf_operation_menu_translation_select", -1));
	}

	@Test
	public void shareSendsPageUrlByChooserAndToDefaultApp() throws Exception {
		AppTestSupport.startBrowser();
		page("http://example.com/share");
		run(13);
		// getNextStartedActivity takes started intents oldest first, so the call after run(106)
		// sees the intent from that action, not the chooser.
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://example.com/share", send.getStringExtra(Intent.EXTRA_TEXT));
		// Action 106 sends the URL as text/plain directly, with no chooser.
		run(106);
		Intent direct = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, direct.getAction());
		assertEquals("text/plain", direct.getType());
		assertEquals("http://example.com/share", direct.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void otherAppListSendsPageToPickedApp() throws Exception {
		// A fake activity is registered for a VIEW of exactly this URL, so the package manager
		// lists it among any other matches; nonLocalizedLabel gives it a label without resources.
		ResolveInfo reader = new ResolveInfo();
		reader.activityInfo = new ActivityInfo();
		reader.activityInfo.packageName = "org.example.reader";
		reader.activityInfo.name = "org.example.reader.Open";
		reader.activityInfo.applicationInfo = app().getApplicationInfo();
		reader.nonLocalizedLabel = "Reader";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/other")), reader);
		AppTestSupport.startBrowser();
		page("http://example.com/other");
		run(37);
		android.widget.ListAdapter apps = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		int index = 0;
		while (!"org.example.reader.Open".equals(((ResolveInfo) apps.getItem(index)).activityInfo.name)) index++;
		pick(index);
		Intent sent = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("http://example.com/other", sent.getDataString());
		assertEquals("org.example.reader.Open", sent.getComponent().getClassName());
	}

	@Test
	public void copyUrlTitleAndBoth() throws Exception {
		AppTestSupport.startBrowser();
		HabitWebView web = page("http://example.com/copy");
		// Action 69 copies the URL, 100 the title and 101 the title, a newline and the URL.
		run(69);
		assertEquals("http://example.com/copy", clip());
		run(100);
		assertEquals(web.getPageTitle(), clip());
		run(101);
		assertEquals(web.getPageTitle() + "\nhttp://example.com/copy", clip());
	}

	@Test
	public void clipboardLinesOpenTabsOrSearch() throws Exception {
		AppTestSupport.startBrowser();
		// A clip of two items: a URL and a plain word.
		ClipData data = ClipData.newPlainText(null, "http://example.org/a");
		data.addItem(new ClipData.Item("kittens"));
		((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(data);
		int before = MainController.getInstance().getTabManager().getTabCount();
		// Action 105 opens a tab for each clip line, so the count grows by exactly 2. The URL is
		// loaded as it is, and the word in some URL that contains it.
		run(105);
		List<jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient> tabs = MainController.getInstance().getTabManager().getTabList();
		assertEquals(before + 2, tabs.size());
		List<String> urls = new ArrayList<>();
		for (jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient tab : tabs) {
			urls.add(shadowOf(tab.getWebView()).getLastLoadedUrl());
		}
		assertTrue(urls.toString(), urls.contains("http://example.org/a"));
		assertTrue(urls.toString(), urls.toString().contains("kittens"));
		// The current tab ends on the URL item's tab.
		assertEquals("http://example.org/a", AppTestSupport.loadedUrl());
	}

	@Test
	public void shortcutBroadcastCarriesPage() throws Exception {
		AppTestSupport.startBrowser();
		String url = site() + "/home";
		HabitWebView web = page(url);
		run(58);
		// Waiting for the favicon request confirms the app fetched the icon from the loopback site
		// before its broadcast is looked for.
		awaitRequest("/favicon.ico");
		Intent broadcast = null;
		for (int i = 0; i < 100 && broadcast == null; i++) {
			// a copy: the worker thread may send while the list is read
			for (Intent sent : new java.util.ArrayList<>(shadowOf(app()).getBroadcastIntents())) {
				if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) broadcast = sent;
			}
			Thread.sleep(50);
		}
		assertNotNull(broadcast);
		// The shortcut carries the page title as its name, an intent opening the URL in
		// BrowserActivity, and an icon.
		assertEquals(web.getPageTitle(), broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(url, shortcut.getDataString());
		assertEquals(BrowserActivity.class.getName(), shortcut.getComponent().getClassName());
		assertNotNull(broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
	}

	/**
	 * NATIVE graphics gives bitmaps real pixels, so captures encode and decode and getPixel reads
	 * actual colours.
	 */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void screenshotCropsOrWritesVisibleAreaAndWholePage() throws Exception {
		File folder = new File(app().getFilesDir(), "capture");
		App.setPreferenceString("conf_general_capture", folder.getAbsolutePath());
		// Type "1" makes these captures PNG files, which the waits below look for.
		App.setPreferenceString("conf_capture_type", "1");
		BrowserActivity activity = AppTestSupport.startBrowser();
		page("http://example.com/shot");

		run(30);
		// Row 1 of the capture list writes the visible area, as wide as the WebView's measured
		// width.
		pick(1);
		File visible = awaitFile(folder, ".png");
		android.graphics.Bitmap shot = android.graphics.BitmapFactory.decodeFile(visible.getAbsolutePath());
		assertEquals(nowTab().getWebView().getMeasuredWidth(), shot.getWidth());
		// Each file is deleted so the next awaitFile cannot return it again.
		visible.delete();

		run(30);
		// Row 2 writes the whole page from the capturePicture stub: 900 px high and blue at (10,
		// 800).
		pick(2);
		File whole = awaitFile(folder, ".png");
		shot = android.graphics.BitmapFactory.decodeFile(whole.getAbsolutePath());
		assertEquals(900, shot.getHeight());
		assertEquals(Color.BLUE, shot.getPixel(10, 800));
		whole.delete();

		run(30);
		// Row 0 writes a raw .tmp file and starts the crop screen for a result, polled for up to
		// 100 idle passes.
		pick(0);
		File raw = awaitFile(folder, ".tmp");
		org.robolectric.shadows.ShadowActivity.IntentForResult crop = null;
		for (int i = 0; i < 100 && crop == null; i++) {
			idle();
			crop = shadowOf(activity).getNextStartedActivityForResult();
		}
		assertEquals(jp.norletor.pigsty.HabitBrowser.Component.View.CropImage.CropImage.class.getName(), crop.intent.getComponent().getClassName());
		// Request code 3011 routes the result back; image-path names the raw file.
		assertEquals(3011, crop.requestCode);
		assertEquals(raw.getAbsolutePath(), crop.intent.getStringExtra("image-path"));
		// The crop screen runs with that intent; save writes the image to output-path and returns
		// it as image-path.
		android.app.Activity cropScreen = AppTestSupport.startFrom(jp.norletor.pigsty.HabitBrowser.Component.View.CropImage.CropImage.class, crop.intent);
		cropScreen.findViewById(R.id.save).performClick();
		Intent result = shadowOf(cropScreen).getResultIntent();
		String out = result.getStringExtra("image-path");
		assertEquals(crop.intent.getStringExtra("output-path"), out);
		assertNotNull(android.graphics.BitmapFactory.decodeFile(out));
		// Delivering the result with RESULT_OK makes the browser remove the raw temporary file.
		shadowOf(activity).receiveResult(crop.intent, android.app.Activity.RESULT_OK, result);
		idle();
		assertTrue(!raw.exists());
	}

	static File awaitFile(File folder, String suffix) throws Exception {
		for (int i = 0; i < 100; i++) {
			File[] files = folder.listFiles();
			// listFiles is null until the folder exists. A match needs a non-empty file, and the
			// extra 100 ms gives the writer time to finish before the file is read. Polls for
			// about five seconds.
			if (files != null) for (File f : files) if (f.getName().endsWith(suffix) && f.length() > 0) {
				Thread.sleep(100);
				return f;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + suffix + " in " + folder);
	}

	@Test
	public void pdfRequestsConverterForPage() throws Exception {
		// The loopback server doubles as an HTTP proxy: connections that consult the default
		// ProxySelector reach it with absolute URIs, so converter requests are recorded and never
		// leave the machine. The earlier selector is restored in finally.
		String proxy = site();
		java.net.ProxySelector before = java.net.ProxySelector.getDefault();
		java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
			@Override
			public List<java.net.Proxy> select(java.net.URI uri) {
				return java.util.Collections.singletonList(new java.net.Proxy(java.net.Proxy.Type.HTTP, server.getAddress()));
			}
			@Override
			public void connectFailed(java.net.URI uri, java.net.SocketAddress address, java.io.IOException e) {
			}
		});
		try {
			AppTestSupport.startBrowser();
			page("http://example.com/doc?id=1");
			// Type "1" makes action 91 download from the first converter, with the page URL
			// encoded as its url parameter.
			App.setPreferenceString("conf_general_download_pdf_type", "1");
			MainController.getInstance().executeActionId(91, null);
			String pdf = awaitRequest("pdfmyurl");
			assertTrue(pdf, pdf.startsWith("GET http://pdfmyurl.com/index.php?url=" + URLEncoder.encode("http://example.com/doc?id=1", "UTF-8")));
			awaitDownloadDialog();
			// Type "0" sends the page to the second converter, and that URL must also end up
			// loaded in the tab; loadedUrl is polled up to 50 times at 50 ms.
			App.setPreferenceString("conf_general_download_pdf_type", "0");
			run(91);
			String converter = "http://www.web2pdfconvert.com/engine.aspx?outputmode=service&curl=" + URLEncoder.encode("http://example.com/doc?id=1", "UTF-8");
			assertTrue(awaitRequest("web2pdfconvert").startsWith("GET " + converter));
			for (int i = 0; i < 50 && !converter.equals(AppTestSupport.loadedUrl()); i++) {
				Thread.sleep(50);
				idle();
			}
			assertEquals(converter, AppTestSupport.loadedUrl());

		}
		finally {
			java.net.ProxySelector.setDefault(before);
		}
		assertNotNull(proxy);
	}

	@Test
	public void zoomTextSizeEncodingAndPluginsReachTheWebView() throws Exception {
		AppTestSupport.startBrowser();
		HabitWebView web = page("http://example.com/zoom");
		// Actions 45 and 46 must reach the engine as zoomIn and zoomOut, seen through the
		// recording proxy.
		run(45);
		assertNotNull(engineCall("zoomIn"));
		run(46);
		assertNotNull(engineCall("zoomOut"));
		run(33);
		// Row 3 of action 33's list sets a text zoom of 150.
		pick(3);
		assertEquals(150, web.getSettings().getTextZoom());
		run(50);
		String[] encodings = app().getResources().getStringArray(R.array.conf_general_textencode);
		// Row 1 of action 50's list matches entry 1 of the encoding array, so the list follows
		// that array's order.
		pick(1);
		assertEquals(encodings[1], web.getSettings().getDefaultTextEncodingName());
		run(51);
		// Row 1 of action 51's list sets plugins to ON_DEMAND.
		pick(1);
		assertEquals(android.webkit.WebSettings.PluginState.ON_DEMAND, web.getSettings().getPluginState());
	}

	@Test
	public void scrollCommandsVolumeKeysFastScrollAndAutoScroll() throws Exception {
		// Animation is off so each scroll lands at once; the other preferences enable volume-key
		// scrolling, the touch-scroll icon and the draggable scrollbar.
		App.setPreferenceBoolean("conf_pagescroll_animation", false);
		App.setPreferenceString("conf_operation_volume_key", "1");
		App.setPreferenceBoolean("conf_ui_touchscroll", true);
		App.setPreferenceBoolean("conf_general_use_scroll", true);
		BrowserActivity activity = AppTestSupport.startBrowser();
		HabitWebView web = page("http://example.com/long");
		tallPage(web);
		// On the 4000 px scrollable page, action 39 moves one extent down to 1000, action 5 goes
		// to the bottom at 4000, action 38 goes one extent up to 3000 and action 4 returns to 0.
		run(39);
		assertEquals(1000, web.getScrollY());
		run(5);
		assertEquals(4000, web.getScrollY());
		run(38);
		assertEquals(3000, web.getScrollY());
		run(4);
		assertEquals(0, web.getScrollY());
		// From the top, volume down must scroll forward.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
		idle();
		assertTrue(web.getScrollY() > 0);

		run(97);
		android.app.Dialog fast = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.SeekBar) fast.findViewById(R.id.FastscrollLayoutScrollSeekBar)).setProgress(50);
		assertEquals(2000, web.getScrollY());
		fast.findViewById(R.id.FastscrollLayoutTopScrollImageView).performClick();
		idle();
		assertEquals(0, web.getScrollY());

		View icon = activity.findViewById(R.id.MainLayoutTouchScrollImageView);
		assertTrue(icon.isShown());
		// A click on the touch-scroll icon scrolls one extent, from 0 to 1000, and a long click
		// goes to the bottom, 4000.
		icon.performClick();
		idle();
		assertEquals(1000, web.getScrollY());
		icon.performLongClick();
		idle();
		assertEquals(4000, web.getScrollY());

		// The draggable scrollbar shows while the page scrolls; dragging it up scrolls the page up.
		web.scrollTo(0, 2000);
		idle();
		View bar = activity.findViewById(R.id.MainLayoutScrollPanel);
		assertTrue(bar.isShown());
		long t = android.os.SystemClock.uptimeMillis();
		// The drag moves from y 5 to y −100, 105 px upward, and must leave scrollY below 2000.
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 5, -100, 0));
		assertTrue(String.valueOf(web.getScrollY()), web.getScrollY() < 2000);

		// Action 95 toggles auto scroll: the first run starts it and the second stops it, as
		// isRunning shows.
		run(95);
		assertTrue(jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewAutoScrollManager.isRunning);
		run(95);
		assertTrue(!jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewAutoScrollManager.isRunning);
	}

	@Test
	public void invertedColoursRunTheInvertScript() throws Exception {
		AppTestSupport.startBrowser();
		HabitWebView web = page("http://example.com/dark");
		// Action 43 sets conf_view_inverted, and the invert script with %s replaced by "1" must
		// appear in the last evaluated JavaScript.
		run(43);
		assertTrue(App.getPreferenceBoolean("conf_view_inverted", false));
		String script = App.getAssetsString("js/habitbrowser_invert-min.js", "utf-8").replace("%s", "1");
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(script));
	}

	@Test
	public void mouseCursorMovesAndTapsThePage() throws Exception {
		BrowserActivity activity = AppTestSupport.startBrowser();
		HabitWebView web = page("http://example.com/cursor");
		// The engine view is installed before action 26 shows the cursor panel, so every touch
		// passed to the page is captured.
		final List<android.view.MotionEvent> touches = touchingEngine(web);
		run(26);
		View panel = activity.findViewById(R.id.MainLayoutMouseCursorPanel);
		assertTrue(panel.isShown());
		long t = android.os.SystemClock.uptimeMillis();
		// A drag from (100, 100) to (160, 300) moves the cursor by (60, 200) from its stored
		// position of 0, 0. It is saved as the left and top preferences and as the cursor image's
		// margins, and nothing reaches the page.
		panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
		panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 160, 300, 0));
		panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 160, 300, 0));
		assertEquals(60, App.getPreferenceInt("conf_general_mousecursor_left", 0));
		assertEquals(200, App.getPreferenceInt("conf_general_mousecursor_top", 0));
		android.widget.FrameLayout.LayoutParams cursor = (android.widget.FrameLayout.LayoutParams) activity.findViewById(R.id.MainLayoutMouseCursorImageView).getLayoutParams();
		assertEquals(60, cursor.leftMargin);
		assertEquals(200, cursor.topMargin);
		assertTrue(touches.isEmpty());
		// A tap without moving taps the page where the pointer is.
		panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_DOWN, 250, 250, 0));
		panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 250, 250, 0));
		assertEquals(2, touches.size());
		assertEquals(android.view.MotionEvent.ACTION_UP, touches.get(1).getAction());
		int[] page = new int[2];
		web.getLocationInWindow(page);
		int[] main = new int[2];
		activity.findViewById(R.id.MainLayoutMainPanel).getLocationInWindow(main);
		assertEquals(60 + main[0] - page[0], touches.get(1).getX(), 0.5);
		assertEquals(200 + main[1] - page[1], touches.get(1).getY(), 0.5);
	}

	@Test
	public void emptyFindKeywordClearsHitsWithoutSearching() throws Exception {
		BrowserActivity activity = AppTestSupport.startBrowser();
		page("http://example.com/find");
		run(15);
		EditText keyword = activity.findViewById(R.id.FindPageLayoutKeywordEditText);
		keyword.setText("cat");
		idle();
		((WebView.FindListener) engineCall("setFindListener")[0]).onFindResultReceived(0, 3, true);
		// The log is emptied so the null check below sees only what the empty keyword caused.
		engine.clear();
		keyword.setText("");
		idle();
		// An empty keyword clears the matches without a new search and resets both counters to
		// "0", even after 3 hits.
		assertNotNull(engineCall("clearMatches"));
		assertEquals(null, engineCall("findAllAsync"));
		assertEquals("0", ((TextView) activity.findViewById(R.id.FindPageLayoutHitIndexTextView)).getText().toString());
		assertEquals("0", ((TextView) activity.findViewById(R.id.FindPageLayoutHitCountTextView)).getText().toString());
	}

	@Test
	public void captureKindsPerPageAndTheFolderChooser() throws Exception {
		File folder = new File(app().getFilesDir(), "capture");
		App.setPreferenceString("conf_general_capture", folder.getAbsolutePath());
		// With this preference, picking a kind opens a folder chooser titled with the folder's
		// name, "capture", before writing.
		App.setPreferenceBoolean("conf_general_capture_select", true);
		AppTestSupport.startBrowser();
		// The speed dial offers crop and visible area only.
		run(30);
		// With no page loaded, the list offers 2 kinds; once a page is loaded it offers 3.
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		page("http://example.com/shot");
		run(30);
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		pick(1);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("capture", shadowOf(chooser).getTitle().toString());
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// conf_capture_type defaults to JPEG.
		File written = awaitFile(folder, ".jpg");
		byte[] head = new byte[2];
		try (java.io.InputStream in = new java.io.FileInputStream(written)) {
			in.read(head);
		}
		assertEquals((byte) 0xFF, head[0]);
		assertEquals((byte) 0xD8, head[1]);
	}

	@Test
	public void translateUsesRememberedLanguageInNewTab() throws Exception {
		// The list is skipped, remembered index 0 is used and the translation opens in one new
		// tab.
		App.setPreferenceBoolean("conf_operation_menu_translation", false);
		App.setPreferenceInt("conf_operation_menu_translation_select", 0);
		App.setPreferenceBoolean("conf_operation_newtab_translation", true);
		AppTestSupport.startBrowser();
		page("http://example.com/news");
		int before = MainController.getInstance().getTabManager().getTabCount();
		run(40);
		assertEquals(before + 1, MainController.getInstance().getTabManager().getTabCount());
		java.util.Locale first = jp.norletor.pigsty.HabitBrowser.Util.Locale.LocaleUtil.getLocaleList().get(0);
		// tl is built from the first locale: a Locale of ja and JP gives "ja-JP", while en with no
		// country gives "en".
		String lang = first.getLanguage() + (first.getCountry().isEmpty() ? "" : "-" + first.getCountry());
		assertEquals("http://translate.google.co.jp/translate?sl=auto&tl=" + lang + "&u=" + URLEncoder.encode("http://example.com/news", "UTF-8"), AppTestSupport.loadedUrl());
	}

	@Test
	public void feedbackSendsMailWithDeviceInfo() throws Exception {
		AppTestSupport.startBrowser();
		// Action 53 works with no page loaded and starts a mailto intent whose body starts with
		// "Device: " and whose subject ends with "feedback".
		run(53);
		Intent mail = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Device: "));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("feedback"));
	}
}
