/*
 * Acts as the central controller of the browser screen. One process-wide instance is bound to the
 * current BrowserActivity. It owns the tab, WebView, UI and action-toolbar managers, and keeps a
 * ConfigrationStatus snapshot that applyConfigrationStatus fills from preferences and other code
 * reads instead of the preferences. Numeric action ids from menus, toolbars and gestures reach
 * executeActionId, which dispatches to the Action* methods. Most of those run their body through
 * action(), which admits one action at a time and releases its busy flag on return, on a
 * completion callback, or after a 500 ms watchdog. It also decides which HabitWebView sits on top
 * of the browser panel, holds the previously shown view in a temporary unbound state until the
 * next switch, and manages the screen wake lock.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.speech.RecognizerIntent;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.AllMenuPanelDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.BookmarkEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.FastScrollDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.FileChooseDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.NightmodeBrightnessDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.NightmodeSettingsDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.SettingPatternEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.UrlPatternEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.UserAgentPatternEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Listener.FlickListener;
import jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.AddressbarView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Common.SizeChangeFrameLayout;
import jp.norletor.pigsty.HabitBrowser.Component.View.CropImage.CropImage;
import jp.norletor.pigsty.HabitBrowser.Component.View.GestureSimple.GestureSimpleListener;
import jp.norletor.pigsty.HabitBrowser.Component.View.Menu.MenuView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.ScreenState;
import jp.norletor.pigsty.HabitBrowser.Component.View.TabList.TabListView;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Model.AdBlockItemInfo;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Table.TableAdBlock;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Util.AdBlockManager;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.ArchiveActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Util.ArchiveManager;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.ActionInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.ConfigrationStatus;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.NetworkStateHandler;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.SpecialViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.UIManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewAutoScrollManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewTimerManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.Download.DownloadActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadManager;
import jp.norletor.pigsty.HabitBrowser.Features.History.HistoryActivity;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Table.TableIntent;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.Features.Proxy.Util.ProxyManager;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager;
import jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Table.TableSearchHistory;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Model.SettingPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Table.TableSettingPattern;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Util.SettingPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.ConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.adblock.ConfigrationAdBlockBlackListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.adblock.ConfigrationAdBlockPageWhiteListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.adblock.ConfigrationAdBlockWhiteListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Model.SpeedDialInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Table.TableSpeedDial;
import jp.norletor.pigsty.HabitBrowser.Features.Tab.Util.TabDataManager;
import jp.norletor.pigsty.HabitBrowser.Features.TabHistory.Table.TableTabHistory;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Table.TableTheme;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Model.UrlPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Table.TableUrlPattern;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Model.UserAgentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Table.TableUserAgent;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Model.UserAgentPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Table.TableUserAgentPattern;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Util.UserAgentPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScript;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Locale.LocaleUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Manager.IManager;
import jp.norletor.pigsty.HabitBrowser.Util.Orientation.OrientationManager;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.ToastManager;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Url.UrlUtils;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class MainController implements IManager {
	
	/**
	 * Receiver for show and hide events of the quick menu, menu, address bar and tab list. The
	 * notify* methods forward to it only after setUiEventListener has set a listener; otherwise
	 * those events are dropped.
	 */
	public interface OnUIEventListener {
		void onShowQuickMenu(UIEventArgs args);
		void onShowMenu(UIEventArgs args);
		void onHideMenu(UIEventArgs args);
		void onShowAddressbar(UIEventArgs args);
		void onHideAddressbar(UIEventArgs args);
		void onShowTabList(UIEventArgs args);
		void onHideTabList(UIEventArgs args);
	}
	
	/**
	 * Callback that an asynchronous action body calls once its work has really finished, so that
	 * action() can drop its busy flag before the watchdog would.
	 */
	private interface OnActionCompleteListener {
		void onComplete();
	}
	
	/**
	 * Body of one guarded action. Return true only when the work goes on asynchronously and the
	 * given listener will be called later. Returning false, or throwing, makes action() clear the
	 * busy flag at once.
	 */
	private interface OnActionListener {
		boolean action(OnActionCompleteListener listener);
	}
	
	/**
	 * Flags carried with UI show and hide requests: whether the request belongs to a linked menu,
	 * and whether the address bar or the tab list should take focus when shown. Most callers here
	 * pass all false.
	 */
	public static class UIEventArgs {
		public boolean isLinkMenu = false;
		public boolean isFocusAddressbar = false;
		public boolean isFocusTabList = false;
		public UIEventArgs(boolean isLinkMenu, boolean isFocusAddressbar, boolean isFocusTabList) {
			this.isLinkMenu = isLinkMenu;
			this.isFocusAddressbar = isFocusAddressbar;
			this.isFocusTabList = isFocusTabList;
		}
	}
	
	/**
	 * Request codes used with startActivityForResult. The activity's result handling has to use
	 * the same values to tell bookmark/history results, speech results and archive results apart.
	 */
	public final static int INTENT_RESULT_FORWARD_INFO = 203;
	public final static int INTENT_RESULT_BRWOSER_PRODUCT_SPEECH = 103;
	public final static int INTENT_RESULT_ARCHIVE_INFO = 903;
	
	/**
	 * Compared with Build.VERSION.SDK_INT in setBrowserToFrontPanel and unbindCacheWebView to
	 * choose between the two ways of switching the front WebView.
	 */
	private static final int MIN_NEW_VERSION = 100;
	
	/**
	 * The single controller. createInstance replaces it and getInstance builds it lazily. The
	 * activity is static so that getInstance can rebuild against the last activity given.
	 */
	private static MainController instance = null;
	private static BrowserActivity activity = null;
	
	/**
	 * User-agent id that applyConfigrationStatus resolved last. Because it starts at -1, the first
	 * call always looks up the default user-agent string; later calls repeat the table lookup only
	 * when the preference has changed.
	 */
	private int beforeUserAgent = -1;
	private ConfigrationStatus configrationStatus = new ConfigrationStatus();
	private NetworkStateHandler networkStateHandler = new NetworkStateHandler();
	private ViewGroup speedDialPanel = null;
	private ViewGroup browserPanel = null;
	private ViewGroup browserBackPanel = null;
	/**
	 * The HabitWebView currently shown on top of browserPanel. setBrowserToFrontPanel compares
	 * against it to skip redundant switches.
	 */
	private HabitWebView nowWebView = null;
	/**
	 * On the newer switching path, this is the view that was shown before nowWebView. It stays
	 * attached but temporarily unbound so that switching straight back is cheap. The next switch
	 * to a third view releases it, and so does unbindCacheWebView.
	 */
	private HabitWebView nowWebView2 = null;
	private OnUIEventListener uiEventListener = null;
	
	private TabManager tabManager = null;
	private WebViewManager webViewManager = null;
	private UIManager uiManager = null;
	private ActionToolbarManager actionToolbarManager = null;
	private FlickListener flickListener = null;
	private GestureDetector flickGestureDetector = null;
	
	/**
	 * Busy flag of action(). It is public, and a few action bodies clear it themselves before they
	 * start another guarded action, since a nested call would otherwise be dropped.
	 */
	public boolean isExecutingAction = false;
	/**
	 * Counter increased for each admitted action. The 500 ms watchdog captures it so that it
	 * clears only the flag of the action that scheduled it.
	 */
	private long actionTimeId = 0;
	/**
	 * Shared completion callback handed to every action body. Calling it ends the busy period,
	 * whichever action is running.
	 */
	private OnActionCompleteListener onActionCompleteListener = new OnActionCompleteListener() {
		@Override
		public void onComplete() {
			isExecutingAction = false;
		}
	};
	
	/**
	 * Set when a trimming-mode capture hands its temporary uncropped file to the crop screen.
	 */
	public File captureTempFile = null;
	/**
	 * Screen wake lock created lazily by whichever sleep method runs first. That first creator
	 * fixes its type: setSleep and setVideoSleep create SCREEN_BRIGHT, removeSleep and
	 * removeVideoSleep create FULL.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * applyConfigrationStatus runs first so that the managers built next read current settings.
	 * flickListener is still null at this point, so the null check in applyConfigrationStatus
	 * skips flickListener.applySettings.
	 */
	private MainController(BrowserActivity activity) {
		MainController.activity = activity;
		applyConfigrationStatus();
		actionToolbarManager = new ActionToolbarManager();
		webViewManager = new WebViewManager();
		tabManager = new TabManager();
		
		// Activityがない場合は画面に関係するものは初期化しない。
		if (activity != null) {
			uiManager = new UIManager(activity);
			flickListener = new FlickListener();
			flickGestureDetector = new GestureDetector(activity, flickListener);
			// Looks up the three panels in the activity's layout, so it must run only after the
			// activity has a content view.
			retentionView();
		}
	}

	/**
	 * Shows the system status bar while the browser is in fullscreen. Fullscreen is switched off,
	 * and after 100 ms the shade is expanded by reflection through
	 * StatusBarManager.expandNotificationsPanel. After 2000 ms a one-shot measure listener is
	 * installed that restores the fullscreen setting on the root panel's next measure pass. If the
	 * reflection throws, the error is only logged and fullscreen stays off.
	 */
	private void ActionOtherStatusBar() {
		getActivity().setFullscreen(true, false);
		App.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Object service = App.getInstance().getSystemService("statusbar");
					Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
					Method expand = statusBarManager.getMethod("expandNotificationsPanel");
					expand.invoke(service);
					
					App.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							final SizeChangeFrameLayout rootPanel = (SizeChangeFrameLayout)getActivity().findViewByIdExt(R.id.MainLayoutRootPanel);
							rootPanel.setOnMeasureListener(new SizeChangeFrameLayout.OnMeasureListener() {
								@Override
								public void onMeasure() {
									rootPanel.setOnMeasureListener(null);
									getActivity().setFullscreen(false, false);
								}
							});
						}
					}, 2000);
				}
				catch (Exception e) {
					Util.LogError(e);
				}
			}
		}, 100);
	}
	
	/**
	 * Runs one action body at a time. A call that arrives while isExecutingAction is true is
	 * dropped, not queued. The flag stays set after the body returns only if the body returned
	 * true. Example: action 5 returns true and its tab removal never reports back, so after 500 ms
	 * the watchdog still sees actionTimeId 5 and clears the flag. If action 5 had completed at 100
	 * ms and action 6 had started, the watchdog for 5 sees 6 and leaves the flag alone.
	 */
	private synchronized void action(OnActionListener listener) {
		if (isExecutingAction) return;
		actionTimeId++;
		final long id = actionTimeId;
		isExecutingAction = true;
		try {
			if (!listener.action(onActionCompleteListener)) {
				isExecutingAction = false;
			}
		}
		catch (Exception e) {
			Util.LogError(e);
			isExecutingAction = false;
		}
		finally {
			// Scheduled in finally so the watchdog exists even when the body threw. The flag check
			// makes it a no-op when the action already finished.
			App.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (actionTimeId == id && isExecutingAction) {
						isExecutingAction = false;
					}
				}
			}, 500);
		}
	}
	
	/**
	 * Slides from the current tab to the next over 300 ms. readyTabAnimation prepares both views,
	 * and the next view is put on top of the browser panel, shifted one width to the right when
	 * isLeft is true or to the left otherwise. Both views then move, so the next view ends at 0
	 * and the old one leaves on the opposite side. The tab itself is selected only when the
	 * animation ends.
	 */
	private void animationTabMove(TabClient now, TabClient next, boolean isLeft) {
		final TabManager.TabAnimationInfo info = getTabManager().readyTabAnimation(now, next);
		info.nextView.setTranslationX(isLeft ? info.nextView.getWidth() : -info.nextView.getWidth());
		setBrowserToFrontPanelTemp(info.nextView, -1);
		info.nowView.animate().setDuration(300);
		info.nextView.animate().setDuration(300);
		info.nextView.animate().setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Cleanup failures are swallowed in their own try, so the selectTab call below
				// still runs and the tab switch completes even if restoring a view throws.
				try {
					if (info.nowTab.getWebView() != null) info.nowTab.getWebView().isAnimation = false;
					if (info.nextTab.getWebView() != null) {
						info.nextTab.getWebView().isAnimation = false;
						info.nextTab.getWebView().bindSpecialView();
					}
					info.nowView.animate().setListener(null);
					info.nextView.animate().setListener(null);
					// Removes the capture view that readyTabAnimation placed in the outgoing view,
					// but only if it is still a child there.
					if (info.nowView instanceof ViewGroup) {
						ViewGroup tmp = (ViewGroup)info.nowView;
						if (tmp.indexOfChild(info.captureView) > -1) {
							tmp.removeView(info.captureView);
						}
					}
					// The outgoing view's offset is reset before it is detached. An ordinary
					// outgoing view is detached here. An incoming special view, such as speed
					// dial, is moved out of the browser panel back into the speed dial panel.
					info.nowView.setTranslationX(0);
					if (!info.isNowTabSpecialView) {
						UIUtil.leaveView(info.nowView);
					}
					if (info.isNextTabSpecialView) {
						UIUtil.leaveView(info.nextView);
						MainController.getInstance().getSpeedDialPanel().addView(info.nextView);
					}
				}
				catch (Exception e) {}
				try {
					getTabManager().selectTab(info.nextTab);
				}
				catch (Exception e) {}
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationStart(Animator animation) {}
		});
		info.nextView.animate().translationX(0);
		info.nowView.animate().translationX(isLeft ? -info.nowView.getWidth() : info.nowView.getWidth());
	}
	
	/**
	 * Replaces any existing controller. The old one is destroyed first, which releases its tab and
	 * WebView managers, and then a new one is bound to the given activity.
	 */
	public static void createInstance(BrowserActivity activity) {
		if (instance != null) {
			instance.destroy();
			instance = null;
		}
		instance = new MainController(activity);
	}

	public static boolean existsInstance() {
		return instance != null;
	}

	/**
	 * Builds the controller on first use with the last stored activity. If that activity is null,
	 * the new controller has no UI manager, flick detector or panels.
	 */
	public static MainController getInstance() {
		if (instance == null) instance = new MainController(activity);
		return instance;
	}
	
	/**
	 * Caches the browser, back and speed dial panels from the activity layout. The constructor
	 * calls it only when an activity exists.
	 */
	private void retentionView() {
		browserPanel = (ViewGroup)activity.findViewByIdExt(R.id.MainLayoutBrowserPanel);
		browserBackPanel = (ViewGroup)activity.findViewByIdExt(R.id.MainLayoutBrowserBackgroundPanel);
		speedDialPanel = (ViewGroup)activity.findViewByIdExt(R.id.MainLayoutSpeedDialPanel);
	}
	
	/**
	 * Saves a screenshot of webView into dir. which follows the capture dialog's order: 0
	 * trimming, 1 visible area, 2 whole page. The preference value "0" selects JPEG and any other
	 * value PNG, and createCapture receives true for PNG. The bitmap is taken on the calling
	 * thread; encoding and writing happen on a new thread, and every UI follow-up is posted back
	 * to the main handler.
	 */
	private void saveCapture(final HabitWebView webView, final int which, final File dir) {
		try {
			final boolean isJpg = "0".equals(App.getPreferenceString("conf_capture_type", "0"));
			final Bitmap bitmap = webView.createCapture(which == 2, !isJpg);
			
			new Thread(new Runnable() {
				public void run() {
					BufferedOutputStream bos = null;
					try {
						// The name is built from the current time with one-second resolution,
						// followed by the chosen extension.
						String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + (isJpg ? ".jpg" : ".png");
						String outFileName = null;
						// Trimming mode writes under an extra .tmp suffix. The final name is then
						// given to the crop screen as output-path.
						if (which == 0) {
							outFileName = fileName + ".tmp";
						}
						else {
							outFileName = fileName;
						}
						File file = new File(dir, outFileName);
						if (isJpg) {
							bos = new BufferedOutputStream(new FileOutputStream(file));
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						}
						else {
							bos = new BufferedOutputStream(new FileOutputStream(file));
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
						}
						IOUtil.close(bos);
						bos = null;

						if (which == 0) {
							// Starts the crop screen with the temporary file as input, the final
							// file as output, and aspect values 0 and 0. The temporary file is
							// remembered in captureTempFile.
							final Intent intent = new Intent(getActivity(), CropImage.class);
							intent.putExtra("image-path", new File(dir, outFileName).getAbsolutePath());
							intent.putExtra("output-path", new File(dir, fileName).getAbsolutePath());
							intent.putExtra("aspectX", 0);
							intent.putExtra("aspectY", 0);
							captureTempFile = new File(dir, outFileName);
							// Posted to the main handler because this code runs on the worker
							// thread. The result arrives with request code 3011.
							App.getHandler().post(new Runnable() {
								@Override
								public void run() {
									getActivity().startActivityForResult(intent, 3011);
								}
							});
						}
						else {
							// Modes other than trimming register the finished file with the media
							// scanner so it appears in galleries, free the bitmap, and report
							// success on the main thread.
							String[] paths = new String[] {Uri.fromFile(file).getPath()};
							MediaScannerConnection.scanFile(App.getContext(), paths, null, null);
							bitmap.recycle();
							App.getHandler().post(new Runnable() {
								@Override
								public void run() {
									ToastManager.show(getActivity(), App.getStrings(R.string.toast_screenshot_completed));
								}
							});
						}
					}
					catch (OutOfMemoryError e) {
						Util.LogError(new Exception("out of memory."));
						App.getHandler().post(new Runnable() {
							@Override
							public void run() {
								ToastManager.show(getActivity(), App.getStrings(R.string.toast_screenshot_error));
							}
						});
					}
					catch (Exception e) {
						Util.LogError(e);
						App.getHandler().post(new Runnable() {
							@Override
							public void run() {
								ToastManager.show(getActivity(), App.getStrings(R.string.toast_screenshot_error));
							}
						});
					}
					finally {
						// bos is nulled right after a successful close, so this only closes a
						// stream that a failure left open.
						IOUtil.close(bos);
					}
				}
			}).start();
		}
		catch (Exception e) {
			Util.LogError(e);
			App.getHandler().post(new Runnable() {
				@Override
				public void run() {
					ToastManager.show(getActivity(), App.getStrings(R.string.toast_screenshot_error));
				}
			});
		}
	}
	
	/**
	 * Adds the page to the ad-block page white list (kind 2). A null target means the current tab.
	 * The existence check uses the full page URL, while the inserted rule stores the host-and-path
	 * form, enabled, last in sort order and with a zero counter. AdBlockManager.reload makes the
	 * new rule take effect.
	 */
	public void ActionAdAddPageWhiteList(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null || Is.isBlank(webView.getPageUrl())) return false;
				if (TableAdBlock.existsData(2, webView.getPageUrl())) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_83_1));
				} else {
					AdBlockItemInfo adBlockItemInfo = new AdBlockItemInfo();
					adBlockItemInfo.setKind(2);
					adBlockItemInfo.setUrl(UrlUtils.getHostPath(webView.getPageUrl()));
					adBlockItemInfo.setEnable(true);
					adBlockItemInfo.setSort(TableAdBlock.getNewOrder());
					adBlockItemInfo.setEqcount(0);
					TableAdBlock.insert(adBlockItemInfo);
					AdBlockManager.reload();
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_83));
				}
				return false;
			}
		});
	}
	
	/**
	 * Disables every block rule recorded in webView.applyBlockList as applied to this page, then
	 * reloads the rule set. Speed dial tabs are skipped. When the list is empty, only a toast is
	 * shown.
	 */
	public void ActionAdDisableApplyBlock(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				if (SpecialViewManager.isSpeeddialView(tab)) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				if (webView.applyBlockList.size() == 0) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_84_1));
				} else {
					TableAdBlock.disableApplyBlockList(webView.applyBlockList);
					AdBlockManager.reload();
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_84));
				}
				return false;
			}
		});
	}
	
	/**
	 * Proposes a setting pattern for the page. The pattern is "*" + host + path + "*", so a page
	 * at example.com/news/a?id=3 yields "*example.com/news/a*" and the scheme and query are
	 * dropped. The user may edit it. On completion it gets the next sort order, is inserted, and
	 * SettingPatternManager re-reads the patterns. Special-view URLs are ignored, and parse or
	 * dialog failures are only logged.
	 */
	public void ActionAddSettingPattern(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				if (SpecialViewManager.isSpecialViewUrl(webView.getPageUrl())) return false;
				try {
					Uri uri = Uri.parse(webView.getPageUrl());
					String url = "*" + uri.getHost() + uri.getPath() + "*";
					SettingPatternEditDialog dialog = new SettingPatternEditDialog(getActivity(), url, null, new SettingPatternEditDialog.OnSettingPatternEditDialogListener() {
						@Override
						public void complete(SettingPatternInfo info) {
							info.setSort(TableSettingPattern.getNewOrder());
							TableSettingPattern.insert(info);
							SettingPatternManager.read();
							ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_96));
						}
					});
					dialog.show();
				}
				catch (Exception e) {
					Util.LogError(e);
				}
				return false;
			}
		});
	}
	
	/**
	 * Builds the same "*host/path*" pattern as ActionAddSettingPattern and pre-fills it into a new
	 * UrlPatternInfo. On completion the entry is appended in sort order and UrlPatternManager
	 * re-reads the patterns.
	 */
	public void ActionAddUrlPattern(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				if (SpecialViewManager.isSpecialViewUrl(webView.getPageUrl())) return false;
				try {
					Uri uri = Uri.parse(webView.getPageUrl());
					String url = "*" + uri.getHost() + uri.getPath() + "*";
					UrlPatternInfo urlPatternInfo = new UrlPatternInfo();
					urlPatternInfo.setPatternSrc(url);
					UrlPatternEditDialog dialog = new UrlPatternEditDialog(getActivity(), urlPatternInfo, new UrlPatternEditDialog.OnUrlPatternEditDialogListener() {
						@Override
						public void onComplete(UrlPatternInfo info) {
							info.setSort(TableUrlPattern.getNewOrder());
							TableUrlPattern.insert(info);
							UrlPatternManager.read();
							ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_35));
						}
					});
					dialog.show();
				}
				catch (Exception e) {
					Util.LogError(e);
				}
				return false;
			}
		});
	}
	
	/**
	 * Special views and archive tabs cannot be bookmarked. For a page not yet bookmarked, the edit
	 * dialog opens directly. For an already bookmarked page, a two-item list appears: 0 edits the
	 * bookmark again, and 1 deletes it by URL, clears the flag and notifies state 12, the same id
	 * this action has in executeActionId. A blank title falls back to the URL.
	 */
	public void ActionBrowserAddBookmark(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				final HabitWebView webView = tab.getWebView();
				if (webView == null || webView.isSpecialView() || tab.isArchive) return false;
				if (webView.isAlreadyBookmark) {
					String[] items = App.getContext().getResources().getStringArray(R.array.conf_browser_bookmark_already_arrays);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(App.getStrings(R.string.other_bookmark));
					builder.setCancelable(true);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								BookmarkInfo info = new BookmarkInfo();
								info.setUrl(webView.getPageUrl());
								info.setTitle(webView.getPageTitle());
								if (Is.isBlank(info.getTitle())) info.setTitle(info.getUrl());
								BookmarkEditDialog.show(getActivity(), info, null);
								break;
							case 1:
								TableBookmark.delete(webView.getPageUrl());
								webView.isAlreadyBookmark = false;
								getUiManager().notifyChangedBrowserState(12);
								break;
							}
						}
					});
					builder.show().setCanceledOnTouchOutside(true);
				}
				else {
					BookmarkInfo info = new BookmarkInfo();
					info.setUrl(webView.getPageUrl());
					info.setTitle(webView.getPageTitle());
					if (Is.isBlank(info.getTitle())) info.setTitle(info.getUrl());
					BookmarkEditDialog.show(getActivity(), info, null);
				}
				return false;
			}
		});
	}
	
	/**
	 * Collects tabs that could be bookmarked, leaving out special views and archive tabs. The
	 * collected list only decides whether the bookmark folder chooser opens; the chooser is opened
	 * with both int arguments 0.
	 */
	public void ActionBrowserAddBookmarks() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				List<TabClient> tabList = getTabManager().getTabList();
				if (tabList == null) return false;
				List<TabClient> targetList = new ArrayList<TabClient>();
				for (TabClient tab : tabList) {
					HabitWebView webView = tab.getWebView();
					if (webView == null || webView.isSpecialView() || tab.isArchive) continue;
					targetList.add(tab);
				}
				if (targetList.isEmpty()) return false;
				BookmarkActivity.showChoiceFolderOnlyMode(getActivity(), 0, 0);
				return false;
			}
		});
	}
	
	/**
	 * Goes back in the tab's history when it can. With no history, a single tab plus the back-exit
	 * preference exits the browser. With more than one tab, a closable tab and the
	 * conf_operation_backmenu_notabclose preference on, the tab is removed asynchronously. The
	 * body returns true in that case, so the busy flag holds until removal completes or the
	 * watchdog fires. Example: three tabs, no history, that preference on, so the tab closes.
	 */
	public void ActionBrowserBack(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(final OnActionCompleteListener listener) {
				if (getTabManager() == null) return false;
				TabClient tab = target;
				if (tab == null) {
					tab = getTabManager().getNowTab();
				}
				if (tab != null && tab.canGoBack()) {
					tab.goBack();
				}
				else if (tab != null) {
					int count = getTabManager().getTabCount();
					if (count <= 1 && App.getPreferenceBoolean("conf_operation_backmenu_exit", false)) {
						ActionBrowserExit();
					}
					else if (tab.canTabClose() && count > 1 && App.getPreferenceBoolean("conf_operation_backmenu_notabclose", false)) {
						getTabManager().removeTab(tab, new TabManager.OnTabManagerCompleteListener() {
							@Override
							public void onComplete() {
								listener.onComplete();
							}
						});
						return true;
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Offers three capture modes, or only two for special-view URLs so that whole-page capture is
	 * not offered there. The chosen index goes to saveCapture. With conf_general_capture_select
	 * on, the user first picks a directory starting from the capture folder; cancelling the
	 * chooser saves nothing.
	 */
	public void ActionBrowserCapture() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				final TabClient tab = getTabManager().getNowTab();
				if (tab == null) return false;
				final HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				String[] select = new String[] {
					App.getStrings(R.string.dialog_list_trimming),
					App.getStrings(R.string.dialog_list_visiblepage),
					App.getStrings(R.string.dialog_list_allpage)
				};
				if (SpecialViewManager.isSpecialViewUrl(webView.getPageUrl())) {
					select = new String[] {
						App.getStrings(R.string.dialog_list_trimming),
						App.getStrings(R.string.dialog_list_visiblepage)
					};
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setCancelable(true);
				dialog.setItems(select, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						if (App.getPreferenceBoolean("conf_general_capture_select", false)) {
							FileChooseDialog fileChooseDialog = new FileChooseDialog(getActivity());
							fileChooseDialog.setSelectDirectory(true);
							fileChooseDialog.show(DownloadManager.getCaptureFolder().getAbsolutePath(), null, new FileChooseDialog.OnSelectListener() {
								@Override
								public void OnCancel() {}
								@Override
								public void OnSelect(File file) {
									saveCapture(webView, which, file);
								}
							});
						}
						else {
							saveCapture(webView, which, DownloadManager.getCaptureFolder());
						}
					}
				});
				dialog.show().setCanceledOnTouchOutside(true);
				return false;
			}
		});
	}
	
	/**
	 * Runs URL patterns against the page URL. The second argument is false here, while openUrl
	 * passes true.
	 */
	public void ActionBrowserExecUrlPattern(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				UrlPatternManager.execPattern(webView.getPageUrl(), false);
				return false;
			}
		});
	}
	
	/**
	 * Not guarded by action(), so it runs even while another action is busy. The back and
	 * tab-close paths use it to exit.
	 */
	public void ActionBrowserExit()
	{
		getActivity().exit();
	}
	
	/**
	 * Moves forward only when the tab reports it can. A null target means the current tab.
	 */
	public void ActionBrowserForward(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				if (getTabManager() == null) return false;
				TabClient tab = target;
				if (tab == null) {
					tab = getTabManager().getNowTab();
				}
				if (tab != null && tab.canGoForward()) {
					tab.goForward();
				}
				return false;
			}
		});
	}
	
	/**
	 * Opens the home URL after normalizing it with smartUrlFilter and trimUrl. The new-tab
	 * decision is made in order: the preference; forced when there is no tab; cleared when the
	 * current tab is speed dial and the speeddial_disable preference (default true) is on; cleared
	 * for javascript: URLs, which load in the current tab; and forced for archive tabs, which wins
	 * because it is checked last.
	 */
	public void ActionBrowserHome() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				final TabClient tab = getTabManager().getNowTab();
				String url = getHomeUrl(false);
				url = UrlUtils.trimUrl(UrlUtils.smartUrlFilter(url));
				boolean isNewTab = App.getPreferenceBoolean("conf_operation_newtab_homepage", false);
				if (tab == null) isNewTab = true;
				else if (SpecialViewManager.isSpeeddialView(getInstance().getTabManager().getNowTab()) &&
					App.getPreferenceBoolean("conf_operation_newtab_speeddial_disable", true)) isNewTab = false;
				if (tab != null && isNewTab && url.startsWith("javascript:")) {
					isNewTab = false;
				}
				if (tab != null && tab.isArchive) isNewTab = true;
				if (isNewTab) {
					getTabManager().addNewTab(url, true);
				}
				else {
					tab.loadUrl(url);
				}
				return false;
			}
		});
	}
	
	/**
	 * Toggles the inverted-view preference, re-applies the theme settings, and clears
	 * SpecialViewManager.capture.
	 */
	public void ActionBrowserInverted() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				App.setPreferenceBoolean("conf_view_inverted", !App.getPreferenceBoolean("conf_view_inverted", false));
				activity.applySettings(ThemeManager.getSelectThemeInfo());
				SpecialViewManager.capture = null;
				return false;
			}
		});
	}
	
	/**
	 * Scrolls the current tab down one page. The other page and scroll-edge actions below follow
	 * the same shape, each calling the matching HabitWebView method.
	 */
	public void ActionBrowserPageDown() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				if (getTabManager() == null) return false;
				TabClient tab = getTabManager().getNowTab();
				if (tab != null) {
					tab.getWebView().doPageDown();
				}
				return false;
			}
		});
	}
	
	/**
	 * Scrolls down by percent, passing 0 as the first argument of doPageDown.
	 */
	public void ActionBrowserPageDown(final float gravity, final int percent) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				if (getTabManager() == null) return false;
				TabClient tab = getTabManager().getNowTab();
				if (tab != null) {
					tab.getWebView().doPageDown(0, percent);
				}
				return false;
			}
		});
	}
	
	public void ActionBrowserPageUp() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				if (getTabManager() == null) return false;
				TabClient tab = getTabManager().getNowTab();
				if (tab != null) {
					tab.getWebView().doPageUp();
				}
				return false;
			}
		});
	}
	
	/**
	 * Scrolls up by percent, passing 0 as the first argument of doPageUp.
	 */
	public void ActionBrowserPageUp(final float gravity, final int percent) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				if (getTabManager() == null) return false;
				TabClient tab = getTabManager().getNowTab();
				if (tab != null) {
					tab.getWebView().doPageUp(0, percent);
				}
				return false;
			}
		});
	}
	
	public void ActionBrowserReload() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				if (getTabManager() == null) return false;
				TabClient tab = getInstance().getTabManager().getNowTab();
				if (tab != null) {
					tab.reload();
				}
				return false;
			}
		});
	}
	
	/**
	 * A null tab returns before action(), so no busy period starts for it.
	 */
	public void ActionBrowserReload(final TabClient tab) {
		if (tab == null) return;
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				tab.reload();
				return false;
			}
		});
	}
	
	/**
	 * Saves the page only when webView.isSaveUrl accepts its URL. The download uses the page's own
	 * user agent, and the referer is the page URL itself.
	 */
	public void ActionBrowserSaveToHtml() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				final TabClient tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null || SpecialViewManager.isSpeeddialView(tab)) return false;
				String url = webView.getPageUrl();
				if (webView.isSaveUrl(url)) {
					DownloadInfo info = new DownloadInfo();
					info.setReferer(webView.getPageUrl());
					info.setUrl(url);
					info.setUserAgent(webView.getSettings().getUserAgentString());
					DownloadManager.download(webView.getContext(), info, true, true, null);
				}
				return false;
			}
		});
	}
	
	public void ActionBrowserScrollBottom() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				if (getTabManager() == null) return false;
				TabClient tab = getTabManager().getNowTab();
				if (tab != null) {
					tab.getWebView().doScrollBottom();
				}
				return false;
			}
		});
	}
	
	public void ActionBrowserScrollTop() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				if (getTabManager() == null) return false;
				TabClient tab = getTabManager().getNowTab();
				if (tab != null) {
					tab.getWebView().doScrollTop();
				}
				return false;
			}
		});
	}
	
	/**
	 * Opens the activity's find-in-page bar, for ordinary pages only.
	 */
	public void ActionBrowserSearchInPage() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = getInstance().getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null || webView.isSpecialView()) return false;
				getActivity().showFindPage(webView);
				return false;
			}
		});
	}
	
	public void ActionBrowserSelectText(){
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				webView.selectTextMethod();
				return false;
			}
		});
	}
	
	/**
	 * Starts the system speech recognizer in free-form mode. The result returns with
	 * INTENT_RESULT_BRWOSER_PRODUCT_SPEECH. Exceptions from starting it, such as no recognizer
	 * being installed, are swallowed.
	 */
	public void ActionBrowserSpeakSearch() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				try{
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, App.getStrings(R.string.conf_main_speech));
					activity.startActivityForResult(intent, INTENT_RESULT_BRWOSER_PRODUCT_SPEECH);
				}catch(Exception e){
				}
				return false;
			}
		});
	}
	
	/**
	 * Follows the pattern that every on/off switch in this class uses. It reads the old value,
	 * writes the inverse, re-reads it into configrationStatus, pushes it to the tabs with
	 * applySettings, and notifies browser state with the action's own id (65 here). The toast is
	 * picked from the old value, so an old false means the feature is now on.
	 */
	public void ActionBrowserSwitchDownloadInlinePdf() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				boolean flg = App.getPreferenceBoolean("conf_general_use_inlinepdf_hook", false);
				App.setPreferenceBoolean("conf_general_use_inlinepdf_hook", !flg);
				configrationStatus.isDownloadPdf = App.getPreferenceBoolean("conf_general_use_inlinepdf_hook", false);
				getTabManager().applySettings();
				getUiManager().notifyChangedBrowserState(65);
				if (!flg) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_65));
				}
				else {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_65_1));
				}
				return false;
			}
		});
	}

	/**
	 * Translates the page with Google Translate. If a language index has been stored (0 or more)
	 * and conf_operation_menu_translation is false, the stored locale is used straight away.
	 * Otherwise a locale list opens and the choice is stored for next time. A new tab is used when
	 * the preference asks for it or the tab is an archive, and that tab carries the source tab's
	 * HTTP headers.
	 */
	public void ActionBrowserTranslate(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				final HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				if (SpecialViewManager.isSpecialViewUrl(webView.getPageUrl())) return false;
				final List<Locale> locales = LocaleUtil.getLocaleList();
				final int selectLanguage = App.getPreferenceInt("conf_operation_menu_translation_select", -1);
				// The else further down belongs to this if; the try/catch is the if's only
				// statement.
				if (selectLanguage > -1 && !App.getPreferenceBoolean("conf_operation_menu_translation", true)) try{
					Locale select = locales.get(selectLanguage);
					// The target language tag joins language and country with a hyphen: Locale
					// ja_JP gives "ja-JP", and a locale without a country gives "ja". The page URL
					// is UTF-8 encoded into the u parameter.
					String lang = String.format("%s%s", select.getLanguage(),select.getCountry().isEmpty()?"":"-"+select.getCountry());
					
					String url = String.format("http://translate.google.co.jp/translate?sl=auto&tl=%s&u=%s", lang, URLEncoder.encode(webView.getPageUrl(), "UTF-8"));
					boolean bool = App.getPreferenceBoolean("conf_operation_newtab_translation", false);
					if (tab.isArchive) bool = true;
					if (bool) {
						getTabManager().addTab(url, true, getConfigrationStatus().isEnableTabAnimation, false, false, true, false, tab.createHttpHeader());
					}
					else {
						tab.loadUrl(url);
					}
				}
				catch (Exception e) {
					Util.LogError(e);
				}
				else {
					String[] items = new String[locales.size()];
					for (int i = 0, size = locales.size(); i < size; i++) {
						items[i] = locales.get(i).getDisplayName();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(App.getStrings(R.string.dialog_translation_title));
					builder.setCancelable(true);
					final TabClient client = tab;
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								App.setPreferenceInt("conf_operation_menu_translation_select", which);
								Locale select = locales.get(which);
								String lang = String.format("%s%s", select.getLanguage(), select.getCountry().isEmpty()?"":"-"+select.getCountry());
								String url = String.format("http://translate.google.co.jp/translate?sl=auto&tl=%s&u=%s", lang, URLEncoder.encode(webView.getPageUrl(), "UTF-8"));
								boolean bool = App.getPreferenceBoolean("conf_operation_newtab_translation", false);
								if (client.isArchive) bool = true;
								if (bool) {
									getTabManager().addTab(url, true, getConfigrationStatus().isEnableTabAnimation, false, false, true, false, client.createHttpHeader());
								}
								else {
									client.loadUrl(url);
								}
							}
							catch (Exception e) {
								Util.LogError(e);
							}
						}
					});
					builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show().setCanceledOnTouchOutside(true);
				}
				return false;
			}
		});
	}
	
	/**
	 * Chooses the global user agent. A default entry with id 0 is put first, followed by the
	 * table's entries. The loop finds the stored id; if none matches it ends at size and is reset
	 * to 0. Example: stored id 7 with ids [0, 3, 7] gives index 2. Only a real change re-applies
	 * the configuration, which resolves the new UA string, and reloads the current tab.
	 */
	public void ActionBrowserUserAgent() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				final long selectId = App.getPreferenceLong("conf_general_useragent", 0);
				final List<UserAgentInfo> uaList = new ArrayList<UserAgentInfo>();
				UserAgentInfo info = new UserAgentInfo();
				info.setId(0);
				info.setName(App.getStrings(R.string.conf_general_useragent_default));
				uaList.add(info);
				uaList.addAll(TableUserAgent.selectAll());
				int selectIndex = 0;
				for (UserAgentInfo tmp : uaList) {
					if (tmp.getId() == selectId) break;
					selectIndex++;
				}
				if (selectIndex >= uaList.size()) selectIndex = 0;
				final String[] uaArray = new String[uaList.size()];
				for (int i = 0, size = uaList.size(); i < size; i++) {
					uaArray[i] = uaList.get(i).getName();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(true);
				builder.setTitle(App.getStrings(R.string.conf_general_useragent));
				builder.setSingleChoiceItems(uaArray, selectIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						long id = App.getPreferenceLong("conf_general_useragent", 0);
						App.setPreferenceLong("conf_general_useragent", uaList.get(which).getId());
						if (id != uaList.get(which).getId()) {
							applyConfigrationStatus();
							ActionBrowserReload();
						}
					}
				});
				builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show().setCanceledOnTouchOutside(true);
				return false;
			}
		});
	}
	
	/**
	 * Zoom in and zoom out leave special-view URLs untouched.
	 */
	public void ActionBrowserZoomIn() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				if (!SpecialViewManager.isSpecialViewUrl(webView.getPageUrl())) {
					webView.zoomIn();
				}
				return false;
			}
		});
	}
	
	public void ActionBrowserZoomOut() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				if (!SpecialViewManager.isSpecialViewUrl(webView.getPageUrl())) {
					webView.zoomOut();
				}
				return false;
			}
		});
	}
	
	/**
	 * Not guarded. The archive screen returns its pick with INTENT_RESULT_ARCHIVE_INFO.
	 */
	public void ActionOpenArchive() {
		Intent intent = new Intent(activity, ArchiveActivity.class);
		activity.startActivityForResult(intent, INTENT_RESULT_ARCHIVE_INFO);
	}
	
	/**
	 * Opens settings directly on the ad-block black list fragment through EXTRA_SHOW_FRAGMENT. As
	 * for the bookmark, history and other settings screens, WebViewTimerManager.isInternalForward
	 * is set first; the archive and download screens do not set it.
	 */
	public void ActionOpenBlackListSettings() {
		WebViewTimerManager.isInternalForward = true;
		Intent intent = new Intent(activity, ConfigrationFragmentActivity.class);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ConfigrationAdBlockBlackListFragment.class.getName());
		activity.startActivity(intent);
	}
	
	/**
	 * Bookmark and history both return their pick with INTENT_RESULT_FORWARD_INFO.
	 */
	public void ActionOpenBookmark() {
		WebViewTimerManager.isInternalForward = true;
		Intent intent = new Intent(activity, BookmarkActivity.class);
		activity.startActivityForResult(intent, INTENT_RESULT_FORWARD_INFO);
	}
	
	public void ActionOpenDownload() {
		Intent intent = new Intent(activity, DownloadActivity.class);
		activity.startActivity(intent);
	}
	
	public void ActionOpenHistory() {
		WebViewTimerManager.isInternalForward = true;
		Intent intent = new Intent(activity, HistoryActivity.class);
		activity.startActivityForResult(intent, INTENT_RESULT_FORWARD_INFO);
	}
	
	public void ActionOpenPageWhiteListSettings() {
		WebViewTimerManager.isInternalForward = true;
		Intent intent = new Intent(activity, ConfigrationFragmentActivity.class);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ConfigrationAdBlockPageWhiteListFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void ActionOpenSettings() {
		WebViewTimerManager.isInternalForward = true;
		Intent intent = new Intent(activity, ConfigrationFragmentActivity.class);
		activity.startActivity(intent);
	}
	
	public void ActionOpenWhiteListSettings() {
		WebViewTimerManager.isInternalForward = true;
		Intent intent = new Intent(activity, ConfigrationFragmentActivity.class);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ConfigrationAdBlockWhiteListFragment.class.getName());
		activity.startActivity(intent);
	}
	
	/**
	 * Creates a launcher shortcut from the page title and URL, then confirms with a toast.
	 */
	public void ActionOtherAddHome(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				Util.createShortCut(webView.getPageTitle(), webView.getPageUrl());
				ToastManager.show(getActivity(), App.getStrings(R.string.toast_add_home));
				return false;
			}
		});
	}
	
	/**
	 * Adds the page to speed dial, using a hash of the URL as its file name and appending it last
	 * in sort order.
	 */
	public void ActionOtherAddSpeeddial(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				SpeedDialInfo info = new SpeedDialInfo();
				info.setUrl(webView.getPageUrl());
				info.setTitle(webView.getPageTitle());
				info.setFileName(Util.hash(info.getUrl()));
				info.setSort(TableSpeedDial.getNewOrder());
				TableSpeedDial.insert(info);
				ToastManager.show(getActivity(), App.getStrings(R.string.toast_add_speeddial));
				return false;
			}
		});
	}
	
	/**
	 * Proposes a "*host/path*" user-agent pattern with user-agent id 0. The dialog returns the
	 * edited pattern and the chosen id, which are stored on the same info before insertion, and
	 * UserAgentPatternManager re-reads the patterns.
	 */
	public void ActionOtherAddUserAgentPattern(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				if (SpecialViewManager.isSpecialViewUrl(webView.getPageUrl())) return false;
				try {
					Uri uri = Uri.parse(webView.getPageUrl());
					String url = "*" + uri.getHost() + uri.getPath() + "*";
					final UserAgentPatternInfo info = new UserAgentPatternInfo();
					info.setPatternSrc(url);
					info.setUserAgentId(0);
					UserAgentPatternEditDialog dialog = new UserAgentPatternEditDialog(getActivity(), info, new UserAgentPatternEditDialog.OnUserAgentEditDialogListener() {
						@Override
						public void onComplete(String pattern, long uaId) {
							info.setPatternSrc(pattern);
							info.setUserAgentId(uaId);
							info.setSort(TableUserAgentPattern.getNewOrder());
							TableUserAgentPattern.insert(info);
							UserAgentPatternManager.read();
							ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_49));
						}
					});
					dialog.show();
				}
				catch (Exception e) {
					Util.LogError(e);
				}
				return false;
			}
		});
	}
	
	/**
	 * Lists all actions from the UI manager's adapter. The chosen ActionInfo runs 200 ms after the
	 * dialog is dismissed, through executeActionId with no view, so it targets the current tab. By
	 * then the guard is free, because this body returned false.
	 */
	public void ActionOtherAllMenu() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(App.getStrings(R.string.dialog_allmenu_title));
				builder.setCancelable(true);
				builder.setAdapter(getUiManager().getAllMenuAdapter(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						try {
							final ActionInfo item = getUiManager().getAllMenuAdapter().getItem(which);
							App.getHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									executeActionId(item.getActionId(), null);
								}
							}, 200);
						}
						catch (Exception e) {
							Util.LogError(e);
						}
					}
				});
				builder.show().setCanceledOnTouchOutside(true);
				return false;
			}
		});
	}
	
	public void ActionOtherAllMenuPanel() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				AllMenuPanelDialog dialog = new AllMenuPanelDialog(getActivity());
				dialog.show();
				return false;
			}
		});
	}
	
	/**
	 * Starts auto scroll on the current page, or stops it if it is already running anywhere. Speed
	 * dial is excluded.
	 */
	public void ActionOtherAutoScroll() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = getTabManager().getNowTab();
				if (tab == null) return false;
				if (SpecialViewManager.isSpeeddialView(tab)) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				if (WebViewAutoScrollManager.isRunning) WebViewAutoScrollManager.stop();
				else {
					WebViewAutoScrollManager.run(webView);
				}
				return false;
			}
		});
	}
	
	/**
	 * Resets intentIndex to -1 on every tab, then moves the task to the back. It is not guarded,
	 * and failures to move are ignored.
	 */
	public void ActionOtherBackApp() {
		for (TabClient tab : getTabManager().getTabList()) {
			tab.intentIndex = -1;
		}
		try {
			getActivity().doMoveTaskToBack();
		}
		catch (Exception e) {
		}
	}
	
	public void ActionOtherCopyTitle(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				// The toast is shown only when Util.setClipboard reports success.
				if (Util.setClipboard(webView.getPageTitle())) {
					ToastManager.show(getActivity(), App.getStrings(R.string.toast_clipboard_copy_title));
				}
				return false;
			}
		});
	}
	
	public void ActionOtherCopyUrl(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				if (Util.setClipboard(webView.getPageUrl())) {
					ToastManager.show(getActivity(), App.getStrings(R.string.toast_clipboard_copy_url));
				}
				return false;
			}
		});
	}
	
	public void ActionOtherCopyUrlTitle(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				String url = webView.getPageUrl();
				String title = webView.getPageTitle();
				// Copies the title on the first line and the URL on the second.
				String copy = title + "\n" + url;
				if (Util.setClipboard(copy)) {
					ToastManager.show(getActivity(), App.getStrings(R.string.toast_clipboard_copy_url_title));
				}
				return false;
			}
		});
	}
	
	/**
	 * Picks the fast-back mode. The checked item comes from the int preference (default 2). The
	 * choice is stored as the decimal string of its index and then re-read into fastBackMode by
	 * applyConfigrationStatus.
	 */
	public void ActionOtherFastBackMode() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(true);
				builder.setTitle(App.getStrings(R.string.conf_contents_fastbackmode));
				builder.setSingleChoiceItems(App.getResourceArrayStringsValue(R.array.conf_contents_fastback_mode_array), App.getPreferenceInt("conf_contents_fastbackmode", 2), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							App.setPreferenceString("conf_contents_fastbackmode", String.valueOf(which));
							applyConfigrationStatus();
						}
						catch (Exception e) {
							Util.LogError(e);
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show().setCanceledOnTouchOutside(true);
				return false;
			}
		});
	}
	
	/**
	 * Opens the fast-scroll dialog for ordinary pages only; speed dial and tabs without a WebView
	 * are skipped.
	 */
	public void ActionOtherFastScroll() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = getTabManager().getNowTab();
				if (tab == null) return false;
				if (SpecialViewManager.isSpeeddialView(tab)) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				FastScrollDialog dialog = new FastScrollDialog(getActivity());
				dialog.show();
				return false;
			}
		});
	}
	
	public void ActionOtherGesture() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				getActivity().startSubGesture();
				return false;
			}
		});
	}
	
	public void ActionOtherMouseCursor() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				getActivity().toggleMouseCursor();
				return false;
			}
		});
	}
	
	/**
	 * Opens one new tab per clipboard entry. URLs and URL patterns are opened as they are, and
	 * anything else becomes a search URL for the current engine. Only the first entry is passed
	 * true as addNewTab's second argument.
	 */
	public void ActionOtherOpenFromClipboard() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				List<String> list = Util.getClipBoard();
				if (list == null) return false;
				for (int i = 0; i < list.size(); i++) {
					String s = list.get(i);
					if (UrlUtils.isUrl(s) || UrlUtils.isUrlPattern(s)) {
						getTabManager().addNewTab(s, i == 0);
					}
					else {
						String url = SearchEngineManager.createSearchUrl(s);
						getTabManager().addNewTab(url, i == 0);
					}
				}
				return false;
			}
		});
	}
	
	public void ActionOtherOpenOtherApp() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = getInstance().getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null || webView.isSpecialView()) return false;
				// Hands webView.getUrl(), not getPageUrl(), to another app.
				IntentManager.startOtherAppOpenUrl(null, webView.getUrl());
				return false;
			}
		});
	}
	
	/**
	 * Has the page converted to PDF by an online service and downloads the result. A
	 * non-cancelable spinner stays up until the download starts or fails. Preference value 1 picks
	 * one converter, and 0 or anything else picks the default one; the page URL replaces the "*"
	 * in its template. The file is saved as host + ".pdf", made unique within the download folder.
	 */
	public void ActionOtherPdf() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = getInstance().getTabManager().getNowTab();
				if (tab == null) return false;
				if (SpecialViewManager.isSpeeddialView(tab)) return false;
				final HabitWebView webView = tab.getWebView();
				if (webView == null || Is.isBlank(webView.getPageUrl())) return false;
				final ProgressDialog loadingDialog = new ProgressDialog(getActivity());
				loadingDialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingDialog.setCancelable(false);
				loadingDialog.show();
				try {
					String url = null;
					switch (App.getPreferenceInt("conf_general_download_pdf_type", 0)) {
					case 1:
						url = URLUtil.composeSearchUrl(webView.getPageUrl(), "http://pdfmyurl.com/index.php?url=*", "*");
						break;
						
					case 0:
					default:
						url = URLUtil.composeSearchUrl(webView.getPageUrl(), "http://www.web2pdfconvert.com/engine.aspx?outputmode=service&curl=*", "*");
						break;
					}
					Uri uri = Uri.parse(webView.getPageUrl());
					final DownloadInfo info = new DownloadInfo();
					info.setUrl(url);
					info.setCompleteOperation(App.getPreferenceInt("conf_general_download_complete_operation", 0));
					info.setUserAgent(webView.getSettings().getUserAgentString());
					info.setMimeType("application/pdf");
					info.setContentDispotion("");
					info.setSaveDirectory(DownloadManager.getDownloadFolder().getAbsolutePath());
					info.setSaveFileName(IOUtil.duplicateName(DownloadManager.getDownloadFolder(), uri.getHost() + ".pdf"));
					final TabClient client = tab;
					DownloadManager.download(getContext(), info, true, false, new DownloadManager.OnDownloadListener() {
						// When the default converter answers with text/html instead of a PDF, the
						// download is abandoned by returning false, and the converter's page is
						// loaded in the tab instead. Other mime mismatches return true.
						@Override
						public boolean onErrorMimeType(String requestMimetype, String responseMimetype) {
							if (App.getPreferenceInt("conf_general_download_pdf_type", 0) == 0 &&
								"text/html".equalsIgnoreCase(responseMimetype)
							)
							{
								App.getHandler().post(new Runnable() {
									@Override
									public void run() {
										loadingDialog.dismiss();
										client.loadUrl(info.getUrl());
									}
								});
								return false;
							}
							return true;
						}
						@Override
						public void onStartDownload() {
							loadingDialog.dismiss();
						}
					});
				}
				catch (Exception e) {
					loadingDialog.dismiss();
				}
				return false;
			}
		});
	}
	
	/**
	 * Chooses the plugin mode (checked default 2), stores it as a string, re-applies the
	 * configuration to all tabs, and reloads the current tab.
	 */
	public void ActionOtherPlugin() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(true);
				builder.setTitle(App.getStrings(R.string.conf_general_enableplugin));
				builder.setSingleChoiceItems(App.getResourceArrayStringsValue(R.array.conf_array_settings_plugin), App.getPreferenceInt("conf_general_enableplugin", 2), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							App.setPreferenceString("conf_general_enableplugin", String.valueOf(which));
							applyConfigrationStatus();
							getTabManager().applySettings();
							getTabManager().getNowTab().reload();
						}
						catch (Exception e) {
							Util.LogError(e);
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show().setCanceledOnTouchOutside(true);
				return false;
			}
		});
	}
	
	/**
	 * Saves the page for reading later. Tabs that are still restoring and speed dial tabs are
	 * skipped, and the toast reports whether ArchiveManager succeeded.
	 */
	public void ActionOtherReadItLater(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				if (tab.isRestore) return false;
				if (SpecialViewManager.isSpeeddialView(tab)) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null) return false;
				if (ArchiveManager.saveWebPage(webView)) {
					ToastManager.show(activity, App.getStrings(R.string.menu_action_toast_75));
				}
				else {
					ToastManager.show(activity, App.getStrings(R.string.menu_action_toast_75_1));
				}
				return false;
			}
		});
	}
	
	/**
	 * Not guarded, so it runs even while another action is busy.
	 */
	public void ActionOtherSendFeedback() {
		Util.sendFeedback();
	}
	
	/**
	 * Shares the page URL and title as text/plain. The next method sends the same data to the
	 * default app instead of a chooser.
	 */
	public void ActionOtherSharePage(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null || webView.isSpecialView()) return false;
				IntentManager.startShare(null, webView.getPageUrl(), webView.getPageTitle(), "text/plain");
				return false;
			}
		});
	}
	
	public void ActionOtherSharePageDefaultApp(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null || webView.isSpecialView()) return false;
				IntentManager.startShareDefaultApp(webView.getPageUrl(), webView.getPageTitle(), "text/plain");
				return false;
			}
		});
	}
	
	/**
	 * Opening a quick menu is not guarded by action().
	 */
	public void ActionOtherShowLeftQuickMenu() {
		getUiManager().getQuickmenuView().showLeftMenu();
	}
	
	public void ActionOtherShowRightQuickMenu() {
		getUiManager().getQuickmenuView().showRightMenu();
	}
	
	/**
	 * Ad-block switch; see ActionBrowserSwitchDownloadInlinePdf for the toggle steps. It also
	 * reloads the current tab afterwards, so the changed rules show on the page.
	 */
	public void ActionOtherSwitchAdblock() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				boolean flg = App.getPreferenceBoolean("conf_general_adblock", true);
				App.setPreferenceBoolean("conf_general_adblock", !flg);
				configrationStatus.isUseAdblock = App.getPreferenceBoolean("conf_general_adblock", true);
				getTabManager().applySettings();
				getUiManager().notifyChangedBrowserState(59);
				if (!flg) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_59));
				}
				else {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_59_1));
				}
				TabClient tab = getTabManager().getNowTab();
				if (tab != null) tab.reload();
				return false;
			}
		});
	}
	
	public void ActionOtherSwitchCookie() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				boolean flg = App.getPreferenceBoolean("conf_privacy_cookie", true);
				App.setPreferenceBoolean("conf_privacy_cookie", !flg);
				configrationStatus.isEnableCookie = App.getPreferenceBoolean("conf_privacy_cookie", true);
				getTabManager().applySettings();
				getUiManager().notifyChangedBrowserState(60);
				if (!flg) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_60));
				}
				else {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_60_1));
				}
				return false;
			}
		});
	}
	
	/**
	 * Download-support switch. It re-applies the proxy setup before updating the status, and does
	 * not push settings to the tabs.
	 */
	public void ActionOtherSwitchDownloadSupport() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				boolean flg = App.getPreferenceBoolean("conf_use_download_support", false);
				App.setPreferenceBoolean("conf_use_download_support", !flg);
				ProxyManager.applyProxy(getActivity());
				configrationStatus.isUseDownloadSupport = App.getPreferenceBoolean("conf_use_download_support", false);
				getUiManager().notifyChangedBrowserState(79);
				if (!flg) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_79));
				}
				else {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_79_1));
				}
				return false;
			}
		});
	}
	
	/**
	 * Flick switch. It re-applies the whole theme settings instead of updating configrationStatus
	 * directly.
	 */
	public void ActionOtherSwitchFlick() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				boolean flg = App.getPreferenceBoolean("conf_operation_flick_disable", true);
				App.setPreferenceBoolean("conf_operation_flick_disable", !flg);
				activity.applySettings(ThemeManager.getSelectThemeInfo());
				getUiManager().notifyChangedBrowserState(70);
				if (!flg) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_70));
				}
				else {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_70_1));
				}
				return false;
			}
		});
	}
	
	public void ActionOtherSwitchImageLoad() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				boolean flg = App.getPreferenceBoolean("conf_general_enable_image_load", true);
				App.setPreferenceBoolean("conf_general_enable_image_load", !flg);
				configrationStatus.isEnableImage = App.getPreferenceBoolean("conf_general_enable_image_load", true);
				getTabManager().applySettings();
				getUiManager().notifyChangedBrowserState(55);
				if (!flg) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_55));
				}
				else {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_55_1));
				}
				return false;
			}
		});
	}
	
	public void ActionOtherSwitchProxy() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				boolean flg = App.getPreferenceBoolean("conf_general_proxysetting_enable", false);
				App.setPreferenceBoolean("conf_general_proxysetting_enable", !flg);
				ProxyManager.applyProxy(getActivity());
				configrationStatus.isEnableProxy = App.getPreferenceBoolean("conf_general_proxysetting_enable", false);
				getTabManager().applySettings();
				getUiManager().notifyChangedBrowserState(71);
				if (!flg) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_71));
				}
				else {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_71_1));
				}
				return false;
			}
		});
	}
	
	/**
	 * Sleep switch. setSleep reads the newly written preference to acquire or release the wake
	 * lock.
	 */
	public void ActionOtherSwitchSleep() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				boolean flg = App.getPreferenceBoolean("conf_general_no_sleep", false);
				App.setPreferenceBoolean("conf_general_no_sleep", !flg);
				setSleep();
				configrationStatus.isSleepMode = App.getPreferenceBoolean("conf_general_no_sleep", false);
				getUiManager().notifyChangedBrowserState(57);
				if (!flg) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_57));
				}
				else {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_57_1));
				}
				return false;
			}
		});
	}
	
	/**
	 * Picks the text encoding. The current charset falls back to
	 * pref_default_text_encoding_default and then to ISO-8859-1, and its index in the array is
	 * found by a loop. When nothing matches, the index ends equal to the array length. A choice
	 * stores the name itself, not the index, re-applies settings and reloads the current tab.
	 */
	public void ActionOtherTextEncode() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				int i = 0;
				for (String now : App.getResourceArrayStringsValue(R.array.conf_general_textencode)) {
					if (now.equals(App.getPreferenceString("conf_general_textencode", App.getPreferenceString("pref_default_text_encoding_default", "ISO-8859-1")))) break;
					i++;
				}
				int select = i;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(true);
				builder.setTitle(App.getStrings(R.string.conf_general_textencode));
				builder.setSingleChoiceItems(App.getResourceArrayStringsValue(R.array.conf_general_textencode), select, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							App.setPreferenceString("conf_general_textencode", App.getResourceArrayStringsValue(R.array.conf_general_textencode)[which]);
							applyConfigrationStatus();
							getTabManager().applySettings();
							getTabManager().getNowTab().reload();
						}
						catch (Exception e) {
							Util.LogError(e);
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show().setCanceledOnTouchOutside(true);
				return false;
			}
		});
	}
	
	/**
	 * Pre-selects the text-size entry whose zoom step (0, 5, 10, 20, 30) is nearest the stored
	 * zoom. Example: zoom 12 gives distances [12, 7, 2, 8, 18], so entry 2 is chosen. Because the
	 * comparison is strict, a tie keeps the earlier entry: zoom 15 gives [15, 10, 5, 5, 15] and
	 * picks 2.
	 */
	public void ActionOtherTextSize() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(true);
				builder.setTitle(App.getStrings(R.string.conf_general_textsize));
				int select = 0;
				int zoom = App.getPreferenceInt("conf_view_textzoom", 10);
				int[] diffs = new int[] {
					Math.abs(zoom - 0),
					Math.abs(zoom - 5),
					Math.abs(zoom - 10),
					Math.abs(zoom - 20),
					Math.abs(zoom - 30)
				};
				int diff = diffs[0];
				for (int i = 1, size = diffs.length; i < size; i++) {
					if (diff > diffs[i]) {
						diff = diffs[i];
						select = i;
					}
				}
				builder.setSingleChoiceItems(App.getResourceArrayStringsValue(R.array.conf_array_textsize), select, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							App.setPreferenceString("conf_general_textsize", String.valueOf(which));
							// The index is stored as a string and read back as an int (default 2),
							// then mapped back to the zoom step: 0→0, 1→5, 2→10, 3→20, 4→30.
							switch (App.getPreferenceInt("conf_general_textsize", 2)) {
							case 0:
								App.setPreferenceInt("conf_view_textzoom", 0);
								break;
							case 1:
								App.setPreferenceInt("conf_view_textzoom", 5);
								break;
							case 2:
								App.setPreferenceInt("conf_view_textzoom", 10);
								break;
							case 3:
								App.setPreferenceInt("conf_view_textzoom", 20);
								break;
							case 4:
								App.setPreferenceInt("conf_view_textzoom", 30);
								break;
							}
							applyConfigrationStatus();
							getTabManager().applySettings();
						}
						catch (Exception e) {
							Util.LogError(e);
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show().setCanceledOnTouchOutside(true);
				return false;
			}
		});
	}
	
	/**
	 * Lists the themes and does nothing when there are none. A choice stores the theme id, reloads
	 * the toolbar's sort images, and applies the theme to the activity.
	 */
	public void ActionOtherTheme() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				final List<ThemeInfo> list = TableTheme.selectAll();
				if (list.isEmpty()) return false;
				final UIManager.ThemeAdapter adapter = getInstance().getUiManager().getThemeAdapter(list);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(App.getStrings(R.string.conf_other_theme));
				builder.setCancelable(true);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							ThemeInfo info = adapter.getItem(which);
							App.setPreferenceLong("conf_theme_select_id", info.getId());
							ActionToolbarManager.readSortImage();
							getInstance().getActivity().applySettings(info);
						}
						catch (Exception e) {
							Util.LogError(e);
						}
					}
				});
				builder.show().setCanceledOnTouchOutside(true);
				return false;
			}
		});
	}
	
	/**
	 * Lists the user scripts for an ordinary page. The adapter receives the shown dialog, because
	 * the builder gets no click listener of its own.
	 */
	public void ActionOtherUserScript() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = getTabManager().getNowTab();
				if (tab == null) return false;
				HabitWebView webView = tab.getWebView();
				if (webView == null || SpecialViewManager.isSpecialViewUrl(webView.getPageUrl())) return false;
				final List<UserScriptInfo> list = TableUserScript.selectAll();
				if (list == null || list.isEmpty()) return false;
				final UIManager.UserScriptAdapter adapter = getUiManager().getUserScriptAdapter(list);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(App.getStrings(R.string.dialog_userscript_title));
				builder.setCancelable(true);
				builder.setAdapter(adapter, null);
				adapter.dialog = builder.show();
				adapter.dialog.setCanceledOnTouchOutside(true);
				return false;
			}
		});
	}
	
	/**
	 * Lowers the music stream while music is playing, otherwise the ring stream. A ring stream
	 * already at 0 and not in vibrate mode switches to vibrate mode with a 300 ms vibration.
	 * Example: ring volume 1 goes to 0 and stays in ringer mode. Not guarded.
	 */
	public void ActionOtherVolumeDown() {
		try {
			AudioManager manager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
			int type = AudioManager.STREAM_RING;
			if (manager.isMusicActive()) type = AudioManager.STREAM_MUSIC;
			int now = manager.getStreamVolume(type);
			switch (type) {
			case AudioManager.STREAM_MUSIC:
				if (now > 0) now--;
				manager.setStreamVolume(type, now, AudioManager.FLAG_SHOW_UI);
				break;
				
			case AudioManager.STREAM_RING:
				if (now == 0 && manager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE)
				{
					manager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					getActivity().vibrate(300);
				}
				else if (now > 0) {
					now--;
					manager.setStreamVolume(type, now, AudioManager.FLAG_SHOW_UI);
				}
				break;
			}
		}
		catch (Exception e) {
			Util.LogError(e);
		}
	}
	
	/**
	 * Chooses the volume-key behaviour (checked default 0), stored as the decimal string of the
	 * index.
	 */
	public void ActionOtherVolumeKey() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(true);
				builder.setTitle(App.getStrings(R.string.conf_operation_volume_key));
				builder.setSingleChoiceItems(App.getResourceArrayStringsValue(R.array.conf_array_volume), App.getPreferenceInt("conf_operation_volume_key", 0), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							App.setPreferenceString("conf_operation_volume_key", String.valueOf(which));
						}
						catch (Exception e) {
							Util.LogError(e);
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show().setCanceledOnTouchOutside(true);
				return false;
			}
		});
	}
	
	/**
	 * Raises the music stream, or the ring stream when no music plays, stopping at the stream's
	 * maximum. A ring stream at 0 in vibrate mode first returns to normal mode, and the volume is
	 * then set back unchanged at 0. Not guarded.
	 */
	public void ActionOtherVolumeUp() {
		try {
			AudioManager manager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
			int type = AudioManager.STREAM_RING;
			if (manager.isMusicActive()) type = AudioManager.STREAM_MUSIC;
			int now = manager.getStreamVolume(type);
			int max = manager.getStreamMaxVolume(type);
			switch (type) {
			case AudioManager.STREAM_MUSIC:
				if (now < max) now++;
				manager.setStreamVolume(type, now, AudioManager.FLAG_SHOW_UI);
				break;
				
			case AudioManager.STREAM_RING:
				if (now == 0 && manager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
					manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				}
				else if (now < max) {
					now++;
				}
				manager.setStreamVolume(type, now, AudioManager.FLAG_SHOW_UI);
				break;
			}
		}
		catch (Exception e) {
			Util.LogError(e);
		}
	}
	
	/**
	 * JavaScript switch; notifies state 44. The same steps apply to the popup-block (102) and
	 * private-mode (48) switches below.
	 */
	public void ActionSwitchJavaScript() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				boolean flg = App.getPreferenceBoolean("conf_privacy_javascript", true);
				App.setPreferenceBoolean("conf_privacy_javascript", !flg);
				configrationStatus.isEnableJavaScript = App.getPreferenceBoolean("conf_privacy_javascript", true);
				getTabManager().applySettings();
				getUiManager().notifyChangedBrowserState(44);
				if (!flg) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_44));
				}
				else {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_44_1));
				}
				return false;
			}
		});
	}
	
	public void ActionSwitchPopupBlock() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				boolean flg = App.getPreferenceBoolean("conf_privacy_popupblock", true);
				App.setPreferenceBoolean("conf_privacy_popupblock", !flg);
				configrationStatus.isEnablePopup = App.getPreferenceBoolean("conf_privacy_popupblock", true);
				getTabManager().applySettings();
				getUiManager().notifyChangedBrowserState(102);
				if (!flg) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_102));
				}
				else {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_102_1));
				}
				return false;
			}
		});
	}
	
	public void ActionSwitchPrivateMode() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				boolean flg = App.getPreferenceBoolean("conf_general_privatemode", false);
				App.setPreferenceBoolean("conf_general_privatemode", !flg);
				configrationStatus.isPrivatemode = App.getPreferenceBoolean("conf_general_privatemode", false);
				getTabManager().applySettings();
				getUiManager().notifyChangedBrowserState(48);
				if (!flg) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_48));
				}
				else {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_48_1));
				}
				return false;
			}
		});
	}
	
	/**
	 * Opens the home URL in a new tab. With conf_ui_addressbar_link_newtab on, it then focuses the
	 * address bar: after 400 ms (200 without tab animation), a worker thread polls every 10 ms
	 * until the new WebView's isLoadingStarted clears. After a further 300 ms (100 without
	 * animation), it shows the focused address bar on the main thread. Failures while waiting are
	 * ignored.
	 */
	public void ActionTabAddHomeTab() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				final TabClient tab = getTabManager().addNewTab(getHomeUrl(false), true);
				final boolean tabAnimation = App.getPreferenceBoolean("conf_general_enable_animation", false);
				if (App.getPreferenceBoolean("conf_ui_addressbar_link_newtab", false)) {
					App.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										HabitWebView webView = tab.getWebView();
										while (webView.isLoadingStarted) {
											ThreadUtil.sleep(10);
										}
										App.getHandler().postDelayed(new Runnable() {
											@Override
											public void run() {
												ActionUIAddressbar(true);
											}
										}, tabAnimation ? 300 : 100);
									}
									catch (Exception e) {}
								}
							}).start();
						}
					}, tabAnimation ? 400 : 200);
				}
				return false;
			}
		});
	}
	
	public void ActionTabCopy(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				// Duplicates the target tab through TabManager.copyTab.
				getTabManager().copyTab(tab);
				return false;
			}
		});
	}
	
	/**
	 * Lists the tab's navigation history and pre-selects the entry marked current. Picking another
	 * entry moves to that entry's WebView index and history index. Picking the current entry only
	 * closes the dialog.
	 */
	public void ActionTabHistory(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				final List<TabDataManager.TabHistoryData> historyList = TabDataManager.getTabHistoryData(tab);
				final UIManager.TabInHistoryAdapter adapter = getUiManager().getTabInHistoryAdapter(historyList);
				int i = 0;
				for (TabDataManager.TabHistoryData d : historyList) {
					if (d.current) break;
					i++;
				}
				final int select = i;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(true);
				builder.setTitle(App.getStrings(R.string.dialog_tab_history_title));
				final TabClient client = tab;
				builder.setSingleChoiceItems(adapter, select, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which != select) {
							TabDataManager.TabHistoryData data = historyList.get(which);
							client.moveHistory(data.webViewIndex, data.webViewHistoryIndex);
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show().setCanceledOnTouchOutside(true);
				return false;
			}
		});
	}
	
	/**
	 * Toggles tab lock and always clears shift lock, so the two locks are never on together. Both
	 * state ids 92 and 93 are notified because both toolbar states can change.
	 */
	public void ActionTabLock(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				tab.isTabLock = !tab.isTabLock;
				tab.isTabShiftLock = false;
				getUiManager().notifyChangeTabStatus(tab, null);
				getUiManager().notifyChangedBrowserState(92, 93);
				return false;
			}
		});
	}
	
	/**
	 * Moves the tab one place left. It is rejected when there is only one tab or the tab is
	 * already first (index 0). TabManager reorders first, then the UI is told about both indices
	 * and both tab ids.
	 */
	public void ActionTabMoveLeft(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				if (getTabManager().getTabList().size() <= 1) return false;
				int index = getTabManager().getTabIndex(tab.getTabId());
				if (index <= 0) return false;
				int next = index - 1;
				TabClient nextTab = getTabManager().getTabList().get(next);
				getTabManager().notifyMoveTab(index, next);
				getUiManager().notifyMoveTab(index, next, tab.getTabId(), nextTab.getTabId());
				getUiManager().notifyChangedBrowserState(67, 68);
				return false;
			}
		});
	}
	
	/**
	 * Mirror of ActionTabMoveLeft. The last index, size - 1, is rejected.
	 */
	public void ActionTabMoveRight(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				int size = getTabManager().getTabList().size();
				if (size <= 1) return false;
				int index = getTabManager().getTabIndex(tab.getTabId());
				if (index >= size - 1) return false;
				int next = index + 1;
				TabClient nextTab = getTabManager().getTabList().get(next);
				getTabManager().notifyMoveTab(index, next);
				getUiManager().notifyMoveTab(index, next, tab.getTabId(), nextTab.getTabId());
				getUiManager().notifyChangedBrowserState(67, 68);
				return false;
			}
		});
	}
	
	/**
	 * Toggles protection of the tab and refreshes its status and state 94.
	 */
	public void ActionTabProtect(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				tab.isTabProtection = !tab.isTabProtection;
				getUiManager().notifyChangeTabStatus(tab, null);
				getUiManager().notifyChangedBrowserState(94);
				return false;
			}
		});
	}
	
	/**
	 * Checked before the guard: a tab that cannot close is ignored, and closing the only tab with
	 * conf_finish_close_lasttab on exits the browser. Otherwise removal runs asynchronously and
	 * returns true, so the busy flag holds until TabManager reports completion.
	 */
	public void ActionTabRemove(final TabClient tab) {
		if (!tab.canTabClose()) return;
		if (getTabManager().getTabList().size() == 1 && App.getPreferenceBoolean("conf_finish_close_lasttab", false)) {
			ActionBrowserExit();
			return;
		}
		action(new OnActionListener() {
			@Override
			public boolean action(final OnActionCompleteListener listener) {
				if (getTabManager() == null) return false;
				getTabManager().removeTab(tab, new TabManager.OnTabManagerCompleteListener() {
					@Override
					public void onComplete() {
						listener.onComplete();
					}
				});
				return true;
			}
		});
	}
	
	public void ActionTabRemoveAllTab() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				// Clears the busy flag before removing all tabs, so guarded actions triggered
				// during the removal are not dropped.
				isExecutingAction = false;
				getTabManager().removeAllTab();
				return false;
			}
		});
	}
	
	/**
	 * Removes the tabs left of the target, or of the current tab. The next two methods do the same
	 * for all other tabs and for the tabs on the right.
	 */
	public void ActionTabRemoveLeftTab(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient client = target != null ? target : getTabManager().getNowTab();
				getTabManager().removeLeftTabs(client);
				return false;
			}
		});
	}
	
	public void ActionTabRemoveOtherTab(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient client = target != null ? target : getTabManager().getNowTab();
				getTabManager().removeOtherTab(client);
				return false;
			}
		});
	}
	
	public void ActionTabRemoveRightTab(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient client = target != null ? target : getTabManager().getNowTab();
				getTabManager().removeRightTabs(client);
				return false;
			}
		});
	}
	
	/**
	 * Reopens a tab from the saved tab history.
	 */
	public void ActionTabRestore() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				getTabManager().restoreTabHistory();
				return false;
			}
		});
	}
	
	/**
	 * Selects the next tab, wrapping from the last to the first. Example: size 4 and index 3 give
	 * (4 + 3 + 1) % 4 = 0. With conf_tab_move_loop off, the last tab stays put. With tab animation
	 * on, the switch is animated and the selection happens when the animation ends.
	 */
	public void ActionTabSelectNextTab() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabManager manager = getTabManager();
				if (manager == null) return false;
				int size = manager.getTabList().size();
				if (size <= 1) return false;
				TabClient tab = manager.getNowTab();
				if (tab == null) return false;
				int nowIndex = getTabManager().getTabIndex(tab.getTabId());
				if (nowIndex >= size - 1 && !App.getPreferenceBoolean("conf_tab_move_loop", true)) return false;
				int prevIndex = (size + nowIndex + 1) % size;
				TabClient nextTab = manager.getTabList().get(prevIndex);
				if (getConfigrationStatus().isEnableTabAnimation) {
					animationTabMove(tab, nextTab, true);
				}
				else {
					manager.selectTab(nextTab);
				}
				return false;
			}
		});
	}
	
	/**
	 * Selects the previous tab. Adding size keeps the modulo non-negative: size 4 and index 0 give
	 * (4 + 0 - 1) % 4 = 3. The wrap is refused when conf_tab_move_loop is off.
	 */
	public void ActionTabSelectPrevTab() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabManager manager = getTabManager();
				if (manager == null) return false;
				int size = manager.getTabList().size();
				if (size <= 1) return false;
				TabClient tab = manager.getNowTab();
				if (tab == null) return false;
				int nowIndex = getTabManager().getTabIndex(tab.getTabId());
				if (nowIndex <= 0 && !App.getPreferenceBoolean("conf_tab_move_loop", true)) return false;
				int prevIndex = (size + nowIndex - 1) % size;
				TabClient nextTab = manager.getTabList().get(prevIndex);
				if (getConfigrationStatus().isEnableTabAnimation) {
					animationTabMove(tab, nextTab, false);
				}
				else {
					manager.selectTab(nextTab);
				}
				return false;
			}
		});
	}
	
	/**
	 * Toggles shift lock and always clears tab lock, keeping the two exclusive.
	 */
	public void ActionTabShiftLock(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				tab.isTabShiftLock = !tab.isTabShiftLock;
				tab.isTabLock = false;
				getUiManager().notifyChangeTabStatus(tab, null);
				getUiManager().notifyChangedBrowserState(92, 93);
				return false;
			}
		});
	}
	
	/**
	 * Opens the speed dial page habit:home. The new-tab rules match ActionBrowserHome, without the
	 * javascript: case.
	 */
	public void ActionTabSpeeddial() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = getTabManager().getNowTab();
				boolean isNewTab = App.getPreferenceBoolean("conf_operation_newtab_speeddial", false);
				if (getTabManager().getNowTab() == null) isNewTab = true;
				else if (SpecialViewManager.isSpeeddialView(getTabManager().getNowTab()) &&
						App.getPreferenceBoolean("conf_operation_newtab_speeddial_disable", true)) isNewTab = false;
				if (tab != null && tab.isArchive) isNewTab = true;
				if (isNewTab) {
					getTabManager().addNewTab("habit:home", true);
				}
				else {
					tab.loadUrl("habit:home");
				}
				return false;
			}
		});
	}
	
	/**
	 * Chooses a forced user agent for one tab. The default entry has an empty UA string, and
	 * matching is done by UA string. A blank current UA selects index 0, and an unmatched one also
	 * falls back to 0. Only a different string is stored on the tab, followed by
	 * ActionBrowserReload.
	 */
	public void ActionTabUserAgent(final TabClient target) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabClient tab = null;
				if (target != null) tab = target;
				else tab = getTabManager().getNowTab();
				if (tab == null) return false;
				final String nowUA = tab.getForceUA();
				final List<UserAgentInfo> uaList = new ArrayList<UserAgentInfo>();
				UserAgentInfo info = new UserAgentInfo();
				info.setId(0);
				info.setUserAgent("");
				info.setName(App.getStrings(R.string.conf_general_useragent_default));
				uaList.add(info);
				uaList.addAll(TableUserAgent.selectAll());
				int selectIndex = 0;
				if (!Is.isBlank(nowUA)) {
					for (UserAgentInfo tmp : uaList) {
						if (Is.eq(tmp.getUserAgent(), nowUA)) break;
						selectIndex++;
					}
					if (selectIndex >= uaList.size()) selectIndex = 0;
				}
				final String[] uaArray = new String[uaList.size()];
				for (int i = 0, size = uaList.size(); i < size; i++) {
					uaArray[i] = uaList.get(i).getName();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(true);
				builder.setTitle(App.getStrings(R.string.conf_general_useragent));
				final TabClient client = tab;
				builder.setSingleChoiceItems(uaArray, selectIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (!uaList.get(which).getUserAgent().equals(nowUA)) {
							client.setForceUA(uaList.get(which).getUserAgent());
							ActionBrowserReload();
						}
					}
				});
				builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show().setCanceledOnTouchOutside(true);
				return false;
			}
		});
	}
	
	/**
	 * Toggles the action toolbar preference and re-applies the theme settings so the layout
	 * changes.
	 */
	public void ActionUIActionToolbar() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				App.setPreferenceBoolean("conf_toolbar", !App.getPreferenceBoolean("conf_toolbar", true));
				activity.applySettings(ThemeManager.getSelectThemeInfo());
				return false;
			}
		});
	}
	
	/**
	 * Shows the address bar, or hides it. With always-visible on, or a bar that is not floating,
	 * it always shows. A floating bar that is visible and not forced visible is hidden. In every
	 * other case it shows, taking focus when isFocus is true.
	 */
	public void ActionUIAddressbar(final boolean isFocus) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				if (App.getPreferenceBoolean("conf_general_addressbar_always_visible", false)) {
					AddressbarView addressbarView = getUiManager().getAddressbarView();
					addressbarView.isStartScroll = false;
					addressbarView.show(new UIEventArgs(false, isFocus, false));
				}
				else {
					AddressbarView addressbarView = getUiManager().getAddressbarView();
					if (!addressbarView.isFloatView) {
						addressbarView.isStartScroll = false;
						addressbarView.show(new UIEventArgs(false, isFocus, false));
					}
					else if (getUiManager().getAddressbarView().isVisible &&
						!getUiManager().getAddressbarView().isForceVisible
					)
					{
						addressbarView.hide(new UIEventArgs(false, false, false));
					}
					else {
						addressbarView.isStartScroll = false;
						addressbarView.show(new UIEventArgs(false, isFocus, false));
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Toggles the menu. When the menu view is not in use, the flag is cleared and the all-menu
	 * dialog runs instead; without clearing it, that nested action() would be dropped.
	 */
	public void ActionUIMenu(final View view) {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				MenuView menuView = getUiManager().getMenuView();
				if (!menuView.isUse) {
					isExecutingAction = false;
					ActionOtherAllMenu();
					return false;
				}
				if (menuView.isVisible) {
					menuView.hide(new UIEventArgs(false, false, false));
					return false;
				}
				int[] pos = new int[2];
				UIUtil.getViewPosition(view, pos);
				// With no anchor view, the position comes from conf_ui_menu_default_position: "0"
				// gives (1, 0), "1" (the default) gives (1, 2), and any other value gives (1, 1).
				if (view == null) {
					String s = App.getPreferenceString("conf_ui_menu_default_position", "1");
					if ("0".equals(s)) {
						pos[0] = 1;
						pos[1] = 0;
					}
					else if ("1".equals(s)) {
						pos[0] = 1;
						pos[1] = 2;
					}
					else {
						pos[0] = 1;
						pos[1] = 1;
					}
				}
				menuView.show(pos[0], pos[1], new UIEventArgs(false, false, false));
				return false;
			}
		});
	}
	
	/**
	 * Toggles the tab list, only when it is a floating view. When shown, it takes focus.
	 */
	public void ActionUITabList() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				TabListView tabListView = getUiManager().getTabList();
				if (!tabListView.isFloatView) return false;
				if (tabListView.isVisible) {
					tabListView.hide(new UIEventArgs(false, false, false));
				}
				else {
					tabListView.show(new UIEventArgs(false, false, true));
				}
				return false;
			}
		});
	}
	
	/**
	 * Toggles the tab toolbar. Its default comes from the ui_tabtoolbar_always_visible bool
	 * resource.
	 */
	public void ActionUITabToolbar() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				App.setPreferenceBoolean("conf_tabbar", !App.getPreferenceBoolean("conf_tabbar", App.getBool(R.bool.ui_tabtoolbar_always_visible)));
				activity.applySettings(ThemeManager.getSelectThemeInfo());
				return false;
			}
		});
	}
	
	public void ActionWindowBrightness() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				new NightmodeBrightnessDialog(getActivity()).show();
				return false;
			}
		});
	}
	
	/**
	 * Toggles the fullscreen preference, calls setFullscreen(false, false), and refreshes state
	 * 19.
	 */
	public void ActionWindowFullscreen() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				App.setPreferenceBoolean("conf_fullscreen", !App.getPreferenceBoolean("conf_fullscreen", false));
				if (activity != null) activity.setFullscreen(false, false);
				configrationStatus.isFullscreen = App.getPreferenceBoolean("conf_fullscreen", false);
				getUiManager().notifyChangedBrowserState(19);
				return false;
			}
		});
	}
	
	/**
	 * Toggles an orientation lock. When unlocked (0), it locks to the current orientation: 1 for
	 * portrait, 3 for landscape at ROTATION_270, and 2 for any other landscape rotation. When
	 * locked, it unlocks to 0. The value is saved and OrientationManager applies it.
	 */
	public void ActionWindowLocation() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				int value = App.getPreferenceInt("conf_other_lotation", 0);
				if(value == 0) {
					Configuration config = getActivity().getResources().getConfiguration();
					if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						Display display = getActivity().getWindowManager().getDefaultDisplay();
						switch (display.getRotation()) {
						case Surface.ROTATION_270:
							configrationStatus.screenLotation = 3;
							break;
						default:
							configrationStatus.screenLotation = 2;
							break;
						}
					}
					else
						configrationStatus.screenLotation = 1;
				} else
					configrationStatus.screenLotation = 0;
				App.setPreferenceInt("conf_other_lotation", configrationStatus.screenLotation);
				getUiManager().notifyChangedBrowserState(78);
				OrientationManager.apply(getActivity());
				if (configrationStatus.screenLotation == 0) {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_78_1));
				}
				else {
					ToastManager.show(getActivity(), App.getStrings(R.string.menu_action_toast_78));
				}
				return false;
			}
		});
	}
	
	/**
	 * Toggles night mode and shows or hides the night-mode overlay panel to match.
	 */
	public void ActionWindowNightMode() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				boolean flg = App.getPreferenceBoolean("conf_other_nightmode", false);
				App.setPreferenceBoolean("conf_other_nightmode", !flg);
				configrationStatus.isNightMode = App.getPreferenceBoolean("conf_other_nightmode", false);
				View panel = getActivity().findViewById(R.id.MainLayoutNightModePanel);
				if (!flg) {
					panel.setVisibility(View.VISIBLE);
				}
				else {
					panel.setVisibility(View.GONE);
				}
				getUiManager().notifyChangedBrowserState(16);
				return false;
			}
		});
	}
	
	/**
	 * Shows the night-mode panel while the settings dialog is open, so changes are visible. It
	 * hides the panel again on completion unless night mode is on.
	 */
	public void ActionWindowNightmodeSettings() {
		action(new OnActionListener() {
			@Override
			public boolean action(OnActionCompleteListener listener) {
				final View panel = getActivity().findViewById(R.id.MainLayoutNightModePanel);
				panel.setVisibility(View.VISIBLE);
				NightmodeSettingsDialog dialog = new NightmodeSettingsDialog(getActivity(), new NightmodeSettingsDialog.OnNightmodeSettingsDialogListener() {
					@Override
					public void onComplete() {
						if (!App.getPreferenceBoolean("conf_other_nightmode", false)) {
							panel.setVisibility(View.GONE);
						}
					}
				});
				dialog.show();
				return false;
			}
		});
	}
	
	/**
	 * Copies all browser preferences into the shared configrationStatus. Code that changes a
	 * preference must call this, or set the field itself, before other parts read it. It also sets
	 * two static GestureSimpleListener fields and refreshes flickListener when one exists.
	 */
	public void applyConfigrationStatus() {
		configrationStatus.isHardwareRendering = App.getPreferenceBoolean("conf_content_hardwear_rendering", true);
		configrationStatus.isCheckMemory = App.getPreferenceBoolean("conf_content_fastback_execute_lowmemory", true);
		configrationStatus.allMenuPanelTextSize = App.getPreferenceInt("conf_ui_allmenupanel_textsize", 10);
		configrationStatus.isShowTabtoolbarOnSpeeddial = App.getPreferenceBoolean("conf_ui_show_tabtoolbar_on_speeddial", false);
		configrationStatus.isShowActionToolbarOnSpeeddial = App.getPreferenceBoolean("conf_ui_show_actiontoolbar_on_speeddial", false);
		configrationStatus.isLockScrollDirection = App.getPreferenceBoolean("conf_contents_lock_scroll", false);
		configrationStatus.isSmoothlyLoadPage = App.getPreferenceBoolean("conf_fastback_smooth_load", true);
		configrationStatus.isLinkActiontoolbarScroll = App.getPreferenceBoolean("conf_ui_link_actiontoolbar_scroll", false);
		configrationStatus.linkActiontoolbarScrollType = App.getPreferenceInt("conf_ui_link_actiontoolbar_scroll_type", 1);
		configrationStatus.isLinkTabtoolbarScroll = App.getPreferenceBoolean("conf_ui_link_tabtoolbar_scroll", false);
		configrationStatus.linkTabtoolbarScrollType = App.getPreferenceInt("conf_ui_link_tabtoolbar_scroll_type", 1);
		configrationStatus.isLinkTabListScroll = App.getPreferenceBoolean("conf_ui_link_tablist_scroll", false);
		configrationStatus.linkTabListScrollType = App.getPreferenceInt("conf_ui_link_tablist_scroll_type", 1);
		configrationStatus.isRemoveAdBlockElement = App.getPreferenceBoolean("conf_general_adblock_remove", false);
		configrationStatus.isStopHeavyJavaScript = App.getPreferenceBoolean("conf_javascript_safe", false);
		configrationStatus.isUseGesture = App.getPreferenceBoolean("conf_gesture_enable", false);
		configrationStatus.isDisableGestureWhenZoom = App.getPreferenceBoolean("conf_operation_gesture_disable_zoom", false);
		configrationStatus.isDisableGestureSimpleWhenZoom = App.getPreferenceBoolean("conf_operation_gesture_simple_disable_zoom", false);
		GestureSimpleListener.showMenuName = App.getPreferenceBoolean("conf_gesture_simple_show_menu_name", true);
		GestureSimpleListener.enable = App.getPreferenceBoolean("conf_gesture_simple_enable", false);
		configrationStatus.isShowFavicon = App.getPreferenceBoolean("conf_animation_ui_show_favicon", true);
		configrationStatus.isScrollTabtoolbar = App.getPreferenceBoolean("conf_tabtoolbar_scrollselect", true);
		configrationStatus.isScrollTablist = App.getPreferenceBoolean("conf_tablist_scrollselect", true);
		configrationStatus.isShowTabtoolbarDelete = App.getPreferenceBoolean("conf_tabtoolbar_show_delete", false);
		configrationStatus.isShowTabListDelete = App.getPreferenceBoolean("conf_tablist_show_delete", true);
		configrationStatus.isShowTabListTitle = App.getPreferenceBoolean("conf_tablist_show_title", true);
		configrationStatus.isApplyUrlPatternToAddressbar = App.getPreferenceBoolean("conf_addressbar_apply_urlpattern", false);
		configrationStatus.isUseDownloadSupport = App.getPreferenceBoolean("conf_use_download_support", false);
		configrationStatus.screenLotation = App.getPreferenceInt("conf_other_lotation", 0);
		configrationStatus.fastBackCacheCountTab = App.getPreferenceInt("conf_content_fastback_max_in_tab", 5);
		configrationStatus.fastBackCacheCountAll = App.getPreferenceInt("conf_content_fastback_max", 20);
		configrationStatus.isNightMode = App.getPreferenceBoolean("conf_other_nightmode", false);
		configrationStatus.isFullscreen = App.getPreferenceBoolean("conf_fullscreen", false);
		configrationStatus.isSleepMode = App.getPreferenceBoolean("conf_general_no_sleep", false);
		configrationStatus.isEnableFlick = App.getPreferenceBoolean("conf_operation_flick_disable", true);
		configrationStatus.isEnableProxy = App.getPreferenceBoolean("conf_general_proxysetting_enable", false);
		configrationStatus.isEnableTabLoop = App.getPreferenceBoolean("conf_tab_move_loop", true);
		configrationStatus.isShowTabToolbar = App.getPreferenceBoolean("conf_tabbar", App.getBool(R.bool.ui_tabtoolbar_always_visible));
		configrationStatus.isTabToolbarHideFullscreen = App.getPreferenceBoolean("conf_general_disable_fullscreen_tabtoolbar", false);
		configrationStatus.isTabToolbarLinkMenu = App.getPreferenceBoolean("conf_view_menu_link_tabtoolbar", false);
		configrationStatus.isLinkNewTab = App.getPreferenceBoolean("conf_operation_newtab_link", false);
		configrationStatus.isLinkExternalNewTab = App.getPreferenceBoolean("conf_operation_newtab_linkdomain", false);
		configrationStatus.isEnableTryAction = App.getPreferenceBoolean("conf_other_try_action", false);
		configrationStatus.addTabLocation = App.getPreferenceInt("conf_operation_newtab_add_position", 0);
		configrationStatus.deleteFocusLocation = App.getPreferenceInt("conf_operation_tab_close_focus", 0);
		configrationStatus.isDisableBackgroundTab = App.getPreferenceBoolean("conf_general_disable_backgroundtab", true);
		configrationStatus.isDisableHideTab = App.getPreferenceBoolean("conf_general_disable_hidetab", true);
		configrationStatus.isShowBackgroundTabToast = App.getPreferenceBoolean("conf_tab_show_background_tab_toast", true);
		configrationStatus.fastBackMode = App.getPreferenceInt("conf_contents_fastbackmode", 2);
		configrationStatus.isEnableSendDNT = App.getPreferenceBoolean("conf_privacy_tracking_denial", true);
		// The default user-agent string is re-resolved only when the id differs from
		// beforeUserAgent. An unknown id gives an empty string.
		int ua = App.getPreferenceInt("conf_general_useragent", 0);
		if (beforeUserAgent != ua) {
			beforeUserAgent = ua;
			UserAgentInfo info = TableUserAgent.select(beforeUserAgent);
			configrationStatus.defaultUserAgent = info == null ? "" : info.getUserAgent();
		}

		configrationStatus.isInverted = App.getPreferenceBoolean("conf_view_inverted", false);
		configrationStatus.isUseScrollbar = App.getPreferenceBoolean("conf_general_use_scroll", false);
		configrationStatus.isAutofit = App.getPreferenceBoolean("pref_content_autofit", true);
		configrationStatus.isAutoTextReflow = App.getPreferenceBoolean("pref_content_autoreflow", true);
		configrationStatus.textReflowRate = App.getPreferenceInt("pref_content_autoreflow_zoom", 100);
		configrationStatus.isViewport = App.getPreferenceBoolean("pref_content_wideviewport", true);
		configrationStatus.plugin = App.getPreferenceInt("conf_general_enableplugin", 2);
		configrationStatus.isPrivatemode = App.getPreferenceBoolean("conf_general_privatemode", false);
		configrationStatus.isSaveFormdata = App.getPreferenceBoolean("conf_privacy_formdata", true);
		configrationStatus.isSavePassword = App.getPreferenceBoolean("conf_privacy_password", true);
		configrationStatus.isEnableGeolocation = App.getPreferenceBoolean("conf_privacy_geolocation", true);
		configrationStatus.isEnableJavaScript = App.getPreferenceBoolean("conf_privacy_javascript", true);
		configrationStatus.isEnablePopup = App.getPreferenceBoolean("conf_privacy_popupblock", true);
		configrationStatus.isEnableCookie = App.getPreferenceBoolean("conf_privacy_cookie", true);
		configrationStatus.charset = App.getPreferenceString("conf_general_textencode", App.getPreferenceString("pref_default_text_encoding_default", "ISO-8859-1"));
		configrationStatus.isEnableBlank = App.getPreferenceBoolean("conf_operation_newtab_blank", true);
		configrationStatus.isEnableImage = App.getPreferenceBoolean("conf_general_enable_image_load", true);
		configrationStatus.defaultZoom = App.getPreferenceString("conf_view_default_zoom", "1");
		// Double-tap zoom is 100 at preference 5 and moves 5 per step, scaled by App.fontMult.
		// Example: preference 7 gives (2 * 5 + 100) = 110 before scaling.
		configrationStatus.doubleTapZoom = (int)((((App.getPreferenceInt("pref_zoom_on_double_tap", 5) - 5) * 5) + 100) * App.fontMult);
		configrationStatus.isUserScalable = App.getPreferenceBoolean("conf_view_force_userscalable", false);
		configrationStatus.allView = App.getPreferenceBoolean("conf_general_view_all_page", true);
		// Text size is 100 at zoom 10 and moves 5 per zoom unit: zoom 0 gives 50, and zoom 30
		// gives 200.
		configrationStatus.textSize = (int)((float)(((App.getPreferenceInt("conf_view_textzoom", 10) - 10) * 5) + 100) * 1f);
		int minFont = App.getPreferenceInt("conf_view_fontminsize", 1);
		// Minimum font values above 1 are shifted by 3, so 2 becomes 5, while 1 stays 1.
		if (minFont > 1) minFont += 3;
		configrationStatus.minimumFontSize = minFont;
		configrationStatus.userAgentId = App.getPreferenceLong("conf_general_useragent", 0);
		configrationStatus.isDownloadPdf = App.getPreferenceBoolean("conf_general_use_inlinepdf_hook", false);
		configrationStatus.isShowScaleButton = App.getPreferenceBoolean("pref_content_show_scalebutton", false);
		configrationStatus.cacheSettings = App.getPreferenceInt("conf_contents_cache_priority", 2);
		configrationStatus.isEnableUIAnimation = App.getPreferenceBoolean("conf_animation_ui_enable", true);
		configrationStatus.isEnableTabAnimation = App.getPreferenceBoolean("conf_general_enable_animation", false);
		configrationStatus.isUseAdblock = App.getPreferenceBoolean("conf_general_adblock", true);
		configrationStatus.isShowAllProgress = App.getPreferenceBoolean("conf_ui_progressbar_all", false);
		configrationStatus.isViewVideoTagSourceUrl = App.getPreferenceBoolean("conf_content_view_video_source_url", false);
		configrationStatus.isReplaceOldEnbedContent = App.getPreferenceBoolean("conf_content_old_video_replace", false);
		configrationStatus.isTryPostDownload = App.getPreferenceBoolean("conf_general_use_posthook", false);
		configrationStatus.isEnableTextareaWindow = App.getPreferenceBoolean("conf_contents_enable_textarea_window", false);
		configrationStatus.isEnableTextfieldWindow = App.getPreferenceBoolean("conf_contents_enable_textfield_window", false);
		configrationStatus.isForceDraw = App.getPreferenceBoolean("conf_contents_force_draw", false);
		configrationStatus.preloadSttings = App.getPreferenceInt("conf_preload_web", 0);
		configrationStatus.isHideBarOnKeyboardShowing = App.getPreferenceBoolean("conf_ui_bar_visible_hide", true);
		// Only the stored string "0" selects the slide trigger for the quick menu.
		configrationStatus.isQuickmenuTriggerSlide = "0".equals(App.getPreferenceString("conf_quickmenu_trigger", "0"));
		configrationStatus.isShowMenuNameQuickmenu = App.getPreferenceBoolean("conf_ui_show_quickmenu_navi", true);
		// Location value 0 means top. The tab toolbar defaults to top (0), the action toolbar to
		// not top (1).
		configrationStatus.isTabToolbarShowTop = App.getPreferenceInt("conf_general_tab_location", 0) == 0;
		configrationStatus.isActionToolbarShowTop = App.getPreferenceInt("conf_general_toolbar_location", 1) == 0;
		configrationStatus.isActionToolbarShowLongPressIcon = App.getPreferenceBoolean("conf_toolbar_longpress_display", true);
		configrationStatus.isActionToolbarVerticalSort = App.getPreferenceBoolean("conf_ui_toolbar_vertical", true);
		configrationStatus.isActionToolbarFullscreenHidden = App.getPreferenceBoolean("conf_general_disable_fullscreen_toolbar", false);
		configrationStatus.isActionToolbarShowAlways = App.getPreferenceBoolean("conf_toolbar", true);
		configrationStatus.isActionToolbarLinkMenu = App.getPreferenceBoolean("conf_view_menu_link_toolbar", false);
		configrationStatus.isShowMenuNameActionToolbar = App.getPreferenceBoolean("conf_ui_show_toolbar_navi", true);
		configrationStatus.fileAccess = App.getPreferenceInt("conf_privacy_enable_file", 1);
		configrationStatus.enableContentAccess = App.getPreferenceBoolean("conf_privacy_enable_content", false);
		configrationStatus.gestureSensitive = App.getPreferenceInt("conf_gesture_sensitivity", 5);
		if (flickListener != null) flickListener.applySettings();
		configrationStatus.isLinkAddressbarScroll = App.getPreferenceBoolean("conf_ui_link_addressbar_scroll", false);
		configrationStatus.linkAddressbarScrollType = App.getPreferenceInt("conf_ui_link_addressbar_scroll_type", 1);
		configrationStatus.isSaveTabCrash = App.getPreferenceBoolean("conf_tab_save_crash", false);
		configrationStatus.isCloseLockActiveTab = App.getPreferenceBoolean("conf_tab_protection_close_active", false);
		configrationStatus.isEnableScrollAnimation = App.getPreferenceBoolean("conf_pagescroll_animation", true);
		configrationStatus.isEnableZoom = App.getPreferenceBoolean("conf_zoom_enable", true);
		configrationStatus.movieMusicAction = App.getPreferenceString("conf_general_movie", "1");
		configrationStatus.isAutoSizeText = App.getPreferenceBoolean("conf_content_text_autosize", true);
	}
	
	/**
	 * With isDirOnly true, nothing is done. Otherwise it clears favicons and, when a timer WebView
	 * exists, its cache including disk files.
	 */
	public void clearCache(boolean isDirOnly) {
		if (isDirOnly) return;
		try {
			WebIconDatabase.getInstance().removeAllIcons();
			if (WebViewTimerManager.getWebView() != null) {
				WebViewTimerManager.getWebView().clearCache(true);
			}
		}
		catch (Exception e) {
			Util.LogError(e);
		}
	}
	
	/**
	 * Removes every WebView cookie. Failures are only logged, as in the other clear* methods.
	 */
	public void clearCookie() {
		try {
			CookieManager.getInstance().removeAllCookie();
		}
		catch (Exception e) {
			Util.LogError(e);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void clearFormdata() {
		try {
			// Clears stored form data both in the shared WebView database and in the timer WebView
			// when one exists.
			WebViewDatabase.getInstance(getActivity()).clearFormData();
			if (WebViewTimerManager.getWebView() != null) {
				WebViewTimerManager.getWebView().clearFormData();
			}
		}
		catch (Exception e) {
			Util.LogError(e);
		}
	}
	
	public void clearGeolocationAccess() {
		try {
			GeolocationPermissions.getInstance().clearAll();
		}
		catch (Exception e) {
			Util.LogError(e);
		}
	}
	
	/**
	 * Clears both the global history table and the per-tab history table.
	 */
	public void clearHistory() {
		TableHistory.deleteAll();
		TableTabHistory.deleteAll();
	}
	
	public void clearHtml5DB() {
		try {
			WebStorage.getInstance().deleteAllData();
		}
		catch (Exception e) {
			Util.LogError(e);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void clearPassword() {
		try {
			// Clears both saved site passwords and HTTP auth credentials.
			WebViewDatabase db = WebViewDatabase.getInstance(getActivity());
			db.clearUsernamePassword();
			db.clearHttpAuthUsernamePassword();
		}
		catch (Exception e) {
			Util.LogError(e);
		}
	}
	
	public void clearSearchHistory() {
		TableSearchHistory.deleteAll();
	}
	
	/**
	 * Destroys the tab and WebView managers, clears the toolbar icon cache, and drops the
	 * singleton. A later getInstance therefore builds a fresh controller.
	 */
	@Override
	public void destroy() {
		if (tabManager != null) {
			tabManager.destroy();
			tabManager = null;
		}
		if (webViewManager != null) {
			webViewManager.destroy();
			webViewManager = null;
		}
		if (actionToolbarManager != null) {
			actionToolbarManager.clearIconCache();
		}
		instance = null;
	}
	
	/**
	 * Runs an action against the current tab.
	 */
	public void executeActionId(int id, View view) {
		executeActionId(id, view, getTabManager().getNowTab());
	}
	
	public void executeActionId(int id, View view, TabClient tab) {
		// Every action except 20 first hides the menu. Id 20 toggles the menu itself and would
		// otherwise be hidden before it decides.
		if (id != 20) {
			getUiManager().getMenuView().hide(new UIEventArgs(false, false, false));
		}
		// Ids above TableIntent.ID_START are user-defined intents and go to IntentManager instead
		// of the switch.
		if (id > TableIntent.ID_START) {
			IntentManager.executeIntentId(id, tab);
			return;
		}
		// Ids without a case, such as 54, 64 and 98, do nothing. Ids 14 and 25 both open a focused
		// address bar.
		switch (id) {
		case 1:		ActionBrowserBack(tab);					break;
		case 2:		ActionBrowserForward(tab);				break;
		case 3:		ActionBrowserReload(tab);				break;
		case 4:		ActionBrowserScrollTop();				break;
		case 5:		ActionBrowserScrollBottom();			break;
		case 6:		ActionTabAddHomeTab();					break;
		case 7:		ActionTabSelectPrevTab();				break;
		case 8:		ActionTabSelectNextTab();				break;
		case 9:		ActionTabRemove(tab);					break;
		case 10:	ActionUITabList();						break;
		case 11:	ActionOpenBookmark();					break;
		case 12:	ActionBrowserAddBookmark(tab);			break;
		case 13:	ActionOtherSharePage(tab);				break;
		case 14:	ActionUIAddressbar(true);				break;
		case 15:	ActionBrowserSearchInPage();			break;
		case 16:	ActionWindowNightMode();				break;
		case 17:	ActionBrowserExit();					break;
		case 18:	ActionOpenSettings();					break;
		case 19:	ActionWindowFullscreen();				break;
		case 20:	ActionUIMenu(view);						break;
		case 21:	ActionBrowserHome();					break;
		case 22:	ActionOpenHistory();					break;
		case 23:	ActionOtherAddSpeeddial(tab);			break;
		case 24:	ActionOpenDownload();					break;
		case 25:	ActionUIAddressbar(true);				break;
		case 26:	ActionOtherMouseCursor();				break;
		case 27:	ActionUIActionToolbar();				break;
		case 28:	ActionTabRemoveOtherTab(tab);			break;
		case 29:	ActionUITabToolbar();					break;
		case 30:	ActionBrowserCapture();					break;
		case 31:	ActionTabRestore();						break;
		case 32:	ActionBrowserUserAgent();				break;
		case 33:	ActionOtherTextSize();					break;
		case 34:	ActionOtherVolumeKey();					break;
		case 35:	ActionAddUrlPattern(tab);				break;
		case 36:	ActionOtherBackApp();					break;
		case 37:	ActionOtherOpenOtherApp();				break;
		case 38:	ActionBrowserPageUp();					break;
		case 39:	ActionBrowserPageDown();				break;
		case 40:	ActionBrowserTranslate(tab);			break;
		case 41:	ActionOtherAllMenu();					break;
		case 42:	ActionOtherUserScript();				break;
		case 43:	ActionBrowserInverted();				break;
		case 44:	ActionSwitchJavaScript();				break;
		case 45:	ActionBrowserZoomIn();					break;
		case 46:	ActionBrowserZoomOut();					break;
		case 47:	ActionTabSpeeddial();					break;
		case 48:	ActionSwitchPrivateMode();				break;
		case 49:	ActionOtherAddUserAgentPattern(tab);	break;
		case 50:	ActionOtherTextEncode();				break;
		case 51:	ActionOtherPlugin();					break;
		case 52:	ActionTabHistory(tab);					break;
		case 53:	ActionOtherSendFeedback();				break;
		case 55:	ActionOtherSwitchImageLoad();			break;
		case 56:	ActionBrowserSelectText();				break;
		case 57:	ActionOtherSwitchSleep();				break;
		case 58:	ActionOtherAddHome(tab);				break;
		case 59:	ActionOtherSwitchAdblock();				break;
		case 60:	ActionOtherSwitchCookie();				break;
		case 61:	ActionTabUserAgent(tab);				break;
		case 62:	ActionTabCopy(tab);						break;
		case 63:	ActionOtherTheme();						break;
		case 65:	ActionBrowserSwitchDownloadInlinePdf();	break;
		case 66:	ActionOtherStatusBar();					break;
		case 67:	ActionTabMoveRight(tab);				break;
		case 68:	ActionTabMoveLeft(tab);					break;
		case 69:	ActionOtherCopyUrl(tab);				break;
		case 70:	ActionOtherSwitchFlick();				break;
		case 71:	ActionOtherSwitchProxy();				break;
		case 72:	ActionBrowserSpeakSearch();				break;
		case 73:	ActionBrowserExecUrlPattern(tab);		break;
		case 74:	ActionOtherFastBackMode();				break;
		case 75:	ActionOtherReadItLater(tab);			break;
		case 76:	ActionOpenArchive();					break;
		case 77:	ActionWindowBrightness();				break;
		case 78:	ActionWindowLocation();					break;
		case 79:	ActionOtherSwitchDownloadSupport();		break;
		case 80:	ActionTabRemoveAllTab();				break;
		case 81:	ActionTabRemoveRightTab(tab);			break;
		case 82:	ActionTabRemoveLeftTab(tab);			break;
		case 83:	ActionAdAddPageWhiteList(tab);			break;
		case 84:	ActionAdDisableApplyBlock(tab);			break;
		case 85:	ActionOtherGesture();					break;
		case 86:	ActionOtherShowLeftQuickMenu();			break;
		case 87:	ActionOtherShowRightQuickMenu();		break;
		case 88:	ActionOpenBlackListSettings();			break;
		case 89:	ActionOpenWhiteListSettings();			break;
		case 90:	ActionOpenPageWhiteListSettings();		break;
		case 91:	ActionOtherPdf();						break;
		case 92:	ActionTabLock(tab);						break;
		case 93:	ActionTabShiftLock(tab);				break;
		case 94:	ActionTabProtect(tab);					break;
		case 95:	ActionOtherAutoScroll();				break;
		case 96:	ActionAddSettingPattern(tab);			break;
		case 97:	ActionOtherFastScroll();				break;
		case 99:	ActionOtherAllMenuPanel();				break;
		case 100:	ActionOtherCopyTitle(tab);				break;
		case 101:	ActionOtherCopyUrlTitle(tab);			break;
		case 102:	ActionSwitchPopupBlock();				break;
		case 103:	ActionOtherVolumeUp();					break;
		case 104:	ActionOtherVolumeDown();				break;
		case 105:	ActionOtherOpenFromClipboard();			break;
		case 106:	ActionOtherSharePageDefaultApp(tab);	break;
		case 107:	ActionWindowNightmodeSettings();		break;
		case 108:	ActionBrowserAddBookmarks();			break;
		case 109:	ActionBrowserSaveToHtml();				break;
		}
	}
	
	/**
	 * A playing video view gets focus first. Otherwise focus goes to the current page, or to the
	 * speed dial view, only when no UI part holds focus and neither the keyboard nor the system
	 * bar is showing.
	 */
	public void focusCurrentTab() {
		if (getActivity().videoView != null) {
			getActivity().videoView.requestFocus();
		}
		else if (
			getTabManager() != null &&
			!getUiManager().isUIFocus() &&
			!getConfigrationStatus().isShowKeyboard &&
			!getConfigrationStatus().isShowSystemBar
		)
		{
			TabClient tab = getTabManager().getNowTab();
			if (tab == null || tab.getWebView() == null) return;
			if (SpecialViewManager.isSpeeddialView(tab)) {
				getUiManager().getSpeedDialView().requestFocus();
			}
			else {
				tab.getWebView().requestFocus();
			}
		}
	}
	
	public ActionToolbarManager getActionToolbarManager() {
		return actionToolbarManager;
	}
	
	public BrowserActivity getActivity() {
		return activity;
	}
	
	public ViewGroup getBrowserBackPanel() {
		return browserBackPanel;
	}
	
	public ViewGroup getBrowserPanel() {
		return browserPanel;
	}
	
	public ConfigrationStatus getConfigrationStatus() {
		return configrationStatus;
	}
	
	public Context getContext() {
		return activity;
	}
	
	public GestureDetector getFlickGestureDetector() {
		return flickGestureDetector;
	}
	
	/**
	 * Returns habit:home unless conf_general_home is "1" with a non-empty URL. Example: "1" with a
	 * custom URL returns that URL. When isEnableIntentUrl is false and that URL matches a URL
	 * pattern, it falls back to habit:home.
	 */
	public String getHomeUrl(boolean isEnableIntentUrl) {
		String url = "habit:home";
		if ("1".equals(App.getPreferenceString("conf_general_home", "0")) &&
			!App.getPreferenceString("conf_general_home_url", "http://www.google.com").isEmpty())
		{
			url = App.getPreferenceString("conf_general_home_url", "http://www.google.com");
		}
		if (!isEnableIntentUrl && UrlPatternManager.isPattern(url, false))
			url = "habit:home";
		return url;
	}
	
	public ScreenState getScreenState() {
		return activity.getLastScreenState();
	}
	
	public ViewGroup getSpeedDialPanel() {
		return speedDialPanel;
	}
	
	public TabManager getTabManager() {
		return tabManager;
	}
	
	public OnUIEventListener getUiEventListener() {
		return uiEventListener;
	}
	
	public UIManager getUiManager() {
		return uiManager;
	}
	
	public WebViewManager getWebViewManager() {
		return webViewManager;
	}
	
	public void notifyHideAddressBar(UIEventArgs args) {
		if (uiEventListener != null) {
			uiEventListener.onHideAddressbar(args);
		}
	}
	
	public void notifyHideMenu(UIEventArgs args) {
		if (uiEventListener != null) {
			uiEventListener.onHideMenu(args);
		}
	}
	
	public void notifyHideTabList(UIEventArgs args) {
		if (uiEventListener != null) {
			uiEventListener.onHideTabList(args);
		}
	}
	
	public void notifyShowAddressbar(UIEventArgs args) {
		if (uiEventListener != null) {
			uiEventListener.onShowAddressbar(args);
		}
	}
	
	public void notifyShowMenu(UIEventArgs args) {
		if (uiEventListener != null) {
			uiEventListener.onShowMenu(args);
		}
	}
	
	public void notifyShowQuickMenu(UIEventArgs args) {
		if (uiEventListener != null) {
			uiEventListener.onShowQuickMenu(args);
		}
	}
	
	public void notifyShowTabList(UIEventArgs args) {
		if (uiEventListener != null) {
			uiEventListener.onShowTabList(args);
		}
	}
	
	public void onPauseNetworkStateHandler() {
		if (networkStateHandler != null) {
			networkStateHandler.onPause();
		}
	}
	
	public void onResumeNetworkStateHandler() {
		if (networkStateHandler != null) {
			networkStateHandler.onResume();
		}
	}
	
	/**
	 * A URL that a URL pattern handles (execPattern returns true) is not opened here. Otherwise
	 * habit: URLs are kept as they are, and other URLs pass through smartUrlFilter.
	 */
	public void openUrl(String url) {
		if (!UrlPatternManager.execPattern(url, true)) {
			boolean isNewTab = false;
			TabClient tab = getTabManager().getNowTab();
			if (!url.toLowerCase().startsWith("habit:")) {
				url = UrlUtils.smartUrlFilter(url);
			}
			// && binds tighter than ||: a new tab is used when there is no tab, or when the
			// address preference is on and the URL is not javascript:. The next checks keep speed
			// dial reuse and force archive tabs to a new tab, as in ActionBrowserHome.
			if (tab == null || App.getPreferenceBoolean("conf_operation_newtab_address", false) &&
				!url.startsWith("javascript:")) isNewTab = true;
			if (tab != null && isNewTab && App.getPreferenceBoolean("conf_operation_newtab_speeddial_disable", true) &&
				SpecialViewManager.isSpeeddialView(tab)) isNewTab = false;
			if (tab != null && tab.isArchive) isNewTab = true;
			if (isNewTab) {
				getTabManager().addNewTab(url, true);
			}
			else {
				tab.loadUrl(url);
			}
		}
	}
	
	/**
	 * Detaches the WebView from its parent unless the activity is exiting. Failures are ignored.
	 */
	public void removeBrowserFromPanel(HabitWebView webView) {
		if (activity.isExit) return;
		if (webView == null) return;
		try {
			UIUtil.leaveView(webView);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Releases the wake lock if it is held, creating it first if needed.
	 */
	public void removeSleep() {
		try {
			if (wakeLock == null) wakeLock = ((PowerManager)getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "HabitBrowser");
			if (wakeLock.isHeld()) wakeLock.release();
		}
		catch (Exception e) {}
	}
	
	public void removeVideoSleep() {
		try {
			if (wakeLock == null) wakeLock = ((PowerManager)getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "HabitBrowser");
			// Releases the lock after video playback only when the no-sleep preference is off;
			// otherwise the lock stays held for that preference.
			if (wakeLock.isHeld() && !App.getPreferenceBoolean("conf_general_no_sleep", false)) wakeLock.release();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Stores the keyword in search history unless it is blank, history is disabled, or private
	 * mode is on. The new-tab rules match openUrl, except the search preference defaults to true.
	 */
	public void searchKeyword(String keyword) {
		if (!Is.isBlank(keyword) && App.getPreferenceBoolean("conf_save_search_history", true) &&
			!getConfigrationStatus().isPrivatemode)
		{
			TableSearchHistory.insert(keyword);
		}
		String url = SearchEngineManager.createSearchUrl(keyword);
		TabClient tab = getTabManager().getNowTab();
		boolean isNewTab = tab == null || App.getPreferenceBoolean("conf_operation_newtab_search", true);
		if (tab != null && isNewTab && App.getPreferenceBoolean("conf_operation_newtab_speeddial_disable", true) && SpecialViewManager.isSpeeddialView(tab)) isNewTab = false;
		if (tab != null && tab.isArchive) isNewTab = true;
		if (isNewTab) {
			getTabManager().addNewTab(url, true);
		}
		else {
			tab.loadUrl(url);
		}
	}
	
	public void setBrowserNetwork() {
		// Does nothing when there are no tabs.
		if (getTabManager().getTabList() == null || getTabManager().getTabList().size() == 0) return;
		try {
			boolean isWifi = false;
			ConnectivityManager cm = (ConnectivityManager)App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				// Wi-Fi, WiMAX, Bluetooth and Ethernet count as unmetered. No active network
				// counts as not unmetered.
				switch (ni.getType()) {
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
				case ConnectivityManager.TYPE_BLUETOOTH:
				case ConnectivityManager.TYPE_ETHERNET:
					isWifi = true;
					break;
				}
			}
			boolean isPreload = false;
			// Preload setting 0 never preloads, 1 preloads only on the networks above, and 2
			// always preloads. Unknown values take the default branch and do not preload. The
			// result goes to every tab's WebView and to the WebView manager.
			switch (getConfigrationStatus().preloadSttings) {
			default:
			case 0:	isPreload = false;		break;
			case 1:	isPreload = isWifi;		break;
			case 2:	isPreload = true;		break;
			}
			for (TabClient tab : getTabManager().getTabList()) {
				tab.getWebView().setNetwrok(isPreload);
			}
			getWebViewManager().setNetworkSettings(isPreload);
		}
		catch (Exception e) {
			Util.LogError(e);
		}
	}
	
	/**
	 * Moves the WebView into the back panel, detaching it from any other parent first. It does
	 * nothing while exiting or when the view is already there.
	 */
	public void setBrowserToBackPanel(HabitWebView webView) {
		if (activity.isExit) return;
		if (getBrowserBackPanel().indexOfChild(webView) > -1) return;
		UIUtil.leaveView(webView);
		if (getBrowserBackPanel().indexOfChild(webView) < 0) {
			UIUtil.addView(getBrowserBackPanel(), webView);
		}
	}
	
	/**
	 * Makes webView the visible browser. It closes the find bar, puts the view on top of
	 * browserPanel, binds it, and unbinds the views shown before.
	 */
	public void setBrowserToFrontPanel(HabitWebView webView) {
		if (activity.isExit) return;
		getActivity().hideFindPage();
		
		int tmpIndex = browserPanel.indexOfChild(webView);
		int tmpCount = browserPanel.getChildCount();
		// Already current and already the top child: only rebind, without moving views.
		if (nowWebView == webView && tmpIndex != -1 && tmpCount != 0 && tmpIndex == tmpCount - 1) {
			webView.notifyBindView();
			return;
		}

		// 直前のWebViewを一時的に保持し、次の切り替え時に解放する
		if (Build.VERSION.SDK_INT >= MIN_NEW_VERSION) {
			HabitWebView unbindWebView = null;
			HabitWebView unbindWebView2 = null;
			// Example on this path: with A shown, switching to B keeps A as nowWebView2 and
			// temporarily unbinds it. Switching on to C detaches A, commits its unbind, and keeps
			// B as nowWebView2. Switching back to the held view instead just drops it from
			// nowWebView2 without committing. A view already ended is not held.
			if (nowWebView != null) {
				if (nowWebView2 != null) {
					if (nowWebView2 == webView) {
						nowWebView2 = null;	
					}
					else if (nowWebView == nowWebView2) {
						nowWebView2 = null;
					}
					else if (nowWebView != webView) {
						// 両方とも別のwebview
						UIUtil.leaveView(nowWebView2);
						unbindWebView2 = nowWebView2;
						nowWebView2 = null;
					}
				}
				if (nowWebView != webView && !nowWebView.ended) {
					nowWebView2 = nowWebView;
					unbindWebView = nowWebView2;
				}
			}
			// Guards against unbinding the same view twice when both slots point to one view,
			// which includes the case where both are null.
			if (unbindWebView == unbindWebView2) {
				unbindWebView = null;
			}
			try {
				nowWebView = webView;
				int index = browserPanel.indexOfChild(webView);
				if (index == -1) {
					UIUtil.leaveView(webView);
					browserPanel.addView(webView);
				}
				else if (index != browserPanel.getChildCount() - 1) {
					UIUtil.leaveView(webView);
					browserPanel.addView(webView);
				}
			}
			catch (Exception e) {}
			// The new view is bound first. Then the previous view is temporarily unbound, and then
			// the older view's unbind is committed.
			webView.notifyBindView();
			if (unbindWebView != null) unbindWebView.notifyUnbindViewTemp();
			if (unbindWebView2 != null) unbindWebView2.notifyUnbindViewTempCommit();
		}
		else {
			// Older path: the previous view is paused and detached right away, the new view is
			// resumed and redrawn, and the old one is fully unbound after the new one is bound.
			HabitWebView unbindWebView = null;
			if (nowWebView != null && nowWebView != webView) {
				nowWebView.doPause();
				UIUtil.leaveView(nowWebView);
				unbindWebView = nowWebView;
			}
			try {
				nowWebView = webView;
				nowWebView.doResume();
				nowWebView.invalidate();
				int index = browserPanel.indexOfChild(webView);
				if (index == -1) {
					UIUtil.leaveView(webView);
					browserPanel.addView(webView);
				}
				else if (index != browserPanel.getChildCount() - 1) {
					UIUtil.leaveView(webView);
					browserPanel.addView(webView);
				}
			}
			catch (Exception e) {}
			webView.notifyBindView();
			if (unbindWebView != null) unbindWebView.notifyUnbindView();
		}
	}
	
	/**
	 * Reorders a view within browserPanel without bind or unbind notifications. Index -1 means on
	 * top. A view already at the requested position is not moved.
	 */
	public void setBrowserToFrontPanelTemp(View view, int index) {
		int now = getBrowserPanel().indexOfChild(view);
		if (index == -1) {
			if (now != getBrowserPanel().getChildCount() - 1) {
				UIUtil.leaveView(view);
				browserPanel.addView(view);
			}
		}
		else {
			if (now != index) {
				UIUtil.leaveView(view);
				browserPanel.addView(view, index);
			}
		}
	}
	
	/**
	 * Holds the wake lock exactly while the no-sleep preference is on. Exceptions are ignored.
	 */
	public void setSleep() {
		try {
			if (wakeLock == null) wakeLock = ((PowerManager)getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "HabitBrowser");
			if (App.getPreferenceBoolean("conf_general_no_sleep", false)) {
				if (!wakeLock.isHeld()) wakeLock.acquire();
			}
			else {
				if (wakeLock.isHeld()) wakeLock.release();
			}
		}
		catch (Exception e) {}
	}
	
	public void setUiEventListener(OnUIEventListener uiEventListener) {
		this.uiEventListener = uiEventListener;
	}
	
	/**
	 * Acquires the wake lock for video playback regardless of the preference. removeVideoSleep
	 * undoes it.
	 */
	public void setVideoSleep() {
		try {
			if (wakeLock == null) wakeLock = ((PowerManager)getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "HabitBrowser");
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * On the newer switching path, detaches the held previous WebView and commits its unbind,
	 * unless it is the current view.
	 */
	public void unbindCacheWebView() {
		if (Build.VERSION.SDK_INT >= MIN_NEW_VERSION) {
			if (nowWebView2 != null && nowWebView2 != nowWebView) {
				UIUtil.leaveView(nowWebView2);
				nowWebView2.notifyUnbindViewTempCommit();
				nowWebView2 = null;
			}
		}
	}

}
