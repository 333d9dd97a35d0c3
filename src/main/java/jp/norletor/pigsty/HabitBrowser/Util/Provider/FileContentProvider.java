package jp.norletor.pigsty.HabitBrowser.Util.Provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;

/**
 * ローカルファイルを読み取り専用で提供するプロバイダ
 *
 * content://jp.norletor.pigsty.HabitBrowser.localfile/&lt;absolute path&gt; serves the file at that
 * path. The browser opens local files through it instead of file:// URLs, so a page loaded this
 * way has no file:// origin; relative links in it resolve to the same provider.
 */
public class FileContentProvider extends ContentProvider {

	/** オーソリティ (as declared in AndroidManifest.xml) */
	public static final String AUTHORITY = "jp.norletor.pigsty.HabitBrowser.localfile";

	/**
	 * file:// URLをこのプロバイダのcontent:// URLに変換する
	 *
	 * @param fileUrl file:// URL
	 * @return content://&lt;authority&gt;&lt;path&gt; with the URL's fragment kept
	 */
	public static String convertToSaferUrl(String fileUrl) {
		Uri uri = Uri.parse(fileUrl);
		return new Uri.Builder()
				.scheme("content")
				.authority(AUTHORITY)
				.path(uri.getPath())
				.encodedFragment(uri.getEncodedFragment())
				.build()
				.toString();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Whatever mode is asked for, the file is opened read-only.
		File file = getFile(uri);
		if (!file.isFile() || isInDataDir(file)) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		String ext = IOUtil.getFileExtensionFromUrl(getFile(uri).getName());
		String type = (ext == null) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		return (type == null) ? "application/octet-stream" : type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The openable columns: file name and size.
		File file = getFile(uri);
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		if (file.isFile()) {
			cursor.addRow(new Object[] { file.getName(), file.length() });
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// 読み取り専用: nothing is written
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// 読み取り専用: nothing is deleted
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// 読み取り専用: nothing is changed
		return 0;
	}

	/**
	 * URIのパスが示すファイル
	 */
	private static File getFile(Uri uri) {
		return new File(uri.getPath() == null ? "/" : uri.getPath());
	}

	/**
	 * アプリのデータディレクトリ内のファイルかどうか
	 */
	private boolean isInDataDir(File file) {
		try {
			String dataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
}
