/*
 * Stores simple gestures in the gesture_simple table through the app's content provider, each row
 * holding a finger count, a direction string, an action id, an enabled flag and a sort position.
 * createContentValues and getInfo convert between GestureSimpleInfo and rows, and insert, update,
 * select and the list reads use them. Sort positions form a sequence starting at 1: getNewOrder
 * gives max plus one for appends, updateSort shifts the rows between two positions, and the
 * upgrade hook renumbers all rows when the stored version is below 18. The list reads return rows
 * in ascending sort order, capped through a limit URI.
 */
package jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Table;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Model.GestureSimpleInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * ジェスチャーの動作を定義するテーブル<br>
 */
public class TableGestureSimple extends AbstractSQLiteTable {

	private static final String table = "gesture_simple";

	@Override
	public int version() {
		return 17;
	}

	@Override
	public String tableName() {
		return table;
	}

	/**
	 * Each constant carries its column name, SQL type and index flag, and getColumns hands all six
	 * to the base table.
	 */
	public static enum Column implements ISQLiteColumn {
		/** ID */
		ID("_id", "INTEGER", true),
		/** 指の数 */
		POINTER("pointer", "INTEGER", false),
		/** 動き */
		DIRECTION("direction", "TEXT", false),
		/** アクションID */
		ACTION("action", "INTEGER", false),
		/** 有効 */
		ENABLE("enable", "INTEGER", true),
		/** 並び */
		SORT("sort", "INTEGER", true);
		Column(String column, String type, boolean index) {
			this.column = column;
			this.type = type;
			this.index = index;
		}
		public final String column;
		public final String type;
		public final boolean index;
		@Override
		public String getName() { return column; }
		@Override
		public String getType() { return type; }
		@Override
		public boolean isIndex() { return index; }
	}

	@Override
	protected ISQLiteColumn[] getColumns() {
		return Column.values();
	}

