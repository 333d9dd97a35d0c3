/*
 * Turns fast horizontal single-finger flings into configurable browser actions as a
 * GestureDetector listener. onDown arms a flick through isFlickDown only when the touch passes the
 * edge, zoom and horizontal-scroll filters, and records the current tab's horizontal scroll
 * offset. onScroll disarms it when the motion turns vertical. onFling then checks direction,
 * duration and distance and runs the left or right action id through MainController. applySettings
 * reloads thresholds and ids from preferences and can be called again after settings change.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Listener;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * タッチによるフリックイベント
 * 
 */
public class FlickListener implements GestureDetector.OnGestureListener {
	private boolean isFlickUse = false;
	private int flingThresHoldPixel = 100;
	private int flickLeftId = 0, flickRightId = 0;
	private boolean isDisableFlickHScrolling = true;
	private boolean isDisableFlickZooming = true;
	private int flickScrollOffset = 0;
	private boolean isFlickDown = false;
	private boolean isEdgeFlick = false;
	/**
	 * Width in pixels of the left and right strips that count as edges when edge-only flicks are
	 * on.
	 */
	private int edgeWidth = UIUtil.convertDpPx(13);

	public FlickListener() {
		Point pos = App.getWindowSize();
		flingThresHoldPixel = pos.x < pos.y ? pos.x : pos.y;
		flingThresHoldPixel = flingThresHoldPixel / 8;
		flingThresHoldPixel = (int) UIUtil.convertCmPx(0.5f);

		// applySettings sets the threshold from preferences, replacing the value computed above.
		applySettings();
	}

	/**
	 * 設定を適用
	 */
	public void applySettings() {
		// Sensitivity is stored in hundredths of a centimetre: the default 100 gives 1.0 cm
		// converted to pixels, and 50 gives 0.5 cm.
		flingThresHoldPixel = (int) UIUtil.convertCmPx(App.getPreferenceInt("conf_operation_flick_sensitive", 100) * 0.01f);

		isFlickUse = App.getPreferenceBoolean("conf_operation_flick_disable", true);
		flickLeftId = App.getPreferenceInt("conf_operation_flick_left", 8);
		flickRightId = App.getPreferenceInt("conf_operation_flick_right", 7);
		
		// With both action ids at 0 nothing could run, so flicks are turned off whatever the
		// enable preference says.
		if (flickLeftId == 0 && flickRightId == 0) {
			isFlickUse = false;
		}

		isDisableFlickHScrolling = App.getPreferenceBoolean("conf_operation_flick_disable_hscroll", true);
		isDisableFlickZooming = App.getPreferenceBoolean("conf_operation_flick_disable_zoom", true);
		isEdgeFlick = App.getPreferenceBoolean("conf_operation_flick_enable_edge", false);
	}
		
