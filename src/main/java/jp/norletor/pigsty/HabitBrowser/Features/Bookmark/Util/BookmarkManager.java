package jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Util.Is;

/**
 * ブックマーク管理クラス
 */
public class BookmarkManager {

	/**
	 * ブックマークの初期化
	 *
	 * Runs at every start. A folder whose parentId is its own bid would never be reached from the
	 * root (and would make the recursive folder walks loop), so such items are moved back to the
	 * root.
	 */
	public static synchronized void init() {
		TableBookmark.repairFolder();
	}

	/**
	 * 取り込むブックマークを登録済みのブックマークとマージする
	 *
	 * Walks the imported tree from parentId and the registered tree from rootId side by side. An
	 * imported folder whose title matches a registered folder in the same place is not added; its
	 * contents are merged into the registered folder instead. An imported bookmark whose URL is
	 * already registered in the same folder is skipped. Everything else is returned, re-parented
	 * onto the registered folder it belongs to, parents before their children.
	 *
	 * @param parentId 取り込むツリーのフォルダID
	 * @param rootId 登録済みツリーの対応するフォルダID
	 * @param existing 登録済みのアイテム (TableBookmark.selectSubFolderInItemList)
	 * @param imported 取り込むアイテム
	 * @return 追加するアイテム
	 */
	public static List<BookmarkInfo> merge(long parentId, long rootId, List<BookmarkInfo> existing, List<BookmarkInfo> imported) {
		List<BookmarkInfo> addList = new ArrayList<BookmarkInfo>();

		// 登録済みで同じフォルダにあるもの
		List<BookmarkInfo> registered = new ArrayList<BookmarkInfo>();
		for (BookmarkInfo info : existing) {
			if (info.getParentId() == rootId) {
				registered.add(info);
			}
		}

		for (BookmarkInfo info : imported) {
			// An item that is its own parent would recurse without end.
			if (info.getParentId() != parentId || info.getId() == parentId) {
				continue;
			}
			if (info.isDirectory()) {
				BookmarkInfo folder = null;
				for (BookmarkInfo temp : registered) {
					if (temp.isDirectory() && Is.eq(temp.getTitle(), info.getTitle())) {
						folder = temp;
						break;
					}
				}
				if (folder != null) {
					// 登録済みフォルダに中身をマージ
					addList.addAll(merge(info.getId(), folder.getId(), existing, imported));
				} else {
					// 新規フォルダは中身ごと追加
					info.setParentId(rootId);
					addList.add(info);
					addList.addAll(merge(info.getId(), info.getId(), existing, imported));
				}
			} else {
				boolean already = false;
				for (BookmarkInfo temp : registered) {
					if (!temp.isDirectory() && Is.eq(temp.getUrl(), info.getUrl())) {
						already = true;
						break;
					}
				}
				if (!already) {
					info.setParentId(rootId);
					addList.add(info);
				}
			}
		}

		return addList;
	}
}
