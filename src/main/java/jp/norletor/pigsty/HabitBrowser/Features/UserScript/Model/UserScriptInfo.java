package jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One user script, stored by TableUserScript (name in column scriptName). A new script starts
 * enabled. The property is spelled "enbale" (isEnbale/setEnbale) as its callers use it.
 */
public class UserScriptInfo extends AbstractSQLiteModel {

	/**
	 * スクリプト名
	 */
	private String name = null;

	/**
	 * 説明
	 */
	private String description = null;

	/**
	 * スクリプトのソース
	 */
	private String src = null;

	/**
	 * 有効か
	 */
	private boolean enbale = true;

	/**
	 * ソート用カラム
	 */
	private int sort = 0;


	/**
	 * スクリプト名を取得
	 * @return
	 */
	public String getName() {
		return this.name;
	}


	/**
	 * スクリプト名を設定
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * 説明を取得
	 * @return
	 */
	public String getDescription() {
		return this.description;
	}


	/**
	 * 説明を設定
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}


	/**
	 * スクリプトのソースを取得
	 * @return
	 */
	public String getSrc() {
		return this.src;
	}


	/**
	 * スクリプトのソースを設定
	 * @param src
	 */
	public void setSrc(String src) {
		this.src = src;
	}


	/**
	 * 有効かを取得
	 * @return
	 */
	public boolean isEnbale() {
		return this.enbale;
	}


	/**
	 * 有効かを設定
	 * @param enbale
	 */
	public void setEnbale(boolean enbale) {
		this.enbale = enbale;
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
