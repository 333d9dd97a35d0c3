/*
 * Reads and writes the adblock SQLite table, whose rows hold a kind, a URL, an enable flag, a sort
 * position and usage counters, and converts rows to and from AdBlockItemInfo. Most methods go
 * through the app ContentResolver at the ADBLOCK content URI, while getNewOrder and updateSort run
 * raw SQL through SQLiteProvider. Multi-row work (batch deletes, count merges, re-sorting,
 * disabling block entries) runs inside SQLiteProvider.beginTransaction callbacks whose onError
 * handlers are empty. Reads that may return many rows use a URI limited to 2000 rows, and every
 * read logs exceptions and closes its cursor in finally. The kind values used here pair 0 with the
 * block list, 1 with the allow list and 2 with the page allow list.
 */
package jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Table;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Model.AdBlockItemInfo;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Util.AdBlockManager;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Url.UrlUtils;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * アドブロック
 * 
 */
public class TableAdBlock extends AbstractSQLiteTable {
	/**
	 * Fragments of the count-merge statement; updateCount(HashMap...) joins them around a count
	 * and a timestamp, giving "UPDATE adblock SET eqcount = (eqcount + N), lastUseDate = T WHERE
	 * kind = ? AND url = ?" with kind and url bound as arguments.
	 */
	private static final String table = "adblock";
	private static final String sql1 = "UPDATE " + table + " SET " + Column.EQCOUNT.getName() + " = (" + Column.EQCOUNT.getName() + " + ";
	private static final String sql2 = "), " + Column.LASTUSEDATE.getName() + " = ";
	private static final String sql3 = " WHERE " + Column.KIND.getName() + " = ? AND " + Column.URL.getName() + " = ?";
	
	/**
	 * カラム
	 * 
	 */
	public enum Column implements ISQLiteColumn {
		/**
		 * Each constant gives the column name, its SQLite type and a flag returned by isIndex;
		 * only EQCOUNT and LASTUSEDATE pass false.
		 */
		ID("_id", "INTEGER", true),
		KIND("kind", "INTEGER", true),
		URL("url", "TEXT", true),
		ENABLE("enable", "INTEGER", true),
		SORT("sort", "INTEGER", true),
		EQCOUNT("eqcount", "INTEGER", false),
		LASTUSEDATE("lastUseDate", "INTEGER", false),;
		
		public final String column;
		public final String type;
		public final boolean index;
		
		private Column(String column, String type, boolean index) {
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
	
	/**
	 * Version reported for this table to the SQLite helper layer.
	 */
	@Override
	public int version() {
		return 7;
	}
	
	@Override
	protected ISQLiteColumn[] getColumns() {
		return Column.values();
	}
	
	@Override
	public String tableName() {
		return table;
	}
	
	@Override
	public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases upgraded from a version below 10 get the LASTUSEDATE column added with ALTER
		// TABLE; rows already present hold NULL in it until written.
		if (oldVersion < 10) {
			String query;
			
			// LASTUSEDATE
			query = "ALTER TABLE " + table + " ADD " + TableAdBlock.Column.LASTUSEDATE.getName() + " INTEGER";
			db.execSQL(query);
		}
	}
	
	/**
	 * ContentValuesを作成
	 * 
	 * @param info 情報
	 * @return ContentValues
	 */
	public static ContentValues createContentValues(AdBlockItemInfo info) {
		// Copies every column except ID, so the result suits both insert (ID assigned by the
		// database) and update by ID; the enable flag is stored as an integer via
		// Util.convertBooleanToInt.
		ContentValues values = new ContentValues();
		values.put(Column.KIND.getName(), info.getKind());
		values.put(Column.URL.getName(), info.getUrl());
		values.put(Column.ENABLE.getName(), Util.convertBooleanToInt(info.isEnable()));
		values.put(Column.SORT.getName(), info.getSort());
		values.put(Column.EQCOUNT.getName(), info.getEqcount());
		values.put(Column.LASTUSEDATE.getName(), info.getLastUseDate());
		return values;
	}
	
	/**
	 * 全て削除
	 */
	public static void deleteAll() {
		// Null selection deletes every row of every kind.
		App.getContext().getContentResolver().delete(getUri(), null, null);
	}
	
	/**
	 * 指定の種類を全て削除
	 * 
	 * @param kind 種類
	 */
	public static void deleteAll(int kind) {
		// Removes all rows of one kind, with the kind passed as a bound string argument.
		App.getContext().getContentResolver().delete(getUri(), Column.KIND.getName() + " = ?", new String[] { String.valueOf(kind) } );
	}
	
