/*
 * Draws a full or half-circle quick menu of up to three concentric rings of action items around a
 * touch point, and turns swipes and taps into selections. applySettings reads each ring's item
 * count and action ids from preferences into StepInfo entries and sets the stroke width and
 * paints. show then places the center through setLoc, and calctureDraw builds the arc paths and
 * icon rectangles that onDraw needs; nothing is drawn before that. During a gesture,
 * gestureHandler finds the ring by distance and the item by angle, and preEvent moves the
 * highlight and the name label. On release, handleEvent reports the chosen item to the listener,
 * or to the setting listener in setting mode. A strip along the top or bottom edge holds one extra
 * item, and a touch there wins over any ring.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.Quickmenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * クイックメニューの表示を制御するビュークラス
 */
public class QuickmenuRadialView extends View {
	/**
	 * Number of rings that applySettings reads and builds; isEnable and isUse scan the same count,
	 * written there as a literal 3.
	 */
	private static final int STEP = 3;
	
	/**
	 * Receives the action id of the chosen item outside setting mode, including the extra strip
	 * item.
	 */
	public interface OnQuickmenuItemSelectListener {
		public void onSelect(int actionId);
	}
	private OnQuickmenuItemSelectListener listener = null;

	/**
	 * Receives the preference key, the index in the ring's list and the action id; called only in
	 * setting mode and only for ids above -1.
	 */
	public interface OnSettingsQuickmenuItemSelectListener {
		public void onSelect(String key, int index, int actionId);
	}
	private OnSettingsQuickmenuItemSelectListener settingListener = null;

	/** メニュー種別 */
	private String kind = "";

	/** クイックメニュー設定モード */
	private boolean isSettingMode = false;

	/** 初動有効フラグ */
	private boolean isFirstMove = true;

	/** クイックメニュー中心座標X */
	private float centerX = 0;
	/** クイックメニュー中心座標Y */
	private float centerY = 0;
	/** クイックメニューのボーダーと中表示座標差用パラメータ */
	private float locDiff = UIUtil.convertDpPx(10);

	/** スワイプ終了座標 */
	private float[] endTouch;

	/** その他アイテムのアイテム情報 */
	private QuickmenuItemInfo otherMenuItem = null;

	/** クイックメニューのテーマ設定情報 */
	private ThemeInfo theme = ThemeManager.getSelectThemeInfo();

	/** ラベルが上にあるか下にあるかのフラグ */
	private boolean isLabelTop = true;

	/**
	 * Only one of the two labels is visible at a time, chosen by isLabelTop, but both get the same
	 * text so that switching sides shows the right name.
	 */
	private TextView labelTop = null;
	private TextView labelBottom = null;

	// ハーフサイズメニューするかのフラグ *****************************
	/** ハーフサイズメニュー */
	public boolean isSemiCircle = false;

	/**
	 * One entry per ring, index 0 innermost; applySettings clears and rebuilds it.
	 */
	private List<StepInfo> stepInfoList = new ArrayList<>();

	// その他アイテムの線幅(高さ)・単位：PX
	private int OTHER_ICON_HEIGHT = UIUtil.convertDpPx(24);

	/** 設定メニュー表示しているか？ */
	private boolean isShowQuickmenuSettings = true;

	/** 選択された項目・ステップ */
	private int selected = -1;
	/**
	 * selected is an index into a ring's menuItemList and selectStep is that ring's index; both -1
	 * means no highlight, and onDoDraw needs both to match.
	 */
	private int selectStep = -1;

	/** 背景描画時Path・Paint設定 */
	private Paint backgroundPaint = new Paint();
	/**
	 * Set in applySettings to the theme background with its alpha forced opaque; selected slices
	 * and the touched strip use it.
	 */
	private Paint selectBackgroundPaint = new Paint();
	private Paint iconPaint = new Paint();

	/** 通常時ボーダー線幅 */
	private float STROKE_WIDTH = 175;
	/**選択時ボーダー線幅 */
	private float STROKE_SELECT_WIDTH = 175;
	/** 画面端からの余白 */
	private float tapMargin = 0;

	/**
	 * When true, setLoc reserves room for every ring up to the outermost enabled one, and
	 * applySettings may shrink the stroke to fit the screen.
	 */
	private boolean isAutoSize = false;

	/**
	 * Starts true so the first show refreshes item states; notifyChangedBrowserState sets it
	 * again.
	 */
	private boolean isChangedBrowserState = true;

	/**
	 * otherRect1 is the source square taken from the strip icon bitmap, otherRect2 is where that
	 * icon is drawn, centered horizontally, and otherRect3 is the full-width strip background.
	 */
	private Rect otherRect1 = null;
	private Rect otherRect2 = null;
	private Rect otherRect3 = null;

	/**
	 * isInitCalcture keeps onDoDraw from touching paths before calctureDraw has built them;
	 * isOnOtherIcon says whether the latest move touched the strip.
	 */
	private boolean isInitCalcture = false;
	private boolean isOnOtherIcon = false;

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param kind メニュー種別
	 */
	public QuickmenuRadialView(Context context, String kind) {
		super(context);
		// kind is built into every preference key, and in half-circle mode it is compared with
		// "left" to choose the layout side.
		this.kind = kind;
	}

