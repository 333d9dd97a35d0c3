/*
 * Exercises the archive list screen. savePage inserts a row through the archive content provider
 * and writes the matching archive/<id>.xml MHTML file and archive/<id>.png thumbnail. Tests then
 * open ArchiveActivity from the browser, read its ListView rows, and hand the activity's result
 * back to BrowserActivity by hand. Opening a row is checked through the new archive tab and the
 * <id>.html file it loads; deletion is checked against both the provider rows and the files in the
 * archive directory. The request intent travels out through a one-element array, so the result can
 * be delivered for that exact request.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Archive;

import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Model.ArchiveInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Table.TableArchive;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** Saved pages: the list (command 76), opening one in an archive tab, deleting them with their files. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveScreenTest {

	/** A page saved as the engine saves it (MHTML in archive/<id>.xml) with its thumbnail (archive/<id>.png). */
	static long savePage(String url, String title, String text, long date) throws Exception {
		ArchiveInfo info = new ArchiveInfo();
		info.setUrl(url);
		info.setTitle(title);
		info.setInsertDate(date);
		// The id is parsed from the Uri the provider returns, so the file names follow the row's
		// _id.
		long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(TableArchive.getUri(), TableArchive.createContentValues(info)));
		File dir = IOUtil.getDirectory("archive");
		// A minimal MHTML file with a single text/html part between "----B" boundaries; the page
		// body is the given text inside html and body tags.
		String mht = "From: <Saved by the engine>\r\nSnapshot-Content-Location: " + url + "\r\nSubject: " + title
				+ "\r\nMIME-Version: 1.0\r\nContent-Type: multipart/related; type=\"text/html\"; boundary=\"----B\"\r\n\r\n"
				+ "------B\r\nContent-Type: text/html\r\nContent-Transfer-Encoding: quoted-printable\r\nContent-Location: " + url
				+ "\r\n\r\n<html><body>" + text + "</body></html>\r\n------B--\r\n";
		// Written as ISO-8859-1 bytes, the same charset the test uses when it reads the extracted
		// html back.
		Files.write(new File(dir, id + ".xml").toPath(), mht.getBytes(StandardCharsets.ISO_8859_1));
		try (FileOutputStream out = new FileOutputStream(new File(dir, id + ".png"))) {
			// A blank 62x49 PNG serves as the thumbnail.
			Bitmap.createBitmap(62, 49, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return id;
	}

	static List<Long> rows() {
		List<Long> res = new ArrayList<>();
		// Sorting by _id returns ids in insertion order whatever their dates. With a null
		// projection, column 0 is read as the id.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(TableArchive.getUri(), null, null, null, "_id")) {
			while (c.moveToNext()) {
				res.add(c.getLong(0));
			}
		}
		return res;
	}


	static ArchiveActivity openArchives(BrowserActivity browser, Intent[] request, int count) {
		// Command 76 starts the archive screen for a result, and listed then waits for the given
		// number of rows.
		AppTestSupport.run(76);
		return listed(browser, request, count);
	}

	static ArchiveActivity listed(BrowserActivity browser, Intent[] request, int count) {
		// The intent is kept in request[0] so the caller can later deliver ArchiveActivity's
		// result for it.
		request[0] = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(ArchiveActivity.class.getName(), request[0].getComponent().getClassName());
		ArchiveActivity archives = AppTestSupport.startFrom(ArchiveActivity.class, request[0]);
		ListView list = archives.findViewById(R.id.ActivityArchiveLayoutListView);
		// Waits for laid-out child rows, because row reads child views.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == count);
		return archives;
	}

	static View row(ArchiveActivity archives, int position) {
		return ((ListView) archives.findViewById(R.id.ActivityArchiveLayoutListView)).getChildAt(position);
	}

	/** The activity's own options menu; its delete item handed back as the window does. */
	static void pickDelete(ArchiveActivity archives) {
		// The menu is filled by the activity's own onCreateOptionsMenu. Item 0 must be the delete
		// entry, and it is passed to onMenuItemSelected under the options-panel feature id, as a
		// window would pass it.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(archives);
		archives.onCreateOptionsMenu(menu);
		android.view.MenuItem item = menu.getItem(0);
		assertEquals(archives.getString(R.string.historylist_delete_history), item.getTitle().toString());
		archives.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsSavedPagesAndOpensOneInArchiveTab() throws Exception {
		// One hour back, with the older page a day before that, so newest-first order lists id at
		// row 0.
		long date = System.currentTimeMillis() - 3600000L;
		long older = savePage("http://127.0.0.1/old", "Old page", "old text", date - 86400000L);
		long id = savePage("http://127.0.0.1/saved", "Saved page", "saved text", date);
		BrowserActivity browser = AppTestSupport.startBrowser();
		Intent[] request = new Intent[1];
		ArchiveActivity archives = openArchives(browser, request, 2);

		// Newest first: title, URL, date and thumbnail.
		View first = row(archives, 0);
		assertEquals("Saved page", text(first, R.id.ActivityArchiveLayoutItemTitleTextView));
		assertEquals("http://127.0.0.1/saved", text(first, R.id.ActivityArchiveLayoutItemUrlTextView));
		assertEquals(DateUtils.formatDateTime(archives, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME),
				text(first, R.id.ActivityArchiveLayoutItemDateTextView));
		assertEquals("Old page", text(row(archives, 1), R.id.ActivityArchiveLayoutItemTitleTextView));
		ImageView thumbnail = first.findViewById(R.id.ActivityArchiveLayoutItemThumbnailImageView);
		waitFor(() -> thumbnail.getDrawable() != null);

		// Tapping the title panel finishes the screen with a result, which the browser then
		// receives by hand.
		first.findViewById(R.id.ActivityArchiveLayoutItemTitlePanel).performClick();
		assertTrue(archives.isFinishing());
		shadowOf(browser).receiveResult(request[0], shadowOf(archives).getResultCode(), shadowOf(archives).getResultIntent());
		AppTestSupport.idle();

		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
		assertTrue(AppTestSupport.nowTab().isArchive);
		File html = new File(IOUtil.getDirectory("archive"), id + ".html");
		assertEquals(Uri.fromFile(html).toString(), AppTestSupport.loadedUrl());
		assertTrue(new String(Files.readAllBytes(html.toPath()), StandardCharsets.ISO_8859_1).contains("saved text"));
		assertEquals("http://127.0.0.1/saved", AppTestSupport.nowTab().getWebView().getPageUrl());
		// Only the opened page is extracted; the older one gets no .html file.
		assertFalse(new File(IOUtil.getDirectory("archive"), older + ".html").exists());
	}

	@Test
	public void deletesCheckedPagesThenAllWithTheirFiles() throws Exception {
		long a = savePage("http://127.0.0.1/a", "A", "a", System.currentTimeMillis() - 2000);
		long b = savePage("http://127.0.0.1/b", "B", "b", System.currentTimeMillis() - 1000);
		long c = savePage("http://127.0.0.1/c", "C", "c", System.currentTimeMillis());
		BrowserActivity browser = AppTestSupport.startBrowser();
		// The internal address habit:archives, typed in the address bar, opens the same screen.
		android.widget.EditText address = browser.findViewById(R.id.AddressbarSuggestLayoutTextView);
		address.setText("habit:archives");
		address.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
		AppTestSupport.idle();
		ArchiveActivity archives = listed(browser, new Intent[1], 3);
		File dir = IOUtil.getDirectory("archive");

		// Checked rows (C and A, rows 0 and 2): their rows and archive/<id>.* files go.
		row(archives, 0).findViewById(R.id.ActivityArchiveLayoutItemDeleteCheckBox).performClick();
		row(archives, 2).findViewById(R.id.ActivityArchiveLayoutItemDeleteCheckBox).performClick();
		pickDelete(archives);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(archives.getString(R.string.dialog_title_selectdelete), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The rows are polled until only B's remains, and files are checked after that.
		waitFor(() -> rows().size() == 1);
		assertEquals(List.of(b), rows());
		assertFalse(new File(dir, a + ".xml").exists() || new File(dir, a + ".png").exists());
		assertFalse(new File(dir, c + ".xml").exists() || new File(dir, c + ".png").exists());
		assertTrue(new File(dir, b + ".xml").exists());

		// Nothing checked: the delete asks for all, and the archive folder goes with them.
		ListView list = archives.findViewById(R.id.ActivityArchiveLayoutListView);
		waitFor(() -> list.getChildCount() == 1);
		pickDelete(archives);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(archives.getString(R.string.dialog_title_alldelete), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows().isEmpty());
		assertFalse(new File(dir, b + ".xml").exists());
		waitFor(() -> list.getChildCount() == 0);
		// With no rows left, the empty-list panel is shown.
		assertEquals(View.VISIBLE, archives.findViewById(R.id.ListViewNonePanel).getVisibility());
	}
}
