package jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings;

/**
 * ブックマーク情報 (old settings format).
 */
public class OldBookmarkInfo {

	/**
	 * ブックマークID
	 */
	private long id = 0L;

	/**
	 * 親フォルダID
	 */
	private long parentId = 0L;

	/**
	 * URL
	 */
	private String url = null;

	/**
	 * タイトル
	 */
	private String title = null;

	/**
	 * フォルダか
	 */
	private boolean directory = false;


	/**
	 * ブックマークIDを取得
	 * @return
	 */
	public long getId() {
		return this.id;
	}


	/**
	 * ブックマークIDを設定
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
	}


	/**
	 * 親フォルダIDを取得
	 * @return
	 */
	public long getParentId() {
		return this.parentId;
	}


	/**
	 * 親フォルダIDを設定
	 * @param parentId
	 */
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}


	/**
	 * URLを取得
	 * @return
	 */
	public String getUrl() {
		return this.url;
	}


	/**
	 * URLを設定
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}


	/**
	 * タイトルを取得
	 * @return
	 */
	public String getTitle() {
		return this.title;
	}


	/**
	 * タイトルを設定
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}


	/**
	 * フォルダかを取得
	 * @return
	 */
	public boolean isDirectory() {
		return this.directory;
	}


	/**
	 * フォルダかを設定
	 * @param directory
	 */
	public void setDirectory(boolean directory) {
		this.directory = directory;
	}
}
