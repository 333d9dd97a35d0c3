package jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One bookmark or bookmark folder, stored by TableBookmark. The id is the bookmark id (column bid),
 * not the table row id, so a folder's children point at it through parentId. It is Parcelable
 * because BookmarkEditDialog receives it as the "bookmarkinfo" extra.
 */
public class BookmarkInfo extends AbstractSQLiteModel implements Parcelable {

	public static final Parcelable.Creator<BookmarkInfo> CREATOR = new Parcelable.Creator<BookmarkInfo>() {
		public BookmarkInfo createFromParcel(Parcel in) {
			return new BookmarkInfo(in);
		}

		public BookmarkInfo[] newArray(int size) {
			return new BookmarkInfo[size];
		}
	};

	/**
	 * 親フォルダID
	 */
	private long parentId = 0;

	/**
	 * タイトル
	 */
	private String title = null;

	/**
	 * URL
	 */
	private String url = null;

	/**
	 * フォルダか
	 */
	private boolean directory = false;

	/**
	 * ソート用カラム
	 */
	private int sort = 0;

	/**
	 * 最終更新日時
	 */
	private long lastDate = 0;


	/**
	 * 空のBookmarkInfoを生成
	 */
	public BookmarkInfo() {
	}


	/**
	 * Parcelから復元する. Reads id, parentId, title, url, directory, sort and lastDate in that order.
	 * @param in
	 */
	private BookmarkInfo(Parcel in) {
		this.setId(in.readLong());
		this.setParentId(in.readLong());
		this.setTitle(in.readString());
		this.setUrl(in.readString());
		this.setDirectory(in.readInt() == 1);
		this.setSort(in.readInt());
		this.setLastDate(in.readLong());
	}


	/**
	 * 親フォルダIDを取得
	 * @return
	 */
	public long getParentId() {
		return this.parentId;
	}


	/**
	 * 親フォルダIDを設定
	 * @param parentId
	 */
	public void setParentId(long parentId) {
		this.parentId = parentId;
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
	 * フォルダかを取得
	 * @return
	 */
	public boolean isDirectory() {
		return this.directory;
	}


	/**
	 * フォルダかを設定
	 * @param directory
	 */
	public void setDirectory(boolean directory) {
		this.directory = directory;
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
	 * 最終更新日時を取得
	 * @return
	 */
	public long getLastDate() {
		return this.lastDate;
	}


	/**
	 * 最終更新日時を設定
	 * @param lastDate
	 */
	public void setLastDate(long lastDate) {
		this.lastDate = lastDate;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Parcelに書き込む. The order must match BookmarkInfo(Parcel).
	 * @param dest
	 * @param flags
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.getId());
		dest.writeLong(this.getParentId());
		dest.writeString(this.getTitle());
		dest.writeString(this.getUrl());
		dest.writeInt(this.isDirectory() ? 1 : 0);
		dest.writeInt(this.getSort());
		dest.writeLong(this.getLastDate());
	}
}
