/*
 * Blocking counterpart of the asynchronous suggestion plugin: doSuggest builds the same completion
 * request from the query and LocaleUtil's language, waits for the reply on the calling thread and
 * parses it with its own SuggestXmlDataHandler. The caller gets the collected suggestion strings
 * directly, or an empty list on any failure, and the connect and read timeouts bound how long the
 * call can block.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.Util.plugin;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.norletor.pigsty.HabitBrowser.Util.Locale.LocaleUtil;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * GoogleサジェストのXMLをパースするクラス
 */
public class GoogleSuggestSyncPlugin {
	/** API URL */
	private static final String BASE_URL = "https://google.com/complete/search?output=toolbar&oe=utf8&hl=%s&q=%s";

	/**
	 * サジェス処理
	 * @param str 検索文字列
	 * @return サジェス結果
	 */
	public List<String> doSuggest(String str){
		List<String> result;

		//接続先の設定
		HttpURLConnection con = null;
		try{
			//リクエストの生成
			String lang = LocaleUtil.getLanguage();
			// Both parts are URL-encoded as UTF-8, so a query such as "a b" is sent as "a+b".
			URL url = new URL(String.format(BASE_URL, URLEncoder.encode(lang, "UTF-8"), URLEncoder.encode(str, "UTF-8")));
			con = (HttpURLConnection)url.openConnection();
			con.setRequestProperty("Connection", "close");
			con.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64) " +
					"AppleWebKit/535.7 (KHTML, like Gecko) " +
					"Chrome/16.0.912.75 Safari/535.7");
			con.setRequestMethod("GET");
			// Redirects are not followed, so only the reply from this host is parsed.
			con.setInstanceFollowRedirects(false);
			// Allows 5 seconds to connect and 3 seconds per read before the call throws and falls
			// back to an empty list.
			con.setConnectTimeout(5000);
			con.setReadTimeout(3000);

			//リクエストの送信
			con.connect();

			//レスポンスの取得
			InputStream is = con.getInputStream();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			SuggestXmlDataHandler handler = new SuggestXmlDataHandler();
			sp.parse(is, handler);

			//レスポンスのセット
			result = handler.getResult();
		}catch (Exception e){
			// Any exception, from encoding, network or parsing, becomes an empty list, so callers
			// never receive null.
			result = new ArrayList<String>();
		}finally{
			if (con!=null){
				try{
					// The connection is released whether or not the request succeeded, and errors
					// while disconnecting are ignored.
					con.disconnect();
				}catch(Exception e2){}
			}
		}

		return result;
	}

	/**
	 * Googleサジェストの結果をパースするためのSAXハンドラ
	 */
	static class SuggestXmlDataHandler extends DefaultHandler {
		/** タグのタイプ */
		private static enum TagTypes {
			SUGGESTION, UNKNOWN;
		}

		/** 開いているタグのバッファの管理用スタックの初期化 */
		private Stack<StringBuffer> textStack = new Stack<StringBuffer>();
		/** テキストバッファ */
		private StringBuffer buffer = null;
		private boolean isNames = false;
		private boolean isCodes = false;
		/** 結果のリスト */
		private List<String> result = new ArrayList<String>();

		/**
		 * タグタイプの取得
		 * @param type タイプ(大文字)
		 * @return タグタイプ
		 */
		private TagTypes getType(String type){
			TagTypes types;
			try{
				// Only "suggestion" tags, in any letter case, match SUGGESTION; all other tags
				// become UNKNOWN.
				types = TagTypes.valueOf(type);
			}catch(IllegalArgumentException e){
				types = TagTypes.UNKNOWN;
			}
			return types;
		}

		/**
		 * 外部エンティティを読み込まないためのコールバック
		 */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// External entities resolve to empty input, so the parser never fetches them.
			return new InputSource(new StringReader(""));
		}

		/**
		 * タグ配下のテキストを取得するためのコールバック
		 * @param ch キャラクターの配列
		 * @param offset 取得開始位置
		 * @param length 取得する文字長
		 * @throws SAXException
		 */
		@Override
		public void characters(char[] ch, int offset, int length) throws SAXException {
			// Relies on startElement having created a buffer for the current element.
			buffer.append(new String(ch, offset, length));
		}

		/**
		 * タグの終了を検知するためのコールバック
		 * @param uri 名前空間URI
		 * @param localName タグ
		 * @param qName 修飾付きタグ
		 * @throws SAXException
		 */
		@Override
		public void endElement (String uri, String localName, String qName) throws SAXException{
			TagTypes type = this.getType(qName.toUpperCase());
			String str = buffer.toString();
			// Pops back the enclosing element's buffer, mirroring the push in startElement.
			buffer = textStack.pop();
		}

		/** 結果の取得 */
		public List<String> getResult(){
			return this.result;
		}

		/**
		 * タグの開始を検知するためのコールバック
		 * @param uri 名前空間URI
		 * @param localName タグ
		 * @param qName 修飾付きタグ
		 * @param attributes 属性情報
		 * @throws SAXException
		 */
		@Override
		public void startElement (String uri, String localName, String qName, Attributes attributes)throws SAXException{
			// The root element pushes null here, and its matching endElement restores it.
			textStack.push(buffer);
			buffer = new StringBuffer();

			TagTypes type = this.getType(qName.toUpperCase());

			switch(type){
			case SUGGESTION:
				String data = attributes.getValue("data");
				if (data!=null && !data.isEmpty()){
					// Suggestions come from the data attribute only, skipping missing or empty
					// values and keeping document order.
					this.result.add(data);
				}
				break;
			default:
				break;
			}
		}
	}
}
