package jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.Model;

/**
 * One row of the address bar suggestion list: the text shown (title), the text it stands for
 * (url) and where it came from (kind).
 */
public class AddressbarSuggestItem {

	/**
	 * 候補の種類
	 */
	public enum Kind {
		/** 入力されたURL */
		URL,
		/** 入力された文字の検索 */
		SEARCH,
		/** 検索候補 */
		SUGGEST,
		/** 履歴 */
		HISTORY,
		/** ブックマーク */
		BOOKMARK,
		/** スピードダイアル */
		SPEEDDIAL
	}

	/**
	 * タイトル
	 */
	private String title = null;

	/**
	 * URL
	 */
	private String url = null;

	/**
	 * 種類
	 */
	private Kind kind = null;


	/**
	 * タイトルを取得
	 * @return
	 */
	public String getTitle() {
		return this.title;
	}


	/**
	 * タイトルを設定
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}


	/**
	 * URLを取得
	 * @return
	 */
	public String getUrl() {
		return this.url;
	}


	/**
	 * URLを設定
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}


	/**
	 * 種類を取得
	 * @return
	 */
	public Kind getKind() {
		return this.kind;
	}


	/**
	 * 種類を設定
	 * @param kind
	 */
	public void setKind(Kind kind) {
		this.kind = kind;
	}
}
