package jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Model;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * Data holder for one action toolbar row. Each int holds the value for one gesture (tap, long tap,
 * vertical or horizontal swipe, four directional swipes) plus a sort key. All values start at 0,
 * and the setters store any int as given with no range check.
 */
public class ActionToolbarInfo extends AbstractSQLiteModel {

	/**
	 * タップ
	 */
	private int tap = 0;

	/**
	 * 長押し
	 */
	private int longTap = 0;

	/**
	 * 縦スワイプ
	 */
	private int vswipe = 0;

	/**
	 * 横スワイプ
	 */
	private int hswipe = 0;

	/**
	 * ソート用カラム
	 */
	private int sort = 0;


	/**
	 * 上スワイプ
	 */
	private int swipeTop = 0;

	/**
	 * 下スワイプ
	 */
	private int swipeBottom = 0;

	/**
	 * 左スワイプ
	 */
	private int swipeLeft = 0;

	/**
	 * 右スワイプ
	 */
	private int swipeRight = 0;


	/**
	 * 横スワイプを取得
	 * @return
	 */
	public int getHswipe() {
		return this.hswipe;
	}


	/**
	 * 長押しを取得
	 * @return
	 */
	public int getLongTap() {
		return this.longTap;
	}


	/**
	 * ソート用カラムを取得
	 * @return
	 */
	public int getSort() {
		return this.sort;
	}


	/**
	 * 下スワイプを取得
	 * @return
	 */
	public int getSwipeBottom() {
		return this.swipeBottom;
	}


	/**
	 * 左スワイプを取得
	 * @return
	 */
	public int getSwipeLeft() {
		return this.swipeLeft;
	}


	/**
	 * 右スワイプを取得
	 * @return
	 */
	public int getSwipeRight() {
		return this.swipeRight;
	}


	/**
	 * 上スワイプを取得
	 * @return
	 */
	public int getSwipeTop() {
		return this.swipeTop;
	}


	/**
	 * タップを取得
	 * @return
	 */
	public int getTap() {
		return this.tap;
	}


	/**
	 * 縦スワイプを取得
	 * @return
	 */
	public int getVswipe() {
		return this.vswipe;
	}


	/**
	 * 横スワイプを設定
	 * @param hswipe
	 */
	public void setHswipe(int hswipe) {
		this.hswipe = hswipe;
	}


	/**
	 * 長押しを設定
	 * @param longTap
	 */
	public void setLongTap(int longTap) {
		this.longTap = longTap;
	}


	/**
	 * ソート用カラムを設定
	 * @param sort
	 */
	public void setSort(int sort) {
		this.sort = sort;
	}


	/**
	 * 下スワイプを設定
	 * @param swipeBottom
	 */
	public void setSwipeBottom(int swipeBottom) {
		this.swipeBottom = swipeBottom;
	}


	/**
	 * 左スワイプを設定
	 * @param swipeLeft
	 */
	public void setSwipeLeft(int swipeLeft) {
		this.swipeLeft = swipeLeft;
	}


	/**
	 * 右スワイプを設定
	 * @param swipeRight
	 */
	public void setSwipeRight(int swipeRight) {
		this.swipeRight = swipeRight;
	}


	/**
	 * 上スワイプを設定
	 * @param swipeTop
	 */
	public void setSwipeTop(int swipeTop) {
		this.swipeTop = swipeTop;
	}


	/**
	 * タップを設定
	 * @param tap
	 */
	public void setTap(int tap) {
		this.tap = tap;
	}


	/**
	 * 縦スワイプを設定
	 * @param vswipe
	 */
	public void setVswipe(int vswipe) {
		this.vswipe = vswipe;
	}

}
