package jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Model;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One search keyword, stored by TableSearchHistory with the time it was searched.
 */
public class SearchHistoryInfo extends AbstractSQLiteModel {

	/**
	 * 検索キーワード
	 */
	private String keyword = null;

	/**
	 * 検索日時
	 */
	private long date = 0;


	/**
	 * 検索キーワードを取得
	 * @return
	 */
	public String getKeyword() {
		return this.keyword;
	}


	/**
	 * 検索キーワードを設定
	 * @param keyword
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}


	/**
	 * 検索日時を取得
	 * @return
	 */
	public long getDate() {
		return this.date;
	}


	/**
	 * 検索日時を設定
	 * @param date
	 */
	public void setDate(long date) {
		this.date = date;
	}
}
