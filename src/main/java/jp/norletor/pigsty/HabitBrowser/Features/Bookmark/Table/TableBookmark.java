/*
 * Stores a browser's bookmarks and folders as rows of one SQLite table, reached mostly through the
 * app's content resolver and the bookmark content URI, with a few raw SQL statements sent through
 * SQLiteProvider. Rows form a tree: each row has its own bid, a parentId pointing at its folder's
 * bid (0 for the top level), a directory flag, and a sort number that orders rows. urlHash holds
 * the lowercased URL's hashCode for quick lookups. createContentValues and getBookmarkInfo convert
 * between BookmarkInfo and rows, and the delete, select and update helpers build on them, walking
 * the tree either with repeated queries or over an in-memory list. Every query closes its cursor
 * in finally and logs exceptions instead of throwing them.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class TableBookmark extends AbstractSQLiteTable {

    /**
     * The table name is also spliced straight into the raw SQL of getNewOrder,
     * updateAllSortIncrement and updateSort, and repairFolder spells it out itself, so a rename
     * has to touch those statements too.
     */
    private static final String table = "bookmark";

	//==========================================================
	//================ 各種列名保持用enum =======================
	//==========================================================
	public enum Column implements ISQLiteColumn {
	    /**
	     * Each constant carries the column name, its SQLite type and an index flag that getColumns
	     * hands to the base table; every column here is flagged. ID (bid) is the bookmark id that
	     * parentId refers to and is a separate column from the _id row key.
	     */
	    PK("_id", "INTEGER", true),
        ID("bid", "INTEGER", true),
        PARENT_ID("parentId", "INTEGER", true),
        URL("url", "TEXT", true),
        /**
         * Holds the hashCode of the lowercased URL, written by createContentValues and the version
         * 3 upgrade and matched by checkAlreadyBookmark.
         */
        URL_HASH("urlHash", "INTEGER", true),
        TITLE("title", "TEXT", true),
        /**
         * Folders are found by comparing this column with the string "1" and bookmarks by
         * comparing it with "0".
         */
        DIRECTORY("directory", "INTEGER", true),
        /**
         * Orders every folder listing, but getNewOrder, updateAllSortIncrement and updateSort
         * compute it over the whole table, not per folder.
         */
        SORT("sort", "INTEGER", true),
        /**
         * Holds a System.currentTimeMillis value from updateLastDate, or whatever the caller put
         * in BookmarkInfo, and orders search results newest first.
         */
        LAST_DATE("lastDate", "INTEGER", true)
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

	//==========================================================
	//================   リスナー定義   =========================
	//==========================================================
	/*
	 *	TableBookmarkCheckBookmarkUrl - チェック完了リスナー
	 */
	public interface OnTableBookmarkCheckBookmarkUrlListener {
		/**
		 * Receives true when at least one row has the URL's hash, and false for a blank URL.
		 */
		public void onComplete(boolean result);
	}

	@Override
	public int version() {
        return 1;
	}

    @Override
    protected ISQLiteColumn[] getColumns() {
        // Returns all Column constants in declaration order, so the base class sees every column,
        // _id included.
        return Column.values();
    }

	/**
	 * URLが登録済かを非同期でチェックする
	 *
	 * @param url 登録済かチェックするURL
	 * @param listener チェック結果を通知するリスナー
	 */
	public static void checkAlreadyBookmark(
            final String url, final OnTableBookmarkCheckBookmarkUrlListener listener) {
		// URLが空なら未登録として通知
		if (Is.isBlank(url)) {
			// For a blank URL the listener is called at once on the calling thread, unlike the
			// posted callback below.
			if (listener != null) {
				listener.onComplete(false);
			}
			return;
		}

		ThreadUtil.run(new Runnable() {
			@Override
			public void run() {
				Cursor cursor = null;
				try {
					// One row through getLimitUri is enough, because only whether any row exists
					// matters.
					cursor = App.getInstance().getContentResolver().query(
							getLimitUri(getUri(), 1),
							null,
							Column.URL_HASH.column + " = ?",
							new String[]{ String.valueOf(url.toLowerCase().hashCode())},
							null
					);

					final boolean already = cursor.getCount() > 0;

					if (listener != null) {
						// The result is posted through App.getHandler() instead of being delivered
						// on the worker thread. If the query throws, the exception is only logged
						// and the listener gets no call.
						App.getHandler().post(new Runnable() {
							@Override
							public void run() {
								listener.onComplete(already);
							}
						});
					}
				} catch (Exception e) {
					Util.LogError(e);
				} finally {
					SQLiteProvider.closeCursor(cursor);
				}
			}
		});
	}

	/**
	 * BookmarkInfoをContentValuesに変換する
	 * @param aBookmarkInfo 登録するBookmarkInfo
	 * @return 変換後のContentValues
	 */
	public static ContentValues createContentValues(BookmarkInfo aBookmarkInfo) {
		// Every column except _id is written, so the same values serve both insert and update. A
		// blank URL stores hash 0; otherwise the lowercased URL's hashCode is stored, e.g. "A" and
		// "a" both store 97.
		ContentValues contentValues = new ContentValues();

		contentValues.put(Column.ID.column, aBookmarkInfo.getId());
		contentValues.put(Column.PARENT_ID.column, aBookmarkInfo.getParentId());
		contentValues.put(Column.URL.column, aBookmarkInfo.getUrl());
		contentValues.put(
                Column.URL_HASH.column,
                Is.isBlank(aBookmarkInfo.getUrl()) ? 0 : aBookmarkInfo.getUrl().toLowerCase().hashCode()
        );
		contentValues.put(Column.TITLE.column, aBookmarkInfo.getTitle());
		contentValues.put(Column.DIRECTORY.column, Util.convertBooleanToInt(aBookmarkInfo.isDirectory()));
		contentValues.put(Column.SORT.column, aBookmarkInfo.getSort());
		contentValues.put(Column.LAST_DATE.column, aBookmarkInfo.getLastDate());

		return contentValues;
	}

	/**
	 * Idでブックマークを削除する
	 *
	 * @param aId 削除するブックマークID
	 */
	public static void delete(long aId) {
		// The id list is gathered before the transaction because getChildDirectoryIdList reads
		// through the content resolver and needs the folder rows still present. For folder 5
		// holding folder 8, which holds bookmark 9, ids becomes [5, 8].
		final List<Long> ids = new ArrayList<Long>();
		ids.add(aId);
		ids.addAll(getChildDirectoryIdList(aId));

		SQLiteProvider.beginTransaction(
				App.getInstance().getContentResolver(),
				getUri(),
				new SQLiteProvider.OnTransactionListener() {
					@Override
					public void onError(Exception e) {
					}

					@Override
					public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
						// Each id removes its own row and its direct children, so deleting every
						// folder id in the subtree reaches bookmarks at any depth. In the example,
						// 5 removes rows 5 and 8, and 8 removes 9.
						for (long id : ids) {
							db.delete(
									Column.ID.column + " = ? OR " + Column.PARENT_ID.column + " = ?",
									new String[]{ String.valueOf(id), String.valueOf(id) }
							);
						}
					}
				});
	}


	/**
	 * urlでブックマークを削除する
	 *
	 * @param url 削除するブックマークURL
	 */
	public static void delete(String url) {
		// Matches the stored URL text exactly, and SQLite's = on text is case-sensitive by
		// default, so unlike checkAlreadyBookmark a URL that differs only in letter case is not
		// removed.
		App.getInstance().getContentResolver().delete(
                getUri(),
                Column.URL.column + " = ?",
                new String[]{ url }
        );
	}

	/**
	 * Idでブックマーク配下を含めて削除する
	 *
	 * @param aBidList 削除するブックマークbid
	 */
	public static void delete(List<Long> aBidList) {
		// Applies the same subtree expansion as delete(long) to each bid in turn. Overlapping
		// subtrees can put an id in the list twice, which only repeats a delete that then matches
		// nothing.
		final List<Long> bids = new ArrayList<Long>();
		for (long bid : aBidList) {
			bids.add(bid);
			bids.addAll(getChildDirectoryIdList(bid));
		}

		SQLiteProvider.beginTransaction(
				App.getInstance().getContentResolver(),
                getUri(),
				new SQLiteProvider.OnTransactionListener() {
					@Override
					public void onError(Exception e) {
					}

					@Override
					public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
						for (long bid : bids) {
                            db.delete(
                                    Column.ID.column + " = ? OR " + Column.PARENT_ID.column + " = ?",
                                    new String[] { String.valueOf(bid), String.valueOf(bid) }
                            );
						}
					}
				});
	}

	/**
	 * 全てのブックマークを削除する
	 */
	public static void deleteAll() {
		// A null selection removes every row behind the bookmark URI, folders included.
		App.getInstance().getContentResolver().delete(
                getUri(),
                null,
                null
        );
	}

	/**
	 * フォルダ内のアイテムを全削除。（孫階層以降も）
	 * @param aRootId 削除するフォルダのID
	 */
	public static void deleteInFolder(final long aRootId) {
		// Unlike delete(long), the root is not in ids, so the folder row itself survives and only
		// its contents are removed.
		final List<Long> ids = new ArrayList<Long>();
		ids.addAll(getChildDirectoryIdList(aRootId));

		SQLiteProvider.beginTransaction(
                App.getInstance().getContentResolver(),
                getUri(),
				new SQLiteProvider.OnTransactionListener() {
					@Override
					public void onError(Exception e) {
					}

					@Override
					public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
						// 子アイテムを削除
						db.delete( Column.PARENT_ID.column + " = ?", new String[]{ String.valueOf(aRootId) } );

						// 孫以降のフォルダを削除
						for (long id : ids) {
							// Each descendant folder id removes that folder and its direct
							// children. A folder directly under the root is already gone after the
							// first delete, but its own children are only caught here.
							db.delete(
									Column.ID.column + " = ? OR " + Column.PARENT_ID.column + " = ?",
									new String[]{ String.valueOf(id), String.valueOf(id) }
							);
						}
					}
				});
	}

	/**
	 * カーソルBookmarkInfo変換
	 * @param aCursor 変換するカーソル
	 * @return 変換後のBookmarkInfo
	 */
	public static BookmarkInfo getBookmarkInfo(Cursor aCursor) {
		// Reads columns by name, so the cursor must come from a query with a full projection;
		// getColumnIndex returns -1 for a column that is absent. The narrow-projection queries
		// below fill BookmarkInfo by hand instead. urlHash and _id are not read.
		BookmarkInfo data = new BookmarkInfo();

		data.setId(aCursor.getLong(aCursor.getColumnIndex(Column.ID.column)));
		data.setParentId(aCursor.getLong(aCursor.getColumnIndex(Column.PARENT_ID.column)));
		data.setUrl(aCursor.getString(aCursor.getColumnIndex(Column.URL.column)));
		data.setTitle(aCursor.getString(aCursor.getColumnIndex(Column.TITLE.column)));
		data.setDirectory(Util.convertIntToBoolean(aCursor.getInt(aCursor.getColumnIndex(Column.DIRECTORY.column))));
		data.setSort(aCursor.getInt(aCursor.getColumnIndex(Column.SORT.column)));
		data.setLastDate(aCursor.getLong(aCursor.getColumnIndex(Column.LAST_DATE.column)));

		return data;
	}

	/**
	 * 再帰的に指定フォルダの子フォルダのBIDを取得する
	 *
	 * @param aFolderId 子フォルダを取得するフォルダのbid
	 * @return 子フォルダのbidリスト
	 */
	public static List<Long> getChildDirectoryIdList(long aFolderId) {
		// Returns folder bids only, in depth-first preorder: each folder is followed at once by
		// its own subfolders, with siblings in sort order. If folder 5 holds folder 8 (sort 1) and
		// folder 7 (sort 2), and 8 holds folder 10, the result for 5 is [8, 10, 7]. Each level
		// opens and closes its own cursor. A query error is logged and the list gathered so far is
		// returned. The recursion needs no folder to be its own ancestor.
		List<Long> list = new ArrayList<Long>();

		Cursor cursor = null;
		try {
            cursor = App.getInstance().getContentResolver().query(
                    getUri(),
                    new String[]{Column.ID.column},
                    Column.PARENT_ID.column + " = ? AND " + Column.DIRECTORY.column + " = ?",
                    new String[]{String.valueOf(aFolderId), "1"},
                    Column.SORT.column
            );

			if (cursor.moveToFirst()) {
				do {
					long temp = cursor.getLong(cursor.getColumnIndex(Column.ID.column));
					list.add(temp);

					// 再帰
					list.addAll(getChildDirectoryIdList(temp));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}

		return list;
	}

	/**
	 * 新sortを取得
	 * @return 新しいsort値
	 */
	public static int getNewOrder() {
		// Stays 1 if the query fails or gives no row.
		int order = 1;

		Cursor cursor = null;
		try {
			// MAX()+1をsort列と同じ名前で取得
			String sql = String.format (
					"SELECT MAX(%s) + 1 AS %s FROM %s",
					Column.SORT.column,
					Column.SORT.column,
					table
			);
			// Goes to SQLiteProvider directly, not through the content resolver. In SQLite, MAX
			// over an empty table is NULL, and so is NULL + 1.
			cursor = SQLiteProvider.rawQuery(sql, null);

			if (cursor.moveToFirst()) {
				// Math.max puts a floor of 1 on the result, e.g. a largest sort of 4 gives 5,
				// while a value read as 0 gives 1.
				order = Math.max(cursor.getInt(cursor.getColumnIndex(Column.SORT.column)), 1);
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}

		return order;
	}

	@Override
	public String tableName() {
        return table;
	}

	/**
     * ブックマークのコンテンツURIを取得する
	 */
	public static Uri getUri() {
		// Every content resolver call in this class uses this URI, either as is or extended
		// through getLimitUri or a limit query parameter.
		return Contract.BOOKMARK.contentUri;
	}

	/**
	 * 指定フォルダ配下のURLを全取得
	 *
	 * @param aFolder URLを取得するフォルダ
	 * @return 指定フォルダ配下のURLリスト
	 */
	public static List<String> getUrl(long aFolder) {
		// Selects non-folder rows whose bid or parentId equals aFolder, in sort order. A folder id
		// yields the URLs directly inside it but not those in subfolders, and a bookmark's own bid
		// yields its own URL.
		List<String> items = new ArrayList<String>();

		Cursor cursor = null;
		try {
			cursor = App.getInstance().getContentResolver().query(
					getUri(),
					null,
					Column.DIRECTORY.column + " = ? AND (" +
                            Column.ID.column + " = ? OR " + Column.PARENT_ID.column + " = ?)",
					new String[]{ "0", String.valueOf(aFolder), String.valueOf(aFolder) },
					Column.SORT.column
			);

			if (cursor.moveToFirst()) {
				do {
					items.add(cursor.getString(cursor.getColumnIndex(Column.URL.column)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}

		return items;
	}

	/**
	 * ブックマークを追加する
	 *
	 * @param aBookmarkInfo 追加するブックマーク情報
	 */
	public static void insert(BookmarkInfo aBookmarkInfo) {
		// Nothing here assigns bid, parentId or sort; all are taken from aBookmarkInfo as the
		// caller set them.
		App.getInstance().getContentResolver().insert(getUri(), createContentValues(aBookmarkInfo));
	}

	/**
	 * 自分自身を親にしているアイテムの親IDをルート(0)に戻す
	 */
	public static void repairFolder() {
		// A folder row whose parentId equals its own bid would be its own child, and the recursive
		// walks in getChildDirectoryIdList and selectInSubFolder would revisit it. Setting
		// parentId to 0 moves such a row to the top level.
		String sql = "UPDATE bookmark SET parentId = 0 WHERE parentId = bid";
		SQLiteProvider.execSQL(sql);
	}

	/**
	 * bidをもとにBookmarkInfoを作成する
	 *
	 * @param aBid BookmarkInfoを作成するbid
	 * @return 作成したBookmarkInfo(無ければnull)
	 */
	public static BookmarkInfo select(long aBid) {
		// Returns the first row with this bid, or null when none matches or the query fails; only
		// one row is requested, through getLimitUri.
		Cursor cursor = null;
		try {
			cursor = App.getInstance().getContentResolver().query(
					getLimitUri(getUri(), 1),
					null,
					Column.ID.column + " = ?",
					new String[]{String.valueOf(aBid)},
					Column.SORT.column
			);

			if (cursor.moveToFirst()) {
				return getBookmarkInfo(cursor);
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}

		return null;
	}

	/**
	 * 全てのブックマークを取得する（ソート順表示）
	 *
	 * @return 全ブックマークのリスト
	 */
	public static List<BookmarkInfo> selectAll() {
		// Uses a full projection so that each row can go through getBookmarkInfo. After an error
		// the list keeps the rows read so far.
		List<BookmarkInfo> items = new ArrayList<BookmarkInfo>();

		Cursor cursor = null;
		try {
			cursor = App.getInstance().getContentResolver().query(
                    getUri(),
                    null,
                    null,
                    null,
                    Column.SORT.column
            );
			if (cursor.moveToFirst()) {
				do {
					items.add(getBookmarkInfo(cursor));
				} while (cursor.moveToNext());
			}
		}catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}

		return items;
	}

	/**
	 * ブックマークに登録されたフォルダの情報を全取得する
	 *
	 * @return 全フォルダのBookmarkInfoリスト
	 */
	public static List<BookmarkInfo> selectFolder() {
		// Only bid, title and parentId are fetched, so getBookmarkInfo cannot read this cursor.
		// The other fields of each returned folder are left as BookmarkInfo's constructor sets
		// them.
		List<BookmarkInfo> items = new ArrayList<BookmarkInfo>();

		Cursor cursor = null;
		try {
			cursor = App.getInstance().getContentResolver().query(
					getUri(),
					new String[]{
                            Column.ID.column,
                            Column.TITLE.column,
                            Column.PARENT_ID.column
					},
					Column.DIRECTORY.column + " = ?",
					new String[]{ "1" },
					Column.SORT.column
			);

			if (cursor.moveToFirst()) {
				do {
					BookmarkInfo info = new BookmarkInfo();
                    info.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.column)));
                    info.setParentId(cursor.getLong(cursor.getColumnIndex(Column.PARENT_ID.column)));
                    info.setTitle(cursor.getString(cursor.getColumnIndex(Column.TITLE.column)));

					items.add(info);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}

		return items;
	}

	/**
	 * 指定フォルダ配下のブックマークを取得する
	 *
	 * @param aParent 指定のフォルダbid
	 * @return 指定フォルダ配下のブックマークリスト
	 */
	public static List<BookmarkInfo> selectInFolder(long aParent) {
		// Returns direct children only, folders and bookmarks mixed, in sort order, each fully
		// filled by getBookmarkInfo.
		List<BookmarkInfo> items = new ArrayList<BookmarkInfo>();

		Cursor cursor = null;
		try {
			cursor = App.getInstance().getContentResolver().query(
					getUri(),
					null,
					Column.PARENT_ID.column + " = ?",
					new String[]{String.valueOf(aParent)},
					Column.SORT.column);

			if (cursor.moveToFirst()) {
				do {
					BookmarkInfo info = getBookmarkInfo(cursor);

					items.add(info);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}

		return items;
	}

	/**
	 * 指定フォルダ配下のブックマークを取得する
	 *
	 * @param aParent 指定のフォルダbid
	 * @return 指定フォルダ配下のブックマークリスト
	 */
	public static List<BookmarkInfo> selectInFolderBookmark(long aParent) {
		// Returns direct non-folder children only. All columns are queried, but only bid, title
		// and url are copied into each BookmarkInfo.
		List<BookmarkInfo> items = new ArrayList<BookmarkInfo>();

		Cursor cursor = null;
		try {
			cursor = App.getInstance().getContentResolver().query(
					getUri(),
					null,
					Column.PARENT_ID.column + " = ? AND " + Column.DIRECTORY.column + " = ?",
					new String[]{String.valueOf(aParent), "0"},
					Column.SORT.column);

			if (cursor.moveToFirst()) {
				do {
					BookmarkInfo info = new BookmarkInfo();
					info.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.column)));
					info.setTitle(cursor.getString(cursor.getColumnIndex(Column.TITLE.column)));
					info.setUrl(cursor.getString(cursor.getColumnIndex(Column.URL.column)));

					items.add(info);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}

		return items;
	}

	/**
	 * 指定フォルダ直下のフォルダを取得する
	 *
	 * @param aParent 指定のフォルダbid
	 * @return 指定フォルダ直下のフォルダリスト
	 */
	public static List<BookmarkInfo> selectInFolderDirectory(long aParent) {
		// Returns direct subfolders with bid and title set; unlike getChildDirectoryIdList it does
		// not descend further.
		List<BookmarkInfo> items = new ArrayList<BookmarkInfo>();

		Cursor cursor = null;
		try {
			cursor = App.getInstance().getContentResolver().query(
					getUri(),
					null,
					Column.PARENT_ID.column + " = ? AND " + Column.DIRECTORY.column + " = ?",
					new String[]{String.valueOf(aParent), "1"},
					Column.SORT.column
			);

			if (cursor.moveToFirst()) {
				do {
					BookmarkInfo info = new BookmarkInfo();
					info.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.column)));
					info.setTitle(cursor.getString(cursor.getColumnIndex(Column.TITLE.column)));

					items.add(info);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}

		return items;
	}

	/**
	 * 指定フォルダ配下のブックマークのIDを取得する
	 *
	 * @param aParent 指定のフォルダbid
	 * @return 指定フォルダ配下のIDリスト
	 */
	public static List<Long> selectInFolderId(long aParent) {
		// Selects the same rows as selectInFolder, folders and bookmarks alike in sort order, but
		// returns only their bids.
		List<Long> ids = new ArrayList<Long>();

		Cursor cursor = null;
		try {
			cursor = App.getInstance().getContentResolver().query(
					getUri(),
					null,
					Column.PARENT_ID.column + " = ?",
					new String[]{String.valueOf(aParent)},
					Column.SORT.column
			);

			if (cursor.moveToFirst()) {
				do {
					ids.add(cursor.getLong(cursor.getColumnIndex(Column.ID.column)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}

		return ids;
	}

	/**
	 * 指定リストの中から指定フォルダ配下の全アイテムを取得する
	 *
	 * @param aParent 指定のフォルダbid
	 * @param aList 指定ブックマークリスト
	 * @return 指定フォルダ配下の全アイテムのリスト
	 */
	private static List<BookmarkInfo> selectInSubFolder(long aParent, List<BookmarkInfo> aList) {
		// Works over a list that is already loaded instead of running one query per folder. Each
		// call scans all of aList for direct children of aParent and recurses into every folder it
		// finds, which gives depth-first preorder in aList's order. The root row itself is not
		// included.
		List<BookmarkInfo> items = new ArrayList<BookmarkInfo>();

		for (BookmarkInfo temp : aList) {
			if (temp.getParentId() == aParent) {
				items.add(temp);
				if (temp.isDirectory()) {
					items.addAll(selectInSubFolder(temp.getId(), aList));
				}
			}
		}

		return items;
	}

	/**
	 * 指定bidをルートとしてその配下の全アイテムをBookmarkInfoリストで取得する（リストの中からのselect）
	 *
	 * @param aRootId 指定のルートフォルダbid
	 * @return 指定フォルダ配下の全アイテムのBookmarkInfoリスト
	 */
	public static List<BookmarkInfo> selectSubFolderInItemList(long aRootId) {
		// Loads every bookmark once, in sort order, and then filters in memory, so the items
		// within each folder come out in sort order.
		List<BookmarkInfo> allItem = selectAll();
		return selectInSubFolder(aRootId, allItem);
	}


	/**
	 * 指定bidをルートとしてそのツリーの位置を全てBookmarkInfoに格納してリストにして返す（ルートから降順）＊ルート自体はツリーから除外される
	 *
	 * @param aTreeStartId ツリーの最深位置のbid
	 * @return ツリーの各位置のBookmarkInfoリスト
	 */
	public static List<BookmarkInfo> selectTreeDesc(long aTreeStartId) {
		// Walks parent links upward, with one select per step, until parentId is 0 or a row is
		// missing. For item 9 under folder 8 under top-level folder 5, the result is [9, 8, 5]. An
		// aTreeStartId of 0 gives an empty list.
		List<BookmarkInfo> list = new ArrayList<BookmarkInfo>();

		long id = aTreeStartId;
		while (id != 0) {
			BookmarkInfo info = select(id);

			if (info == null) {
				break;
			}

			list.add(info);

			id = info.getParentId();
		}

		return list;
	}

	/**
	 * 指定文字をURLに含むブックマークを全取得する（ヒット数上限付）
	 *
	 * @param text 検索文字列
	 * @param limit ヒット上限数
	 * @return 検索結果の各BookmarkInfoリスト
	 */
	public static List<BookmarkInfo> selectUrl(String text, int limit) {
		List<BookmarkInfo> items = new ArrayList<BookmarkInfo>();

		Cursor cursor = null;
		try {
			// A limit of 0 or less leaves the URI without a limit parameter.
			Uri selectUri = (limit <= 0 ? getUri() : getUri().buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build());
			// text is wrapped in % on both sides, so it matches anywhere in the URL. Any % or _
			// inside text also acts as a LIKE wildcard, and SQLite's LIKE ignores ASCII letter
			// case by default.
			cursor = App.getInstance().getContentResolver().query(
					selectUri,
					null,
					Column.URL.column + " LIKE ?",
					new String[]{ "%" + text + "%" },
					Column.LAST_DATE.column + " DESC"
			);

			if (cursor.moveToFirst()) {
				do {
					items.add(getBookmarkInfo(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}

		return items;
	}

	/**
	 * 指定文字をURLもしくはTitleに含むブックマークを全取得する（ヒット数上限付）
	 *
	 * @param text 検索文字列
	 * @param limit ヒット上限数
	 * @return 検索結果の各BookmarkInfoリスト
	 */
	public static List<BookmarkInfo> selectUrlTitle(String text, int limit) {
		List<BookmarkInfo> items = new ArrayList<BookmarkInfo>();

		Cursor cursor = null;
		try {
			// Uses the same limit handling as selectUrl. The pattern is bound once for each LIKE,
			// and a row that matches in both url and title is still returned only once.
			Uri selectUri = (limit <= 0 ? getUri() : getUri().buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build());
			cursor = App.getInstance().getContentResolver().query(
					selectUri,
					null,
					Column.URL.column + " LIKE ? OR " + Column.TITLE.column + " LIKE ?",
					new String[]{ "%" + text + "%", "%" + text + "%" },
					Column.LAST_DATE.column + " DESC"
			);

			if (cursor.moveToFirst()) {
				do {
					items.add(getBookmarkInfo(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Util.LogError(e);
		} finally {
			SQLiteProvider.closeCursor(cursor);
		}

		return items;
	}

	/**
	 * ブックマークを更新する
	 *
	 * @param aBookmarkInfo 更新するブックマーク情報
	 */
	public static void update(BookmarkInfo aBookmarkInfo) {
		// Rewrites every column from aBookmarkInfo, urlHash included, on the row whose bid equals
		// its id. A partly filled BookmarkInfo, such as one from selectFolder, therefore
		// overwrites the missing fields as well.
		App.getInstance().getContentResolver().update(
                getUri(),
				createContentValues(aBookmarkInfo),
                Column.ID.column + " = ?",
                new String[]{String.valueOf(aBookmarkInfo.getId())}
        );
	}

	/**
	 * 全てのアイテムのソート数を+1する
	 */
	public static void updateAllSortIncrement() {
		// Shifts every row up by one and keeps their relative order, e.g. sorts 1, 2, 3 become 2,
		// 3, 4, which leaves 1 free. SORT matches the sort column because SQLite identifiers
		// ignore case.
		String sql = String.format("UPDATE %s SET SORT = SORT + 1", table);
		SQLiteProvider.execSQL(sql);
	}

	/**
	 * ブックマークの最終使用時刻を現在時刻で更新する
	 *
	 * @param aBookmarkId 最終使用時刻を更新するブックマーク
	 */
	public static void updateLastDate(long aBookmarkId) {
		ContentValues values = new ContentValues();
		values.put(Column.LAST_DATE.column, System.currentTimeMillis());

		App.getInstance().getContentResolver().update(
				getUri(),
				values,
				Column.ID.column + " = ?",
				new String[]{ String.valueOf(aBookmarkId) }
		);
	}

	/**
	 * 複数ブックマークの最終使用時刻を現在時刻で更新する
	 *
	 * @param aBookmarkIds 最終使用時刻を更新するブックマークID群
	 */
	public static void updateLastDate(long[] aBookmarkIds) {
		final long[] ids = aBookmarkIds;

		SQLiteProvider.beginTransaction(
                App.getInstance().getContentResolver(),
                getUri(),
				new SQLiteProvider.OnTransactionListener() {
					@Override
					public void onError(Exception e) {
					}

					@Override
					public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
						// The timestamp is taken once before the loop, so every listed bookmark
						// gets the same lastDate. An empty array changes nothing.
						ContentValues values = new ContentValues();
						values.put(Column.LAST_DATE.column, System.currentTimeMillis());

						for (long id : ids) {
							db.update(
                                    values,
                                    Column.ID.column + " = ?",
                                    new String[]{ String.valueOf(id) }
                            );
						}
					}
				}
		);
	}

	/**
	 * 指定アイテムの位置を別位置に移動する
	 *
	 * @param aBid 移動するアイテムbid
	 * @param aTakeOverPosition どの位置から
	 * @param aPutPosition どの位置へ
	 */
	public static void updateSort(long aBid, int aTakeOverPosition, int aPutPosition) {
		// aTakeOverPosition must be the item's current sort. Moving up, e.g. from 5 to 2, adds 1
		// to the rows at 2, 3 and 4, which become 3, 4 and 5; the strict bound leaves the moved
		// item, still at 5, untouched.
		if (aTakeOverPosition > aPutPosition) {
			String sql = String.format("UPDATE %s SET SORT = SORT + 1 WHERE %s < %d AND %s >= %d",
					table,
					Column.SORT.column, aTakeOverPosition,
					Column.SORT.column, aPutPosition);
			SQLiteProvider.execSQL(sql);
		} else if (aTakeOverPosition < aPutPosition) {
			// Moving down, e.g. from 2 to 5, subtracts 1 from the rows at 3, 4 and 5, which become
			// 2, 3 and 4; the item at 2 is again excluded. Both shifts cover the whole table, not
			// just the item's folder.
			String sql = String.format("UPDATE %s SET SORT = SORT - 1 WHERE %s > %d AND %s <= %d",
					table,
					Column.SORT.column, aTakeOverPosition,
					Column.SORT.column, aPutPosition);
			SQLiteProvider.execSQL(sql);
		}

		// The item is written last, into the gap the shift opened. Equal positions change nothing
		// at all.
		if (aTakeOverPosition != aPutPosition) {
			ContentValues values = new ContentValues();
			values.put(Column.SORT.column, aPutPosition);

			App.getContext().getContentResolver().update(
					getUri(),
					values,
					Column.ID.column + " = ?",
					new String[]{ String.valueOf(aBid) }
			);
		}
	}

    @Override
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 3 first get the urlHash column and its index, outside the
        // transaction. Then each non-folder row is given the same hash that createContentValues
        // computes.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE bookmark ADD urlHash INTEGER");
            db.execSQL("CREATE INDEX IDX_bookmark_urlHash ON bookmark(urlHash)");

            db.beginTransaction();
            Cursor cursor = null;
            try {
                // 全ブックマークのhashを生成
                cursor = db.query(
                        tableName(),
                        null,
                        Column.DIRECTORY.column + " = ?",
                        new String[]{ "0" },
                        null,
                        null,
                        null
                );
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex(Column.ID.column));
                        String url = cursor.getString(cursor.getColumnIndex(Column.URL.column));

                        // A null URL keeps urlHash null, and folder rows are not selected at all.
                        // Rows written later by createContentValues with a blank URL get 0
                        // instead.
                        if (url != null) {
                            ContentValues values = new ContentValues();
                            values.put(Column.URL_HASH.column, url.toLowerCase().hashCode());
                            db.update(
                                    tableName(),
                                    values,
                                    Column.ID.column + " = ?",
                                    new String[]{ String.valueOf(id) }
                            );
                        }
                    } while (cursor.moveToNext());
                }

                // The transaction is marked successful only after every update has run. After an
                // exception, endTransaction in finally rolls back the hash writes, but the added
                // column and index remain.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Util.LogError(e);
            } finally {
                SQLiteProvider.closeCursor(cursor);
                db.endTransaction();
            }
        }
    }
}
