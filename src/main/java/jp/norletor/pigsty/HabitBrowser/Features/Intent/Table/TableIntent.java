/*
 * Stores saved intents in the "intent" SQLite table, reading, inserting and deleting through the
 * app's content resolver and allocating ids with a raw query through SQLiteProvider. Rows are
 * found by the "bid" column rather than the "_id" primary key; insert fills that id through newId
 * before writing, so callers get back the id that was stored. Rows are turned into values by
 * createContentValues and read back into IntentInfo by getActionIntentInfo(Cursor), which the
 * single-row and list queries share. Query failures are swallowed: single lookups return null and
 * list lookups return whatever rows were read before the failure, possibly none.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Intent.Table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Model.IntentInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class TableIntent extends AbstractSQLiteTable {

	/**
	 * Column definitions given to AbstractSQLiteTable through getColumns; the third constructor
	 * argument is what isIndex reports.
	 */
	public enum Column implements ISQLiteColumn {

		PK("_id", "INTEGER", true),
		ID("bid", "INTEGER", true),
		NAME("name", "TEXT", false),
		KIND("kind", "INTEGER", false),
		INTENT("intent", "TEXT", false),

		;

		Column(String name, String type, boolean index) {
			this.column = name;
			this.type = type;
			this.index = index;
		}

		public final boolean index;
		public final String column;
		public final String type;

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
			return this.index;
		}

	}

	public static final int ID_START = 10000;
	public static final int ID_START_URL = 100000;

	private static final String table = "intent";

	/**
	 * The PK column is not put, so only bid, name, kind and intent are written; the caller must
	 * set the id first, as insert does.
	 */
	public static ContentValues createContentValues(IntentInfo intent) {
		ContentValues values = new ContentValues();
		values.put(Column.ID.column, intent.getId());
		values.put(Column.NAME.column, intent.getName());
		values.put(Column.KIND.column, intent.getKind());
		values.put(Column.INTENT.column, intent.getIntent());
		return values;
	}

	/**
	 * Removes every row whose bid equals id, with the id passed as a bound argument rather than
	 * joined into the selection text.
	 */
	public static void delete(long id) {
		App.getInstance().getContentResolver().delete(getUri(), Column.ID.column + " = ?", new String[]{String.valueOf(id)});
	}

	/**
	 * A null selection matches every row, so the whole table is emptied through the provider.
	 */
	public static void deleteAll() {
		App.getInstance().getContentResolver().delete(getUri(), null, null);
	}

	/**
	 * Reads at most one row through a limit URI of 1. It returns null when no row matches or when
	 * anything throws, including a null cursor, whose moveToFirst call raises an exception that
	 * the catch turns into null.
	 */
	public static IntentInfo getActionIntentInfo(long id) {
		Cursor cursor = null;
		try {
			cursor = App.getContext().getContentResolver().query(
				getLimitUri(getUri(), 1), null, Column.ID.column + " = ?", new String[]{String.valueOf(id)}, null);
			if (cursor.moveToFirst()) {
				return getActionIntentInfo(cursor);
			}
			return null;
		} catch (Exception ex) {
			return null;
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
	}

	/**
	 * The cursor must already sit on a row, and its projection must include all four named
	 * columns, since each is looked up by name rather than by position.
	 */
	public static IntentInfo getActionIntentInfo(Cursor cursor) {
		IntentInfo intent = new IntentInfo();
		intent.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.column)));
		intent.setName(cursor.getString(cursor.getColumnIndex(Column.NAME.column)));
		intent.setKind(cursor.getInt(cursor.getColumnIndex(Column.KIND.column)));
		intent.setIntent(cursor.getString(cursor.getColumnIndex(Column.INTENT.column)));
		return intent;
	}

	/**
	 * Same lookup as getActionIntentInfo(long), but it returns only the stored intent string, or
	 * null on a miss or failure.
	 */
	public static String getIntentUri(long id) {
		Cursor cursor = null;
		try {
			cursor = App.getContext().getContentResolver().query(
				getLimitUri(getUri(), 1), null, Column.ID.column + " = ?", new String[]{String.valueOf(id)}, null);
			if (cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndex(Column.INTENT.column));
			}
			return null;
		} catch (Exception ex) {
			return null;
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
	}

	public static Uri getUri() {
		return Contract.INTENT.contentUri;
	}

	/**
	 * Overwrites the id of the passed IntentInfo before writing. For example, with a largest bid
	 * of 10005 and defaultId 10000, the row is stored with id 10006 and that value is returned.
	 */
	public static long insert(IntentInfo intent, int defaultId) {
		intent.setId(newId(defaultId));
		App.getInstance().getContentResolver().insert(getUri(), createContentValues(intent));
		return intent.getId();
	}

	/**
	 * Takes the largest bid plus one and never returns less than defaultId + 1. With a largest bid
	 * of 50 and defaultId 10000 it gives 10001; with 10020 it gives 10021. When no row comes back
	 * or the query throws, it falls back to defaultId + 1.
	 */
	public static long newId(int defaultId) {
		Cursor cursor = null;
		try {
			cursor = SQLiteProvider.rawQuery(String.format("SELECT MAX(%s) + 1 AS %s FROM %s",
				Column.ID.column, Column.ID.column, table), null);
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(Column.ID.column));
				return Math.max(id, defaultId + 1);
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
		return defaultId + 1;
	}

	/**
	 * Limited to 1000 rows by the limit URI; errors are logged, and rows read before a failure are
	 * still returned.
	 */
	public static List<IntentInfo> selectAll() {
		List<IntentInfo> res = new ArrayList<IntentInfo>();
		Cursor cursor = null;
		try {
			cursor = App.getInstance().getContentResolver().query(
				getLimitUri(getUri(), 1000), null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					IntentInfo item = getActionIntentInfo(cursor);
					res.add(item);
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
	 * Same as selectAll but filtered on kind, with the kind bound as a string argument.
	 */
	public static List<IntentInfo> selectList(int kind) {
		List<IntentInfo> res = new ArrayList<IntentInfo>();
		Cursor cursor = null;
		try {
			cursor = App.getInstance().getContentResolver().query(
				getLimitUri(getUri(), 1000), null, Column.KIND.column + " = ?", new String[]{String.valueOf(kind)}, null);
			if (cursor.moveToFirst()) {
				do {
					IntentInfo item = getActionIntentInfo(cursor);
					res.add(item);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}
		return res;
	}

	@Override
	protected ISQLiteColumn[] getColumns() {
		// Supplies every enum constant in declaration order.
		return Column.values();
	}

	@Override
	public String tableName() {
		return table;
	}

	/**
	 * The body is empty, so calls leave this table as it is.
	 */
	@Override
	public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public int version() {
		return 1;
	}

}