	/**
	 * 指定の条件を全て削除
	 * 
	 * @param selection 条件
	 * @param selectionArgs 変数
	 */
	public static void deleteWhere(String selection, String[] selectionArgs) {
		App.getContext().getContentResolver().delete(getUri(), selection, selectionArgs);
	}
	
	/**
	 * IDが指定の値のものを削除
	 * 
	 * @param id ID
	 */
	public static void delete(long id) {
		// Deletes at most one row, matched on the primary key.
		App.getInstance().getContentResolver().delete(getUri(), Column.ID.getName() + " = ?", new String[] { String.valueOf(id) });
	}
	
	/**
	 * IDが指定の値のものを削除
	 * 
	 * @param idList IDリスト
	 */
	public static void delete(final List<Long> idList) {
		// All deletions share one transaction; each ID in the list is removed with its own delete
		// statement, so an empty list performs no writes.
		SQLiteProvider.beginTransaction(App.getContext().getContentResolver(), TableAdBlock.getUri(), new SQLiteProvider.OnTransactionListener() {
			@Override
			public void onError(Exception ex) {
			}
			
			@Override
			public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
				for (long id : idList) {
					db.delete(Column.ID.getName() + " = ?", new String[] { String.valueOf(id) });
				}
			}
		});
	}
	
