package jp.norletor.pigsty.HabitBrowser.Features.Browser.Model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Util.Is;

/**
 * The fields of the last form a page submitted by POST, kept so a download that the POST starts can
 * send the same body again. getPostByte builds the body: multipart/form-data when the form's
 * enctype says so, otherwise application/x-www-form-urlencoded, with the text encoded in the form's
 * charset (UTF-8 when none was given).
 */
public class HttpPostData {

	/**
	 * multipart/form-data のenctype
	 */
	private static final String ENCTYPE_MULTIPART = "multipart/form-data";

	/**
	 * 文字コードが無い場合の文字コード
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * 送信元のURL
	 */
	private String url = null;

	/**
	 * 文字コード
	 */
	private String charset = null;

	/**
	 * フォームのenctype
	 */
	private String encType = null;

	/**
	 * 送信するキーと値の組 (追加順)
	 */
	private List<String[]> queryList = new ArrayList<String[]>();


	/**
	 * 送信元のURLを取得
	 * @return
	 */
	public String getUrl() {
		return this.url;
	}


	/**
	 * 送信元のURLを設定
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}


	/**
	 * 文字コードを設定
	 * @param charset
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}


	/**
	 * フォームのenctypeを取得
	 * @return
	 */
	public String getEncType() {
		return this.encType;
	}


	/**
	 * フォームのenctypeを設定
	 * @param encType
	 */
	public void setEncType(String encType) {
		this.encType = encType;
	}


	/**
	 * 送信する値を追加
	 * @param key キー
	 * @param value 値
	 */
	public void addQuery(String key, String value) {
		this.queryList.add(new String[] { key, value });
	}


	/**
	 * 送信データを作成する.
	 * For multipart/form-data every field becomes one part separated by "--" + boundary, and the
	 * body ends with "--" + boundary + "--"; the caller sends the same boundary in the
	 * Content-Type header. Otherwise the fields are joined as key=value pairs with "&", both sides
	 * URL-encoded.
	 * @param boundary マルチパートの区切り文字列
	 * @return 送信データ
	 * @throws UnsupportedEncodingException 文字コードが使えない場合
	 */
	public byte[] getPostByte(String boundary) throws UnsupportedEncodingException {
		String cs = Is.isBlank(this.charset) ? DEFAULT_CHARSET : this.charset;
		StringBuilder builder = new StringBuilder();

		if (this.encType != null && ENCTYPE_MULTIPART.equalsIgnoreCase(this.encType.trim())) {
			for (String[] query : this.queryList) {
				builder.append("--").append(boundary).append("\r\n");
				builder.append("Content-Disposition: form-data; name=\"").append(query[0]).append("\"\r\n");
				builder.append("\r\n");
				builder.append(query[1] == null ? "" : query[1]).append("\r\n");
			}
			builder.append("--").append(boundary).append("--\r\n");
		} else {
			for (String[] query : this.queryList) {
				if (builder.length() > 0) {
					builder.append('&');
				}
				builder.append(URLEncoder.encode(query[0], cs));
				builder.append('=');
				builder.append(URLEncoder.encode(query[1] == null ? "" : query[1], cs));
			}
		}

		return builder.toString().getBytes(cs);
	}
}
