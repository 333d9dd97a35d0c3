/*
 * Shows the open tabs as a horizontally scrolling strip with a new-tab button, and keeps that
 * strip in step with the browser through the notify callbacks. init inflates the layout and finds
 * the child views, so it must run before applySettings or any notify call, since until then every
 * view field is null. applySettings compares preferences and the theme against cached fields and
 * only redoes sizing, colouring, listener wiring or visibility where a value differs.
 * notifyAddTab, notifyMoveTab and notifyRemoveTab keep tabList and the children of
 * tabItemHolderView in the same order by index, and notifySelectTab highlights the chosen tab and
 * may scroll it into view from a background wait. The gesture listeners and notifyBackKey share
 * the isStartScroll and isStartScrollTemp flags.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.TabToolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Listener.TouchGestureListener;
import jp.norletor.pigsty.HabitBrowser.Component.View.IAddressView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IBackKeyView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IHabitView;
import jp.norletor.pigsty.HabitBrowser.Component.View.ITabView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.ScreenState;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.TabState;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.ConfigrationStatus;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.SpecialViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * The four interfaces let the controller push address, tab, back-key and screen-state changes into
 * this view; apart from TabClient references kept in tabList, it holds no tab data of its own.
 */
public class TabToolbarView extends FrameLayout implements IHabitView,
		ITabView, IBackKeyView, IAddressView {

	/**
	 * Pairs one TabClient with the views inflated for it; notifyAddTab fills every field, so the
	 * other methods read these fields without null checks.
	 */
	private static class TabToolbarItem {
		public TabClient tab = null;

		public View view = null;
		public ImageView thumbnailView = null;
		public ImageView faviconView = null;
		public TextView titleView = null;
		public ImageView deleteView = null;
		public ViewGroup statusIconPanel = null;
		public ImageView protectView = null;
		public ImageView lockView = null;
		public ImageView shiftLockView = null;
	}

	// ////////////////////////////////////////////////////////////////
	//
	// field
	//
	// ////////////////////////////////////////////////////////////////

	// state
	public boolean isStartScroll = false;
	/**
	 * Public flags that notifyBackKey tests; the gesture callbacks below move a set isStartScroll
	 * into isStartScrollTemp, so a back press still sees that a scroll had started after a new
	 * touch begins.
	 */
	public boolean isStartScrollTemp = false;
	/**
	 * Mirrors the last decision of applyVisibility; notifyChangeTabStatus only loads thumbnails
	 * and favicons while it is true, and notifyAddTab picks how it inserts a view from it.
	 */
	public boolean isVisible = false;

	// settings
	private ThemeInfo selectTheme = ThemeManager.getSelectThemeInfo();

	/**
	 * Cached values of the last applied settings; applySettings and isChangeTabSettings compare
	 * fresh preference and theme values against them and only touch views when one differs.
	 */
	boolean deployed = false;
	int tabaddLocation = -1;
	int toolbarHeight = 0;
	int tabaddColor = 0;
	int backgroundColor = 0;
	int verticalLocation = -1;
	int tabSelectBackgroundColor = 0;
	int tabSelectForegroundColor = 0;
	int tabForegroundColor = 0;
	int tabWidth = 0;
	int tabThumbnailHeight = 0;
	/**
	 * -1 never equals the 0 or 1 that isChangeTabSettings computes for these flags, so the first
	 * call always reports a change and styles every item.
	 */
	int tabThumbnailVisible = -1;
	int tabFaviconVisible = -1;
	int showDeleteButton = -1;
	/**
	 * Rebuilt only when isChangeTabSettings reports a change, tinted with the cached normal and
	 * selected text colours; applySettingsToTab and notifySelectTab put them on each item's delete
	 * icon.
	 */
	Bitmap tabDeleteImage = null;
	Bitmap tabSelectDeleteImage = null;

	// data
	ArrayList<TabToolbarItem> tabList = new ArrayList<TabToolbarItem>();

	// view
	ViewGroup rootView = null;
	/**
	 * Found by init through findViewById; null until init runs and set back to null by destroy.
	 */
	ViewGroup tabItemHolderView = null;
	HorizontalScrollView tabScrollView = null;
	ViewGroup tabAddButtonPanel = null;
	ImageView tabAddButtonBigImage = null;
	ImageView tabAddButtonSmallImage = null;
	ImageView tabDeleteButton = null;

	// event
	long scrollId = 0L;

	// ////////////////////////////////////////////////////////////////
	//
	// initialize
	//
	// ////////////////////////////////////////////////////////////////

	/**
	 * コンストラクタ
	 */
	public TabToolbarView(Context context) {
		// Only builds the bare FrameLayout; init has to be called before anything else because no
		// child views exist yet.
		super(context);
	}

	/**
	 * Resetting scrollId to 0 makes any scroll wait started by notifySelectTab stop on its next
	 * check, since its stamp is a nonzero time. The view fields are nulled, so init must run again
	 * before any notify call.
	 */
	public void destroy() {
		scrollId = 0L;
		rootView = null;
		tabItemHolderView = null;
		tabScrollView = null;
		tabAddButtonPanel = null;
		tabAddButtonBigImage = null;
		tabAddButtonSmallImage = null;
		for (TabToolbarItem item : tabList) {
			// Clears the thumbnail before the item is dropped so its ImageView no longer
			// references the captured bitmap.
			item.thumbnailView.setImageBitmap(null);
			item.thumbnailView.setImageDrawable(null);
		}
		tabList.clear();
	}

	public void init() {
		// Inflated without attaching and then added as a child, so the findViewById calls below
		// search the toolbar layout through this view.
		rootView = (ViewGroup) App.inflate(getContext(),
				R.layout.component_tabtoolbar_layout, this, false);
		UIUtil.addView(this, rootView);
		tabItemHolderView = (ViewGroup) findViewById(R.id.TabtoolbarRayoutItemHolder);
		tabScrollView = (HorizontalScrollView) findViewById(R.id.TabtoolbarRayoutScrollView);
		tabAddButtonPanel = (ViewGroup) findViewById(R.id.TabtoolbarRayoutAddButtonPanel);
		tabAddButtonBigImage = (ImageView) findViewById(R.id.TabtoolbarRayoutAddButtonBigImage);
		tabAddButtonSmallImage = (ImageView) findViewById(R.id.TabtoolbarRayoutAddButtonSmallImage);
		tabDeleteButton = (ImageView) findViewById(R.id.TabtoolbarRayoutItemDeleteImage);
	}

	/**
	 * Last known speed-dial state of the current tab; notifyChangeAddress compares against it so
	 * visibility is recomputed only when the current tab enters or leaves the speed-dial view. The
	 * url argument is not read.
	 */
	private boolean isSpeeddial = false;

	public void notifyChangeAddress(String url) {
		boolean speed = SpecialViewManager.isSpeeddialView(MainController
				.getInstance().getTabManager().getNowTab());
		if (speed != isSpeeddial) {
			isSpeeddial = speed;
			ScreenState state = MainController.getInstance().getScreenState();
			applyVisibility(state);
		}
	}

	/**
	 * Empty: a search engine change leaves the toolbar unchanged.
	 */
	public void notifyChangeSearchEngine() {
	}

	// ////////////////////////////////////////////////////////////////
	//
	// setting
	//
	// ////////////////////////////////////////////////////////////////

	public void applySettings(ScreenState state, ThemeInfo theme,
			boolean isInit) {
		// Stored first because the gesture listeners, applySettingsToTab calls and later notify
		// calls all read selectTheme.
		selectTheme = theme;

		// タブ追加ボタンの場所切り替え
		int tempTabaddLocation = App.getPreferenceInt(
				"conf_ui_tabadd_location_tabtoolbar", 0);
		// Location 0 appends the panel after the other children and 1 inserts it at index 0; any
		// other value leaves it removed from rootView. The listener is attached only on this
		// change, so it is set on the first call and replaced when the location changes.
		if (tempTabaddLocation != tabaddLocation) {
			tabaddLocation = tempTabaddLocation;
			rootView.removeView(tabAddButtonPanel);
			switch (tabaddLocation) {
			case 0:
				UIUtil.addView(rootView, tabAddButtonPanel,
						rootView.getChildCount());
				break;
			case 1:
				UIUtil.addView(rootView, tabAddButtonPanel, 0);
				break;
			}
			tabAddButtonPanel.setOnTouchListener(new TouchGestureListener(
					MainController.getInstance().getContext()) {
				@Override
				public void onHorizontalSwipe(boolean isRightToLeft) {
					// Swipe directions map to separate action-id preferences that default to 0;
					// the panel itself is passed as the anchor view.
					int actionId = 0;
					if (isRightToLeft) {
						actionId = App.getPreferenceInt(
								"conf_operation_tabtoolbar_newtabbutton_hswipe_left",
								0);
					} else {
						actionId = App.getPreferenceInt(
								"conf_operation_tabtoolbar_newtabbutton_hswipe_right",
								0);
					}
					MainController.getInstance().executeActionId(actionId,
							tabAddButtonPanel);
				}

				@Override
				public void onVerticalSwipe(boolean isTop) {
					int actionId = 0;
					if (isTop) {
						actionId = App.getPreferenceInt(
								"conf_operation_tabtoolbar_newtabbutton_vswipe_top",
								0);
					} else {
						actionId = App.getPreferenceInt(
								"conf_operation_tabtoolbar_newtabbutton_vswipe_bottom",
								0);
					}
					MainController.getInstance().executeActionId(actionId,
							tabAddButtonPanel);
				}

				@Override
				public void onLongTap() {
					// Reads the same long-press preference that applySettings and
					// notifyChangedBrowserState use for the small icon, so that icon shows the
					// action a long press runs.
					MainController
							.getInstance()
							.executeActionId(
									App.getPreferenceInt(
											"conf_operation_tabtoolbar_newtabbutton_longpress",
											31),
									tabAddButtonPanel);
				}

				@Override
				public void onSingleTap() {
					// A single tap always runs the fixed action id 6, whatever the preferences
					// say.
					MainController.getInstance().executeActionId(
							6, tabAddButtonPanel);
				}

				@Override
				public void onBackgroundStateChange(boolean isDown) {
					// A touch moves a pending isStartScroll into isStartScrollTemp so
					// notifyBackKey still sees it; the pressed state tints the panel with the
					// theme's select background and release restores the normal background.
					if (TabToolbarView.this.isStartScroll) {
						TabToolbarView.this.isStartScroll = false;
						TabToolbarView.this.isStartScrollTemp = true;
					}
					if (isDown) {
						tabAddButtonPanel
								.setBackgroundColor(TabToolbarView.this.selectTheme
										.getTabtoolbarSelectBackground());
					} else {
						tabAddButtonPanel.setBackgroundColor(TabToolbarView.this.selectTheme
								.getTabtoolbarBackground());
					}
				}

				@Override
				public void onStateChange(int state, boolean isReverse) {
					if (TabToolbarView.this.isStartScroll) {
						TabToolbarView.this.isStartScroll = false;
						TabToolbarView.this.isStartScrollTemp = true;
					}
					// State 0 hides the quick-menu label; states 2 and 1 look up the action the
					// swipe would run and, when it is nonzero and action names are enabled, show
					// its name at the bottom if conf_general_tab_location is 0 and at the top
					// otherwise.
					int actionId;
					switch (state) {
					case 0:
						MainController.getInstance().getUiManager()
								.getQuickmenuView().hideLabel();
						break;
					// horizontal swipe
					case 2:
						if (isReverse) {
							actionId = App.getPreferenceInt(
									"conf_operation_tabtoolbar_newtabbutton_hswipe_left",
									0);
						} else {
							actionId = App.getPreferenceInt(
									"conf_operation_tabtoolbar_newtabbutton_hswipe_right",
									0);
						}
						if (actionId > 0
								&& MainController.getInstance()
										.getConfigrationStatus().isShowMenuNameActionToolbar) {
							if (App.getPreferenceInt(
									"conf_general_tab_location",
									0) == 0) {
								MainController.getInstance().getUiManager()
										.getQuickmenuView()
										.showLabelBottom(
												ActionToolbarManager
														.getActionName(actionId));
							} else {
								MainController.getInstance().getUiManager()
										.getQuickmenuView()
										.showLabelTop(
												ActionToolbarManager
														.getActionName(actionId));
							}
						}
						break;
					// vertical swipe
					case 1:
						if (isReverse) {
							actionId = App.getPreferenceInt(
									"conf_operation_tabtoolbar_newtabbutton_vswipe_top",
									0);
						} else {
							actionId = App.getPreferenceInt(
									"conf_operation_tabtoolbar_newtabbutton_vswipe_bottom",
									0);
						}
						if (actionId > 0
								&& MainController.getInstance()
										.getConfigrationStatus().isShowMenuNameActionToolbar) {
							if (App.getPreferenceInt(
									"conf_general_tab_location",
									0) == 0) {
								MainController.getInstance().getUiManager()
										.getQuickmenuView()
										.showLabelBottom(
												ActionToolbarManager
														.getActionName(actionId));
							} else {
								MainController.getInstance().getUiManager()
										.getQuickmenuView()
										.showLabelTop(
												ActionToolbarManager
														.getActionName(actionId));
							}
						}
						break;
					}
				}

				@Override
				public void onEventEnd() {
					// Hides any label left by onStateChange once the gesture ends.
					MainController.getInstance().getUiManager()
							.getQuickmenuView().hideLabel();
				}
			});
		}

		// 項目高さの取得
		int tempToolbarHeight = UIUtil.convertDpPx(App.getPreferenceInt(
				"conf_general_tabtoolbar_height",
				App.getInt(R.integer.ui_tabtoolbar_height)));

		// Sizes the add icons from the toolbar height, with the small icon capped by window width.
		// Example: height 150px gives iconWidth 93 and smallIconWidth 32; a window 1080px wide
		// gives maxIconWidth 180 × 0.5 = 90 (below 39dp at density 3, 117px), maxSmallIconWidth
		// 31, so the small icon ends at 31px.
		if (tempToolbarHeight != toolbarHeight) {
			toolbarHeight = tempToolbarHeight;

			Point size = App.getWindowSize();
			int iconWidth = (int) (toolbarHeight * 0.62);
			int smallIconWidth = (int) (iconWidth * 0.35);
			int maxIconWidth = (int) ((size.x / 6) * 0.25 * 2);
			if (maxIconWidth > UIUtil.convertDpPx(39)) {
				maxIconWidth = UIUtil.convertDpPx(39);
			}
			int maxSmallIconWidth = (int) (maxIconWidth * 0.35);
			if (smallIconWidth > maxSmallIconWidth) {
				smallIconWidth = maxSmallIconWidth;
			}

			// A missing layout params object throws here and is swallowed, so that resize is
			// skipped; toolbarHeight is already updated, so it is not retried until the height
			// preference changes again.
			try {
				ViewGroup.LayoutParams params = rootView.getLayoutParams();
				params.height = toolbarHeight;
				rootView.setLayoutParams(params);
			} catch (Exception e) {
			}
			try {
				ViewGroup.LayoutParams params = tabAddButtonBigImage
						.getLayoutParams();
				params.width = toolbarHeight;
				tabAddButtonBigImage.setLayoutParams(params);
			} catch (Exception e) {
			}
			try {
				ViewGroup.LayoutParams params = tabAddButtonSmallImage
						.getLayoutParams();
				params.width = smallIconWidth;
				params.height = smallIconWidth;
				tabAddButtonSmallImage.setLayoutParams(params);
			} catch (Exception e) {
			}
		}

		// The add icon is re-tinted only when the theme's toolbar icon colour changes.
		if (tabaddColor != theme.getTabtoolbarIcon()) {
			tabaddColor = theme.getTabtoolbarIcon();
			tabAddButtonBigImage
					.setImageBitmap(ImageUtil.getIconSizeImage(
							R.drawable.ic_tabbar_add, tabaddColor));
		}
		int longpressActionId = App
				.getPreferenceInt(
						"conf_operation_tabtoolbar_newtabbutton_longpress",
						31);
		MainController
				.getInstance()
				.getActionToolbarManager()
				.isChangeStatus(5,
						longpressActionId);
		int iconStatus = MainController
				.getInstance()
				.getActionToolbarManager()
				.getStatus(5, longpressActionId);
		// Unlike the other sections, the small long-press icon is rebuilt on every applySettings
		// call from the current action status and theme.
		tabAddButtonSmallImage.setImageBitmap(MainController
				.getInstance()
				.getActionToolbarManager()
				.getIcon(longpressActionId, iconStatus,
						ActionToolbarManager.IconColor.TabToolbar, theme));
		// Visibility of the long-press icon follows the configuration flag on every call.
		if (MainController.getInstance().getConfigrationStatus().isActionToolbarShowLongPressIcon) {
			tabAddButtonSmallImage.setVisibility(View.VISIBLE);
		} else {
			tabAddButtonSmallImage.setVisibility(View.GONE);
		}

		// タブアイテムの状態チェック
		if (isChangeTabSettings(theme)) {
			// Runs only when a colour, size or visibility setting changed: the delete bitmaps are
			// rebuilt from the newly cached colours and every existing item is restyled; items
			// added later get the same styling in notifyAddTab.
			tabDeleteImage = ImageUtil.getIconSizeImage(
					R.drawable.ic_quickmenu_3_stop, tabForegroundColor);
			tabSelectDeleteImage = ImageUtil.getIconSizeImage(
					R.drawable.ic_quickmenu_3_stop, tabSelectForegroundColor);
			for (TabToolbarItem item : tabList) {
				applySettingsToTab(item, theme);
			}
		}

		// 背景色
		if (backgroundColor != theme.getTabtoolbarBackground()) {
			// The whole toolbar background is set only when the theme colour changes.
			backgroundColor = theme.getTabtoolbarBackground();
			setBackgroundColor(backgroundColor);
		}

		// 縦位置
		int tempVerticalLocation = App
				.getPreferenceInt("conf_general_tab_location",
						0);
		if (tempVerticalLocation != verticalLocation) {
			// Only cached here; nothing in this view reads verticalLocation.
			verticalLocation = tempVerticalLocation;
		}

		// 表示状態
		applyVisibility(state);
	}

	/**
	 * Once isChange is true the remaining comparisons are skipped, but every temporary value is
	 * still computed and, on a change, all cached fields are overwritten together, so they always
	 * describe one consistent set of settings.
	 */
	private boolean isChangeTabSettings(ThemeInfo theme) {
		boolean isChange = false;
		if (!isChange
				&& theme.getTabtoolbarSelectBackground() != tabSelectBackgroundColor) {
			isChange = true;

		}
		if (!isChange && theme.getTabtoolbarSelectText() != tabSelectForegroundColor) {
			isChange = true;
		}
		if (!isChange && theme.getTabtoolbarText() != tabForegroundColor) {
			isChange = true;
		}
		int tempTabWidth = UIUtil
				.convertDpPx(App.getPreferenceInt(
						"conf_general_tabtoolbar_width",
						App.getInt(R.integer.ui_tabtoolbar_width)));
		if (!isChange && tempTabWidth != tabWidth) {
			isChange = true;
		}
		// Thumbnail height is the toolbar height capped at 50dp; at density 3 a 60dp toolbar gives
		// min(180, 150) = 150px.
		int tempTabThumbnailHeight = Math
				.min(UIUtil.convertDpPx(App.getPreferenceInt(
						"conf_general_tabtoolbar_height",
						App.getInt(R.integer.ui_tabtoolbar_height))),
						UIUtil.convertDpPx(50));
		if (!isChange && tempTabThumbnailHeight != tabThumbnailHeight) {
			isChange = true;
		}
		// Booleans are turned into 1 or 0 so they compare against the -1 starting values.
		int tempTabThumbnailVisible = App
				.getPreferenceBoolean(
						"conf_general_tabtoolbarbar_view_capture",
						App.getBool(R.bool.ui_tabtoolbar_show_thumbnail)) ? 1
				: 0;
		if (!isChange && tempTabThumbnailVisible != tabThumbnailVisible) {
			isChange = true;
		}
		int tempTabFaviconVisible = App
				.getPreferenceBoolean(
						"conf_general_tabtoolbarbar_view_favicon", false) ? 1
				: 0;
		if (!isChange && tempTabFaviconVisible != tabFaviconVisible) {
			isChange = true;
		}
		// Compared through showDeleteButton, while applySettingsToTab reads the live configuration
		// flag when it sets the delete icon's visibility.
		int tempshowDeleteButton = MainController.getInstance().getConfigrationStatus().isShowTabtoolbarDelete ? 1
				: 0;
		if (!isChange && showDeleteButton != tempshowDeleteButton) {
			isChange = true;
		}

		if (isChange) {
			this.tabSelectBackgroundColor = theme
					.getTabtoolbarSelectBackground();
			this.tabSelectForegroundColor = theme.getTabtoolbarSelectText();
			this.tabForegroundColor = theme.getTabtoolbarText();
			this.tabWidth = tempTabWidth;
			this.tabThumbnailHeight = tempTabThumbnailHeight;
			this.tabThumbnailVisible = tempTabThumbnailVisible;
			this.tabFaviconVisible = tempTabFaviconVisible;
			this.showDeleteButton = tempshowDeleteButton;
		}
		return isChange;
	}

	private void applySettingsToTab(TabToolbarItem item, ThemeInfo theme) {
		// Uses the selected state that notifySelectTab sets on the item view, so restyling keeps
		// the current tab highlighted.
		if (item.view.isSelected()) {
			item.view.setBackgroundColor(tabSelectBackgroundColor);
			item.titleView.setTextColor(tabSelectForegroundColor);
			item.deleteView.setImageBitmap(tabSelectDeleteImage);
		} else {
			item.view.setBackgroundColor(Color.TRANSPARENT);
			item.titleView.setTextColor(tabForegroundColor);
			item.deleteView.setImageBitmap(tabDeleteImage);
		}
		// Needs the item view to already have layout params; the width and thumbnail height come
		// from the cached pixel values, not from fresh preferences.
		ViewGroup.LayoutParams params = item.view
				.getLayoutParams();
		params.width = tabWidth;
		item.view.setLayoutParams(params);
		ViewGroup.LayoutParams params2 = item.thumbnailView
				.getLayoutParams();
		params2.height = tabThumbnailHeight;
		item.thumbnailView.setLayoutParams(params2);
		if (tabThumbnailVisible == 1) {
			item.thumbnailView.setVisibility(View.VISIBLE);
		} else {
			item.thumbnailView.setVisibility(View.GONE);
		}
		if (tabFaviconVisible == 1) {
			item.faviconView.setVisibility(View.VISIBLE);
		} else {
			item.faviconView.setVisibility(View.GONE);
		}
		if (MainController.getInstance().getConfigrationStatus().isShowTabtoolbarDelete) {
			item.deleteView.setVisibility(View.VISIBLE);
		} else {
			item.deleteView.setVisibility(View.GONE);
		}
	}

	private void applyVisibility(ScreenState state) {
		// Clearing both scroll flags means a back press right after a visibility change is not
		// consumed by notifyBackKey.
		isStartScroll = false;
		isStartScrollTemp = false;
		boolean visible = true;
		ConfigrationStatus conf = MainController.getInstance().getConfigrationStatus();
		// Rules are checked in order and the first match wins: speed dial with its setting shows
		// the bar even in fullscreen; an open menu linked to the toolbar shows it; fullscreen with
		// hide-in-fullscreen hides it; otherwise the show setting decides, except while the
		// keyboard is up with hide-on-keyboard set.
		if (conf.isShowTabtoolbarOnSpeeddial
				&& SpecialViewManager.isSpeeddialView(MainController
						.getInstance().getTabManager().getNowTab())) {
			visible = true;
		} else if (MainController.getInstance().getUiManager().getMenuView().isVisible
				&& conf.isTabToolbarLinkMenu) {
			visible = true;
		} else if (state.isFullscreen && conf.isTabToolbarHideFullscreen) {
			visible = false;
		} else if (conf.isShowTabToolbar) {
			if (state.isShowKeyboard && conf.isHideBarOnKeyboardShowing) {
				visible = false;
			} else {
				visible = true;
			}
		} else {
			visible = false;
		}

		if (visible) {
			this.isVisible = true;
			// setVisibility is called only when the state actually differs, avoiding needless
			// relayouts.
			if (getVisibility() != View.VISIBLE) {
				setVisibility(View.VISIBLE);
			}
		} else {
			this.isVisible = false;
			if (getVisibility() != View.GONE) {
				setVisibility(View.GONE);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////
	//
	// logic
	//
	// ////////////////////////////////////////////////////////////////

	private int getTabIndex(long tabId) {
		// Linear search by tab id; the returned position is also the child index in
		// tabItemHolderView because both are kept in the same order, and -1 means the id is not
		// shown.
		int i = 0;
		for (TabToolbarItem item : tabList) {
			if (item.tab.getTabId() == tabId) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Removes only the first item with the id and returns it, or null when absent; the caller must
	 * still detach its view from tabItemHolderView.
	 */
	private TabToolbarItem remove(long tabId) {
		TabToolbarItem res = null;
		Iterator<TabToolbarItem> it = tabList.iterator();
		while (it.hasNext()) {
			TabToolbarItem item = it.next();
			if (item.tab.getTabId() == tabId) {
				res = item;
				it.remove();
				break;
			}
		}
		return res;
	}

	// ////////////////////////////////////////////////////////////////
	//
	// implement
	//
	// ////////////////////////////////////////////////////////////////

	@Override
	public void notifyDeployed() {
		// Requires this view to already have layout params from its parent; it is then stretched
		// to the full width and wraps its height.
		this.deployed = true;
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		this.setLayoutParams(params);
	}

	@Override
	public void notifyUndeployed() {
		this.deployed = false;
	}

	@Override
	public boolean isDeployed() {
		return deployed;
	}

	@Override
	public void notifyAddTab(final TabClient tab, int index) {
		// Every listener below captures this final item, so taps and swipes act on the item's tab
		// even after it moves in the list.
		final TabToolbarItem item = new TabToolbarItem();
		item.tab = tab;
		item.view = (View) App.inflate(getContext(),
				R.layout.component_tabtoolbar_layout_item, tabItemHolderView,
				false);
		item.thumbnailView = (ImageView) item.view
				.findViewById(R.id.TabtoolbarRayoutItemThumbnailImage);
		item.faviconView = (ImageView) item.view
				.findViewById(R.id.TabtoolbarRayoutItemFavionImage);
		item.titleView = (TextView) item.view
				.findViewById(R.id.TabtoolbarRayoutItemTitleText);
		item.deleteView = (ImageView) item.view
				.findViewById(R.id.TabtoolbarRayoutItemDeleteImage);
		item.statusIconPanel = (ViewGroup) item.view
				.findViewById(R.id.TabtoolbarRayoutItemStatusPanel);
		item.protectView = (ImageView) item.view
				.findViewById(R.id.TabListRayoutItemProtectImageView);
		item.lockView = (ImageView) item.view
				.findViewById(R.id.TabListRayoutItemLockImageView);
		item.shiftLockView = (ImageView) item.view
				.findViewById(R.id.TabListRayoutItemShiftLockImageView);

		item.view.setOnTouchListener(new TouchGestureListener(MainController
				.getInstance().getContext(), false, false, true) {
			@Override
			public void onSingleTap() {
				// Tapping the tab that is already current runs the configurable tap action
				// (default 9); tapping any other tab only selects it.
				if (MainController.getInstance().getTabManager()
						.isCurrentTab(item.tab.getTabId())) {
					MainController.getInstance().executeActionId(
							App.getPreferenceInt(
									"conf_operation_tabbartap",
									9),
							item.view, item.tab);
				} else {
					MainController.getInstance().getTabManager()
							.selectTab(item.tab);
				}
			}

			@Override
			public void onLongTap() {
				MainController
						.getInstance()
						.executeActionId(
								App.getPreferenceInt(
										"conf_operation_tabbarlongpress",
										3),
								item.view, item.tab);
			}

			@Override
			public void onVerticalSwipe(boolean isTop) {
				int actionId = 0;
				if (isTop) {
					actionId = App.getPreferenceInt(
							"conf_operation_tabbarverticalswipe_top",
							39);
				} else {
					actionId = App.getPreferenceInt(
							"conf_operation_tabbarverticalswipe_bottom",
							39);
				}
				MainController.getInstance().executeActionId(actionId,
						item.view, item.tab);
			}

			// Horizontal swipes on a tab run no action.
			@Override
			public void onHorizontalSwipe(boolean isRightToLeft) {
			}

			@Override
			public void onBackgroundStateChange(boolean isDown) {
				if (TabToolbarView.this.isStartScroll) {
					TabToolbarView.this.isStartScroll = false;
					TabToolbarView.this.isStartScrollTemp = true;
				}
			}

			@Override
			public void onStartScroll(boolean isTouchFirst) {
				super.onStartScroll(isTouchFirst);
				if (isTouchFirst) {
					// スクロールさせない
					tabScrollView.requestDisallowInterceptTouchEvent(true);
				}
			}

			@Override
			public void onEventEnd() {
				// Lets the scroll view intercept touches again after a gesture that started by
				// blocking it in onStartScroll, and clears any label.
				tabScrollView.requestDisallowInterceptTouchEvent(false);
				MainController.getInstance().getUiManager()
						.getQuickmenuView().hideLabel();
			}

			@Override
			public void onStateChange(int state, boolean isReverse) {
				if (TabToolbarView.this.isStartScroll) {
					TabToolbarView.this.isStartScroll = false;
					TabToolbarView.this.isStartScrollTemp = true;
				}

				// Only vertical swipes show a label, matching onHorizontalSwipe, which runs
				// nothing.
				switch (state) {
				case 0:
				case 2:
					MainController.getInstance().getUiManager()
							.getQuickmenuView().hideLabel();
					break;
				// vertical swipe
				case 1:
					int actionId;
					if (isReverse) {
						actionId = App.getPreferenceInt(
								"conf_operation_tabbarverticalswipe_top",
								39);
					} else {
						actionId = App
								.getPreferenceInt(
										"conf_operation_tabbarverticalswipe_bottom",
										39);
					}
					if (actionId > 0
							&& MainController.getInstance()
									.getConfigrationStatus().isShowMenuNameActionToolbar) {
						if (App.getPreferenceInt(
								"conf_general_tab_location",
								0) == 0) {
							MainController.getInstance().getUiManager()
									.getQuickmenuView()
									.showLabelBottom(
											ActionToolbarManager
													.getActionName(actionId));
						} else {
							MainController.getInstance().getUiManager()
									.getQuickmenuView()
									.showLabelTop(
											ActionToolbarManager
													.getActionName(actionId));
						}
					}
					break;
				}
			}
		});
		// The delete icon always runs the fixed action id 9 for its tab, the same id that is the
		// default for tapping the current tab.
		item.deleteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MainController.getInstance().executeActionId(
						9, item.view, item.tab);
			}
		});

		// An index below 0 or past the end appends; with 3 items, index 5 becomes 3, while index 3
		// itself is allowed.
		if (index < 0 || tabList.size() < index) {
			index = tabList.size();
		}
		tabList.add(index, item);
		// The list and the holder get the item at the same index, which keeps their orders
		// matched.
		if (isVisible) {
			tabItemHolderView.addView(item.view, index);
		} else {
			UIUtil.addView(tabItemHolderView, item.view, index);
		}
		// New items take the currently cached colours, sizes and flags; they start unselected
		// until notifySelectTab marks one.
		applySettingsToTab(item, selectTheme);
	}

	@Override
	public void notifyMoveTab(int nowIndex, int nextIndex, long nowTabId,
			long nextTabId) {
		// The index arguments are not read; both positions are looked up by tab id, and nothing
		// moves if either id is absent.
		int tabIndex = getTabIndex(nowTabId);
		int nextTabIndex = getTabIndex(nextTabId);
		if (tabIndex != -1 && nextTabIndex != -1) {
			// The target index is taken before removal, so with A B C D moving A (0) onto C (2)
			// gives B C A D, after C, while moving D (3) onto B (1) gives A D B C, before B.
			TabToolbarItem item = tabList.remove(tabIndex);
			tabItemHolderView.removeViewAt(tabIndex);
			if (tabIndex < nextTabIndex) {
				tabList.add(nextTabIndex, item);
				tabItemHolderView.addView(item.view, nextTabIndex);
			} else {
				tabList.add(nextTabIndex, item);
				tabItemHolderView.addView(item.view, nextTabIndex);
			}
		}
	}

	@Override
	public void notifyRemoveTab(int index, long tabId) {
		// Found by id, so the index argument is not read and an unknown id changes nothing.
		TabToolbarItem item = remove(tabId);
		if (item != null) {
			tabItemHolderView.removeView(item.view);
			item.thumbnailView.setImageBitmap(null);
			item.thumbnailView.setImageDrawable(null);
		}
	}

	@Override
	public void notifySelectTab(int index, long tabId) {
		// Nothing happens, not even highlighting, when the selected tab is not in tabList.
		final int tabIndex = getTabIndex(tabId);
		if (tabIndex != -1) {
			applyVisibility(MainController.getInstance().getScreenState());

			if (MainController.getInstance().getConfigrationStatus().isShowTabToolbar &&
					MainController.getInstance().getConfigrationStatus().isScrollTabtoolbar) {

				// Each selection stamps scrollId with the current time; a background wait from an
				// earlier selection sees a different stamp and stops, so only the latest selection
				// scrolls.
				final long id = System.currentTimeMillis();
				scrollId = id;
				final int nowBarX = tabScrollView.getScrollX();
				final long nowTabId = MainController.getInstance()
						.getTabManager().getNowTab() == null ? 0 : MainController
						.getInstance().getTabManager().getNowTab().getTabId();
				// Only a tab after the first, with a current tab present, is scrolled to;
				// otherwise the strip returns to the start if it is not already there.
				if (tabIndex > 0 && nowTabId != 0L) {

					final long start = System.currentTimeMillis();
					final TabToolbarItem targetItem = tabList.get(tabIndex);
					// The tab may not be laid out yet, so a worker thread polls its width every
					// 100ms for up to about a second, then posts the scroll to the main handler so
					// the view is changed on the UI thread.
					ThreadUtil.run(new Runnable() {
						@Override
						public void run() {
							try {
								// wait until the tab is laid out; give up if another selection started or after 1 second
								while (true) {
									if (id != scrollId) {
										return;
									}
									if (targetItem.view.getWidth() > 0) {
										break;
									}
									if (System.currentTimeMillis() - start >= 1000) {
										return;
									}
									try {
										Thread.sleep(100);
									} catch (Exception e) {
										Util.LogError(e);
									}
								}
								App.getHandler().post(new Runnable() {
									@Override
									public void run() {
										try {
											// Scrolls so the tab's left edge sits a quarter of its
											// width in from the left; a tab at left 600 with width
											// 240 gives 540. nowBarX was read when selection
											// began, so an unchanged position skips the scroll.
											int nextBarX = targetItem.view.getLeft()
													- targetItem.view.getWidth() / 4;
											if (nextBarX != nowBarX) {
												tabScrollView.smoothScrollTo(
														nextBarX, 0);
											}
										} catch (Exception e) {
											Util.LogError(e);
										}
									}
								});
							} catch (Exception e) {
								Util.LogError(e);
							}
						}
					});
				} else if (nowBarX > 0) {
					// first tab or no current tab
					try {
						tabScrollView.smoothScrollTo(0, 0);
					} catch (Exception e) {
						Util.LogError(e);
					}
				}
			}

			// Marks exactly one item selected and styles it from selectTheme; applySettingsToTab
			// later relies on this selected state.
			int size = tabList.size();
			for (int i = 0; i < size; i++) {
				TabToolbarItem item = tabList.get(i);
				item.view.setSelected(i == tabIndex);
				if (item.view.isSelected()) {
					item.view.setBackgroundColor(selectTheme
							.getTabtoolbarSelectBackground());
					item.titleView.setTextColor(selectTheme
							.getTabtoolbarSelectText());
					item.deleteView.setImageBitmap(tabSelectDeleteImage);
				} else {
					item.view.setBackgroundColor(Color.TRANSPARENT);
					item.titleView.setTextColor(selectTheme
							.getTabtoolbarText());
					item.deleteView.setImageBitmap(tabDeleteImage);
				}
			}
		}
	}

	@Override
	public void notifyChangeTabStatus(TabClient tab, TabState tabStatus) {
		// Title updates are skipped when blank; thumbnails and favicons load only while the
		// toolbar is visible and their display is enabled, so a hidden toolbar keeps its old
		// images.
		for (TabToolbarItem item : tabList) {
			if (item.tab.getTabId() == tab.getTabId()) {
				if (tabStatus != null) {
					if (!Is.isBlank(tabStatus.title)) {
						item.titleView.setText(tabStatus.title);
					}
					if (isVisible && tabThumbnailVisible == 1
							&& tabStatus.capture != null) {
						// Clearing before setting drops the previous image first.
						item.thumbnailView.setImageBitmap(null);
						item.thumbnailView.setImageDrawable(null);
						item.thumbnailView.setImageBitmap(tabStatus.capture);
					}
					if (isVisible && tabFaviconVisible == 1
							&& tabStatus.favicon != null) {
						item.faviconView.setImageBitmap(null);
						item.faviconView.setImageDrawable(null);
						item.faviconView.setImageBitmap(tabStatus.favicon);
					}
				}
				// The status panel shows when any of the three flags is set, and each icon inside
				// shows only for its own flag.
				if (!tab.isTabLock && !tab.isTabShiftLock
						&& !tab.isTabProtection) {
					// パネルを消す
					item.statusIconPanel.setVisibility(View.GONE);
				} else {
					item.statusIconPanel.setVisibility(View.VISIBLE);
				}
				item.lockView
						.setVisibility(tab.isTabLock ? View.VISIBLE : View.GONE);
				item.shiftLockView
						.setVisibility(tab.isTabShiftLock ? View.VISIBLE
								: View.GONE);
				item.protectView
						.setVisibility(tab.isTabProtection ? View.VISIBLE
								: View.GONE);
				break;
			}
		}
	}

	@Override
	public void notifyChangedScreenState(ScreenState state) {
		// Screen changes such as fullscreen or the keyboard rerun the visibility rules.
		applyVisibility(state);
	}

	@Override
	public void notifyChangedBrowserState() {
		// Rebuilds the small long-press icon only when the action toolbar manager reports a status
		// change, or when no icon has been set yet.
		int longpressActionId = App
				.getPreferenceInt(
						"conf_operation_tabtoolbar_newtabbutton_longpress",
						31);
		if (MainController.getInstance()
				.getActionToolbarManager()
				.isChangeStatus(5,
						longpressActionId)
				|| tabAddButtonSmallImage.getDrawable() == null) {
			int iconStatus = MainController
					.getInstance()
					.getActionToolbarManager()
					.getStatus(5,
							longpressActionId);
			tabAddButtonSmallImage.setImageBitmap(MainController
					.getInstance()
					.getActionToolbarManager()
					.getIcon(longpressActionId, iconStatus,
							ActionToolbarManager.IconColor.TabToolbar,
							selectTheme));
		}
	}

	@Override
	public boolean notifyBackKey() {
		// Consumes the back press by hiding the toolbar only when a scroll flag is pending and the
		// toolbar is visible; both flags are cleared, so the next back press passes through and
		// returns false.
		if ((this.isStartScroll || this.isStartScrollTemp)
				&& getVisibility() == View.VISIBLE) {
			this.isStartScroll = false;
			this.isStartScrollTemp = false;
			setVisibility(View.GONE);
			return true;
		} else {
			return false;
		}
	}
}