	@Override
	public boolean onDown(MotionEvent e) {
		if (isFlickUse) {
			isFlickDown = false;
			TabClient tab = null;
			HabitWebView webView = null;
			
			// 端以外の場合、何もしない
			if (isEdgeFlick) {
				// Touches inside the left strip always pass; others must be at or past the view
				// width minus edgeWidth. For example, with a 1080 px view and a 40 px strip, x
				// must be at least 1040.
				if (e.getX() > edgeWidth) {
					tab = MainController.getInstance().getTabManager().getNowTab();
					if (tab == null) {
						return false;
					}
					webView = tab.getWebView();
					if (webView == null) {
						return false;
					}
					if (e.getX() < webView.getWidth() - edgeWidth) {
						return false;
					}
				}
			}
			
			if (isDisableFlickHScrolling || isDisableFlickZooming) {
				if (isDisableFlickZooming) {
					if (tab == null) {
						tab = MainController.getInstance().getTabManager().getNowTab();
					}
					if (tab == null) {
						return false;
					}
					if (webView == null) {
						webView = tab.getWebView();
					}
					if (webView == null) {
						return false;
					}
					// With zoom filtering on, a page that can still zoom out does not arm a flick,
					// but only once isCompleteZoomValue is set.
					if (webView.isCompleteZoomValue && webView.canZoomOut()) {
						return false;
					}
				}

				if (isDisableFlickHScrolling) {
					if (tab == null) {
						tab = MainController.getInstance().getTabManager().getNowTab();
						if (tab == null) {
							return false;
						}
					}
					if (webView == null) {
						webView = tab.getWebView();
						if (webView == null) {
							return false;
						}
					}
					// The offset is taken at touch-down so onFling judges where the page was
					// before this gesture scrolled it.
					flickScrollOffset = webView.computeHorizontalScrollOffsetMethod();
				}
			}			
			isFlickDown = true;
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// isFlickDown is cleared first, so each armed touch triggers at most one action.
		if (isFlickUse && isFlickDown) {
			isFlickDown = false;
			try {
				// Passes when at least one of the two events has a single pointer.
				if (e1.getPointerCount() <= 1 || e2.getPointerCount() <= 1) {
					float absVelocityX = Math.abs(velocityX);
					float absVelocityY = Math.abs(velocityY);
					float distanceX = e2.getX() - e1.getX();

					// A flick must be mostly horizontal, last at most 300 ms and travel at least
					// the threshold. For example, with a 60 px threshold, moving -80 px in 200 ms
					// with |vx| > |vy| is a left flick.
					if (absVelocityY >= absVelocityX || e2.getEventTime() - e1.getEventTime() > 300
							|| Math.abs(distanceX) < flingThresHoldPixel) {
						// not flick
						return false;
					}

					// 移動方向を設定
					boolean isLeftFlick = distanceX < 0 ? true : false;

					// WebViewに対して処理しない設定の場合は、フリック方向へまだスクロールできるなら、何もしない
					if (isDisableFlickHScrolling) {
						TabClient tab = MainController.getInstance().getTabManager().getNowTab();
						if (tab == null) {
							return false;
						}
						HabitWebView webView = tab.getWebView();
						if (webView == null) {
							return false;
						}
						// maxScroll is how far the page can scroll sideways. A left flick is
						// ignored while the recorded offset is below it, and a right flick while
						// the offset is above 0, because the page could still scroll that way.
						int maxScroll = webView.computeHorizontalScrollRangeMethod() - webView.computeHorizontalScrollExtentMethod();
						if (maxScroll > 0) {
							if (isLeftFlick) {
								if (flickScrollOffset < maxScroll) {
									return false;
								}
							} else {
								if (flickScrollOffset > 0) {
									return false;
								}
							}
						}
					}

					if (isLeftFlick) {
						// Ids of 0 or less mean no action is assigned.
						if (flickLeftId > 0) {
							// 左フリック
							if (flickLeftId == 4 || flickLeftId == 5
									|| flickLeftId == 38 || flickLeftId == 39) {
								// 一部のアクションは遅延実行する
								App.getHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										// The runnable reads flickLeftId when it runs 100 ms
										// later, so an applySettings call in between changes which
										// action executes.
										MainController.getInstance().executeActionId(flickLeftId, null);
									}
								}, 100L);
							} else {
								MainController.getInstance().executeActionId(flickLeftId, null);
							}
						}

					} else {
						// 右フリック
						if (flickRightId > 0) {
							if (flickRightId == 4 || flickRightId == 5
									|| flickRightId == 38 || flickRightId == 39) {
								// 一部のアクションは遅延実行する
								App.getHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										MainController.getInstance().executeActionId(flickRightId, null);
									}
								}, 100L);
							} else {
								// All other ids run immediately on the thread delivering the
								// fling.
								MainController.getInstance().executeActionId(flickRightId, null);
							}

						}
					}
				}
			} catch (Exception ex) {
			}
		}

		// Any exception in fling handling is swallowed, and the listener never reports an event as
		// consumed.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (isFlickDown && isFlickUse) {
			// Equal horizontal and vertical steps also cancel, so only horizontally dominant
			// scrolling keeps the flick armed.
			if (Math.abs(distanceX) <= Math.abs(distanceY)) {
				// 縦スクロールの場合は、フリックをキャンセル
				isFlickDown = false;
			}
		}
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