	/**
	 * 描画位置や長さ、パスの計算処理
	 */
	private void calctureDraw() {
		// Gap size: the radial gap between rings is 2 * halfSemiDiff pixels, and the angular gap
		// in degrees at the start of each slice is halfSemiDiff.
		float halfSemiDiff = isSemiCircle ? 2 : 1;

		int iconLength;
		float iconSize;
		double pi2Half;
		double pi2;
		float bold;

		// 現在距離位置を計算
		float startBeforeWidth = STROKE_WIDTH / 2;
		// All rings get a band, even disabled ones. With STROKE_WIDTH 175 on a full circle, ring 0
		// spans radius 87.5 to 262.5, ring 1 spans 264.5 to 439.5 and ring 2 spans 441.5 to 616.5.
		for (StepInfo stepInfo : stepInfoList) {
			// The item count is truncated to size the rectangle and path arrays; itemSize already
			// includes any half-circle padding slots.
			iconLength = (int) stepInfo.itemSize;

			// 開始座標、終了座標の設定
			stepInfo.startWidth = startBeforeWidth;
			stepInfo.endWidth = startBeforeWidth + STROKE_WIDTH;
			startBeforeWidth = stepInfo.endWidth + (2 * halfSemiDiff);

			// スタート位置計算
			iconSize = isSemiCircle ? stepInfo.iconWidth / 3.0f * 2.0f : stepInfo.iconWidth;
			// pi2Half is the angle per item in radians. 3π/2 points straight up because screen y
			// grows downward. A full circle backs off half an item so that icon i sits at 3π/2 +
			// i·pi2Half; with 8 items, icon 0 is at the top and icon 2 is at the right.
			pi2Half = Math.PI * 2 / stepInfo.itemSize;
			pi2 = isSemiCircle ? (Math.PI * 3/2) : (Math.PI * 3/2 - pi2Half/2);

			// Half of the extra highlight width. At 175, STROKE_SELECT_WIDTH is 188.125, so bold
			// is about 6.56 and a highlighted slice reaches about 13.1 px further out.
			bold = (STROKE_SELECT_WIDTH - STROKE_WIDTH) / 2;

			stepInfo.iconRect1 = new Rect[iconLength];
			stepInfo.iconRect2 = new Rect[iconLength];

			// Each source rectangle is a square of this toolbar icon width, taken from the
			// bitmap's top-left corner.
			int iyStart = MainController.getInstance().getActionToolbarManager().getIconWidth();
			// アイコン座標群を生成
			float ix;
			float iy;
			for(int i = 0; i < iconLength; i++) {
				// Icons are centered on the ring's middle radius at the slice's center angle;
				// subtracting half of iconSize turns that center into a top-left corner.
				ix = (float) (centerX + (stepInfo.endWidth + stepInfo.startWidth) / 2 * Math.cos(pi2 + pi2Half * i + pi2Half * 0.5) - iconSize / 2);
				iy = (float) (centerY + (stepInfo.endWidth + stepInfo.startWidth) / 2 * Math.sin(pi2 + pi2Half * i + pi2Half * 0.5) - iconSize / 2);
				stepInfo.iconRect1[i] = new Rect();
				stepInfo.iconRect1[i].set(0, 0, iyStart, iyStart);
				stepInfo.iconRect2[i] = new Rect();
				stepInfo.iconRect2[i].set((int)ix, (int)iy, (int)(ix + iconSize), (int)(iy + iconSize));
			}

			// 項目の開始角度のずれ (半円の場合はずらさない)
			float deg = isSemiCircle ? 0 : 360.0f / stepInfo.itemSize / 2.0f;

			// アイテム位置群のPathを生成
			stepInfo.itemPaths = new Path[iconLength];
			stepInfo.itemSelectPaths = new Path[iconLength];

			// Arc angles are in degrees with 0 at the right, running clockwise on screen.
			float dx1start = 0;
			float dx1end = 0;			
			RectF outRect = new RectF();
			outRect.set(centerX - stepInfo.endWidth, centerY - stepInfo.endWidth, centerX + stepInfo.endWidth, centerY + stepInfo.endWidth);

			RectF selectRect = new RectF();
			// In half-circle or setting mode the highlighted slice keeps the normal outer radius;
			// otherwise it bulges outward by 2 * bold.
			if (isSemiCircle || isSettingMode) {
				selectRect.set(centerX - stepInfo.endWidth, centerY - stepInfo.endWidth, centerX + stepInfo.endWidth, centerY + stepInfo.endWidth);
			} else {
				selectRect.set(centerX - stepInfo.endWidth - 2 * bold, centerY - stepInfo.endWidth - 2 * bold,
						centerX + stepInfo.endWidth + 2 * bold,	centerY + stepInfo.endWidth + 2 * bold);
			}

			RectF inRect = new RectF();
			inRect.set(centerX - stepInfo.startWidth, centerY - stepInfo.startWidth, centerX + stepInfo.startWidth, centerY + stepInfo.startWidth);

			for(int i = 0; i < iconLength; i++) {
				// The -90 starts at the top, -deg centers item 0 on the top in full-circle mode,
				// and +halfSemiDiff opens the gap. With 8 items on a full circle, item 0 starts at
				// -111.5 and sweeps 44 degrees to -67.5, and item 1 starts at -66.5, which leaves
				// a 1 degree gap. The division is floating point because itemSize is a float.
				dx1start = 360 / stepInfo.itemSize * i - 90 - deg + halfSemiDiff;
				dx1end = 360 / stepInfo.itemSize - halfSemiDiff;
				// A single item sweeps 359.9 degrees, so it forms an almost closed ring with no
				// gap.
				if (iconLength == 1) {
					dx1end = 360 - 0.1f;
				}

				stepInfo.itemPaths[i] = new Path();
				// Each slice is an outer arc that starts a new contour, then the inner arc traced
				// backward with a negative sweep, then closed, which gives an annular sector.
				stepInfo.itemPaths[i].arcTo(outRect, dx1start, dx1end, true);
				stepInfo.itemPaths[i].arcTo(inRect, dx1start + dx1end, -dx1end);
				stepInfo.itemPaths[i].close();

				stepInfo.itemSelectPaths[i] = new Path();
				stepInfo.itemSelectPaths[i].arcTo(selectRect, dx1start, dx1end, true);
				stepInfo.itemSelectPaths[i].arcTo(inRect, dx1start + dx1end, -dx1end);
				stepInfo.itemSelectPaths[i].close();
			}
		}

		// その他のPathをセット
		if (null != otherMenuItem) {
			// The strip rectangles are rebuilt on each call because the view size and the label
			// side can change between shows.
			otherRect1 = new Rect();
			otherRect2 = new Rect();
			otherRect3 = new Rect();
			// The strip is OTHER_ICON_HEIGHT plus a quarter of it tall, the same height used by
			// the hit test in gestureHandler and by otherOffset in setLoc. With a 24 px height,
			// the strip is 30 px tall and the icon sits 3 px from the screen edge.
			int otherIconSize = OTHER_ICON_HEIGHT / 4;
			int otherIconWidth = MainController.getInstance().getActionToolbarManager().getIconWidth();
			// The strip goes to the edge opposite the label: a label on top puts the strip at the
			// bottom.
			if (isLabelTop) {
				otherRect1.set(0, 0, otherIconWidth, otherIconWidth);
				otherRect2.set((getNowWidth() - OTHER_ICON_HEIGHT) / 2, getNowHeight() - OTHER_ICON_HEIGHT - otherIconSize / 2,
						(getNowWidth() - OTHER_ICON_HEIGHT) / 2 + OTHER_ICON_HEIGHT, getNowHeight() - otherIconSize / 2);
				otherRect3.set(0, getNowHeight() - OTHER_ICON_HEIGHT - otherIconSize, getNowWidth(), getNowHeight());
			} else {
				otherRect1.set(0, 0, otherIconWidth, otherIconWidth);
				otherRect2.set((getNowWidth() - OTHER_ICON_HEIGHT) / 2, otherIconSize / 2,
						(getNowWidth() - OTHER_ICON_HEIGHT) / 2 + OTHER_ICON_HEIGHT, otherIconSize / 2 + OTHER_ICON_HEIGHT);
				otherRect3.set(0, 0, getNowWidth(), OTHER_ICON_HEIGHT + otherIconSize);
			}
		}

		isInitCalcture = true;
	}

