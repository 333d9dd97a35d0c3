package jp.norletor.pigsty.HabitBrowser.Features.Archive.Model;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One saved page (read it later), stored by TableArchive.
 */
public class ArchiveInfo extends AbstractSQLiteModel {

	/**
	 * URL
	 */
	private String url = null;

	/**
	 * タイトル
	 */
	private String title = null;

	/**
	 * 保存日時
	 */
	private long insertDate = 0;

	/**
	 * マーク
	 */
	private boolean mark = false;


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
	 * 保存日時を取得
	 * @return
	 */
	public long getInsertDate() {
		return this.insertDate;
	}


	/**
	 * 保存日時を設定
	 * @param insertDate
	 */
	public void setInsertDate(long insertDate) {
		this.insertDate = insertDate;
	}


	/**
	 * マークを取得
	 * @return
	 */
	public boolean isMark() {
		return this.mark;
	}


	/**
	 * マークを設定
	 * @param mark
	 */
	public void setMark(boolean mark) {
		this.mark = mark;
	}
}
