/*
 * Base listener that sorts touches on a view into tap, long tap, and horizontal or vertical swipe,
 * and reports them through abstract callbacks. onTouch handles down, up, cancel and outside itself
 * and starts a long-tap timer keyed by the press time. It then forwards the event to a
 * GestureDetector, whose onScroll updates the swipe flags as the finger moves. Subclass callbacks
 * are posted to the App handler 10 ms later through action, and posted runnables read the shared
 * direction fields when they run, not when posted.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public abstract class TouchGestureListener implements View.OnTouchListener, GestureDetector.OnGestureListener {
	public static final int STATE_NORMAL = 0;
	public static final int STATE_VERTICAL_SWIPE = 1;
	public static final int STATE_HORIZONTAL_SWIPE = 2;

	private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
	private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();

	private GestureDetector gestureDetector = null;
	private boolean isDown = false;
	/**
	 * Time of the latest ACTION_DOWN; a long-tap timer acts only if this still equals the id it
	 * started with, so timers from earlier presses are ignored.
	 */
	private long downId = 0;
	private boolean isLongpressTimer = false;
	private boolean isHorizontal = false;
	private boolean isHorizontalLeft = false;
	private boolean isVertical = false;
	private boolean isVerticalTop = false;
	/**
	 * swipeDistance is the minimum travel along the swipe axis; swipeSwingDistance, 1.25 × 20 dp,
	 * is both the allowed drift on the other axis and the travel that triggers onStartScroll.
	 */
	private int swipeDistance = UIUtil.convertDpPx(20);
	private int swipeSwingDistance = (int)(UIUtil.convertDpPx(20) * 1.25);
	/**
	 * Moving farther than this on either axis cancels the pending long tap.
	 */
	private int longpressDistance = UIUtil.convertDpPx(10);
	private boolean isScrollStart = false;
	public boolean isHandleHorizontalScroll = true;
	public boolean isHandleVerticalScroll = true;
	/**
	 * When true, the swipe flags are recomputed from scratch on each scroll step; when false, a
	 * detected swipe stays set until release even if the finger drifts back.
	 */
	public boolean isResetScroll = true;
	/**
	 * scrollOrientation and the direction fields remember the last reported swipe, so
	 * onStateChange fires only when orientation or direction changes rather than on every scroll
	 * event.
	 */
	private int scrollOrientation = 0; // 1:横 2:縦
	private int scrollDirectionX = 0, scrollDirectionY = 0; // 1:左、上 2:右、下

	public TouchGestureListener(Context context) {
		gestureDetector = new GestureDetector(context, this);
	}

	public TouchGestureListener(Context context, boolean isResetScroll, boolean isHandleHorizontalScroll, boolean isHandleVerticalScroll) {
		gestureDetector = new GestureDetector(context, this);
		this.isResetScroll = isResetScroll;
		this.isHandleHorizontalScroll = isHandleHorizontalScroll;
		this.isHandleVerticalScroll = isHandleVerticalScroll;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// onTouch also posts onBackgroundStateChange(true) on ACTION_DOWN, so subclasses get it
		// twice per press.
		action(new Runnable() {
			@Override
			public void run() {
				onBackgroundStateChange(true);
			}
		});
		// Returning true makes the detector report the down as handled, so onTouch returns true
		// for it.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// 動作なし。代用はonLongTapで実装
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (isDown) {
			// Directions compare the start of the gesture with the current point, not the last
			// step.
			isHorizontalLeft = e1.getX() > e2.getX();
			isVerticalTop = e1.getY() > e2.getY();
			
			// Raw screen coordinates keep the ranges independent of the view's own position.
			final int rangeX = (int) Math.abs(e2.getRawX() - e1.getRawX());
			final int rangeY = (int) Math.abs(e2.getRawY() - e1.getRawY());
			
			if (isScrollStart == false) {
				// Horizontal is checked first, so movement past the threshold on both axes at once
				// starts as horizontal.
				if (rangeX > swipeSwingDistance) {
					isScrollStart = true;
					onStartScroll(false);
				} else if (rangeY > swipeSwingDistance) {
					isScrollStart = true;
					onStartScroll(true);
				}
			}
			
			if (rangeX > longpressDistance || rangeY > longpressDistance) {
				isLongpressTimer = false;
			}
			
			if (isResetScroll) {
				isHorizontal = false;
				isVertical = false;
			}
			// With 20 dp travel and 25 dp drift limits, rangeX 30 and rangeY 10 dp marks
			// horizontal, while 30 and 30 marks neither.
			if (rangeX >= swipeDistance && rangeY <= swipeSwingDistance) {
				isHorizontal = true;
			}
			if (rangeY >= swipeDistance && rangeX <= swipeSwingDistance) {
				isVertical = true;
			}
			// Both flags can be set when both ranges lie between the two limits or when
			// isResetScroll is false; the larger range wins, and a tie goes horizontal.
			if (isHorizontal && isVertical) {
				if (rangeX < rangeY) {
					isHorizontal = false;
				} else {
					isVertical = false;
				}
			}
			if (isHorizontal && isHandleHorizontalScroll) {
				// Reports only when the orientation was not already horizontal or the direction
				// flipped, so dragging left and then back past the start sends a second change.
				if (scrollOrientation != 1 || scrollDirectionX == 0 || ((scrollDirectionX == 1) != isHorizontalLeft)) {
					scrollOrientation = 1;
					scrollDirectionX = isHorizontalLeft ? 1 : 2;
					action(new Runnable() {
						@Override
						public void run() {
							onStateChange(STATE_HORIZONTAL_SWIPE, isHorizontalLeft);
						}
					});
				}
			} else if (isVertical && isHandleVerticalScroll) {
				if (scrollOrientation != 2 || scrollDirectionY == 0 || ((scrollDirectionY == 1) != isVerticalTop)) {
					scrollOrientation = 2;
					scrollDirectionY = isVerticalTop ? 1 : 2;
					action(new Runnable() {
						@Override
						public void run() {
							onStateChange(STATE_VERTICAL_SWIPE, isVerticalTop);
						}
					});
				}
			} else {
				// When no swipe qualifies, STATE_NORMAL is posted on every such scroll step.
				scrollOrientation = 0;
				action(new Runnable() {
					@Override
					public void run() {
						onStateChange(STATE_NORMAL, true);
					}
				});
			}
		}

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// 動作なし
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap-up cancels the pending long tap, so a quick tap never also fires onLongTap.
		isLongpressTimer = false;
		action(new Runnable() {
			@Override
			public void run() {
				onSingleTap();
			}
		});
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		switch (event.getAction()) {
		// タップ開始時の処理
		case MotionEvent.ACTION_DOWN:
			scrollOrientation = 0;
			isHorizontal = false;
			isVertical = false;
			isDown = true;
			isLongpressTimer = true;
			isScrollStart = false;
			// The current time serves as the press id that longTapTimer compares against.
			downId = System.currentTimeMillis();
			action(new Runnable() {
				@Override
				public void run() {
					onBackgroundStateChange(true);
				}
			});
			longTapTimer(downId);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// onEventEnd runs directly rather than being posted, unlike the other callbacks.
			onEventEnd();
			isLongpressTimer = false;
			if (isDown) {
				try {
					isDown = false;
					action(new Runnable() {
						@Override
						public void run() {
							onBackgroundStateChange(false);
							onStateChange(STATE_NORMAL, true);
						}
					});
					boolean isScroll = false;
					// Swipe callbacks fire only at release; the finally block clears the flags,
					// but the posted runnable reads only the direction field.
					if (isHorizontal) {
						isScroll = true;
						action(new Runnable() {
							@Override
							public void run() {
								onHorizontalSwipe(isHorizontalLeft);
							}
						});
					} else if (isVertical) {
						isScroll = true;
						action(new Runnable() {
							@Override
							public void run() {
								onVerticalSwipe(isVerticalTop);
							}
						});
					}

					result = isScroll;
				} catch (Exception ex) {
					Util.LogError(ex);
				} finally {
					isHorizontal = false;
					isVertical = false;
				}
				// When a swipe was reported, onTouch returns before forwarding the event, so the
				// gesture detector never sees this up.
				if (result) {
					return result;
				}
			}
			break;
		case MotionEvent.ACTION_OUTSIDE:
			isLongpressTimer = false;
			onEventEnd();
			break;
		}
		if (gestureDetector != null) {
			try {
				if (gestureDetector.onTouchEvent(event)) {
					result = true;
				}
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
		return result;
	}

	private void action(final Runnable run) {
		// The 10 ms post runs callbacks after the current touch dispatch, and the wrapper logs any
		// exception a callback throws.
		App.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					run.run();
				} catch (Exception ex) {
					Util.LogError(ex);
				}
			}
		}, 10l);
	}

	private void longTapTimer(final long id) {
		final long lId = id;
		App.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs after the long-press plus tap timeout, and only if no movement, tap-up,
				// release or newer press has cleared the flag or replaced downId.
				if (isLongpressTimer && lId == downId) {
					isLongpressTimer = false;
					action(new Runnable() {
						@Override
						public void run() {
							onBackgroundStateChange(false);
							onLongTap();
						}
					});
				}
			}
		}, LONGPRESS_TIMEOUT + TAP_TIMEOUT);
	}	
	
	/**
	 * 背景の状態が変化した時の処理
	 * @param isDown
	 */
	public abstract void onBackgroundStateChange(boolean isDown);

	/**
	 * シングルタップ時の処理
	 */
	public abstract void onSingleTap();

	/**
	 * ロングタップ時の処理
	 */
	public abstract void onLongTap();

	/**
	 * スクロール状態の変化時に実行される
	 * @param state 変化後の状態 STATE_NORMAL, STATE_VERTICAL_SWIPE, STATE_HORIZONTAL_SWIPE
	 * @param isPositive true:上、左 false:下、右
	 */
	public abstract void onStateChange(int state, boolean isPositive);
	
	/**
	 * スクロール開始を検出した時の処理
	 */
	public void onStartScroll(boolean isVertical) {
	}

	/**
	 * 上下のスクロールを検出した時の処理
	 * 
	 * @param isTop true:上スクロール false:下スクロール
	 */
	public abstract void onVerticalSwipe(boolean isTop);

	/**
	 * 左右のスクロールを検出した時の処理
	 * 
	 * @param isLeft true:左スクロール false:右スクロール
	 */
	public abstract void onHorizontalSwipe(boolean isLeft);

	/**
	 * タッチ終了時の処理
	 */
	public abstract void onEventEnd();

}
