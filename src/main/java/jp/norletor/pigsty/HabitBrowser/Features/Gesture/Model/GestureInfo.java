package jp.norletor.pigsty.HabitBrowser.Features.Gesture.Model;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One drawn gesture, stored by TableGesture. The strokes themselves live in the gesture library
 * under the id; this row holds the action it runs.
 */
public class GestureInfo extends AbstractSQLiteModel {

	/**
	 * アクション
	 */
	private int action = 0;

	/**
	 * 有効か
	 */
	private boolean enable = false;

	/**
	 * ソート用カラム
	 */
	private int sort = 0;


	/**
	 * アクションを取得
	 * @return
	 */
	public int getAction() {
		return this.action;
	}


	/**
	 * アクションを設定
	 * @param action
	 */
	public void setAction(int action) {
		this.action = action;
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
}
