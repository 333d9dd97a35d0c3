/*
 * Keeps one colour as hue, saturation, value and alpha, and draws and edits it in those terms.
 * onMeasure derives the height from the width, and onSizeChanged lays out the saturation/value
 * square, the hue bar and the alpha row. onDraw builds its gradients from the current fields, and
 * onTouchEvent writes into them. setColor splits an int colour into these fields silently, while
 * every touch step rebuilds the int through getColor and passes it to the listener.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.Preference.Color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * Colour picker: a saturation/value square, a hue bar beside it and, when shown, an alpha bar
 * below. Touching a part sets that component; the listener gets every change.
 */
public class ColorPickerView extends View {

	/**
	 * 色変更通知
	 */
	public interface OnColorChangedListener {
		/**
		 * Receives the ARGB colour after each touch-down and move inside a part, even when the
		 * value did not change.
		 */
		void onColorChanged(int color);
	}

	/** タッチ中の部位 */
	private static final int PART_NONE = 0;
	private static final int PART_SV = 1;
	private static final int PART_HUE = 2;
	private static final int PART_ALPHA = 3;

	/**
	 * Width of the hue bar and height of the alpha row; spacing separates them from the square.
	 */
	private final int barWidth = UIUtil.convertDpPx(30);
	private final int spacing = UIUtil.convertDpPx(10);
	private final float markerRadius = UIUtil.convertDpPx(6);

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF svRect = new RectF();
	private final RectF hueRect = new RectF();
	private final RectF alphaRect = new RectF();

	/**
	 * Hue is in degrees from 0 to 360, sat and val run from 0 to 1, and alpha from 0 to 255; the
	 * start state is opaque white.
	 */
	private float hue = 0F;
	private float sat = 0F;
	private float val = 1F;
	private int alpha = 0xFF;
	private boolean isAlphaSliderVisible = false;
	private int touchPart = PART_NONE;
	private OnColorChangedListener listener = null;

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(UIUtil.convertDpPx(2));
		markerPaint.setColor(Color.WHITE);
		markerPaint.setShadowLayer(2, 0, 0, Color.BLACK);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * アルファスライダーの表示を設定
	 */
	public void setAlphaSliderVisible(boolean visible) {
		isAlphaSliderVisible = visible;
		if (!visible) {
			// While hidden the colour is forced opaque, so getColor returns opaque colours while
			// nothing can change the alpha.
			alpha = 0xFF;
		}
		// The measured height depends on the slider, so a new layout is needed.
		requestLayout();
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(alpha, new float[] {hue, sat, val});
	}

	/**
	 * Shows a colour without telling the listener.
	 */
	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		sat = hsv[1];
		val = hsv[2];
		// Without the slider, the given colour's alpha is dropped.
		alpha = isAlphaSliderVisible ? Color.alpha(color) : 0xFF;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The square takes the width left by the hue bar; the alpha bar adds a row below it.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Example with 90 px bars, 30 px spacing and no padding: a 600 px width gives a 480 px
		// square and, with the alpha row, a 600 px height.
		int square = width - getPaddingLeft() - getPaddingRight() - spacing - barWidth;
		int height = square + getPaddingTop() + getPaddingBottom() + (isAlphaSliderVisible ? spacing + barWidth : 0);
		// resolveSize may give less height than asked; onSizeChanged then fits the square area to
		// the real height, so it may not stay square.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = w - getPaddingRight();
		// Bottom of the square and the hue bar, leaving room for the alpha row when it is shown.
		float bottom = h - getPaddingBottom() - (isAlphaSliderVisible ? spacing + barWidth : 0);
		svRect.set(left, top, right - spacing - barWidth, bottom);
		hueRect.set(right - barWidth, top, right, bottom);
		// Laid out even when hidden; drawing and touch check the flag before using it.
		alphaRect.set(left, bottom + spacing, right, bottom + spacing + barWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 彩度・明度
		int pureHue = Color.HSVToColor(new float[] {hue, 1F, 1F});
		Shader valShader = new LinearGradient(svRect.left, svRect.top, svRect.left, svRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		Shader satShader = new LinearGradient(svRect.left, svRect.top, svRect.right, svRect.top, Color.WHITE, pureHue, Shader.TileMode.CLAMP);
		// White-to-black down the square is multiplied by white-to-pure-hue across it: top-left is
		// white, top-right the pure hue, and the bottom edge black. The marker uses the same
		// mapping, x from sat and y from 1 - val.
		fillPaint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(svRect, fillPaint);
		canvas.drawCircle(svRect.left + sat * svRect.width(), svRect.top + (1F - val) * svRect.height(), markerRadius, markerPaint);

		// 色相 (0 at the top, 360 at the bottom)
		int[] hues = new int[7];
		// Seven stops at 0, 60, ..., 300 and 360 % 360 = 0, evenly spaced, so the bar ends on the
		// hue it starts with.
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] {i * 60F % 360F, 1F, 1F});
		}
		fillPaint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hueRect, fillPaint);
		// The marker's height follows hue / 360, the same mapping the touch code uses.
		float hueY = hueRect.top + hue / 360F * hueRect.height();
		canvas.drawRect(hueRect.left, hueY - 2, hueRect.right, hueY + 2, markerPaint);

		// アルファ
		if (isAlphaSliderVisible) {
			int color = Color.HSVToColor(new float[] {hue, sat, val});
			// Runs from the current colour fully transparent on the left to fully opaque on the
			// right.
			fillPaint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, color & 0x00FFFFFF, color | 0xFF000000, Shader.TileMode.CLAMP));
			canvas.drawRect(alphaRect, fillPaint);
			float alphaX = alphaRect.left + alpha / 255F * alphaRect.width();
			canvas.drawRect(alphaX - 2, alphaRect.top, alphaX + 2, alphaRect.bottom, markerPaint);
		}
		fillPaint.setShader(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The part touched first keeps the gesture, even when the finger leaves it.
				if (svRect.contains(x, y)) {
					touchPart = PART_SV;
				} else if (hueRect.contains(x, y)) {
					touchPart = PART_HUE;
				} else if (isAlphaSliderVisible && alphaRect.contains(x, y)) {
					touchPart = PART_ALPHA;
				} else {
					touchPart = PART_NONE;
					// A touch-down outside every part is refused, so the rest of that gesture is
					// not delivered here.
					return false;
				}
				// Keeps parent views from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			default:
				// Up and cancel end the gesture without changing the colour.
				touchPart = PART_NONE;
				return true;
		}

		switch (touchPart) {
			case PART_SV:
				// Positions are clamped, so dragging past a part pins the value at its end.
				// Example: in a square 480 wide, x 120 past its left edge gives sat 0.25.
				sat = clamp((x - svRect.left) / svRect.width());
				// Inverted so that the top edge is full value.
				val = 1F - clamp((y - svRect.top) / svRect.height());
				break;
			case PART_HUE:
				hue = clamp((y - hueRect.top) / hueRect.height()) * 360F;
				break;
			case PART_ALPHA:
				// Example: a touch at the middle gives 0.5 * 255 = 127.5, rounded to 128.
				alpha = Math.round(clamp((x - alphaRect.left) / alphaRect.width()) * 255F);
				break;
		}
		invalidate();
		if (listener != null) {
			listener.onColorChanged(getColor());
		}
		return true;
	}

	private static float clamp(float value) {
		return Math.max(0F, Math.min(1F, value));
	}
}
