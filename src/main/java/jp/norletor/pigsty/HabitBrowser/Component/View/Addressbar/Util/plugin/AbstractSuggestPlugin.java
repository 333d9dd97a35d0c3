/*
 * Base for suggestion sources that stamps each suggest call with a fresh id, letting doSuggest
 * implementations check through isId whether a newer request has replaced theirs.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.Util.plugin;

import jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.Util.listener.ISuggestListener;

public abstract class AbstractSuggestPlugin{
	/** サジェストのリクエストIDの生成用 */
	private volatile long id = 0;

	/** IDのゲッター */
	private long getId(){
		return this.id;
	}

	/** IDのセッター */
	private void setId(long id){
		this.id = id;
	}

	/** サジェスト処理 */
	protected abstract void doSuggest(long id, String str, ISuggestListener listener);

	/** idが最新のリクエストのものかどうかの判定 */
	protected boolean isId(long id){
		return (id == this.getId());
	}

	/** サジェスト処理の呼び出し */
	public void suggest(String str, ISuggestListener listener){
		// The id always grows: if the clock reads 1000 and the last id was 1000, this yields 1001.
		long newId = Math.max(System.currentTimeMillis(), this.getId() + 1);
		this.setId(newId);
		this.doSuggest(newId, str, listener);
	}
}