	/**
	 * メニューの状態(有効/無効)が変更されているかチェック
	 */
	private void checkChangeBrowserState() {
		// Runs its scan only once after each notifyChangedBrowserState and on the first show.
		if (!isChangedBrowserState) {
			return;
		}
		isChangedBrowserState = false;

		int actionId;
		String prefKey;
		int itemCounter;
		int stepCounter = 0;
		// Keys follow the scheme used throughout: ring 0 uses "conf_quickmenu_<kind>_count" and
		// "_<i>", and outer rings append "_<ring>".
		for (StepInfo stepInfo : stepInfoList) {
			if (stepCounter == 0) {
				prefKey = Util.concat("conf_quickmenu_", kind, "_count");
			} else {
				prefKey = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(stepCounter), "_count");
			}

			// クイックメニューの項目数を取得
			if (stepInfo.actionArray == null) {
				// Falls back to preferences, with a default of 8 items, only when applySettings
				// has not yet filled actionArray.
				itemCounter = App.getPreferenceInt(prefKey, 8);
			} else {
				itemCounter = stepInfo.actionArray.length;
			}

			for(int i = 0; i < itemCounter; i++) {
				// Key名を生成
				if (stepCounter == 0) {
					prefKey = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(i));
				} else {
					prefKey = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(i), "_", String.valueOf(stepCounter));
				}

				// SharedPreferencesから項目情報を取得
				if (stepInfo.actionArray == null) {
					actionId = App.getPreferenceInt(prefKey, 0);
				} else {
					actionId = stepInfo.actionArray[i];
				}

