/*
 * Maps DownloadInfo records to the download table and reaches that table through the app's content
 * resolver at the DOWNLOAD contract URI, not through a database handle. The two conversions are
 * createContentValues and getDownloadInfo: insert and update write through the first, while select
 * and selectDownloading build records through the second. Rows are split by status, with value 5
 * returned by selectDownloading and every other value covered by deleteAll and
 * selectNotDownloading. The Column enum and the overrides at the end give the base table its
 * column names, SQL types, index flags, table name and schema version.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Download.Table;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class TableDownload extends AbstractSQLiteTable {

    /**
     * Each constant carries the stored column name, its SQLite type and whether the base table
     * indexes it. ID, STARTDATE and STATUS are flagged, which are the columns this class filters
     * or sorts on.
     */
    public enum Column implements ISQLiteColumn {

        ID("_id", "INTEGER", true),
        URL("url", "TEXT", false),
        SAVEDIR("saveDir", "TEXT", false),
        SAVEFILE("saveFile", "TEXT", false),
        STARTDATE("startDate", "INTEGER", true),
        STATUS("status", "INTEGER", true),
        COMPLETEOP("completeOp", "INTEGER", false),
        REFERER("referer", "TEXT", false),
        UA("ua", "TEXT", false),
        COOKIE("cookie", "TEXT", false),
        MIMETYPE("mimeType", "TEXT", false),
        CONTENTDISPOTION("contentDispotion", "TEXT", false),
        FORMENCODE("formEncode", "INTEGER", false),
        /**
         * The stored name is postDate, so SQL and cursor lookups must use Column.POSTDATA.column
         * rather than the constant's name.
         */
        POSTDATA("postDate", "BLOB", false),
        DOWNLOADSIZE("downloadSize", "INTEGER", false),
        PROGRESS("progress", "INTEGER", false);

        public final String column;
        public final String type;
        public final boolean index;
        Column(String col, String type, boolean index) {
            this.column = col;
            this.type = type;
            this.index = index;
        }

        @Override
        public String getName() {
            return this.column;
        }

        @Override
        public String getType() {
            return this.type;
        }

        @Override
        public boolean isIndex() {
            return this.index;
        }
    }

    public static final String table = "download";

    /**
     * Puts every column except ID, so the same values serve both insert and update without
     * touching the primary key. The in-memory connection is not included.
     */
    public static ContentValues createContentValues(DownloadInfo data) {
        ContentValues res = new ContentValues();
        res.put(Column.URL.column, data.getUrl());
        res.put(Column.SAVEDIR.column, data.getSaveDirectory());
        res.put(Column.SAVEFILE.column, data.getSaveFileName());
        res.put(Column.STARTDATE.column, data.getStartDate());
        res.put(Column.STATUS.column, data.getStatus());
        res.put(Column.COMPLETEOP.column, data.getCompleteOperation());
        res.put(Column.REFERER.column, data.getReferer());
        res.put(Column.UA.column, data.getUserAgent());
        res.put(Column.COOKIE.column, data.getCookie());
        res.put(Column.MIMETYPE.column, data.getMimeType());
        res.put(Column.CONTENTDISPOTION.column, data.getContentDispotion());
        res.put(Column.FORMENCODE.column, Util.convertBooleanToInt(data.isFormEncode()));
        res.put(Column.POSTDATA.column, data.getPostData());
        res.put(Column.DOWNLOADSIZE.column, data.getDownloadSize());
        res.put(Column.PROGRESS.column, data.getProgress());
        return res;
    }

    /**
     * Removes at most the row whose ID matches; the ID is passed as a bound argument, not spliced
     * into the SQL.
     */
    public static void delete(long id) {
        App.getInstance().getContentResolver().delete(
                TableDownload.getUri(),
                new StringBuilder().append(Column.ID.column).append(" = ?").toString(),
                new String[] {String.valueOf(id)});
    }

    /**
     * Removes every row whose status is not 5 and keeps the rows with status 5.
     */
    public static void deleteAll() {
        App.getInstance().getContentResolver().delete(
                TableDownload.getUri(),
                new StringBuilder().append(Column.STATUS.column).append(" <> ?").toString(),
                new String[] {"5"});
    }

    /**
     * Reads the row the cursor is currently on, without moving the cursor. Lookups are by column
     * name, so the cursor's projection must include every column; the queries here pass a null
     * projection for that reason.
     */
    public static DownloadInfo getDownloadInfo(Cursor cursor) {
        DownloadInfo res = new DownloadInfo();
        res.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.column)));
        res.setUrl(cursor.getString(cursor.getColumnIndex(Column.URL.column)));
        res.setSaveDirectory(cursor.getString(cursor.getColumnIndex(Column.SAVEDIR.column)));
        res.setSaveFileName(cursor.getString(cursor.getColumnIndex(Column.SAVEFILE.column)));
        res.setStartDate(cursor.getLong(cursor.getColumnIndex(Column.STARTDATE.column)));
        res.setStatus(cursor.getInt(cursor.getColumnIndex(Column.STATUS.column)));
        res.setCompleteOperation(cursor.getInt(cursor.getColumnIndex(Column.COMPLETEOP.column)));
        res.setReferer(cursor.getString(cursor.getColumnIndex(Column.REFERER.column)));
        res.setUserAgent(cursor.getString(cursor.getColumnIndex(Column.UA.column)));
        res.setCookie(cursor.getString(cursor.getColumnIndex(Column.COOKIE.column)));
        res.setMimeType(cursor.getString(cursor.getColumnIndex(Column.MIMETYPE.column)));
        res.setContentDispotion(cursor.getString(cursor.getColumnIndex(Column.CONTENTDISPOTION.column)));
        res.setFormEncode(Util.convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(Column.FORMENCODE.column))));
        res.setPostData(cursor.getBlob(cursor.getColumnIndex(Column.POSTDATA.column)));
        res.setDownloadSize(cursor.getLong(cursor.getColumnIndex(Column.DOWNLOADSIZE.column)));
        res.setProgress(cursor.getLong(cursor.getColumnIndex(Column.PROGRESS.column)));
        return res;
    }

    public static Uri getUri() {
        return Contract.DOWNLOAD.contentUri;
    }

    /**
     * The content resolver returns the new row's URI, and parseId reads its last path segment as
     * the new row ID.
     */
    public static long insert(DownloadInfo data) {
        Uri uri = App.getInstance().getContentResolver().insert(
                TableDownload.getUri(),
                TableDownload.createContentValues(data));
        return ContentUris.parseId(uri);
    }

    /**
     * Limits the query to one row by ID. Returns null when no row matches or when any exception,
     * such as a null cursor, is logged.
     */
    public static DownloadInfo select(long id) {
        DownloadInfo res = null;
        Cursor cursor = null;
        try {
            cursor = App.getInstance().getContentResolver().query(
                    TableDownload.getLimitUri(TableDownload.getUri(), 1),
                    null,
                    new StringBuilder().append(Column.ID.column).append(" = ?").toString(),
                    new String[] {String.valueOf(id)},
                    Column.ID.column);
            // The early return still runs the finally block, so the cursor is closed on every
            // path.
            if (!cursor.moveToFirst()) {
                return res;
            }
            res = getDownloadInfo(cursor);
        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return res;
    }

    /**
     * Rows come back in ascending ID order. If nothing matches, the list is empty. If reading
     * fails partway, the rows already added are kept and the error is logged.
     */
    public static List<DownloadInfo> selectDownloading() {
        List<DownloadInfo> res = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = App.getInstance().getContentResolver().query(
                    TableDownload.getUri(),
                    null,
                    new StringBuilder().append(Column.STATUS.column).append(" = ?").toString(),
                    new String[] {"5"},
                    Column.ID.column);
            if (cursor.moveToFirst()) {
                do {
                    DownloadInfo data = getDownloadInfo(cursor);
                    res.add(data);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return res;
    }

    /**
     * Reads only the directory and file name columns to build the path, skipping a full
     * DownloadInfo. Returns null when the ID is missing or on a logged error.
     */
    public static File selectFile(long id) {
        File res = null;
        Cursor cursor = null;
        try {
            cursor = App.getInstance().getContentResolver().query(
                    TableDownload.getLimitUri(TableDownload.getUri(), 1),
                    null,
                    new StringBuilder().append(Column.ID.column).append(" = ?").toString(),
                    new String[] {String.valueOf(id)},
                    Column.ID.column);
            if (!cursor.moveToFirst()) {
                return res;
            }
            String saveFileName = cursor.getString(cursor.getColumnIndex(Column.SAVEFILE.column));
            String saveDir = cursor.getString(cursor.getColumnIndex(Column.SAVEDIR.column));
            res = new File(new File(saveDir), saveFileName);
        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return res;
    }

    /**
     * The caller owns the returned cursor and must close it. Rows are ordered with the newest
     * start date first, and exceptions from the query are not caught here.
     */
    public static Cursor selectNotDownloading() {
        return App.getInstance().getContentResolver().query(
                TableDownload.getUri(),
                null,
                new StringBuilder().append(Column.STATUS.column).append(" <> ?").toString(),
                new String[] {"5"},
                new StringBuilder().append(Column.STARTDATE.column).append(" DESC").toString());
    }

    /**
     * Overwrites every non-ID column of the row whose ID equals data.getId(), so the record must
     * already carry the ID returned by insert.
     */
    public static void update(DownloadInfo data) {
        App.getInstance().getContentResolver().update(
                TableDownload.getUri(),
                TableDownload.createContentValues(data),
                new StringBuilder().append(Column.ID.column).append(" = ?").toString(),
                new String[] {String.valueOf(data.getId())});
    }

    /**
     * Writes only the status column and leaves progress, size and every other column untouched.
     */
    public static void updateStatus(long id, int status) {
        ContentValues cv = new ContentValues();
        cv.put(Column.STATUS.column, status);
        App.getInstance().getContentResolver().update(
                TableDownload.getUri(),
                cv,
                new StringBuilder().append(Column.ID.column).append(" = ?").toString(),
                new String[] {String.valueOf(id)});
    }

    /**
     * Hands all enum constants to the base table, which builds the schema from their names, types
     * and index flags.
     */
    @Override
    protected ISQLiteColumn[] getColumns() {
        return Column.values();
    }

    @Override
    public String tableName() {
        return table;
    }

    @Override
    public int version() {
        return 1;
    }

    @Override
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
