/*
 * Converts an MHTML web archive into one HTML file plus a folder of resource files. The whole
 * archive is read as one char per byte, its top-level headers are split off, and the body is cut
 * into parts at each boundary line and transfer-decoded. A main part is then chosen, and every
 * other part gets a numbered file name. The location-to-file map is completed before anything is
 * written, because rewriting each text part and then the main page looks references up in it.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Archive.Util.Mht;

import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;

/**
 * MHT(MIME multipart/related)形式のWebアーカイブの変換
 *
 * WebView.saveWebArchive writes MHTML from API 19 on: a multipart/related message whose parts
 * carry Content-Type, Content-Transfer-Encoding (base64, quoted-printable or none),
 * Content-Location and optionally Content-ID. The text is handled as ISO-8859-1 so that every byte
 * maps to one char and is written back unchanged.
 */
public class MHTUtil {

	/** バイトをそのまま文字にする文字コード */
	private static final Charset RAW = Charset.forName("ISO-8859-1");

	/** boundaryパラメータ */
	private static final Pattern BOUNDARY_PATTERN = Pattern.compile("boundary\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);

	/** URLを持つ属性 */
	private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(
			"(\\b(?:src|href|background|poster)\\s*=\\s*)(?:\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);

	/** CSSのurl() */
	private static final Pattern CSS_URL_PATTERN = Pattern.compile("(url\\(\\s*)([\"']?)([^\"')]*)\\2(\\s*\\))", Pattern.CASE_INSENSITIVE);

	/** スキーム付きURL */
	private static final Pattern SCHEME_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*", Pattern.DOTALL);

	/**
	 * MIMEパート
	 */
	private static class Part {
		/** ヘッダー (names in lower case) */
		Map<String, String> headers = new HashMap<String, String>();
		/** 復号済みの内容 (one char per byte) */
		String body;
		/** 保存するファイル名 */
		String fileName;

		/**
		 * Drops parameters after ';' and lower-cases, e.g. "Text/HTML; charset=utf-8" gives
		 * "text/html"; a missing header gives "" so callers can test it without a null check.
		 */
		String getContentType() {
			String type = headers.get("content-type");
			if (type == null) {
				return "";
			}
			int index = type.indexOf(';');
			return (index >= 0 ? type.substring(0, index) : type).trim().toLowerCase(Locale.US);
		}

		String getLocation() {
			return headers.get("content-location");
		}
	}

	/**
	 * WebアーカイブをHTMLとリソースに変換する
	 *
	 * Writes the main page to {@code <outDir>/<baseName>.html} and every other part to
	 * {@code <outDir>/<baseName>/<resourceName>/}; the folder named baseName is what the archive
	 * delete removes along with the html. References to archived parts (by URL or cid:) are
	 * rewritten to the saved files; other relative references are made absolute against the part's
	 * own location.
	 *
	 * @param archivePath Webアーカイブのパス
	 * @param outDir 出力先ディレクトリ
	 * @param baseName HTMLのファイル名 (without extension)
	 * @param resourceName リソースのフォルダ名
	 * @throws IOException 読み書き失敗
	 */
	public static void exportHtml(String archivePath, String outDir, String baseName, String resourceName) throws IOException {
		// Reading with one char per byte keeps string offsets equal to byte offsets and lets write
		// restore every byte unchanged.
		String text = read(new File(archivePath));

		// For "A: b\r\n\r\nX" this gives {4, 8}: the headers are "A: b" and the body is "X".
		int[] split = splitHeader(text, 0);
		Map<String, String> headers = parseHeaders(text.substring(0, split[0]));
		String body = text.substring(split[1]);

		// パート分解
		List<Part> parts = new ArrayList<Part>();
		String contentType = headers.get("content-type");
		// A missing Content-Type becomes "", so no boundary is found and the whole body is taken
		// as a single part.
		Matcher boundary = BOUNDARY_PATTERN.matcher(contentType == null ? "" : contentType);
		if (boundary.find()) {
			// Group 1 holds a quoted boundary and group 2 a bare one; boundary="abc" gives the
			// delimiter "--abc".
			String delimiter = "--" + (boundary.group(1) != null ? boundary.group(1) : boundary.group(2));
			// pos points at the delimiter itself or at the newline before it, which is why start
			// adds one in the second case.
			int pos = body.startsWith(delimiter) ? 0 : body.indexOf("\n" + delimiter);
			while (pos >= 0) {
				int start = body.startsWith(delimiter, pos) ? pos : pos + 1;
				// 終端の区切り
				if (body.startsWith("--", start + delimiter.length())) {
					break;
				}
				// Skips the rest of the delimiter line, including any trailing \r, so the part
				// starts on the following line.
				int lineEnd = body.indexOf('\n', start);
				if (lineEnd < 0) {
					break;
				}
				// A delimiter counts only at a line start; with no further one, the part runs to
				// the end and pos becomes -1, ending the loop.
				int next = body.indexOf("\n" + delimiter, lineEnd);
				String content = body.substring(lineEnd + 1, next < 0 ? body.length() : next);
				// With CRLF lines, the \r before the next delimiter's newline belongs to the line
				// break, not to the part.
				if (content.endsWith("\r")) {
					content = content.substring(0, content.length() - 1);
				}
				parts.add(parsePart(content));
				pos = next;
			}
		} else {
			// multipartでない場合は全体が1パート
			Part part = new Part();
			part.headers = headers;
			part.body = decode(body, headers.get("content-transfer-encoding"));
			parts.add(part);
		}
		// Happens, for example, when the body holds only a closing delimiter.
		if (parts.isEmpty()) {
			throw new IOException("no part in " + archivePath);
		}

		// 本体のHTML (the part at the snapshot location, else the first HTML part)
		Part main = null;
		String snapshot = headers.get("snapshot-content-location");
		for (Part part : parts) {
			if (snapshot != null && snapshot.equals(part.getLocation())) {
				main = part;
				break;
			}
		}
		if (main == null) {
			for (Part part : parts) {
				if ("text/html".equals(part.getContentType())) {
					main = part;
					break;
				}
			}
		}
		if (main == null) {
			main = parts.get(0);
		}

		// リソースのファイル名
		Map<String, String> files = new HashMap<String, String>();
		// The counter gives each non-main part a distinct name such as "0.png" or "1", since the
		// extension may be empty.
		int index = 0;
		for (Part part : parts) {
			if (part == main) {
				continue;
			}
			part.fileName = String.valueOf(index++) + getExtension(part.getContentType());
			if (!Is.isBlank(part.getLocation())) {
				// When two parts share a location, the later one's file wins the mapping.
				files.put(part.getLocation(), part.fileName);
			}
			String id = part.headers.get("content-id");
			if (!Is.isBlank(id)) {
				id = id.trim();
				// "<abc@x>" becomes the key "cid:abc@x", matching how HTML refers to a Content-ID.
				if (id.startsWith("<") && id.endsWith(">")) {
					id = id.substring(1, id.length() - 1);
				}
				files.put("cid:" + id, part.fileName);
			}
		}

		// 出力
		File resourceDir = new File(new File(outDir, baseName), resourceName);
		// The folder is made only when there are resources; mkdirs also creates the baseName
		// folder above it.
		if (parts.size() > 1 && !resourceDir.exists() && !resourceDir.mkdirs()) {
			throw new IOException("cannot create " + resourceDir);
		}
		for (Part part : parts) {
			if (part == main) {
				continue;
			}
			String data = part.body;
			if (part.getContentType().startsWith("text/")) {
				// Resources sit side by side in one folder, so their references to each other need
				// no prefix.
				data = rewrite(data, part.getLocation(), files, "");
			}
			write(new File(resourceDir, part.fileName), data);
		}
		// The page sits in outDir, so references gain "baseName/resourceName/", e.g.
		// "page/res/0.png".
		write(new File(outDir, baseName + ".html"), rewrite(main.body, main.getLocation(), files, baseName + "/" + resourceName + "/"));
	}

	/**
	 * ファイルの読み込み
	 */
	private static String read(File file) throws IOException {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			return new String(IOUtil.readByte(is), RAW);
		} finally {
			IOUtil.close(is);
		}
	}

	/**
	 * ファイルの書き込み
	 */
	private static void write(File file, String data) throws IOException {
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			// Encoding with the same charset as read turns each char back into its original byte.
			os.write(data.getBytes(RAW));
			os.flush();
		} finally {
			IOUtil.close(os);
		}
	}

