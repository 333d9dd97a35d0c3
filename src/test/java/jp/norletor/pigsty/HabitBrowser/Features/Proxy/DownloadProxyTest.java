/*
 * Checks the app's download-support proxy on port 41725 by sending raw HTTP to it through loopback
 * sockets. Each test starts a loopback site that answers "BODY" plus the request path. The site
 * takes its Content-Type from the query with "type=" removed, adds an attachment header when the
 * path contains "attachment", and answers 404 when it contains "missing". A test starts
 * BrowserActivity, turns the proxy on with command 79 and waits until the port accepts
 * connections, and only then sends requests through throughProxy. tearDown destroys the browser
 * and waits for the port to close, so a later test's accepts() cannot succeed against this test's
 * listener.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Proxy;

import static jp.norletor.pigsty.HabitBrowser.Features.Download.DownloadTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.DownloadDialog;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadService;
import jp.norletor.pigsty.HabitBrowser.Util.Http.Server.HttpProxyExecutor;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The local download-support proxy on localhost:41725, against loopback sites. */
@RunWith(RobolectricTestRunner.class)
public class DownloadProxyTest {

	/**
	 * Fixed port that accepts() and throughProxy connect to; the first test also expects it in the
	 * http.proxyPort system property.
	 */
	private static final int PROXY_PORT = 41725;

