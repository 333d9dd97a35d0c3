/*
 * Handles long presses in the browser's web view. action reads the WebView hit-test result and
 * hands it to one handler per target kind: link, image, image inside a link, phone number, email,
 * map address or plain page. Each handler reads a saved preference index. A fixed index runs one
 * action at once, while the default case builds a menu from a comma-separated list of item
 * numbers, either into the given ContextMenu or, when that is null, into an AlertDialog. The
 * chosen number goes to an onClick*Menu method that opens tabs, downloads, copies, shares, or
 * opens ad-block, URL-pattern and setting-pattern edit dialogs. sharePhoto saves an image to a
 * "share" folder off the UI thread, and init starts a cleanup that purges old files there.
 */
package jp.norletor.pigsty.HabitBrowser.Features.ContextMenu.Util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.AdBlockEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.BookmarkEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ContextMenuEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.SettingPatternEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.UrlPatternEditDialog;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Model.AdBlockItemInfo;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Table.TableAdBlock;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Util.AdBlockManager;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebAnchorHandler;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebSrcImageAnchorHandler;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadManager;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Model.SettingPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Table.TableSettingPattern;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Util.SettingPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Model.UrlPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Table.TableUrlPattern;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Http.HttpUtil;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.ToastManager;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Url.UrlUtils;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * All members are static and the only fields are constants. Shared state comes from App
 * preferences and the MainController singleton, so the methods can be called without creating an
 * instance.
 */
public class ContextMenuManager {

	/**
	 * Item numbers understood by onClickPageMenu. The same number is also used in actionPage as an
	 * index into the page menu's name array resource, so each value must match its position there.
	 * Numbers 5 to 9 are handled in onClickPageMenu as bare literals.
	 */
	private static final int MENU_INDEX_PAGE_TEXT_SELECT	= 0;
	private static final int MENU_INDEX_PAGE_AD_PAGE_WHITE	= 1;
	private static final int MENU_INDEX_PAGE_COPY_URL		= 2;
	private static final int MENU_INDEX_PAGE_COPY_TITLE		= 3;
	private static final int MENU_INDEX_PAGE_COPY_URL_TITLE	= 4;

	/**
	 * 7 * 86,400,000 = 604,800,000 ms. This still fits in an int, whose maximum is 2,147,483,647,
	 * so the int product does not overflow before it is widened to long. The value serves both as
	 * the minimum gap between cleanups and as the age limit for shared files.
	 */
	private static final long FILE_CLEAN_TIMER = 7 * (24 * 60 * 60 * 1000);	// 7 days

	/**
	 * Returns what the chosen handler returns: true when it ran an action or built a menu. It
	 * returns false for a null hit-test result, for editable fields, and when a handler did
	 * nothing. With isCreateMenu false, a handler whose preference is the menu case builds no menu
	 * and returns false.
	 */
	public static boolean action(ContextMenu menu, HabitWebView webView, HitTestResult hitTestResult, TabClient tab, boolean isCreateMenu) {
		boolean result = false;
		if (hitTestResult != null) {
			int hitTestType = hitTestResult.getType();
			// The extra's meaning depends on the type: the link or image URL, the phone number,
			// the email address or the map address.
			String hitTestValue = hitTestResult.getExtra();
			switch (hitTestType) {
				case HitTestResult.GEO_TYPE:
					result = actionGeolocation(webView, tab, hitTestValue);
					break;
				case HitTestResult.PHONE_TYPE:
					result = actionTelNumber(webView, tab, hitTestValue);
					break;
				case HitTestResult.EMAIL_TYPE:
					result = actionEMail(webView, tab, hitTestValue);
					break;
				case HitTestResult.IMAGE_ANCHOR_TYPE:
				case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
					result = actionImageAnchor(menu, webView, tab, hitTestValue, isCreateMenu);
					break;
				// Presses on editable text fields are ignored, so action returns false for them.
				case HitTestResult.EDIT_TEXT_TYPE:
					break;

				// Where default sits among the cases does not affect matching, so the anchor and
				// image cases below are still reached. Any type not listed, such as a plain page
				// press, goes to actionPage with a null menu, so the page menu is always built as
				// an AlertDialog.
				default:
					result = actionPage(null, webView, tab, hitTestValue, isCreateMenu);
					break;
				case HitTestResult.SRC_ANCHOR_TYPE:
				case HitTestResult.ANCHOR_TYPE:
					result = actionAnchor(menu, webView, tab, hitTestValue, isCreateMenu);
					break;
				case HitTestResult.IMAGE_TYPE:
					result = actionImage(menu, webView, tab, hitTestValue, isCreateMenu);
					break;
			}
		}
		return result;
	}

