/*
 * Builds SQLite schema statements from the columns a subclass supplies, and adds helpers for
 * reading cursors, limiting query URIs and loading SQL text resources. createSql and indexSql
 * share the columns field, which is filled from getColumns on first use and then reused. Both skip
 * any column named _id, because the table always gets its own autoincrement _id key. readSql loads
 * a UTF-8 resource from the SQL folder beside the given class.
 */
package jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table;

import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public abstract class AbstractSQLiteTable implements ISQLiteTable {
	private ISQLiteColumn[] columns = null;

	protected static boolean getBoolean(Cursor cursor, String columnName) {
		int i = getInt(cursor, columnName);
		return Util.convertIntToBoolean(i);
	}

	protected static int getInt(Cursor cursor, String columnName) {
		int i = cursor.getColumnIndex(columnName);
		// A column missing from the cursor (index -1) yields 0, so getBoolean then returns
		// convertIntToBoolean(0) rather than failing.
		return i > -1 ? cursor.getInt(i) : 0;
	}

	protected static Uri getLimitUri(Uri uri, int limit) {
		// A limit of 0 or below returns the uri unchanged, while a limit of 20 adds the query
		// parameter limit=20.
		return limit > 0 ? uri.buildUpon().appendQueryParameter(
				"limit", String.valueOf(limit))
				.build() : uri;
	}

	protected abstract ISQLiteColumn[] getColumns();

	/**
	 * SQLファイルをラインで分割して読み込む
	 */
	public static String readSql(Class<?> clazz, String file) {
		BufferedReader br = null;
		String res = null;
		try {
			try {
				br = new BufferedReader(new InputStreamReader(clazz
						.getResourceAsStream("SQL/" + file), "UTF-8"));
				StringBuilder builder = new StringBuilder();
				String line = null;
				// Lines are joined with "\n" and no newline is added at the end; readLine drops
				// the original terminators, so CRLF input comes back as LF.
				while ((line = br.readLine()) != null) {
					if (builder.length() > 0) {
						builder.append("\n");
					}
					builder.append(line);
				}

				res = builder.toString();
			} catch (Exception ex) {
				// Any failure while opening or reading, including a missing resource, is logged
				// and makes the method return null.
				Util.LogError(ex);
				res = null;
			}
		} finally {
			IOUtil.close(br);
		}
		return res;
	}

	@Override
	public String createSql() {
		if (columns == null) {
			columns = getColumns();
		}
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ").append(tableName());
		builder.append(" (");
		// Columns a,b of types TEXT,INTEGER on table t give "CREATE TABLE t (_id INTEGER PRIMARY
		// KEY AUTOINCREMENT, a TEXT, b INTEGER)".
		builder.append("_id").append(
				" INTEGER PRIMARY KEY AUTOINCREMENT");

		for (ISQLiteColumn col : columns) {
			if (!col.getName().equals("_id")) {
				builder.append(", ").append(col.getName()).append(" ").append(
						col.getType());
			}
		}
		builder.append(")");

		return builder.toString();
	}

	@Override
	public String[] indexSql() {
		if (columns == null) {
			columns = getColumns();
		}
		// A first pass counts indexed columns so the array has an exact size; the second pass must
		// use the same _id filter, or the slots would not line up.
		int idxCount = 0;
		for (ISQLiteColumn col : columns) {
			if (col.getName().equals("_id")) {
				continue;
			}
			if (col.isIndex()) {
				idxCount++;
			}
		}

		String[] res;
		if (idxCount == 0) {
			res = new String[0];
		} else {
			res = new String[idxCount];
			int idx = 0;
			for (ISQLiteColumn col : columns) {
				if (col.getName().equals("_id")) {
					continue;
				}
				if (col.isIndex()) {
					// Table t with indexed column a gives "CREATE INDEX IDX_t_a ON t(a)".
					res[idx++] = "CREATE INDEX IDX_" + tableName() + "_"
							+ col.getName() + " ON " + tableName() + "("
							+ col.getName() + ")";
				}
			}
		}

		return res;
	}
}
