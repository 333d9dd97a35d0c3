package jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings;

/**
 * ユーザースクリプト情報 (old settings format).
 */
public class OldUserScriptInfo {

	/**
	 * スクリプト
	 */
	private String script = null;

	/**
	 * 有効
	 */
	private boolean enable = true;


	/**
	 * スクリプトを取得
	 * @return
	 */
	public String getScript() {
		return this.script;
	}


	/**
	 * スクリプトを設定
	 * @param script
	 */
	public void setScript(String script) {
		this.script = script;
	}


	/**
	 * 有効を取得
	 * @return
	 */
	public boolean isEnable() {
		return this.enable;
	}


	/**
	 * 有効を設定
	 * @param enable
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
