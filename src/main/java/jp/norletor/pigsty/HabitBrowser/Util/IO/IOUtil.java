/*
 * Static helpers for storing data in the app's private directories, for file copy and delete, for
 * reading streams and text files, and for choosing download file names. Objects use Java
 * serialization and Bundles use Parcel bytes. Stored files are named fname plus ".dat" inside
 * getDirectory(directoryName), so save/read and saveBundle/readBundle/deleteBundle find the same
 * file when given the same names. Many helpers catch and log exceptions and return null or an
 * empty value instead of throwing, while readByte passes IOException to its caller. getFileName
 * builds a name from the URL, the Content-Disposition and the MIME type, then runs it through
 * duplicateName so it does not clash with an existing file.
 */
package jp.norletor.pigsty.HabitBrowser.Util.IO;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadManager;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * ファイル・ストリーム・オブジェクト操作ライブラリ.
 */
public class IOUtil {
    /**
     * Chunk size used by readByte for each read call.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Bundleをbyte型配列へ変換.
     *
     * @param bundle bundle.
     * @return 変換結果.
     */
    public static byte[] bundleToByteArray(Bundle bundle) {
        // Stays null when any step fails, so callers must check the result.
        byte[] result = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(bundle);
            bout.write(parcel.marshall());
            parcel.recycle();
            result = bout.toByteArray();
        } catch (Exception ex) {
            Util.LogError(ex);
        }
        return result;
    }

    /**
     * byte型配列をBundleへ変換.
     *
     * @param data data.
     * @return 変換結果.
     */
    public static Bundle byteArrayToBundle(byte[] data) {
        Bundle bundle = null;
        try {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it is reset to 0 before
            // reading; without that, readBundle would find nothing to read. Null data throws
            // inside the try, and the method returns null.
            parcel.setDataPosition(0);
            // The app's class loader lets Parcelable or Serializable classes defined in the app be
            // rebuilt from the Bundle.
            bundle = parcel.readBundle(App.getContext().getClassLoader());
            parcel.recycle();
        } catch (Exception ex) {
            Util.LogError(ex);
        }
        return bundle;
    }

    /**
     * byte型配列をオブジェクトへ変換.
     *
     * @param data data.
     * @param <T> type.
     * @return 変換結果.
     */
    public static <T> T byteArrayToObject(byte[] data) {
        T result = null;
        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(new BufferedInputStream(new ByteArrayInputStream(data)));
            // The cast is unchecked, so a wrong T fails later at the caller's use, not here.
            result = (T)ois.readObject();
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            close(ois);
        }
        return result;
    }

    /**
     * Closes each non-null argument in turn and carries on after a failure, which is only logged
     * at debug level; a null or empty argument list does nothing.
     */
    public static void close(Closeable... closeables) {
        if (closeables == null || closeables.length == 0) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception ex) {
                    Log.d(App.getAppName(), "close", ex);
                }
            }
        }
    }

    /**
     * コピー処理を実施します.
     *
     * @param from File
     * @param to File
     */
    public static void copy(File from, File to) {
        // Directories are copied recursively: the target directory is created and each child is
        // copied under the same name.
        if (from.isDirectory()) {
            to.mkdirs();
            File[] files = from.listFiles();
            for (File f : files) {
                copy(f, new File(to, f.getName()));
            }
            return;
        }
        FileChannel srcChannel = null;
        FileChannel destChannel = null;
        try {
            // ソースファイルのfileチャンネルを取得する
            srcChannel = new FileInputStream(from).getChannel();
            // コピー先ファイルのfileチャンネルを取得する
            destChannel = new FileOutputStream(to).getChannel();
            // srcChannelからdestChannelへ転送する
            srcChannel.transferTo(0, srcChannel.size(), destChannel);
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            // Closing the channels also closes the file streams they came from.
            close(srcChannel, destChannel);
        }
    }

    /**
     * 外部データ保存用ディレクトリ作成.
     */
    public static File createExtraAppDirectory() {
        // Builds the directory under the external storage root, using the app's physical name; the
        // result of mkdirs is not checked, so the directory may still not exist.
        File sdRoot = Environment.getExternalStorageDirectory();
        File appDir = new File(sdRoot, App.getAppPhysicalName());
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        return appDir;
    }

    /**
     * 外部データ保存用ディレクトリ作成.
     */
    public static File createExtraDirectory(String directoryName) {
        // Creates the named subdirectory under the directory from createExtraAppDirectory.
        File appDir = createExtraAppDirectory();
        File dir = new File(appDir, directoryName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 削除処理を実施します.
     *
     * @param path 削除するファイルまたはディレクトリ
     */
    public static boolean delete(File path) {
        // A null or missing path counts as already deleted and returns true.
        if (path == null || !path.exists()) {
            return true;
        }
        // Children are deleted first because File.delete fails on a non-empty directory; their
        // results are ignored, so the return value only reports the top path.
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File f : files) {
                    delete(f);
                }
            }
        }
        return path.delete();
    }

    public static void deleteBundle(String directoryName, String fname) {
        // ファイル名作成
        String fileName = Util.concat(fname, ".dat");
        File dir = getDirectory(directoryName);
        File file = new File(dir, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * ディレクトリに存在するファイル・ディレクトリすべて削除.
     *
     * @param directory ディレクトリ
     */
    public static void deleteFiles(File directory) {
        // Removes only direct children; a subdirectory that still has files fails to delete and is
        // left in place without notice.
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File f : files) {
                    try {
                        f.delete();
                    } catch (Exception ex) {
                        // パーミッション等で削除出来ないファイル・ディレクトリは単に無視
                    }
                }
            }
        }
    }

    /**
     *  ファイル名が重複する場合はリネームします.
     */
    public static String duplicateName(File directory, String filename) {
        // 重複したファイル名に対してリネーム
        String name, ext;
        // The split is at the last dot: "a.tar.gz" gives name "a.tar" and extension ".gz", and a
        // name with no dot gets an empty extension.
        if (filename.contains(".")) {
            name = filename.substring(0, filename.lastIndexOf("."));
        } else {
            name = filename;
        }
        if (filename.contains(".")) {
            ext = filename.substring(filename.lastIndexOf("."));
        } else {
            ext = "";
        }
        // The unchanged name is tried first; if "doc.pdf" exists, the next try is "doc-1.pdf",
        // then "doc-2.pdf", because "-" is added to the base name only once.
        for (int counter = 1; ; counter++) {
            File file = new File(directory, filename);
            if (!file.exists()) {
                return filename;
            }
            if (counter == 1) {
                name += "-";
            }
            filename = name + counter + ext;
        }
    }

    /**
     * ディレクトリ取得.
     *
     * @param directoryName ディレクトリ名.
     * @return ディレクトリ.
     */
    public static File getDirectory(String directoryName) {
        // Context.getDir gives a directory private to the app; the existence check creates it if
        // it is still missing.
        File dir = App.getContext().getDir(directoryName, Context.MODE_PRIVATE);
        if (!dir.exists()) {
            // 保存用ディレクトリ作成
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 指定したURLのファイル拡張子を取得
     * @param url URL
     * @return 拡張子、取得できない場合は空文字
     */
    public static String getFileExtensionFromUrl(String url) {
        String ext = "";
        try {
            ext = MimeTypeMap.getFileExtensionFromUrl(url);
            if (Is.isBlank(ext)) {
                // 取得できない場合は文字列解析
                int point = url.lastIndexOf(".");
                if (point > 0 && point > url.lastIndexOf("/")) {
                    ext = url.substring(point + 1);
                }
            }
        } catch (Exception ex) {
            // A null URL or any parse error makes the result an empty string.
            ext = "";
        }
        return ext;
    }

    /**
     * ファイル名の作成.
     */
    public static String getFileName(File directory, String url, String contentDisposition, String mimeType) {
        // Content-Disposition が存在しない場合は
        // PathSegmentからファイル名を取得し、
        // すでにファイル名に拡張子がある場合は、ここから処理を実施
        try {
            // Fast path when there is no Content-Disposition: the last path segment is kept if it
            // ends with the MIME type's extension, or if the MIME type has no known extension and
            // the name has a dot. For example, ".../photo.jpg" with image/jpeg gives "jpg" and
            // keeps "photo.jpg".
            if (Is.isBlank(contentDisposition)) {
                Uri uri = Uri.parse(url);
                String fname = uri.getLastPathSegment();
                if (fname != null) {
                    fname = fname.substring(fname.lastIndexOf('/') + 1);
                }
                if (!Is.isBlank(fname)) {
                    // mimeTypeからファイル拡張子を判定
                    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    boolean isExistExt = fname.contains(".");
                    if ((!Is.isBlank(ext) && fname.endsWith(ext))
                            || (Is.isBlank(ext) && isExistExt)) {
                        // mimeTypeの拡張子で終わる場合、または拡張子不明かつ拡張子があるファイル名の場合、
                        // そのままファイル名使用
                        return duplicateName(directory, fname);
                    }
                }
            }
        } catch (Exception ex) {
            // 何かエラーが合った場合は、通常の手順に任せる
        }

        // ファイル名を推測
        String fname = URLUtil.guessFileName(url, contentDisposition, mimeType);
        // If the guessed name is empty, the last path segment is used, and the MIME extension is
        // added only when that segment has no dot.
        if (fname == null || fname.isEmpty()) {
            // ファイル名が存在しない場合はURLから取得
            fname = Uri.parse(url).getLastPathSegment();
            if (!fname.contains(".")) {
                if (!Is.isBlank(mimeType)) {
                    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    fname += "." + ext;
                }
            }
        }
        // A name whose end does not match the MIME extension has its last extension replaced:
        // "report.bin" with application/pdf becomes "report.pdf". A name without a dot is left as
        // it is.
        if (!Is.isBlank(mimeType)) {
            // 最後の . 以降を拡張子に置き換え
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (!Is.isBlank(ext)) {
                // 但し .があるパターン
                if (!fname.endsWith(ext)) {
                    int index = fname.lastIndexOf(".");
                    if (index != -1) {
                        fname = fname.substring(0, index) + "." + ext;
                    }
                }
            }
        }
        // Both paths end here or in the fast path, so the returned name never matches a file that
        // already exists in the directory.
        return duplicateName(directory, fname);
    }

    /**
     * テンポラリディレクトリを取得します.
     *
     * @return file
     */
    public static File getTempDir() {
        // Lives under the external app directory as "Temp"; getTempDirectory uses a different
        // place, "temp" under the download folder.
        File dir = new File(IOUtil.createExtraAppDirectory(), "Temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * テンポラリディレクトリを取得します.
     */
    public static File getTempDirectory() {
        File downloadMgr = DownloadManager.getDownloadFolder();
        File dir = new File(downloadMgr, "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * オブジェクトをbyte型配列へ変換.
     *
     * @param obj object.
     * @return 変換結果.
     */
    public static byte[] objectoToByteArray(Object obj) {
        byte[] result = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(baos));
            oos.writeObject(obj);
            // The flush pushes bytes held by the buffered stream into baos; without it toByteArray
            // could return truncated data.
            oos.flush();
            result = baos.toByteArray();
        } catch (Exception ex) {
            Util.LogError(ex);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static<T> T read(String directoryName, String fname) {
        // Returns null when the file does not exist or cannot be read back; the cast to T is
        // unchecked.
        T result = null;
        ObjectInputStream ois = null;

        try {
            // ファイル名作成
            String fileName = Util.concat(fname, ".dat");
            File dir = getDirectory(directoryName);
            File file = new File(dir, fileName);
            if (!file.exists()) {
                // ファイルが存在しない場合は処理を抜ける
                return result;
            }

            ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            result = (T) ois.readObject();
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            close(ois);
        }

        return result;
    }

    /**
     * A missing file returns null and is not deleted. When isDelete is set, the file is removed in
     * the finally block even if parsing failed, so it can be read only once.
     */
    public static Bundle readBundle(String directoryName, String fname, boolean isDelete) {
        BufferedInputStream bis = null;
        Bundle bundle = null;

        // ファイル名作成
        String fileName = Util.concat(fname, ".dat");
        File dir = getDirectory(directoryName);
        File file = new File(dir, fileName);
        if (!file.exists()) {
            // ファイルが存在しない場合は処理を抜ける
            return bundle;
        }
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            Parcel parcel = Parcel.obtain();
            // The whole file is read into memory because Parcel.unmarshall needs a single byte
            // array.
            byte[] b = readByte(bis);
            parcel.unmarshall(b, 0, b.length);
            parcel.setDataPosition(0);
            bundle = parcel.readBundle(App.getContext().getClassLoader());
            parcel.recycle();
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            close(bis);
            if (isDelete) {
                file.delete();
            }
        }
        return bundle;
    }

    /**
     * ストリームをすべて読み込む.
     *
     * @param is InputStream
     * @return 読み込んだバイト配列
     */
    public static byte[] readByte(InputStream is) throws IOException {
        byte[] buff = new byte[BUFFER_SIZE];
        int length = 0;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Reads until -1; a read of 0 bytes simply loops again. The stream is not closed here, so
        // the caller still owns it.
        while ((length = is.read(buff)) >= 0) {
            bout.write(buff, 0, length);
        }
        return bout.toByteArray();
    }

    /**
     * テキストファイルを文字列として読込む.
     * @param textFile ファイル
     * @param charset charset
     * @return String 文字列
     */
    public static String readTextFile(File textFile, String charset) {
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(textFile), charset));
            StringBuilder sb = new StringBuilder();
            String line;
            // Line breaks are rebuilt as CRLF with no trailing break, so a file ending in LF loses
            // that last break.
            while ((line = br.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception ex) {
            Util.LogError(ex);
            // Errors return an empty string, which looks the same as an empty file.
            return "";
        } finally {
            close(br);
        }
    }

    /**
     * ファイル保存.
     *
     * @param file ファイル名.
     * @param src  対象データ.
     */
    public static void save(File file, byte[] src) {
        BufferedOutputStream bos = null;

        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // Any existing file is overwritten; a failure part way through can leave a partial
            // file.
            bos.write(src);
            bos.flush();
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            close(bos);
        }
    }

    /**
     * ファイル保存.
     *
     * @param directoryName directoryName.
     * @param fname         ファイル名.
     * @param object        保存対象オブジェクト.
     */
    public static void save(String directoryName, String fname, Object object) {
        ObjectOutputStream oos = null;

        // ファイル名作成
        String fileName = Util.concat(fname, ".dat");
        File dir = getDirectory(directoryName);
        if (!dir.exists()) {
            // 保存用ディレクトリ作成
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        // The old file is removed before the new one is written with the same name.
        if (file.exists()) {
            file.delete();
        }
        try {
            oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            oos.writeObject(object);
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            // Closing the object stream flushes its buffered bytes to the file; without the close
            // the file could be left incomplete.
            close(oos);
        }
    }

    /**
     * ファイル保存.
     *
     * @param fname   ファイル名.
     * @param bundle  保存対象bundle.
     */
    public static void saveBundle(String directoryName, String fname, Bundle bundle) {
        BufferedOutputStream bos = null;

        // ファイル名作成
        String fileName = Util.concat(fname, ".dat");
        File dir = getDirectory(directoryName);
        File file = new File(dir, fileName);
        if (file.exists()) {
            file.delete();
        }

        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(bundle);
            // Writes the same marshalled Parcel bytes that bundleToByteArray returns and
            // readBundle expects.
            bos.write(parcel.marshall());
            parcel.recycle();
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            close(bos);
        }
    }
}
