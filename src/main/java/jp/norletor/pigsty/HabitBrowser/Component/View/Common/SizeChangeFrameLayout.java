package jp.norletor.pigsty.HabitBrowser.Component.View.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * サイズ変更通知できるFrameLayout
 *
 */
public class SizeChangeFrameLayout extends FrameLayout {

	/**
	 * サイズ変更リスナ
	 *
	 */
	public interface OnSizeChangeListener {
		/**
		 * サイズ変更時
		 *
		 * @param newWidth 幅
		 * @param newHeight 高さ
		 * @param oldWidth 以前の幅
		 * @param oldHeight 以前の高さ
		 */
		public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight);
		/**
		 * サイズ変更時
		 *
		 * @param newWidth 幅
		 * @param newHeight 高さ
		 * @param oldWidth 以前の幅
		 * @param oldHeight 以前の高さ
		 */
		public void onMeasure(int newWidth, int newHeight, int oldWidth, int oldHeight);
	}

	/**
	 * ビュー描画通知
	 *
	 */
	public interface OnMeasureListener {
		/**
		 * ビュー描画通知
		 */
		public void onMeasure();
	}

	OnSizeChangeListener listener = null;
	OnMeasureListener onMeasureListener = null;
	/**
	 * Two independent last-seen sizes are kept: beforeWidth/Height for measure specs and
	 * beforeSizeWidth/Height for onSizeChanged, so each callback filters repeats on its own. They
	 * start at 0, so a first 0x0 measure reports nothing.
	 */
	int beforeWidth = 0;
	int beforeSizeWidth = 0;
	int beforeHeight = 0;
	int beforeSizeHeight = 0;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public SizeChangeFrameLayout(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param attrs
	 */
	public SizeChangeFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SizeChangeFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * ビュー描画リスナを取得する。
	 *
	 * @return ビュー描画リスナ
	 */
	public OnMeasureListener getOnMeasureListener() {
		return onMeasureListener;
	}

	/**
	 * サイズ変更リスナを取得する。
	 *
	 * @return サイズ変更リスナ
	 */
	public OnSizeChangeListener getOnSizeChangeListener() {
		return listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// onMeasureListener is notified on every measure pass. The size listener is notified only
		// when the spec size differs from the last one recorded.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// onMeasure()
		if (onMeasureListener != null) {
			// Listener exceptions are swallowed so that a failing callback cannot abort layout.
			try {
				onMeasureListener.onMeasure();
			} catch (Exception e) {}
		}

		// onMeasure()
		if (listener != null) {
			// サイズ取得
			int w = MeasureSpec.getSize(widthMeasureSpec);
			// MeasureSpec.getSize takes the size part whatever the mode, so an AT_MOST and an
			// EXACTLY spec of equal size count as unchanged.
			int h = MeasureSpec.getSize(heightMeasureSpec);

			// サイズ変更時
			if (w != beforeWidth || h != beforeHeight) {
				// The old values are kept before overwriting, so the listener gets (new, old). For
				// example, 720x1280 followed by 1280x720 passes (1280, 720, 720, 1280).
				int bwidth = beforeWidth;
				int bheight = beforeHeight;
				beforeWidth = w;
				beforeHeight = h;
				try {
					listener.onMeasure(beforeWidth, beforeHeight, bwidth, bheight);
				} catch (Exception e) {}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// onSizeChanged()
		if (listener != null) {
			// サイズ変更時
			if (w != beforeSizeWidth || h != beforeSizeHeight) {
				beforeSizeWidth = w;
				beforeSizeHeight = h;
				try {
					listener.onSizeChanged(w, h, oldw, oldh);
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * ビュー描画リスナを設定する。
	 *
	 * @param onMeasureListener ビュー描画リスナ
	 */
	public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
		this.onMeasureListener = onMeasureListener;
	}

	/**
	 * サイズ変更リスナを設定する。
	 *
	 * @param listener サイズ変更リスナ
	 */
	public void setOnSizeChangeListener(OnSizeChangeListener listener) {
		this.listener = listener;
	}

}
