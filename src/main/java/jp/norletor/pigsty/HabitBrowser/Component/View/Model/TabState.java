package jp.norletor.pigsty.HabitBrowser.Component.View.Model;

import android.graphics.Bitmap;

/**
 * タブ情報格納用クラス
 */
public class TabState {

	/** タブ名 */
	public String title = null;

	/** URL */
	public String url = null;

	/** タブのキャプチャ */
	public Bitmap capture = null;

	/** Favicon */
	public Bitmap favicon = null;
}
