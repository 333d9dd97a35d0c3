package jp.norletor.pigsty.HabitBrowser.Features.HabitCommand.Model;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One internal command entry (a habit: URL with a title), stored by TableHabitCommand.
 */
public class HabitCommandInfo extends AbstractSQLiteModel {

	/**
	 * URL
	 */
	private String url = null;

	/**
	 * タイトル
	 */
	private String title = null;

	/**
	 * ソート用カラム
	 */
	private int sort = 0;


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
