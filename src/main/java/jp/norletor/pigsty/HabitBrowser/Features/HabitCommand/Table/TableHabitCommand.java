/*
 * Describes the habitcommand table's columns and converts between HabitCommandInfo and its rows.
 * init seeds the table with five built-in commands. It first compares a stored preference value
 * with the constant 2, and only when the stored value is lower does it write 2. It then empties
 * the table and inserts the commands inside one SQLiteProvider transaction, giving them sort
 * values 1 to 5 in insert order.
 */
package jp.norletor.pigsty.HabitBrowser.Features.HabitCommand.Table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.HabitCommand.Model.HabitCommandInfo;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;

public class TableHabitCommand extends AbstractSQLiteTable {
	
	private static final String table = "habitcommand";
	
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
	
	@Override
	protected ISQLiteColumn[] getColumns() {
		return Column.values();
	}
	
	/**
	 * Only url, title and sort are put, so _id can't be set through these values.
	 */
	public static ContentValues createContentValues(HabitCommandInfo info) {
		ContentValues values = new ContentValues();
		values.put(Column.URL.getName(), info.getUrl());
		values.put(Column.TITLE.getName(), info.getTitle());
		values.put(Column.SORT.getName(), info.getSort());
		return values;
	}
	
	/**
	 * Columns are found by name, so the cursor must include all four columns, for example a query
	 * with a null projection.
	 */
	public static HabitCommandInfo getHabitCommandInfo(Cursor cursor) {
		HabitCommandInfo item = new HabitCommandInfo();
		item.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.getName())));
		item.setUrl(cursor.getString(cursor.getColumnIndex(Column.URL.getName())));
		item.setTitle(cursor.getString(cursor.getColumnIndex(Column.TITLE.getName())));
		item.setSort(cursor.getInt(cursor.getColumnIndex(Column.SORT.getName())));
		return item;
	}
	
	public static Uri getUri() {
		return Contract.HABITCOMMAND.contentUri;
	}
	
	/**
	 * The method is synchronized, so concurrent callers are serialized. The second caller then
	 * reads the value the first one wrote and skips the seed.
	 */
	public static synchronized void init() {
		// For a fresh install the stored value defaults to 0, and 0 < 2 triggers the seed. Once 2
		// is stored, later calls do nothing.
		int now = 2;
		int pre = App.getPreferenceInt("system_init_habitcommand_int", 0);
		if (pre < now) {
			// The preference is written before the transaction runs, and onError is empty, so a
			// failed seed is not attempted again on a later call.
			App.setPreferenceInt("system_init_habitcommand_int", now);
			
			SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), getUri(), new SQLiteProvider.OnTransactionListener() {
				@Override
				public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
					// Deleting with no where clause clears every row first, so rerunning the seed
					// replaces the rows instead of adding copies.
					db.delete(null, null);
					
					// The titles come from string resources. The habit: URLs are among those
					// CommandManager maps to icons.
					HabitCommandInfo info = new HabitCommandInfo();
					info.setTitle(App.getStrings(R.string.speeddial_edit_list_bookmark));
					info.setUrl("habit:bookmarks");
					info.setSort(1);
					db.insert(createContentValues(info));
					
					info = new HabitCommandInfo();
					info.setTitle(App.getStrings(R.string.speeddial_edit_list_history));
					info.setUrl("habit:historys");
					info.setSort(2);
					db.insert(createContentValues(info));
					
					info = new HabitCommandInfo();
					info.setTitle(App.getStrings(R.string.conf_readitlater));
					info.setUrl("habit:archives");
					info.setSort(3);
					db.insert(createContentValues(info));
					
					info = new HabitCommandInfo();
					info.setTitle(App.getStrings(R.string.download_list_title));
					info.setUrl("habit:downloads");
					info.setSort(4);
					db.insert(createContentValues(info));
					
					info = new HabitCommandInfo();
					info.setTitle(App.getStrings(R.string.conf_title));
					info.setUrl("habit:settings");
					info.setSort(5);
					db.insert(createContentValues(info));
					
					db.endTransaction();
				}
				@Override
				public void onError(Exception e) {
				}
			});
		}
	}
	
	/**
	 * Each entry gives the SQL column name, its type and whether it is indexed, and the base table
	 * reads them through getColumns. Only ID and SORT are indexed.
	 */
	public enum Column implements ISQLiteColumn {
		ID	("_id",	"INTEGER", true),
		URL ("url", "TEXT", false),
		TITLE ("title", "TEXT", false),
		SORT ("sort", "INTEGER", true),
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
