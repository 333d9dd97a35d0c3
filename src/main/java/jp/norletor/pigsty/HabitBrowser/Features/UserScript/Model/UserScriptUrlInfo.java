package jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One URL pattern of a user script, stored by TableUserScriptUrl (url in column urlReg). scriptId is
 * the id of the owning script.
 */
public class UserScriptUrlInfo extends AbstractSQLiteModel {

	/**
	 * スクリプトID
	 */
	private long scriptId = 0;

	/**
	 * 種類
	 */
	private int kind = 0;

	/**
	 * URLパターン
	 */
	private String url = null;


	/**
	 * スクリプトIDを取得
	 * @return
	 */
	public long getScriptId() {
		return this.scriptId;
	}


	/**
	 * スクリプトIDを設定
	 * @param scriptId
	 */
	public void setScriptId(long scriptId) {
		this.scriptId = scriptId;
	}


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
	 * URLパターンを取得
	 * @return
	 */
	public String getUrl() {
		return this.url;
	}


	/**
	 * URLパターンを設定
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}
}
