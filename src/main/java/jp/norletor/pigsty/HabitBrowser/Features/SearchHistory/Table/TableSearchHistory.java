/*
 * Stores search keywords and the time each was used in one SQLite table, reached through the app's
 * content resolver at getUri(). insert, inside one transaction, removes any earlier row with the
 * same keyword before adding a fresh one, so each keyword keeps a single newest entry. select
 * reads rows newest first, optionally filtered by substring, and converts each with
 * getSearchHitoryInfo. clean and deleteAll remove rows.
 */
package jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Model.SearchHistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class TableSearchHistory extends AbstractSQLiteTable {

	//table名の宣言
	private static final String table = "searchhistory";

	//テーブルのカラムを定義
	public static enum Column implements ISQLiteColumn {
		ID("_id", "INTEGER", true)
		, KEYWORD("keyword", "TEXT", true)
		, DATE("date", "INTEGER", true)
		;

		public final String column;
		public final String type;
		public final boolean index;

		Column(String column, String type, boolean isIndex) {
			this.column = column;
			this.type = type;
			this.index = isIndex;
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

	//各種オーバーライド
	@Override
	public int version() {
		return 1;
	}

	@Override
	public String tableName() {
		return table;
	}

	@Override
	protected ISQLiteColumn[] getColumns() {
		// Returns all enum constants, so a column added to Column is reported here with no other
		// change.
		return TableSearchHistory.Column.values();
	}

	@Override
	public void update(SQLiteDatabase db, int oldVer, int newVer) {
		//ver1
	}

	/**
	 * Runs only when seven days have passed since the time saved in preferences, which defaults to
	 * 0, so the first call always runs. For example, a last run 8 days ago gives 8×86400000 =
	 * 691200000 ≥ 604800000, so rows dated before now − 2592000000 are removed and the new run
	 * time is saved.
	 */
	public static void clean() {
		//前回実行時からの時間を取得
		long execTime = App.getPreferenceLong("system_clean_before_search_history", 0);

		//既に一定時間(7日)が経過してるか判定
		if (System.currentTimeMillis() - execTime
				>= 604800000L) {

			//30日前の時間を取得
			long date = System.currentTimeMillis() - 2592000000L;

			//過去の検索履歴を削除
			App.getInstance()
					.getContentResolver()
					.delete(TableSearchHistory.getUri(), Column.DATE.column + " < ?", new String[] {String.valueOf(date)});

			//実行時刻を保存
			App.setPreferenceLong("system_clean_before_search_history", System.currentTimeMillis());
		}
	}

	public static ContentValues createContentValues(SearchHistoryInfo info) {

		// ID is left out so the database assigns it; only keyword and date are written.
		ContentValues cv = new ContentValues();
		cv.put(Column.KEYWORD.column, info.getKeyword());
		cv.put(Column.DATE.column, info.getDate());

		return cv;
	}

	public static void deleteAll() {
		App.getInstance()
				.getContentResolver()
				.delete(TableSearchHistory.getUri(), null, null);
	}

	/**
	 * Reads the row the cursor currently points at; the cursor must include the _id, keyword and
	 * date columns.
	 */
	public static SearchHistoryInfo getSearchHitoryInfo(Cursor cursor) {

		SearchHistoryInfo info = new SearchHistoryInfo();
		info.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.column)));
		info.setKeyword(cursor.getString(cursor.getColumnIndex(Column.KEYWORD.column)));
		info.setDate(cursor.getLong(cursor.getColumnIndex(Column.DATE.column)));

		return info;
	}

	public static Uri getUri() {
		return Contract.SEARCHHISTORY.contentUri;
	}

	/**
	 * The work is handed to ThreadUtil.runRowPriority as a Runnable, so it need not have run when
	 * this method returns.
	 */
	public static void insert(final String keyword) {

		//バックグラウンドでトランザクション内で登録
		ThreadUtil.runRowPriority(new Runnable() {
			@Override
			public void run() {

				SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(),
						getUri(),
						new SQLiteProvider.OnTransactionListener() {

							@Override
							public void onExecuteDatabase(SQLiteProvider.TransactionDatabase transactionDatabase) {

								SearchHistoryInfo info = new SearchHistoryInfo();
								info.setDate(System.currentTimeMillis());
								info.setKeyword(keyword);


								//まず同じキーワードの履歴は削除
								transactionDatabase.delete(Column.KEYWORD.column + " = ?",
										new String[] {keyword});

								transactionDatabase.insert(TableSearchHistory.createContentValues(info));
							}

							@Override
							public void onError(Exception e) {

							}
						} );
			}
		});


	}

	/**
	 * A blank keyword drops the WHERE clause and returns the newest rows up to limit; otherwise
	 * "cat" becomes LIKE '%cat%', matching any keyword containing it.
	 */
	public static List<SearchHistoryInfo> select(String keyword, int limit) {

		List<SearchHistoryInfo> res = new ArrayList<SearchHistoryInfo>();
		Cursor cursor = null;

		try {
			//取得
			cursor = App.getInstance()
					.getContentResolver()
					.query(getLimitUri(getUri(), limit),
							null,
							Is.isBlank(keyword) ? null : Column.KEYWORD.column + " LIKE ?",
									Is.isBlank(keyword) ? null : new String[] {"%" + keyword + "%"},
											Column.DATE.column + " DESC");

			//取得したカーソルで移動
			if (cursor.moveToFirst()) {

				do {
					res.add(getSearchHitoryInfo(cursor));

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			// The exception is logged and the rows read before it are still returned, so callers
			// get a list, possibly empty, rather than an error.
			Util.LogError(e);


		} finally {

			//カーソルを閉じる
			SQLiteProvider.closeCursor(cursor);
		}

		return res;
	}
}