				// Only positive ids are passed on; 0 (empty) and -1 are skipped. The call uses the
				// same first argument that onDoDraw later passes to getStatus.
				if (0 < actionId) {
					// メニューの状態（有効/無効）を取得
					MainController.getInstance().getActionToolbarManager().isChangeStatus(4, actionId);
				}
			}
			stepCounter++;
		}
	}

	/**
	 * クイックメニュービューの高さを返す.
	 * @return int クイックメニュービューの高さ
	 */
	private int getNowHeight() {
		// Uses the parent's height while this view is unlaid-out and reports 0, so a layout can be
		// computed before the first measure; the result stays 0 if the parent is not a View.
		int h = getHeight();
		if (h <= 0) {
			if (getParent() instanceof View) {
				h = ((View)getParent()).getHeight();
			}
		}
		return h;
	}

	/**
	 * クイックメニュービューの幅を返す.
	 * @return int クイックメニュービューの幅
	 */
	private int getNowWidth() {
		// Same parent fallback as getNowHeight, for the width.
		int w = getWidth();
		if (w <= 0) {
			if (getParent() instanceof View) {
				w = ((View)getParent()).getWidth();
			}
		}
		return w;
	}

	/**
	 * イベントハンドラ。
	 * 
	 * @param select 選択項目インデックス
	 * @param menuItemList クイックメニュー項目リスト
	 * @return 処理済みフラグ
	 */
	private boolean handleEvent(int select, ArrayList<QuickmenuItemInfo> menuItemList) {
		boolean result = false;
		try {
			// A strip touch wins over the ring index and always counts as handled, even without a
			// listener.
			if (isOnOtherIcon) {
				isOnOtherIcon = false;
				isBeforeOnOtherIcon = false;
				if (listener != null) {
					listener.onSelect(otherMenuItem.getActionId());
				}
				invalidater();
				return true;
			}

			// A touch outside all rings clears the highlight and jumps to the catch block by
			// throwing; menuItemList may be null here and is never read on this path.
			if (-1 == select) {
				selected = -1;
				selectStep = -1;
				throw new Exception();
			}
			
			// An index equal to the list size wraps to item 0.
			if (select == menuItemList.size()) {
				select=0;
			}

			if (isSettingMode) {
				if (settingListener != null) {
					int actionId = menuItemList.get(select).getActionId();
					String key = menuItemList.get(select).getKey();
					// Half-circle padding slots carry id -1 and no key, so they are never
					// reported.
					if (-1 < actionId) {
						settingListener.onSelect(key ,select, actionId);
					}
				}
			} else {
				if (listener != null) {
					listener.onSelect(menuItemList.get(select).getActionId());
				}
			}
			// After a successful dispatch the highlight is cleared and the view redrawn.
			selected = -1;
			selectStep = -1;
			invalidater();
			// 処理済みにする
			result = true;
		} catch (Exception e) {
			// Every exception, including the deliberate one for -1, lands here; the strip check is
			// repeated, and otherwise the touch is reported as not handled.
			if (isOnOtherIcon) {
				isOnOtherIcon = false;
				isBeforeOnOtherIcon = false;
				if (listener != null) {
					listener.onSelect(otherMenuItem.getActionId());
				}
				invalidater();
				return true;
			}

			// 処理ができなかったことは明示的に示す
			result = false;
		}

		return result;
	}

	/**
	 * クイックメニューの描画処理をするメソッド.
	 * 
	 * @param canvas キャンバス
	 */
	private void onDoDraw(Canvas canvas) {
		// Paths and rectangles are null until calctureDraw has run once.
		if (!isInitCalcture) {
			return;
		}

		try {
			int step = 0;
			// 条件に一致するカテゴリの数だけループ
			for (StepInfo stepInfo : stepInfoList) {
				// Outside settings mode, rings without any action are not drawn. Every ring still
				// advances step.
				if (!isSettingMode && !stepInfo.isEnable) {
					step++;
					continue;
				}

				// カテゴリ内の項目数だけループ
				for (int counter = 0; counter < stepInfo.itemSize; counter++) {

					// 表示しようとしている項目が選択中の項目・ステップかを調査
					boolean isSelectedItem = false;
					// An item is highlighted only when both its index and its ring match the
					// stored selection.
					if (this.selected == counter && this.selectStep == step) {
						isSelectedItem = true;
					}

					// インデックスから表示するアクション名称を取得
					String name = stepInfo.menuItemList.get(counter).getActionName();
					// インデックスからActionIDを取得
					int actionId = stepInfo.menuItemList.get(counter).getActionId();
					// ActionIDが-1の場合は処理しない;（無効）
					if (-1 == actionId) {
						// Padding slots are skipped in every mode, which leaves the unused half of
						// a half-circle menu blank.
						continue;
					}
					// 設定モードでは名称の有無はチェックしない
					// アクション名称がnullの場合は処理しない;（無効）
					// アクションIDが0の場合は処理しない;（無効）
					if (!isSettingMode && (name == null || 0 >= name.length() || 0 >= actionId)) {
						continue;
					}

					// A selected item is drawn with its enlarged path in the opaque paint.
					canvas.drawPath(isSelectedItem ? stepInfo.itemSelectPaths[counter] : stepInfo.itemPaths[counter],
							isSelectedItem ? selectBackgroundPaint : backgroundPaint);

					// アイコン情報を取得
					// 有効/無効状態を取得
					int status = MainController.getInstance().getActionToolbarManager().getStatus(4, actionId);
					// The icon is looked up on every draw so that it reflects the item's current
					// status, then scaled from the source square onto iconRect2.
					Bitmap b = MainController.getInstance().getActionToolbarManager().getIcon(actionId, status, ActionToolbarManager.IconColor.Quickmenu, theme);
					if(b != null) {
						canvas.drawBitmap(b, stepInfo.iconRect1[counter], stepInfo.iconRect2[counter], null);
					}

					// タブ数を表示
					if (actionId == 10) {
						// Action id 10 gets the current tab count drawn over its icon when more
						// than one tab is open. The text size is 40% of the icon width, centered
						// and nudged right and down by width·11/180; for a 36 px icon that is size
						// 14.4 and an offset of 2.2 px. Subtracting half of ascent plus descent
						// centers the text vertically.
						int tabCount = MainController.getInstance().getTabManager().getTabCount();
						if (1 < tabCount) {
							Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
							paint.setTextSize(stepInfo.iconRect2[counter].width()/2.5f);
							paint.setColor(selectBackgroundPaint.getColor());				
							String tabCountStr = String.valueOf(MainController.getInstance().getTabManager().getTabCount());
							float len = paint.measureText(tabCountStr);
							Paint.FontMetrics metrics = paint.getFontMetrics();
							canvas.drawText(tabCountStr,
									stepInfo.iconRect2[counter].centerX() - len / 2.0f + stepInfo.iconRect2[counter].width() / 90f * 11.0f / 2.0f,
									stepInfo.iconRect2[counter].centerY() - (metrics.ascent + metrics.descent) / 2.0f +  + stepInfo.iconRect2[counter].width() / 90f * 11.0f / 2.0f,
									paint);
						}
					}
				}
				step++;
			}

			// その他のメニューを描画
			if (isShowQuickmenuSettings && otherMenuItem != null && !isSettingMode) {
				// The strip background switches to the opaque paint while the finger is on it.
				if (isOnOtherIcon) {
					canvas.drawRect(otherRect3, selectBackgroundPaint);
				} else {
					canvas.drawRect(otherRect3, backgroundPaint);
				}
				int status = MainController.getInstance().getActionToolbarManager().getStatus(4, otherMenuItem.getActionId());
				Bitmap b = MainController.getInstance().getActionToolbarManager()
						.getIcon(otherMenuItem.getActionId(), status, ActionToolbarManager.IconColor.Quickmenu, theme);
				if(null != b) {
					canvas.drawBitmap(b, otherRect1, otherRect2, null);
				}
			}
		} catch (Exception e) {
			// 画像描画失敗エラーログを吐く
			Util.LogError(e);
		}
	}

	/**
	 * isBeforeOnOtherIcon remembers the strip state at the last label update, so preEvent notices
	 * entering or leaving the strip even when the ring index does not change.
	 */
	private boolean isBeforeOnOtherIcon = false;
	/**
	 * lastE and lastS hold the last index and ring passed to preEvent, so repeated moves inside
	 * the same slice return early; resetSelect clears them.
	 */
	private int lastE = -1;
	private int lastS = -1;	

	/**
	 * ビューの選択項目変更時の処理
	 */
	private void preEvent(int select, ArrayList<QuickmenuItemInfo> menuItemList, int step) {
		// The previous highlight is kept so that the finally block can tell whether anything
		// changed.
		int oe = this.selected;
		int os = this.selectStep;

		try {
            // Returns inside the try block still run the finally block, so an unchanged slice
            // still updates the label and redraws when the strip state changed.
            if (null != menuItemList && select == menuItemList.size()) {
                select = 0;
            } else if (lastE == select && lastS == step) {
				// 前回と同じ位置の場合は選択状態を変更しない
				return;
			}

			lastE = select;
			lastS = step;

			// Clearing the selection here also reaches the finally block, which hides the labels
			// and redraws.
			if (-1 == select) {
				this.selected = -1;
				this.selectStep = -1;
				return;
			}

			this.selected = select;
			this.selectStep = step;
		} catch (Exception e1) {
			// 処理失敗の場合も表示の更新のみ行う
		} finally {
			// インジゲーターが変更された場合のみラベルを更新
			if (this.selected != oe || this.selectStep != os || isBeforeOnOtherIcon != isOnOtherIcon) {
				// Names are shown only when both labels are set and the configuration flag allows
				// it; otherwise both are hidden.
				if (labelTop != null && labelBottom != null && MainController.getInstance().getConfigrationStatus().isShowMenuNameQuickmenu) {
					if (this.selected > -1) {
						int actionId = menuItemList.get(this.selected).getActionId();
						String name = menuItemList.get(this.selected).getActionName();
						// An empty slot (id 0) or an item without a name hides both labels instead
						// of showing blank text.
						if (actionId == 0 || name == null || name.length() == 0) {
							labelTop.setVisibility(View.GONE);
							labelBottom.setVisibility(View.GONE);
						} else {
							if (isLabelTop) {
								labelTop.setVisibility(View.VISIBLE);						
								labelBottom.setVisibility(View.GONE);
							} else {
								labelTop.setVisibility(View.GONE);					
								labelBottom.setVisibility(View.VISIBLE);
							}
							labelTop.setText(name);
							labelBottom.setText(name);
						}
					} else if (isOnOtherIcon) {
						String name = otherMenuItem.getActionName();
						if (name == null || name.length() == 0) {
							labelTop.setVisibility(View.GONE);
							labelBottom.setVisibility(View.GONE);
						} else {
							if (isLabelTop) {
								labelTop.setVisibility(View.VISIBLE);						
								labelBottom.setVisibility(View.GONE);
							} else {
								labelTop.setVisibility(View.GONE);					
								labelBottom.setVisibility(View.VISIBLE);
							}
							labelTop.setText(name);
							labelBottom.setText(name);
						}
					} else {
						labelTop.setVisibility(View.GONE);	
						labelBottom.setVisibility(View.GONE);
					}
				} else {
					if (labelTop != null) {
						labelTop.setVisibility(View.GONE);					
					}
					if (labelBottom != null) {
						labelBottom.setVisibility(View.GONE);
					}
				}

				// Records the strip state so the next call compares against it.
				isBeforeOnOtherIcon = isOnOtherIcon;
				invalidater();
			}
		}
	}

	/**
	 * 座標原点からの選択位置の角度を返す.
	 * 
	 * @param centerX 原点X座標
	 * @param centerY 原点Y座標
	 * @param targetX 選択位置X座標
	 * @param targetY 選択位置Y座標
	 * @param itemCount 項目数
	 * @return float 選択位置の項目単位の角度
	 */
	public float angle(float centerX, float centerY, float targetX, float targetY, float itemCount) {
		// atan2 gives degrees with 0 at the right, clockwise on screen; adding 90 moves 0 to the
		// top, and a full circle adds half an item so item 0 straddles the top. Negative values
		// wrap by 360 and the result is divided by the item span; callers truncate it. With 8
		// items, a touch straight right gives (0 + 90 + 22.5) / 45 = 2.5, which is item 2,
		// matching the icon placement in calctureDraw.
		double rad = Math.atan2( targetY-centerY, targetX-centerX );
		float startDiff = isSemiCircle ? 0 :  360.0f / itemCount / 2;
		float result = (float) (180 * rad / Math.PI) + 90 + startDiff;
		return result < 0 ? (result + 360) / (360.0f / itemCount) : result / (360.0f / itemCount);
	}
	/**
	 * クイックメニューに必要データを整形し、スワイプに必要な領域の計算処理をします.
	 * @param theme テーマ設定
	 */
	public void applySettings(ThemeInfo theme) {
		// テーマ設定を保持
		this.theme = theme;

		// Auto size defaults to on for each kind.
		isAutoSize = App.getPreferenceBoolean("conf_quickmenu_" + kind + "_auto_size", true);

		// The strip is never shown in setting mode.
		isShowQuickmenuSettings = isSettingMode ? false : App.getPreferenceBoolean("conf_quickmenu_show_settings_menu", true);

		// The screen-edge margin is zero when the trigger preference is "0"; otherwise it is the
		// line-width preference (default 12 dp) converted to pixels.
		tapMargin = "0".equals(App.getPreferenceString("conf_quickmenu_trigger", "0")) ? 0 : 
			UIUtil.convertDpPx(App.getPreferenceInt("conf_quickmenu_line_width", 12));

		// A kind-specific width falls back to the global width, which defaults to 175.
		STROKE_WIDTH = App.getPreferenceInt("conf_quickmenu_width_" + kind,
				App.getPreferenceInt("conf_quickmenu_width", 175));

		// Auto shrinking applies only to a full circle. max becomes 1 + the index of the outermost
		// ring with any positive id, or 0 if there is none.
		if (isAutoSize && !App.getPreferenceBoolean("conf_quickmenu_semicircle", false)) {
			// 項目が設定されている最大ステップ数を取得
			int max = 0;
			for (int counter = 0; counter < STEP; counter++) {
				// どれかに登録してあれば継続
				String prefKey;
				if (counter == 0) {
					prefKey = Util.concat("conf_quickmenu_", kind, "_count");
				} else {
					prefKey = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(counter), "_count");
				}
				int itemCounter = App.getPreferenceInt(prefKey, 8);

				for (int i = 0; i < itemCounter; i++) {
					// Keyを生成
					if (counter == 0) {
						prefKey = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(i));
					} else {
						prefKey = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(i), "_", String.valueOf(counter));
					}
					// SharedPreferencesから取得
					int actionId = App.getPreferenceInt(prefKey, 0);

					if (actionId > 0) {
						max = counter + 1;
						break;
					}
				}
			}

			int width = getNowWidth();
			// Before layout the width is 0, so the shorter side of the window is used.
			if (width == 0) {
				Point size = App.getWindowSize();
				width = (size.x < size.y) ? size.x : size.y;
			}
			// Shrinks when 2.05 times the outer radius exceeds the width. With 175, max 3 and
			// width 1080: 175 · 3.5 · 2.05 ≈ 1255.6 > 1080, so the stroke becomes (540 -
			// tapMargin) / 3.5, about 154.3 when tapMargin is 0.
			if ((STROKE_WIDTH * (max + 0.5f)) * 2.05f > width) {
				STROKE_WIDTH = ((width / 2) - tapMargin) / (max + 0.5f);
			}
		}
		// Highlighted slices are 7.5% wider than normal ones.
		STROKE_SELECT_WIDTH = STROKE_WIDTH * 1.075f;

		// Read after the auto-size branch, which checks the same preference directly; setLoc and
		// calctureDraw use this field.
		isSemiCircle = App.getPreferenceBoolean("conf_quickmenu_semicircle", false);
		backgroundPaint.setColor(theme.getQuickmenuBackground());
		backgroundPaint.setAntiAlias(true);
		// Keeps the background's RGB and forces alpha to 0xFF, so a translucent theme background
		// still gets an opaque highlight.
		selectBackgroundPaint.setColor(0xFF000000 | ((theme.getQuickmenuBackground() >> 16) & 0xFF) << 16 | ((theme.getQuickmenuBackground() >> 8) & 0xFF) << 8 | (theme.getQuickmenuBackground()) & 0xFF);
		selectBackgroundPaint.setAntiAlias(true);
		iconPaint.setColor(theme.getQuickmenuIcon());
		iconPaint.setAntiAlias(true);

		// Every call rebuilds all rings from preferences with fresh item lists.
		stepInfoList.clear(); // 初期化
		for (int counter = 0; counter < STEP; counter++) {
			// カテゴリの項目数を保存
			StepInfo stepInfo = new StepInfo();
			String prefCountKey;
			if (counter == 0) {
				prefCountKey = Util.concat("conf_quickmenu_", kind, "_count");
			} else {
				prefCountKey = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(counter), "_count");
			}
			int itemCounter = App.getPreferenceInt(prefCountKey, 8);

			// Holds the preference-order ids before any half-circle padding;
			// checkChangeBrowserState reads these.
			stepInfo.actionArray = new int[itemCounter];

			for (int i = 0; i < itemCounter; i++) {
				String key;
				// Keyを生成
				if (counter == 0) {
					key = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(i));
				} else {
					key = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(i), "_", String.valueOf(counter));
				}
				// SharedPreferencesから取得
				QuickmenuItemInfo item = new QuickmenuItemInfo();
				item.setActionId(App.getPreferenceInt(key, 0));
				stepInfo.actionArray[i] = item.getActionId();
				item.setActionName(ActionToolbarManager.getActionName(item.getActionId()));
				item.setKey(key);

				stepInfo.menuItemList.add(item);

				// A ring counts as enabled when any slot holds a positive id.
				if (item.getActionId() > 0) { // どれかに設定されていれば有効
					stepInfo.isEnable = true;
				}

			}

			// The scale is 1, 4/3 and 2 for rings 0, 1 and 2. With 175 and 8 items, ring 0 gives
			// 175 / (8 / 2.2) ≈ 48 px, which is then capped at 30 dp. This uses the unpadded
			// count.
			float step = counter == 0 ? 1 : ((counter + 1) * 2.0f / 3.0f);
			stepInfo.iconWidth = (int) (STROKE_WIDTH * step / ((float)(stepInfo.menuItemList.size()) / 2.2));
			if (stepInfo.iconWidth > UIUtil.convertDpPx(30)) {
				stepInfo.iconWidth = UIUtil.convertDpPx(30);
			}

			// ハーフサイズメニューの場合
			if(isSemiCircle) {
				// 左メニューの場合、右側にアイテム数分のNonアクションを足す
				int count = stepInfo.menuItemList.size();
				// Slices run clockwise from the top. A left menu appends padding, so real items
				// fill the right half starting at the top. A right menu puts padding first and
				// reverses the real items, so they fill the left half with original item 0 just
				// counter-clockwise of the top.
				if ("left".equalsIgnoreCase(kind)) {
					for(int i = 0; i < count; i++) {
						QuickmenuItemInfo item = new QuickmenuItemInfo();
						item.setActionId(-1);
						stepInfo.menuItemList.add(item);
					}
				}
				// 右メニューの場合、左側にアイテム数分のNonアクション+リストを反転させる
				else {
					ArrayList<QuickmenuItemInfo> buffList = new ArrayList<>();
					for(int i = 0; i < count; i++) {
						QuickmenuItemInfo item = new QuickmenuItemInfo();
						item.setActionId(-1);
						buffList.add(item);
					}
					for(int i = count - 1; 0 <= i; i--) {
						buffList.add(stepInfo.menuItemList.get(i));
					}
					stepInfo.menuItemList = buffList;
				}
			}

			// itemSize counts the padding, so each real item spans 360 / (2n) degrees in
			// half-circle mode.
			stepInfo.itemSize = stepInfo.menuItemList.size();
			stepInfoList.add(stepInfo);

		}

		// その他項目を追加
		otherMenuItem = new QuickmenuItemInfo();
		otherMenuItem.setActionId(20);
		otherMenuItem.setActionName(ActionToolbarManager.getActionName(otherMenuItem.getActionId()));

		// Labels take the theme's icon color on its menu background.
		if (labelTop != null) {
			labelTop.setTextColor(theme.getQuickmenuIcon());
			labelTop.setBackgroundColor(theme.getQuickmenuBackground());
		}
		if (labelBottom != null) {
			labelBottom.setTextColor(theme.getQuickmenuIcon());
			labelBottom.setBackgroundColor(theme.getQuickmenuBackground());
		}

		invalidater();
	}

	/**
	 * イベントハンドラ（タップイベント）
	 * @param x タップした位置のX座標値
	 * @param y タップした位置のY座標値
	 * @return boolean true:処理済み
	 */
	public boolean clickHandler(float x, float y) {
		// Unlike a gesture release, this tests rings without their isEnable flag and does not hide
		// the view.
		endTouch = new float[]{x, y};
		// タッチ開始点とタッチ終了点から、何度の位置をタッチしたのか算出;
		// アイテム数で割り算をして、タッチしているのがどのアイテムなのかを取得
		float dis = distance(centerX, centerY, endTouch[0], endTouch[1]);

		// ボタン取得
		for(StepInfo stepInfo : stepInfoList){
			// Strict bounds mean a point on a band edge or in the 2 px gap between rings matches
			// no ring and falls through to -1.
			if (stepInfo.startWidth < dis && dis < stepInfo.endWidth) {
				return handleEvent((int) angle(centerX, centerY, endTouch[0], endTouch[1], stepInfo.menuItemList.size()), stepInfo.menuItemList);
			}
		}
		return handleEvent(-1, null);
	}

	/**
	 * 座標原点からの選択位置の距離を返す.
	 * 
	 * @param centerX 原点X座標
	 * @param centerY 原点Y座標
	 * @param targetX 選択位置X座標
	 * @param targetY 選択位置Y座標
	 * @return float 距離
	 */
	public float distance(float centerX, float centerY, float targetX, float targetY) {
		// Euclidean distance, computed in double and narrowed to float.
		double sub1 = centerX - targetX;
		double sub2 = centerY - targetY;
		return (float) Math.sqrt((sub1 * sub1) + (sub2 * sub2));
	}

	/**
	 * ジャスチャーイベント処理.
	 * 
	 * @param event イベント
	 * @param consumed 処理済みフラグ
	 */
	public boolean gestureHandler(MotionEvent event, boolean consumed) {
		// 通常処理
		if (getVisibility() == View.INVISIBLE) {
			// While hidden, events pass through and keep the caller's consumed value.
			return consumed;
		}
		// A release re-arms setLoc for the next gesture and hides the menu before dispatching.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			isFirstMove = true;
			endTouch = new float[]{event.getX(), event.getY()};
			float dis = distance(centerX, centerY, endTouch[0], endTouch[1]);
			for(StepInfo stepInfo: stepInfoList){
				// Only enabled rings can be chosen on release; if none matches, handleEvent still
				// honors a strip touch.
				if (stepInfo.isEnable && stepInfo.startWidth < dis && dis < stepInfo.endWidth) {
					hide();
					return handleEvent((int) angle(centerX, centerY, endTouch[0], endTouch[1], stepInfo.menuItemList.size()), stepInfo.menuItemList);
				}
			}
			hide();
			return handleEvent(-1, null);
		}
		// イベントが[ACTION_MOVE]の場合、ナビメニュー表示処理
		else if (event.getAction() == MotionEvent.ACTION_MOVE ||
				(isSettingMode && event.getAction() == MotionEvent.ACTION_DOWN)) { // クイックメニュー設定時はタッチだけで反応する

			endTouch = new float[]{event.getX(), event.getY()};
			float dis = distance(centerX, centerY, endTouch[0], endTouch[1]);
			int select = -1;
			ArrayList<QuickmenuItemInfo> menuItemList = null;

			// 設定モード
			if (isSettingMode) {

				// 一番外側の階層の範囲から外れた場合は処理なし
				StepInfo bottomStepInfo = null;
				// Setting mode ignores touches beyond the outermost ring that has items, or inside
				// ring 0's inner edge, returning false without changing the highlight.
				for (int i = stepInfoList.size() -1; i >= 0; i--) {
					StepInfo stepInfo = stepInfoList.get(i);
					if (stepInfo.itemSize > 0) {
						bottomStepInfo = stepInfo;
						break;
					}
				}
				if (bottomStepInfo.endWidth < dis) {
					return false;
				}
				// 一番内側の階層の範囲から外れた場合も処理なし
				StepInfo topStepInfo = stepInfoList.get(0);
				if (topStepInfo.startWidth > dis) {
					return false;
				}

			}

			// The counter is incremented before the test, so at the break it equals the matched
			// ring's index.
			int step = -1;
			for (StepInfo stepInfo : stepInfoList) {
				step++;
				if (stepInfo.isEnable && 0 != stepInfo.itemSize && stepInfo.startWidth < dis && dis < stepInfo.endWidth) {
					select = (int) angle(centerX, centerY, endTouch[0], endTouch[1], stepInfo.menuItemList.size());
					menuItemList = stepInfo.menuItemList;
					break;
				}
			}
			if (-1 == select) { // 項目が選択されていない場合はステップも未選択にする
				step = -1;
			}

			// その他にタッチした場合はタップ有りの反応画像を表示
			isOnOtherIcon = false;
			if (isShowQuickmenuSettings && otherMenuItem != null) {
				if (isLabelTop) {
					isOnOtherIcon = (endTouch[1] >= getNowHeight() - OTHER_ICON_HEIGHT - (OTHER_ICON_HEIGHT / 4));
				} else {
					isOnOtherIcon = (endTouch[1] <= OTHER_ICON_HEIGHT + (OTHER_ICON_HEIGHT / 4));
				}
			}
			if (isOnOtherIcon) {
				select = -1;
				step = -1;
			}

			preEvent(select, menuItemList, step);
		}

		return consumed;
	}

	/**
	 * ビューを非表示にする.
	 */
	public void hide() {
		// Labels are GONE rather than invisible, so they take no layout space.
		this.setVisibility(View.INVISIBLE);
		// ラベルがあれば非表示
		if(labelTop != null) {
			labelTop.setVisibility(View.GONE);
		}
		if(labelBottom != null) {
			labelBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * ビューを更新する.
	 */
	public void invalidater() {
		this.invalidate();
	}

 	public boolean isEnable() {
 		// True as soon as any ring has a positive id, using the same key scheme as applySettings;
 		// the _use preference is not consulted here.
 		for (int counter = 0; counter < 3; counter++) {
 
 			// どれかに登録してあれば継続
 			String prefKey;
 			if (counter == 0) {
 				prefKey = Util.concat("conf_quickmenu_", kind, "_count");
 			} else {
 				prefKey = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(counter), "_count");
 			}
 			int itemCounter = App.getPreferenceInt(prefKey, 8);
 
 			for (int i = 0; i < itemCounter; i++) {
 				// Keyを生成
 				if (counter == 0) {
 					prefKey = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(i));
 				} else {
 					prefKey = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(i), "_", String.valueOf(counter));
 				}
 				// SharedPreferencesから取得
 				int actionId = App.getPreferenceInt(prefKey, 0);
 
 				if (actionId > 0) {
 					return true;
 				}
 			}
 		}

 		return false;
 	}

	/**
	 * クイックメニューの編集動作かどうかを取得.
	 * 
	 * @return boolean 編集動作かどうかフラグ true:編集動作
	 */
	public boolean isSettingMode() {
		return isSettingMode;
	}

	/**
	 * クイックメニューを使用するのかの確認.
	 * @return boolean クイックメニューを使用しているかのフラグ
	 */
	public boolean isUse() {
		// どれかに登録してあれば使用する
		boolean ret = false;

		// The per-kind _use preference defaults to true; past it, the check is the same scan as
		// isEnable, and otherwise the result is false.
		if (App.getPreferenceBoolean(Util.concat("conf_quickmenu_", kind, "_use"), true)) {
			for (int counter = 0; counter < 3; counter++) {

				// どれかに登録してあれば継続
				String prefKey;
				if (counter == 0) {
					prefKey = Util.concat("conf_quickmenu_", kind, "_count");
				} else {
					prefKey = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(counter), "_count");
				}
				int itemCounter = App.getPreferenceInt(prefKey, 8);

				for (int i = 0; i < itemCounter; i++) {
					// Keyを生成
					if (counter == 0) {
						prefKey = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(i));
					} else {
						prefKey = Util.concat("conf_quickmenu_", kind, "_", String.valueOf(i), "_", String.valueOf(counter));
					}
					// SharedPreferencesから取得
					int actionId = App.getPreferenceInt(prefKey, 0);

					if (actionId > 0) {
						return true;
					}
				}
			}			
		}

		return ret;
	}

	/**
	 * クイックメニューの状態が変更したことを通知する.
	 */
	public void notifyChangedBrowserState() {
		// Only sets the flag; the states are refreshed on the next show.
		isChangedBrowserState = true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.onDoDraw(canvas);
	}

	/**
	 * 選択インジケーターを無選択に戻す.
	 */
	public void resetSelect() {
		this.selected = -1;
		this.selectStep = -1;
		// Clearing lastE and lastS keeps the next move from being dropped as a repeat of the old
		// slice.
		lastE = -1;
		lastS = -1;
	}

	/**
	 * 移動用ラベルをセット(特にエラーチェックなし)
	 * @param labelBottom 挿入ラベル
	 */
	public void setLabelBottom(TextView labelBottom) {
		this.labelBottom = labelBottom;
	}

	/**
	 * 移動用ラベルをセット(特にエラーチェックなし)
	 * @param labelTop 挿入ラベル
	 */
	public void setLabelTop(TextView labelTop) {
		this.labelTop = labelTop;
	}

	/**
	 * クイックメニュー選択リスナーをセットします。
	 * 
	 * @param listener クイックメニュー選択リスナー
	 */
	public void setListener(OnQuickmenuItemSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * クイックメニュー表示位置を設定します.
	 * 
	 * @param x クイックメニュー表示X座標値
	 * @param y クイックメニュー表示Y座標値
	 */
	public void setLoc(float x, float y) {
		// Positions only on the first call per gesture; gestureHandler re-arms it on ACTION_UP.
		if (!isFirstMove) {
			return;
		}
		if (!isSemiCircle) {

			float px = x;
			float py = y;

			int maxStep = 0;

			// maxStep counts rings up to the outermost enabled one.
			for (int i = stepInfoList.size() - 1; i >= 0; i--) {
				if (stepInfoList.get(i).isEnable) {
					maxStep = i + 1;
					break;
				}
			}

			// The clamp radius is STROKE/2 plus one stroke per ring up to maxStep with auto size,
			// otherwise a fixed 1.5 strokes. At 175 with maxStep 2 that is 87.5 + 350 = 437.5.
			float mainWidth = STROKE_WIDTH / 2;
			if (isAutoSize) {

				for (int counter = 0; counter < maxStep; counter++) {

					mainWidth += STROKE_WIDTH;

				}
			} else {
				mainWidth += STROKE_WIDTH;
			}

			isLabelTop = true;
			// The measured label height is 0 until the label has been measured.
			int lvMargin = labelTop != null ? labelTop.getMeasuredHeight() : 0;
			int otherOffset = 0;

			// Leaves room for the strip on the edge away from the label.
			if (isShowQuickmenuSettings && otherMenuItem != null) {
				otherOffset = OTHER_ICON_HEIGHT + (OTHER_ICON_HEIGHT / 4);
			}

			// 横
			if (px < mainWidth + tapMargin) {
				px = mainWidth + tapMargin;
			} else if (px > getNowWidth() - mainWidth - tapMargin) {
				px = getNowWidth() - mainWidth - tapMargin;
			}
			// 縦
			if (py < lvMargin + mainWidth) {
				py = mainWidth;
				isLabelTop = false;
			} else if (py > getNowHeight() - mainWidth) {
				py = getNowHeight() - mainWidth;
			}

			// Pushes the center away from the strip's edge. With height 1920, radius 437.5 and a
			// 30 px strip, a top label caps the center y at 1452.5.
			if (isLabelTop) {
				if (py > getNowHeight() - mainWidth - otherOffset) {
					py = getNowHeight() - mainWidth - otherOffset;
				}
			} else {
				if (py < mainWidth + otherOffset) {
					py = mainWidth + otherOffset;
				}
			}

			centerX = px;
			centerY = py;
		} else {
			// A half circle is not clamped; in setting mode a left menu shifts right by locDiff
			// and other kinds shift left by it.
			centerX = x + ("left".equals(kind) ? isSettingMode ? locDiff : 0 : -(isSettingMode ? locDiff : 0));
			centerY = y;
		}

		isFirstMove = false;
	}

	/**
	 * クイックメニュー設定時の項目選択リスナーをセットします.
	 * 
	 * @param settingListener クイックメニュー設定時の項目選択リスナー
	 */
	public void setSettingListener(OnSettingsQuickmenuItemSelectListener settingListener) {
		this.settingListener = settingListener;
	}

	/**
	 * クイックメニューの編集動作かどうかを設定.
	 * @param isSetting 編集動作フラグ trueで編集動作
	 */
	public void setSettingMode(boolean isSetting) {
		// isShowQuickmenuSettings follows this flag only after the next applySettings; the other
		// checks read it directly.
		this.isSettingMode = isSetting;
	}
	
	public void setStrokeWidth(float strokeWidth) {
		// Holds only until the next applySettings rereads the preference, and the paths follow
		// only after the next calctureDraw.
		STROKE_WIDTH = strokeWidth;
		STROKE_SELECT_WIDTH = strokeWidth * 1.075f;
	}

	/**
	 * クイックメニュービューを表示.
	 * 
	 * @param x クイックメニューX座標
	 * @param y クイックメニューY座標
	 */
	public void show(float x, float y) {
		// Order matters: states are refreshed, the raw point is stored, setLoc may clamp it (only
		// on the first move), and calctureDraw then builds paths around that center. With no
		// applySettings call beforehand, the ring list is empty and nothing is drawn.
		checkChangeBrowserState();
		// 本処理表示
		this.centerX = x;
		this.centerY = y;
		this.setLoc(x, y);
		this.calctureDraw();
		this.setVisibility(View.VISIBLE);
		this.invalidater();
	}

	// 設定ステップ情報管理クラス
	public class StepInfo {
		/**
		 * menuItemList includes half-circle padding slots; actionArray does not.
		 */
		public ArrayList<QuickmenuItemInfo> menuItemList = new ArrayList<>();
		public int[] actionArray = null;
		public int iconWidth = 0;

		/** カテゴリー項目数 */
		public float itemSize = 0;
		/** 始点の距離 */
		public float startWidth = 0; 
		/** 終点の距離 */
		public float endWidth = 0; 

		/**
		 * iconRect1 holds the bitmap source squares and iconRect2 the on-screen icon areas, both
		 * indexed like menuItemList.
		 */
		public Rect[] iconRect1 = null;
		public Rect[] iconRect2 = null;

		/** 描画Path */
		public Path[] itemPaths = null;
		/**
		 * The highlighted variant of each slice, bulged outward when not in half-circle or setting
		 * mode.
		 */
		public Path[] itemSelectPaths = null;
		/**
		 * True when any slot in the ring has a positive action id; disabled rings are neither
		 * drawn nor selectable outside setting mode.
		 */
		public boolean isEnable = false;
	}
}
