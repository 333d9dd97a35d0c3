/*
 * Lets the user place a crop rectangle over a bitmap. The rectangle is kept in the bitmap's own
 * pixel coordinates in cropRect, while drawing and touches work in view pixels. updateImageRect
 * fixes the fit scale and offset, and getDisplayCropRect and the divisions by scale convert
 * between the two. A touch-down picks edges or MOVE into touchMode, and each move then shifts or
 * resizes cropRect by the step since the last event. getCropRect hands the result back as an
 * integer rectangle clipped to the bitmap.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.CropImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * Shows an image fitted to the view with a crop rectangle over it. Dragging inside the rectangle
 * moves it; dragging near an edge moves that edge (near a corner, both edges). With an aspect
 * ratio set, resizing keeps that ratio.
 */
public class CropImageView extends View {

	// 操作対象の辺
	private static final int EDGE_LEFT = 1;
	private static final int EDGE_TOP = 2;
	private static final int EDGE_RIGHT = 4;
	private static final int EDGE_BOTTOM = 8;
	/**
	 * Edge bits are OR-ed together for corners (LEFT|TOP is 3); MOVE is only ever set alone and is
	 * tested with ==, never as a bit.
	 */
	private static final int MOVE = 16;

	/** 辺をつかめる距離 */
	private final float touchRange = UIUtil.convertDpPx(24);
	/** 切り抜き枠の最小サイズ(表示上) */
	private final float minDisplaySize = UIUtil.convertDpPx(32);

	private final Paint shadePaint = new Paint();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Drawable widthHandle;
	private final Drawable heightHandle;

	private Bitmap bitmap = null;
	private int aspectX = 0;
	private int aspectY = 0;
	/** 画像の表示位置 */
	private final RectF imageRect = new RectF();
	/** 表示倍率(表示px / 画像px) */
	private float scale = 1F;
	/** 切り抜き枠(画像の座標) */
	private final RectF cropRect = new RectF();

