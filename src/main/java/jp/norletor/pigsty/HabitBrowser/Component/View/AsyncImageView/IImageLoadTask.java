package jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView;

import android.graphics.Bitmap;

/**
 * 画像読み込み用タスクの抽象インターフェース<br>
 * 必要に応じて実装を部分的に上書きすれば、キャッシュや圧縮等を自由に実装できる
 */
public interface IImageLoadTask{
	/**
	 * キャンセルフラグのセット
	 */
	public void cancel();
	/**
	 * キャンセル済みかどうかをbooleanで取得
	 * @return 真ならキャンセル済み
	 */
	public boolean isCancel();
	/**
	 * 画像の読み込み処理の実行
	 * @return 読み込んだ画像
	 */
	public Bitmap loadImage();
}