	/**
	 * Preference "conf_operation_linklongpress" picks the action: 1 to 10 run one action directly,
	 * and 0 (the default) or any other value shows the configurable link menu. The numbering here
	 * differs from the item numbers used by onClickLinkMenu.
	 */
	private static boolean actionAnchor(ContextMenu menu, final HabitWebView webView, final TabClient tab, final String value, boolean isCreateMenu) {
		boolean result = false;
		// ホールド時の操作取得
		int index = App.getPreferenceInt("conf_operation_linklongpress", 0);

		switch (index) {
			case 1: // 新しいタブで開く（バックグランド）
				MainController.getInstance().getTabManager().addContextmenuTab(value, true, tab.createHttpHeader());
				result = true;
				break;
			case 2: // 新しいタブで開く（フォアグランド）
				MainController.getInstance().getTabManager().addContextmenuTab(value, false, tab.createHttpHeader());
				result = true;
				break;
			case 3: // ダウンロード
				download(webView, tab, value, false);
				result = true;
				break;
			case 4: // 別名でダウンロード
				download(webView, tab, value, true);
				result = true;
				break;
			case 5: // なし
				result = true;
				break;
			case 6: // 現在のタブで開く
				// An archived tab is never navigated. The link opens in a new background tab
				// instead, the same rule used by every "open in current tab" action in this class.
				if (tab.isArchive) {
					MainController.getInstance().getTabManager().addContextmenuTab(value, true, tab.createHttpHeader());
				} else {
					tab.loadUrl(value, tab.createHttpHeader());
				}
				result = true;
				break;
			case 7: // 他のアプリで開く
				IntentManager.startOtherAppOpenUrl(null, value);
				result = true;
				break;
			case 8: // テキストコピー
				webView.selectTextMethod();
				// This is the only fixed link action that reports false, the same as case 7 of
				// onClickLinkMenu.
				result = false;
				break;
			case 9: // 共有
				IntentManager.startShare(null, value, webView.getPageTitle(), "text/plain");
				result = true;
				break;
			case 10: // ブックマークに追加
				addBookmark(value);
				result = true;
				break;
			default:
				// A menu is only built when the caller asks for one. Otherwise the default case
				// leaves result false.
				if (isCreateMenu) {
					// When the user never saved a list, the default comes from
					// ContextMenuEditDialog for the same key. A blank list shows nothing and keeps
					// result false.
					String operationValues = App.getPreferenceString("conf_operation_linklongpress_menu", ContextMenuEditDialog.getDefaultValues("conf_operation_linklongpress_menu"));
					if (!Is.isBlank(operationValues)) {
						// Pattern.quote makes the comma a literal separator, so "0,2,4" splits
						// into three entries and yields a three-item menu.
						String[] valueArray = operationValues.split(Pattern.quote(","));

						// valueIndexArray maps a menu position to an action number. For the list
						// "0,2,4", positions 0, 1 and 2 map to actions 0, 2 and 4, so tapping the
						// third item calls onClickLinkMenu with 4, which copies the URL.
						final int[] valueIndexArray = new int[valueArray.length];
						String[] array = new String[valueArray.length];

						// The name array is indexed by action number, not by position, so every
						// number in the saved list must lie within this array's bounds.
						String[] nameArray = App.getResourceArrayStringsValue(ContextMenuEditDialog.getArrayId("conf_operation_linklongpress_menu"));

						if (menu != null) {
							menu.setHeaderTitle(value);
						}

						int count = 0;
						for (String v : valueArray) {
							valueIndexArray[count] = Util.parseInt(v);
							array[count] = nameArray[valueIndexArray[count]];
							if (menu != null) {
								// The item id is set to the position count. The listener therefore
								// translates getItemId back into an action number through
								// valueIndexArray.
								menu.add(0, count, count, array[count] = nameArray[valueIndexArray[count]])
										.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
											@Override
											public boolean onMenuItemClick(MenuItem menuItem) {
												int which = valueIndexArray[menuItem.getItemId()];
												return onClickLinkMenu(tab, webView, value, which);
											}
										});
							}
							count++;
						}

						// When no ContextMenu was supplied, the same labels are shown in a
						// cancelable AlertDialog. Its which argument is also a position and goes
						// through the same mapping.
						if (menu == null) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(webView.getContext());
							alertDialogBuilder.setTitle(value);
							alertDialogBuilder.setCancelable(true);
							alertDialogBuilder.setItems(array, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									int rt = valueIndexArray[which];
									onClickLinkMenu(tab, webView, value, rt);
								}
							}).show().setCanceledOnTouchOutside(true);
						}

						// Result is true as soon as a non-blank list was turned into a menu or
						// dialog, before the user has picked anything.
						result = true;
					}
				}
				break;
		}

		return result;
	}

	/**
	 * The hit value is the address without its scheme, so mailto: is put in front. The method
	 * returns true even when no app could be started.
	 */
	private static boolean actionEMail(HabitWebView webView, TabClient tab, String value) {
		// メールを送信
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(WebView.SCHEME_MAILTO + value));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			webView.getContext().startActivity(intent);
		} catch (Exception ex) {
			Util.LogError(ex);
		}
		return true;
	}

	/**
	 * The address is URL-encoded into the q parameter of a geo URI with 0,0 coordinates, so the
	 * map app searches for the text. For example, "1 Main St" becomes "geo:0,0?q=1+Main+St".
	 * Failures are only logged, and the method always returns true.
	 */
	private static boolean actionGeolocation(HabitWebView webView, TabClient tab, String value) {
		// マップで開く
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + URLEncoder.encode(value, "UTF-8")));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			webView.getContext().startActivity(intent);
		} catch (Exception ex) {
			Util.LogError(ex);
		}
		return true;
	}

	/**
	 * Preference "conf_operation_imagelongpress" has the same numbering as the link handler for 1
	 * to 7, with 8 for image search. Value is the image URL. The default case builds the image
	 * menu, whose item numbers are handled by onClickImageMenu.
	 */
	private static boolean actionImage(ContextMenu menu, HabitWebView webView, TabClient tab, final String value, boolean isCreateMenu) {
		boolean result = false;
		// ホールド時の操作取得
		int index = App.getPreferenceInt("conf_operation_imagelongpress", 0);

		switch (index) {
			case 1: // 新しいタブで開く（バックグランド）
				MainController.getInstance().getTabManager().addContextmenuTab(value, true, tab.createHttpHeader());
				result = true;
				break;
			case 2: // 新しいタブで開く（フォアグランド）
				MainController.getInstance().getTabManager().addContextmenuTab(value, false, tab.createHttpHeader());
				result = true;
				break;
			case 3: // ダウンロード
				download(webView, tab, value, false);
				result = true;
				break;
			case 4: // 別名でダウンロード
				download(webView, tab, value, true);
				result = true;
				break;
			case 5: // なし
				result = true;
				break;
			case 6: // 現在のタブで開く
				if (tab.isArchive) {
					MainController.getInstance().getTabManager().addContextmenuTab(value, true, tab.createHttpHeader());
				} else {
					tab.loadUrl(value, tab.createHttpHeader());
				}
				result = true;
				break;
			case 7: // 他のアプリで開く
				IntentManager.startOtherAppOpenUrl(null, value);
				result = true;
				break;
			case 8: // 画像検索
				searchImage(tab, value);
				result = true;
				break;
			default:
				if (isCreateMenu) {
					String operationValues = App.getPreferenceString("conf_operation_imagelongpress_menu", ContextMenuEditDialog.getDefaultValues("conf_operation_imagelongpress_menu"));
					if (!Is.isBlank(operationValues)) {
						String[] valueArray = operationValues.split(Pattern.quote(","));

						final int[] valueIndexArray = new int[valueArray.length];
						String[] array = new String[valueArray.length];

						String[] nameArray = App.getResourceArrayStringsValue(ContextMenuEditDialog.getArrayId("conf_operation_imagelongpress_menu"));

						if (menu != null) {
							menu.setHeaderTitle(value);
						}

						int count = 0;
						for (String v : valueArray) {
							valueIndexArray[count] = Util.parseInt(v);
							// Labels come from the image menu's own name array, so the numbers in
							// "conf_operation_imagelongpress_menu" index that array, not the link
							// array.
							array[count] = nameArray[valueIndexArray[count]];
							if (menu != null) {
								// As in actionAnchor, the item id is the position and the listener
								// maps it back through valueIndexArray.
								menu.add(0, count, count, array[count])
										.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
											@Override
											public boolean onMenuItemClick(MenuItem menuItem) {
												int which = valueIndexArray[menuItem.getItemId()];
												return onClickImageMenu(tab, webView, value, which);
											}
										});
							}
							count++;
						}

						if (menu == null) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(webView.getContext());
							alertDialogBuilder.setTitle(value);
							alertDialogBuilder.setCancelable(true);
							alertDialogBuilder.setItems(array, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									int rt = valueIndexArray[which];
									onClickImageMenu(tab, webView, value, rt);
								}
							}).show().setCanceledOnTouchOutside(true);
						}

						result = true;
					}
				}
				break;
		}

		return result;
	}

	/**
	 * Preference "conf_operation_imagelinklongpress" uses its own numbering, where 1 opens in the
	 * current tab. Value is the image URL. Cases 6, 7, 8 and 11 act on the surrounding link
	 * instead: requestFocusNodeHref has the WebView fill the handler's message, and onHandle later
	 * receives a URL. This method has already returned true by the time onHandle runs.
	 */
	private static boolean actionImageAnchor(ContextMenu menu, final HabitWebView webView, final TabClient tab, final String value, boolean isCreateMenu) {
		boolean result = false;
		// ホールド時の操作取得
		int index = App.getPreferenceInt("conf_operation_imagelinklongpress", 0);

		switch (index) {
			case 1: // 現在のタブで開く
				if (tab.isArchive) {
					MainController.getInstance().getTabManager().addContextmenuTab(value, true, tab.createHttpHeader());
				} else {
					tab.loadUrl(value, tab.createHttpHeader());
				}
				result = true;
				break;
			case 2: // 新しいタブで開く（バックグランド）
				MainController.getInstance().getTabManager().addContextmenuTab(value, true, tab.createHttpHeader());
				result = true;
				break;
			case 3: // 新しいタブで開く（フォアグランド）
				MainController.getInstance().getTabManager().addContextmenuTab(value, false, tab.createHttpHeader());
				result = true;
				break;
			case 4: // ダウンロード
				download(webView, tab, value, false);
				result = true;
				break;
			case 5: // 別名でダウンロード
				download(webView, tab, value, true);
				result = true;
				break;
			case 6: // リンク先を現在のタブで開く
				// The lookup is asynchronous. The current-tab and archived-tab rule is applied
				// only when the resolved URL arrives.
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(value, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String url) {
						if (tab.isArchive) {
							MainController.getInstance().getTabManager().addContextmenuTab(url, true, tab.createHttpHeader());
						} else {
							tab.loadUrl(url, tab.createHttpHeader());
						}
					}
				}).obtainMessage());
				result = true;
				break;
			case 7: // リンク先を新しいタブで開く（バックグランド）
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(value, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String url) {
						MainController.getInstance().getTabManager().addContextmenuTab(url, true, tab.createHttpHeader());
					}
				}).obtainMessage());
				result = true;
				break;
			case 8: // リンク先を新しいタブで開く（フォアグランド）
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(value, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String url) {
						MainController.getInstance().getTabManager().addContextmenuTab(url, false, tab.createHttpHeader());
					}
				}).obtainMessage());
				result = true;
				break;
			case 9: // なし
				result = true;
				break;
			case 10: // 他のアプリで開く
				// Case 10 passes the image URL to another app, while case 11 below resolves the
				// link first and passes that URL.
				IntentManager.startOtherAppOpenUrl(null, value);
				result = true;
				break;
			case 11: // 他のアプリで開く
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(value, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String url) {
						IntentManager.startOtherAppOpenUrl(null, url);
					}
				}).obtainMessage());
				result = true;
				break;
			case 12: // 画像検索
				searchImage(tab, value);
				result = true;
				break;
			default:
				if (isCreateMenu) {
					String operationValues = App.getPreferenceString("conf_operation_imagelinklongpress_menu", ContextMenuEditDialog.getDefaultValues("conf_operation_imagelinklongpress_menu"));
					if (!Is.isBlank(operationValues)) {
						String[] valueArray = operationValues.split(Pattern.quote(","));

						final int[] valueIndexArray = new int[valueArray.length];
						String[] array = new String[valueArray.length];

						String[] nameArray = App.getResourceArrayStringsValue(ContextMenuEditDialog.getArrayId("conf_operation_imagelinklongpress_menu"));

						if (menu != null) {
							menu.setHeaderTitle(value);
						}

						int count = 0;
						for (String v : valueArray) {
							valueIndexArray[count] = Util.parseInt(v);
							array[count] = nameArray[valueIndexArray[count]];
							if (menu != null) {
								menu.add(0, count, count, array[count])
										.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
											@Override
											public boolean onMenuItemClick(MenuItem menuItem) {
												int which = valueIndexArray[menuItem.getItemId()];
												return onClickImageLinkMenu(tab, webView, value, which);
											}
										});
							}
							count++;
						}

						if (menu == null) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(webView.getContext());
							alertDialogBuilder.setTitle(value);
							alertDialogBuilder.setCancelable(true);
							alertDialogBuilder.setItems(array, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									int rt = valueIndexArray[which];
									onClickImageLinkMenu(tab, webView, value, rt);
								}
							}).show().setCanceledOnTouchOutside(true);
						}

						result = true;
					}
				}
				break;
		}

		return result;
	}

	/**
	 * Page handler. Preference "conf_operation_pagelongpress" defaults to 1, which does nothing
	 * and returns false. So unlike the other handlers, a page press shows no menu until the user
	 * picks another value. Any other value builds the page menu, handled by onClickPageMenu.
	 */
	private static boolean actionPage(ContextMenu menu, HabitWebView webView, final TabClient tab, final String value, boolean isCreateMenu) {
		boolean result = false;
		// ホールド時の操作取得
		int index = App.getPreferenceInt("conf_operation_pagelongpress", 1);

		switch (index) {
			case 1:
				break;
			default:
				if (isCreateMenu) {
					String operationValues = App.getPreferenceString("conf_operation_pagelongpress_menu", ContextMenuEditDialog.getDefaultValues("conf_operation_pagelongpress_menu"));
					if (!Is.isBlank(operationValues)) {
						String[] valueArray = operationValues.split(Pattern.quote(","));

						final int[] valueIndexArray = new int[valueArray.length];
						String[] array = new String[valueArray.length];

						String[] nameArray = App.getResourceArrayStringsValue(ContextMenuEditDialog.getArrayId("conf_operation_pagelongpress_menu"));

						if (menu != null) {
							menu.setHeaderTitle(value);
						}

						int count = 0;
						for (String v : valueArray) {
							valueIndexArray[count] = Util.parseInt(v);
							// The numbers in "conf_operation_pagelongpress_menu" are the
							// MENU_INDEX_PAGE_* values or 5 to 9, and they index the page name
							// array.
							array[count] = nameArray[valueIndexArray[count]];
							if (menu != null) {
								menu.add(0, count, count, array[count] = nameArray[valueIndexArray[count]])
										.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
											@Override
											public boolean onMenuItemClick(MenuItem menuItem) {
												int which = valueIndexArray[menuItem.getItemId()];
												return onClickPageMenu(tab, webView, value, which);
											}
										});
							}
							count++;
						}

						if (menu == null) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(webView.getContext());
							alertDialogBuilder.setTitle(value);
							alertDialogBuilder.setCancelable(true);
							alertDialogBuilder.setItems(array, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									int rt = valueIndexArray[which];
									onClickPageMenu(tab, webView, value, rt);
								}
							}).show().setCanceledOnTouchOutside(true);
						}

						result = true;
					}
				}
				break;
		}

		return result;
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call. Errors
	 * are logged, and the method always returns true.
	 */
	private static boolean actionTelNumber(HabitWebView webView, TabClient tab, String value) {
		// 電話をかける
		try {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(WebView.SCHEME_TEL + value));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			webView.getContext().startActivity(intent);
		} catch (Exception ex) {
			Util.LogError(ex);
		}
		return true;
	}

	/**
	 * Pre-fills a bookmark with the URL and uses only the URL's host as the title, then lets the
	 * user finish it in BookmarkEditDialog with a null listener. Parse or dialog errors are logged
	 * and nothing is added.
	 */
	private static void addBookmark(final String url) {
		try {
			Uri uri = Uri.parse(url);
			BookmarkInfo bookmark = new BookmarkInfo();
			bookmark.setUrl(url);
			bookmark.setTitle(uri.getHost());
			BookmarkEditDialog.show(MainController.getInstance().getActivity(), bookmark, null);
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	/**
	 * Runs on a low-priority thread and waits 3 s first. It then compares the last cleanup time in
	 * preference "system_clean_before_contextmenu_share_photo" with now. If at least seven days
	 * have passed, it deletes files in the share folder that are seven days old or older and
	 * stores the current time. With the stored default of 0, the first call always cleans.
	 */
	private static void clean() {
		ThreadUtil.runRowPriority(new Runnable() {
			@Override
			public void run() {
				//　ちょっと遅延
				ThreadUtil.sleep(3 * 1000);

				//　クリアタイミングかどうかの確認
				long beforeCleanTime = App.getPreferenceLong("system_clean_before_contextmenu_share_photo", 0);
				// For example, if the last clean was 604,800,000 ms ago or more, the purge runs.
				// Anything shorter skips everything, including the timestamp update.
				if(System.currentTimeMillis() - beforeCleanTime >= FILE_CLEAN_TIMER){
					File downloadDirectory = new File(DownloadManager.getDownloadFolder(), "share");
					// A missing folder yields null, which skips the deletion. The timestamp is
					// still updated below.
					File[] files = downloadDirectory.listFiles();
					if (files != null) {
						// 削除
						long timing = System.currentTimeMillis() - FILE_CLEAN_TIMER;
						for (File file : downloadDirectory.listFiles()) {
							if (file.lastModified() <= timing) {
								file.delete();
							}
						}
					}

					//　クリア時間の更新
					App.setPreferenceLong("system_clean_before_contextmenu_share_photo", System.currentTimeMillis());
				}
			}
		});
	}

	/**
	 * Puts the value on the clipboard as unlabelled plain text and confirms with the text-copied
	 * toast. Errors are only logged.
	 */
	private static void copyText(HabitWebView webView, String value) {
		// クリップボードにコピー
		try {
			ClipboardManager cm = (ClipboardManager) App.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText(null, value));
			ToastManager.show(webView.getContext(), App.getStrings(R.string.toast_clipboard_copy_text));
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	/**
	 * Same as copyText except that it shows the URL-copied toast.
	 */
	private static void copyUrl(HabitWebView webView, String value) {
		// クリップボードにコピー
		try {
			ClipboardManager cm = (ClipboardManager) App.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText(null, value));
			ToastManager.show(webView.getContext(), App.getStrings(R.string.toast_clipboard_copy_url));
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	/**
	 * Builds a DownloadInfo carrying the current page URL as referer, the web view's own user
	 * agent, and the completion action from preference "conf_general_download_complete_operation".
	 * With ask true, DownloadManager is asked to prompt, which is used for the "save as" entries.
	 */
	private static void download(HabitWebView webView, TabClient tab, String value, boolean ask) {
		DownloadInfo info = new DownloadInfo();
		info.setCompleteOperation(App.getPreferenceInt("conf_general_download_complete_operation", 0));
		info.setReferer(webView.getPageUrl());
		info.setUrl(value);
		info.setUserAgent(webView.getSettings().getUserAgentString());
		DownloadManager.download(webView.getContext(), info, ask, true, null);
	}

	/**
	 * Only starts the background cleanup, so it returns at once. The cleanup itself runs on a
	 * background thread after a 3 s delay.
	 */
	public static void init() {
		clean();
	}

	/**
	 * Handles the image-inside-link menu. Url is the image URL. Numbers 0 to 9, 18, 19 and 22 act
	 * on it directly, while 10 to 17, 20, 21 and 23 first resolve the surrounding link through
	 * requestFocusNodeHref. Unknown numbers do nothing, and the method always returns true.
	 */
	private static boolean onClickImageLinkMenu(final TabClient tab, final HabitWebView webView, final String url, int which) {
		switch (which) {
			case 0: // 現在のタブで開く
				if (tab.isArchive) {
					MainController.getInstance().getTabManager().addContextmenuTab(url, true, tab.createHttpHeader());
				} else {
					tab.loadUrl(url, tab.createHttpHeader());
				}
				break;
			case 1: // 新しいタブで開く（バックグランド）
				MainController.getInstance().getTabManager().addContextmenuTab(url, true, tab.createHttpHeader());
				break;
			case 2: // 新しいタブで開く（フォアグランド）
				MainController.getInstance().getTabManager().addContextmenuTab(url, false, tab.createHttpHeader());
				break;
			case 3: // 他のアプリで開く
				IntentManager.startOtherAppOpenUrl(null, url);
				break;
			case 4: // クリップボードにコピー
				copyUrl(webView, url);
				break;
			case 5: // ダウンロード
				download(webView, tab, url, false);
				break;
			case 6: // 名前をつけて保存
				download(webView, tab, url, true);
				break;
			case 7: // 画像検索
				searchImage(tab, url);
				break;
			case 8: // 共有
				IntentManager.startShare(null, url, webView.getPageTitle(), "text/plain");
				break;
			case 9: // 画像の共有
				sharePhoto(webView, url);
				break;
			case 10: // リンク先を現在のタブで開く
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(url, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String data) {
						if (tab.isArchive) {
							MainController.getInstance().getTabManager().addContextmenuTab(data, true, tab.createHttpHeader());
						} else {
							tab.loadUrl(data, tab.createHttpHeader());
						}
					}
				}).obtainMessage());
				break;
			case 11: // リンク先を新しいタブで開く（バックグランド）
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(url, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String data) {
						MainController.getInstance().getTabManager().addContextmenuTab(data, true, tab.createHttpHeader());
					}
				}).obtainMessage());
				break;
			case 12: // リンク先を新しいタブで開く（フォアグランド）
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(url, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String data) {
						MainController.getInstance().getTabManager().addContextmenuTab(data, false, tab.createHttpHeader());
					}
				}).obtainMessage());
				break;
			case 13: // 他のアプリで開く
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(url, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String data) {
						IntentManager.startOtherAppOpenUrl(null, data);
					}
				}).obtainMessage());
				break;
			case 14: // クリップボードにコピー
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(url, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String data) {
						copyUrl(webView, data);
					}
				}).obtainMessage());
				break;
			case 15: // ダウンロード
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(url, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String data) {
						download(webView, tab, data, false);
					}
				}).obtainMessage());
				break;
			case 16: // 名前をつけて保存
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(url, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String data) {
						download(webView, tab, data, true);
					}
				}).obtainMessage());
				break;
			case 17: // 共有
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(url, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String data) {
						IntentManager.startShare(null, data, webView.getPageTitle(), "text/plain");
					}
				}).obtainMessage());
				break;
			case 18: // 広告情報編集（黒）
				// List type 0 is the one confirmed with the blacklist toast. The duplicate check
				// uses the exact URL, while the edit dialog is pre-filled with
				// UrlUtils.getHostPath(url).
				if (TableAdBlock.existsData(0, url)) {
					// 既に存在するのでエラーメッセージを表示
					ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_83_1));
				} else {
					new AdBlockEditDialog(MainController.getInstance().getActivity(), 0, UrlUtils.getHostPath(url), new AdBlockEditDialog.OnAdBlockEditDialogListener() {
						@Override
						public void onComplete(AdBlockItemInfo data) {
							// A new entry gets the next sort order and is inserted. AdBlockManager
							// is then reloaded so the rule takes effect without a restart.
							data.setSort(TableAdBlock.getNewOrder());
							TableAdBlock.insert(data);
							AdBlockManager.reload();
							ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_blacklist));
						}
					}).show();
				}
				break;
			case 19: // 広告情報編集（青）
				// List type 1 is the one confirmed with the whitelist toast. Apart from that, this
				// matches case 18.
				if (TableAdBlock.existsData(1, url)) {
					// 既に存在するのでエラーメッセージを表示
					ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_83_1));
				} else {
					new AdBlockEditDialog(MainController.getInstance().getActivity(), 1, UrlUtils.getHostPath(url), new AdBlockEditDialog.OnAdBlockEditDialogListener() {
						@Override
						public void onComplete(AdBlockItemInfo data) {
							data.setSort(TableAdBlock.getNewOrder());
							TableAdBlock.insert(data);
							AdBlockManager.reload();
							ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_whitelist));
						}
					}).show();
				}
				break;
			case 20: // 広告情報編集（黒）
				// Same as case 18, but the duplicate check and the dialog use the resolved link
				// URL, and both happen only once the handler delivers it.
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(url, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String data) {
						if (TableAdBlock.existsData(0, data)) {
							// 既に存在するのでエラーメッセージを表示
							ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_83_1));
						} else {
							new AdBlockEditDialog(MainController.getInstance().getActivity(), 0, UrlUtils.getHostPath(data), new AdBlockEditDialog.OnAdBlockEditDialogListener() {
								@Override
								public void onComplete(AdBlockItemInfo info) {
									info.setSort(TableAdBlock.getNewOrder());
									TableAdBlock.insert(info);
									AdBlockManager.reload();
									ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_blacklist));
								}
							}).show();
						}
					}
				}).obtainMessage());
				break;
			case 21: // 広告情報編集（青）
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(url, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String data) {
						if (TableAdBlock.existsData(1, data)) {
							// 既に存在するのでエラーメッセージを表示
							ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_83_1));
						} else {
							new AdBlockEditDialog(MainController.getInstance().getActivity(), 1, UrlUtils.getHostPath(data), new AdBlockEditDialog.OnAdBlockEditDialogListener() {
								@Override
								public void onComplete(AdBlockItemInfo info) {
									info.setSort(TableAdBlock.getNewOrder());
									TableAdBlock.insert(info);
									AdBlockManager.reload();
									ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_whitelist));
								}
							}).show();
						}
					}
				}).obtainMessage());
				break;
			case 22: // 共有
				// Case 22 calls startShareDefaultApp, while case 8 above calls startShare, even
				// though both carry the same URL, page title and text/plain type.
				IntentManager.startShareDefaultApp(url, webView.getPageTitle(), "text/plain");
				break;
			case 23: // リンク先の共有
				webView.requestFocusNodeHref(new WebSrcImageAnchorHandler(url, new WebSrcImageAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String data) {
						IntentManager.startShareDefaultApp(data, webView.getPageTitle(), "text/plain");
					}
				}).obtainMessage());
				break;
		}

		return true;
	}

	/**
	 * Handles the image menu and acts only on the image URL. Items 0 to 11 line up with the first
	 * ten and the two ad-block items of the image-link menu, but ad-block here is 10 and 11 and
	 * the default-app share is 12. Always returns true.
	 */
	private static boolean onClickImageMenu(final TabClient tab, final HabitWebView webView, final String imgSrc, int which) {
		final String url = imgSrc;
		switch (which) {
			case 0: // 現在のタブで開く
				if (tab.isArchive) {
					MainController.getInstance().getTabManager().addContextmenuTab(url, true, tab.createHttpHeader());
				} else {
					tab.loadUrl(url, tab.createHttpHeader());
				}
				break;
			case 1: // 新しいタブで開く（バックグランド）
				MainController.getInstance().getTabManager().addContextmenuTab(url, true, tab.createHttpHeader());
				break;
			case 2: // 新しいタブで開く（フォアグランド）
				MainController.getInstance().getTabManager().addContextmenuTab(url, false, tab.createHttpHeader());
				break;
			case 3: // 他のアプリで開く
				IntentManager.startOtherAppOpenUrl(null, url);
				break;
			case 4: // クリップボードにコピー
				copyUrl(webView, url);
				break;
			case 5: // ダウンロード
				download(webView, tab, url, false);
				break;
			case 6: // 別名で保存
				download(webView, tab, url, true);
				break;
			case 7: // 画像検索
				searchImage(tab, url);
				break;
			case 8: // 共有
				IntentManager.startShare(null, url, webView.getPageTitle(), "text/plain");
				break;
			case 9: // 画像の共有
				sharePhoto(webView, url);
				break;
			case 10: // 広告情報編集（黒）
				// Checks list type 0 for an existing entry for this exact URL. If there is none,
				// it offers a dialog pre-filled with host and path, then inserts the entry,
				// reloads ad-block and shows the blacklist toast.
				if (TableAdBlock.existsData(0, url)) {
					// 既に存在するのでエラーメッセージを表示
					ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_83_1));
				} else {
					new AdBlockEditDialog(MainController.getInstance().getActivity(), 0, UrlUtils.getHostPath(url), new AdBlockEditDialog.OnAdBlockEditDialogListener() {
						@Override
						public void onComplete(AdBlockItemInfo data) {
							data.setSort(TableAdBlock.getNewOrder());
							TableAdBlock.insert(data);
							AdBlockManager.reload();
							ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_blacklist));
						}
					}).show();
				}
				break;
			case 11: // 広告情報編集（青）
				if (TableAdBlock.existsData(1, url)) {
					// 既に存在するのでエラーメッセージを表示
					ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_83_1));
				} else {
					new AdBlockEditDialog(MainController.getInstance().getActivity(), 1, UrlUtils.getHostPath(url), new AdBlockEditDialog.OnAdBlockEditDialogListener() {
						@Override
						public void onComplete(AdBlockItemInfo data) {
							data.setSort(TableAdBlock.getNewOrder());
							TableAdBlock.insert(data);
							AdBlockManager.reload();
							ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_whitelist));
						}
					}).show();
				}
				break;
			case 12: // 共有
				IntentManager.startShareDefaultApp(url, webView.getPageTitle(), "text/plain");
				break;
		}

		return true;
	}

	/**
	 * Handles the link menu. Each number must match the link menu name array. Case 7 returns
	 * false, and every other number, known or not, returns true.
	 */
	private static boolean onClickLinkMenu(final TabClient tab, final HabitWebView webView, final String url, int which) {
		switch (which) {
			case 0: // 現在のタブで開く
				if (tab.isArchive) {
					MainController.getInstance().getTabManager().addContextmenuTab(url, true, tab.createHttpHeader());
				} else {
					tab.loadUrl(url, tab.createHttpHeader());
				}
				break;
			case 1: // 新しいタブで開く（バックグランド）
				MainController.getInstance().getTabManager().addContextmenuTab(url, true, tab.createHttpHeader());
				break;
			case 2: // 新しいタブで開く（フォアグランド）
				MainController.getInstance().getTabManager().addContextmenuTab(url, false, tab.createHttpHeader());
				break;
			case 3: // 他のアプリで開く
				IntentManager.startOtherAppOpenUrl(null, url);
				break;
			case 4: // クリップボードにコピー
				copyUrl(webView, url);
				break;
			case 5: // ダウンロード
				download(webView, tab, url, false);
				break;
			case 6: // 名前をつけて保存
				download(webView, tab, url, true);
				break;
			// Starts text selection in the web view and reports false instead of breaking out to
			// the final return true.
			case 7: // テキストコピー(テキスト選択)
				webView.selectTextMethod();
				return false;
			case 8: // 共有
				IntentManager.startShare(null, url, webView.getPageTitle(), "text/plain");
				break;
			case 9: // ブックマークに追加
				addBookmark(url);
				break;
			case 10: // 広告情報編集（黒）
				if (TableAdBlock.existsData(0, url)) {
					// 既に存在するのでエラーメッセージを表示
					ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_83_1));
				} else {
					new AdBlockEditDialog(MainController.getInstance().getActivity(), 0, UrlUtils.getHostPath(url), new AdBlockEditDialog.OnAdBlockEditDialogListener() {
						@Override
						public void onComplete(AdBlockItemInfo data) {
							data.setSort(TableAdBlock.getNewOrder());
							TableAdBlock.insert(data);
							AdBlockManager.reload();
							ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_blacklist));
						}
					}).show();
				}
				break;
			case 11: // 広告情報編集（青）
				if (TableAdBlock.existsData(1, url)) {
					// 既に存在するのでエラーメッセージを表示
					ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_83_1));
				} else {
					new AdBlockEditDialog(MainController.getInstance().getActivity(), 1, UrlUtils.getHostPath(url), new AdBlockEditDialog.OnAdBlockEditDialogListener() {
						@Override
						public void onComplete(AdBlockItemInfo data) {
							data.setSort(TableAdBlock.getNewOrder());
							TableAdBlock.insert(data);
							AdBlockManager.reload();
							ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_whitelist));
						}
					}).show();
				}
				break;
			case 12: // テキストコピー
				// The anchor is looked up asynchronously, and whatever string WebAnchorHandler
				// delivers is what gets copied with the text toast.
				webView.requestFocusNodeHref(new WebAnchorHandler(url, new WebAnchorHandler.OnHandleMessage() {
					@Override
					public void onHandle(String data) {
						copyText(webView, data);
					}
				}).obtainMessage());
				break;
			case 13: // ＵＲＬフィルタ編集
				// Builds a wildcard pattern from host and path. For example, host "a.org" and path
				// "/x" give "*a.org/x*". After the dialog completes, the pattern is inserted with
				// the next sort order and UrlPatternManager re-reads its rules. Exceptions are
				// swallowed without logging.
				try {
					Uri uri = Uri.parse(url);
					String pattern = "*" + uri.getHost() + uri.getPath() + "*";
					UrlPatternInfo info = new UrlPatternInfo();
					info.setPatternSrc(pattern);
					new UrlPatternEditDialog(MainController.getInstance().getActivity(), info, new UrlPatternEditDialog.OnUrlPatternEditDialogListener() {
						@Override
						public void onComplete(UrlPatternInfo data) {
							data.setSort(TableUrlPattern.getNewOrder());
							TableUrlPattern.insert(data);
							UrlPatternManager.read();
							ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_35));
						}
					}).show();
				} catch (Exception ex) {
				}
				break;
			case 14: // 設定パターン編集
				// Uses the same "*host+path*" pattern for a new setting pattern. On completion it
				// is inserted, and SettingPatternManager re-reads its rules. Errors here are also
				// swallowed silently.
				try {
					Uri uri = Uri.parse(url);
					String pattern = "*" + uri.getHost() + uri.getPath() + "*";
					new SettingPatternEditDialog(MainController.getInstance().getActivity(), pattern, null, new SettingPatternEditDialog.OnSettingPatternEditDialogListener() {
						@Override
						public void complete(SettingPatternInfo data) {
							data.setSort(TableSettingPattern.getNewOrder());
							TableSettingPattern.insert(data);
							SettingPatternManager.read();
							ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.menu_action_toast_96));
						}
					}).show();
				} catch (Exception ex) {
				}
				break;
            case 15: // 共有
                IntentManager.startShareDefaultApp(url, webView.getPageTitle(), "text/plain");
                break;
		}

		return true;
	}

	/**
	 * Handles the page menu. Most actions are wrapped in preRemoveTextSelection and
	 * postRemoveTextSelection so that the long press does not leave a text selection behind. Text
	 * select returns false, and all other numbers return true.
	 */
	private static boolean onClickPageMenu(TabClient tab, HabitWebView webView, String url, int which) {
		switch (which) {
			case MENU_INDEX_PAGE_TEXT_SELECT:        // テキスト選択
				webView.selectTextMethod();
				return false;
			case MENU_INDEX_PAGE_AD_PAGE_WHITE:    // このページを広告対象から削除（ホワイトリスト登録）
				// The whitelist action manages focus directly: it always clears and restores
				// focus, whatever the Android version, instead of using the helper pair.
				webView.clearFocus();
				MainController.getInstance().ActionAdAddPageWhiteList(tab);
				webView.requestFocus();
				break;
			case MENU_INDEX_PAGE_COPY_URL:            // URLをコピー
				preRemoveTextSelection(webView);
				MainController.getInstance().ActionOtherCopyUrl(tab);
				postRemoveTextSelection(webView);
				break;
			case MENU_INDEX_PAGE_COPY_TITLE:        // タイトルをコピー
				preRemoveTextSelection(webView);
				MainController.getInstance().ActionOtherCopyTitle(tab);
				postRemoveTextSelection(webView);
				break;
			case MENU_INDEX_PAGE_COPY_URL_TITLE:    // URLとタイトルをコピー
				preRemoveTextSelection(webView);
				MainController.getInstance().ActionOtherCopyUrlTitle(tab);
				postRemoveTextSelection(webView);
				break;
			case 5: // ブックマークに登録
				preRemoveTextSelection(webView);
				MainController.getInstance().ActionBrowserAddBookmark(tab);
				postRemoveTextSelection(webView);
				break;
			case 6: // 後で読む
				preRemoveTextSelection(webView);
				MainController.getInstance().ActionOtherReadItLater(tab);
				postRemoveTextSelection(webView);
				break;
			case 7: // 共有
				preRemoveTextSelection(webView);
				MainController.getInstance().ActionOtherSharePage(tab);
				postRemoveTextSelection(webView);
				break;
			case 8: // 他のアプリで開く
				preRemoveTextSelection(webView);
				MainController.getInstance().ActionOtherOpenOtherApp();
				postRemoveTextSelection(webView);
				break;
            case 9: // 共有
                preRemoveTextSelection(webView);
                MainController.getInstance().ActionOtherSharePageDefaultApp(tab);
                postRemoveTextSelection(webView);
                break;
		}

		return true;
	}

	/**
	 * Second half of the pair. On 4.4 and later it restores the focus that preRemoveTextSelection
	 * cleared. On older versions the pre step is not undone.
	 */
	private static void postRemoveTextSelection(HabitWebView webView) {
		// Android 4.4以降はWebViewに再フォーカス
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.requestFocus();
		}
	}

	/**
	 * Must run before the MainController action and be followed by postRemoveTextSelection. On 4.4
	 * and later, dropping focus clears the selection. Earlier versions instead leave the view and
	 * bring the browser panel back to the front.
	 */
	private static void preRemoveTextSelection(HabitWebView webView) {
		// テキスト選択の解除（Android 4.4以降はフォーカスを外す）
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.clearFocus();
		} else {
			UIUtil.leaveView(webView);
			MainController.getInstance().setBrowserToFrontPanel(webView);
		}
	}

	/**
	 * Builds the image-search URL for the current engine and always opens it in a new background
	 * tab with the tab's HTTP headers, whichever menu asked for it.
	 */
	private static void searchImage(TabClient tab, String value) {
		String searchUrl = SearchEngineManager.createImageSearchUrl(value);
		MainController.getInstance().getTabManager().addContextmenuTab(searchUrl, true, tab.createHttpHeader());
	}

	/**
	 * Shows a non-cancelable spinner on the calling thread, then fetches the image on a new thread
	 * into the share folder. A data: URL is decoded from Base64, and any other URL is downloaded
	 * over HTTP. On success, a share chooser is posted back to the main handler. Files left in the
	 * folder are later removed by clean.
	 */
	private static void sharePhoto(HabitWebView webView, final String url) {
		// The page URL is read here, on the calling thread, because the worker thread uses it
		// later as the Referer.
		final String referer = webView.getPageUrl();
		final ProgressDialog progressDialog = new ProgressDialog(webView.getContext());
		progressDialog.setMessage(App.getStrings(R.string.contextmenu_photo_share_progress));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = null;
				String contentType = "";
				try {
					File downloadDirectory = new File(DownloadManager.getDownloadFolder(), "share");
					if (!downloadDirectory.exists()) {
						downloadDirectory.mkdirs();
					}

					// Data URL path. For example, "data:image/png;base64,<payload>" splits at the
					// comma. The part before it gives content type "image/png" (text after "data:"
					// up to the first ';') and extension "png", so the file is named "<current
					// millis>.png".
					if (url.startsWith("data:")) {
						try {
							String[] array = url.split(Pattern.quote(","));
							// Without a comma there is no payload, so file stays null and nothing
							// is shared.
							if (array.length >= 2) {
								String[] metaArray = array[0].split(Pattern.quote(";"));
								contentType = metaArray[0].substring("data:".length());

								// 一時ファイルとして保存
								String ext = "";
								String[] contentTypeArray = contentType.split(Pattern.quote("/"));
								if (contentTypeArray.length > 1) {
									ext = contentTypeArray[1];
								}
								File tmpFile = new File(downloadDirectory, System.currentTimeMillis() + "." + ext);
								byte[] data = Base64.decode(array[1], Base64.DEFAULT);
								IOUtil.save(tmpFile, data);
								file = tmpFile;
							}
						} catch (Exception ex) {
							Util.LogError(ex);
						}
					} else {
						HttpURLConnection con = null;
						BufferedOutputStream bos = null;
						try {
							URL newUrl = new URL(url);
							con = (HttpURLConnection)newUrl.openConnection();

							// Add cookie
							try {
								String cs = CookieManager.getInstance().getCookie(url);
								if (cs != null && !cs.isEmpty()) {
									con.addRequestProperty("Cookie", cs);
								}
							} catch (Exception ex) {
							}

							con.setRequestProperty("Connection", "close");
							con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7");
							con.setRequestProperty("Referer", referer);
							con.setRequestMethod("GET");
							con.connect();

							contentType = con.getContentType();
							String contentDisposition = "";
							try {
								contentDisposition = con.getHeaderField("Content-Disposition");
							} catch (Exception ex) {
							}

							// HttpUtil picks the file name inside the share folder from the URL,
							// Content-Disposition and content type. A missing header is passed as
							// null or "", depending on what getHeaderField returns.
							String tmpFileName = HttpUtil.getDownloadFileName(downloadDirectory, url, contentDisposition, contentType);
							final File tmpFile = new File(downloadDirectory, tmpFileName);
							InputStream in = con.getInputStream();
							bos = new BufferedOutputStream(new FileOutputStream(tmpFile));

							byte[] buff = new byte[8192];
							int len = 0;
							// read returns -1 at end of stream, which ends the loop. Each pass
							// writes exactly the bytes read into the 8192-byte buffer.
							while ((len = in.read(buff, 0, buff.length)) > -1) {
								bos.write(buff, 0, len);
							}
							bos.flush();
							// File is set only after a full copy and flush, so any exception above
							// leaves it null and no share happens.
							file = tmpFile;
						} catch (Exception ex) {
							Util.LogError(ex);
						} finally {
							if (con != null) {
								try {
									con.disconnect();
								} catch (Exception ex) {
								}
							}
							IOUtil.close(bos);
						}
					}

				} catch (Exception ex) {
					Util.LogError(ex);
				} finally {
					// Runs whether or not fetching worked. Dialog.dismiss may be called from this
					// worker thread because it posts the dismissal to the dialog's own handler.
					progressDialog.dismiss();
				}

				if (file != null) {
					final String mime = contentType;
					final File file2 = file;
					// The share intent is started through the main-thread handler, because the
					// chooser is launched from the activity on the UI thread.
					App.getHandler().post(new Runnable() {
						@Override
						public void run() {
							try {
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								intent.setType(mime);
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
									intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file2));
								} else {
									intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(App.getContext(), "jp.norletor.pigsty.HabitBrowser.file", file2));
								}
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								MainController.getInstance().getActivity().startActivity(Intent.createChooser(intent, App.getContext().getResources().getString(R.string.dialog_intent)));
							} catch (Exception ex) {
								Util.LogError(ex);
							}
						}
					});
				}
			}
		}).start();
	}

}
