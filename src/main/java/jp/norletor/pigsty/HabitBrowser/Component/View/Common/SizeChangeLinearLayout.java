package jp.norletor.pigsty.HabitBrowser.Component.View.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * サイズ変更通知できるLinearLayout
 *
 */
public class SizeChangeLinearLayout extends LinearLayout {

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

	OnSizeChangeListener listener = null;
	/**
	 * Two independent last-seen sizes are kept, one for measure specs and one for onSizeChanged.
	 * Both start at 0, so an initial 0x0 reports nothing.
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
	public SizeChangeLinearLayout(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param attrs
	 */
	public SizeChangeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SizeChangeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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
		// Sizes are tracked only while a listener is set. A listener set later is compared against
		// the values recorded before it was removed.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// onMeasure()
		if (listener != null) {
			// サイズ取得
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);

			// サイズ変更時
			if (w != beforeWidth || h != beforeHeight) {
				// The old values are saved before overwriting so the listener gets (new, old). For
				// example, 480x800 followed by 800x480 passes (800, 480, 480, 800).
				int bwidth = beforeWidth;
				int bheight = beforeHeight;
				beforeWidth = w;
				beforeHeight = h;
				// Listener exceptions are swallowed so layout continues.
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
	 * サイズ変更リスナを設定する。
	 *
	 * @param listener サイズ変更リスナ
	 */
	public void setOnSizeChangeListener(OnSizeChangeListener listener) {
		this.listener = listener;
	}

}