	/**
	 * ヘッダーと本文の境界
	 *
	 * @return {end of the header block, start of the body}
	 */
	private static int[] splitHeader(String text, int from) {
		// Whichever blank line comes first ends the headers; with none, everything is headers and
		// the body is empty.
		int crlf = text.indexOf("\r\n\r\n", from);
		int lf = text.indexOf("\n\n", from);
		if (crlf >= 0 && (lf < 0 || crlf < lf)) {
			return new int[] { crlf, crlf + 4 };
		} else if (lf >= 0) {
			return new int[] { lf, lf + 2 };
		}
		return new int[] { text.length(), text.length() };
	}

	/**
	 * ヘッダーの解析 (folded lines joined, names in lower case)
	 */
	private static Map<String, String> parseHeaders(String block) {
		Map<String, String> headers = new HashMap<String, String>();
		String name = null;
		// Lines starting with space or tab continue the previous header and are joined with one
		// space; a repeated header name replaces the earlier value.
		for (String line : block.split("\r?\n")) {
			if (line.length() == 0) {
				continue;
			}
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null) {
				headers.put(name, headers.get(name) + " " + line.trim());
				continue;
			}
			int colon = line.indexOf(':');
			// Lines without a colon, or that start with one, are ignored.
			if (colon > 0) {
				name = line.substring(0, colon).trim().toLowerCase(Locale.US);
				headers.put(name, line.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	/**
	 * パートの解析
	 */
	private static Part parsePart(String content) {
		Part part = new Part();
		// A part opening with a blank line has no headers, so its encoding is absent and decode
		// leaves it as is.
		if (content.startsWith("\r\n") || content.startsWith("\n")) {
			// ヘッダーなし
			part.body = content.substring(content.indexOf('\n') + 1);
		} else {
			int[] split = splitHeader(content, 0);
			part.headers = parseHeaders(content.substring(0, split[0]));
			part.body = content.substring(split[1]);
		}
		part.body = decode(part.body, part.headers.get("content-transfer-encoding"));
		return part;
	}

	/**
	 * Content-Transfer-Encodingの復号
	 */
	private static String decode(String body, String encoding) {
		// Any encoding other than base64 or quoted-printable, or none, returns the body unchanged.
		String enc = encoding == null ? "" : encoding.trim().toLowerCase(Locale.US);
		if ("base64".equals(enc)) {
			return new String(Base64.decode(body, Base64.DEFAULT), RAW);
		} else if ("quoted-printable".equals(enc)) {
			StringBuilder sb = new StringBuilder(body.length());
			for (int i = 0, length = body.length(); i < length; i++) {
				char c = body.charAt(i);
				// Quoted-printable: "=3D" becomes '=', "=" at a line end is a soft break and is
				// dropped, and any other '=' is kept as is.
				if (c != '=') {
					sb.append(c);
				} else if (i + 1 < length && body.charAt(i + 1) == '\n') {
					// soft line break
					i += 1;
				} else if (i + 2 < length && body.charAt(i + 1) == '\r' && body.charAt(i + 2) == '\n') {
					i += 2;
				} else if (i + 2 < length && Character.digit(body.charAt(i + 1), 16) >= 0 && Character.digit(body.charAt(i + 2), 16) >= 0) {
					// Two hex digits give a value 0 to 255, which the one-byte charset writes back
					// as exactly that byte.
					sb.append((char) Integer.parseInt(body.substring(i + 1, i + 3), 16));
					i += 2;
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}
		return body;
	}

	/**
	 * Content-Typeから拡張子 (".png"; "" when unknown)
	 */
	private static String getExtension(String contentType) {
		// When the map has no entry, the subtype before any '+' is used, e.g.
		// "application/abc+xml" gives "abc".
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
		if (Is.isBlank(ext)) {
			int slash = contentType.indexOf('/');
			if (slash >= 0) {
				ext = contentType.substring(slash + 1);
				int plus = ext.indexOf('+');
				if (plus >= 0) {
					ext = ext.substring(0, plus);
				}
			}
		}
		// Only 1 to 8 lower-case letters or digits pass, so "x-foo" or an empty type gives no
		// extension.
		return (ext != null && ext.matches("[a-z0-9]{1,8}")) ? "." + ext : "";
	}

	/**
	 * 参照の書き換え
	 *
	 * @param text HTMLまたはCSS
	 * @param base パートの場所
	 * @param files 場所からファイル名
	 * @param prefix ファイル名の前に付けるパス
	 */
	private static String rewrite(String text, String base, Map<String, String> files, String prefix) {
		StringBuffer sb = new StringBuffer();
		// Pass one covers quoted src, href, background and poster values; "&amp;" is turned into
		// "&" first so the lookup sees the real URL.
		Matcher attribute = ATTRIBUTE_PATTERN.matcher(text);
		while (attribute.find()) {
			boolean quote = attribute.group(2) != null;
			String value = quote ? attribute.group(2) : attribute.group(3);
			String replaced = resolve(value.replace("&amp;", "&"), base, files, prefix);
			if (replaced == null) {
				replaced = value;
			}
			String q = quote ? "\"" : "'";
			// quoteReplacement keeps '$' and '\' in URLs from being read as group references; the
			// original quote style is kept.
			attribute.appendReplacement(sb, Matcher.quoteReplacement(attribute.group(1) + q + replaced + q));
		}
		attribute.appendTail(sb);

		String html = sb.toString();
		sb = new StringBuffer();
		// Pass two runs on the first pass's output; \2 makes the closing quote of url() match the
		// opening one, or be absent.
		Matcher css = CSS_URL_PATTERN.matcher(html);
		while (css.find()) {
			String replaced = resolve(css.group(3).trim(), base, files, prefix);
			if (replaced == null) {
				replaced = css.group(3);
			}
			css.appendReplacement(sb, Matcher.quoteReplacement(css.group(1) + css.group(2) + replaced + css.group(2) + css.group(4)));
		}
		css.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 参照先の解決
	 *
	 * @return the local path of an archived part, the absolute URL of a relative reference, or
	 *         null to keep the value
	 */
	private static String resolve(String value, String base, Map<String, String> files, String prefix) {
		// Empty and fragment-only references are left alone.
		if (Is.isBlank(value) || value.startsWith("#")) {
			return null;
		}
		String url = value;
		// Relative references are resolved against the part's location; if that fails, the value
		// is kept. Without a base, the value is looked up as is.
		if (!SCHEME_PATTERN.matcher(value).matches() && !Is.isBlank(base)) {
			try {
				url = new URL(new URL(base), value).toString();
			} catch (Exception ex) {
				return null;
			}
		}
		String fragment = "";
		String file = files.get(url);
		int hash = url.indexOf('#');
		if (file == null && hash >= 0) {
			file = files.get(url.substring(0, hash));
			fragment = url.substring(hash);
		}
		if (file != null) {
			return prefix + file + fragment;
		}
		// Returning null when nothing changed lets the caller keep the original text, such as
		// untrimmed CSS values.
		return url.equals(value) ? null : url;
	}
}
