package jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Model;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One ad block rule, stored by TableAdBlock. kind is 0 for the blacklist, 1 for the whitelist and 2
 * for the page whitelist. eqcount counts the matches and lastUseDate is the time of the last one.
 */
public class AdBlockItemInfo extends AbstractSQLiteModel {

	/**
	 * 種類
	 */
	private int kind = 0;

	/**
	 * URL
	 */
	private String url = null;

	/**
	 * 有効か
	 */
	private boolean enable = false;

	/**
	 * ソート用カラム
	 */
	private int sort = 0;

	/**
	 * 一致回数
	 */
	private long eqcount = 0;

	/**
	 * 最終使用日時
	 */
	private long lastUseDate = 0;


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
	 * 有効かを取得
	 * @return
	 */
	public boolean isEnable() {
		return this.enable;
	}


	/**
	 * 有効かを設定
	 * @param enable
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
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


	/**
	 * 一致回数を取得
	 * @return
	 */
	public long getEqcount() {
		return this.eqcount;
	}


	/**
	 * 一致回数を設定
	 * @param eqcount
	 */
	public void setEqcount(long eqcount) {
		this.eqcount = eqcount;
	}


	/**
	 * 最終使用日時を取得
	 * @return
	 */
	public long getLastUseDate() {
		return this.lastUseDate;
	}


	/**
	 * 最終使用日時を設定
	 * @param lastUseDate
	 */
	public void setLastUseDate(long lastUseDate) {
		this.lastUseDate = lastUseDate;
	}
}
