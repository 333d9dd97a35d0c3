package jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Model;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One speed dial entry, stored by TableSpeedDial. fileName names the icon/thumbnail file of the entry
 * and thumbnailDate is the time that thumbnail was taken.
 */
public class SpeedDialInfo extends AbstractSQLiteModel {

	/**
	 * URL
	 */
	private String url = null;

	/**
	 * ファイル名
	 */
	private String fileName = null;

	/**
	 * タイトル
	 */
	private String title = null;

	/**
	 * 最終アクセス日時
	 */
	private long lastDate = 0;

	/**
	 * カスタムアイコンか
	 */
	private boolean customIcon = false;

	/**
	 * ソート用カラム
	 */
	private int sort = 0;

	/**
	 * サムネイル取得日時
	 */
	private long thumbnailDate = 0;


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
	 * ファイル名を取得
	 * @return
	 */
	public String getFileName() {
		return this.fileName;
	}


	/**
	 * ファイル名を設定
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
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
	 * カスタムアイコンかを取得
	 * @return
	 */
	public boolean isCustomIcon() {
		return this.customIcon;
	}


	/**
	 * カスタムアイコンかを設定
	 * @param customIcon
	 */
	public void setCustomIcon(boolean customIcon) {
		this.customIcon = customIcon;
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
	 * サムネイル取得日時を取得
	 * @return
	 */
	public long getThumbnailDate() {
		return this.thumbnailDate;
	}


	/**
	 * サムネイル取得日時を設定
	 * @param thumbnailDate
	 */
	public void setThumbnailDate(long thumbnailDate) {
		this.thumbnailDate = thumbnailDate;
	}
}
