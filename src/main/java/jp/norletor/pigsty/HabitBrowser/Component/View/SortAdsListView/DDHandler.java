package jp.norletor.pigsty.HabitBrowser.Component.View.SortAdsListView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Drag reorder for a grid or list while it is in edit mode. Between start() and end() a long press
 * on an item lifts a copy of it that follows the finger; each time the finger is over another item
 * the adapter is asked to move the dragged item there.
 */
public class DDHandler {

	/** 浮かせた画像の透明度 */
	private static final float FLOAT_ALPHA = 0.7F;

	private final Activity activity;
	private final AbsListView listView;
	private final SortableAdapter adapter;

	/** 指に追従する画像 */
	private ImageView floatView = null;
	private WindowManager.LayoutParams floatParams = null;
	/** ドラッグ中アイテムの現在位置 */
	private int dragPosition = AdapterView.INVALID_POSITION;
	/** Finger position inside the lifted item, so the copy does not jump under the finger. */
	private int grabX = 0;
	private int grabY = 0;
	/** 最後のタッチ位置(リスト内座標) */
	private int touchX = 0;
	private int touchY = 0;

	/**
	 * コンストラクタ
	 * @param activity 画像を浮かせるウィンドウのアクティビティ
	 * @param listView 並び替えるビュー
	 * @param adapter  並び替えを受け付けるアダプタ
	 */
	public DDHandler(Activity activity, AbsListView listView, SortableAdapter adapter) {
		this.activity = activity;
		this.listView = listView;
		this.adapter = adapter;
	}

	/**
	 * Takes over the item long click and the touch events of the view.
	 */
	public void start() {
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setOnTouchListener(touchListener);
	}

	/**
	 * Drops any drag in progress and releases both listeners.
	 */
	public void end() {
		stopDrag();
		listView.setOnItemLongClickListener(null);
		listView.setOnTouchListener(null);
	}

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			startDrag(view, position);
			return true;
		}
	};

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			touchX = (int) event.getX();
			touchY = (int) event.getY();
			// Until a long press lifts an item, events go on to the view as usual.
			if (dragPosition == AdapterView.INVALID_POSITION) {
				return false;
			}
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					moveDrag(event);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopDrag();
					break;
			}
			return true;
		}
	};

	/**
	 * ドラッグ開始
	 */
	private void startDrag(View view, int position) {
		stopDrag();

		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		grabX = touchX - view.getLeft();
		grabY = touchY - view.getTop();

		int[] location = new int[2];
		listView.getLocationOnScreen(location);
		floatParams = new WindowManager.LayoutParams();
		floatParams.gravity = Gravity.TOP | Gravity.LEFT;
		floatParams.x = location[0] + view.getLeft();
		floatParams.y = location[1] + view.getTop();
		floatParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		floatParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		floatParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		floatParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		floatParams.format = PixelFormat.TRANSLUCENT;
		floatParams.alpha = FLOAT_ALPHA;

		floatView = new ImageView(activity);
		floatView.setImageBitmap(bitmap);
		activity.getWindowManager().addView(floatView, floatParams);

		dragPosition = position;
		adapter.setDraggingState(true);
		adapter.notifyDragStart(listView.getItemAtPosition(position), position);
		// The adapter hides the item on its next bind; until then the view itself is hidden.
		view.setVisibility(View.INVISIBLE);
	}

	/**
	 * ドラッグ中の移動
	 */
	private void moveDrag(MotionEvent event) {
		floatParams.x = (int) event.getRawX() - grabX;
		floatParams.y = (int) event.getRawY() - grabY;
		activity.getWindowManager().updateViewLayout(floatView, floatParams);

		int to = listView.pointToPosition(touchX, touchY);
		if (to != AdapterView.INVALID_POSITION && to != dragPosition) {
			int first = listView.getFirstVisiblePosition();
			adapter.exchangeItem(listView.getChildAt(dragPosition - first), listView.getChildAt(to - first));
			if (adapter.notifyDragMove(dragPosition, to)) {
				dragPosition = to;
			}
		}

		// Near the top or bottom eighth the view scrolls so items out of sight can be reached.
		int edge = listView.getHeight() / 8;
		if (touchY < edge) {
			listView.smoothScrollBy(-edge, 100);
		} else if (touchY > listView.getHeight() - edge) {
			listView.smoothScrollBy(edge, 100);
		}
	}

	/**
	 * ドラッグ終了
	 */
	private void stopDrag() {
		if (floatView != null) {
			activity.getWindowManager().removeView(floatView);
			floatView = null;
			floatParams = null;
		}
		if (dragPosition != AdapterView.INVALID_POSITION) {
			dragPosition = AdapterView.INVALID_POSITION;
			adapter.setDraggingState(false);
			adapter.notifyDragEnd();
		}
	}
}
