package jp.norletor.pigsty.HabitBrowser.Features.Browser.Model;

/**
 * One URL to open, as handed to BrowserActivity.doForwardNotify. kind is 0 for a bookmark and 1 for
 * a history entry; newTab asks for a new tab.
 */
public class ForwardInfo {

	/**
	 * 種類
	 */
	private int kind = 0;

	/**
	 * 新規タブで開くか
	 */
	private boolean newTab = false;

	/**
	 * URL
	 */
	private String url = null;

	/**
	 * タイトル
	 */
	private String title = null;


	/**
	 * 種類を取得
	 * @return
	 */
	public int getKind() {
		return this.kind;
	}


	/**
	 * 種類を設定
	 * @param kind
	 */
	public void setKind(int kind) {
		this.kind = kind;
	}


	/**
	 * 新規タブで開くかを取得
	 * @return
	 */
	public boolean isNewTab() {
		return this.newTab;
	}


	/**
	 * 新規タブで開くかを設定
	 * @param newTab
	 */
	public void setNewTab(boolean newTab) {
		this.newTab = newTab;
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
}
