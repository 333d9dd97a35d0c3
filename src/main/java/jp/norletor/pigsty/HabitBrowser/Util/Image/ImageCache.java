package jp.norletor.pigsty.HabitBrowser.Util.Image;

import android.graphics.Bitmap;
import android.util.LruCache;

import jp.norletor.pigsty.HabitBrowser.Util.Is;

/**
 * 画像キャッシュ<br>
 * <p>このメソッドは画像をキャッシュします。<br>
 */
public class ImageCache {
	/** キャッシュ */
	private LruCache<String, Bitmap> cache;

	/**
	 * コンストラクタ<br>
	 * <p>キャッシュの生成を行います。<br>
	 *
	 * @param size キャッシュサイズ[byte]<br>
	 */
	public ImageCache(int size) {
		// Capacity is counted in bytes, not entries, because sizeOf reports each bitmap's byte
		// count; a 100x100 ARGB_8888 image counts as 40000.
		this.cache = new LruCache<String, Bitmap>(size) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * キャッシュキー生成メソッド<br>
	 * <p>URLからキャッシュキーを生成します。<br>
	 *
	 * @param srcUrl キャッシュURL<br>
	 *
	 * @return キャッシュのキー<br>
	 */
	private String createKey(String srcUrl) {
		// Entries are keyed by the URL text itself.
		return srcUrl;
	}

	/**
	 * キャッシュ廃棄メソッド<br>
	 * <p>キャッシュを全て消去します。<br>
	 *
	 * @return なし<br>
	 */
	public void dispose() {
		cache.evictAll();
	}

	/**
	 * キャッシュ取得メソッド<br>
	 * <p>キャッシュを取得します。<br>
	 * キャッシュが存在しない場合はnullが返ります。<br>
	 *
	 * @param srcUrl キャッシュURL<br>
	 *
	 * @return キャッシュ情報<br>
	 */
	public Bitmap get(String srcUrl) {
		// Blank URLs are never looked up or stored, so they always miss.
		if (Is.isBlank(srcUrl)) {
			return null;
		}
		return cache.get(createKey(srcUrl));
	}

	/**
	 * キャッシュ登録メソッド<br>
	 * <p>キャッシュを登録します。<br>
	 *
	 * @param src キャッシュURL<br>
	 * @param bitmap 画像<br>
	 *
	 * @return なし<br>
	 */
	public void put(String src, Bitmap bitmap) {
		if (Is.isBlank(src) == false) {
			cache.put(createKey(src), bitmap);
		}
	}

	/**
	 * キャッシュ削除メソッド<br>
	 * <p>キャッシュを削除します。<br>
	 *
	 * @param srcUrl キャッシュURL<br>
	 *
	 * @return なし<br>
	 */
	public void remove(String srcUrl) {
		if (Is.isBlank(srcUrl) == false) {
			cache.remove(createKey(srcUrl));
		}
	}
}