	/**
	 * 禁止リストの該当するものを無効化
	 * 
	 * @param blockList 無効化するURLのリスト
	 */
	public static void disableApplyBlockList(final HashSet<String> blockList) {
		// The whole job is handed to ThreadUtil.runRowPriority, so the caller returns before any
		// row is disabled.
		ThreadUtil.runRowPriority(new Runnable() {
			@Override
			public void run() {
				SQLiteProvider.beginTransaction(App.getContext().getContentResolver(), TableAdBlock.getUri(), new SQLiteProvider.OnTransactionListener() {
					@Override
					public void onError(Exception ex) {
					}
					
					@Override
					public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
						for (String value : blockList) {
							// 無効化
							Cursor cursor = null;
							try {
								// For each URL, finds kind-0 rows whose stored URL equals the
								// value exactly (no host-path normalization), reading up to 2000
								// matches through the resolver while the transaction is open.
								cursor = App.getContext().getContentResolver().query(TableAdBlock.getLimitUri(TableAdBlock.getUri(), 2000), null, TableAdBlock.Column.KIND.getName() + " = ? AND " + TableAdBlock.Column.URL.getName() + " = ?", new String[] { "0", value }, null);
								
								// Each matching row gets ENABLE set to 0 through the transaction
								// database; a failure on one URL is logged and the loop goes on to
								// the next URL.
								if (cursor.moveToFirst()) {
									do {
										long id = cursor.getLong(cursor.getColumnIndex(TableAdBlock.Column.ID.getName()));
										
										ContentValues values = new ContentValues();
										values.put(TableAdBlock.Column.ENABLE.getName(), Util.convertBooleanToInt(false));
										db.update(values, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) } );
									} while (cursor.moveToNext());
								}
							} catch (Exception ex) {
								Util.LogError(ex);
							} finally {
								SQLiteProvider.closeCursor(cursor);
							}
						}
					}
				});
				// Runs after beginTransaction returns, so AdBlockManager reloads once, after all
				// rows have been disabled.
				AdBlockManager.reload();
			}
		});
	}
	
	/**
	 * データが存在するかを判断
	 * 
	 * @return 取得できた件数（0または1）
	 */
	public static int existsData() {
		Cursor cursor= null;
		// Any row at all makes the limit-1 query return a count of 1, an empty table returns 0,
		// and errors also return 0.
		try {
			// データ検索
			cursor = App.getContext().getContentResolver().query(getLimitUri(getUri(), 1), null, null, null, null);
			return cursor.getCount();
		} catch (Exception ex) {
			Util.LogError(ex);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
		return 0;
	}
	
	/**
	 * データが存在するかを判断
	 * 
	 * @return 存在する場合はtrue
	 */
	public static boolean existsData(int kind, String url) {
		Cursor cursor= null;
		// The URL is reduced with UrlUtils.getHostPath before matching, the same form insert(int,
		// String) stores, so a full URL and its stored host path compare equal.
		try {
			// データ検索
			cursor = App.getContext().getContentResolver().query(getLimitUri(getUri(), 1), null, TableAdBlock.Column.KIND.getName() + " = ? AND " + TableAdBlock.Column.URL.getName() + " = ?", new String[] { String.valueOf(kind), UrlUtils.getHostPath(url) }, null);
			
			return (cursor.getCount() > 0);
		} catch (Exception ex) {
			Util.LogError(ex);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
		return false;
	}
	
	/**
	 * 情報を取得
	 * 
	 * @param cursor カーソル
	 * @return 情報
	 */
	public static AdBlockItemInfo getInfo(Cursor cursor) {
		// Expects a cursor positioned on a row that contains every column; the queries here pass a
		// null projection, which returns them all.
		AdBlockItemInfo info = new AdBlockItemInfo();
		info.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.getName())));
		info.setKind(cursor.getInt(cursor.getColumnIndex(Column.KIND.getName())));
		info.setUrl(cursor.getString(cursor.getColumnIndex(Column.URL.getName())));
		info.setEnable(Util.convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(Column.ENABLE.getName()))));
		info.setSort(cursor.getInt(cursor.getColumnIndex(Column.SORT.getName())));
		info.setEqcount(cursor.getLong(cursor.getColumnIndex(Column.EQCOUNT.getName())));
		info.setLastUseDate(cursor.getLong(cursor.getColumnIndex(Column.LASTUSEDATE.getName())));
		return info;
	}
	
	/**
	 * 新しい並び順を取得する
	 * 
	 * @return 新しい並び順
	 */
	public static int getNewOrder() {
		int order = 1;
		
		Cursor cursor = null;
		try {
			// MAX(sort) + 1 gives the next free position; with sorts 1, 4 and 7 it yields 8. On an
			// empty table MAX is NULL, the column reads back as 0, and Math.max turns that into 1,
			// which is also the value kept when the query throws.
			String sql = String.format("SELECT MAX(%s) + 1 AS %s FROM %s", TableAdBlock.Column.SORT.getName(), TableAdBlock.Column.SORT.getName(), table);
			cursor = SQLiteProvider.rawQuery(sql, null);
			
			if (cursor.moveToFirst()) {
				int maxOrder = cursor.getInt(cursor.getColumnIndex(TableAdBlock.Column.SORT.getName()));
				order = Math.max(maxOrder, 1);
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
		
		return order;
	}
	
	/**
	 * uri
	 * 
	 * @return uri
	 */
	public static Uri getUri() {
		return Contract.ADBLOCK.contentUri;
	}
	
	/**
	 * 挿入
	 * 
	 * @param info 情報
	 * @return ID
	 */
	public static long insert(AdBlockItemInfo info) {
		// 挿入
		Uri uri = App.getInstance().getContentResolver().insert(getUri(), TableAdBlock.createContentValues(info));
		// The resolver returns the new row's URI, and ContentUris.parseId takes the ID from its
		// last path segment.
		return ContentUris.parseId(uri);
	}
	
	/**
	 * データを挿入
	 * 
	 * @param kind 種類
	 * @param url URL
	 */
	public static void insert(int kind, String url) {
		AdBlockItemInfo info = new AdBlockItemInfo();
		info.setKind(kind);
		info.setEnable(true);
		// Placing the new entry after the current highest sort value puts it at the end of the
		// sorted list.
		info.setSort(getNewOrder());
		// Stores only the host-path form of the URL, matching how existsData(int, String) looks
		// entries up.
		info.setUrl(UrlUtils.getHostPath(url));
		insert(info);
	}
	
	/**
	 * カウントをリセット
	 * 
	 * @param kind 種類
	 */
	public static void resetCount(int kind) {
		// Zeros both the match count and the last-use time for every row of the given kind.
		ContentValues values = new ContentValues();
		values.put(Column.EQCOUNT.getName(), 0);
		values.put(Column.LASTUSEDATE.getName(), 0);
		App.getInstance().getContentResolver().update(getUri(), values, Column.KIND.getName() + " = ?", new String[] { String.valueOf(kind) });
	}
	
	/**
	 * 指定の条件を全てカウントをリセット
	 * 
	 * @param selection 条件
	 * @param selectionArgs 変数
	 */
	public static void resetCountWhere(String selection, String[] selectionArgs) {
		// Same zeroing as resetCount, but for rows picked by a caller-supplied selection.
		ContentValues values = new ContentValues();
		values.put(Column.EQCOUNT.getName(), 0);
		values.put(Column.LASTUSEDATE.getName(), 0);
		App.getInstance().getContentResolver().update(getUri(), values, selection, selectionArgs);
	}
	
	/**
	 * 選択
	 * 
	 * @param id ID
	 * @return 情報
	 */
	public static AdBlockItemInfo select(long id) {
		AdBlockItemInfo info = null;
		Cursor cursor = null;
		try {
			// 検索
			cursor = App.getInstance().getContentResolver().query(getLimitUri(getUri(), 1), null, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) }, null);
			// Returns null when no row has this ID or the query fails.
			if (cursor.moveToFirst()) {
				info = TableAdBlock.getInfo(cursor);
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
		return info;
	}
	
	/**
	 * すべて取得<br>
	 * ※ 2000件以下しか取れない
	 * 
	 * @return 情報
	 */
	public static List<AdBlockItemInfo> selectAll() {
		List<AdBlockItemInfo> res = new ArrayList<AdBlockItemInfo>();
		Cursor cursor =null;
		
		// Rows come back in ascending sort order, and only the first 2000 are returned.
		try {
			// 検索
			cursor = App.getContext().getContentResolver().query(getLimitUri(getUri(), 2000), null, null, null, Column.SORT.getName() + " ASC");
			if (cursor.moveToFirst()) {
				do {
					res.add(TableAdBlock.getInfo(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
		return res;
	}
	
	/**
	 * 有効なもの取得
	 * 
	 * @return 情報
	 */
	public static List<AdBlockItemInfo> selectEnable() {
		List<AdBlockItemInfo> res = new ArrayList<AdBlockItemInfo>();
		Cursor cursor =null;
		
		// Only rows with ENABLE = 1, of any kind, in ascending sort order.
		try {
			// 検索
			cursor = App.getContext().getContentResolver().query(getLimitUri(getUri(), 2000), null, Column.ENABLE.getName() + " = ?", new String[] { "1" }, Column.SORT.getName() + " ASC");
			if (cursor.moveToFirst()) {
				do {
					res.add(TableAdBlock.getInfo(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
		return res;
	}
	
	/**
	 * 有効なもの取得
	 * 
	 * @param kind 種類
	 * @return 一覧
	 */
	public static List<String> selectEnableList(String kind) {
		List<String> res = new ArrayList<String>();
		Cursor cursor =null;
		
		// Returns just the URL strings of enabled rows of one kind, most-matched first because of
		// the EQCOUNT DESC order.
		try {
			// 検索
			cursor = App.getContext().getContentResolver().query(getLimitUri(getUri(), 2000), null, Column.ENABLE.getName() + " = ? AND " + Column.KIND.getName() + " = ?", new String[] { "1", kind }, Column.EQCOUNT.getName() + " DESC");
			if (cursor.moveToFirst()) {
				do {
					res.add(cursor.getString(cursor.getColumnIndex(TableAdBlock.Column.URL.getName())));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
		return res;
	}
	
	/**
	 * 並び順をカウント順にする
	 */
	public static void sortOrderCount(final int kind) {
		// Keeps the kind's existing set of sort numbers but reassigns them: the k-th row by count
		// (ties broken by last use, then URL) receives the k-th smallest current sort value. With
		// sorts 1, 2, 3 and counts A=5, B=9, C=1, B gets 1, A gets 2 and C gets 3.
		SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableAdBlock.getUri(), new SQLiteProvider.OnTransactionListener() {
			@Override
			public void onError(Exception ex) {
			}
			
			@Override
			public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
				Cursor cursor1 = null;
				Cursor cursor2 = null;
				try {
					// 現在の並び順で取得
					cursor1 = App.getInstance().getContentResolver().query(getLimitUri(TableAdBlock.getUri(), 2000), null, Column.KIND.getName() + " = ?", new String[] { String.valueOf(kind) }, Column.SORT.getName() + " ASC");
					
					// カウント順で取得
					cursor2 = App.getInstance().getContentResolver().query(getLimitUri(TableAdBlock.getUri(), 2000), null, Column.KIND.getName() + " = ?", new String[] { String.valueOf(kind) }, Column.EQCOUNT.getName() + " DESC, " + Column.LASTUSEDATE.getName() + " DESC, " + Column.URL.getName() + " ASC");
					
					// Both cursors filter on the same kind, so they have the same row count and
					// advance in step, cursor1 supplying positions and cursor2 supplying the IDs
					// that receive them.
					if (cursor1.moveToFirst()) {
						cursor2.moveToFirst();
						
						// 並び順を登録する
						do {
							long id = cursor2.getLong(cursor2.getColumnIndex(TableAdBlock.Column.ID.getName()));
							
							int sort = cursor1.getInt(cursor1.getColumnIndex(TableAdBlock.Column.SORT.getName()));
							
                            ContentValues values = new ContentValues();
                            values.put(Column.SORT.getName(), sort);
                            db.update(values, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) } );
							cursor2.moveToNext();
						} while (cursor1.moveToNext());
					}
				} catch (Exception ex) {
					Util.LogError(ex);
				} finally {
					SQLiteProvider.closeCursor(cursor1);
					SQLiteProvider.closeCursor(cursor2);
				}
			}
		});
	}
	
	/**
	 * 並び順を最終使用日順にする
	 */
	public static void sortOrderLastDate(final int kind) {
		// Same reassignment as sortOrderCount, ranking rows of the kind only by LASTUSEDATE
		// descending, so the most recently used row takes the smallest existing sort value.
		SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableAdBlock.getUri(), new SQLiteProvider.OnTransactionListener() {
			@Override
			public void onError(Exception ex) {
			}
			
			@Override
			public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
				Cursor cursor1 = null;
				Cursor cursor2 = null;
				try {
					// 現在の並び順で取得
					cursor1 = App.getInstance().getContentResolver().query(getLimitUri(TableAdBlock.getUri(), 2000), null, Column.KIND.getName() + " = ?", new String[] { String.valueOf(kind) }, Column.SORT.getName() + " ASC");
					
					// 最終使用日順で取得
					cursor2 = App.getInstance().getContentResolver().query(getLimitUri(TableAdBlock.getUri(), 2000), null, Column.KIND.getName() + " = ?", new String[] { String.valueOf(kind) }, Column.LASTUSEDATE.getName() + " DESC");
					
					// Both queries share the kind filter, so the two cursors walk the same number
					// of rows.
					if (cursor1.moveToFirst()) {
						cursor2.moveToFirst();
						
						// 並び順を登録する
						do {
							long id = cursor2.getLong(cursor2.getColumnIndex(TableAdBlock.Column.ID.getName()));
							
							int sort = cursor1.getInt(cursor1.getColumnIndex(TableAdBlock.Column.SORT.getName()));
                            
                            ContentValues values = new ContentValues();
                            values.put(Column.SORT.getName(), sort);
                            db.update(values, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) } );
							
							cursor2.moveToNext();
						} while (cursor1.moveToNext());
					}
				} catch (Exception ex) {
					Util.LogError(ex);
				} finally {
					SQLiteProvider.closeCursor(cursor1);
					SQLiteProvider.closeCursor(cursor2);
				}
			}
		});
	}
	
	/**
	 * 並び順を最終使用日順にする
	 */
	public static void sortOrderLastDateWhere(final String selection, final String[] selectionArgs) {
		// Same reassignment as sortOrderLastDate, but the row set comes from the caller's
		// selection, applied to both queries so the cursors line up.
		SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableAdBlock.getUri(), new SQLiteProvider.OnTransactionListener() {
			@Override
			public void onError(Exception ex) {
			}
			
			@Override
			public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
				Cursor cursor1 = null;
				Cursor cursor2 = null;
				try {
					// 現在の並び順で取得
					cursor1 = App.getInstance().getContentResolver().query(getLimitUri(TableAdBlock.getUri(), 2000), null, selection, selectionArgs, Column.SORT.getName() + " ASC");
					
					// 最終使用日順で取得
					cursor2 = App.getInstance().getContentResolver().query(getLimitUri(TableAdBlock.getUri(), 2000), null, selection, selectionArgs, Column.LASTUSEDATE.getName() + " DESC");
					
					if (cursor1.moveToFirst()) {
						cursor2.moveToFirst();
						
						// 並び順を登録する
						do {
							long id = cursor2.getLong(cursor2.getColumnIndex(TableAdBlock.Column.ID.getName()));
							
							int sort = cursor1.getInt(cursor1.getColumnIndex(TableAdBlock.Column.SORT.getName()));
							
                            ContentValues values = new ContentValues();
                            values.put(Column.SORT.getName(), sort);
                            db.update(values, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) } );
							
							cursor2.moveToNext();
						} while (cursor1.moveToNext());
					}
				} catch (Exception ex) {
					Util.LogError(ex);
				} finally {
					SQLiteProvider.closeCursor(cursor1);
					SQLiteProvider.closeCursor(cursor2);
				}
			}
		});
	}
	
	/**
	 * 更新
	 * 
	 * @param info 情報
	 */
	public static void update(AdBlockItemInfo info) {
		// Overwrites every column except ID for the row whose ID matches info.getId().
		App.getInstance().getContentResolver().update(getUri(), TableAdBlock.createContentValues(info), Column.ID.getName() + " = ?", new String[] { String.valueOf(info.getId()) });
	}
	
	/**
	 * カウントを更新
	 * 
	 * @param id ID
	 * @param count カウント
	 */
	public static void updateCount(long id, long count) {
		ContentValues values = new ContentValues();
		// Sets the count to an absolute value rather than adding to it, and clears the last-use
		// time to 0.
		values.put(TableAdBlock.Column.EQCOUNT.getName(), String.valueOf(count));
		values.put(TableAdBlock.Column.LASTUSEDATE.getName(), 0);
		App.getInstance().getContentResolver().update(getUri(), values, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) } );
	}
	
	/**
	 * カウントを更新
	 * 
	 * @param pageWhiteListCount ページ許可リストのカウント
	 * @param whiteListCount 許可リストのカウント
	 * @param blackListCount 禁止リストのカウント
	 */
	public static void updateCount(final HashMap<String, Long> pageWhiteListCount, final HashMap<String, Long> whiteListCount, final HashMap<String, Long> blackListCount) {
		SQLiteProvider.beginTransaction(App.getContext().getContentResolver(), TableAdBlock.getUri(), new SQLiteProvider.OnTransactionListener() {
			@Override
			public void onError(Exception ex) {
			}
			
			@Override
			public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
				// One timestamp is taken for the whole batch, so every row updated in this call
				// gets the same lastUseDate.
				String time = String.valueOf(System.currentTimeMillis());
				for (Map.Entry<String, Long> entry : pageWhiteListCount.entrySet()) {
					String url = entry.getKey();
					long count = entry.getValue();
					// The count is a long, so it goes into the SQL as a plain number, and the row
					// is matched on kind and URL. With count 3 for a URL, that row's eqcount grows
					// by 3 and its lastUseDate becomes the batch time; a URL with no row changes
					// nothing.
					String sql = Util.concat(sql1, String.valueOf(count), sql2, time, sql3);
					db.execSQL(sql, new String[] { "2", url });
				}
				for (Map.Entry<String, Long> entry : whiteListCount.entrySet()) {
					String url = entry.getKey();
					long count = entry.getValue();
					String sql = Util.concat(sql1, String.valueOf(count), sql2, time, sql3);
					db.execSQL(sql, new String[] { "1", url });
				}
				for (Map.Entry<String, Long> entry : blackListCount.entrySet()) {
					String url = entry.getKey();
					long count = entry.getValue();
					String sql = Util.concat(sql1, String.valueOf(count), sql2, time, sql3);
					db.execSQL(sql, new String[] { "0", url });
				}
			}
		});
	}
	
	/**
	 * 有効状態を更新
	 * 
	 * @param id ID
	 * @param value 有効状態
	 */
	public static void updateEnable(long id, boolean value) {
		ContentValues values = new ContentValues();
		values.put(Column.ENABLE.getName(), Util.convertBooleanToInt(value));
		App.getInstance().getContentResolver().update(getUri(), values, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) } );
	}
	
	/**
	 * 並び替え
	 */
	public static void updateSort(long id, int beforePosition, int afterPosition) {
		// Moving up, e.g. from 5 to 2: rows with sort 2, 3 and 4 shift to 3, 4 and 5, freeing slot
		// 2.
		if (beforePosition > afterPosition) {
			String sql = String.format("UPDATE %s SET SORT = SORT + 1 WHERE %s < %d AND %s >= %d", table, Column.SORT.getName(), beforePosition, Column.SORT.getName(), afterPosition);
			SQLiteProvider.execSQL(sql);
		} else
		if (beforePosition < afterPosition) {
			// Moving down, e.g. from 2 to 5: rows with sort 3, 4 and 5 shift to 2, 3 and 4,
			// freeing slot 5.
			String sql = String.format("UPDATE %s SET SORT = SORT - 1 WHERE %s > %d AND %s <= %d", table, Column.SORT.getName(), beforePosition, Column.SORT.getName(), afterPosition);
			SQLiteProvider.execSQL(sql);
		}
		
		// The moved row is written into the freed slot only after the shift, so it is not caught
		// by the range update; equal positions change nothing.
		if (beforePosition != afterPosition) {
			ContentValues values = new ContentValues();
			values.put(Column.SORT.getName(), afterPosition);
			App.getContext().getContentResolver().update(getUri(), values, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) });
		}
	}
}
