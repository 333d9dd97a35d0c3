package jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings;

/**
 * ユーザーエージェント情報 (old settings format).
 */
public class OldUserAgentInfo {

	/**
	 * ユーザーエージェントID
	 */
	private long id = 0L;

	/**
	 * 名前
	 */
	private String name = null;

	/**
	 * ユーザーエージェント文字列
	 */
	private String ua = null;


	/**
	 * ユーザーエージェントIDを取得
	 * @return
	 */
	public long getId() {
		return this.id;
	}


	/**
	 * ユーザーエージェントIDを設定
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
	 * ユーザーエージェント文字列を取得
	 * @return
	 */
	public String getUa() {
		return this.ua;
	}


	/**
	 * ユーザーエージェント文字列を設定
	 * @param ua
	 */
	public void setUa(String ua) {
		this.ua = ua;
	}
}
