/*
 * Keeps setting-pattern rows in the SQLite table "settingPattern" and converts them to and from
 * SettingPatternInfo objects. The Column enum defines the schema. createContentValues builds rows
 * for writing, and getInfo reads the cursor's current row back into an object. Inserts, reads,
 * updates and deletes go through the app's ContentResolver at the Contract.SETTINGPATTERN URI.
 * getNewOrder and the shifting step of updateSort instead run raw SQL through SQLiteProvider. The
 * update override migrates older databases by adding later columns and filling existing rows with
 * -1.
 */
package jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Table;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Model.SettingPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class TableSettingPattern extends AbstractSQLiteTable {

	/**
	 * Used both as tableName() and inside the raw SQL strings built by getNewOrder and updateSort.
	 */
	private static final String table = "settingPattern";

	/**
	 * Each constant carries a column name, an SQL type and an index flag, exposed through the
	 * ISQLiteColumn getters. ID, ENABLE and SORT are the only ones flagged true. getColumns
	 * returns the constants in declaration order.
	 */
	public static enum Column implements ISQLiteColumn {
		ID("_id", "INTEGER", true), PATTERN_SRC("patternSrc", "TEXT", false), ENABLE("enable", "INTEGER", true), SORT(
				"sort", "INTEGER", true), SETTING_JAVASCRIPT("settingJavaScript", "INTEGER", false), SETTING_COOKIE(
				"settingCookie", "INTEGER", false), SETTING_GEOLOCATION("settingGeolocation", "INTEGER", false), SETTING_FORMDATA(
				"settingFormData", "INTEGER", false), SETTING_PASSWORD("settingPassword", "INTEGER", false), SETTING_TABLOCK(
				"settingTablock", "INTEGER", false), SETTING_TABSHIFTLOCK("settingTabShiftlock", "INTEGER", false), SETTING_ADBLOCK(
				"settingAdBlock", "INTEGER", false), SETTING_NEWTAB_LINK("settingNewTabLink", "INTEGER", false), SETTING_NEWTAB_EXTERNAL_LINK(
				"settingNewTabExternalLink", "INTEGER", false), SETTING_NEWTAB_BLANK_LINK("settingNewBlankTabLink",
				"INTEGER", false), SETTING_OVER_VIEW_MODE("settingOverViewMode", "INTEGER", false), SETTING_TEXT_SIZE(
				"settingTextSize", "INTEGER", false), SETTING_AUTO_FIT("settingAutoFit", "INTEGER", false), SETTING_POPUP_BLOCK(
				"settingPopupBlock", "INTEGER", false), SETTING_WIDE_VIEW_PORT("settingWideViewPort", "INTEGER", false), SETTING_AUTO_SIZE_TEXT(
				"settingAutoSizeText", "INTEGER", false);

		public final String column;
		public final String type;
		public final boolean index;

		private Column(String column, String type, boolean index) {
			this.column = column;
			this.type = type;
			this.index = index;
		}

		public String getName() {
			return column;
		}

		public String getType() {
			return type;
		}

		public boolean isIndex() {
			return index;
		}
	}

	/**
	 * ID is never put, so on insert the database assigns it and on update the row's id is left
	 * unchanged. enable is stored as an int through Util.convertBooleanToInt; every other setting
	 * value is stored as given.
	 */
	public static ContentValues createContentValues(SettingPatternInfo setting) {
		ContentValues values = new ContentValues();
		values.put(Column.PATTERN_SRC.column, setting.getPatternSrc());
		values.put(Column.ENABLE.column, Util.convertBooleanToInt(setting.isEnable()));
		values.put(Column.SORT.column, setting.getSort());
		values.put(Column.SETTING_JAVASCRIPT.column, setting.getSettingJavaScript());
		values.put(Column.SETTING_COOKIE.column, setting.getSettingCookie());
		values.put(Column.SETTING_GEOLOCATION.column, setting.getSettingGeolocation());
		values.put(Column.SETTING_FORMDATA.column, setting.getSettingFormData());
		values.put(Column.SETTING_PASSWORD.column, setting.getSettingPassword());
		values.put(Column.SETTING_TABLOCK.column, setting.getSettingTabLock());
		values.put(Column.SETTING_TABSHIFTLOCK.column, setting.getSettingTabShiftLock());
		values.put(Column.SETTING_ADBLOCK.column, setting.getSettingAdBlock());
		values.put(Column.SETTING_NEWTAB_LINK.column, setting.getSettingNewTabLink());
		values.put(Column.SETTING_NEWTAB_EXTERNAL_LINK.column, setting.getSettingNewTabExternalLink());
		values.put(Column.SETTING_NEWTAB_BLANK_LINK.column, setting.getSettingNewBlankTabLink());
		values.put(Column.SETTING_OVER_VIEW_MODE.column, setting.getSettingOverViewMode());
		values.put(Column.SETTING_TEXT_SIZE.column, setting.getSettingTextSize());
		values.put(Column.SETTING_AUTO_FIT.column, setting.getSettingAutoFit());
		values.put(Column.SETTING_POPUP_BLOCK.column, setting.getSettingPopupBlock());
		values.put(Column.SETTING_WIDE_VIEW_PORT.column, setting.getSettingWideViewPort());
		values.put(Column.SETTING_AUTO_SIZE_TEXT.column, setting.getSettingAutoSizeText());
		return values;
	}

	/**
	 * Removes only the row whose _id matches. If none matches, nothing is deleted.
	 */
	public static void delete(long id) {
		App.getInstance().getContentResolver().delete(getUri(), Column.ID.column + " = ?", new String[]{String.valueOf(id)});
	}

	/**
	 * A null selection makes the delete match every row in the table.
	 */
	public static void deleteAll() {
		App.getInstance().getContentResolver().delete(getUri(), null, null);
	}

	/**
	 * Reads the cursor's current row, so the caller must have positioned it first. Every column is
	 * looked up by name, so the cursor must contain all of them; the queries here pass a null
	 * projection, which returns every column.
	 */
	public static SettingPatternInfo getInfo(Cursor c) {
		SettingPatternInfo info = new SettingPatternInfo();
		info.setId(c.getLong(c.getColumnIndex(Column.ID.column)));
		info.setPatternSrc(c.getString(c.getColumnIndex(Column.PATTERN_SRC.column)));
		info.setEnable(Util.convertIntToBoolean(c.getInt(c.getColumnIndex(Column.ENABLE.column))));
		info.setSort(c.getInt(c.getColumnIndex(Column.SORT.column)));
		info.setSettingJavaScript(c.getInt(c.getColumnIndex(Column.SETTING_JAVASCRIPT.column)));
		info.setSettingCookie(c.getInt(c.getColumnIndex(Column.SETTING_COOKIE.column)));
		info.setSettingGeolocation(c.getInt(c.getColumnIndex(Column.SETTING_GEOLOCATION.column)));
		info.setSettingFormData(c.getInt(c.getColumnIndex(Column.SETTING_FORMDATA.column)));
		info.setSettingPassword(c.getInt(c.getColumnIndex(Column.SETTING_PASSWORD.column)));
		info.setSettingTabLock(c.getInt(c.getColumnIndex(Column.SETTING_TABLOCK.column)));
		info.setSettingTabShiftLock(c.getInt(c.getColumnIndex(Column.SETTING_TABSHIFTLOCK.column)));
		info.setSettingAdBlock(c.getInt(c.getColumnIndex(Column.SETTING_ADBLOCK.column)));
		info.setSettingNewTabLink(c.getInt(c.getColumnIndex(Column.SETTING_NEWTAB_LINK.column)));
		info.setSettingNewTabExternalLink(c.getInt(c.getColumnIndex(Column.SETTING_NEWTAB_EXTERNAL_LINK.column)));
		info.setSettingNewBlankTabLink(c.getInt(c.getColumnIndex(Column.SETTING_NEWTAB_BLANK_LINK.column)));
		info.setSettingOverViewMode(c.getInt(c.getColumnIndex(Column.SETTING_OVER_VIEW_MODE.column)));
		info.setSettingTextSize(c.getInt(c.getColumnIndex(Column.SETTING_TEXT_SIZE.column)));
		info.setSettingAutoFit(c.getInt(c.getColumnIndex(Column.SETTING_AUTO_FIT.column)));
		info.setSettingPopupBlock(c.getInt(c.getColumnIndex(Column.SETTING_POPUP_BLOCK.column)));
		info.setSettingWideViewPort(c.getInt(c.getColumnIndex(Column.SETTING_WIDE_VIEW_PORT.column)));
		info.setSettingAutoSizeText(c.getInt(c.getColumnIndex(Column.SETTING_AUTO_SIZE_TEXT.column)));
		return info;
	}

	/**
	 * Returns the next free sort value. For example, if the largest sort is 7, the query yields 8.
	 */
	public static int getNewOrder() {
		int newOrder = 1;
		Cursor c = null;
		try {
			String sql =
					String.format("SELECT MAX(%s) + 1 AS %s FROM %s", Column.SORT.column, Column.SORT.column,
							TableSettingPattern.table);
			c = SQLiteProvider.rawQuery(sql, null);
			if (c.moveToFirst()) {
				// On an empty table MAX(sort)+1 is NULL, which getInt reads as 0. Math.max raises
				// that to 1, so the first pattern gets sort 1.
				newOrder = Math.max(c.getInt(c.getColumnIndex(TableSettingPattern.Column.SORT.column)), 1);
			}
		} catch (Exception e) {
			// On any failure the method logs the error and still returns the default of 1.
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(c);
		}
		return newOrder;
	}

	public static Uri getUri() {
		return Contract.SETTINGPATTERN.contentUri;
	}

	public static long insert(SettingPatternInfo info) {
		// ContentUris.parseId takes the new row id from the URI the provider returns.
		Uri uri = App.getInstance().getContentResolver().insert(getUri(), createContentValues(info));
		return ContentUris.parseId(uri);
	}

	/**
	 * Limits the query to one row, since _id identifies a single pattern. Returns null when no row
	 * matches or when the query throws; the error is logged in that case.
	 */
	public static SettingPatternInfo select(long id) {
		Cursor c = null;
		try {
			c = App.getInstance().getContentResolver().query(getLimitUri(getUri(), 1), null,
					Column.ID.column + " = ?", new String[]{String.valueOf(id)}, Column.SORT.column);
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

	/**
	 * Returns every pattern in ascending sort order, capped at 1000 rows by the limit URI. If an
	 * exception occurs mid-read, the rows gathered so far are still returned.
	 */
	public static ArrayList<SettingPatternInfo> selectAll() {
		ArrayList<SettingPatternInfo> infos = new ArrayList<SettingPatternInfo>();
		Cursor c = null;
		try {
			c = App.getInstance().getContentResolver()
					.query(getLimitUri(getUri(), 1000), null, null, null, Column.SORT.column);
			if (c.moveToFirst()) {
				do {
					infos.add(TableSettingPattern.getInfo(c));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(c);
		}
		return infos;
	}

	/**
	 * Same as selectAll, but only rows with enable = 1 are returned.
	 */
	public static ArrayList<SettingPatternInfo> selectList() {
		ArrayList<SettingPatternInfo> infos = new ArrayList<SettingPatternInfo>();
		Cursor c = null;
		try {
			c = App.getInstance().getContentResolver()
					.query(getLimitUri(getUri(), 1000), null, Column.ENABLE.column + " = 1", null, Column.SORT.column);
			if (c.moveToFirst()) {
				do {
					infos.add(TableSettingPattern.getInfo(c));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(c);
		}
		return infos;
	}

	/**
	 * Overwrites every column except _id with the values in info, matching on info.getId().
	 */
	public static void update(SettingPatternInfo info) {
		App.getInstance().getContentResolver()
				.update(getUri(), createContentValues(info), Column.ID.column + " = ?",
						new String[]{String.valueOf(info.getId())});
	}

	/**
	 * Writes only the enable column, so the pattern's other settings are left as they are.
	 */
	public static void updateEnable(long id, boolean enable) {
		ContentValues values = new ContentValues();
		values.put(Column.ENABLE.column, Util.convertBooleanToInt(enable));
		App.getInstance().getContentResolver()
				.update(getUri(), values, Column.ID.column + " = ?", new String[]{String.valueOf(id)});
	}

	/**
	 * Moves one row to a new sort position and shifts the rows between the old and new positions
	 * to close the gap. The strict < and > bounds leave out the moved row itself, so the final
	 * update is the only change to it. Example, moving from 5 to 2: sorts 2, 3 and 4 become 3, 4
	 * and 5, then the row is set to 2. Moving from 2 to 5: sorts 3, 4 and 5 become 2, 3 and 4,
	 * then the row is set to 5.
	 */
	public static void updateSort(long id, int beforePosition, int afterPosition) {
		if (beforePosition > afterPosition) {
			// 移動元 > 移動先
			// 移動元より小さく、移動先以上のSORTをインクリメント
			String sql =
					String.format("UPDATE %s SET SORT = SORT + 1 WHERE %s < %d AND %s >= %d", TableSettingPattern.table,
							Column.SORT.column, beforePosition, Column.SORT.column, afterPosition);
			SQLiteProvider.execSQL(sql);
		} else if (beforePosition < afterPosition) {
			// 移動元 < 移動先
			// 移動元より大きく、移動先以下のSORTをデクリメント
			String sql =
					String.format("UPDATE %s SET SORT = SORT - 1 WHERE %s > %d AND %s <= %d", TableSettingPattern.table,
							Column.SORT.column, beforePosition, Column.SORT.column, afterPosition);
			SQLiteProvider.execSQL(sql);
		}
		// When both positions are equal, neither the shift nor this write runs.
		if (beforePosition != afterPosition) {
			ContentValues values = new ContentValues();
			values.put(Column.SORT.column, afterPosition);
			App.getContext().getContentResolver()
					.update(getUri(), values, Column.ID.column + " = ?", new String[]{String.valueOf(id)});
		}
	}

	@Override
	protected ISQLiteColumn[] getColumns() {
		return Column.values();
	}

	@Override
	public String tableName() {
		return TableSettingPattern.table;
	}

	@Override
	public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The blocks are cumulative: each runs when oldVersion is below its threshold. A database
		// at 19 therefore runs the 20, 21, 22 and 23 blocks in order. Each added column is set to
		// -1 on every existing row. New rows get their value from createContentValues instead.
		if (oldVersion < 19) {
			db.execSQL("ALTER TABLE " + TableSettingPattern.table + " ADD "
					+ Column.SETTING_NEWTAB_LINK.getName() + " " + Column.SETTING_NEWTAB_LINK.getType());
			db.execSQL("ALTER TABLE " + TableSettingPattern.table + " ADD "
					+ Column.SETTING_NEWTAB_EXTERNAL_LINK.getName() + " " + Column.SETTING_NEWTAB_EXTERNAL_LINK.getType());
			db.execSQL("ALTER TABLE " + TableSettingPattern.table + " ADD "
					+ Column.SETTING_NEWTAB_BLANK_LINK.getName() + " " + Column.SETTING_NEWTAB_BLANK_LINK.getType());
			db.execSQL("UPDATE " + TableSettingPattern.table + " SET "
					+ TableSettingPattern.Column.SETTING_NEWTAB_LINK.getName() + " = -1");
			db.execSQL("UPDATE " + TableSettingPattern.table + " SET "
					+ TableSettingPattern.Column.SETTING_NEWTAB_EXTERNAL_LINK.getName() + " = -1");
			db.execSQL("UPDATE " + TableSettingPattern.table + " SET "
					+ TableSettingPattern.Column.SETTING_NEWTAB_BLANK_LINK.getName() + " = -1");
		}
		// Adds the overview-mode and text-size columns, then fills existing rows with -1.
		if (oldVersion < 20) {
			db.execSQL("ALTER TABLE " + TableSettingPattern.table + " ADD "
					+ Column.SETTING_OVER_VIEW_MODE.getName() + " " + Column.SETTING_OVER_VIEW_MODE.getType());
			db.execSQL("ALTER TABLE " + TableSettingPattern.table + " ADD "
					+ Column.SETTING_TEXT_SIZE.getName() + " " + Column.SETTING_TEXT_SIZE.getType());
			db.execSQL("UPDATE " + TableSettingPattern.table + " SET "
					+ TableSettingPattern.Column.SETTING_OVER_VIEW_MODE.getName() + " = -1");
			db.execSQL("UPDATE " + TableSettingPattern.table + " SET "
					+ TableSettingPattern.Column.SETTING_TEXT_SIZE.getName() + " = -1");
		}
		// Adds the auto-fit and popup-block columns, then fills existing rows with -1.
		if (oldVersion < 21) {
			db.execSQL("ALTER TABLE " + TableSettingPattern.table + " ADD "
					+ Column.SETTING_AUTO_FIT.getName() + " " + Column.SETTING_AUTO_FIT.getType());
			db.execSQL("ALTER TABLE " + TableSettingPattern.table + " ADD "
					+ Column.SETTING_POPUP_BLOCK.getName() + " " + Column.SETTING_POPUP_BLOCK.getType());
			db.execSQL("UPDATE " + TableSettingPattern.table + " SET "
					+ TableSettingPattern.Column.SETTING_AUTO_FIT.getName() + " = -1");
			db.execSQL("UPDATE " + TableSettingPattern.table + " SET "
					+ TableSettingPattern.Column.SETTING_POPUP_BLOCK.getName() + " = -1");
		}
		// Adds the wide-view-port column, then fills existing rows with -1.
		if (oldVersion < 22) {
			db.execSQL("ALTER TABLE " + TableSettingPattern.table + " ADD "
					+ Column.SETTING_WIDE_VIEW_PORT.getName() + " " + Column.SETTING_WIDE_VIEW_PORT.getType());
			db.execSQL("UPDATE " + TableSettingPattern.table + " SET "
					+ TableSettingPattern.Column.SETTING_WIDE_VIEW_PORT.getName() + " = -1");
		}
		// Adds the auto-size-text column, then fills existing rows with -1.
		if (oldVersion < 23) {
			db.execSQL("ALTER TABLE " + TableSettingPattern.table + " ADD "
					+ Column.SETTING_AUTO_SIZE_TEXT.getName() + " " + Column.SETTING_AUTO_SIZE_TEXT.getType());
			db.execSQL("UPDATE " + TableSettingPattern.table + " SET "
					+ TableSettingPattern.Column.SETTING_AUTO_SIZE_TEXT.getName() + " = -1");
		}
	}

	@Override
	public int version() {
		return 12;
	}

}
