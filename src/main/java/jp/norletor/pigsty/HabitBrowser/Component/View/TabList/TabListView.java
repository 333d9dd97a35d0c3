/*
 * Keeps a horizontal strip of tab items in step with the browser's tabs, and slides that strip in
 * and out. init() must run first: it inflates the layout and looks up the child views that
 * applySettings and the notify callbacks use. Each notify callback updates tabList and the
 * children of tabItemHolderView together, at the same index, so both stay in the same order.
 * show() and hide() either animate translationY, when floating, or switch visibility when docked.
 * notifySelectTab waits on a worker thread for the item's layout, then posts the scroll back
 * through App.getHandler().
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.TabList;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Listener.TouchGestureListener;
import jp.norletor.pigsty.HabitBrowser.Component.View.IBackKeyView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IHabitView;
import jp.norletor.pigsty.HabitBrowser.Component.View.ITabView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.ScreenState;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.TabState;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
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
 * Serves as both the tab list view and a receiver of tab, screen and back-key events. Its
 * isVisible flag can differ from the real View visibility: docked show() sets it even when the
 * view stays GONE.
 */
public class TabListView extends FrameLayout implements IHabitView, ITabView, IBackKeyView {
	//アニメーション用のTranslationYの設定 dpをpxに変換する
	public static int ANIMATION_TRANSLATION_Y = UIUtil.convertDpPx(App.getPreferenceInt("conf_general_tablist_height",App.getInt(R.integer.ui_tablist_height)));

	//コンテキスト
	Context context=null;	
	//レイアウトルート
	ViewGroup rootView=null;
	//アニメーション
	ObjectAnimator animator = null;
	//表示状態
	public boolean isVisible = false;
	//フロート表示状態か
	public boolean isFloatView = false;
	//一時非表示か
	public boolean isTempHide = false;
	public boolean isStartScroll = false;
	//ツールバーの位置
	private int barLocation = 0;
	
	//インフレートビュー
	ViewGroup tabItemHolderView = null;
	/**
	 * These inflated views stay null until init() runs. Any earlier call to applySettings or a
	 * notify method would dereference null.
	 */
	HorizontalScrollView tabScrollView = null;
	ViewGroup tabAddButtonPanel = null;
	ImageView tabAddButtonBigImage = null;
	ImageView tabAddButtonSmallImage = null;
	
	//スクロール変数
	long scrollId = 0;
	
	//タブ一覧
	List<TabListItem> tabList = new ArrayList<TabListItem>();
	
	//クラスのデプロイ状態
	boolean deployed=false;
	//カラー設定変更判別用
	int tabListSelectorNormal=0;
	/**
	 * Holds the last applied selector colours, so item backgrounds are rebuilt only when the
	 * theme's unselected or highlight colour changes.
	 */
	int tabListSelectorPress=0;
	/**
	 * Holds the last icon colour drawn onto the big add button, so the bitmap is regenerated only
	 * when the theme colour differs.
	 */
	int addTabButtonColor=0;
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	@SuppressWarnings("deprecation")
	public TabListView(Context context) {
		// Only stores the context. Views are built later in init(), not here.
		super(context);
		this.context = context;
	}

	/**
	 * タブ一覧の位置を取得する
	 * @param nowId タブID
	 * @return タブ一覧の位置
	 */
	private int getTabIndex(long nowId){
		// Scans tabList in order and returns the position of the first item whose tab id matches.
		// For ids [10, 20, 30], id 20 gives 1 and id 99 gives -1.
		int res = 0;
		for (TabListItem tabClient : tabList) {
			if(tabClient.tab.getTabId() == nowId){
				return res;
			}
			res++;
		}
		return -1;
	}
	/**
	 * タブ削除
	 * @param nowId タブID
	 * @return 削除したアイテム、見つからない場合はnull
	 */
	private TabListItem remove(long nowId){
		// Removes only the list entry. The caller must detach the item's view itself, because
		// tabList and the holder's children are kept separately.
		TabListItem res = null;
		Iterator<TabListItem> iterator = tabList.iterator();
		while(iterator.hasNext()) {
			TabListItem tabListItem = iterator.next();
			if(tabListItem.tab.getTabId() == nowId){
				res = tabListItem;
				iterator.remove();
				break;
			}
		}
		return res;
	}
	
