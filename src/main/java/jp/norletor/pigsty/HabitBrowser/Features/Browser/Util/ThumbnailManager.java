/*
 * Draws small snapshots of views for tab thumbnails and keeps them in a URL-keyed image cache
 * shared by all callers. create waits on a background thread while the view has no width, then
 * draws on the UI thread and passes the bitmap to the listener; that bitmap may be null. put, get
 * and remove manage the cache separately, so callers store results themselves.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageCache;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * TabImage取得クラス
 *
 */
public class ThumbnailManager {

	// 変数：
	
	/** TabImageキャッシュ */
	private static final ImageCache cache = new ImageCache(2 * 1024 * 1024);
	
	/** Thumbnail横サイズ */
	public static int WIDTH = UIUtil.convertDpPx(104);
	
	/** Thumbnail縦サイズ */
	public static int HEIGHT = UIUtil.convertDpPx(82);
	
	// メソッド：
	
	/**
	 * imageCacheのクリア
	 */
	public static void clearImageCache() {
		cache.dispose();
	}
	
	/**
	 * Viewを元にTabImage作成処理を実行
	 * @param url URL
	 * @param drawView 描画対象ビュー
	 * @param listener TabImage作成リスナ
	 */
	public static void create(final String url, final View drawView, final OnThumbnailManagerListener listener) {
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				// 作成
				Bitmap result = createThumbnailImage(drawView);
				// 通知
				if (listener != null) {
					// listener may be null; the result is null when the view has ended or has no
					// measured width.
					listener.onComplete(url, result);
				}
			}
		};
		// Zero width means the view is not laid out yet. A thread polls every 100 ms and returns
		// silently if a HabitWebView has ended. After 11 failed polls (about 1.1 s) it runs the
		// task anyway; once a width appears, it waits 2 s more before drawing.
		if (drawView.getWidth() <= 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 幅が確定するまで待ち、時間をおいて実行する
					int count = 0;
					while (true) {
						ThreadUtil.sleep(100);
						if (drawView instanceof HabitWebView) {
							if (((HabitWebView) drawView).ended) {
								return;
							}
						}
						if (drawView.getWidth() > 0) {
							break;
						} else {
							if (++count > 10) {
								MainController.getInstance().getActivity().runOnUiThread(run);
								return;
							}
						}
					}
					ThreadUtil.sleep(2000);
					MainController.getInstance().getActivity().runOnUiThread(run);
				}
			}).start();
		} else {
			MainController.getInstance().getActivity().runOnUiThread(run);
		}
	}
	
	/**
	 * Viewを元にTabImageを作成する。
	 * @param drawView 描画対象ビュー
	 * @return TabImageデータ
	 */
	private static Bitmap createThumbnailImage(View drawView) {
		Bitmap result = null;
		if (drawView instanceof HabitWebView) {
			if (((HabitWebView) drawView).ended) {
				return null;
			}
		}
		int width = drawView.getMeasuredWidth();
		if (width <= 0) {
			return null;
		}
		// 結果ビットマップを作成
		result = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
		// One scale, thumbnail width over view width, is used on both axes. Example: a 1080 px
		// view into a 312 px thumbnail gives about 0.289, so only the top part of the view fits
		// under the clip.
		float scaleWidth = (float) result.getWidth() / width;
		// キャンバスを設定 
		Canvas canvas = new Canvas(result);
		canvas.clipRect(new Rect(0, 0, result.getWidth(), result.getHeight()));
		canvas.scale(scaleWidth, scaleWidth, 0, 0);
		// 画面を描画
		if (drawView instanceof HabitWebView) {
			// The ended check is repeated just before drawing, because the view can end between
			// the first check and this point.
			if (((HabitWebView) drawView).ended) {
				return null;
			}
		}
		drawView.draw(canvas);
		return result;
	}

	/**
	 * Viewを元にTabImageを作成する。
	 * @param webView WebView
	 * @param WIDTH サイズ
	 * @param HEIGHT サイズ
	 * @return TabImage
	 */
	public static Bitmap createThumbnailImage(HabitWebView webView, int WIDTH, int HEIGHT) {
		Bitmap result = null;
		// Same drawing as the private overload, but with a caller-given size and no ended checks.
		int width = webView.getMeasuredWidth();
		if (width <= 0) {
			return null;
		}
		// 結果ビットマップを作成
		result = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
		float scaleWidth = (float) result.getWidth() / width;
		// キャンバスを設定 
		Canvas canvas = new Canvas(result);
		canvas.clipRect(new Rect(0, 0, result.getWidth(), result.getHeight()));
		canvas.scale(scaleWidth, scaleWidth, 0, 0);
		// 画面を描画
		webView.draw(canvas);
		return result;
	}
	
	/**
	 * TabImageを取得する
	 * @param url URL
	 * @return TabImage（存在しない場合はnull)
	 */
	public static Bitmap get(String url) {
		return cache.get(url);
	}

	/**
	 * TabImageの高さを取得する（指定横幅に基づく場合）
	 * @param width 横幅
	 * @return 高さ
	 */
	public static int getThumbnailHeight(int width) {
		// Keeps the WIDTH:HEIGHT ratio: a width of twice WIDTH gives twice HEIGHT, truncated to an
		// int.
		float rate = 1.0f * width / WIDTH;
		return (int) (rate * HEIGHT);
	}

	/**
	 * TabImageを保存する
	 * @param url URL
	 * @param bitmap TabImage
	 */
	public static void put(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}

	/**
	 * イメージキャッシュを削除
	 * @param url 削除対象URL
	 */
	public static void remove(String url) {
		cache.remove(url);
	}

	// コールバック：
	
	/**
	 * TabImage作成リスナ
	 */
	public interface OnThumbnailManagerListener {
		/**
		 * 作成後実行処理
		 * @param url 対象URL
		 * @param bitmap 作成したTabImage
		 */
		public void onComplete(String url, Bitmap bitmap);
	}
}
