package jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One search engine, stored by TableSearchEngine. The url holds the query template, iconGetDate
 * (column iconDate) the time its icon was last fetched. It is Parcelable because
 * SearchEngineEditDialog passes it as the "searchengineinfo" extra.
 */
public class SearchEngineInfo extends AbstractSQLiteModel implements Parcelable {

	public static final Parcelable.Creator<SearchEngineInfo> CREATOR = new Parcelable.Creator<SearchEngineInfo>() {
		public SearchEngineInfo createFromParcel(Parcel in) {
			return new SearchEngineInfo(in);
		}

		public SearchEngineInfo[] newArray(int size) {
			return new SearchEngineInfo[size];
		}
	};

	/**
	 * 名前
	 */
	private String name = null;

	/**
	 * 検索URL
	 */
	private String url = null;

	/**
	 * アイコン取得日時
	 */
	private long iconGetDate = 0;

	/**
	 * カスタムアイコンか
	 */
	private boolean customIcon = false;

	/**
	 * ソート用カラム
	 */
	private int sort = 0;


	/**
	 * 空のSearchEngineInfoを生成
	 */
	public SearchEngineInfo() {
	}


	/**
	 * Parcelから復元する. Reads id, name, url, iconGetDate, customIcon and sort in that order.
	 * @param in
	 */
	private SearchEngineInfo(Parcel in) {
		this.setId(in.readLong());
		this.setName(in.readString());
		this.setUrl(in.readString());
		this.setIconGetDate(in.readLong());
		this.setCustomIcon(in.readInt() == 1);
		this.setSort(in.readInt());
	}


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
	 * 検索URLを取得
	 * @return
	 */
	public String getUrl() {
		return this.url;
	}


	/**
	 * 検索URLを設定
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}


	/**
	 * アイコン取得日時を取得
	 * @return
	 */
	public long getIconGetDate() {
		return this.iconGetDate;
	}


	/**
	 * アイコン取得日時を設定
	 * @param iconGetDate
	 */
	public void setIconGetDate(long iconGetDate) {
		this.iconGetDate = iconGetDate;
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


	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Parcelに書き込む. The order must match SearchEngineInfo(Parcel).
	 * @param dest
	 * @param flags
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.getId());
		dest.writeString(this.getName());
		dest.writeString(this.getUrl());
		dest.writeLong(this.getIconGetDate());
		dest.writeInt(this.isCustomIcon() ? 1 : 0);
		dest.writeInt(this.getSort());
	}
}
