/*
 * Callback contract through which a suggestion lookup hands back its list of candidate words.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.Util.listener;

import java.util.List;

public interface ISuggestListener{
	/** サジェスト処理後のコールバック */
	public void onCallback(List<String> words);
}
