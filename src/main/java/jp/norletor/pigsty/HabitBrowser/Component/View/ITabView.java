package jp.norletor.pigsty.HabitBrowser.Component.View;

import jp.norletor.pigsty.HabitBrowser.Component.View.Model.TabState;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;

/**
 * タブの操作インターフェース
 */
public interface ITabView {
	/**
	 * 新規タブが追加された通知を行います。
	 * @param tab 新規追加されたタブ
	 * @param index 新規タブを追加した場合の位置（この位置にタブが追加されたわけではないのに注意）
	 */
    void notifyAddTab(TabClient tab, int index);
	/**
	 * 選択されたタブが変更された通知を行います。
	 * @param tab 新しく選択されたタブ
	 * @param state タブの状態
	 */
	void notifyChangeTabStatus(TabClient tab, TabState state);
	/**
	 * タブがリストで移動された場合の通知を行います。
	 * @param fromIndex 移動元位置
	 * @param toIndex 移動先位置
	 * @param fromId 移動元タブ
	 * @param toId 移動先タブ
	 */
	void notifyMoveTab(int fromIndex, int toIndex, long fromId, long toId);
	/**
	 * 指定したインデックスのタブが削除された場合の通知を行います。
	 * @param index タブリストで対象となるタブの位置
	 * @param id 対象となるタブ
	 */
	void notifyRemoveTab(int index, long id);
	/**
	 * 指定したインデックスのタブが選択された場合の通知を行います。
	 * @param index タブリストで対象となるタブの位置
	 * @param id 対象となるタブ
	 */
	void notifySelectTab(int index, long id);
}
