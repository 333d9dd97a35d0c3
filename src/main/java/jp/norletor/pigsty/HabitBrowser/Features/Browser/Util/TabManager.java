/*
 * Keeps the browser's ordered tab list and the selected tab, and handles adding, selecting,
 * copying, restoring and removing tabs. Adding goes through addTab, which may divert a URL to a
 * pattern rule or a javascript: call. It then inserts a new TabClient at a position set by
 * configuration, notifies the UI manager, and selects the tab directly or with a scale-up
 * animation. Removing goes through removeTab, which saves the tab to the tab history table and
 * picks the next tab by a configured rule. It then switches at once or slides the old view away,
 * running the completion listener when the slide ends. nowTab is shared state: selectTab sets it
 * immediately, while the UI updates run later through the tab's callback.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.animation.Animator;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Util.ArchiveManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Tab.Model.TabInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Tab.Util.TabDataManager;
import jp.norletor.pigsty.HabitBrowser.Features.TabHistory.Table.TableTabHistory;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Util.UserScriptManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IDManager;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Manager.IManager;
import jp.norletor.pigsty.HabitBrowser.Util.UI.ToastManager;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * tabList is the single ordered store of tabs and is handed out by reference through getTabList.
 * Its positions are the indexes sent to the UI manager in notifyAddTab, notifySelectTab and
 * notifyRemoveTab.
 */
public class TabManager implements IManager
{
	
	/**
	 * OnTabManagerCompleteListenerクラス
	 * <p>
	 * TabManagerの処理完了リスナー
	 * </p>
	 */
	public interface OnTabManagerCompleteListener
	{
		
		/**
		 * Run by executeCompleteListener, which catches and logs any exception thrown here. When
		 * removeTab animates, the call is deferred until the slide-out ends.
		 */
		void onComplete();
		
	}
	
	/**
	 * TabAnimationInfoクラス
	 * <p>
	 * タブアニメーションの情報
	 * </p>
	 */
	public static class TabAnimationInfo
	{
		
		/**
		 * Filled by readyTabAnimation and read by the animation end listeners. The listeners clear
		 * the tabs' isAnimation flags, restore special views and remove captureView from nowView.
		 */
		public boolean isNowTabSpecialView = false;
		public boolean isNextTabSpecialView = false;
		public TabClient nowTab = null;
		public TabClient nextTab = null;
		public View nowView = null;
		public View nextView = null;
		/**
		 * Holds the shared speedDialCaptureView even when the current tab is not a speed dial, so
		 * the end listeners check that it is really a child of nowView before removing it.
		 */
		public ImageView captureView = null;
		
	}
	
	/**
	 * タブリスト
	 */
	private List<TabClient> tabList = new ArrayList<TabClient>();
	
	/**
	 * 現在選択中のタブ
	 */
	private TabClient nowTab = null;
	
	/**
	 * スピードダイアルのスクリーンショット用のView
	 */
	private ImageView speedDialCaptureView = null;
	