	private int touchMode = 0;
	/**
	 * Last touch position in view pixels, so each move applies only the step since the previous
	 * event; touchMode is 0 when no drag is in progress.
	 */
	private float lastX = 0;
	private float lastY = 0;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Half-transparent black, drawn over the image outside the crop rectangle.
		shadePaint.setColor(0x88000000);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(UIUtil.convertDpPx(2));
		borderPaint.setColor(Color.WHITE);
		widthHandle = context.getDrawable(R.drawable.camera_crop_width);
		heightHandle = context.getDrawable(R.drawable.camera_crop_height);
	}

	/**
	 * Sets the image and an aspect ratio (0 in either part: free). The crop rectangle starts
	 * centred over four fifths of the image.
	 */
	public void setImageBitmap(Bitmap bitmap, int aspectX, int aspectY) {
		this.bitmap = bitmap;
		this.aspectX = aspectX;
		this.aspectY = aspectY;

		// Starts at 80% of each side; with a fixed ratio the side that is too long for it shrinks.
		// Example: a 1000x500 bitmap at 1:1 gives 800x400; 800/400 > 1, so the width becomes 400
		// and the rectangle runs from 300,50 to 700,450.
		float width = bitmap.getWidth() * 0.8F;
		float height = bitmap.getHeight() * 0.8F;
		if (isFixedAspect()) {
			if (width / height > (float) aspectX / aspectY) {
				width = height * aspectX / aspectY;
			} else {
				height = width * aspectY / aspectX;
			}
		}
		float left = (bitmap.getWidth() - width) / 2;
		float top = (bitmap.getHeight() - height) / 2;
		cropRect.set(left, top, left + width, top + height);
		// Does nothing until the view has a size; onSizeChanged fills imageRect in later.
		updateImageRect();
		invalidate();
	}

	/**
	 * 切り抜き枠(画像の座標)
	 */
	public Rect getCropRect() {
		Rect rect = new Rect();
		// Rounding can push a side one pixel past the bitmap, so the result is clipped to it.
		cropRect.round(rect);
		rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return rect;
	}

	private boolean isFixedAspect() {
		return aspectX > 0 && aspectY > 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateImageRect();
	}

	/**
	 * 画像を中央に収める
	 */
	private void updateImageRect() {
		if (bitmap == null || getWidth() == 0) {
			return;
		}
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		// The smaller ratio fits the whole bitmap, and the leftover space is split evenly.
		// Example: a 1080x1500 content area and a 2000x1000 bitmap give scale 0.54, a 1080x540
		// image and 480 px above and below it.
		scale = Math.min(w / bitmap.getWidth(), h / bitmap.getHeight());
		float left = getPaddingLeft() + (w - bitmap.getWidth() * scale) / 2;
		float top = getPaddingTop() + (h - bitmap.getHeight() * scale) / 2;
		imageRect.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
	}

	/**
	 * 切り抜き枠(表示上の座標)
	 */
	private RectF getDisplayCropRect() {
		// Image coordinates are multiplied by scale, then shifted by the image's offset in the
		// view.
		return new RectF(imageRect.left + cropRect.left * scale, imageRect.top + cropRect.top * scale,
				imageRect.left + cropRect.right * scale, imageRect.top + cropRect.bottom * scale);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		canvas.drawBitmap(bitmap, null, imageRect, null);

		// 枠の外を暗くする
		RectF crop = getDisplayCropRect();
		// Full-width bands go above and below the rectangle, then side pieces only between its top
		// and bottom, so no area is darkened twice.
		canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, crop.top, shadePaint);
		canvas.drawRect(imageRect.left, crop.bottom, imageRect.right, imageRect.bottom, shadePaint);
		canvas.drawRect(imageRect.left, crop.top, crop.left, crop.bottom, shadePaint);
		canvas.drawRect(crop.right, crop.top, imageRect.right, crop.bottom, shadePaint);
		canvas.drawRect(crop, borderPaint);

		// 辺のつまみ
		drawHandle(canvas, widthHandle, crop.left, crop.centerY());
		drawHandle(canvas, widthHandle, crop.right, crop.centerY());
		drawHandle(canvas, heightHandle, crop.centerX(), crop.top);
		drawHandle(canvas, heightHandle, crop.centerX(), crop.bottom);
	}

	private void drawHandle(Canvas canvas, Drawable handle, float x, float y) {
		// Half sizes centre the drawable on the given point.
		int w = handle.getIntrinsicWidth() / 2;
		int h = handle.getIntrinsicHeight() / 2;
		handle.setBounds((int) x - w, (int) y - h, (int) x + w, (int) y + h);
		handle.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			// Without a bitmap the view takes no touches.
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchMode = getTouchMode(x, y);
				lastX = x;
				lastY = y;
				// Returning false for a touch away from the rectangle and its edges means the rest
				// of that gesture is not delivered here.
				return touchMode != 0;
			case MotionEvent.ACTION_MOVE:
				if (touchMode == MOVE) {
					// View-pixel steps divided by scale become image pixels: at scale 0.5 a 10 px
					// drag moves the rectangle 20 image pixels.
					moveCrop((x - lastX) / scale, (y - lastY) / scale);
				} else if (touchMode != 0) {
					resizeCrop((x - lastX) / scale, (y - lastY) / scale);
				}
				lastX = x;
				lastY = y;
				invalidate();
				return true;
			default:
				// Up, cancel and any other action end the drag.
				touchMode = 0;
				return true;
		}
	}

	/**
	 * Edges within reach of the touch, or MOVE inside the rectangle, or 0.
	 */
	private int getTouchMode(float x, float y) {
		RectF crop = getDisplayCropRect();
		int mode = 0;
		// An edge can only be grabbed within the rectangle's span widened by touchRange, so a
		// touch far beyond a side does not grab the edge running along it.
		boolean inVertical = y > crop.top - touchRange && y < crop.bottom + touchRange;
		boolean inHorizontal = x > crop.left - touchRange && x < crop.right + touchRange;
		// Left is tested before right and top before bottom, so on a rectangle narrower than twice
		// touchRange the left or top edge wins. One horizontal and one vertical edge together make
		// a corner.
		if (inVertical && Math.abs(x - crop.left) < touchRange) {
			mode |= EDGE_LEFT;
		} else if (inVertical && Math.abs(x - crop.right) < touchRange) {
			mode |= EDGE_RIGHT;
		}
		if (inHorizontal && Math.abs(y - crop.top) < touchRange) {
			mode |= EDGE_TOP;
		} else if (inHorizontal && Math.abs(y - crop.bottom) < touchRange) {
			mode |= EDGE_BOTTOM;
		}
		// MOVE is chosen only when no edge is in reach, so near the border of a small rectangle
		// resizing takes precedence.
		if (mode == 0 && crop.contains(x, y)) {
			mode = MOVE;
		}
		return mode;
	}

	/**
	 * Moves the rectangle, stopping at the image's sides.
	 */
	private void moveCrop(float dx, float dy) {
		// Clamps the step to the room left on each side. Example: left 50 and right 900 in a
		// 1000-wide bitmap allow dx from -50 to 100.
		dx = Math.max(-cropRect.left, Math.min(bitmap.getWidth() - cropRect.right, dx));
		dy = Math.max(-cropRect.top, Math.min(bitmap.getHeight() - cropRect.bottom, dy));
		cropRect.offset(dx, dy);
	}

	/**
	 * Moves the touched edges. Free rectangles stop at the image's sides; with an aspect ratio the
	 * other dimension follows, and a step that would leave the image is not taken.
	 */
	private void resizeCrop(float dx, float dy) {
		// Works on a copy, so a rejected step leaves cropRect as it was.
		RectF rect = new RectF(cropRect);
		if ((touchMode & EDGE_LEFT) != 0) {
			rect.left += dx;
		}
		if ((touchMode & EDGE_RIGHT) != 0) {
			rect.right += dx;
		}
		if ((touchMode & EDGE_TOP) != 0) {
			rect.top += dy;
		}
		if ((touchMode & EDGE_BOTTOM) != 0) {
			rect.bottom += dy;
		}

		if (isFixedAspect()) {
			if ((touchMode & (EDGE_LEFT | EDGE_RIGHT)) != 0) {
				// The width leads; the height grows away from a touched top or bottom edge, else
				// around the centre.
				float height = rect.width() * aspectY / aspectX;
				if ((touchMode & EDGE_TOP) != 0) {
					rect.top = rect.bottom - height;
				} else if ((touchMode & EDGE_BOTTOM) != 0) {
					rect.bottom = rect.top + height;
				} else {
					float centerY = rect.centerY();
					rect.top = centerY - height / 2;
					rect.bottom = centerY + height / 2;
				}
			} else {
				// Only the top or bottom edge moved: the width follows the height and stays
				// centred. Example: at 16:9 a height of 180 gives a width of 320.
				float width = rect.height() * aspectX / aspectY;
				float centerX = rect.centerX();
				rect.left = centerX - width / 2;
				rect.right = centerX + width / 2;
			}
			// The whole step is dropped rather than clipped, as clipping one side would change the
			// ratio.
			if (rect.left < 0 || rect.top < 0 || rect.right > bitmap.getWidth() || rect.bottom > bitmap.getHeight()) {
				return;
			}
		} else {
			rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		// minDisplaySize is in view pixels, so it is converted to image pixels: at scale 0.5 an
		// on-screen minimum of 64 px becomes 128 image pixels. A step that would make either side
		// smaller, or turn the rectangle inside out with a negative width, is dropped.
		float minSize = minDisplaySize / scale;
		if (rect.width() >= minSize && rect.height() >= minSize) {
			cropRect.set(rect);
		}
	}
}
