package jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util;

import android.text.Html;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Util.IDManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * ブックマークHTML(Netscape Bookmark File形式)の読み込み
 *
 * Folders are {@code <DT><H3>title</H3>} followed by a {@code <DL>} list of their contents;
 * bookmarks are {@code <DT><A HREF="url">title</A>}. The outermost {@code <DL>} is the given parent
 * folder.
 */
public class BookmarkHtmlParser {

	/** フォルダ開始・終了、フォルダ名、ブックマーク */
	private static final Pattern TAG_PATTERN = Pattern.compile(
			"<(/?)dl\\b[^>]*>|<h3\\b[^>]*>(.*?)</h3\\s*>|<a\\b([^>]*)>(.*?)</a\\s*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** HREF属性 */
	private static final Pattern HREF_PATTERN = Pattern.compile(
			"\\bhref\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
			Pattern.CASE_INSENSITIVE);

	/** META の文字コード */
	private static final Pattern CHARSET_PATTERN = Pattern.compile(
			"<meta\\b[^>]*charset\\s*=\\s*[\"']?([\\w.:-]+)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * ブックマークHTMLを解析する
	 *
	 * @param parentId 取り込み先のフォルダID
	 * @param html ブックマークHTMLファイル
	 * @return the folders and bookmarks found, each folder ahead of its contents, with new ids and
	 *         the parent ids that link them into a tree under parentId; empty when the file cannot
	 *         be read
	 */
	public static List<BookmarkInfo> parse(long parentId, File html) {
		List<BookmarkInfo> list = new ArrayList<BookmarkInfo>();

		InputStream is = null;
		try {
			is = new FileInputStream(html);
			byte[] data = IOUtil.readByte(is);
			String text = new String(data, getCharset(data));

			// The folder each open <DL> stands for; the outermost one is parentId.
			LinkedList<Long> stack = new LinkedList<Long>();
			// The folder whose <H3> came last and whose <DL> has not been seen yet.
			Long pending = null;

			Matcher matcher = TAG_PATTERN.matcher(text);
			while (matcher.find()) {
				long current = stack.isEmpty() ? parentId : stack.peek();
				if (matcher.group(1) != null) {
					if (matcher.group(1).length() == 0) {
						// <DL>
						stack.push(pending != null ? pending : current);
					} else if (!stack.isEmpty()) {
						// </DL>
						stack.pop();
					}
					pending = null;
				} else if (matcher.group(2) != null) {
					// <H3>フォルダ
					BookmarkInfo info = new BookmarkInfo();
					info.setId(IDManager.newId());
					info.setParentId(current);
					info.setTitle(toText(matcher.group(2)));
					info.setDirectory(true);
					list.add(info);
					pending = info.getId();
				} else {
					// <A>ブックマーク
					pending = null;
					String url = getHref(matcher.group(3));
					if (Is.isBlank(url)) {
						continue;
					}
					String title = toText(matcher.group(4));
					BookmarkInfo info = new BookmarkInfo();
					info.setId(IDManager.newId());
					info.setParentId(current);
					info.setTitle(Is.isBlank(title) ? url : title);
					info.setUrl(url);
					info.setDirectory(false);
					list.add(info);
				}
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		} finally {
			IOUtil.close(is);
		}

		return list;
	}

	/**
	 * 文字コードの取得 (META charset, UTF-8 when missing or unknown)
	 */
	private static Charset getCharset(byte[] data) {
		String head = new String(data, 0, Math.min(data.length, 2048), Charset.forName("ISO-8859-1"));
		Matcher matcher = CHARSET_PATTERN.matcher(head);
		if (matcher.find()) {
			try {
				return Charset.forName(matcher.group(1));
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
		return Charset.forName("UTF-8");
	}

	/**
	 * A要素の属性からHREFを取得
	 */
	private static String getHref(String attributes) {
		Matcher matcher = HREF_PATTERN.matcher(attributes);
		if (!matcher.find()) {
			return null;
		}
		String value = matcher.group(1) != null ? matcher.group(1) : (matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
		return toText(value);
	}

	/**
	 * HTML断片をテキストに (tags removed, entities decoded, trimmed)
	 */
	@SuppressWarnings("deprecation")
	private static String toText(String html) {
		return Html.fromHtml(html).toString().trim();
	}
}
