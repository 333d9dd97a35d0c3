/*
 * Contract for a table: its name, schema version, create and index statements, and upgrade step.
 */
package jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table;

import android.database.sqlite.SQLiteDatabase;

public interface ISQLiteTable {
	String tableName();
	
	int version();
	
	String createSql();
	
	String[] indexSql();
	
	void update(SQLiteDatabase db, int oldVersion, int newVersion);
}
