/*
 * Describes one table column: its name, SQL type and whether to index it.
 */
package jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table;

public interface ISQLiteColumn {
	String getName();
	
	String getType();
	
	boolean isIndex();
}