	//Habitインターフェース
	@Override
	public void applySettings(ScreenState screenState,ThemeInfo theme,boolean isInit) {
		// Requires init() to have run, since rootView is used at once. It re-reads the height
		// preference into the static ANIMATION_TRANSLATION_Y, which all instances share.
		ViewGroup.LayoutParams lp;

		//アニメーション用のTranslationYの設定 dpをpxに変換する
		ANIMATION_TRANSLATION_Y = UIUtil.convertDpPx(App.getPreferenceInt("conf_general_tablist_height",App.getInt(R.integer.ui_tablist_height)));
		// 高さの調整
		lp = rootView.getLayoutParams();
		// The strip's height equals the slide distance, so a hidden strip is moved exactly its own
		// height off its edge.
		lp.height = ANIMATION_TRANSLATION_Y;
		rootView.setLayoutParams(lp);

		//タブボタンのロケーション
		rootView.removeView(tabAddButtonPanel);
		// The panel is removed first so it is never added twice. Value 0 appends it after the
		// scroll view and 1 puts it first; any other value leaves the panel detached.
		switch(App.getPreferenceInt("conf_ui_tabadd_location_tablist", 0)){
		case 0:
			UIUtil.addView(rootView, tabAddButtonPanel,rootView.getChildCount());
			break;
			
		case 1:
			UIUtil.addView(rootView, tabAddButtonPanel,0);
			break;
		}
		
		//タブの追加
		tabAddButtonPanel.setOnTouchListener(new TouchGestureListener(MainController.getInstance().getContext()) {
			@Override
			public void onHorizontalSwipe(boolean isLeftToRight) {
				// A horizontal swipe picks the left or right preference key by direction, and 0 is
				// the default action id when the key is unset.
				int actionId;
				if(isLeftToRight){
					actionId = App.getPreferenceInt("conf_operation_newtabbutton_hswipe_left",0);					
				}else{
					actionId = App.getPreferenceInt("conf_operation_newtabbutton_hswipe_right",0);
				}
				MainController.getInstance().executeActionId(actionId,tabAddButtonPanel);
			}
			@Override
			public void onVerticalSwipe(boolean isBottomToTop) {
				int actionId;
				if(isBottomToTop){
					actionId = App.getPreferenceInt("conf_operation_newtabbutton_vswipe_top",0);					
				}else{
					actionId = App.getPreferenceInt("conf_operation_newtabbutton_vswipe_bottom",0);
				}
				MainController.getInstance().executeActionId(actionId,tabAddButtonPanel);
			}
			@Override
			public void onSingleTap() {
				// A single tap always runs action id 6. This is the same id passed below to the
				// toolbar manager for the long-press icon status.
				MainController.getInstance().executeActionId(6,tabAddButtonPanel);
			}
			@Override
			public void onLongTap() {
				MainController.getInstance().executeActionId(App.getPreferenceInt("conf_operation_newtabbutton_longpress",31),tabAddButtonPanel);
			}
			@Override
			public void onEventEnd() {
				MainController.getInstance().getUiManager().getQuickmenuView().hideLabel();
			}
			@Override
			public void onBackgroundStateChange(boolean isPressed) {
				//スクロールの無効化
				isStartScroll = false;
				// Highlights the panel with the theme's highlight colour while pressed and clears
				// it on release.
				if(isPressed){
					tabAddButtonPanel.setBackgroundColor(ThemeManager.getSelectThemeInfo().getTabListHighlight());					
				}else{
					tabAddButtonPanel.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			@Override
			public void onStateChange(int state,boolean isBottomToTop) {
				//スクロールの無効化
				isStartScroll = false;
				int actionId;
		        // State 0 clears the label. State 1 previews the vertical-swipe action name and
		        // state 2 the horizontal one, where isBottomToTop picks the left key as
		        // isLeftToRight does above. A label appears only for an action id above 0 when
		        // action names are enabled.
		        switch (state) {
				case 0:
					MainController.getInstance().getUiManager().getQuickmenuView().hideLabel();
					break;
				case 1:
					if(isBottomToTop){
						actionId = App.getPreferenceInt("conf_operation_newtabbutton_vswipe_top",0);					
					}else{
						actionId = App.getPreferenceInt("conf_operation_newtabbutton_vswipe_bottom",0);
					}
					if(actionId > 0 && MainController.getInstance().getConfigrationStatus().isShowMenuNameActionToolbar){
						// barLocation is read when the gesture happens. Locations 0 and 2 show the
						// label at the bottom, and every other location shows it at the top.
						if(barLocation == 0 || barLocation == 2){
							MainController.getInstance().getUiManager().getQuickmenuView().showLabelBottom(ActionToolbarManager.getActionName(actionId));
						}else{
							MainController.getInstance().getUiManager().getQuickmenuView().showLabelTop(ActionToolbarManager.getActionName(actionId));
						}						
					}
					break;
	            case 2:
	    			if(isBottomToTop){
	    				actionId = App.getPreferenceInt("conf_operation_newtabbutton_hswipe_left",0);					
	    			}else{
	    				actionId = App.getPreferenceInt("conf_operation_newtabbutton_hswipe_right",0);
	    			}
	    			if(actionId > 0 && MainController.getInstance().getConfigrationStatus().isShowMenuNameActionToolbar){
						if(barLocation == 0 || barLocation == 2){
							MainController.getInstance().getUiManager().getQuickmenuView().showLabelBottom(ActionToolbarManager.getActionName(actionId));
						}else{
							MainController.getInstance().getUiManager().getQuickmenuView().showLabelTop(ActionToolbarManager.getActionName(actionId));
						}
	    			}
	                break;
		        }
			}
		});
		
		//アイコンカラー
		if(addTabButtonColor != theme.getTabListIcon()){
			// The cache is updated before drawing, so later calls with the same theme skip the
			// bitmap work.
			addTabButtonColor = theme.getTabListIcon();
			
			//大きいボタンに反映
			tabAddButtonBigImage.setImageBitmap(ImageUtil.getIconSizeImage(R.drawable.ic_tabbar_add, theme.getTabListIcon()));
		}

		//ショートカット
		int longpressActionId = App.getPreferenceInt("conf_operation_newtabbutton_longpress",31);
		MainController.getInstance().getActionToolbarManager().isChangeStatus(6,longpressActionId);
		// The small image shows the icon of the long-press action, in the state the toolbar
		// manager reports for button 6 with that action.
		int iconStatus = MainController.getInstance().getActionToolbarManager().getStatus(6,longpressActionId);
		tabAddButtonSmallImage.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(longpressActionId, iconStatus, ActionToolbarManager.IconColor.TabList,theme));
		//有効化設定
		if(MainController.getInstance().getConfigrationStatus().isActionToolbarShowLongPressIcon){
			tabAddButtonSmallImage.setVisibility(View.VISIBLE);
		}else{
			tabAddButtonSmallImage.setVisibility(View.GONE);
		}
		
		//背景カラー
		this.setBackgroundColor(theme.getTabListBackground());
		
		//表示場所
		barLocation = App.getPreferenceInt("conf_general_tablist_location",1);
		//詳細設定
		boolean isShowDeleteButton = MainController.getInstance().getConfigrationStatus().isShowTabListDelete;
		// The same two flags are read in notifyAddTab, so existing and new items end up with
		// matching visibility.
		boolean isShowTitle = MainController.getInstance().getConfigrationStatus().isShowTabListTitle;
		//メニューの使い方設定反映
		for (TabListItem tabListItem : this.tabList) {			
			tabListItem.titleView.setTextColor(theme.getTabListForeground());
			if(isShowDeleteButton){
				tabListItem.deleteView.setVisibility(View.VISIBLE);				
			}else{
				tabListItem.deleteView.setVisibility(View.GONE);				
			}
			if(isShowTitle){
				tabListItem.titleView.setVisibility(View.VISIBLE);
			}else{
				tabListItem.titleView.setVisibility(View.GONE);
			}
		}
		// Assigning the selector drawable is skipped unless a colour actually changed.
		if(tabListSelectorNormal != theme.getTabListunSelect() || tabListSelectorPress != theme.getTabListHighlight()){
			tabListSelectorNormal = theme.getTabListunSelect();
			tabListSelectorPress = theme.getTabListHighlight();
			for (TabListItem tabListItem : this.tabList) {			
				tabListItem.selectView.setBackgroundDrawable(theme.getTabListSelector());
			}
		}
		// Re-positions for the new height. A hidden strip moves up by the height for locations 0
		// and 2, or down otherwise. For example, a 48 dp height at density 2 gives a translationY
		// of -96 at location 0.
		if(isVisible){
			setTranslationY(0);
		}else{
			if(barLocation == 0 || barLocation == 2){
				setTranslationY(-ANIMATION_TRANSLATION_Y);
			}
			else{
				setTranslationY(ANIMATION_TRANSLATION_Y);
			}
		}
	}
	@Override
	public void destroy() {
	}
	@Override
	public void init() {
		// Inflated with attachToRoot false and then added explicitly, so rootView is this view's
		// only direct child.
		rootView = (ViewGroup)App.inflate(context,R.layout.component_tablist_layout,this,false);
		//親ビューに追加        
		UIUtil.addView(this,rootView);
		//レイアウトの設定
		tabItemHolderView = (ViewGroup)rootView.findViewById(R.id.TabListRayoutItemHolder);
		tabScrollView = (HorizontalScrollView)rootView.findViewById(R.id.TabListRayoutScrollView);
		tabAddButtonPanel = (ViewGroup)rootView.findViewById(R.id.TabListRayoutAddButtonPanel);
		tabAddButtonBigImage = (ImageView)rootView.findViewById(R.id.TabListRayoutAddButtonBigImage);
		tabAddButtonSmallImage = (ImageView)rootView.findViewById(R.id.TabListRayoutAddButtonSmallImage);
	}
	@Override
	public boolean isDeployed() {
		return this.deployed;
	}
	@Override
	public void notifyAddTab(TabClient tabNew, int index) {
		//生成
		final TabListItem tabListItem = new TabListItem();
		tabListItem.tab = tabNew;
		// Inflating against tabItemHolderView without attaching gives the matching layout params.
		// The item is inserted at the chosen index at the end of this method.
		tabListItem.view = App.inflate(context,R.layout.component_tablist_layout_item,tabItemHolderView,false);
		//アイテムの取得
		tabListItem.selectView = tabListItem.view.findViewById(R.id.TabListRayoutItemSelectPanel);
        tabListItem.thumbnailView = (ImageView)tabListItem.view.findViewById(R.id.TabListRayoutItemSSImageView);
        tabListItem.deleteView = (ImageView)tabListItem.view.findViewById(R.id.TabListRayoutItemCloseImageView);
        tabListItem.titleView = (TextView)tabListItem.view.findViewById(R.id.TabListRayoutItemTitleTextView);
        tabListItem.protectView = (ImageView)tabListItem.view.findViewById(R.id.TabListRayoutItemProtectImageView);
        tabListItem.lockView = (ImageView)tabListItem.view.findViewById(R.id.TabListRayoutItemLockImageView);
        tabListItem.shiftLockView = (ImageView)tabListItem.view.findViewById(R.id.TabListRayoutItemShiftLockImageView);
        
        //アクションパネル設定
        tabListItem.titleView.setTextColor(ThemeManager.getSelectThemeInfo().getTabListForeground());
        // The close icon passes this item's tab to the controller's remove action. The item itself
        // is dropped from the list when notifyRemoveTab is called.
        tabListItem.deleteView.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                //削除
            	MainController.getInstance().ActionTabRemove(tabListItem.tab);
			}
        });
		//有効化設定
		if(!MainController.getInstance().getConfigrationStatus().isShowTabListDelete){
	        tabListItem.deleteView.setVisibility(View.GONE);			
		}
        //有効化設定
		if(!MainController.getInstance().getConfigrationStatus().isShowTabListTitle){
			tabListItem.titleView.setVisibility(View.GONE);
		}

        tabListItem.selectView.setBackgroundDrawable(ThemeManager.getSelectThemeInfo().getTabListSelector());
		// Vertical swipes, taps and long taps on an item carry that item's tab into
		// executeActionId, so the action applies to that tab rather than the current one.
		tabListItem.selectView.setOnTouchListener(new TouchGestureListener(MainController.getInstance().getContext(),false,false,true) {
			@Override
			public void onHorizontalSwipe(boolean isLeftToRight) {
			}
			@Override
			public void onVerticalSwipe(boolean isBottomToTop) {
				int actionId;
				if(isBottomToTop){
					actionId = App.getPreferenceInt("conf_operation_tablistswipe_top",3);					
				}else{
					actionId = App.getPreferenceInt("conf_operation_tablistswipe_bottom",9);
				}
				// The vertical-swipe defaults are 3 for upward and 9 for downward when the
				// preferences are unset.
				MainController.getInstance().executeActionId(actionId,tabListItem.selectView,tabListItem.tab);
			}
			@Override
			public void onSingleTap() {
				//ハイド
				hide(new MainController.UIEventArgs(false,false,false));
				// The strip is hidden before the tab is selected, so a floating list closes on the
				// tap.
				MainController.getInstance().getTabManager().selectTab(tabListItem.tab);
			}
			@Override
			public void onStartScroll(boolean isVertical) {
				super.onStartScroll(isVertical);
				// During a vertical drag the HorizontalScrollView is told not to intercept the
				// touch events. onEventEnd releases this, so later horizontal drags scroll the
				// strip again.
				if(isVertical){
					//スクロールビューがスクロールイベントを取得しないようにする
					tabScrollView.requestDisallowInterceptTouchEvent(true);
				}
			}
			@Override
			public void onLongTap() {
				MainController.getInstance().executeActionId(App.getPreferenceInt("conf_operation_tablistlongpress",3),tabListItem.selectView,tabListItem.tab);
			}
			@Override
			public void onEventEnd() {
				tabScrollView.requestDisallowInterceptTouchEvent(false);
				MainController.getInstance().getUiManager().getQuickmenuView().hideLabel();
			}
			@Override
			public void onBackgroundStateChange(boolean isPressed) {
				//スクロールの無効化
				isStartScroll = false;

			}
			@Override
			public void onStateChange(int state,boolean isBottomToTop) {
				//スクロールの無効化
				isStartScroll = false;
				int actionId;
		        switch (state) {
				// For items, state 1 previews the vertical action label, always at the top, and
				// state 2 only clears the label.
				case 0:
					MainController.getInstance().getUiManager().getQuickmenuView().hideLabel();
					break;
				case 1:
					if(isBottomToTop){
						actionId = App.getPreferenceInt("conf_operation_tablistswipe_top",3);					
					}else{
						actionId = App.getPreferenceInt("conf_operation_tablistswipe_bottom",9);
					}
					if(actionId > 0 && MainController.getInstance().getConfigrationStatus().isShowMenuNameActionToolbar){
						MainController.getInstance().getUiManager().getQuickmenuView().showLabelTop(ActionToolbarManager.getActionName(actionId));						
					}
					break;
	            case 2:
	            	MainController.getInstance().getUiManager().getQuickmenuView().hideLabel();
	                break;
		        }
			}
		});
		
		//追加位置の検証
		if(index < 0 || tabList.size() < index){
			index = tabList.size();
		}
		//リストに追加
		tabList.add(index,tabListItem);

		// The same index is used for the list and the holder child. notifyMoveTab and
		// notifySelectTab rely on this parallel order.
		tabItemHolderView.addView(tabListItem.view, index);

	}
	@Override
	public boolean notifyBackKey() {
		//バックキーイベントの取得
		if(isVisible && isFloatView){
			//一応形式を整えておく
			hide(new MainController.UIEventArgs(false,false,false));
			return true;
		}
		return false;
	}
	@Override
	public void notifyChangeTabStatus(TabClient tabClient, TabState status) {
		for (TabListItem tabListItem : tabList) {
			// Items are matched by tab id, and the loop stops at the first match.
			if(tabListItem.tab.getTabId() == tabClient.getTabId()){
				//タイトルの変更
				if(status != null){
					// A blank title keeps the previous text instead of clearing it.
					if(!Is.isBlank(status.title)){
						tabListItem.titleView.setText(status.title);
					}
					//サムネイルの変更
					if(status.capture != null){
						//キャプチャ画像がある場合
						//一応空の画像を設定する
						tabListItem.thumbnailView.setImageBitmap(null);
						tabListItem.thumbnailView.setImageDrawable(null);
						tabListItem.thumbnailView.setImageBitmap(status.capture);
					}				
				}
				//ロックの変更
				tabListItem.lockView.setVisibility((tabClient.isTabLock ? View.VISIBLE : View.GONE));
				//シフトロックの変更
				tabListItem.shiftLockView.setVisibility((tabClient.isTabShiftLock ? View.VISIBLE : View.GONE));
				//プロテクトの変更
				tabListItem.protectView.setVisibility((tabClient.isTabProtection ? View.VISIBLE : View.GONE));
				break;
			}
		}
	}
	@Override
	public void notifyChangedBrowserState() {
		int longpressActionId = App.getPreferenceInt("conf_operation_newtabbutton_longpress",31);
		// The small icon is redrawn when the toolbar manager reports a status change, or when no
		// drawable has been set yet.
		if(MainController.getInstance().getActionToolbarManager().isChangeStatus(6,longpressActionId) || tabAddButtonSmallImage.getDrawable() == null){
			int iconStatus = MainController.getInstance().getActionToolbarManager().getStatus(6,longpressActionId);
			tabAddButtonSmallImage.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(longpressActionId, iconStatus, ActionToolbarManager.IconColor.TabList,ThemeManager.getSelectThemeInfo()));
		}
	}
	@Override
	public void notifyChangedScreenState(ScreenState state) {
		// A floating strip is never temporarily hidden. A docked one is hidden in fullscreen only
		// when the fullscreen-hide preference is on.
		if(isFloatView){
			isTempHide = false;
		}else{
			if(state.isFullscreen){
				if(App.getPreferenceBoolean("conf_ui_fullscreen_tablist_hide", false)){
					isTempHide = true;
				}else{
					isTempHide = false;
				}
			}else{
				isTempHide = false;
			}
		}
		//表示・非表示
		if(!isFloatView){
			// isTempHide is set before hide() because docked hide() does nothing unless isTempHide
			// is true. Otherwise the keyboard case would leave the strip visible.
			if(state.isShowKeyboard && MainController.getInstance().getConfigrationStatus().isHideBarOnKeyboardShowing){
				isTempHide = true;
				hide(new MainController.UIEventArgs(false,false,false));
			}else if(isTempHide){
				hide(new MainController.UIEventArgs(false,false,false));
			}else{
				isStartScroll = false;
				// Docked show() makes the strip visible only while isTempHide is false, which the
				// branches above ensure.
				show(new MainController.UIEventArgs(false,false,false));
			}			
		}
	}
	@Override
	public void notifyDeployed() {
		deployed = true;
		// Needs layout params from the parent, so it must be called after this view has been
		// added. It then fills the width and wraps the height.
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.FILL_PARENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		this.setLayoutParams(lp);
	}
	@Override
	public void notifyMoveTab(int beforeIndex,int nextIndex, long srcTabId, long targetTabId) {
		// The move is resolved by tab id, and both indexes are taken before removal. For [A,B,C],
		// moving A onto C gives [B,C,A], and moving C onto A gives [C,A,B].
		final int sIndex = getTabIndex(srcTabId);
		final int tIndex = getTabIndex(targetTabId);
		if(sIndex != -1 && tIndex != -1){
			//アイテムの削除
			TabListItem tabListItem = tabList.remove(sIndex);
			// removeViewAt uses the list index, which is valid because list and children share the
			// same order.
			tabItemHolderView.removeViewAt(sIndex);
			//ビューの追加
			if(sIndex < tIndex){
				tabList.add(tIndex,tabListItem);
				tabItemHolderView.addView(tabListItem.view, tIndex);
			}else{
				tabList.add(tIndex,tabListItem);
				tabItemHolderView.addView(tabListItem.view, tIndex);
			}
		}
	}

	@Override
	public void notifyRemoveTab(int closeIndex,long tabId) {
		TabListItem tabListItem = remove(tabId);
		if(tabListItem != null){
			// A visible strip removes the view from the holder directly. Otherwise
			// UIUtil.leaveView is used.
			if(isVisible){
				tabItemHolderView.removeView(tabListItem.view);
			}else{
				UIUtil.leaveView(tabListItem.view);
			}
			//サムネイルの削除
			tabListItem.thumbnailView.setImageBitmap(null);
			tabListItem.thumbnailView.setImageDrawable(null);
		}
	}
	@Override
	public void notifySelectTab(int index, long tabId) {
		// The index argument is ignored, and the position is looked up by tab id instead.
		final int tabIndex = getTabIndex(tabId);
		//取得
		if(tabIndex != -1){
			if(isVisible && MainController.getInstance().getConfigrationStatus().isScrollTablist){
				// Each call stamps scrollId with its own time. A pending worker compares its id
				// with scrollId, so a newer selection stops an older wait or scroll.
				final long id = System.currentTimeMillis();
				final long start;
				this.scrollId = id;
				final int nowBarX = tabScrollView.getScrollX();
				long nowTabId;
				if(MainController.getInstance().getTabManager().getNowTab() == null){
					nowTabId = 0;
				}else{
					nowTabId = MainController.getInstance().getTabManager().getNowTab().getTabId();
				}
				// The delayed scroll runs only when the selected item is not the first and a
				// current tab exists. Otherwise a strip that is already scrolled returns to x 0.
				if(tabIndex > 0 && nowTabId != 0){
					//最初の取得開始時間
					start = System.currentTimeMillis();
					final TabListItem item = this.tabList.get(tabIndex);
					ThreadUtil.run(new Runnable(){
						@Override
						public void run() {
							try{
								//最大一秒まで待機する
								while (id == scrollId && item.view.getWidth() <= 0) {
									//待機時間を超えた場合はスクロールしない
									if(System.currentTimeMillis() - start >= 1000){
										return;
									}
									try{
										Thread.sleep(100);
									}catch (Exception e) {
										Util.LogError(e);
									}					
								}
								if(id == scrollId){
									// The scroll is posted back through App.getHandler() because
									// the scroll view is changed from there rather than from the
									// worker thread.
									App.getHandler().post(new Runnable(){
										@Override
										public void run() {
											try{
												//選択タブの左側が少し見える位置までスクロール
												int nextBarX = item.view.getLeft() - item.view.getWidth() / 4;
												if(nextBarX != nowBarX){
													tabScrollView.smoothScrollTo(nextBarX, 0);
												}
											}catch (Exception e) {
												Util.LogError(e);
											}
										}
									});
								}
							}catch (Exception e) {
								Util.LogError(e);
							}
						}
					});
				}else if(nowBarX > 0){
					try{
						tabScrollView.smoothScrollTo(0, 0);
					}catch (Exception e) {
						Util.LogError(e);
					}
				}
			}
			
			int size = tabList.size();
			// Marks the matched item as selected and every other item as unselected. This runs
			// whether or not the strip is visible or scrolled.
			for (int i = 0; i < size; i++) {
				TabListItem tabListItem = tabList.get(i);
				tabListItem.selectView.setSelected((i == tabIndex));
			}
		}
	}
	@Override
	public void notifyUndeployed() {
		deployed = false;
	}
	
	/**
	 * アニメーションありでリストを表示する
	 */
	public void show(MainController.UIEventArgs e){
		// Does nothing if the view is already VISIBLE. In docked mode isVisible becomes true even
		// when isTempHide keeps the view GONE.
		if(getVisibility() != View.VISIBLE){
			isVisible = true;
			if(!isFloatView){
				if(!isTempHide){
					setVisibility(View.VISIBLE);				
				}
			}else{
				setVisibility(View.VISIBLE);				
				if(animator != null && animator.isRunning()){
					animator.cancel();
				}
				// isLinkMenu suppresses the controller notification.
				if(!e.isLinkMenu){
					MainController.getInstance().notifyShowTabList(e);
				}
				if(MainController.getInstance().getConfigrationStatus().isEnableUIAnimation){
					animator = ObjectAnimator.ofFloat(this, "translationY", 0);
					animator.setDuration(UIUtil.UI_PARTS_ANIMATE_DULATION);
					animator.addListener(new Animator.AnimatorListener(){
						@Override
						public void onAnimationCancel(Animator arg0) {}
						@Override
						public void onAnimationEnd(Animator arg0) {
							// Animator.cancel() also triggers onAnimationEnd, so the check skips
							// the scroll when a hide has cancelled this show.
							if(isVisible){
								TabClient tab = MainController.getInstance().getTabManager().getNowTab();
								if(tab != null){
									// Re-runs the selection once the strip is in place, so the
									// current tab is scrolled into view now that isVisible is
									// true.
									notifySelectTab(getTabIndex(tab.getTabId()),tab.getTabId());
								}
							}
						}
						@Override
						public void onAnimationRepeat(Animator arg0) {}
						@Override
						public void onAnimationStart(Animator arg0) {}
					});
					animator.start();
				}else{
					setTranslationY(0);
					TabClient tab = MainController.getInstance().getTabManager().getNowTab();
					if(tab != null){
						notifySelectTab(getTabIndex(tab.getTabId()),tab.getTabId());
					}
				}
			}
		}
	}
	public void hide(final MainController.UIEventArgs e){
		// Docked mode hides only while isTempHide is set. Floating mode always clears isVisible,
		// notifies the controller unless isLinkMenu is set, and slides out.
		isStartScroll = false;
		if(getVisibility() != View.GONE){
			if(!isFloatView){
				if(isTempHide){
					setVisibility(View.GONE);
					isVisible = false;
				}
			}else{
				isVisible = false;
				if(animator != null && animator.isRunning()){
					animator.cancel();
				}
				if(!e.isLinkMenu){
					MainController.getInstance().notifyHideTabList(e);
				}
				tabScrollView.smoothScrollTo(tabScrollView.getScrollX(), 0);
				// The slide is skipped when the address bar is being focused. In that case the
				// offset and GONE are applied at once in the else branch.
				if(MainController.getInstance().getConfigrationStatus().isEnableUIAnimation && !e.isFocusAddressbar){
					if(barLocation == 0 || barLocation == 2){
						animator = ObjectAnimator.ofFloat(this, "translationY", -ANIMATION_TRANSLATION_Y);
					}else{
						animator = ObjectAnimator.ofFloat(this, "translationY", ANIMATION_TRANSLATION_Y);
					}
					animator.setDuration(UIUtil.UI_PARTS_ANIMATE_DULATION);
					animator.addListener(new Animator.AnimatorListener(){
						@Override
						public void onAnimationCancel(Animator arg0) {}
						@Override
						public void onAnimationEnd(Animator arg0) {
							setVisibility(View.GONE);
						}
						@Override
						public void onAnimationRepeat(Animator arg0) {}
						@Override
						public void onAnimationStart(Animator arg0) {}
					});
					animator.start();
				}else{
					if(barLocation == 0 || barLocation == 2){
						setTranslationY(-ANIMATION_TRANSLATION_Y);
					}
					else{
						setTranslationY(ANIMATION_TRANSLATION_Y);
					}
					setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * Pairs a tab with the views of its inflated row. Items are created only in notifyAddTab,
	 * which fills every field.
	 */
	private static class TabListItem {
		public TabClient tab = null;
		public View view = null;
        public View selectView = null;
        public ImageView thumbnailView = null;
        public ImageView deleteView = null;
        public TextView titleView = null;
        public ImageView protectView = null;
        public ImageView lockView = null;
        public ImageView shiftLockView = null;
	}
}
