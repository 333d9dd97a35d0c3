/*
 * Stores browsing history in the history table and keeps one row per URL. addHistory deletes the
 * old rows for a URL and inserts a new one with its access count raised by one. Queries go through
 * the content resolver; their exceptions are logged, and they return empty results or null.
 * historyAddCount counts inserts in memory, and applyHitoryAddCount moves that count into the
 * history_add_counter preference. clean prunes by the retention setting only after that counter
 * exceeds 100, then resets it.
 */
package jp.norletor.pigsty.HabitBrowser.Features.History.Table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.History.Model.HistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class TableHistory extends AbstractSQLiteTable {
	
	private static final String table = "history";
	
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
		// Upgrading from a version below 14 adds the accessCount column and its index. Rows that
		// already exist get no value in it.
		if (oldVersion < 14) {
			db.execSQL("ALTER TABLE history ADD accessCount INTEGER");
			db.execSQL("CREATE INDEX IDX_history_accessCount ON history(accessCount)");
		}
	}
	
	@Override
	protected ISQLiteColumn[] getColumns() {
		return Column.values();
	}
	
	public static ContentValues createContentValues(HistoryInfo info) {
		ContentValues values = new ContentValues();
		values.put(Column.URL.getName(), info.getUrl());
		values.put(Column.TITLE.getName(), info.getTitle());
		values.put(Column.LAST_DATE.getName(), info.getLastDate());
		values.put(Column.ACCESS_COUNT.getName(), info.getAccessCount());
		return values;
	}
	
	/**
	 * Every column is read by name, so the cursor must contain all five, as a null projection
	 * gives.
	 */
	public static HistoryInfo getHistoryInfo(Cursor cursor) {
		HistoryInfo item = new HistoryInfo();
		item.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.getName())));
		item.setUrl(cursor.getString(cursor.getColumnIndex(Column.URL.getName())));
		item.setTitle(cursor.getString(cursor.getColumnIndex(Column.TITLE.getName())));
		item.setLastDate(cursor.getLong(cursor.getColumnIndex(Column.LAST_DATE.getName())));
		item.setAccessCount(cursor.getLong(cursor.getColumnIndex(Column.ACCESS_COUNT.getName())));
		return item;
	}
	
	/**
	 * Runs on a thread from ThreadUtil.runRowPriority and returns before the write happens.
	 * Example: a URL whose newest row has accessCount 3 is replaced by one row with accessCount 4
	 * and the current time.
	 */
	public static void addHistory(final String title, final String url) {
		ThreadUtil.runRowPriority(new Runnable() {
			@Override
			public void run() {
				SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), getUri(), new SQLiteProvider.OnTransactionListener() {
					@Override
					public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
						HistoryInfo info = new HistoryInfo();
						info.setLastDate(System.currentTimeMillis());
						info.setTitle(title);
						info.setUrl(url);
						info.setAccessCount(1L);
						
						// Limit 1 with lastDate DESC returns the newest row for the URL, which
						// supplies the count that gets incremented.
						List<HistoryInfo> list = selectUrl(url, 1);
						if (list.size() > 0) {
							// Deletes every row with this URL, not only the newest one, so earlier
							// duplicates collapse into the single new row.
							db.delete(Column.URL.getName() + " = ?", new String[] {url});
							info.setAccessCount(list.get(0).getAccessCount() + 1L);
						}
						
						db.insert(createContentValues(info));
						
						// The count is held only in memory until applyHitoryAddCount persists it.
						historyAddCount++;
					}
					
					@Override
					public void onError(Exception e) {
					}
				});
			}
		});
	}
	
	private static int historyAddCount = 0;
	
	/**
	 * Adds the pending count to the stored counter and zeroes it. Example: a stored 90 plus 15
	 * pending gives 105, which is past the threshold clean checks.
	 */
	public static void applyHitoryAddCount() {
		if (historyAddCount > 0) {
			App.setPreferenceInt("history_add_counter",
					App.getPreferenceInt("history_add_counter", 0) + historyAddCount);
			historyAddCount = 0;
		}
	}
	
	/**
	 * Each id is deleted with its own statement inside one transaction. An empty set deletes
	 * nothing.
	 */
	public static void delete(final HashSet<Long> idList) {
		SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), getUri(), new SQLiteProvider.OnTransactionListener() {
			@Override
			public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
				for (long id : idList) {
					db.delete(Column.ID.getName() + " = ?", new String[] {String.valueOf(id)});
				}
			}

			@Override
			public void onError(Exception e) {
			}
		});
	}
	
	/**
	 * The where clause and its arguments go to the provider unchanged.
	 */
	public static void deleteKeyword(String where, String[] whereArgs) {
		App.getInstance().getContentResolver().delete(getUri(), where, whereArgs);
	}
	
	public static void deleteAll() {
		App.getInstance().getContentResolver().delete(getUri(), null, null);
		// The counter is reset as well, since nothing is left to prune.
		App.setPreferenceInt("history_add_counter", 0);
	}

	/**
	 * The limit is applied through getLimitUri and the newest rows come first. On an exception,
	 * the rows read so far are returned, so the result is never null.
	 */
	public static List<HistoryInfo> selectUrl(String url, int limit) {
		List<HistoryInfo> res = new ArrayList<>();
		
		Cursor cursor = null;
		try {
			cursor = App.getInstance().getContentResolver().query(getLimitUri(getUri(), limit),
					null, Column.URL.getName() + " = ?", new String[] {url}, Column.LAST_DATE.getName() + " DESC");
			if(cursor.moveToFirst()) {
				do {
					res.add(getHistoryInfo(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
		
		return res;
	}

	public static List<HistoryInfo> selectUrlTitle(String value, int limit) {
		List<HistoryInfo> res = new ArrayList<>();
		
		Cursor cursor = null;
		try {
			// The value is wrapped in % on both sides, so news matches any URL or title containing
			// it. The most-accessed rows come first, and ties are broken by the newest.
			cursor = App.getInstance().getContentResolver().query(getLimitUri(getUri(), limit),
					null, Column.URL.getName() + " LIKE ? OR " + Column.TITLE.getName() + " LIKE ?", new String[] {"%" + value + "%", "%" + value + "%"},
					Column.ACCESS_COUNT.getName() + " DESC, " + Column.LAST_DATE.getName() + " DESC");
			if(cursor.moveToFirst()) {
				do {
					res.add(getHistoryInfo(cursor));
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
	 * Returns null both when no row matches and when the query throws.
	 */
	public static HistoryInfo select(long id) {
		Cursor cursor = null;
		try {
			cursor = App.getInstance().getContentResolver().query(getLimitUri(getUri(), 1),
					null, Column.ID.getName() + " = ?", new String[] {String.valueOf(id)}, null);
			if(!cursor.moveToFirst()) {
				return null;
			}
			return getHistoryInfo(cursor);
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
		
		return null;
	}
	
	/**
	 * Returns all rows, newest first, and the caller is responsible for closing the cursor.
	 */
	public static Cursor getCursor() {
		return App.getInstance().getContentResolver().query(getUri(), null, null, null, Column.LAST_DATE.getName() + " DESC");
	}
	
	public static String[] selectList(int limit) {
		Cursor cursor = null;
		try {
			// The projection is the url column only, so getHistoryInfo can't be used and URLs are
			// read directly into an array sized by getCount.
			cursor = App.getInstance().getContentResolver().query(getLimitUri(getUri(), limit),
					new String[] {Column.URL.getName()}, null, null, Column.LAST_DATE.getName() + " DESC");
			if (cursor.moveToFirst()) {
				String[] arr = new String[cursor.getCount()];
				int i = 0;
				do {
					arr[i++] = cursor.getString(cursor.getColumnIndex(Column.URL.getName()));
				}
				while (cursor.moveToNext());
				return arr;
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
		
		// Reached when there are no rows or an exception occurred, and gives an empty array rather
		// than null.
		return new String[] {};
	}
	
	public static Uri getUri() {
		return Contract.HISTORY.contentUri;
	}
	
	public static void clean() {
		// Pruning runs only after more than 100 counted adds since the last reset. The retention
		// setting defaults to 1.
		if (App.getPreferenceInt("history_add_counter", 0) > 100) {
			String where = null;
			String[] whereArgs = null;
			
			switch (App.getPreferenceInt("conf_history_save_where", 1)) {
			case 0: // 最近1年
				where = Column.LAST_DATE.getName() + " < ?";
				// 31536000000 ms is 365 × 86,400,000, so rows last used more than 365 days ago are
				// deleted.
				whereArgs = new String[] { String.valueOf(System.currentTimeMillis() - 31536000000L) };
				break;
			case 1: // 最近6ヶ月
				where = Column.LAST_DATE.getName() + " < ?";
				// 15552000000 ms is 180 days, so rows last used more than 180 days ago are
				// deleted.
				whereArgs = new String[] { String.valueOf(System.currentTimeMillis() - 15552000000L) };
				break;
			case 2: // 最新10000件
				where = Column.ID.getName() + " IN (SELECT " + Column.ID.getName() + " FROM history ORDER BY " + Column.LAST_DATE.getName() + " DESC LIMIT -1 OFFSET 10000)";
				break;
			case 3: // 最新5000件
				where = Column.ID.getName() + " IN (SELECT " + Column.ID.getName() + " FROM history ORDER BY " + Column.LAST_DATE.getName() + " DESC LIMIT -1 OFFSET 5000)";
				break;
			case 4: // 最新1000件
				where = Column.ID.getName() + " IN (SELECT " + Column.ID.getName() + " FROM history ORDER BY " + Column.LAST_DATE.getName() + " DESC LIMIT -1 OFFSET 1000)";
				break;
			case 5: // 最新500件
				where = Column.ID.getName() + " IN (SELECT " + Column.ID.getName() + " FROM history ORDER BY " + Column.LAST_DATE.getName() + " DESC LIMIT -1 OFFSET 500)";
				break;
			case 6: // 最新100件
				where = Column.ID.getName() + " IN (SELECT " + Column.ID.getName() + " FROM history ORDER BY " + Column.LAST_DATE.getName() + " DESC LIMIT -1 OFFSET 100)";
				break;
			}

			// A setting outside 0 to 6 leaves where null, so nothing is deleted and the counter
			// keeps growing.
			if (where != null) {
				App.getInstance().getContentResolver().delete(getUri(), where, whereArgs);
				App.setPreferenceInt("history_add_counter", 0);
			}
		}
	}
	
	/**
	 * Column name, SQL type and index flag for each column, read by the base table through
	 * getColumns. Every column is indexed.
	 */
	public enum Column implements ISQLiteColumn {
		ID				("_id",					"INTEGER",	true),
		URL 			("url",					"TEXT", 	true),
		TITLE 			("title",				"TEXT", 	true),
		LAST_DATE 		("lastDate",			"INTEGER", 	true),
		ACCESS_COUNT	("accessCount",			"INTEGER", 	true),
		;
		
		public final String column;
		public final String type;
		public final boolean index;
		
		Column(String column, String type, boolean index) {
			this.column = column;
			this.type = type;
			this.index = index;
		}
		
		@Override
		public String getName() {
			return column;
		}
		
		@Override
		public String getType() {
			return type;
		}
		
		@Override
		public boolean isIndex() {
			return index;
		}
	}
}
