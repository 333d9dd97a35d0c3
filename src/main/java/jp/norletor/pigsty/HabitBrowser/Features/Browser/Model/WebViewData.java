package jp.norletor.pigsty.HabitBrowser.Features.Browser.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved history of one WebView of a tab: the titles and URLs of its back/forward list, the current
 * index in it, and the WebView's own saved state (a Bundle as bytes). WebViewManager fills it;
 * TableWebViewData and TableTabHistory store it parcelled, so the field order in writeToParcel and
 * in the Parcel constructor must stay the same.
 */
public class WebViewData implements Parcelable {

	public static final Parcelable.Creator<WebViewData> CREATOR = new Parcelable.Creator<WebViewData>() {
		public WebViewData createFromParcel(Parcel in) {
			return new WebViewData(in);
		}

		public WebViewData[] newArray(int size) {
			return new WebViewData[size];
		}
	};

	/**
	 * タブID
	 */
	private long tabId = 0;

	/**
	 * WebViewID
	 */
	private long webViewId = 0;

	/**
	 * 現在の履歴位置
	 */
	private int index = 0;

	/**
	 * 履歴の件数
	 */
	private int size = 0;

	/**
	 * 履歴のタイトル一覧
	 */
	private List<String> titleList = new ArrayList<String>();

	/**
	 * 履歴のURL一覧
	 */
	private List<String> urlList = new ArrayList<String>();

	/**
	 * WebViewの保存状態 (Bundleのバイト列)
	 */
	private byte[] webViewBundle = null;


	/**
	 * 空のWebViewDataを生成
	 */
	public WebViewData() {
	}


	/**
	 * Parcelから復元する. Reads tabId, webViewId, index, size, titleList, urlList and
	 * webViewBundle in that order.
	 * @param in
	 */
	private WebViewData(Parcel in) {
		this.setTabId(in.readLong());
		this.setWebViewId(in.readLong());
		this.setIndex(in.readInt());
		this.setSize(in.readInt());
		this.setTitleList(in.createStringArrayList());
		this.setUrlList(in.createStringArrayList());
		this.setWebViewBundle(in.createByteArray());
	}


	/**
	 * タブIDを取得
	 * @return
	 */
	public long getTabId() {
		return this.tabId;
	}


	/**
	 * タブIDを設定
	 * @param tabId
	 */
	public void setTabId(long tabId) {
		this.tabId = tabId;
	}


	/**
	 * WebViewIDを取得
	 * @return
	 */
	public long getWebViewId() {
		return this.webViewId;
	}


	/**
	 * WebViewIDを設定
	 * @param webViewId
	 */
	public void setWebViewId(long webViewId) {
		this.webViewId = webViewId;
	}


	/**
	 * 現在の履歴位置を取得
	 * @return
	 */
	public int getIndex() {
		return this.index;
	}


	/**
	 * 現在の履歴位置を設定
	 * @param index
	 */
	public void setIndex(int index) {
		this.index = index;
	}


	/**
	 * 履歴の件数を取得
	 * @return
	 */
	public int getSize() {
		return this.size;
	}


	/**
	 * 履歴の件数を設定
	 * @param size
	 */
	public void setSize(int size) {
		this.size = size;
	}


	/**
	 * 履歴のタイトル一覧を取得
	 * @return
	 */
	public List<String> getTitleList() {
		return this.titleList;
	}


	/**
	 * 履歴のタイトル一覧を設定
	 * @param titleList
	 */
	public void setTitleList(List<String> titleList) {
		this.titleList = titleList;
	}


	/**
	 * 履歴のURL一覧を取得
	 * @return
	 */
	public List<String> getUrlList() {
		return this.urlList;
	}


	/**
	 * 履歴のURL一覧を設定
	 * @param urlList
	 */
	public void setUrlList(List<String> urlList) {
		this.urlList = urlList;
	}


	/**
	 * WebViewの保存状態を取得
	 * @return
	 */
	public byte[] getWebViewBundle() {
		return this.webViewBundle;
	}


	/**
	 * WebViewの保存状態を設定
	 * @param webViewBundle
	 */
	public void setWebViewBundle(byte[] webViewBundle) {
		this.webViewBundle = webViewBundle;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Parcelに書き込む. The order must match WebViewData(Parcel).
	 * @param dest
	 * @param flags
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.getTabId());
		dest.writeLong(this.getWebViewId());
		dest.writeInt(this.getIndex());
		dest.writeInt(this.getSize());
		dest.writeStringList(this.getTitleList());
		dest.writeStringList(this.getUrlList());
		dest.writeByteArray(this.getWebViewBundle());
	}
}
