/*
 * Routes content URIs of the form authority/table and authority/table/id to SQLite tables, using
 * the first path segment as the table name and the optional second segment as an _id filter. Each
 * provider operation first checks the URI against the matcher. It then merges the id into the
 * caller's selection through appendSelection and appendSelectionArgs, runs on the helper's
 * database and notifies the resolver. The static helpers reach the database through the instance
 * stored by onCreate, so they need the provider to have been created first. beginTransaction runs
 * a listener's work inside one transaction through TransactionDatabase, which can also end that
 * transaction early.
 */
package jp.norletor.pigsty.HabitBrowser.Util.SQLite;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.widget.Adapter;
import android.widget.CursorAdapter;
import android.widget.ListView;

import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class SQLiteProvider extends ContentProvider {

	/**
	 * Shared by every instance and filled once in the static block; URIs that were never
	 * registered match as NO_MATCH.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteHelper sqLiteHelper = null;
	/**
	 * Holds null until onCreate runs, so getInstance and the static database helpers that call it
	 * depend on the provider having been created.
	 */
	private static SQLiteProvider instance = null;

	static {
		// Each contract registers two patterns: the bare table name for the whole table (allCode)
		// and table/# for one row, where # matches only a numeric segment (byIdCode).
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.BOOKMARK.table.tableName(), Contract.BOOKMARK.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.BOOKMARK.table.tableName() + "/#", Contract.BOOKMARK.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.HISTORY.table.tableName(), Contract.HISTORY.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.HISTORY.table.tableName() + "/#", Contract.HISTORY.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.INTENT.table.tableName(), Contract.INTENT.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.INTENT.table.tableName() + "/#", Contract.INTENT.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.SEARCHHISTORY.table.tableName(), Contract.SEARCHHISTORY.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.SEARCHHISTORY.table.tableName() + "/#", Contract.SEARCHHISTORY.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.SPEEDDIAL.table.tableName(), Contract.SPEEDDIAL.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.SPEEDDIAL.table.tableName() + "/#", Contract.SPEEDDIAL.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.TAB.table.tableName(), Contract.TAB.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.TAB.table.tableName() + "/#", Contract.TAB.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.TABHISTORY.table.tableName(), Contract.TABHISTORY.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.TABHISTORY.table.tableName() + "/#", Contract.TABHISTORY.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.THEME.table.tableName(), Contract.THEME.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.THEME.table.tableName() + "/#", Contract.THEME.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.ACTIONTOOLBAR.table.tableName(), Contract.ACTIONTOOLBAR.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.ACTIONTOOLBAR.table.tableName() + "/#", Contract.ACTIONTOOLBAR.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.URLPATTERN.table.tableName(), Contract.URLPATTERN.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.URLPATTERN.table.tableName() + "/#", Contract.URLPATTERN.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.USERAGENT.table.tableName(), Contract.USERAGENT.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.USERAGENT.table.tableName() + "/#", Contract.USERAGENT.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.USERAGENTPATTERN.table.tableName(), Contract.USERAGENTPATTERN.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.USERAGENTPATTERN.table.tableName() + "/#", Contract.USERAGENTPATTERN.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.HABITCOMMAND.table.tableName(), Contract.HABITCOMMAND.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.HABITCOMMAND.table.tableName() + "/#", Contract.HABITCOMMAND.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.USERSCRIPT.table.tableName(), Contract.USERSCRIPT.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.USERSCRIPT.table.tableName() + "/#", Contract.USERSCRIPT.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.USERSCRIPTURL.table.tableName(), Contract.USERSCRIPTURL.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.USERSCRIPTURL.table.tableName() + "/#", Contract.USERSCRIPTURL.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.DOWNLOAD.table.tableName(), Contract.DOWNLOAD.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.DOWNLOAD.table.tableName() + "/#", Contract.DOWNLOAD.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.ARCHIVE.table.tableName(), Contract.ARCHIVE.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.ARCHIVE.table.tableName() + "/#", Contract.ARCHIVE.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.WEBVIEWDATA.table.tableName(), Contract.WEBVIEWDATA.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.WEBVIEWDATA.table.tableName() + "/#", Contract.WEBVIEWDATA.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.ADBLOCK.table.tableName(), Contract.ADBLOCK.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.ADBLOCK.table.tableName() + "/#", Contract.ADBLOCK.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.SEARCHENGINE.table.tableName(), Contract.SEARCHENGINE.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.SEARCHENGINE.table.tableName() + "/#", Contract.SEARCHENGINE.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.GESTURE.table.tableName(), Contract.GESTURE.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.GESTURE.table.tableName() + "/#", Contract.GESTURE.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.SETTINGPATTERN.table.tableName(), Contract.SETTINGPATTERN.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.SETTINGPATTERN.table.tableName() + "/#", Contract.SETTINGPATTERN.byIdCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.GESTURESIMPLE.table.tableName(), Contract.GESTURESIMPLE.allCode);
		sUriMatcher.addURI("jp.norletor.pigsty.HabitBrowser.provider", Contract.GESTURESIMPLE.table.tableName() + "/#", Contract.GESTURESIMPLE.byIdCode);
	}

	/**
	 * Only URIs whose segment count is not 1 get "_id = ?" put in front, and the caller's clause
	 * is wrapped in parentheses so an OR inside it cannot escape the id test; for bookmark/5 with
	 * "title = ?" the result is "_id = ? AND (title = ?)".
	 */
	static String appendSelection(Uri uri, String selection) {
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments.size() != 1) {
			StringBuilder builder = new StringBuilder();
			builder.append("_id").append(" = ?");
			if (selection != null) {
				builder.append(" AND (").append(selection).append(")");
			}
			selection = builder.toString();
		}
		return selection;
	}

	/**
	 * Puts the id segment first so it lines up with the leading "_id = ?" from appendSelection;
	 * both must be applied to the same URI, e.g. bookmark/5 with ["x"] gives ["5", "x"], and a
	 * null or empty array gives ["5"].
	 */
	static String[] appendSelectionArgs(Uri uri, String[] selectionArgs) {
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments.size() != 1) {
			if (selectionArgs == null || selectionArgs.length == 0) {
				selectionArgs = new String[]{pathSegments.get(1)};
			} else {
				String[] returnArgs = new String[selectionArgs.length + 1];
				returnArgs[0] = pathSegments.get(1);
				System.arraycopy(selectionArgs, 0, returnArgs, 1, selectionArgs.length);
				selectionArgs = returnArgs;
			}
		}
		return selectionArgs;
	}

	/**
	 * Does nothing for a null listener. If the listener returns without ending the transaction, it
	 * is marked successful and committed. If the listener throws, the error is logged and passed
	 * to onError and the transaction ends without success, which rolls it back. Either way a
	 * single notifyChange is sent for the given URI afterwards. The outer catch reports failures
	 * in opening the database or ending the transaction.
	 */
	public static void beginTransaction(ContentResolver resolver, Uri uri, OnTransactionListener listener) {
		if (listener != null) {
			try {
				SQLiteDatabase db = getInstance().getSqLiteHelper().getWritableDatabase();
				db.beginTransaction();
				boolean isEndTransaction = false;
				TransactionDatabase tdb = new TransactionDatabase(db, uri, resolver);
				try {
					listener.onExecuteDatabase(tdb);
					// Read before setTransactionSuccessful because, once the listener has ended
					// the transaction through tdb, no transaction is active and SQLiteDatabase
					// would reject that call.
					isEndTransaction = tdb.isEndTransaction();
					if (!isEndTransaction) {
						db.setTransactionSuccessful();
					}
				} catch (Exception ex) {
					Util.LogError(ex);
					listener.onError(ex);
				} finally {
					// tdb is checked again because the listener may have ended the transaction and
					// then thrown, leaving the local flag false; ending it twice would fail.
					if (!isEndTransaction && !tdb.isEndTransaction()) {
						db.endTransaction();
					}
				}
				resolver.notifyChange(uri, null);
			} catch (Exception ex) {
				Util.LogError(ex);
				listener.onError(ex);
			}
		}
	}

	/**
	 * Accepts any code equal to some contract's allCode or byIdCode and throws
	 * IllegalArgumentException otherwise, so the provider operations never touch a table that was
	 * not registered.
	 */
	private static void checkUri(Uri uri) {
		int code = sUriMatcher.match(uri);

		for (Contract contract : Contract.values()) {
			if (code == contract.allCode) {
				return;

			}
			if (code == contract.byIdCode) {
				return;
			}
		}
		throw new IllegalArgumentException("unknown uri : " + uri);
	}

	/**
	 * Skips null and already-closed cursors, and logs rather than rethrows any failure from close,
	 * so it can be called freely from cleanup code.
	 */
	public static void closeCursor(Cursor cursor) {
		try {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception ex) {
			Log.e(App.getAppName(), "", ex);
		}
	}

	/**
	 * Only adapters that are CursorAdapter instances have their cursor closed; the adapter itself
	 * is left in place, still holding that cursor.
	 */
	public static void closeListViewCursor(ListView listView) {
		if (listView != null) {
			try {
				Adapter adapter = listView.getAdapter();
				if (adapter != null && adapter instanceof CursorAdapter) {
					CursorAdapter cursorAdapter = (CursorAdapter) adapter;
					Cursor cursor = cursorAdapter.getCursor();
					SQLiteProvider.closeCursor(cursor);
				}
			} catch (Exception ex) {
				Log.e(App.getAppName(), "", ex);
			}
		}
	}

	/**
	 * Runs on the writable database outside any content URI, so no change notification is sent to
	 * observers.
	 */
	public static void execSQL(String sql) {
		SQLiteDatabase db = getInstance().getSqLiteHelper().getWritableDatabase();
		db.execSQL(sql);
	}

	public static void execSQL(String sql, String[] bindArgs) {
		SQLiteDatabase db = getInstance().getSqLiteHelper().getWritableDatabase();
		db.execSQL(sql, bindArgs);
	}

	public static SQLiteProvider getInstance() {
		return instance;
	}

	/**
	 * Returns the id segment parsed with Util.parseLong, or 0 when the URI names only a table;
	 * tab/12 gives 12.
	 */
	public static long getPk(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return (segments.size() > 1) ? Util.parseLong(segments.get(1)) : 0L;
	}

	/**
	 * Uses the readable database with no notification URI; the caller owns the returned cursor and
	 * must close it, for example with closeCursor.
	 */
	public static Cursor rawQuery(String sql, String[] selectionArgs) {
		SQLiteDatabase db = getInstance().getSqLiteHelper().getReadableDatabase();
		return db.rawQuery(sql, selectionArgs);
	}

	/**
	 * The table name comes from the first path segment; an id URI limits the delete to that row,
	 * and the returned count is the number of rows removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteProvider.checkUri(uri);
		SQLiteDatabase db = this.sqLiteHelper.getWritableDatabase();
		int count;
		selection = SQLiteProvider.appendSelection(uri, selection);
		selectionArgs = SQLiteProvider.appendSelectionArgs(uri, selectionArgs);
		count = db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	public SQLiteHelper getSqLiteHelper() {
		return sqLiteHelper;
	}

	/**
	 * Returns mimeTypeForMany for a table URI and mimeTypeForOne for an id URI, with the same
	 * unknown-URI exception as checkUri.
	 */
	@Override
	public String getType(Uri uri) {
		int code = sUriMatcher.match(uri);

		for (Contract contract : Contract.values()) {
			if (code == contract.allCode) {
				return contract.mimeTypeForMany;

			}
			if (code == contract.byIdCode) {
				return contract.mimeTypeForOne;
			}
		}
		throw new IllegalArgumentException("unknown uri : " + uri);
	}

	/**
	 * insertOrThrow raises an SQLException instead of returning -1, and observers are notified on
	 * the new row's URI (the given URI with the row id appended) rather than on the table URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteProvider.checkUri(uri);
		SQLiteDatabase db = this.sqLiteHelper.getWritableDatabase();
		long rowId = db.insertOrThrow(uri.getPathSegments().get(0), null, values);
		Uri returnUri = ContentUris.withAppendedId(uri, rowId);
		getContext().getContentResolver().notifyChange(returnUri, null);
		return returnUri;
	}

	/**
	 * Opens "habitbrowser.sqlite" with schema version 23 passed to SQLiteHelper, then publishes
	 * this object for the static helpers; returning true reports a successful load.
	 */
	@Override
	public boolean onCreate() {
		this.sqLiteHelper = new SQLiteHelper(this.getContext(), "habitbrowser.sqlite", null, 23);
		SQLiteProvider.instance = this;
		return true;
	}

	/**
	 * A "distinct" query parameter with any value, even empty, turns on DISTINCT, and "limit" is
	 * passed as the LIMIT clause, e.g. history?limit=10; a missing limit means no limit. The
	 * cursor is registered on the URI so it learns of later notifyChange calls.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteProvider.checkUri(uri);
		boolean distinct = uri.getQueryParameter("distinct") != null;
		String limit = uri.getQueryParameter("limit");
		SQLiteDatabase db = this.sqLiteHelper.getReadableDatabase();
		selection = SQLiteProvider.appendSelection(uri, selection);
		selectionArgs = SQLiteProvider.appendSelectionArgs(uri, selectionArgs);
		Cursor cursor = db.query(distinct, uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder, limit);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Like delete, an id URI restricts the update to that row; observers are notified on the URI
	 * that was passed in.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteProvider.checkUri(uri);
		SQLiteDatabase db = this.sqLiteHelper.getWritableDatabase();
		int count;
		selection = SQLiteProvider.appendSelection(uri, selection);
		selectionArgs = SQLiteProvider.appendSelectionArgs(uri, selectionArgs);
		count = db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * onExecuteDatabase runs inside the open transaction; onError can be called for a failure in
	 * the listener or in the surrounding database setup.
	 */
	public interface OnTransactionListener {
		void onError(Exception ex);

		void onExecuteDatabase(TransactionDatabase db);
	}

	/**
	 * Bound to the URI given to beginTransaction: delete, insert and update act on that URI's
	 * table and id, while query takes its own URI. None of these send notifications;
	 * beginTransaction sends one at the end.
	 */
	public static class TransactionDatabase {
		private ContentResolver resolver = null;
		private boolean endTransaction = false;
		private SQLiteDatabase db = null;
		private Uri uri = null;

		TransactionDatabase(SQLiteDatabase db, Uri uri, ContentResolver resolver) {
			this.db = db;
			this.uri = uri;
			this.resolver = resolver;
		}

		public int delete(String selection, String[] selectionArgs) {
			selection = SQLiteProvider.appendSelection(this.uri, selection);
			selectionArgs = SQLiteProvider.appendSelectionArgs(this.uri, selectionArgs);
			return this.db.delete(this.uri.getPathSegments().get(0), selection, selectionArgs);
		}

		/**
		 * Commits early; the flag makes repeated calls, endTransactionFailed and
		 * beginTransaction's final steps do nothing afterwards.
		 */
		public void endTransaction() {
			if (this.endTransaction == false) {
				this.endTransaction = true;
				this.db.setTransactionSuccessful();
				this.db.endTransaction();
			}
		}

		/**
		 * Ends the transaction without marking it successful, so its changes are rolled back;
		 * later end calls are ignored.
		 */
		public void endTransactionFailed() {
			if (this.endTransaction == false) {
				this.endTransaction = true;
				this.db.endTransaction();
			}
		}

		public void execSQL(String sql, String[] binds) {
			this.db.execSQL(sql, binds);
		}

		/**
		 * Returns the new row id; a failed insert throws, which beginTransaction catches and turns
		 * into a rollback.
		 */
		public long insert(ContentValues values) {
			return this.db.insertOrThrow(this.uri.getPathSegments().get(0), null, values);
		}

		public boolean isEndTransaction() {
			return endTransaction;
		}

		/**
		 * The URI is used as given, with no checkUri call; distinct, limit and the id filter work
		 * as in the provider's query.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			boolean distinct = uri.getQueryParameter("distinct") != null;
			String limit = uri.getQueryParameter("limit");
			selection = SQLiteProvider.appendSelection(uri, selection);
			selectionArgs = SQLiteProvider.appendSelectionArgs(uri, selectionArgs);
			Cursor cursor = this.db.query(distinct, uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder, limit);
			cursor.setNotificationUri(resolver, uri);
			return cursor;
		}

		public int update(ContentValues values, String selection, String[] selectionArgs) {
			selection = SQLiteProvider.appendSelection(this.uri, selection);
			selectionArgs = SQLiteProvider.appendSelectionArgs(this.uri, selectionArgs);
			return this.db.update(this.uri.getPathSegments().get(0), values, selection, selectionArgs);
		}
	}
}
