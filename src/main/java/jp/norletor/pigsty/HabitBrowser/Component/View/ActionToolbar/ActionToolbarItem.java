/*
 * Builds one action toolbar button from a layout, adds it to the parent view, and maps its touch
 * gestures to action IDs held in info. A tap, a long tap, or a release after a swipe in one of
 * four directions passes the matching ID to MainController.executeActionId. While a drag is under
 * way, onStateChange hides the normal panel (tap icon, long-tap icon, tab count text) and shows
 * the swipe panel with the icon of the action a release would run, plus an optional name label.
 * applySettings stores the theme that background highlighting and icon fetching read, then calls
 * notifyChangeBrowserState to refresh icons. Each icon comes from the ActionToolbarManager cache
 * when present and is otherwise loaded asynchronously, after any pending load for that view is
 * cancelled.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.ActionToolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Listener.TouchGestureListener;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Model.ActionToolbarInfo;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager.IconColor;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * アクションツールバーの各項目
 *
 */
public class ActionToolbarItem {
	/**
	 * Set only by applySettings and stays null until then. The pressed-background highlight and
	 * every icon lookup read it.
	 */
	ThemeInfo theme = null;

	// Views
	public ViewGroup view = null;
	public ActionToolbarInfo info = null;

	// Normal
	ViewGroup normalPanel = null;
	ImageView normalTapImageView = null;
	ImageView normalLongTapImageView = null;
	TextView normalTextView = null;

	// Swipe
	ViewGroup swipePanel = null;
	ImageView swipeTapImageView = null;
	/**
	 * Action ID whose icon the swipe panel shows, with 0 meaning none. updateSwipeActionImage
	 * compares against it to skip reloading the same icon, and onStateChange shows the label only
	 * when it is above 0.
	 */
	int nowSwipeId = 0;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param parentView 親となるView
	 * @param info アクションツールバー項目
	 */
	public ActionToolbarItem(Context context, ViewGroup parentView, ActionToolbarInfo info) {
		super();

		// Init
		this.info = info;
		init(context, parentView);
	}

