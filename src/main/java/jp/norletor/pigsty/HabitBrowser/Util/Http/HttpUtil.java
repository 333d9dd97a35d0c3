/*
 * Chooses names for downloaded files: a name is guessed from the URL and response headers, then
 * suffixed with a counter until it does not collide with an existing file in the target directory.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Http;

import android.net.Uri;
import android.webkit.URLUtil;

import java.io.File;
import java.util.regex.Pattern;

public class HttpUtil {

    /**
     * Returns a file name that does not yet exist in the directory.
     * @param name File name
     * @return Unique file name
     */
    public static String duplicateName(File root, String name) {
        // The extension starts at the last dot, so "a.tar.gz" splits into "a.tar" and ".gz"; a
        // name without a dot has no extension.
        String before = (name.contains(".")) ? name.substring(0, name.lastIndexOf(".")) : name;
        String after = (name.contains(".")) ? name.substring(name.lastIndexOf(".")) : "";

        // Tries name, then name-1, name-2 and so on: with report.pdf and report-1.pdf present the
        // result is report-2.pdf. The dash is added only once, on the first collision.
        int count = 0;
        while (true) {
            File file = new File(root, name);
            if (file.exists()) {
                if (count == 0) {
                    before += "-";
                }
                name = before + (++count) + after;
            } else {
                break;
            }
        }

        return name;
    }

    /**
     * Get download file name from URL and response headers.
     * @return File name
     */
    public static String getDownloadFileName(File destDir, String url, String contentDisposition, String contentType) {
        String name = URLUtil.guessFileName(url, contentDisposition, contentType);
        if (name != null && !name.isEmpty()) {
            return HttpUtil.duplicateName(destDir, name);
        }

        // Used only when guessFileName yields nothing: the last path segment, or "download", gets
        // the content type's subtype as an extension when it has no dot, so "download" with
        // "image/png" becomes "download.png".
        Uri uri = Uri.parse(url);
        name = uri.getLastPathSegment();
        if (name == null) {
            name = "download";
        }
        if (!name.contains(".")) {
            String[] contentTypeStrings = contentType.split(Pattern.quote("/"));
            String extension = (contentTypeStrings.length > 1) ? contentTypeStrings[1] : "";
            if (contentTypeStrings.length > 1) {
                name += "." + extension;
            }
        }

        return HttpUtil.duplicateName(destDir, name);
    }
}
