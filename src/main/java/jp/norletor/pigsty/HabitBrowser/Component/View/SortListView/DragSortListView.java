package jp.norletor.pigsty.HabitBrowser.Component.View.SortListView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import jp.norletor.pigsty.HabitBrowser.R;

/**
 * ListView whose rows are reordered by dragging their handle (the view with the drag handle id,
 * R.id.SortImageView unless the layout names another). While a row is dragged a copy of it follows
 * the finger, the rows it passes make room for it, and on release the adapter is told the move
 * through DropListener. An adapter that implements DropListener is registered by setAdapter.
 */
public class DragSortListView extends ListView {

	/**
	 * ドロップ通知
	 */
	public interface DropListener {
		/**
		 * A row was dragged from one list position to another.
		 * @param from 移動元の位置
		 * @param to   移動先の位置
		 */
		void drop(int from, int to);
	}

	/** ドロップ通知先 */
	private DropListener dropListener = null;

	// 属性
	private boolean dragEnabled = true;
	private boolean sortEnabled = true;
	private int dragHandleId = R.id.SortImageView;
	private int floatBackgroundColor = 0;
	/** Fraction of the list height, at the top and at the bottom, where the list scrolls. */
	private float dragScrollStart = 0.3F;
	/** 最大スクロール速度(px/ms) */
	private float maxDragScrollSpeed = 0.5F;
	private final Paint floatPaint = new Paint();

	// ドラッグ状態
	/** 浮かせた行の画像(null:ドラッグなし) */
	private Bitmap floatBitmap = null;
	private int floatLeft = 0;
	private int floatTop = 0;
	/** Finger offset inside the lifted row. */
	private int grabY = 0;
	/** Space a row moves to make room: the dragged row's height plus the divider. */
	private int slotHeight = 0;
	private int srcPosition = INVALID_POSITION;
	private int dropPosition = INVALID_POSITION;
	private boolean isScrolling = false;

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView, 0, 0);
		dragEnabled = a.getBoolean(R.styleable.DragSortListView_drag_enabled, dragEnabled);
		sortEnabled = a.getBoolean(R.styleable.DragSortListView_sort_enabled, sortEnabled);
		dragHandleId = a.getResourceId(R.styleable.DragSortListView_drag_handle_id, dragHandleId);
		floatBackgroundColor = a.getColor(R.styleable.DragSortListView_float_background_color, floatBackgroundColor);
		dragScrollStart = a.getFloat(R.styleable.DragSortListView_drag_scroll_start, dragScrollStart);
		maxDragScrollSpeed = a.getFloat(R.styleable.DragSortListView_max_drag_scroll_speed, maxDragScrollSpeed);
		floatPaint.setAlpha((int) (255 * a.getFloat(R.styleable.DragSortListView_float_alpha, 1.0F)));
		a.recycle();
	}

	/**
	 * The adapter becomes the drop listener when it implements DropListener.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		dropListener = (adapter instanceof DropListener) ? (DropListener) adapter : null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return floatBitmap != null || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (floatBitmap == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				floatTop = (int) ev.getY() - grabY;
				updateDropPosition();
				if (!isScrolling && getScrollStep() != 0) {
					isScrolling = true;
					postOnAnimation(dragScroller);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				stopDrag(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag(false);
				break;
		}
		return true;
	}

	/**
	 * Lifts the row under the finger when the finger is on its handle.
	 * @return true when a drag started
	 */
	private boolean startDrag(int x, int y) {
		if (!dragEnabled || !sortEnabled || getAdapter() == null) {
			return false;
		}
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(dragHandleId);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect rect = new Rect();
		handle.getDrawingRect(rect);
		offsetDescendantRectToMyCoords(handle, rect);
		if (!rect.contains(x, y)) {
			return false;
		}

		floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(floatBitmap);
		canvas.drawColor(floatBackgroundColor);
		row.draw(canvas);
		floatLeft = row.getLeft();
		floatTop = row.getTop();
		grabY = y - row.getTop();
		slotHeight = row.getHeight() + getDividerHeight();
		srcPosition = position;
		dropPosition = position;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
		return true;
	}

	/**
	 * Ends the drag; on a drop the listener gets the move.
	 */
	private void stopDrag(boolean isDrop) {
		int from = srcPosition;
		int to = dropPosition;
		floatBitmap = null;
		srcPosition = INVALID_POSITION;
		dropPosition = INVALID_POSITION;
		invalidate();
		if (isDrop && dropListener != null) {
			dropListener.drop(from, to);
		}
	}

	/**
	 * The drop position is the row under the centre of the lifted copy, as the rows lie without
	 * the room made for it. Below the last row it is the last position.
	 */
	private void updateDropPosition() {
		int centerY = floatTop + slotHeight / 2;
		int position = pointToPosition(floatLeft + 1, centerY);
		if (position == INVALID_POSITION && getChildCount() > 0) {
			View last = getChildAt(getChildCount() - 1);
			if (centerY >= last.getBottom() && getLastVisiblePosition() == getCount() - 1) {
				position = getCount() - 1;
			}
		}
		if (position != INVALID_POSITION) {
			dropPosition = position;
		}
	}

	/**
	 * Scroll step for this frame: negative near the top, positive near the bottom, faster the
	 * nearer the edge.
	 */
	private int getScrollStep() {
		float region = getHeight() * dragScrollStart;
		if (region <= 0) {
			return 0;
		}
		int centerY = floatTop + slotHeight / 2;
		// 16 ms is one frame.
		float maxStep = maxDragScrollSpeed * 16;
		if (centerY < region && canScrollList(-1)) {
			return -Math.max(1, (int) (maxStep * (region - centerY) / region));
		}
		if (centerY > getHeight() - region && canScrollList(1)) {
			return Math.max(1, (int) (maxStep * (centerY - (getHeight() - region)) / region));
		}
		return 0;
	}

	/** ドラッグ中の自動スクロール */
	private final Runnable dragScroller = new Runnable() {
		@Override
		public void run() {
			int step = floatBitmap == null ? 0 : getScrollStep();
			if (step == 0) {
				isScrolling = false;
				return;
			}
			scrollListBy(step);
			updateDropPosition();
			invalidate();
			postOnAnimation(this);
		}
	};

	/**
	 * While dragging, the dragged row is left out and the rows between it and the drop position
	 * are drawn one slot over, making room for it.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (floatBitmap == null) {
			return super.drawChild(canvas, child, drawingTime);
		}
		int position = getFirstVisiblePosition() + indexOfChild(child);
		if (position == srcPosition) {
			return false;
		}
		int shift = 0;
		if (srcPosition < dropPosition && position > srcPosition && position <= dropPosition) {
			shift = -slotHeight;
		} else if (dropPosition < srcPosition && position >= dropPosition && position < srcPosition) {
			shift = slotHeight;
		}
		canvas.save();
		canvas.translate(0, shift);
		boolean result = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return result;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (floatBitmap != null) {
			canvas.drawBitmap(floatBitmap, floatLeft, floatTop, floatPaint);
		}
	}
}
