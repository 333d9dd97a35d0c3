/*
 * Drives the app's download paths end to end under Robolectric and checks the saved files, the
 * download table's rows, the notifications and the intents the app sends. Each test gets a fresh
 * loopback HttpServer whose handlers serve fixed bodies, answer byte ranges, stall halfway, drop
 * the connection or record the request. Tests start the browser through AppTestSupport, take the
 * service start that the app requested and build that service themselves, then poll with waitFor
 * until a row's status or the service's exit shows the job is over. The two latches let a test
 * hold the stalled response open until it has acted, and the volatile fields carry what the server
 * threads saw back to the test thread.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowWebView;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.DownloadDialog;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Table.TableDownload;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadManager;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadService;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** Downloads from the app's start: a loopback site serves the files, the service the app starts writes them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Bound to port 0 so the system picks a free port; url() reads the port back, so requests must
	 * go through it.
	 */
	private HttpServer site;
	/**
	 * Counted down by the slow.bin handler once its first 5000 bytes are flushed, so a test knows
	 * a job is running before it stops or cancels it.
	 */
	private final CountDownLatch firstHalfSent = new CountDownLatch(1);
	/**
	 * Holds the slow.bin handler between its two halves; tests and tearDown count it down so the
	 * handler thread finishes.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private File folder;
	/**
	 * Range header of the latest report.pdf request, or null when it had none; volatile because a
	 * server thread writes it and the test thread reads it.
	 */
	private volatile String rangeAsked;
	/**
	 * Full request URI the /index.php handler last got, written on a server thread.
	 */
	private volatile String serviceAsked;

	@Before
	public void setUp() throws Exception {
		// A backlog of 0 leaves the queue length to the system default.
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/files/report.pdf", exchange -> {
			byte[] body = "PDF-REPORT".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/pdf");
			rangeAsked = exchange.getRequestHeaders().getFirst("Range");
			if (rangeAsked != null) {
				// The regex keeps only the first number: "bytes=5-10" gives 5, so the 10-byte body
				// is cut to its last 5 bytes, "EPORT", and sent with status 206.
				int from = Integer.parseInt(rangeAsked.replaceAll("bytes=(\\d+)-.*", "$1"));
				body = java.util.Arrays.copyOfRange(body, from, body.length);
				exchange.sendResponseHeaders(206, body.length);
			} else {
				exchange.sendResponseHeaders(200, body.length);
			}
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		site.createContext("/files/slow.bin", exchange -> {
			// Declares 10000 bytes but sends only half before waiting, so the client sees a
			// running download that is not yet complete.
			exchange.sendResponseHeaders(200, 10000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(fill('A', 5000));
				out.flush();
				firstHalfSent.countDown();
				// Waits at most 10 s, so a test that never releases cannot hang the server thread
				// forever.
				release.await(10, TimeUnit.SECONDS);
				out.write(fill('B', 5000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		site.createContext("/index.php", exchange -> {
			serviceAsked = exchange.getRequestURI().toString();
			byte[] body = "PDF-OF-PAGE".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/pdf");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		site.createContext("/files/get", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "application/pdf");
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename*=UTF-8''annual%20report.pdf");
			exchange.sendResponseHeaders(200, 3);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(fill('P', 3));
			}
		});
		site.createContext("/files/drop.bin", exchange -> {
			// A length of 0 makes HttpServer use chunked encoding; the handler writes 100 bytes
			// and then throws without closing the body, so the client's stream breaks
			// mid-download.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(fill('D', 100));
			exchange.getResponseBody().flush();
			throw new IOException("connection dropped");
		});
		site.createContext("/media/clip.mp4", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "video/mp4");
			exchange.sendResponseHeaders(200, 4);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(fill('V', 4));
			}
		});
		// A cached pool gives each request its own thread, so a stalled slow.bin response does not
		// block the other requests.
		site.setExecutor(Executors.newCachedThreadPool());
		site.start();
		// Robolectric puts the public Downloads folder outside its external storage root (which the
		// FileProvider serves), so the user's download folder is set inside that root.
		folder = new File(Environment.getExternalStorageDirectory(), "Download");
		// The app reads the download folder from this preference, so every saved file must land in
		// folder.
		App.setPreferenceString("conf_general_downloaddir", folder.getAbsolutePath());
		// Each test gets its own storage folders while FileProvider keeps the roots it read first
		// for the whole process: the test starts it afresh, as a new process would.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// sCache is a private static field of the support library's FileProvider, so it is reached
		// by reflection; clearing it makes the next content URI be built from this test's storage
		// roots.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Lets pending app work finish before the service is told to exit, so a stray job does not
		// outlive the test.
		AppTestSupport.settle();
		if (App.getDownloadService() != null) {
			App.getDownloadService().exit();
		}
		// Frees a slow.bin handler still waiting, so stop(0) does not leave it blocked for up to
		// 10 s.
		release.countDown();
		site.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + site.getAddress().getPort() + path;
	}


	/** Runs the main looper until the app's worker threads have made {@code done} true (at most 10 s). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 s; idling the main looper each round runs the
		// callbacks that worker threads post, which many conditions depend on.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last idle, then the assert turns a timeout into a failure instead of a silent pass.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/** The host starts the service that the app asked for, with the intent the app sent. */
	private static DownloadService startRequestedService() {
		// getNextStartedService consumes the recorded intent, so each call handles one start
		// request, and a second call with none pending fails the assertNotNull.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(intent);
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		// Builds the service with the app's own intent and runs onStartCommand with flags 0 and
		// start id 1.
		return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
	}

	private static byte[] fill(char c, int count) {
		byte[] bytes = new byte[count];
		java.util.Arrays.fill(bytes, (byte) c);
		return bytes;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static DownloadInfo onlyRow() {
		// Assumes the test's single row got id 1.
		DownloadInfo info = TableDownload.select(1);
		assertNotNull(info);
		return info;
	}

	@Test
	public void j109_pageDownloadGoesThroughDialogToServiceThatSavesTheFile() throws Exception {
		AppTestSupport.startBrowser();
		String fileUrl = url("/files/report.pdf");

		shadowOf(AppTestSupport.nowTab().getWebView()).getDownloadListener()
				.onDownloadStart(fileUrl, "TestAgent", "", "application/pdf", 10);
		// The download listener opens the dialog through posted work, so the test polls for it
		// instead of checking at once.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.MovieDialogSpinnerFileName);
		assertEquals("report.pdf", name.getText().toString());
		// Confirming the dialog makes the app ask for the service; startRequestedService then runs
		// it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();

		startRequestedService();
		// Status 1 is the state the Completed tab lists, as the downloads screen test shows.
		waitFor(() -> onlyRow().getStatus() == 1);
		DownloadInfo row = onlyRow();
		assertEquals(fileUrl, row.getUrl());
		assertEquals(folder.getAbsolutePath(), row.getSaveDirectory());
		assertEquals("PDF-REPORT", read(new File(folder, "report.pdf")));
	}

	private long insertRow(String url, String name, int status, int completeOperation) {
		DownloadInfo info = new DownloadInfo();
		info.setUrl(url);
		info.setSaveDirectory(folder.getAbsolutePath());
		info.setSaveFileName(name);
		info.setStatus(status);
		info.setCompleteOperation(completeOperation);
		info.setStartDate(System.currentTimeMillis());
		// Returns the id the table gave the row; tests use it both as the row key and as the
		// notification id.
		return TableDownload.insert(info);
	}

	@Test
	public void j109_linkLongPressSetToDownloadSendsTheLinkStraightToTheService() throws Exception {
		App.setPreferenceString("conf_operation_linklongpress", "3");
		AppTestSupport.startBrowser();
		HabitWebView webView = AppTestSupport.nowTab().getWebView();
		String fileUrl = url("/files/report.pdf");

		// The shadow's hit test result makes the long press land on a link to the report file.
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, fileUrl));
		// The engine hands a long press to the view's long-click listener.
		shadowOf(webView).getOnLongClickListener().onLongClick(webView);
		// No dialog comes first here: the test waits only until the app has asked for the service.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		startRequestedService();
		waitFor(() -> onlyRow().getStatus() == 1);

		assertEquals(fileUrl, onlyRow().getUrl());
		assertEquals("PDF-REPORT", read(new File(folder, "report.pdf")));
	}

	@Test
	public void j109_mediaDownloadDialogOffersToPlayInAnotherApp() throws Exception {
		// With this preference the dialog's spinner starts on playing in another app, as the
		// assertions below check.
		App.setPreferenceString("conf_general_movie", "0");
		AppTestSupport.startBrowser();
		String clip = url("/media/clip.mp4");

		shadowOf(AppTestSupport.nowTab().getWebView()).getDownloadListener()
				.onDownloadStart(clip, "TestAgent", "", "video/mp4", 4);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
		Spinner operation = dialog.findViewById(R.id.MovieDialogSpinner);
		assertEquals(View.VISIBLE, operation.getVisibility());
		assertEquals("Play in another app", operation.getSelectedItem());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();

		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(clip, play.getDataString());
		assertEquals("video/mp4", play.getType());
		// Choosing to play sends an ACTION_VIEW for the clip and leaves the download table empty.
		assertNull(TableDownload.select(1));
	}

	@Test
	public void j110_pendingJobsResumeOnStartOneThreadEachAndFinishWithNotificationAndOpen() throws Exception {
		// Status 5 marks a job still downloading; the web row's complete operation 1 is what makes
		// the app open the file when done, checked by the open intent at the end.
		long web = insertRow(url("/files/report.pdf"), "report.pdf", 5, 1);
		long data = insertRow("data:text/plain;base64,SGVsbG8gZGF0YQ==", "note.txt", 5, 0);
		BrowserActivity activity = AppTestSupport.startBrowser();
		AppTestSupport.idle(11);

		Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		// The one start request carries -1, not a row id, yet both pending rows run, so one
		// service start resumes every pending job.
		assertEquals(-1L, request.getLongExtra("DOWNLOAD_ID", 0L));
		startRequestedService();
		waitFor(() -> TableDownload.select(web).getStatus() == 1 && TableDownload.select(data).getStatus() == 1);

		assertEquals("PDF-REPORT", read(new File(folder, "report.pdf")));
		assertEquals("Hello data", read(new File(folder, "note.txt")));
		assertEquals(10L, TableDownload.select(web).getDownloadSize());
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the row id cast to int.
		Notification done = shadowOf(manager).getNotification((int) web);
		assertEquals("report.pdf", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(done.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Download complete"));
		// The tap carries the row id so the downloads screen can open on that row.
		Intent tap = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(DownloadActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(web, tap.getLongExtra(TableDownload.Column.ID.column, 0));
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The file sits under external storage, so the FileProvider's external root serves it as
		// external/Download/report.pdf.
		assertEquals("content://jp.norletor.pigsty.HabitBrowser.file/external/Download/report.pdf", open.getData().toString());
	}

	/** Starts the downloads screen from the intent the app sent, and waits for its five lists to load. */
	private static ViewPager openDownloads(Intent intent) throws Exception {
		assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
		DownloadActivity screen = AppTestSupport.startFrom(DownloadActivity.class, intent);
		ViewPager pager = screen.findViewById(R.id.ActivityDownloadListLayoutViewPager);
		waitFor(() -> {
			for (int page = 0; page < 5; page++) {
				// A page's adapter is set only once its list has loaded, so a null adapter means
				// that page is still loading.
				if (list(pager, page).getAdapter() == null) {
					return false;
				}
			}
			return true;
		});
		return pager;
	}

	private static ListView list(ViewPager pager, int page) {
		// Reaches the fragment through the pager adapter's getFragment, so the page's fragment
		// must already have a view.
		View view = ((DownloadActivity.DownloadFragmentStatePagerAdapter) pager.getAdapter()).getFragment(page).getView();
		return view.findViewById(R.id.ActivityDownloadListLayoutListView);
	}

	/** The file names that a page lists. */
	private static String names(ViewPager pager, int page) {
		ListView listView = list(pager, page);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Builds each row view fresh with a null convertView, so the names do not depend on
			// which rows are on screen.
			View row = listView.getAdapter().getView(i, null, listView);
			names.append(((TextView) row.findViewById(R.id.DownloadListRowFile)).getText()).append(' ');
		}
		// Names are joined with single spaces; an empty page gives "".
		return names.toString().trim();
	}

	@Test
	public void j111_downloadsScreenFromCommandAndHabitUrlShowsFiveTabsByState() throws Exception {
		// One row in each of the four finished states; the Downloading page should stay empty.
		insertRow(url("/a"), "done.bin", 1, 0);
		insertRow(url("/b"), "cancelled.bin", 2, 0);
		insertRow(url("/c"), "stopped.bin", 3, 0);
		insertRow(url("/d"), "failed.bin", 4, 0);
		BrowserActivity activity = AppTestSupport.startBrowser();

		EditText urlText = activity.findViewById(R.id.AddressbarSuggestLayoutTextView);
		urlText.setText("habit:downloads");
		// Going to habit:downloads starts the downloads screen; that start is consumed here so the
		// one from command 24 is the next.
		urlText.onEditorAction(EditorInfo.IME_ACTION_GO);
		AppTestSupport.idle();
		assertEquals(DownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		AppTestSupport.run(24);
		ViewPager pager = openDownloads(shadowOf(activity).getNextStartedActivity());

		assertEquals(5, pager.getAdapter().getCount());
		StringBuilder titles = new StringBuilder();
		for (int page = 0; page < 5; page++) {
			titles.append(pager.getAdapter().getPageTitle(page)).append(',');
		}
		assertEquals("Downloading,Completed,Stopped,Cancelled,Failed,", titles.toString());
		// With nothing downloading the screen opens on Completed, page 1.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("", names(pager, 0));
		assertEquals("done.bin", names(pager, 1));
		assertEquals("stopped.bin", names(pager, 2));
		assertEquals("cancelled.bin", names(pager, 3));
		assertEquals("failed.bin", names(pager, 4));
	}

	/** Long-presses a row of a page and picks an item of the dialog it opens. */
	private static void pickRowAction(ViewPager pager, int page, int row, int item) {
		ListView listView = list(pager, page);
		// The long press goes to the row's text panel, which opens the row's action dialog.
		listView.getAdapter().getView(row, null, listView).findViewById(R.id.DownloadListRowTextPanel).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Passes the item index as both position and id, which is all the dialog's list listener
		// gets.
		dialog.getListView().performItemClick(null, item, item);
		AppTestSupport.idle();
	}

	@Test
	public void j112_downloadingListStopsRunningJob() throws Exception {
		long id = insertRow(url("/files/slow.bin"), "slow.bin", 5, 0);
		BrowserActivity activity = AppTestSupport.startBrowser();
		AppTestSupport.idle(11);
		startRequestedService();
		// Waits until the job is really mid-transfer before looking at its notification.
		assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification running = shadowOf(manager).getNotification((int) id);
		assertEquals("slow.bin", running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// While the job runs its notification is ongoing, so the user cannot swipe it away.
		assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		AppTestSupport.run(24);
		ViewPager pager = openDownloads(shadowOf(activity).getNextStartedActivity());
		// With a job running the screen opens on Downloading, page 0, unlike the Completed page
		// above.
		assertEquals(0, pager.getCurrentItem());
		assertEquals("slow.bin", names(pager, 0));

		pickRowAction(pager, 0, 0, 0);
		// Released only after the stop, so the second 5000 bytes arrive too late to be written.
		release.countDown();
		waitFor(() -> App.getDownloadService() == null);

		// Status 3 is Stopped, and the file keeps exactly the first half that was written.
		assertEquals(3, TableDownload.select(id).getStatus());
		assertEquals(5000L, new File(folder, "slow.bin").length());
	}

	@Test
	public void j113_completedListOpensDownloadsAgainAndDeletesFileAndEntry() throws Exception {
		long id = insertRow(url("/files/report.pdf"), "report.pdf", 1, 0);
		DownloadInfo row = TableDownload.select(id);
		row.setMimeType("application/pdf");
		TableDownload.update(row);
		File file = new File(folder, "report.pdf");
		folder.mkdirs();
		// A stale file stands in place so the test can see it replaced by the download again.
		Files.write(file.toPath(), "OLD".getBytes(StandardCharsets.UTF_8));
		BrowserActivity activity = AppTestSupport.startBrowser();
		AppTestSupport.run(24);
		ViewPager pager = openDownloads(shadowOf(activity).getNextStartedActivity());
		assertEquals(1, pager.getCurrentItem());

		ListView listView = list(pager, 1);
		// A plain tap on a Completed row opens the file with the stored mime type.
		listView.getAdapter().getView(0, null, listView).findViewById(R.id.DownloadListRowTextPanel).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("content://jp.norletor.pigsty.HabitBrowser.file/external/Download/report.pdf", open.getData().toString());
		assertEquals("application/pdf", open.getType());

		// Item 1 on a Completed row downloads the file again into the same name, overwriting
		// "OLD".
		pickRowAction(pager, 1, 0, 1);
		startRequestedService();
		waitFor(() -> App.getDownloadService() == null);
		assertEquals("PDF-REPORT", read(file));
		assertEquals(1, TableDownload.select(id).getStatus());
		// The row count stays 1: downloading again reuses the row and does not add one.
		waitFor(() -> list(pager, 1).getAdapter().getCount() == 1);

		// Item 4 removes both the file on disk and the table row.
		pickRowAction(pager, 1, 0, 4);
		assertFalse(file.exists());
		assertNull(TableDownload.select(id));
	}

	@Test
	public void j114_stoppedListResumesWhereItStoppedAndFailedListDeletesFileAndEntry() throws Exception {
		long stopped = insertRow(url("/files/report.pdf"), "report.pdf", 3, 0);
		DownloadInfo row = TableDownload.select(stopped);
		// The stored size of 10 and the 5-byte partial file set the resumed request's range.
		row.setDownloadSize(10);
		TableDownload.update(row);
		long failed = insertRow(url("/missing"), "broken.bin", 4, 0);
		folder.mkdirs();
		File part = new File(folder, "report.pdf");
		File broken = new File(folder, "broken.bin");
		Files.write(part.toPath(), "PDF-R".getBytes(StandardCharsets.UTF_8));
		Files.write(broken.toPath(), "xx".getBytes(StandardCharsets.UTF_8));
		BrowserActivity activity = AppTestSupport.startBrowser();
		AppTestSupport.run(24);
		ViewPager pager = openDownloads(shadowOf(activity).getNextStartedActivity());

		pager.setCurrentItem(2);
		AppTestSupport.idle();
		// Menu item 1 on the Stopped page asks for confirmation before it resumes.
		shadowOf((Activity) pager.getContext()).clickMenuItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		startRequestedService();
		waitFor(() -> App.getDownloadService() == null);
		// The range starts after the 5 bytes already on disk, and the server's last 5 bytes
		// complete "PDF-R" to "PDF-REPORT".
		assertEquals("bytes=5-10", rangeAsked);
		assertEquals("PDF-REPORT", read(part));
		assertEquals(1, TableDownload.select(stopped).getStatus());

		pager.setCurrentItem(4);
		// On the Failed page the delete action is item 3, not item 4 as on Completed.
		pickRowAction(pager, 4, 0, 3);
		assertFalse(broken.exists());
		assertNull(TableDownload.select(failed));
	}

	/** The viewer of a downloaded file may read it: "open when done", the completed notification's tap, a Completed row's tap. */
	@Test
	public void j109_j110_j113_theViewerOfADownloadedFileIsLetReadIt() throws Exception {
		// This preference makes the completed notification's tap open the file; the loop below
		// checks that intent along with the other two.
		App.setPreferenceBoolean("conf_general_download_tap_notification", true);
		long id = insertRow(url("/files/report.pdf"), "report.pdf", 5, 1);
		BrowserActivity activity = AppTestSupport.startBrowser();
		AppTestSupport.idle(11);
		startRequestedService();
		// The open-when-done start is a started activity, so the test waits for it before taking
		// the notification.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent whenDone = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tap = shadowOf(shadowOf(manager).getNotification((int) id).contentIntent).getSavedIntent();
		AppTestSupport.run(24);
		ListView completed = list(openDownloads(shadowOf(activity).getNextStartedActivity()), 1);
		completed.getAdapter().getView(0, null, completed).findViewById(R.id.DownloadListRowTextPanel).performClick();
		Intent row = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		for (Intent open : new Intent[] {whenDone, tap, row}) {
			assertEquals("content://jp.norletor.pigsty.HabitBrowser.file/external/Download/report.pdf", open.getDataString());
			// Each intent must grant read access to its content URI, or the receiving viewer could
			// not open the file.
			assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		}
	}

	/** With download support on (command 79), Download again on a Completed row fetches the file, not the local proxy's reply. */
	@Test
	public void j24_downloadAgainWithDownloadSupportOnFetchesTheFile() throws Exception {
		// Android's proxy settings leave no host out; the JVM's leave loopback sites out.
		System.setProperty("http.nonProxyHosts", "");
		long id = insertRow(url("/files/report.pdf"), "report.pdf", 1, 0);
		BrowserActivity activity = AppTestSupport.startBrowser();
		AppTestSupport.run(79);
		try {
			AppTestSupport.run(24);
			pickRowAction(openDownloads(shadowOf(activity).getNextStartedActivity()), 1, 0, 1);
			startRequestedService();
			waitFor(() -> App.getDownloadService() == null);
			assertEquals("PDF-REPORT", read(new File(folder, "report.pdf")));
			assertEquals(1, TableDownload.select(id).getStatus());
		} finally {
			// Runs in finally so the command and the property are undone even when an assertion
			// fails, and the property does not reach later tests in the same JVM.
			AppTestSupport.run(79);
			System.clearProperty("http.nonProxyHosts");
		}
	}

	/** Android 12 and later: an app that targets 31 or higher must say whether each PendingIntent may be changed. */
	@Implements(PendingIntent.class)
	public static class PendingIntentOnAndroid12 extends ShadowPendingIntent {
		/**
		 * Only getActivity is shadowed, so only PendingIntents built through it are checked.
		 */
		@Implementation
		protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
			// Throws like the platform when the target is 31 or higher and neither mutability flag
			// is set, so an app that omits the flag fails here.
			if (context.getApplicationInfo().targetSdkVersion >= 31 && (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
				throw new IllegalArgumentException("Targeting S+ requires FLAG_IMMUTABLE or FLAG_MUTABLE");
			}
			return ShadowPendingIntent.getActivity(context, requestCode, intent, flags);
		}
	}

	@Test
	@Config(shadows = PendingIntentOnAndroid12.class)
	public void j110_downloadsFinishOnAndroid12() throws Exception {
		// A device runs the app with the target that its packaged manifest declares.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageArchiveInfo("target/resources.ap_", 0).applicationInfo.targetSdkVersion;
		long done = insertRow(url("/files/report.pdf"), "report.pdf", 5, 0);
		// No handler serves /missing.bin, so the server answers 404 and this row ends in failure;
		// its failure notification must also build a PendingIntent without throwing.
		long missing = insertRow(url("/missing.bin"), "missing.bin", 5, 0);
		BrowserActivity activity = AppTestSupport.startBrowser();
		AppTestSupport.idle(11);
		startRequestedService();
		waitFor(() -> App.getDownloadService() == null);

		assertEquals(1, TableDownload.select(done).getStatus());
		assertEquals("PDF-REPORT", read(new File(folder, "report.pdf")));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("download failed", shadowOf(manager).getNotification((int) missing).extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
	}

	/** The Stopped list's long-press item says what it does: the partial file goes and the download starts from the start. */
	@Test
	public void j114_stoppedRowsLongPressItemDownloadsAgainFromTheStart() throws Exception {
		insertRow(url("/files/report.pdf"), "report.pdf", 3, 0);
		folder.mkdirs();
		File part = new File(folder, "report.pdf");
		Files.write(part.toPath(), "PDF-R".getBytes(StandardCharsets.UTF_8));
		BrowserActivity activity = AppTestSupport.startBrowser();
		AppTestSupport.run(24);
		pickRowAction(openDownloads(shadowOf(activity).getNextStartedActivity()), 2, 0, 0);
		assertEquals("Download again from the start", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
		startRequestedService();
		waitFor(() -> App.getDownloadService() == null);
		// A null Range shows the request began from byte 0 instead of resuming after the partial
		// file.
		assertNull(rangeAsked);
		assertEquals("PDF-REPORT", read(part));
	}

	@Test
	public void j115_captureAndPdfLandInTheChosenFoldersAndThePdfComesFromTheChosenService() throws Exception {
		// What Settings > General stores: the folder picked by its folder preference, the service
		// picked by its list preference.
		File chosen = new File(Environment.getExternalStorageDirectory(), "MyFolder");
		File captures = new File(Environment.getExternalStorageDirectory(), "MyCaptures");
		App.setPreferenceString("conf_general_downloaddir", chosen.getAbsolutePath());
		App.setPreferenceString("conf_general_capture", captures.getAbsolutePath());
		App.setPreferenceString("conf_general_download_pdf_type", "1");
		// The converter's address is fixed in the code: the loopback site stands in for it as the
		// network's proxy, and records the request the app makes.
		ProxySelector network = ProxySelector.getDefault();
		// Sends every connection the JVM opens to the loopback site; because a proxied request
		// carries the absolute URL, the /index.php handler records the full address the app asked
		// for.
		ProxySelector.setDefault(ProxySelector.of(site.getAddress()));
		try {
			BrowserActivity activity = AppTestSupport.startBrowser();
			EditText urlText = activity.findViewById(R.id.AddressbarSuggestLayoutTextView);
			urlText.setText("http://example.com/page");
			urlText.onEditorAction(EditorInfo.IME_ACTION_GO);
			AppTestSupport.idle();

			AppTestSupport.run(30);
			// Item 1 of the dialog from command 30 saves a capture; the test waits for exactly one
			// .jpg in the capture folder.
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
			waitFor(() -> captures.list() != null && captures.list().length == 1 && captures.list()[0].endsWith(".jpg"));

			AppTestSupport.run(91);
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
			// The page address is form-encoded into the url parameter of the converter's request.
			assertEquals("http://pdfmyurl.com/index.php?url=http%3A%2F%2Fexample.com%2Fpage", serviceAsked);
			DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppTestSupport.idle();
			startRequestedService();
			waitFor(() -> App.getDownloadService() == null);
		} finally {
			// Restored in finally so the proxy setting cannot leak into other tests.
			ProxySelector.setDefault(network);
		}
		// The saved name comes from the page's host plus .pdf, in the chosen download folder.
		assertEquals("PDF-OF-PAGE", read(new File(chosen, "example.com.pdf")));
	}

	/** The name the download dialog offers for a URL. */
	private static String nameOffered(String url) throws Exception {
		// The latest dialog is kept so the wait below can tell when a new one has opened.
		Dialog before = ShadowDialog.getLatestDialog();
		DownloadInfo info = new DownloadInfo();
		info.setUrl(url);
		DownloadManager.download(RuntimeEnvironment.getApplication(), info, true, true, null);
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		return ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.MovieDialogSpinnerFileName)).getText().toString();
	}

	@Test
	public void fileNameComesFromUrlOrContentDispositionAndNeverReplacesAFile() throws Exception {
		assertEquals("report.pdf", nameOffered(url("/files/report.pdf")));
		// The last path segment is "get", so the name must come from the Content-Disposition
		// header, whose percent-encoded filename decodes to "annual report.pdf".
		assertEquals("annual report.pdf", nameOffered(url("/files/get?id=7")));
		folder.mkdirs();
		new File(folder, "report.pdf").createNewFile();
		// An existing file is never replaced: the name gets a counter before the extension, and
		// each taken name moves it on by one.
		assertEquals("report-1.pdf", nameOffered(url("/files/report.pdf")));
		new File(folder, "report-1.pdf").createNewFile();
		assertEquals("report-2.pdf", nameOffered(url("/files/report.pdf")));
	}

	@Test
	public void textDataUrlIsSavedAsItsTextAndOneWithoutPayloadFails() throws Exception {
		long text = insertRow("data:text/plain,Hello%20data", "text.txt", 5, 0);
		long empty = insertRow("data:text/plain", "empty.txt", 5, 0);

		// Calls onStartCommand with a null intent directly, as the host does when it restarts a
		// sticky service, so every pending row runs.
		Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 1);
		waitFor(() -> App.getDownloadService() == null);
		assertEquals(1, TableDownload.select(text).getStatus());
		// The data URL's percent escapes are decoded, so %20 becomes a space in the saved text.
		assertEquals("Hello data", read(new File(folder, "text.txt")));
		// A data URL with no comma has no payload, and that row fails with status 4.
		assertEquals(4, TableDownload.select(empty).getStatus());
	}

	@Test
	public void fileNameFromAnEncodedSlashInTheUrlStaysInTheFolder() throws Exception {
		// The encoded slash decodes to "old/paper.pdf", and the offered name keeps only what
		// follows the slash, so the file cannot end up in a subfolder.
		assertEquals("paper.pdf", nameOffered(url("/files/report.pdf/old%2Fpaper.pdf")));
	}

	@Test
	public void restartedServiceFailsOn404AndDroppedConnectionAndCancelsOnRequest() throws Exception {
		long missing = insertRow(url("/missing.bin"), "missing.bin", 5, 0);
		long dropped = insertRow(url("/files/drop.bin"), "drop.bin", 5, 0);
		long slow = insertRow(url("/files/slow.bin"), "slow.bin", 5, 0);

		// The host restarts a sticky service with no intent: every job still downloading resumes.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// The service asks to be restarted after being killed, which is why a restart comes with a
		// null intent.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
		waitFor(() -> TableDownload.select(missing).getStatus() == 4 && TableDownload.select(dropped).getStatus() == 4);
		assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
		// Status 5 while the first half is held open: slow.bin is still downloading when the other
		// two rows have failed.
		assertEquals(5, TableDownload.select(slow).getStatus());

		service.cancelDownload(slow);
		release.countDown();
		waitFor(() -> App.getDownloadService() == null);
		// Cancelling moves the row to status 2, Cancelled, and removes its notification even
		// though the server then sends the rest.
		assertEquals(2, TableDownload.select(slow).getStatus());
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification((int) slow));
		Notification failed = shadowOf(manager).getNotification((int) missing);
		assertEquals("download failed", failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());

		Intent otherTap = shadowOf(shadowOf(manager).getNotification((int) dropped).contentIntent).getSavedIntent();
		// Each failed notification's tap carries its own row id, not a shared one.
		assertEquals(dropped, otherTap.getLongExtra(TableDownload.Column.ID.column, 0));

		// Each notification's tap opens the downloads screen on its own row: here the failed tab.
		ViewPager pager = openDownloads(shadowOf(failed.contentIntent).getSavedIntent());
		assertEquals(4, pager.getCurrentItem());
		// Compared as sets because the Failed list's order between the two rows is not fixed.
		assertEquals(java.util.Set.of("drop.bin", "missing.bin"), java.util.Set.of(names(pager, 4).split(" ")));
	}

	@Test
	public void emptyFileNameInDialogFallsBackToTheUrlsNameBesideExistingFile() throws Exception {
		folder.mkdirs();
		Files.write(new File(folder, "report.pdf").toPath(), "MINE".getBytes(StandardCharsets.UTF_8));
		AppTestSupport.startBrowser();
		shadowOf(AppTestSupport.nowTab().getWebView()).getDownloadListener()
				.onDownloadStart(url("/files/report.pdf"), "TestAgent", "", "application/pdf", 10);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.MovieDialogSpinnerFileName)).setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		startRequestedService();
		waitFor(() -> App.getDownloadService() == null);

		assertEquals("report-1.pdf", onlyRow().getSaveFileName());
		assertEquals("PDF-REPORT", read(new File(folder, "report-1.pdf")));
		// The user's existing file keeps its contents; the download went to report-1.pdf beside
		// it.
		assertEquals("MINE", read(new File(folder, "report.pdf")));
	}
}
