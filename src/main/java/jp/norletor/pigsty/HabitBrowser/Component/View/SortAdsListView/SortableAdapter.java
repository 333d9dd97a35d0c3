package jp.norletor.pigsty.HabitBrowser.Component.View.SortAdsListView;

import android.view.View;

/**
 * Adapter side of a drag reorder run by DDHandler. The handler reports the drag as it goes and
 * the adapter decides whether each move is stored.
 */
public interface SortableAdapter {
    /**
     * ドラッグ中かどうかを設定
     * @param state true:ドラッグ中
     */
    public void setDraggingState(boolean state);

    /**
     * ドラッグ中かどうかを取得
     * @return true:ドラッグ中
     */
    public boolean getDraggingState();

    /**
     * The dragged item's view passes over another item's view.
     * @param drag ドラッグ中のビュー
     * @param drop ドロップ先のビュー
     */
    public void exchangeItem(View drag, View drop);

    /**
     * ドラッグ開始
     * @param data    ドラッグするアイテム(adapter item)
     * @param startAt ドラッグ開始位置
     */
    public void notifyDragStart(Object data, int startAt);

    /**
     * The dragged item is moved from one position to another.
     * @param from 移動元の位置
     * @param to   移動先の位置
     * @return true when the move was made, so the dragged item is now at `to`
     */
    public boolean notifyDragMove(int from, int to);

    /**
     * ドラッグ終了
     */
    public void notifyDragEnd();
}
