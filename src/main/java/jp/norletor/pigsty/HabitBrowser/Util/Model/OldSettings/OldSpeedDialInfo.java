package jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings;

/**
 * スピードダイアル情報 (old settings format).
 */
public class OldSpeedDialInfo {

	/**
	 * URL
	 */
	private String url = null;

	/**
	 * タイトル
	 */
	private String title = null;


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
