/*
 * Holds one download's request details (URL, referer, user agent, cookie, MIME type, content
 * disposition and an optional form-encoded post body), where it is saved, and its status and byte
 * counts. TableDownload turns it into database values and back. The HttpURLConnection field is
 * held only in memory: TableDownload's conversions neither write nor read it. The static helpers
 * turn a byte count and a total size into display text, adding a percentage only when the total is
 * known.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Download.Model;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;
import java.net.HttpURLConnection;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

public class DownloadInfo extends AbstractSQLiteModel {

    private String url = null;
    private String saveDirectory = null;
    private String saveFileName = null;
    private long startDate = 0;
    /**
     * TableDownload's queries compare this against 5: selectDownloading returns rows with that
     * value, while deleteAll and selectNotDownloading act on all other rows.
     */
    private int status = 0;
    private int completeOperation = 0;
    private String referer = null;
    private String userAgent = null;
    private String cookie = null;
    private String mimeType = null;
    private String contentDispotion = null;
    private boolean formEncode = false;
    private byte[] postData = null;
    /**
     * Zero or less means the total is unknown; the string helpers then show only the progress
     * bytes.
     */
    private long downloadSize = 0;
    private long progress = 0;

    // others
    private HttpURLConnection connection = null;

    /**
     * Both parts go through Formatter.formatFileSize, so units follow the given context.
     */
    public static String createProgressString(Context context, long progress, long downloadSize) {
        String str;
        // A positive total is required before dividing, which prevents division by zero. For
        // example, progress 1023 and total 2048 give 100 * 1023 / 2048 = 49 after integer
        // division, shown as both sizes followed by (49%).
        if (0 < downloadSize) {
            str = new StringBuilder()
                    .append(Formatter.formatFileSize(context, progress))
                    .append(" / ")
                    .append(Formatter.formatFileSize(context, downloadSize))
                    .append(" (")
                    .append((int) (100 * progress / downloadSize))
                    .append("%)")
                    .toString();
        } else {
            // With no known total there is no percentage, only the formatted progress.
            str = Formatter.formatFileSize(context, progress);
        }
        return str;
    }

    /**
     * Same layout as createProgressString, with the stop label from the app's string resources
     * added after the percentage.
     */
    public static String createStopString(Context context, long progress, long downloadSize) {
        String str;
        if (0 < downloadSize) {
            str = new StringBuilder()
                    .append(Formatter.formatFileSize(context, progress))
                    .append(" / ")
                    .append(Formatter.formatFileSize(context, downloadSize))
                    .append(" (")
                    .append((int) (100 * progress / downloadSize))
                    .append("%) ")
                    .append(App.getStrings(R.string.download_list_completed_stop))
                    .toString();
        } else {
            // When the total is unknown the result matches createProgressString and carries no
            // stop label.
            str = Formatter.formatFileSize(context, progress);
        }
        return str;
    }

    /**
     * Uses this record's own progress and download size.
     */
    public String createProgressString(Context context) {
        return createProgressString(context, getProgress(), getDownloadSize());
    }

    public int getCompleteOperation() {
        return completeOperation;
    }

    /**
     * A record rebuilt by TableDownload.getDownloadInfo has null here until a connection is set
     * again.
     */
    public HttpURLConnection getConnection() {
        return connection;
    }

    public String getContentDispotion() {
        return contentDispotion;
    }

    public String getCookie() {
        return cookie;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getPostData() {
        return postData;
    }

    public long getProgress() {
        return progress;
    }

    public String getReferer() {
        return referer;
    }

    public String getSaveDirectory() {
        return saveDirectory;
    }

    /**
     * Joins directory and file name the same way TableDownload.selectFile does. Both must be set,
     * because java.io.File rejects a null path or child with a NullPointerException.
     */
    public File getSaveFile() {
        return new File(new File(getSaveDirectory()), getSaveFileName());
    }

    public String getSaveFileName() {
        return saveFileName;
    }

    public long getStartDate() {
        return startDate;
    }

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Persisted as an integer column, converted through Util in both directions.
     */
    public boolean isFormEncode() {
        return formEncode;
    }

    public void setCompleteOperation(int completeOperation) {
        this.completeOperation = completeOperation;
    }

    public void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void setContentDispotion(String disposition) {
        this.contentDispotion = disposition;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public void setFormEncode(boolean formEncode) {
        this.formEncode = formEncode;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setSaveDirectory(String saveDirectory) {
        this.saveDirectory = saveDirectory;
    }

    public void setSaveFileName(String saveFileName) {
        this.saveFileName = saveFileName;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
