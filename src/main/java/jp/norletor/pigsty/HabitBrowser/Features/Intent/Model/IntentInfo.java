package jp.norletor.pigsty.HabitBrowser.Features.Intent.Model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One registered intent action, stored by TableIntent with its id in column bid. kind tells
 * IntentManager how to start the intent (0 to 4) and intent holds the intent URI string. It is
 * Parcelable because the selection dialogs return it as the "intentinfo" extra.
 */
public class IntentInfo extends AbstractSQLiteModel implements Parcelable {

	public static final Parcelable.Creator<IntentInfo> CREATOR = new Parcelable.Creator<IntentInfo>() {
		public IntentInfo createFromParcel(Parcel in) {
			return new IntentInfo(in);
		}

		public IntentInfo[] newArray(int size) {
			return new IntentInfo[size];
		}
	};

	/**
	 * 名前
	 */
	private String name = null;

	/**
	 * 種類
	 */
	private int kind = 0;

	/**
	 * IntentのURI文字列
	 */
	private String intent = null;


	/**
	 * 空のIntentInfoを生成
	 */
	public IntentInfo() {
	}


	/**
	 * Parcelから復元する. Reads id, name, kind and intent in that order.
	 * @param in
	 */
	private IntentInfo(Parcel in) {
		this.setId(in.readLong());
		this.setName(in.readString());
		this.setKind(in.readInt());
		this.setIntent(in.readString());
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
	 * IntentのURI文字列を取得
	 * @return
	 */
	public String getIntent() {
		return this.intent;
	}


	/**
	 * IntentのURI文字列を設定
	 * @param intent
	 */
	public void setIntent(String intent) {
		this.intent = intent;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Parcelに書き込む. The order must match IntentInfo(Parcel).
	 * @param dest
	 * @param flags
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.getId());
		dest.writeString(this.getName());
		dest.writeInt(this.getKind());
		dest.writeString(this.getIntent());
	}
}
