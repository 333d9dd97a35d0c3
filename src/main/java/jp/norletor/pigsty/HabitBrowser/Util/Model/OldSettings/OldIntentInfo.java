package jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings;

/**
 * Intentアクション情報 (old settings format).
 */
public class OldIntentInfo {

	/**
	 * ID
	 */
	private long id = 0L;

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
	 * IDを取得
	 * @return
	 */
	public long getId() {
		return this.id;
	}


	/**
	 * IDを設定
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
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
}
