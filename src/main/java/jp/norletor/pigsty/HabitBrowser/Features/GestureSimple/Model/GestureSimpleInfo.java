package jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Model;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * One simple (direction) gesture, stored by TableGestureSimple: the number of pointers, the
 * direction string and the action it runs.
 */
public class GestureSimpleInfo extends AbstractSQLiteModel {

	/**
	 * ポインター数 (a new gesture is drawn with one finger, as its editor shows)
	 */
	private int pointer = 1;

	/**
	 * 方向
	 */
	private String direction = null;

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
	 * ポインター数を取得
	 * @return
	 */
	public int getPointer() {
		return this.pointer;
	}


	/**
	 * ポインター数を設定
	 * @param pointer
	 */
	public void setPointer(int pointer) {
		this.pointer = pointer;
	}


	/**
	 * 方向を取得
	 * @return
	 */
	public String getDirection() {
		return this.direction;
	}


	/**
	 * 方向を設定
	 * @param direction
	 */
	public void setDirection(String direction) {
		this.direction = direction;
	}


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
