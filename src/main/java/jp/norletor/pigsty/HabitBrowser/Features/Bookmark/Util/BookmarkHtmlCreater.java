package jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util;

import android.text.TextUtils;

import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Util.Is;

/**
 * ブックマークHTML(Netscape Bookmark File形式)の作成
 *
 * The output is the format other browsers import and {@link BookmarkHtmlParser} reads back: each
 * folder is an {@code <H3>} followed by a {@code <DL>} of its contents, each bookmark an
 * {@code <A HREF>}, in the stored sort order.
 */
public class BookmarkHtmlCreater {

	/**
	 * 全てのブックマークをHTMLにする
	 *
	 * @return ブックマークHTML
	 */
	public static String create() {
		List<BookmarkInfo> all = TableBookmark.selectAll();

		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n");
		sb.append("<!-- This is an automatically generated file.\n");
		sb.append("     It will be read and overwritten.\n");
		sb.append("     DO NOT EDIT! -->\n");
		sb.append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n");
		sb.append("<TITLE>Bookmarks</TITLE>\n");
		sb.append("<H1>Bookmarks</H1>\n");
		sb.append("<DL><p>\n");
		append(sb, 0, all, 1);
		sb.append("</DL><p>\n");
		return sb.toString();
	}

	/**
	 * 指定フォルダの中身を出力する
	 *
	 * @param sb 出力先
	 * @param parentId フォルダID
	 * @param all 全アイテム (sort order)
	 * @param depth 字下げの深さ
	 */
	private static void append(StringBuilder sb, long parentId, List<BookmarkInfo> all, int depth) {
		String indent = "";
		for (int i = 0; i < depth; i++) {
			indent += "    ";
		}
		for (BookmarkInfo info : all) {
			// An item that is its own parent would recurse without end.
			if (info.getParentId() != parentId || info.getId() == parentId) {
				continue;
			}
			long date = info.getLastDate() / 1000;
			if (info.isDirectory()) {
				sb.append(indent).append("<DT><H3 ADD_DATE=\"").append(date).append("\">")
						.append(TextUtils.htmlEncode(Is.bl(info.getTitle()))).append("</H3>\n");
				sb.append(indent).append("<DL><p>\n");
				append(sb, info.getId(), all, depth + 1);
				sb.append(indent).append("</DL><p>\n");
			} else {
				sb.append(indent).append("<DT><A HREF=\"").append(TextUtils.htmlEncode(Is.bl(info.getUrl())))
						.append("\" ADD_DATE=\"").append(date).append("\">")
						.append(TextUtils.htmlEncode(Is.bl(info.getTitle()))).append("</A>\n");
			}
		}
	}
}