	/**
	 * タブ追加のアニメーションを行う
	 */
	private void addTabAnimation(final TabClient add)
	{
		// When the animation setting is off, or no tab is selected yet, the new tab is selected
		// with no animation at all.
		if (MainController.getInstance().getConfigrationStatus().isEnableTabAnimation == false)
		{
			// アニメーション無し追加モードにより、直接タブを切り替え
			selectTab(add);
			return;
		}
		// 現在のタブを取得
		TabClient now = getNowTab();
		if (now == null)
		{
			// 現在のタブが無い為、直接タブを選択
			selectTab(add);
			return;
		}
		// 追加アニメーションの準備
		final TabAnimationInfo info = readyTabAnimation(now, add);
		// Only before KitKat does the view start fully transparent. The final animate call fades
		// alpha to 1 as well as scaling, so on those versions the tab fades in while it grows.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			info.nextView.setAlpha(0F);
		}
		// The new view grows from 30% to full size over 400 ms.
		info.nextView.setScaleX(0.3F);
		info.nextView.setScaleY(0.3F);
		// UIの変更を予約
		MainController.getInstance().getUiManager().notifySelectTab(getTabIndex(add.getTabId()), add.getTabId());
		// The tab strip and address bar switch to the new tab before the animation starts, and
		// nowTab is reassigned right away. Callers of getNowTab therefore already see the new tab
		// while it is still growing.
		MainController.getInstance().getUiManager().notifyChangeAddress(add.getWebView().getPageUrl());
		// 非アクティブにする
		add.getWebView().isAddPanel = true;
		// タブを描画
		MainController.getInstance().setBrowserToFrontPanelTemp(info.nextView, -1);
		// タブを切り替え
		nowTab = add;
		// アニメーション設定
		info.nextView.animate().setDuration(400);
		// The end listener performs the real selectTab once the animation finishes, because
		// selection for this path is not done up front.
		info.nextView.animate().setListener(new Animator.AnimatorListener()
		{
			
			@Override
			public void onAnimationCancel(Animator animation)
			{}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// 現在のタブのアニメーション無効化
				try
				{
					// Each cleanup step has its own try block, so a failure in one step does not
					// skip the final selectTab or the speed-dial reparenting.
					if (info.nowTab.getWebView() != null)
					{
						info.nowTab.getWebView().isAnimation = false;
					}
				} catch (Exception ex)
				{}
				// 追加したタブのアニメーション無効化
				try
				{
					if (info.nextTab.getWebView() != null)
					{
						info.nextTab.getWebView().isAnimation = false;
						// Once the animation flag is cleared, bindSpecialView is called,
						// presumably to reattach any special view that was held back while the tab
						// was animating.
						info.nextTab.getWebView().bindSpecialView();
					}
				} catch (Exception ex)
				{}
				// アニメーションのリスナーを除去
				try
				{
					info.nowView.animate().setListener(null);
					info.nextView.animate().setListener(null);
				} catch (Exception ex)
				{}
				// ダミービューを削除
				try
				{
					// Removes the speed-dial screenshot that readyTabAnimation attached to the
					// outgoing WebView, but only if it is still a child of that WebView.
					if (info.nowView instanceof ViewGroup)
					{
						ViewGroup viewGroup = (ViewGroup)info.nowView;
						if (viewGroup.indexOfChild(info.captureView) > -1)
						{
							viewGroup.removeView(info.captureView);
						}
					}
				} catch (Exception ex)
				{}
				// 新しいタブを選択状態に
				try
				{
					selectTab(info.nextTab);
				} catch (Exception ex)
				{}
				// スピードダイアルを表示する場合は離脱処理を行う
				if (info.isNextTabSpecialView)
				{
					// When the new tab shows the speed dial, its view is moved out of the
					// temporary front position and back into the speed-dial panel.
					UIUtil.leaveView(info.nextView);
					MainController.getInstance().getSpeedDialPanel().addView(info.nextView);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animator animation)
			{}
			
			@Override
			public void onAnimationStart(Animator animation)
			{}
			
		});
		// 実行
		info.nextView.animate().alpha(1F).scaleX(1.0F).scaleY(1.0F);
	}
	
	/**
	 * タブを削除するアニメーションを行う
	 */
	private void animationDeleteTab(final TabClient now, final TabClient next, final OnTabManagerCompleteListener listener)
	{
		// 削除アニメーションの準備
		final TabAnimationInfo info = readyTabAnimation(now, next);
		// 次に表示するViewをレイアウトから離脱させる。
		UIUtil.leaveView(info.nextView);
		// 次に表示するタブを前面に表示
		MainController.getInstance().setBrowserToFrontPanelTemp(info.nextView, MainController.getInstance().getBrowserPanel().getChildCount() - 1);
		// アニメーション設定
		info.nowView.animate().setDuration(200);
		// Slides the closing tab's view down by its own height over 200 ms. Before that, the next
		// tab's view is detached and placed in the browser panel at the index just below the last
		// child.
		info.nowView.animate().setListener(new Animator.AnimatorListener()
		{
			
			@Override
			public void onAnimationCancel(Animator animation)
			{}
			
			// The completion listener runs first in this listener. The cleanup order then matches
			// addTabAnimation, except that the outgoing view is also detached from its layout.
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// コンプリートリスナー実行
				executeCompleteListener(listener);
				// 現在のタブのアニメーション無効化
				if (info.nowTab.getWebView() != null)
				{
					info.nowTab.getWebView().isAnimation = false;
				}
				// 次のタブのアニメーション無効化
				if (info.nextTab.getWebView() != null)
				{
					info.nextTab.getWebView().isAnimation = false;
					info.nextTab.getWebView().bindSpecialView();
				}
				// アニメーションのリスナーを除去
				info.nowView.animate().setListener(null);
				info.nextView.animate().setListener(null);
				// ダミーの画面を消去
				if (info.nowView instanceof ViewGroup)
				{
					ViewGroup viewGroup = (ViewGroup)info.nowView;
					if (viewGroup.indexOfChild(info.captureView) > -1)
					{
						viewGroup.removeView(info.captureView);
					}
				}
				// 現在表示中のViewをレイアウトから離脱
				UIUtil.leaveView(info.nowView);
				// 次のタブを選択し現在のタブを削除
				try
				{
					selectTab(info.nextTab);
					// The old tab is closed only after the next one is selected. removeTab has
					// already taken it out of tabList before starting this animation.
					info.nowTab.close();
				} catch (Exception ex)
				{}
				// スピードダイアルを表示する場合は離脱処理を行う
				if (info.isNextTabSpecialView)
				{
					UIUtil.leaveView(info.nextView);
					MainController.getInstance().getSpeedDialPanel().addView(info.nextView);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animator animation)
			{}
			
			@Override
			public void onAnimationStart(Animator animation)
			{}
			
		});
		// 実行
		info.nowView.animate().translationY(info.nowView.getHeight());
	}
	
	/**
	 * コンプリートリスナーを実行
	 */
	private void executeCompleteListener(OnTabManagerCompleteListener completeListener)
	{
		// コンプリートリスナー実行
		if (completeListener != null)
		{
			// A null listener is ignored. Exceptions are logged and not rethrown, so removeTab
			// still completes its UI notifications.
			try
			{
				completeListener.onComplete();
			} catch (Exception ex)
			{
				Util.LogError(ex);
			}
		}
	}
	
	/**
	 * 追加位置の取得
	 */
	private int getAddTabIndex(long parentTabId)
	{
		// 新規のタブ設定を取得
		int conf = MainController.getInstance().getConfigrationStatus().addTabLocation;
		// addTabLocation picks the insert position. 0 means the end of the list, 1 means right
		// after the current tab, and 2 means after the last tab of the parent's group. Any other
		// value gives 0, the front of the list.
		int nowIndex = 0;
		TabClient now = getNowTab();
		if (conf == 0)
		{
			// リストの末尾に追加
			nowIndex = getTabList().size();
		}
		else if (conf == 1)
		{
			// 選択タブの隣に追加
			if (now != null)
			{
				// If the current tab is not in the list, getTabIndex gives -1, which becomes 0
				// here and then falls back to the end.
				nowIndex = (getTabIndex(now.getTabId()) + 1);
			}
			if (nowIndex == 0)
			{
				// 選択タブが無い為、リストの末尾に追加
				nowIndex = getTabList().size();
			}
		}
		else if (conf == 2)
		{
			// 連結タブの最後尾に追加
			if (nowTab != null)
			{
				// Takes the last match. For example, with [A(id 1), B(parent 1), C] and
				// parentTabId 1, the matches are at indexes 0 and 1, so the result is 2, just
				// before C.
				int index = 0;
				for (TabClient tab : getTabList())
				{
					if ((tab.getTabId() == parentTabId) || (tab.getParentTabId() == parentTabId))
					{
						// 連結タブの次の位置を設定
						nowIndex = index + 1;
					}
					index++;
				}
			}
			if (nowIndex == 0)
			{
				// 親タブが無い為、リストの末尾に追加
				nowIndex = getTabList().size();
			}
		}
		return nowIndex;
	}
	
	/**
	 * 左へ移動
	 */
	private TabClient getDeleteLeftTab(TabClient tab)
	{
		// The position counts every list entry, including closed ones, but only an open tab can
		// match. If the tab is not found, the position stays 0.
		int nowIndex = 0;
		int nowPos = 0;
		for (TabClient t : getTabList())
		{
			if (t.isClosed() == false)
			{
				if (t.getTabId() == tab.getTabId())
				{
					nowPos = nowIndex;
					break;
				}
			}
			nowIndex++;
		}
		// A tab at the front moves focus to index 1. Any other tab moves focus to the entry before
		// it. The result may be a closed tab, which removeTab replaces with the last entry.
		if (nowPos == 0)
		{
			nowPos++;
		}
		else
		{
			nowPos--;
		}
		return getTabList().get(nowPos);
	}
	
	/**
	 * 親へ移動
	 */
	private TabClient getDeleteParentTab(TabClient tab)
	{
		// Returns the open tab whose id equals the closing tab's parent id. With no such tab, it
		// uses the relative rule.
		for (TabClient t : getTabList())
		{
			if (t.isClosed() == false)
			{
				if (t.getTabId() == tab.getParentTabId())
				{
					return t;
				}
			}
		}
		return getDeleteRelativeTab(tab);
	}
	
	/**
	 * 相対的に移動
	 */
	private TabClient getDeleteRelativeTab(TabClient tab)
	{
		// Prefers the closing tab's first open child in list order.
		List<TabClient> childList = new ArrayList<TabClient>();
		TabClient parentTab = null;
		for (TabClient t : getTabList())
		{
			if (t.isClosed() == false)
			{
				if (t.getParentTabId() == tab.getTabId())
				{
					// 削除するタブのIDと親IDが一致する場合は、子供タブのリストに格納
					childList.add(t);
				}
			}
		}
		// With no children, it looks at open siblings, meaning tabs that share a non-zero parent
		// id, in list order.
		if (childList.size() > 0)
		{
			// 次の子供へ移動する
			return childList.get(0);
		}
		else
		{
			// 兄弟タブから次のタブを選択
			childList.clear();
			int nowIndex = 0;
			int nowPos = 0;
			for (TabClient t : getTabList())
			{
				if (t.isClosed() == false)
				{
					if (t.getTabId() == tab.getParentTabId())
					{
						parentTab = t;
					}
					// A root tab, with parent id 0, has no siblings collected here, so it goes
					// straight to the parent or right-tab fallback.
					if (tab.getParentTabId() != 0)
					{
						if (t.getParentTabId() == tab.getParentTabId())
						{
							childList.add(t);
							if (tab.getTabId() == t.getTabId())
							{
								nowPos = nowIndex;
							}
							nowIndex++;
						}
					}
				}
			}
			// Moves to the next sibling, or to the previous one when the tab is the last sibling.
			// For example, with siblings [X, Y, Z], closing Y gives Z and closing Z gives Y.
			if (childList.size() > 1)
			{
				if (nowPos == childList.size() - 1)
				{
					nowPos--;
				}
				else
				{
					nowPos++;
				}
				return childList.get(nowPos);
			}
			else
			{
				// When the closing tab is the only sibling, focus goes to its open parent; failing
				// that, to the right-hand neighbour.
				if (parentTab != null)
				{
					// 親へ移動
					return parentTab;
				}
				else
				{
					return getDeleteRightTab(tab);
				}
			}
		}
	}
	
	/**
	 * 右へ移動
	 */
	private TabClient getDeleteRightTab(TabClient tab)
	{
		// The loop has no break, and closed entries still advance the index, so nowPos is the list
		// position of the last open entry with this id.
		int nowIndex = 0;
		int nowPos = 0;
		for (TabClient t : getTabList())
		{
			if (t.isClosed() == false)
			{
				if (t.getTabId() == tab.getTabId())
				{
					nowPos = nowIndex;
				}
			}
			nowIndex++;
		}
		// The last entry in the list moves focus to the one before it; any other entry moves focus
		// to the one after it.
		if (nowPos == getTabList().size() - 1)
		{
			nowPos--;
		}
		else
		{
			nowPos++;
		}
		return getTabList().get(nowPos);
	}
	
	/**
	 * 削除後に選択するタブを取得
	 */
	private TabClient getDeleteSelectTab(TabClient tab)
	{
		// deleteFocusLocation 1 means parent, 2 means right and 3 means left. 0 and any unknown
		// value use the relative rule.
		switch (MainController.getInstance().getConfigrationStatus().deleteFocusLocation)
		{
			case 1:
				return getDeleteParentTab(tab);
			case 2:
				return getDeleteRightTab(tab);
			case 3:
				return getDeleteLeftTab(tab);
			default:
				return getDeleteRelativeTab(tab);
		}
	}
	
	/**
	 * 空白のタブを追加
	 */
	public TabClient addBlankTab()
	{
		// Selected, with animation as configured and no toast. isChild is true, so the tab becomes
		// a child of the current tab and is placed by getAddTabIndex.
		return addTab(null, true, MainController.getInstance().getConfigrationStatus().isEnableTabAnimation, false, false, true, false, null);
	}
	
	/**
	 * コンテキストメニュータブを追加
	 */
	public TabClient addContextmenuTab(String url, boolean isBackground, Map<String, String> header)
	{
		// A background open leaves the tab unselected and may show a toast. The header map is
		// passed through to loadUrl.
		return addTab(url, !isBackground, MainController.getInstance().getConfigrationStatus().isEnableTabAnimation, MainController.getInstance().getConfigrationStatus().isShowBackgroundTabToast, false,
				true, false, header);
	}
	
	/**
	 * インテントからの場合のタブを追加
	 */
	public TabClient addIntentTab(String url)
	{
		// isIntent is true, so the new tab's intentIndex starts at 0. The tab is appended, not
		// placed as a child.
		return addTab(url, true, MainController.getInstance().getConfigrationStatus().isEnableTabAnimation, false, true, false, false, null);
	}
	
	/**
	 * インテントからの場合のタブを追加
	 */
	public TabClient addIntentTab(String url, boolean isFromHabit)
	{
		// Same as the other intent variant, except that isFromHabit also skips the URL pattern
		// check.
		return addTab(url, true, MainController.getInstance().getConfigrationStatus().isEnableTabAnimation, false, true, false, isFromHabit, null);
	}
	
	/**
	 * タブを追加
	 */
	public TabClient addNewTab(String url, boolean isSelect)
	{
		// Adds a non-child tab at the end, with no toast and no header.
		return addTab(url, isSelect, MainController.getInstance().getConfigrationStatus().isEnableTabAnimation, false, false, false, false, null);
	}
	
	/**
	 * タブを追加
	 */
	public TabClient addNewTab(String url, boolean isSelect, boolean isFromHabit)
	{
		return addTab(url, isSelect, MainController.getInstance().getConfigrationStatus().isEnableTabAnimation, false, false, false, isFromHabit, null);
	}
	
	/**
	 * タブを追加
	 */
	public TabClient addTab(final String url, final boolean isSelect, boolean isAnimation, boolean isShowToast, final boolean isIntent, boolean isChild, boolean isFromHabit,
			final Map<String, String> header)
	{
		// Unless the URL comes from isFromHabit, a matching URL pattern handles it and no tab is
		// created. The method then returns null.
		if (Is.isBlank(url) == false)
		{
			if (isFromHabit == false)
			{
				// パターンマッチを実行
				if (UrlPatternManager.execPattern(url, true))
				{
					return null;
				}
			}
		}
		if (Is.isBlank(url) == false)
		{
			// A javascript: URL does not open a tab. The part after the prefix runs in the current
			// tab's WebView, and null is returned even when no tab exists to run it.
			if (url.startsWith("javascript:"))
			{
				if ((nowTab == null) || (nowTab.getWebView() == null))
				{
					return null;
				}
				// javascriptを実行
				UserScriptManager.executeJavaScript(nowTab.getWebView(), url.substring("javascript:".length()));
				return null;
			}
		}
		TabClient now = getNowTab();
		// With no current tab there is no outgoing view to animate from.
		if (now == null)
		{
			// 現在のタブが無いためアニメーション無し
			isAnimation = false;
		}
		// タブを作成
		TabClient tab = new TabClient();
		// 外部からのインテントアクセスの場合はインデックスを０に
		tab.intentIndex = isIntent ? 0 : -1;
		// 親タブに指定する
		if (isChild)
		{
			if (now != null)
			{
				tab.setParentTabId(now.getTabId());
			}
		}
		// By default the tab is inserted at the number of open tabs. Only child tabs with a
		// current parent use the configured location.
		int addIndex = getTabCount();
		if (isChild)
		{
			if (now != null)
			{
				// 位置を指定
				addIndex = getAddTabIndex(now.getTabId());
			}
		}
		tabList.add(addIndex, tab);
		// タブを追加
		MainController.getInstance().getUiManager().notifyAddTab(tab, addIndex);
		if (isSelect)
		{
			// Without animation the tab becomes current before it loads. The load call is told the
			// tab is selected only in this case.
			if (isAnimation == false)
			{
				nowTab = tab;
			}
		}
		if (Is.isBlank(url))
		{
			// 空白ページのロードを実行
			tab.blankPage();
		}
		else
		{
			// URLをロードする。
			tab.loadUrl(url, header, (isSelect && (isAnimation == false)), true, isFromHabit);
		}
		// タブを選択状態にする
		if (isSelect)
		{
			// The animated path lets addTabAnimation reassign nowTab; the plain path selects the
			// tab at once.
			if (isAnimation)
			{
				// アニメーションを行う。
				addTabAnimation(tab);
			}
			else
			{
				// アニメーションせず選択状態にする
				selectTab(tab);
			}
		}
		else
		{
			// タブを選択せず追加する場合は、背面にAddViewを実行
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				// From KitKat on, an unselected tab's WebView is attached to the back panel
				// straight away.
				MainController.getInstance().getBrowserBackPanel().addView(tab.getWebView());
			}
			if (isShowToast)
			{
				ToastManager.show(MainController.getInstance().getContext(), App.getStrings(R.string.toast_newtab_background));
			}
		}
		// Buttonの更新を呼び出し
		MainController.getInstance().getUiManager().notifyChangedBrowserState(7, 8, 28, 67, 68);
		
		return tab;
	}
	
	/**
	 * 設定を適用
	 */
	public void applySettings()
	{
		// Applies settings only to tabs that are open and have a WebView, then to the WebView
		// manager.
		for (TabClient tab : tabList)
		{
			if (tab.isClosed() == false)
			{
				if (tab.getWebView() != null)
				{
					tab.getWebView().applySettings();
				}
			}
		}
		MainController.getInstance().getWebViewManager().applySettings();
	}
	
	/**
	 * タブを左へ移動できるか
	 */
	public boolean canMoveTabLeft()
	{
		// Both move checks use the position in the full list and require a current tab and at
		// least two entries.
		boolean isEnable = false;
		TabClient tab = getNowTab();
		if (tab != null)
		{
			// タブの数
			int size = getTabList().size();
			if (size > 1)
			{
				int index = getTabIndex(tab.getTabId());
				if (index > 0)
				{
					isEnable = true;
				}
			}
		}
		return isEnable;
	}
	
	/**
	 * タブを右へ移動できるか
	 */
	public boolean canMoveTabRight()
	{
		boolean isEnable = false;
		TabClient tab = getNowTab();
		if (tab != null)
		{
			// タブの数
			int size = getTabList().size();
			if (size > 1)
			{
				int index = getTabIndex(tab.getTabId());
				if (index < (size - 1))
				{
					isEnable = true;
				}
			}
		}
		return isEnable;
	}
	
	/**
	 * 次のタブに移動可能か
	 */
	public boolean canSelectNextTab()
	{
		// With tab looping enabled, any list of two or more tabs allows the move. Otherwise the
		// current tab must not be the last entry, or the first entry for the previous-tab check.
		return ((nowTab != null) && (tabList.size() > 1) && (MainController.getInstance().getConfigrationStatus().isEnableTabLoop || (getTabIndex(nowTab.getTabId()) < (tabList.size() - 1))));
	}
	
	/**
	 * 前のタブに移動可能か
	 */
	public boolean canSelectPrevTab()
	{
		return ((nowTab != null) && (tabList.size() > 1) && (MainController.getInstance().getConfigrationStatus().isEnableTabLoop || (getTabIndex(nowTab.getTabId()) > 0)));
	}
	
	/**
	 * タブを複製
	 */
	public void copyTab(TabClient srcTab)
	{
		// Snapshots the source tab and gives the copy a fresh id from IDManager, so it does not
		// share the source's id for lookups, history or UI notifications.
		TabInfo info = TabDataManager.createTabInfo(srcTab);
		// タブ情報を復元
		// IDの再割り当て
		info.setTabId(IDManager.newId());
		TabClient tab = new TabClient();
		// Lock, shift-lock and protection flags are copied. isInitLoad is false because restoreTab
		// supplies the content.
		tab.setTabId(info.getTabId());
		tab.setParentTabId(info.getParentTabId());
		tab.isTabLock = info.isTabLock();
		tab.isTabShiftLock = info.isTabShiftLock();
		tab.isTabProtection = info.isTabProtection();
		tab.isInitLoad = false;
		// The copy is placed using the source's parent id, so with location 2 it lands at the end
		// of the source's group.
		int index = getAddTabIndex(info.getParentTabId());
		tabList.add(index, tab);
		// タブを追加
		MainController.getInstance().getUiManager().notifyAddTab(tab, index);
		tab.restoreTab(info, true);
		// タブを選択状態にする
		selectTab(tab);
	}
	
	/**
	 * 削除処理を行う
	 */
	@Override
	public void destroy()
	{
		// Close failures are swallowed so every tab gets a close attempt before the list is
		// cleared. nowTab is left unchanged.
		for (TabClient tab : tabList)
		{
			try
			{
				tab.close();
			} catch (Exception ex)
			{}
		}
		tabList.clear();
		// Drops both bitmap and drawable references of the reused speed-dial screenshot view so
		// the capture can be freed.
		if (speedDialCaptureView != null)
		{
			speedDialCaptureView.setImageBitmap(null);
			speedDialCaptureView.setImageDrawable(null);
			speedDialCaptureView = null;
		}
	}
	
	/**
	 * 現在のタブをを取得
	 */
	public TabClient getNowTab()
	{
		return nowTab;
	}
	
	/**
	 * IDからタブを取得
	 */
	public TabClient getTab(long tabId)
	{
		// Searches every entry, closed or not, and returns null when the id is unknown.
		for (TabClient tab : tabList)
		{
			if (tab.getTabId() == tabId)
			{
				return tab;
			}
		}
		return null;
	}
	
	/**
	 * タブ数を取得
	 */
	public int getTabCount()
	{
		// Counts only entries whose isClosed() is false, whereas getTabIndex and
		// getTabList().size() count every entry.
		int size = 0;
		if (tabList == null)
		{
			size = 0;
		}
		else
		{
			for (TabClient client : tabList)
			{
				if (client.isClosed() == false)
				{
					size++;
				}
			}
		}
		return size;
	}
	
	/**
	 * IDからタブの位置を取得
	 */
	public int getTabIndex(long tabId)
	{
		// Returns the position among all entries, or -1 when no entry has this id.
		int index = 0;
		for (TabClient tab : tabList)
		{
			if (tab.getTabId() == tabId)
			{
				return index;
			}
			index++;
		}
		return -1;
	}
	
	/**
	 * タブリストを取得
	 */
	public List<TabClient> getTabList()
	{
		// Returns the live field, so a change made by a caller changes this manager's state.
		return tabList;
	}
	
	/**
	 * 現在選択状態か
	 */
	public boolean isCurrentTab(long tabId)
	{
		if ((nowTab != null) && (nowTab.getTabId() == tabId))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * タブ移動通知
	 */
	public void notifyMoveTab(int nowIndex, int nextIndex)
	{
		// The target index is applied to the list after removal. For example, [A, B, C] with a
		// move from 0 to 2 becomes [B, C] and then [B, C, A].
		TabClient tabToolbarItem = tabList.remove(nowIndex);
		if (nowIndex < nextIndex)
		{
			tabList.add(nextIndex, tabToolbarItem);
		}
		else
		{
			tabList.add(nextIndex, tabToolbarItem);
		}
	}
	
	/**
	 * アーカイブを開く
	 */
	public void openArchive(long id, String url)
	{
		// Archive tabs are appended at the open-tab count and marked isArchive, so removeTab does
		// not write them to tab history.
		TabClient tab = new TabClient();
		tab.isArchive = true;
		int addIndex = getTabCount();
		tabList.add(addIndex, tab);
		// タブを追加
		MainController.getInstance().getUiManager().notifyAddTab(tab, addIndex);
		tab.blankPage();
		// タブを選択状態にする
		selectTab(tab);
		// アーカイブを開く
		ArchiveManager.loadPage(tab.getWebView(), id, url);
	}
	
	/**
	 * タブアニメーションの準備を行う。
	 */
	public TabAnimationInfo readyTabAnimation(TabClient nowTab, TabClient nextTab)
	{
		// The nowTab parameter hides the field, so this method never changes the selection. Both
		// WebViews must be non-null, because their isAnimation flags are set without checks.
		TabAnimationInfo info = new TabAnimationInfo();
		info.nowTab = nowTab;
		info.nextTab = nextTab;
		// 選択準備
		info.nextTab.notifySelectTabReady();
		// アニメーションフラグを有効に
		nowTab.getWebView().isAnimation = true;
		nextTab.getWebView().isAnimation = true;
		// Viewを作成
		if (SpecialViewManager.isSpeeddialView(nowTab))
		{
			// 現在のタブがスピードダイアルの場合はスクリーンショットにする
			info.isNowTabSpecialView = true;
			// SpecialViewManager.capture is shared. The current speed dial is captured only when
			// that field is null, and a null result leaves no overlay.
			boolean isCaptureEmpty = (SpecialViewManager.capture == null);
			if (isCaptureEmpty)
			{
				// 現在のスピードダイアルのスクリーンショットを取得
				SpecialViewManager.capture = nowTab.getWebView().createCapture(false, false);
			}
			if (SpecialViewManager.capture != null)
			{
				// The ImageView is created once and gets the bitmap only at creation. Later calls
				// reuse it, detaching it from its previous parent before adding it to the outgoing
				// WebView.
				if (speedDialCaptureView == null)
				{
					speedDialCaptureView = new ImageView(MainController.getInstance().getActivity());
					speedDialCaptureView.setImageBitmap(SpecialViewManager.capture);
				}
				// スクリーンショットViewを現在のレイアウトから離脱させる。
				UIUtil.leaveView(speedDialCaptureView);
				// 現在のタブのViewにスクリーンショットを追加
				UIUtil.addView(nowTab.getWebView(), speedDialCaptureView);
			}
			// The live speed-dial panel is hidden while the screenshot stands in for it during the
			// transition.
			MainController.getInstance().getSpeedDialPanel().setVisibility(View.GONE);
		}
		// Always stores the field, which may be null if no capture was ever made.
		info.captureView = speedDialCaptureView;
		info.nowView = nowTab.getWebView();
		// An incoming speed-dial tab animates the UI manager's speed-dial view instead of its
		// WebView. The end listeners later return that view to the speed-dial panel.
		if (SpecialViewManager.isSpeeddialView(nextTab))
		{
			// 次のタブがスピードダイアルの場合はスピードダイアルViewにする
			info.nextView = MainController.getInstance().getUiManager().getSpeedDialView();
			info.isNextTabSpecialView = true;
		}
		else
		{
			info.nextView = nextTab.getWebView();
		}
		return info;
	}
	
	/**
	 * 全てのタブを削除する
	 */
	public void removeAllTab()
	{
		// Protected tabs survive removeOtherTab. The current tab is then closed only if
		// canTabClose allows it.
		removeOtherTab(nowTab);
		if (nowTab.canTabClose())
		{
			removeTab(nowTab, null);
		}
	}
	
	/**
	 * 左に開いたタブを全て閉じる
	 */
	public void removeLeftTabs(TabClient target)
	{
		// The target is selected first, so each removal below takes removeTab's non-current
		// branch, which closes tabs without animation or reselection.
		if (nowTab.getTabId() != target.getTabId())
		{
			// 選択タブを一時的に変更
			selectTab(target);
		}
		// ターゲットId
		long nowId = target.getTabId();
		// 閉じるターゲット
		List<TabClient> removeList = new ArrayList<TabClient>();
		// 対象を収集
		int size = tabList.size();
		boolean isReached = false;
		// Collects every entry before the target. Collecting into a separate list first keeps the
		// loop from changing tabList while it iterates.
		for (int i = 0; i < size; i++)
		{
			if (tabList.get(i).getTabId() == nowId)
			{
				isReached = true;
				continue;
			}
			if (isReached == false)
			{
				removeList.add(tabList.get(i));
			}
		}
		// Protected tabs are skipped at removal time. History is saved for each removed tab
		// through the two-argument removeTab.
		for (TabClient tab : removeList)
		{
			if (tab.isTabProtection == false)
			{
				// 削除実行
				removeTab(tab, null);
			}
		}
	}
	
	/**
	 * 他のタブを全て閉じる
	 */
	public void removeOtherTab(TabClient target)
	{
		// The same pattern as removeLeftTabs: select the target, then remove every other
		// unprotected entry.
		if (target.getTabId() != nowTab.getTabId())
		{
			// 選択タブを一時的に変更
			selectTab(target);
		}
		// ターゲットId
		long nowId = target.getTabId();
		// 閉じるターゲット
		List<TabClient> removeList = new ArrayList<TabClient>();
		// 対象を収集
		int size = tabList.size();
		// Protection is filtered while collecting, before any removal changes the list.
		for (int i = 0; i < size; i++)
		{
			TabClient tab = tabList.get(i);
			if (tab.isTabProtection == false)
			{
				if (tab.getTabId() != nowId)
				{
					removeList.add(tab);
				}
			}
		}
		for (TabClient tab : removeList)
		{
			// 削除実行
			removeTab(tab, null);
		}
	}
	
	/**
	 * 右に開いたタブを全て閉じる
	 */
	public void removeRightTabs(TabClient target)
	{
		if (nowTab.getTabId() != target.getTabId())
		{
			// 選択タブを一時的に変更
			selectTab(target);
		}
		// ターゲットId
		long nowId = target.getTabId();
		// 閉じるターゲット
		List<TabClient> removeList = new ArrayList<TabClient>();
		// 対象を収集
		int size = tabList.size();
		boolean isReached = false;
		// Once the target is passed, every later entry is collected; the target itself is never
		// added.
		for (int i = 0; i < size; i++)
		{
			if (isReached)
			{
				removeList.add(tabList.get(i));
				continue;
			}
			else if (tabList.get(i).getTabId() == nowId)
			{
				isReached = true;
			}
		}
		for (TabClient tab : removeList)
		{
			if (tab.isTabProtection == false)
			{
				// 削除実行
				removeTab(tab, null);
			}
		}
	}
	
	/**
	 * タブを削除する。
	 */
	public void removeTab(final TabClient tab, final OnTabManagerCompleteListener completeListener)
	{
		// タブを削除する。
		removeTab(tab, true, completeListener);
	}
	
	/**
	 * タブを削除する。
	 */
	public void removeTab(TabClient tab, boolean isSaveHistory, OnTabManagerCompleteListener completeListener)
	{
		// Any running animation on this tab's view is cancelled, and a failure such as a missing
		// WebView is ignored.
		try
		{
			// 現在のアニメイションをキャンセル
			tab.getWebView().animate().cancel();
		} catch (Exception ex)
		{}
		// 削除したタブのIDを先に記憶
		long removeTabId = tab.getTabId();
		// 現在のタブを保持
		final TabClient now = nowTab;
		// 選択中のタブと同一の場合はnullに
		if (nowTab != null)
		{
			// nowTab becomes null when the selected tab is removed; this is what routes control
			// into the reselection branch below.
			if (nowTab.getTabId() == tab.getTabId())
			{
				nowTab = null;
			}
		}
		// タブを履歴に保存
		if (tab.isArchive == false)
		{
			// Non-archive tabs are saved to the tab history table when requested, so
			// restoreTabHistory can bring them back.
			if (isSaveHistory)
			{
				TabInfo tabInfo = TabDataManager.createTabInfo(tab);
				if (tabInfo != null)
				{
					TableTabHistory.insert(tabInfo);
				}
			}
		}
		// タブの位置を取得
		int index = getTabIndex(tab.getTabId());
		// 選択中のタブを削除する場合は次の選択タブを取得
		boolean isAddHomePage = false;
		// The index is read before removal, so notifyRemoveTab below receives the tab's old
		// position.
		if (nowTab == null)
		{
			// 現在のタブ数
			int size = getTabCount();
			// The open-tab count includes the tab being removed, so more than 1 means another open
			// tab can take focus.
			if (size > 1)
			{
				// 次のタブ選択
				TabClient select = getDeleteSelectTab(tab);
				// The next tab is chosen while the closing tab is still in the list, because the
				// chooser rules locate it by position and parentage.
				tabList.remove(tab);
				if ((select == null) || select.isClosed())
				{
					// A null or closed choice falls back to the last remaining entry.
					select = tabList.get(tabList.size() - 1);
				}
				if (MainController.getInstance().getConfigrationStatus().isEnableTabAnimation)
				{
					// nowTab is set before the animation starts. The listener is handed to
					// animationDeleteTab and nulled here, so it runs only once, when the slide
					// ends.
					nowTab = select;
					// タブアニメーション実行
					animationDeleteTab(now, select, completeListener);
					// コンプリートリスナーはアニメーション終了時に実行
					completeListener = null;
				}
				else
				{
					// タブ終了を実行
					tab.close();
					// 選択状態を切り替え
					selectTab(select);
				}
			}
			else
			{
				tabList.remove(tab);
				// When the last tab closes with animation on, a home-page tab is created
				// unselected and the old tab slides away to it. Without animation, the home tab is
				// added through the controller after the UI updates.
				if (MainController.getInstance().getConfigrationStatus().isEnableTabAnimation)
				{
					// 新しいタブを開いてから削除
					final TabClient select = addTab(MainController.getInstance().getHomeUrl(false), false, false, false, false, false, false, new HashMap<String, String>());
					// 選択タブを設定
					nowTab = select;
					// アニメーションを実行
					animationDeleteTab(now, select, completeListener);
					// コンプリートリスナーはアニメーション終了時に実行
					completeListener = null;
				}
				else
				{
					// タブ終了を実行
					tab.close();
					// ホームページを追加するフラグを立てる
					isAddHomePage = true;
				}
			}
		}
		else
		{
			// A tab that was not selected is simply taken out and closed, with no change of
			// selection.
			tabList.remove(tab);
			// タブ終了を実行
			tab.close();
		}
		// UI更新
		MainController.getInstance().getUiManager().notifyRemoveTab(index, removeTabId);
		// ボタンの更新を呼び出し
		MainController.getInstance().getUiManager().notifyChangedBrowserState(7, 8, 28, 67, 68);
		// コンプリートリスナー実行
		executeCompleteListener(completeListener);
		// ホームページを追加する場合
		if (isAddHomePage)
		{
			// Runs after the listener, so listeners see the state with no tab left.
			MainController.getInstance().ActionTabAddHomeTab();
		}
	}
	
	/**
	 * タブ履歴からタブを復元
	 */
	public void restoreTabHistory()
	{
		// The history row is deleted first, so the same entry cannot be restored twice. The tab
		// keeps its saved id and flags.
		TabInfo tabInfo = TableTabHistory.select();
		if (tabInfo != null)
		{
			TableTabHistory.delete(tabInfo.getTabId());
			TabClient tab = new TabClient();
			tab.setTabId(tabInfo.getTabId());
			tab.setParentTabId(tabInfo.getParentTabId());
			tab.isTabLock = tabInfo.isTabLock();
			tab.isTabShiftLock = tabInfo.isTabShiftLock();
			tab.isTabProtection = tabInfo.isTabProtection();
			tab.isInitLoad = false;
			// Placed by the configured add location using the saved parent id, and then selected.
			int index = getAddTabIndex(tabInfo.getParentTabId());
			tabList.add(index, tab);
			// タブを追加
			MainController.getInstance().getUiManager().notifyAddTab(tab, index);
			tab.restoreTab(tabInfo, true);
			// タブを選択状態にする
			selectTab(tab);
		}
	}
	
	/**
	 * タブリストを復元
	 */
	public void restoreTabList(int nowIndex, ArrayList<TabInfo> list)
	{
		// Tabs are appended in list order and restored with false as restoreTab's second argument,
		// unlike copyTab and restoreTabHistory, which pass true.
		for (TabInfo tabInfo : list)
		{
			TabClient tab = new TabClient();
			tab.setTabId(tabInfo.getTabId());
			tab.setParentTabId(tabInfo.getParentTabId());
			tab.isTabLock = tabInfo.isTabLock();
			tab.isTabShiftLock = tabInfo.isTabShiftLock();
			tab.isTabProtection = tabInfo.isTabProtection();
			tabList.add(tab);
			// タブを追加
			MainController.getInstance().getUiManager().notifyAddTab(tab, tabList.size() - 1);
			tab.restoreTab(tabInfo, false);
		}
		// 選択タブの復元
		int selectIndex = 0;
		// Out-of-range or non-positive indexes select the first tab. An empty list leaves nothing
		// to select, and get(0) then throws IndexOutOfBoundsException.
		if ((nowIndex > 0) && (tabList.size() > nowIndex))
		{
			selectIndex = nowIndex;
		}
		// タブを選択状態にする
		selectTab(tabList.get(selectIndex));
	}
	
	/**
	 * タブを選択する
	 */
	public void selectTab(final TabClient tab)
	{
		// 現在のタブを変更
		nowTab = tab;
		// nowTab changes at once, but the tab strip, address bar and status updates run only when
		// the tab invokes this callback. The callback reads nowTab at that time, which may differ
		// from tab if another selection happened in between.
		tab.notifySelectTab(new Runnable()
		{
			@Override
			public void run()
			{
				// 選択状態を変更
				MainController.getInstance().getUiManager().notifySelectTab(getTabIndex(tab.getTabId()), tab.getTabId());
				
				// アドレスバー変更
				MainController.getInstance().getUiManager().notifyChangeAddress(tab.getWebView().getPageUrl());
				
				if (nowTab.getWebView() != null)
				{
					nowTab.getWebView().notifyUpdateStatus();
				}
			}
		});
	}
	
}
