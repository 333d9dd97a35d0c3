/*
 * Contract for views that may consume a back key press, returning true when handled.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View;

public interface IBackKeyView {
	/**
	 * 戻るボタンが押された場合の通知を行います。<br>
	 * 本メソッドがtrueを返すことによって処理が実施(消費)されます。
	 * @return 処理が実施された場合はtrue、実施されなかった場合はfalse。
	 */
	boolean notifyBackKey();
}