	private HttpServer site;
	private File folder;
	private ActivityController<BrowserActivity> browser;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url() reads the chosen port back from
		// getAddress().
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The whole query becomes the content type: "?type=application/zip" gives
			// "type=application/zip", then "application/zip"; with no query the type is text/html.
			String type = exchange.getRequestURI().getQuery();
			// A body of "BODY" plus the path lets a test tell whether the proxy passed the body on
			// or held it back, and for which request.
			byte[] body = ("BODY" + path).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", type == null ? "text/html" : type.replace("type=", ""));
			if (path.contains("attachment")) {
				exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"saved.dat\"");
			}
			// The 404 still carries the body, which proxyPassesTheSitesErrorPageOn expects to
			// arrive.
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		site.start();
		// The preference points downloads at this folder, so the first test can read the saved
		// file back from folder/app.zip.
		folder = new File(Environment.getExternalStorageDirectory(), "Download");
		App.setPreferenceString("conf_general_downloaddir", folder.getAbsolutePath());
	}

	@After
	public void tearDown() throws Exception {
		// Settles pending work before the activity is torn down.
		AppTestSupport.settle();
		if (browser != null) {
			browser.pause().stop().destroy();
			// A test that already destroyed its browser sets the field to null, so this wait is
			// skipped for it.
			waitFor(() -> !accepts());
		}
		// A download service left running by a test is stopped before the next test starts.
		if (App.getDownloadService() != null) {
			App.getDownloadService().exit();
		}
		// Stopping with a delay of 0 closes the site at once.
		site.stop(0);
	}

	private void startBrowser() {
		browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		AppTestSupport.idle();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + site.getAddress().getPort() + path;
	}

	/**
	 * Any successful connect means something listens on the port; a refused connection or any
	 * other exception gives false. The socket is closed again at once by try-with-resources.
	 */
	private static boolean accepts() {
		try (Socket socket = new Socket("127.0.0.1", PROXY_PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}



	/** What the WebView sends to its proxy: one request (or a CONNECT and then a request) on a socket, read until it closes. */
	private static String throughProxy(String... requests) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", PROXY_PORT)) {
			// A 10 s read timeout makes a proxy that never answers or never closes fail the test
			// with a timeout instead of blocking it.
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			for (String request : requests) {
				out.write(request.getBytes(StandardCharsets.US_ASCII));
				out.flush();
				if (request.startsWith("CONNECT")) {
					// 39 bytes is exactly "HTTP/1.1 200 Connection established\r\n\r\n" (8 + 1 + 3
					// + 1 + 10 + 1 + 11 + 4). That reply is read before the tunnelled request is
					// written.
					byte[] established = new byte[39];
					int read = 0;
					while (read < established.length) {
						// A single read may return fewer bytes than asked for, so the loop keeps
						// reading into the rest of the buffer.
						read += in.read(established, read, established.length - read);
					}
					answer.write(established);
				}
			}
			// transferTo reads until the proxy closes the socket, which is why every request sends
			// Connection: close.
			in.transferTo(answer);
			return answer.toString(StandardCharsets.UTF_8.name());
		}
	}

	private String get(String path) throws Exception {
		// The request line carries the absolute URL, the form a client sends to an HTTP proxy; the
		// proxy reaches the site from that URL.
		return throughProxy("GET " + url(path) + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n");
	}

	@Test
	public void j24_command79StartsProxyPagesPassAndFilesBecomeDownloads() throws Exception {
		startBrowser();
		// Command 79 toggles download support; this first run turns it on and points the proxy
		// system properties at localhost.
		AppTestSupport.run(79);
		assertEquals("Download support on", ShadowToast.getTextOfLatestToast());
		assertEquals("localhost", System.getProperty("http.proxyHost"));
		assertEquals(String.valueOf(PROXY_PORT), System.getProperty("http.proxyPort"));
		waitFor(DownloadProxyTest::accepts);

		assertTrue(get("/page.html").endsWith("BODY/page.html"));
		// A zip is taken as a file: the client gets a 200 with no body, and a download dialog is
		// shown instead.
		String file = get("/app.zip?type=application/zip");
		assertTrue(file.startsWith("HTTP/1.1 200"));
		assertFalse(file.contains("BODY"));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		((DownloadDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		// Robolectric records the service start instead of running it, so the test builds
		// DownloadService with the recorded intent and starts it by hand.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		// The service being gone from App is taken as the download having finished, after which
		// the file holds the site's body.
		waitFor(() -> App.getDownloadService() == null);
		assertEquals("BODY/app.zip", new String(Files.readAllBytes(new File(folder, "app.zip").toPath()), StandardCharsets.UTF_8));

		// The second run of command 79 turns support off and clears http.proxyHost.
		AppTestSupport.run(79);
		assertEquals("Download support off", ShadowToast.getTextOfLatestToast());
		assertNull(System.getProperty("http.proxyHost"));
		AppTestSupport.settle();
		// The browser is destroyed here and the field nulled, so tearDown does not destroy it a
		// second time.
		browser.pause().stop().destroy();
		browser = null;
		waitFor(() -> !accepts());
	}

	@Test
	public void j24_requestsGoThroughTheUsersProxyAndConnectTunnelsDirect() throws Exception {
		HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each request URI that reaches the user's proxy, to show the local proxy
		// forwarded to it.
		StringBuilder asked = new StringBuilder();
		upstream.createContext("/", exchange -> {
			asked.append(exchange.getRequestURI());
			byte[] body = "VIA-USERS-PROXY".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		upstream.start();
		try {
			// Enables the user's own proxy at the upstream server's loopback address and port.
			App.setPreferenceBoolean("conf_general_proxysetting_enable", true);
			App.setPreferenceString("conf_general_proxysetting_host", "127.0.0.1");
			App.setPreferenceInt("conf_general_proxysetting_port", upstream.getAddress().getPort());
			startBrowser();
			AppTestSupport.run(79);
			waitFor(DownloadProxyTest::accepts);
			// The test also waits for the static proxy field to be set, and only then sends its
			// first request.
			waitFor(() -> HttpProxyExecutor.proxy != null);

			assertTrue(get("/page.html").endsWith("VIA-USERS-PROXY"));
			// The upstream sees the absolute URL of the site page, as an HTTP proxy receives it.
			assertEquals(url("/page.html"), asked.toString());

			// A CONNECT to the site's port is followed by an origin-form GET on the same socket.
			String tunnelled = throughProxy("CONNECT 127.0.0.1:" + site.getAddress().getPort() + " HTTP/1.1\r\n\r\n",
					"GET /secure.html HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n");
			assertTrue(tunnelled.startsWith("HTTP/1.1 200 Connection established\r\n\r\nHTTP/1.1 200"));
			// The tunnelled body comes from the site itself, not from the upstream, so a CONNECT
			// goes straight to its target.
			assertTrue(tunnelled.endsWith("BODY/secure.html"));
		} finally {
			// The upstream is stopped even when an assertion fails.
			upstream.stop(0);
		}
	}

	/** Stands in for the WebView engine's proxy receiver, which the app finds by its class name. */
	public static class EngineProxyChangeListener extends android.content.BroadcastReceiver {
		/**
		 * Holds the most recent broadcast; each onReceive overwrites it.
		 */
		Intent heard;

		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			heard = intent;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void proxyTurnedOnReachesTheWebViewsProxyListener() throws Exception {
		EngineProxyChangeListener listener = new EngineProxyChangeListener();
		// Reflection reaches the application's LoadedApk, whose mReceivers map lists registered
		// receivers per context.
		Object loadedApk = android.app.Application.class.getField("mLoadedApk").get(RuntimeEnvironment.getApplication());
		java.lang.reflect.Field receivers = loadedApk.getClass().getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		// Maps the receiver to null under the application context, so a lookup of registered
		// receivers finds this listener.
		android.util.ArrayMap<Object, Object> registered = new android.util.ArrayMap<>();
		registered.put(listener, null);
		((java.util.Map<Object, Object>) receivers.get(loadedApk)).put(RuntimeEnvironment.getApplication(), registered);
		App.setPreferenceString("conf_general_proxysetting_host", "127.0.0.1");
		App.setPreferenceInt("conf_general_proxysetting_port", 3128);
		startBrowser();
		AppTestSupport.run(71);
		android.net.ProxyInfo proxy = listener.heard.getParcelableExtra("android.intent.extra.PROXY_INFO");
		assertEquals("127.0.0.1", proxy.getHost());
		assertEquals(3128, proxy.getPort());
		// off again: the listener is told there is no proxy
		AppTestSupport.run(71);
		// The off broadcast still carries a ProxyInfo, but with a null host.
		assertNull(((android.net.ProxyInfo) listener.heard.getParcelableExtra("android.intent.extra.PROXY_INFO")).getHost());
	}

	@Test
	public void downloadSupportTurnedOffAndOnAgainWithTheUsersProxySet() throws Exception {
		App.setPreferenceBoolean("conf_general_proxysetting_enable", true);
		App.setPreferenceString("conf_general_proxysetting_host", "127.0.0.1");
		App.setPreferenceInt("conf_general_proxysetting_port", 8080);
		startBrowser();
		AppTestSupport.run(79);
		assertEquals("localhost", System.getProperty("http.proxyHost"));
		// off: the user's proxy takes over; on again: the local proxy is back
		AppTestSupport.run(79);
		// Turning support off hands the properties back to the user's proxy host.
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		AppTestSupport.run(79);
		assertEquals("localhost", System.getProperty("http.proxyHost"));
		assertEquals(String.valueOf(PROXY_PORT), System.getProperty("http.proxyPort"));
	}

	@Test
	public void proxyKeepsPagesScriptsXmlAndMediaInTheTabAndTakesFilesAndAttachments() throws Exception {
		startBrowser();
		AppTestSupport.run(79);
		waitFor(DownloadProxyTest::accepts);

		assertTrue(get("/a.html").endsWith("BODY/a.html"));
		assertTrue(get("/a.json?type=application/json").endsWith("BODY/a.json"));
		assertTrue(get("/feed?type=application/rss+xml").endsWith("BODY/feed"));
		assertTrue(get("/clip.mp4?type=video/mp4").endsWith("BODY/clip.mp4"));
		// A plain octet-stream with no attachment header is passed into the tab like a page.
		assertTrue(get("/blob?type=application/octet-stream").endsWith("BODY/blob"));

		String pdf = get("/doc.pdf?type=application/pdf");
		// A PDF is taken as a file: 200 status, body held back.
		assertTrue(pdf.startsWith("HTTP/1.1 200") && !pdf.contains("BODY"));
		String attachment = get("/attachment?type=application/octet-stream");
		// For an attachment the header reaches the client but the body does not.
		assertTrue(attachment.contains("attachment; filename=\"saved.dat\"") && !attachment.contains("BODY"));
		// The engine's retry of the same file within 3 s gets no content instead of a second download.
		assertEquals("HTTP/1.1 204 No content\r\n\r\n", get("/attachment?type=application/octet-stream"));
	}

	@Test
	public void proxyPassesTheSitesErrorPageOn() throws Exception {
		startBrowser();
		AppTestSupport.run(79);
		waitFor(DownloadProxyTest::accepts);

		String page = get("/missing.html");
		assertTrue(page.startsWith("HTTP/1.1 404"));
		assertTrue(page.endsWith("BODY/missing.html"));
	}
}
