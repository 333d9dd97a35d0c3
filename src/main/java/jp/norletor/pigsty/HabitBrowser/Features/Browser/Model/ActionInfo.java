package jp.norletor.pigsty.HabitBrowser.Features.Browser.Model;

/**
 * One action shown in a menu list: its action id and display name.
 */
public class ActionInfo {

	/**
	 * アクションID
	 */
	private int actionId = 0;

	/**
	 * アクション名
	 */
	private String actionName = null;


	/**
	 * アクションIDを取得
	 * @return
	 */
	public int getActionId() {
		return this.actionId;
	}


	/**
	 * アクションIDを設定
	 * @param actionId
	 */
	public void setActionId(int actionId) {
		this.actionId = actionId;
	}


	/**
	 * アクション名を取得
	 * @return
	 */
	public String getActionName() {
		return this.actionName;
	}


	/**
	 * アクション名を設定
	 * @param actionName
	 */
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
}