	/**
	 * 本クラスの初期化を行います。
	 * @param context コンテキスト
	 * @param parentView 親となるView
	 */
	private void init(Context context, ViewGroup parentView) {
		// The layout is inflated with attach set to false, then added to parentView separately
		// through UIUtil.addView.
		view =
				(ViewGroup) App.inflate(
						context,
						R.layout.component_actiontoolbar_layout_item,
						parentView,
						false);
		UIUtil.addView(parentView, view);
		normalPanel = (ViewGroup) view.findViewById(R.id.ActionToolbarLayoutItemNomalPanel);
		normalTapImageView = (ImageView) view.findViewById(R.id.ActionToolbarLayoutItemNormalTapImageView);
		normalLongTapImageView = (ImageView) view.findViewById(R.id.ActionToolbarLayoutItemNormalLongTapImageView);
		normalTextView = (TextView) view.findViewById(R.id.ActionToolbarLayoutItemNormalTextView);
		swipePanel = (ViewGroup) view.findViewById(R.id.ActionToolbarLayoutItemSwipePanel);
		swipeTapImageView = (ImageView) view.findViewById(R.id.ActionToolbarLayoutItemSwipeTapImageView);
		// Tap, long tap and the two swipe callbacks run actions. onStateChange and
		// onBackgroundStateChange give feedback during the gesture, and onEventEnd clears the
		// label when the gesture ends.
		view.setOnTouchListener(new TouchGestureListener(context) {

			@Override
			public void onEventEnd() {
				// Any exception raised while reaching the quick menu view is logged, so it does
				// not escape the touch handler.
				try {
					// ラベル非表示
					MainController.getInstance().getUiManager().getQuickmenuView().hideLabel();
				} catch (Exception e) {
					Util.LogError(e);
				}
			}

			@Override
			public void onStateChange(int stateIndex, boolean leftTop) {
				int actionId = 0;
				ActionToolbarView actionToolbarView = MainController.getInstance().getUiManager().getActionToolbarView();
				// When the toolbar has isStartScroll set, touching this item clears it and sets
				// isStartScrollTemp instead. onBackgroundStateChange makes the same swap.
				if (actionToolbarView.isStartScroll) {
					actionToolbarView.isStartScroll = false;
					actionToolbarView.isStartScrollTemp = true;
				}
				// 状態毎の表示・非表示を行う
				switch (stateIndex) {
				// 通常表示
				case 0:
					// State 0 returns to the normal panel and drops any label shown during the
					// drag.
					notifyNormal();

					// ラベル非表示
					MainController.getInstance().getUiManager().getQuickmenuView().hideLabel();
					break;

				// 左右方向
				case 2:
					// 動作ID取得
					if (leftTop) {
						// For a horizontal drag, leftTop true selects the left action and false
						// the right one. For example, dragging leftward reads getSwipeLeft.
						actionId = info.getSwipeLeft();
					}
					else {
						actionId = info.getSwipeRight();
					}
					// アクションイメージの更新
					updateSwipeActionImage(actionId);

					// ラベル表示(※コンフィグ確認)
					if (nowSwipeId > 0 && MainController.getInstance().getConfigrationStatus().isShowMenuNameActionToolbar) {
						// ツールバーの表示位置に応じてラベル位置を切り替える
						if (MainController.getInstance().getConfigrationStatus().isActionToolbarShowTop) {
							// The label goes on the side opposite the toolbar: below it when the
							// toolbar is at the top, above it otherwise.
							MainController.getInstance().getUiManager().getQuickmenuView().showLabelBottom(ActionToolbarManager.getActionName(nowSwipeId));
						}
						else {
							MainController.getInstance().getUiManager().getQuickmenuView().showLabelTop(ActionToolbarManager.getActionName(nowSwipeId));
						}
					}

					// The swipe panel is shown even when the direction has no action. In that case
					// nowSwipeId is 0 and the swipe icon has been blanked.
					notifySwipe();
					break;

				// 上下方向
				case 1:
					// 動作ID取得
					if (leftTop) {
						// For a vertical drag, leftTop true selects the top action. This mapping
						// matches onVerticalSwipe, so the icon shown during the drag belongs to
						// the action that runs on release.
						actionId = info.getSwipeTop();
					}
					else {
						actionId = info.getSwipeBottom();
					}
					// アクションイメージの更新
					updateSwipeActionImage(actionId);

					// ラベル表示(※コンフィグ確認)
					if (nowSwipeId > 0 && MainController.getInstance().getConfigrationStatus().isShowMenuNameActionToolbar) {
						if (MainController.getInstance().getConfigrationStatus().isActionToolbarShowTop) {
							MainController.getInstance().getUiManager().getQuickmenuView().showLabelBottom(ActionToolbarManager.getActionName(nowSwipeId));
						}
						else {
							MainController.getInstance().getUiManager().getQuickmenuView().showLabelTop(ActionToolbarManager.getActionName(nowSwipeId));
						}
					}

					notifySwipe();
					break;
				}
			}

			@Override
			public void onSingleTap() {
				// Runs the tap action and passes this item's view along with the ID.
				MainController.getInstance().executeActionId(info.getTap(), view);
			}

			@Override
			public void onLongTap() {
				// 振動（オプション）
				if (App.getPreferenceBoolean("conf_toolbar_longpress_vibration", false)) {
					MainController.getInstance().getActivity().vibrate(60);
				}
				MainController.getInstance().executeActionId(info.getLongTap(), view);
			}

			@Override
			public void onVerticalSwipe(boolean leftTop) {
				int actionId = 0;

				// 動作ID取得
				if (leftTop) {
					actionId = info.getSwipeTop();
				}
				else {
					actionId = info.getSwipeBottom();
				}
				// Runs on release of a vertical swipe and uses the same top/bottom mapping as
				// state 1 in onStateChange.
				MainController.getInstance().executeActionId(actionId, view);
			}

			@Override
			public void onHorizontalSwipe(boolean leftTop) {
				int actionId = 0;

				// 動作ID取得
				if (leftTop) {
					actionId = info.getSwipeLeft();
				}
				else {
					actionId = info.getSwipeRight();
				}
				// Runs on release of a horizontal swipe and uses the same left/right mapping as
				// state 2 in onStateChange.
				MainController.getInstance().executeActionId(actionId, view);
			}

			@Override
			public void onBackgroundStateChange(boolean pushOn) {
				// タッチ時の背景色変更(スワイプ状態でも変更)
				ActionToolbarView actionToolbarView = MainController.getInstance().getUiManager().getActionToolbarView();
				if (actionToolbarView.isStartScroll) {
					actionToolbarView.isStartScroll = false;
					actionToolbarView.isStartScrollTemp = true;
				}

				if (pushOn) {
					// While pressed, including during a swipe, the background takes the theme
					// highlight color, which needs theme to have been set by applySettings.
					ActionToolbarItem.this.view.setBackgroundColor(ActionToolbarItem.this.theme.getActionbarHighlight());
				}
				else {
					ActionToolbarItem.this.view.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		});
	}

	/**
	 * 通常表示に切り替えます。（スワイプ時にならない場合の通知
	 */
	private void notifyNormal() {
		// 表示切替
		swipePanel.setVisibility(View.GONE);
		normalPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * スワイプ表示に切り替えます。（スワイプを行った場合の通知
	 */
	private void notifySwipe() {
		// 表示切替
		normalPanel.setVisibility(View.GONE);
		swipePanel.setVisibility(View.VISIBLE);
	}

	/**
	 * スワイプ中に表示するアクション用のアイコンの更新を行います。
	 * @param actionId アクションID
	 */
	private void updateSwipeActionImage(int actionId) {
		// 同じ項目（何も設定しない（アクションID：0）の場合も同じ）場合は何もしない
		if (actionId == nowSwipeId) return;

		// アクションIDの更新
		nowSwipeId = actionId;

		// アクションID = 0の場合は空白にして終り
		if (nowSwipeId == 0) {
			// Reached only when the ID has changed, because equal IDs (including repeated 0s)
			// return above. Switching to 0 blanks the icon without starting or cancelling any
			// load.
			swipeTapImageView.setImageBitmap(null);
			return;
		}

		// リサイクル対応
		AsyncImageViewLoader.cancelTask(swipeTapImageView);

		// 状態のキャッシュがある場合は再利用を行う
		final int status = MainController.getInstance().getActionToolbarManager().getStatus(7, nowSwipeId);
		Bitmap image = MainController.getInstance().getActionToolbarManager().getIconCache(nowSwipeId, status, IconColor.Actionbar, theme);
		// On a cache hit the bitmap is set immediately. On a miss, a load task is posted through
		// the App handler for this image view.
		if (image == null) {
			// 非同期で画像読込
			AsyncImageViewLoader.loadImage(App.getHandler(), swipeTapImageView, new IImageLoadTask() {
				// cancel() sets the flag that isCancel() reports. loadImage reads nowSwipeId and
				// theme when it runs, not the values at the time it was scheduled.
				private boolean cancel = false;
				@Override
				public void cancel() {cancel = true;}
				@Override
				public boolean isCancel() {return cancel;}
				@Override
				public Bitmap loadImage() {
					return MainController.getInstance().getActionToolbarManager().getIcon(nowSwipeId, status, IconColor.Actionbar, theme);
				}
			});
		}
		else {
			// 読込済み画像を使うので同期読み込み
			swipeTapImageView.setImageBitmap(image);
		}
	}

	/**
	 * テーマや画面状態（QRコード有り無しなど）に応じて画面更新を行う通知を行います。
	 * @param theme テーマ状態
	 * @param iconSize アイコンサイズ
	 * @param longPressIconSize 小さい方のアイコンサイズ
	 * @param textMargin テキストマージン
	 * @param textSize テキストサイズ
	 */
	public void applySettings(ThemeInfo theme, int iconSize, int longPressIconSize, double textMargin, float textSize) {
		// テーマを保持
		this.theme = theme;

		// 長押しアイコン表示
		if (MainController.getInstance().getConfigrationStatus().isActionToolbarShowLongPressIcon) {
			// Whether the long-tap icon is shown comes from configuration on every applySettings
			// call.
			normalLongTapImageView.setVisibility(View.VISIBLE);
		}
		else {
			normalLongTapImageView.setVisibility(View.GONE);
		}

		// アイコンサイズ
		FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) normalTapImageView.getLayoutParams();
		// The tap icon and the swipe icon both use iconSize, while the long-tap icon uses
		// longPressIconSize.
		params1.width = iconSize;
		params1.height = iconSize;
		normalTapImageView.setLayoutParams(params1);
		FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) normalLongTapImageView.getLayoutParams();
		params2.width = longPressIconSize;
		params2.height = longPressIconSize;
		normalLongTapImageView.setLayoutParams(params2);
		// テキスト
		normalTextView.setTextSize(textSize);
		FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) normalTextView.getLayoutParams();
		// textMargin is truncated to int and applied only as the left and top margins. For
		// example, 4.7 becomes 4.
		params3.setMargins((int) textMargin, (int) textMargin, 0, 0);
		normalTextView.setLayoutParams(params3);
		normalTextView.setTextColor(theme.getActionbarText());

		// スワイプアイコン表示
		FrameLayout.LayoutParams params4 = (FrameLayout.LayoutParams) swipeTapImageView.getLayoutParams();
		params4.width = iconSize;
		params4.height = iconSize;
		swipeTapImageView.setLayoutParams(params4);

		// タブ数表示
		if (info.getTap() == 10) {
			// Only an item whose tap action ID is 10 shows the count text, which
			// notifyTabListSizeChange fills in.
			normalTextView.setVisibility(View.VISIBLE);
		}
		else {
			normalTextView.setVisibility(View.GONE);
		}

		// ブラウザ状態を通知する
		notifyChangeBrowserState();
	}

