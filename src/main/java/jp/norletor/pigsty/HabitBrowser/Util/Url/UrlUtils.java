package jp.norletor.pigsty.HabitBrowser.Util.Url;

import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Util.Is;

/**
 * URL文字列のユーティリティ
 *
 */
public class UrlUtils {

	// 定数：

	/**
	 * そのまま開くスキーム付きURL（グループ1がスキーム）
	 */
	private static final Pattern SCHEME_URL = Pattern.compile(
			"^(https?|ftp|file|about|javascript|data|content|habit|bookmarks?|intent|market|mailto|tel|geo):(.*)$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	// メソッド：

	/**
	 * 入力文字列をURLに整える
	 * @param url 入力文字列
	 * @return URL（スキームを小文字化、スキームのないホスト表記は http:// を補う）、検索語の場合はnull
	 */
	public static String smartUrlFilter(String url) {
		if (url == null) {
			return null;
		}
		String inUrl = url.trim();
		if (inUrl.length() == 0) {
			return null;
		}
		// The space test runs before any rewriting, so it decides both the %20 encoding of scheme
		// URLs and the rejection of scheme-less input.
		boolean hasSpace = inUrl.indexOf(' ') >= 0;
		Matcher matcher = SCHEME_URL.matcher(inUrl);
		if (matcher.matches()) {
			// スキームは小文字にそろえる（例：Http://a.jp → http://a.jp）
			String scheme = matcher.group(1);
			String lcScheme = scheme.toLowerCase(Locale.US);
			if (!lcScheme.equals(scheme)) {
				inUrl = lcScheme + inUrl.substring(scheme.length());
			}
			// Web系URL内の空白はエンコードする（javascript: などはそのまま）
			if (hasSpace && (lcScheme.startsWith("http") || lcScheme.equals("ftp"))) {
				inUrl = inUrl.replace(" ", "%20");
			}
			return inUrl;
		}
		// 空白を含まないホスト表記の場合のみURLとみなす
		if (!hasSpace && isUrlPattern(inUrl)) {
			return guessUrl(inUrl);
		}
		return null;
	}

	/**
	 * スキームのないURL表記にスキームを補う
	 * @param url URL表記（例：example.com/path）
	 * @return スキーム付きURL（例：http://example.com/path）
	 */
	public static String guessUrl(String url) {
		if (url == null) {
			return null;
		}
		String inUrl = url.trim();
		// Input that already has a listed scheme is returned trimmed, so guessUrl never adds a
		// second prefix.
		if (inUrl.length() == 0 || isUrl(inUrl)) {
			return inUrl;
		}
		return "http://" + inUrl;
	}

	/**
	 * スキーム付きのURLかどうか
	 * @param url 文字列
	 * @return 開けるスキームで始まる場合true
	 */
	public static boolean isUrl(String url) {
		if (Is.isBlank(url)) {
			return false;
		}
		return SCHEME_URL.matcher(url.trim()).matches();
	}

	/**
	 * スキームを省略したURL表記かどうか（例：example.com、192.168.0.1:8080/a）
	 * @param url 文字列
	 * @return URL表記の場合true
	 */
	public static boolean isUrlPattern(String url) {
		if (Is.isBlank(url)) {
			return false;
		}
		String inUrl = url.trim();
		if (inUrl.length() == 0 || inUrl.indexOf(' ') >= 0) {
			return false;
		}
		return Patterns.WEB_URL.matcher(inUrl).matches();
	}

	/**
	 * スキーム・クエリ・フラグメントを除いたホストとパスを取得する
	 * @param url URL（例：http://ad.example.com/img/a.gif?x=1）
	 * @return ホストとパス（例：ad.example.com/img/a.gif）
	 */
	public static String getHostPath(String url) {
		if (url == null) {
			return null;
		}
		String result = url.trim();
		// Everything up to and including the first "://" is dropped, and input without it, such as
		// "mailto:x", keeps its prefix.
		int index = result.indexOf("://");
		if (index >= 0) {
			result = result.substring(index + 3);
		}
		int query = result.indexOf('?');
		if (query >= 0) {
			result = result.substring(0, query);
		}
		// The query is cut before the fragment, so "a.jp/p#x?y" becomes "a.jp/p#x" and then
		// "a.jp/p".
		int fragment = result.indexOf('#');
		if (fragment >= 0) {
			result = result.substring(0, fragment);
		}
		return result;
	}

	/**
	 * 前後の空白と改行を除く
	 * @param url URL（nullの場合はnullを返す）
	 * @return 整えたURL
	 */
	public static String trimUrl(String url) {
		if (url == null) {
			return null;
		}
		// CR and LF are removed anywhere in the string, not only at its ends, so a URL split
		// across lines is joined back together.
		return url.replace("\r", "").replace("\n", "").trim();
	}
}