	@Override
	public void update(SQLiteDatabase db, int current_version, int update_version) {
		// Renumbers in current list order, so sorts 3, 7 and 9 become 1, 2 and 3; the rows are
		// read before the transaction opens, and errors are dropped by the empty onError.
		if (current_version < 18) {
			// 18未満の場合は並び順を1から振り直す
			final List<GestureSimpleInfo> list = selectAll();
			SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), getUri(), new SQLiteProvider.OnTransactionListener() {
				@Override
				public void onError(Exception e) { }
				@Override
				public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
					for (int i=0; i<list.size(); i++) {
						GestureSimpleInfo info = list.get(i);
						info.setSort(i + 1);
						// Each row is rewritten by _id with all of its values, not only sort.
						db.update(createContentValues(info), TableGestureSimple.Column.ID.getName() + " = ?", new String[]{String.valueOf(info.getId())});
					}
				}
			});
		}
	}

	/**
	 * ContentValuesにGestureSimpleInfoの値をセットします<br>
	 * @param info 編集済みのGestureSimpleInfo
	 * @return ContentValues セットされたContentValues
	 */
	public static ContentValues createContentValues(GestureSimpleInfo info) {
		// The id is left out, so an insert lets the database assign it and an update never changes
		// it.
		ContentValues values = new ContentValues();
		values.put(Column.POINTER.getName(), info.getPointer());
		values.put(Column.DIRECTION.getName(), info.getDirection());
		values.put(Column.ACTION.getName(), info.getAction());
		values.put(Column.ENABLE.getName(), Util.convertBooleanToInt(info.isEnable()));
		values.put(Column.SORT.getName(), info.getSort());
		return values;
	}

	/**
	 * Cursorからジェスチャーの情報を取得します<br>
	 * @param c カーソル
	 * @return GestureSimpleInfo ジェスチャーの情報
	 */
	public static GestureSimpleInfo getInfo(Cursor c) {
		GestureSimpleInfo info = new GestureSimpleInfo();
		// Columns are found by name, so any cursor holding these six columns works, whatever their
		// order.
		info.setId(c.getLong(c.getColumnIndex(Column.ID.getName())));
		info.setPointer(c.getInt(c.getColumnIndex(Column.POINTER.getName())));
		info.setDirection(c.getString(c.getColumnIndex(Column.DIRECTION.getName())));
		info.setAction(c.getInt(c.getColumnIndex(Column.ACTION.getName())));
		info.setEnable(Util.convertIntToBoolean(c.getInt(c.getColumnIndex(Column.ENABLE.getName()))));
		info.setSort(c.getInt(c.getColumnIndex(Column.SORT.getName())));
		return info;
	}

	/**
	 * 新しい並び順（最大のソート + 1）を取得する<br>
	 * @return int 新しい並び順
	 */
	public static int getNewOrder() {
		Cursor c = null;
		try{
			// On an empty table MAX gives NULL and NULL + 1 stays NULL, which getInt reads as 0,
			// so Math.max returns 1; with a highest sort of 5 the result is 6. Any failure is
			// logged and also yields 1.
			c = SQLiteProvider.rawQuery(String.format("SELECT MAX(%s) + 1 AS %s FROM %s", Column.SORT.getName(), Column.SORT.getName(), table), null);
			if (c.moveToFirst()) {
				return Math.max(c.getInt(c.getColumnIndex(Column.SORT.getName())), 1);
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(c);
		}
		return 1;
	}

	/**
	 * TableGestureSimpleのUriを返します<br>
	 * @return TableGestureSimpleのUriを返します
	 */
	public static Uri getUri() {
		return Contract.GESTURESIMPLE.contentUri;
	}

	/**
	 * 新たに設定を追加します<br>
	 * @param info 設定情報
	 * @return long 追加されたID
	 */
	public static long insert(GestureSimpleInfo info) {
		Uri uri = App.getInstance().getContentResolver().insert(getUri(), createContentValues(info));
		// The id is read from the last path segment of the URI the provider returns.
		return ContentUris.parseId(uri);
	}

	/**
	 * 設定を削除します<br>
	 * @param id ID
	 */
	public static void delete(long id) {
		App.getInstance().getContentResolver().delete(getUri(), Column.ID.getName() + " = ?", new String[]{String.valueOf(id)});
	}

	/**
	 * 設定をすべて削除します<br>
	 */
	public static void deleteAll() {
		// A null selection matches every row.
		App.getInstance().getContentResolver().delete(getUri(), null, null);
	}

	/**
	 * 選択された設定を削除します<br>
	 * @param ids 選択されたID
	 */
	public static void deleteSelect(final HashSet<Long> ids) {
		// All deletions run in one provider transaction, errors are dropped by the empty onError,
		// and an empty set deletes nothing.
		SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), getUri(), new SQLiteProvider.OnTransactionListener() {
			@Override
			public void onError(Exception e) { }
			@Override
			public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
				for (long id : ids) {
					db.delete(Column.ID.getName() + " = ?", new String[]{String.valueOf(id)});
				}
			}
		});
	}

	/**
	 * 設定を更新します<br>
	 * @param info 設定情報
	 */
	public static void update(GestureSimpleInfo info) {
		App.getInstance().getContentResolver().update(getUri(), createContentValues(info), TableGestureSimple.Column.ID.getName() + " = ?",
				new String[]{String.valueOf(info.getId())});
	}

	/**
	 * 有効、無効の変更を更新します<br>
	 * @param id ID
	 * @param isEnable 有効かどうか
	 */
	public static void updateEnable(long id, boolean isEnable) {
		ContentValues values = new ContentValues();
		values.put(Column.ENABLE.getName(), Util.convertBooleanToInt(isEnable));
		App.getInstance().getContentResolver().update(getUri(), values, Column.ID.getName() + " = ?", new String[]{String.valueOf(id)});
	}

	/**
	 * 並びの変更を更新します<br>
	 * @param id ID
	 * @param beforePosition 以前の並び順
	 * @param afterPosition 新しい並び順
	 */
	public static void updateSort(long id, int beforePosition, int afterPosition) {
		// Moving up from 5 to 2 shifts rows at 2, 3 and 4 to 3, 4 and 5; moving down from 2 to 5
		// shifts rows at 3, 4 and 5 to 2, 3 and 4. The moved row sits outside both ranges, so it
		// is never shifted.
		if (beforePosition > afterPosition) {
			SQLiteProvider.execSQL(String.format("UPDATE %s SET SORT = SORT + 1 WHERE %s < %d AND %s >= %d",
					table, Column.SORT.getName(), beforePosition, Column.SORT.getName(), afterPosition));
		} else if (beforePosition < afterPosition) {
			SQLiteProvider.execSQL(String.format("UPDATE %s SET SORT = SORT - 1 WHERE %s > %d AND %s <= %d",
					table, Column.SORT.getName(), beforePosition, Column.SORT.getName(), afterPosition));
		}
		// 移動なしの場合は何もしない
		if (beforePosition != afterPosition) {
			// 選択されたテーブルの更新
			ContentValues values = new ContentValues();
			// The moved row is written last, taking the slot the shift just emptied, so the
			// sequence stays without gaps or duplicates.
			values.put(Column.SORT.getName(), afterPosition);
			App.getContext().getContentResolver().update(getUri(), values, Column.ID.getName() + " = ?", new String[]{String.valueOf(id)});
		}
	}

	/**
	 * 設定をすべて取得します<br>
	 * @return List<GestureSimpleInfo> 設定情報一覧
	 */
	public static List<GestureSimpleInfo> selectAll() {
		List<GestureSimpleInfo> res = new ArrayList<GestureSimpleInfo>();
		Cursor c = null;
		try{
			// The rows are capped at 1000 and sorted by sort ascending; on failure the error is
			// logged and whatever rows were read are returned.
			c = App.getInstance().getContentResolver().query(TableGestureSimple.getLimitUri(getUri(), 1000), null, null, null, Column.SORT.getName() + " ASC");
			if (c.moveToFirst()) {
				do {
					GestureSimpleInfo info = getInfo(c);
					res.add(info);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(c);
		}
		return res;
	}

	/**
	 * 有効な設定をすべて取得します<br>
	 * @return List<GestureSimpleInfo> 有効な設定情報一覧
	 */
	public static List<GestureSimpleInfo> selectEnable() {
		List<GestureSimpleInfo> res = new ArrayList<GestureSimpleInfo>();
		Cursor c = null;
		try{
			// Only rows whose enable column is 1 are returned, with the same cap and order as
			// selectAll.
			c = App.getInstance().getContentResolver().query(TableGestureSimple.getLimitUri(getUri(), 1000), null, TableGestureSimple.Column.ENABLE.getName() + " = ?", 
					new String[]{"1"}, Column.SORT.getName() + " ASC");
			if (c.moveToFirst()) {
				do {
					GestureSimpleInfo info = getInfo(c);
					res.add(info);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(c);
		}
		return res;
	}

	/**
	 * 設定を取得します<br>
	 * @param id ID
	 * @return GestureSimpleInfo設定情報
	 */
	public static GestureSimpleInfo select(long id) {
		Cursor c = null;
		try{
			// The limit of 1 suits an id lookup; null is returned when no row matches or the query
			// throws.
			c = App.getInstance().getContentResolver().query(TableGestureSimple.getLimitUri(getUri(), 1), null, TableGestureSimple.Column.ID.getName() + " = ?", 
					new String[]{String.valueOf(id)}, Column.SORT.getName() + " ASC");
			if (c.moveToFirst()) {
				return getInfo(c);
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(c);
		}
		return null;
	}
}
