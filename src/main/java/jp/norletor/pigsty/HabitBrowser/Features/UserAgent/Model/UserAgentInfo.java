package jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Model;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One user agent entry, stored by TableUserAgent with its id in column bid.
 */
public class UserAgentInfo extends AbstractSQLiteModel {

	/**
	 * 名前
	 */
	private String name = null;

	/**
	 * ユーザーエージェント文字列
	 */
	private String userAgent = null;

	/**
	 * ソート用カラム
	 */
	private int sort = 0;


	/**
	 * 名前を取得
	 * @return
	 */
	public String getName() {
		return this.name;
	}


	/**
	 * 名前を設定
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * ユーザーエージェント文字列を取得
	 * @return
	 */
	public String getUserAgent() {
		return this.userAgent;
	}


	/**
	 * ユーザーエージェント文字列を設定
	 * @param userAgent
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}


	/**
	 * ソート用カラムを取得
	 * @return
	 */
	public int getSort() {
		return this.sort;
	}


	/**
	 * ソート用カラムを設定
	 * @param sort
	 */
	public void setSort(int sort) {
		this.sort = sort;
	}
}
