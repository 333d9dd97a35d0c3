package jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model;

/**
 * Base of every model stored in a table: it holds the row id. A new model starts at 0, which the
 * callers read as "not stored yet".
 */
public abstract class AbstractSQLiteModel {

	/**
	 * ID
	 */
	private long id = 0;

	/**
	 * IDを取得
	 * @return
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * IDを設定
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
	}
}
