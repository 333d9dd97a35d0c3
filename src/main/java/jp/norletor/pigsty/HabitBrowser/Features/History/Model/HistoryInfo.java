package jp.norletor.pigsty.HabitBrowser.Features.History.Model;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One browsing history row, stored by TableHistory. accessCount counts the visits of the URL and
 * lastDate is the time of the last one.
 */
public class HistoryInfo extends AbstractSQLiteModel {

	/**
	 * URL
	 */
	private String url = null;

	/**
	 * タイトル
	 */
	private String title = null;

	/**
	 * 最終アクセス日時
	 */
	private long lastDate = 0;

	/**
	 * アクセス回数
	 */
	private long accessCount = 0;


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


	/**
	 * 最終アクセス日時を取得
	 * @return
	 */
	public long getLastDate() {
		return this.lastDate;
	}


	/**
	 * 最終アクセス日時を設定
	 * @param lastDate
	 */
	public void setLastDate(long lastDate) {
		this.lastDate = lastDate;
	}


	/**
	 * アクセス回数を取得
	 * @return
	 */
	public long getAccessCount() {
		return this.accessCount;
	}


	/**
	 * アクセス回数を設定
	 * @param accessCount
	 */
	public void setAccessCount(long accessCount) {
		this.accessCount = accessCount;
	}
}
