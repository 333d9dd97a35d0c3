/*
 * Fetches search suggestions for the typed text on a background thread and reports them through an
 * ISuggestListener. The query and the language from LocaleUtil are URL-encoded into a
 * toolbar-format completion request, and the XML reply is streamed through SuggestXmlDataHandler,
 * which collects the data attribute of each suggestion element. Between steps the inherited isId
 * check drops requests that a newer suggest call has superseded, and a failure of any kind, that
 * one included, ends with the listener receiving an empty list.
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

import jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.Util.listener.ISuggestListener;
import jp.norletor.pigsty.HabitBrowser.Util.Locale.LocaleUtil;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * GoogleサジェストのXMLをパースするクラス
 */
public class GoogleSuggestPlugin extends AbstractSuggestPlugin{
	/** API URL */
	private static final String BASE_URL = "https://google.com/complete/search?output=toolbar&oe=utf8&hl=%s&q=%s";
	/**
	 * サジェスト処理
	 */
	@Override
	protected void doSuggest(final long id, final String str, final ISuggestListener listener) {
		// Each call starts its own thread, so the listener is invoked on that worker thread, not
		// on the caller's.
		new Thread(new Runnable(){
			@Override
			public void run(){
				//接続先の設定
				HttpURLConnection con = null;
				try{
					//リクエストの生成
					String lang = LocaleUtil.getLanguage();
					URL url = new URL(String.format(BASE_URL, URLEncoder.encode(lang, "UTF-8"), URLEncoder.encode(str, "UTF-8")));
					con = (HttpURLConnection)url.openConnection();
					con.setRequestProperty("Connection", "close");
					con.setRequestProperty("User-Agent",
							"Mozilla/5.0 (Windows NT 6.1; WOW64) " +
							"AppleWebKit/535.7 (KHTML, like Gecko) " +
							"Chrome/16.0.912.75 Safari/535.7");
					con.setRequestMethod("GET");
					con.setInstanceFollowRedirects(false);
					//リクエストの送信
					con.connect();
					// If another suggest call replaced this id while connecting, throwing here
					// routes to the catch, so the stale request reports an empty list instead of
					// results.
					if (!isId(id)) throw new Exception();

					//レスポンスの取得
					InputStream is = con.getInputStream();
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					SuggestXmlDataHandler handler = new SuggestXmlDataHandler();
					sp.parse(is, handler);
					// Checked again after parsing because a newer request may have arrived during
					// the download.
					if (!isId(id)) throw new Exception();

					//レスポンスのセット
					listener.onCallback(handler.getResult());

				}catch (Exception e){
					// Any exception, a stale id included, yields an empty list rather than no
					// callback.
					listener.onCallback(new ArrayList<String>());
				}finally{
					if (con!=null){
						try {
							con.disconnect();
						}catch(Exception e){}
					}
				}
			}
		}).start();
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
				// valueOf needs an exact match on the upper-cased tag name, so "suggestion" in any
				// letter case maps to SUGGESTION and every other tag name falls back to UNKNOWN.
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
			// Text goes to the buffer of the innermost open element, which startElement has
			// already created.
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
			// Restores the enclosing element's buffer pushed by startElement, keeping push and pop
			// paired per element.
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
			// Saves the outer buffer, null for the root element, so that endElement can restore
			// it.
			textStack.push(buffer);
			buffer = new StringBuffer();

			TagTypes type = this.getType(qName.toUpperCase());

			switch(type){
			case SUGGESTION:
				String data = attributes.getValue("data");
				if (data!=null && !data.isEmpty()){
					// Only non-empty data attributes are kept, in document order; element text is
					// not used.
					this.result.add(data);
				}
				break;
			default:
				break;
			}
		}
	}
}