	/**
	 * ブラウザ状態の変更を通知します。
	 */
	public void notifyChangeBrowserState() {

		// アイコン
		// 変更があった場合のみ更新
		// タップ
		if (info.getTap() == 0) {
			// The first argument to isChangeStatus and getStatus is 0 for the tap slot, 1 for the
			// long-tap slot and 7 for the swipe slot.
			normalTapImageView.setImageBitmap(null);
		}
		else {
			// The icon is reloaded only when the manager reports a status change for this action,
			// or when the view has no drawable yet, so an empty view is filled even if the status
			// is unchanged.
			if (MainController.getInstance().getActionToolbarManager().isChangeStatus(0, info.getTap()) || normalTapImageView.getDrawable() == null) {
				// リサイクル対応
				AsyncImageViewLoader.cancelTask(normalTapImageView);

				// 状態のキャッシュがある場合は再利用を行う
				final int status = MainController.getInstance().getActionToolbarManager().getStatus(0, info.getTap());
				Bitmap image = MainController.getInstance().getActionToolbarManager().getIconCache(info.getTap(), status, IconColor.Actionbar, theme);
				if (image == null) {
					// 非同期で画像読込
					AsyncImageViewLoader.loadImage(App.getHandler(), normalTapImageView, new IImageLoadTask() {
						private boolean cancel = false;
						@Override
						public void cancel() {cancel = true;}
						@Override
						public boolean isCancel() {return cancel;}
						@Override
						public Bitmap loadImage() {
							// Reads info.getTap() and theme at load time, using the status
							// captured above.
							return MainController.getInstance().getActionToolbarManager().getIcon(info.getTap(), status, IconColor.Actionbar, theme);
						}
					});
				}
				else {
					// 読込済み画像を使うので同期読み込み
					normalTapImageView.setImageBitmap(image);
				}
			}
		}
		// 長押し
		if (info.getLongTap() == 0) {
			normalLongTapImageView.setImageBitmap(null);
		}
		else {
			// Same refresh rule as for the tap icon, applied to the long-tap slot.
			if (MainController.getInstance().getActionToolbarManager().isChangeStatus(1, info.getLongTap()) || normalLongTapImageView.getDrawable() == null) {
				// リサイクル対応
				AsyncImageViewLoader.cancelTask(normalLongTapImageView);

				// 状態のキャッシュがある場合は再利用を行う
				final int status = MainController.getInstance().getActionToolbarManager().getStatus(1, info.getLongTap());
				Bitmap image = MainController.getInstance().getActionToolbarManager().getIconCache(info.getLongTap(), status, IconColor.Actionbar, theme);
				if (image == null) {
					// 非同期で画像読込
					AsyncImageViewLoader.loadImage(App.getHandler(), normalLongTapImageView, new IImageLoadTask() {
						private boolean cancel = false;
						@Override
						public void cancel() {cancel = true;}
						@Override
						public boolean isCancel() {return cancel;}
						@Override
						public Bitmap loadImage() {
							return MainController.getInstance().getActionToolbarManager().getIcon(info.getLongTap(), status, IconColor.Actionbar, theme);
						}
					});
				}
				else {
					// 読込済み画像を使うので同期読み込み
					normalLongTapImageView.setImageBitmap(image);
				}
			}
		}
		// スワイプ
		// 状態のキャッシュがある場合は再利用を行う
		if (nowSwipeId == 0) {
			// The swipe icon is refreshed only for the ID last chosen during a drag, and 0 blanks
			// it.
			swipeTapImageView.setImageBitmap(null);
		}
		else {
			if (MainController.getInstance().getActionToolbarManager().isChangeStatus(7, nowSwipeId) || swipeTapImageView.getDrawable() == null) {
				// リサイクル対応
				AsyncImageViewLoader.cancelTask(swipeTapImageView);

				// Uses the same swipe-slot status lookup as updateSwipeActionImage, so both paths
				// ask for the same icon.
				final int status = MainController.getInstance().getActionToolbarManager().getStatus(7, nowSwipeId);
				Bitmap image = MainController.getInstance().getActionToolbarManager().getIconCache(nowSwipeId, status, IconColor.Actionbar, theme);
				if (image == null) {
					// 非同期で画像読込
					AsyncImageViewLoader.loadImage(App.getHandler(), swipeTapImageView, new IImageLoadTask() {
						private boolean cancel = false;
						@Override
						public void cancel() {cancel = true;}
						@Override
						public boolean isCancel() {return cancel;}
						@Override
						public Bitmap loadImage() {
							return MainController.getInstance().getActionToolbarManager().getIcon(nowSwipeId, status, IconColor.Actionbar, theme);
						}
					});
				}
				else {
					// 読込済み画像を使うので同期読み込み
					swipeTapImageView.setImageBitmap(image);
				}
			}
		}
	}

	/**
	 * タブリストの稼働状態変更を通知します。
	 * @param tabListSize タブ数
	 */
	public void notifyTabListSizeChange(int tabListSize) {
		// Calls are ignored unless this item's tap action is 10. The text is always set but shown
		// only above 1: one tab sets "1" and hides it, three tabs set "3" and show it.
		if (info.getTap() == 10) {
			normalTextView.setText(String.valueOf(tabListSize));
			if (tabListSize > 1) {
				// タブが2つ以上ある場合のみタブ数を表示する
				normalTextView.setVisibility(View.VISIBLE);
			}
			else {
				normalTextView.setVisibility(View.GONE);
			}
		}
	}
}
