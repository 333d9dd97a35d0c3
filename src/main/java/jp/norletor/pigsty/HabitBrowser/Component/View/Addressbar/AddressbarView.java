package jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Listener.TouchGestureListener;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Component.View.IAddressView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IBackKeyView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IHabitView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.ScreenState;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager.IconColor;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController.UIEventArgs;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.SpecialViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Model.SearchEngineInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.UI.ToastManager;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Url.UrlUtils;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * アドレスバー
 */
public class AddressbarView extends LinearLayout implements IHabitView, IAddressView, IBackKeyView {
	/** アニメーション幅 */
	public static int ANIMATION_TRANSLATION_Y = UIUtil.convertDpPx(48);
	/** マージン */
	public static int MARGIN = 0;
	
	/** 各種オブジェクト */
	Context context = null;
	ViewGroup rootView = null;
	ViewGroup urlTextPanel = null;
	/**
	 * Editable address field; its focusable flags are switched by enableUrlText and
	 * disableUrlText, so it takes focus from a touch only while editing is enabled.
	 */
	public EditText urlText = null;
	public TextView tempUrlText = null;
	/**
	 * Touch target for the action1* gesture ids; actionButton1 draws the icon for the tap action
	 * and actionButtonSmall1 the icon for the long-tap action.
	 */
	View actionPanel1 = null;
	ImageView actionButton1 = null;
	ImageView actionButtonSmall1 = null;
	View actionPanel2 = null;
	ImageView actionButton2 = null;
	ImageView actionButtonSmall2 = null;
	/**
	 * Clicking it opens a chooser dialog built from searchEngineAdapter; its bitmap is the icon of
	 * the engine whose id is stored in preferences.
	 */
	ImageView searchEngineIcon = null;
	/**
	 * Clicking it empties the field and puts the caret back in it.
	 */
	ImageView deleteIcon = null;
	
	/** 表示中 */
	public boolean isVisible = false;
	
	/** フロート式か */
	public boolean isFloatView = false;
	/** タッチスクロールを開始済みか */
	public boolean isStartScroll = false;
	/** Url設定状態か */
	public boolean isUpdateUrlText = true;
	/** アニメーション */
	ObjectAnimator animator = null;
	/** 検索エンジンアダプタ */
	SearchEngineAdapter searchEngineAdapter = null;
	
	/** サブViewか */
	public boolean isSubView = false;
	/** 一時非表示状態か */
	public boolean isTempHide = false;
	/** フォーカス状態か */
	public boolean isFocus = false;
	/** フル表示状態か */
	public boolean isForceVisible = false;
	
	/** アクション1 - タップ */
	int action1Tap = 0;
	/** アクション1 - ロングタップ */
	int action1LongTap = 0;
	/** アクション1 - 上スワイプ */
	int action1VSwipeTop = 0;
	/** アクション1 - 下スワイプ */
	int action1VSwipeBottom = 0;
	/** アクション1 - 左スワイプ */
	int action1HSwipeLeft = 0;
	/** アクション1 - 右スワイプ */
	int action1HSwipeRight = 0;
	/** アクション2 - タップ */
	int action2Tap = 0;
	/** アクション2 - ロングタップ */
	int action2LongTap = 0;
	/** アクション2 - 上スワイプ */
	int action2VSwipeTop = 0;
	/** アクション2 - 下スワイプ */
	int action2VSwipeBottom = 0;
	/** アクション2 - 左スワイプ */
	int action2HSwipeLeft = 0;
	/** アクション2 - 右スワイプ */
	int action2HSwipeRight = 0;

	/** AddressbarView位置 */
	int addressbarLocation = 0;
	/** テーマ情報 */
	private ThemeInfo selectTheme = ThemeManager.getSelectThemeInfo();
	/** サジェストビュー */
	AddressbarSuggestView suggestView = null;

	/** 展開済み(幅MATCH_PARENT) */
	private boolean deployed = false;
	/** 反転状態 */
	private boolean isInverted = false;
	/** バックグランドカラー */
	private int backgroundColor = 0;
	
	/** アクション１ステータス */
	int statusTap1 = -1;
	/** アクション１ロングタップステータス */
	int statusLongTap1 = -1;
	/** アクション２ステータス */
	int statusTap2 = -1;
	/** アクション２ロングタップステータス */
	int statusLongTap2 = -1;
	/** アイコンカラー */
	private int iconColor = 0;

	/**
	 * 強制URL設定
	 * @param url URL
	 */
	public void setAddressText(String url) {
		// Leaves the field alone while the user is typing (the flag is set by the focus listener)
		// or when the URL is a speed dial page, so page loads never overwrite typed text.
		if (MainController.getInstance().getConfigrationStatus().isFocusAddressbar
				|| SpecialViewManager.isSpeeddialView(url)) {
			return;
		}
		
		// With isUpdateUrlText false, every forced address becomes an empty field.
		if (isUpdateUrlText) {
			urlText.setText(url);
		} else {
			urlText.setText("");
		}
	}
	
	/**
	 * 編集モード解除
	 */
	private void disableUrlText() {
		// With both flags cleared, a touch no longer moves focus into the field until
		// enableUrlText runs.
		urlText.setFocusableInTouchMode(false);
		urlText.setFocusable(false);
	}
	
	/**
	 * 編集モード設定
	 */
	private void enableUrlText() {
		// Reverses disableUrlText; both flags have to be set for a touch to focus the field.
		urlText.setFocusable(true);
		urlText.setFocusableInTouchMode(true);
	}
	
	/**
	 * 表示URL取得
	 */
	private String getNowUrlText() {
		// Returns the current tab's page URL, or "habit:home" when there is no tab or the tab has
		// no WebView; the copy-URL item uses it, so what gets copied is the page address rather
		// than the typed text.
		TabClient tab = MainController.getInstance().getTabManager().getNowTab();
		String text = "habit:home";
		if (tab != null && tab.getWebView() != null) {
			text = tab.getWebView().getPageUrl();
		}
		return text;
	}
	
	/**
	 * 表示セーフティURL取得
	 * @param url URL
	 */
	private String getSafeUrl(String url) {
		// Blank input and special view URLs both become "", so internal pages never show as text;
		// any other URL comes back unchanged.
		if (Is.isBlank(url)) {
			url = "";
		} else {
			if (SpecialViewManager.isSpecialViewUrl(url)) {
				url = "";
			}
		}
		return url;
	}

	/**
	 * 入力内容でURLを開くか検索する
	 * @param url 入力内容
	 */
	private void go(String url) {
		// Hiding first also unfocuses the field and closes the IME before navigation; when the bar
		// is pinned by isForceVisible, hide returns at once and the bar stays.
		hide(new UIEventArgs(false, false, false));
		// Three cases: a full URL is opened as typed, URL-like input is completed with guessUrl,
		// and anything else becomes a keyword search. In each case, when the address-bar URL
		// pattern setting is on, execPattern is tried first and a true result ends the handling.
		if (UrlUtils.isUrl(url)) { // URLの場合
			// Because && short-circuits, execPattern is evaluated only while the setting is on.
			if (MainController.getInstance().getConfigrationStatus().isApplyUrlPatternToAddressbar
					&& UrlPatternManager.execPattern(url, false)) {
				// URLパターンに一致したので更なる処理は無し
			} else {
				MainController.getInstance().openUrl(url);
			}
		} else if (UrlUtils.isUrlPattern(url)) { // URLパターン判定
			if (MainController.getInstance().getConfigrationStatus().isApplyUrlPatternToAddressbar
					&& UrlPatternManager.execPattern(url, false)) {
				// URLパターンに一致したので更なる処理は無し
			} else {
				// Input that passes isUrlPattern but not isUrl is opened through the completed
				// form returned by guessUrl.
				MainController.getInstance().openUrl(UrlUtils.guessUrl(url));
			}
		} else { // それ以外ならURLパターン判定ののちに検索処理
			if (MainController.getInstance().getConfigrationStatus().isApplyUrlPatternToAddressbar
					&& UrlPatternManager.execPattern(url, false)) {
				// URLパターンに一致したので更なる処理は無し
			} else {
				// Text recognised neither as a URL nor as a pattern reaches the search unchanged;
				// for example, the trimmed input "weather" gets searched as it is.
				MainController.getInstance().searchKeyword(url);
			}
		}
	}

	/**
	 * 検索エンジンアダプタ初期化
	 */
	private void initSearchEngineAdapter() {
		// Built once from the list returned at that moment; later settings changes only call
		// notifyDataSetChanged on this same adapter.
		searchEngineAdapter = new SearchEngineAdapter(context, SearchEngineManager.getSearchEngineInfoList());
	}

	/**
	 * 表示URLテキスト設定
	 */
	private void setNowUrlText() {
		// Same rule as the end of the hide animation: the page URL of the current tab passed
		// through getSafeUrl, or an empty field when there is no tab, updates are off, or the tab
		// shows speed dial.
		TabClient tab = MainController.getInstance().getTabManager().getNowTab();
		if (tab != null && tab.getWebView() != null && isUpdateUrlText
				&& !SpecialViewManager.isSpeeddialView(tab)) {
			urlText.setText(getSafeUrl(tab.getWebView().getPageUrl()));
		} else {
			urlText.setText("");
		}
	}
	
	/**
	 * UI設定
	 */
	private void setUIEvent() {
		// A tap on the overlay starts editing; a long tap opens a two-item menu whose item order
		// matches the indices 0 and 1 handled below.
		tempUrlText.setOnTouchListener(new TouchGestureListener(MainController.getInstance().getActivity(), false, false, false) {
			@Override
			public void onSingleTap() {
				focusUrlText();
			}
			@Override
			public void onLongTap() {
				String[] items = new String[] {
						App.getStrings(R.string.dialog_list_copy_url),
						App.getStrings(R.string.conf_addressbar_paste_and_go)};
				AlertDialog.Builder dlg = new AlertDialog.Builder(MainController.getInstance().getActivity());
				dlg.setTitle(App.getStrings(R.string.other_bookmark));
				dlg.setCancelable(true);
				dlg.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: // URLをコピー
							// Copies the current tab's page URL, not whatever text the field
							// holds.
							Util.setClipboard(getNowUrlText());
							ToastManager.show(MainController.getInstance().getActivity(), App.getStrings(R.string.toast_clipboard_copy_url));
							hide(new UIEventArgs(false, false, false));
							break;
						case 1: // クリップボードから貼り付け&go
							// Goes to the first non-blank clipboard entry only, and return ends
							// the loop after it; an empty or all-blank clipboard does nothing and
							// the bar stays as it is.
							List<String> list = Util.getClipBoard();
							if (list != null && list.size() > 0) {
								for (String value : list) {
									if (!Is.isBlank(value)) {
										go(value);
										return;
									}
								}
							}
							break;
						}
					}
				});
				AlertDialog alert = dlg.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();
			}
			@Override
			public void onBackgroundStateChange(boolean isPressed) {
				// Switches the overlay between two ARGB background colors while it is pressed and
				// after release.
				if (isPressed) {
					tempUrlText.setBackgroundColor(0x22000000);
				} else {
					tempUrlText.setBackgroundColor(0x01000000);
				}
			}
			@Override
			public void onVerticalSwipe(boolean top) {
				// 処理なし
			}
			@Override
			public void onHorizontalSwipe(boolean left) {
				// 処理なし
			}
			@Override
			public void onStateChange(int status, boolean leftTop) {
				// 処理なし
			}
			@Override
			public void onEventEnd() {
				// 処理なし
			}
		});
		// The work is posted so that the flag checks below see the state after the current focus
		// event has finished.
		urlText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, final boolean hasFocus) {
				App.getHandler().post(new Runnable() {
					@Override
					public void run() {
						// Gaining focus counts as editing only for a visible float bar, or for a
						// fixed bar whose field enableUrlText made focusable; any other focus gain
						// is handled like a focus loss.
						if (hasFocus && ((isFloatView && isVisible) || (!isFloatView && urlText.isFocusable()))) {
							// フォーカス開始
							MainController.getInstance().getConfigrationStatus().isFocusAddressbar = true;
							isFocus = true;
							isStartScroll = false;
							MainController.getInstance().notifyShowAddressbar(new UIEventArgs(false, true, false));
							// Shows suggestions for whatever text is already in the field.
							suggestView.suggest(urlText.getText().toString());
						} else {
							// フォーカス解除
							MainController.getInstance().getConfigrationStatus().isFocusAddressbar = false;
							isFocus = false;
							suggestView.hide();
							UIUtil.hideIME(urlText);
							// In fixed mode with the fullscreen temporary hide active, ending the
							// edit hides the bar again.
							if (isTempHide) {
								hide(new UIEventArgs(false, false, false));
							}
						}
					}
				});
			}
		});
		urlText.setOnClickListener(new OnClickListener() {  
			@Override
			public void onClick(View v) {
				App.getHandler().post(new Runnable() {
					@Override
					public void run() {
						// Starts editing only when not already editing; a float bar must also be
						// visible.
						if ((isFloatView && isVisible && !isFocus) || (!isFloatView && !isFocus)) {
							focusUrlText();
						}
					}
				});
			}
		});
		urlText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// 処理なし
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 処理なし
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Suggestions refresh only while editing, so setText calls made when the field is
				// unfocused (setNowUrlText, hide) never open the list.
				App.getHandler().post(new Runnable() {
					@Override
					public void run() {
						if ((isFloatView && isVisible && isFocus) || (!isFloatView && isFocus)) {
							suggestView.suggest(urlText.getText().toString());
						}
					}
				});
			}
		});
		urlText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
				try {
					boolean isDone = false;
					// Two routes count as submit: a key event on ACTION_DOWN with one of the
					// listed key codes, or an IME action with no event. Accepting only ACTION_DOWN
					// stops the matching key-up from submitting a second time.
					if (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
							(event.getKeyCode() == KeyEvent.KEYCODE_ENTER
							 || event.getKeyCode() == 2
							 || event.getKeyCode() == 3)) {
						isDone = true;
					} else if (event == null &&
							(actionId == EditorInfo.IME_ACTION_DONE
							 || actionId == EditorInfo.IME_ACTION_GO
							 || actionId == EditorInfo.IME_ACTION_SEARCH)) {
						isDone = true;
					}
					
					if (isDone) {
						App.getHandler().post(new Runnable() {
							@Override
							public void run() {
								// The text is trimmed before go(); posting lets this listener
								// return true before the navigation work runs.
								go(v.getText().toString().trim());
							}
						});
						// Returning true consumes the action so the editor does not also run its
						// default handling.
						return true;
					}
					
				} catch (Exception e) {
					// 処理なし
				}
				// Reached when the action was not a submit or an exception was thrown above; false
				// leaves the action to the default editor handling.
				return false;
			}
		});
		// Each completed gesture on panel 1 hides the bar and then runs its configured action id
		// against the panel; an id of 0 means unassigned, so nothing runs and the bar stays.
		actionPanel1.setOnTouchListener(new TouchGestureListener(context) {
			@Override
			public void onSingleTap() {
				if (action1Tap != 0) {
					hide(new UIEventArgs(false, false, false));
					MainController.getInstance().executeActionId(action1Tap, actionPanel1);
				}
			}

			@Override
			public void onLongTap() {
				if (action1LongTap != 0) {
					hide(new UIEventArgs(false, false, false));
					MainController.getInstance().executeActionId(action1LongTap, actionPanel1);
				}
			}

			@Override
			public void onBackgroundStateChange(boolean isPressed) {
				// Any press on the panel resets the scroll-start flag.
				isStartScroll = false;
				if (isPressed) {
					// The highlight color is read from the current theme on each press, so a theme
					// change needs no rebinding.
					actionPanel1.setBackgroundColor(ThemeManager.getSelectThemeInfo().getAddressbarHighlight());
				} else {
					actionPanel1.setBackgroundColor(0x00000000);
				}
			}

			@Override
			public void onVerticalSwipe(boolean top) {
				int actionId = top ? action1VSwipeTop : action1VSwipeBottom;
				if (actionId != 0) {
					hide(new UIEventArgs(false, false, false));
					MainController.getInstance().executeActionId(actionId, actionPanel1);
				}
			}

			@Override
			public void onHorizontalSwipe(boolean left) {
				int actionId = left ? action1HSwipeLeft : action1HSwipeRight;
				if (actionId != 0) {
					hide(new UIEventArgs(false, false, false));
					MainController.getInstance().executeActionId(actionId, actionPanel1);
				}
			}
			
			@Override
			public void onStateChange(int status, boolean leftTop) {
				// Preview while the gesture is still in progress: status 0 is a press, 1 a
				// vertical swipe and 2 a horizontal swipe, and the button shows the icon of the
				// action that would run, or nothing when that id is 0.
				isStartScroll = false;
				
				int actionId;
				switch (status) {
				case 0: // 押下
					if (action1Tap == 0) {
						actionButton1.setImageBitmap(null);
					} else {
						ThemeInfo themeInfo = ThemeManager.getSelectThemeInfo();
						MainController.getInstance().getActionToolbarManager().isChangeStatus(9, action1Tap);
						// The status returned for this group and action picks which icon variant
						// getIcon draws.
						int statusId = MainController.getInstance().getActionToolbarManager().getStatus(9, action1Tap);
						actionButton1.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(action1Tap, statusId, IconColor.AddressBar, themeInfo));
					}
					MainController.getInstance().getUiManager().getQuickmenuView().hideLabel();
					break;
				case 1: // 縦スワイプ
					actionId = leftTop ? action1VSwipeTop : action1VSwipeBottom;
					if (actionId == 0) {
						actionButton1.setImageBitmap(null);
					} else {
						ThemeInfo themeInfo = ThemeManager.getSelectThemeInfo();
						MainController.getInstance().getActionToolbarManager().isChangeStatus(11, actionId);
						int statusId = MainController.getInstance().getActionToolbarManager().getStatus(11, actionId);
						actionButton1.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(actionId, statusId, IconColor.AddressBar, themeInfo));
					}
					// A name label is shown only for positive ids and only when the setting is on;
					// for bar locations 0 and 2 it goes below the bar, for any other location
					// above. For example, location 2 with id 5 calls showLabelBottom.
					if (actionId > 0) {
						if (MainController.getInstance().getConfigrationStatus().isShowMenuNameActionToolbar) {
							if (addressbarLocation == 0 || addressbarLocation == 2) {
								MainController.getInstance().getUiManager().getQuickmenuView().showLabelBottom(ActionToolbarManager.getActionName(actionId));
							} else {
								MainController.getInstance().getUiManager().getQuickmenuView().showLabelTop(ActionToolbarManager.getActionName(actionId));
							}
						}
					}
					break;
				case 2: // 横スワイプ
					actionId = leftTop ? action1HSwipeLeft : action1HSwipeRight;
					if (actionId == 0) {
						actionButton1.setImageBitmap(null);
					} else {
						ThemeInfo themeInfo = ThemeManager.getSelectThemeInfo();
						MainController.getInstance().getActionToolbarManager().isChangeStatus(12, actionId);
						int statusId = MainController.getInstance().getActionToolbarManager().getStatus(12, actionId);
						actionButton1.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(actionId, statusId, IconColor.AddressBar, themeInfo));
					}
					// Same label rule as the vertical case, for the horizontal swipe action.
					if (actionId > 0) {
						if (MainController.getInstance().getConfigrationStatus().isShowMenuNameActionToolbar) {
							if (addressbarLocation == 0 || addressbarLocation == 2) {
								MainController.getInstance().getUiManager().getQuickmenuView().showLabelBottom(ActionToolbarManager.getActionName(actionId));
							} else {
								MainController.getInstance().getUiManager().getQuickmenuView().showLabelTop(ActionToolbarManager.getActionName(actionId));
							}
						}
					}
					break;
				}
			}

			@Override
			public void onEventEnd() {
				// Removes any label left by a swipe preview once the gesture ends.
				MainController.getInstance().getUiManager().getQuickmenuView().hideLabel();
			}
		});
		// Mirrors the panel 1 listener using the action2* ids, actionPanel2 and actionButton2.
		actionPanel2.setOnTouchListener(new TouchGestureListener(context) {
			@Override
			public void onSingleTap() {
				if (action2Tap != 0) {
					hide(new UIEventArgs(false, false, false));
					MainController.getInstance().executeActionId(action2Tap, actionPanel2);
				}
			}

			@Override
			public void onLongTap() {
				if (action2LongTap != 0) {
					hide(new UIEventArgs(false, false, false));
					MainController.getInstance().executeActionId(action2LongTap, actionPanel2);
				}
			}

			@Override
			public void onBackgroundStateChange(boolean isPressed) {
				isStartScroll = false;
				if (isPressed) {
					actionPanel2.setBackgroundColor(ThemeManager.getSelectThemeInfo().getAddressbarHighlight());
				} else {
					actionPanel2.setBackgroundColor(0x00000000);
				}
			}

			@Override
			public void onVerticalSwipe(boolean top) {
				int actionId = top ? action2VSwipeTop : action2VSwipeBottom;
				if (actionId != 0) {
					hide(new UIEventArgs(false, false, false));
					MainController.getInstance().executeActionId(actionId, actionPanel2);
				}
			}

			@Override
			public void onHorizontalSwipe(boolean left) {
				int actionId = left ? action2HSwipeLeft : action2HSwipeRight;
				if (actionId != 0) {
					hide(new UIEventArgs(false, false, false));
					MainController.getInstance().executeActionId(actionId, actionPanel2);
				}
			}
			
			@Override
			public void onStateChange(int status, boolean leftTop) {
				// Same preview logic as panel 1, drawing into actionButton2.
				isStartScroll = false;
				
				int actionId;
				switch (status) {
				case 0: // 押下
					if (action2Tap == 0) {
						actionButton2.setImageBitmap(null);
					} else {
						ThemeInfo themeInfo = ThemeManager.getSelectThemeInfo();
						MainController.getInstance().getActionToolbarManager().isChangeStatus(9, action2Tap);
						int statusId = MainController.getInstance().getActionToolbarManager().getStatus(9, action2Tap);
						actionButton2.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(action2Tap, statusId, IconColor.AddressBar, themeInfo));
					}
					MainController.getInstance().getUiManager().getQuickmenuView().hideLabel();
					break;
				case 1: // 縦スワイプ
					actionId = leftTop ? action2VSwipeTop : action2VSwipeBottom;
					if (actionId == 0) {
						actionButton2.setImageBitmap(null);
					} else {
						ThemeInfo themeInfo = ThemeManager.getSelectThemeInfo();
						MainController.getInstance().getActionToolbarManager().isChangeStatus(11, actionId);
						int statusId = MainController.getInstance().getActionToolbarManager().getStatus(11, actionId);
						actionButton2.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(actionId, statusId, IconColor.AddressBar, themeInfo));
					}
					if (actionId > 0) {
						if (MainController.getInstance().getConfigrationStatus().isShowMenuNameActionToolbar) {
							if (addressbarLocation == 0 || addressbarLocation == 2) {
								MainController.getInstance().getUiManager().getQuickmenuView().showLabelBottom(ActionToolbarManager.getActionName(actionId));
							} else {
								MainController.getInstance().getUiManager().getQuickmenuView().showLabelTop(ActionToolbarManager.getActionName(actionId));
							}
						}
					}
					break;
				case 2: // 横スワイプ
					actionId = leftTop ? action2HSwipeLeft : action2HSwipeRight;
					if (actionId == 0) {
						actionButton2.setImageBitmap(null);
					} else {
						ThemeInfo themeInfo = ThemeManager.getSelectThemeInfo();
						MainController.getInstance().getActionToolbarManager().isChangeStatus(12, actionId);
						int statusId = MainController.getInstance().getActionToolbarManager().getStatus(12, actionId);
						actionButton2.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(actionId, statusId, IconColor.AddressBar, themeInfo));
					}
					if (actionId > 0) {
						if (MainController.getInstance().getConfigrationStatus().isShowMenuNameActionToolbar) {
							if (addressbarLocation == 0 || addressbarLocation == 2) {
								MainController.getInstance().getUiManager().getQuickmenuView().showLabelBottom(ActionToolbarManager.getActionName(actionId));
							} else {
								MainController.getInstance().getUiManager().getQuickmenuView().showLabelTop(ActionToolbarManager.getActionName(actionId));
							}
						}
					}
					break;
				}
			}

			@Override
			public void onEventEnd() {
				MainController.getInstance().getUiManager().getQuickmenuView().hideLabel();
			}
		});
	}
	
	/**
	 * アドレスバーView
	 * @param context 展開コンテキスト
	 */
	public AddressbarView(Context context) {
		// Only stores the context; every child view field stays null until init() runs, so init()
		// has to be called before applySettings or any show, hide or notify method.
		super(context);
		this.context = context;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy() {
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() {
		// Inflated without attaching, then added to this view through UIUtil.
		rootView = (ViewGroup) App.inflate(context, R.layout.component_addressbar_layout, this, false);
		UIUtil.addView(this, rootView);
		urlTextPanel = (ViewGroup) rootView.findViewById(R.id.AddressbarSuggestLayoutTextPanel);
		urlText = (EditText) rootView.findViewById(R.id.AddressbarSuggestLayoutTextView);
		urlText.setEnabled(true);
		
		// Unless the adjp boolean resource is set, the field uses a URI text keyboard.
		if (!App.getBool(R.bool.adjp)) {
			urlText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		}
		
		tempUrlText = (TextView) rootView.findViewById(R.id.AddressbarSuggestLayoutTextViewTemp);
		actionPanel1 = rootView.findViewById(R.id.AddressbarSuggestLayoutActionPanel1);
		actionButton1 = (ImageView) rootView.findViewById(R.id.AddressbarSuggestLayoutImageView1);
		actionButtonSmall1 = (ImageView) rootView.findViewById(R.id.AddressbarSuggestLayoutImageViewLongTap1);
		actionPanel2 = rootView.findViewById(R.id.AddressbarSuggestLayoutActionPanel2);
		actionButton2 = (ImageView) rootView.findViewById(R.id.AddressbarSuggestLayoutImageView2);
		actionButtonSmall2 = (ImageView) rootView.findViewById(R.id.AddressbarSuggestLayoutImageViewLongTap2);
		searchEngineIcon = (ImageView) rootView.findViewById(R.id.AddressbarSuggestLayoutSearchEngineImageView);
		searchEngineIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The chooser opens only when the adapter exists and holds at least one engine.
				if (searchEngineAdapter != null && searchEngineAdapter.getCount() != 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setTitle(App.getStrings(R.string.dialog_searchengine_title));
					dialog.setCancelable(true);
					dialog.setAdapter(searchEngineAdapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Stores the chosen engine id under the same preference key that
							// getView and applySettings read for the highlight and the icon, then
							// lets SearchEngineManager apply the selection.
							App.setPreferenceLong("conf_general_search_provider_select", searchEngineAdapter.getItem(which).getId());
							SearchEngineManager.selectSearchEngine();
						}
					});
					// show() returns the dialog it opens, so outside-touch cancelling is set on
					// the live dialog.
					dialog.show().setCanceledOnTouchOutside(true);
				}
			}
		});
		deleteIcon = (ImageView) rootView.findViewById(R.id.AddressbarSuggestLayoutDeleteImageView);
		// Grey variant for the normal scheme; applySettings swaps it for a lighter one when
		// inverted.
		deleteIcon.setImageBitmap(ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_3_stop, 0xFF999999));
		deleteIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is emptied first, then focused, so the user can type the new address
				// straight away.
				urlText.setText("");
				focusUrlText();
			}
		});

		// Listeners are wired before the suggestion view exists; they only reach suggestView
		// inside callbacks that fire after init() has returned.
		setUIEvent();
		suggestView = new AddressbarSuggestView(context, this);
		suggestView.init();
		// Suggestions start hidden until the field gains focus.
		suggestView.hide();
		initSearchEngineAdapter();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void applySettings(ScreenState state, ThemeInfo themeInfo, boolean isChanged) {
		selectTheme = themeInfo;
		// The bar height comes from a dp preference (the default is a resource integer) converted
		// to pixels; it is stored in the static slide distance, which every instance shares.
		ANIMATION_TRANSLATION_Y = UIUtil.convertDpPx(App.getPreferenceInt("conf_general_addressbar_height", App.getInt(R.integer.ui_addressbar_height)));
		ViewGroup.LayoutParams lp = rootView.getLayoutParams();
		// The root height equals the slide distance, so a hidden bar is moved off by exactly its
		// own height.
		lp.height = ANIMATION_TRANSLATION_Y;
		rootView.setLayoutParams(lp);
		suggestView.theme = themeInfo;

		// 背景色指定
		if (backgroundColor != themeInfo.getAddressbarBackground()) {
			backgroundColor = themeInfo.getAddressbarBackground();
			setBackgroundColor(backgroundColor);
		}
		
		// アクション設定
		action1Tap = App.getPreferenceInt("conf_addressbar_action1_tap", 12);
		action1LongTap = App.getPreferenceInt("conf_addressbar_action1_longtap", 37);
		action1VSwipeTop = App.getPreferenceInt("conf_addressbar_action1_vswipe_top", 0);
		action1VSwipeBottom = App.getPreferenceInt("conf_addressbar_action1_vswipe_bottom", 0);
		action1HSwipeLeft = App.getPreferenceInt("conf_addressbar_action1_hswipe_left", 0);
		action1HSwipeRight = App.getPreferenceInt("conf_addressbar_action1_hswipe_right", 0);
		// A panel counts as empty when its six ids add up to zero; with the panel 1 defaults the
		// sum is 12 + 37 + 0 + 0 + 0 + 0 = 49, so it is not empty.
		boolean isAction1Empty = (action1Tap + action1LongTap + action1VSwipeTop + action1VSwipeBottom
				+ action1HSwipeLeft + action1HSwipeRight == 0);
		action2Tap = App.getPreferenceInt("conf_addressbar_action2_tap", 3);
		action2LongTap = App.getPreferenceInt("conf_addressbar_action2_longtap", 72);
		action2VSwipeTop = App.getPreferenceInt("conf_addressbar_action2_vswipe_top", 0);
		action2VSwipeBottom = App.getPreferenceInt("conf_addressbar_action2_vswipe_bottom", 0);
		action2HSwipeLeft = App.getPreferenceInt("conf_addressbar_action2_hswipe_left", 0);
		action2HSwipeRight = App.getPreferenceInt("conf_addressbar_action2_hswipe_right", 0);
		boolean isAction2Empty = (action2Tap + action2LongTap + action2VSwipeTop + action2VSwipeBottom
				+ action2HSwipeLeft + action2HSwipeRight == 0);		
		
		// アドレスバーの表示位置設定
		addressbarLocation = App.getPreferenceInt("conf_general_addressbar_location", 1);
		// Only a bar that is not VISIBLE is moved off screen: upward by its height for locations 0
		// and 2, downward for any other value. For example, location 1 gives
		// +ANIMATION_TRANSLATION_Y.
		if (getVisibility() != View.VISIBLE) {
			if (addressbarLocation == 0 || addressbarLocation == 2) {
				// 上部なのでマイナスのマージンを設定
				setTranslationY(-ANIMATION_TRANSLATION_Y);
			} else {
				// 下部なのでプラスのマージンを設定
				setTranslationY(ANIMATION_TRANSLATION_Y);
			}
		}
		
		// アクションステータスリセット
		MainController.getInstance().getActionToolbarManager().resetStatus(9);
		MainController.getInstance().getActionToolbarManager().resetStatus(10);
		MainController.getInstance().getActionToolbarManager().resetStatus(11);
		MainController.getInstance().getActionToolbarManager().resetStatus(12);
		
		// 検索エンジンのアイコンをリフレッシュ
		if (searchEngineAdapter != null) {
			searchEngineAdapter.notifyDataSetChanged();
		}
		// Draws the icon of the stored engine id, defaulting to 0 when nothing is stored.
		searchEngineIcon.setImageBitmap(SearchEngineManager.getIcon(App.getPreferenceLong("conf_general_search_provider_select", 0)));

		// アクション表示
		if (isAction1Empty || !App.getPreferenceBoolean("conf_addressbar_action1_visible", true)) {
			actionPanel1.setVisibility(View.GONE);
		} else {
			actionPanel1.setVisibility(View.VISIBLE);
		}
		if (isAction2Empty || !App.getPreferenceBoolean("conf_addressbar_action2_visible", true)) {
			actionPanel2.setVisibility(View.GONE);
		} else {
			actionPanel2.setVisibility(View.VISIBLE);
		}

		// ロングプレスアイコン表示
		if (MainController.getInstance().getConfigrationStatus().isActionToolbarShowLongPressIcon) {
			actionButtonSmall1.setVisibility(View.VISIBLE);
			actionButtonSmall2.setVisibility(View.VISIBLE);
		} else {
			actionButtonSmall1.setVisibility(View.GONE);
			actionButtonSmall2.setVisibility(View.GONE);
		}

		// Has to come after the panel visibility is set, because icons are refreshed only for
		// panels that are VISIBLE.
		notifyChangedBrowserState();

		// テキストサイズ設定
		urlText.setTextSize(App.getPreferenceInt("conf_ui_addressbar_textsize", 13));
		// Colors change only when the inversion differs from the last call; isInverted starts
		// false, so a first non-inverted call keeps the grey icon that init set.
		if (isInverted != state.isInverted) {
			isInverted = state.isInverted;
			if (isInverted) {
				deleteIcon.setImageBitmap(ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_3_stop, 0xFFCCCCCC));
				urlTextPanel.setBackgroundDrawable(App.getContext().getResources().getDrawable(R.drawable.shape_addressbar_background_dark));
				urlText.setTextColor(0xFFEEEEEE);
			} else {
				deleteIcon.setImageBitmap(ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_3_stop, 0xFF999999));
				urlTextPanel.setBackgroundDrawable(App.getContext().getResources().getDrawable(R.drawable.shape_addressbar_background));
				urlText.setTextColor(0xFF111111);
			}
			suggestView.notifyChangeInverted(isInverted);
		}
		
		// Turns the suggestion list on or off from its preference.
		suggestView.isUse = App.getPreferenceBoolean("conf_ui_addressbar_suggest_use", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDeployed() {
		return deployed;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyDeployed() {
		// Besides the flag, the view switches to full width and content height; this relies on
		// layout params already having been assigned by its parent.
		deployed = true;
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		setLayoutParams(lp);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyUndeployed() {
		// Only the flag is cleared; the layout params set on deploy stay as they are.
		deployed = false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyChangedScreenState(ScreenState state) {
		// A sub view ignores screen state changes completely.
		if (isSubView) {
			return;
		}

		// The previous value lets the branches below detect the temporary hide turning on or off.
		boolean isBeforeTempHide = isTempHide;
		// A temporary hide applies only to a fixed bar in fullscreen, and only when the fullscreen
		// hide preference is on.
		if (isFloatView) {
			isTempHide = false;
		} else if (state.isFullscreen && (App.getPreferenceBoolean("conf_ui_fullscreen_addressbar_hide", false))) {
			isTempHide = true;
		} else {
			isTempHide = false;
		}

		if (!isFloatView) {
			// While the user is editing, screen changes leave the bar as it is.
			if (!isFocus) {
				// キーボード表示中
				if (state.isShowKeyboard && MainController.getInstance().getConfigrationStatus().isHideBarOnKeyboardShowing) {
					isVisible = false;
					if (getVisibility() != View.GONE) {
						setVisible(View.GONE);
					}
					
				// 一時表示
				} else if (isTempHide) {
					// Hides when the bar was visible or when the temporary hide has just turned
					// on.
					if (isVisible || !isBeforeTempHide) {
						hide(new UIEventArgs(false, false, false));
					}
					
				// 表示のみ
				} else {
					isStartScroll = false;
					// Shows when the bar is not visible or when the temporary hide has just turned
					// off; for example, leaving fullscreen gives isBeforeTempHide true and
					// isTempHide false, so show() runs even if isVisible was already true.
					if (!isVisible || isBeforeTempHide) {
						show(new UIEventArgs(false, false, false));
					}
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyChangedBrowserState() {
		// アイコンカラー変更チェック
		boolean isChangeIconColor = false;
		// A theme icon color change forces every icon to redraw even when its status is unchanged.
		if (iconColor != selectTheme.getAddressbarIcon()) {
			isChangeIconColor = true;
		}
		iconColor = selectTheme.getAddressbarIcon();
		
		if (actionPanel1.getVisibility() == View.VISIBLE) {
			if (action1Tap == 0) {
				actionButton1.setImageBitmap(null);
			} else {
				// The icon is redrawn only when the action's last status differs from the one
				// cached here; the cache starts at -1, so the first call redraws unless
				// getLastStatus returns -1.
				int statusId = MainController.getInstance().getActionToolbarManager().getLastStatus(action1Tap);
				if (statusId != statusTap1 || isChangeIconColor) {
					statusTap1 = statusId;
					// Any pending load for this button is cancelled first, so an older load cannot
					// overwrite the new icon.
					AsyncImageViewLoader.cancelTask(actionButton1);
					// A cached bitmap is set at once; on a cache miss the icon is built through
					// AsyncImageViewLoader with a task that calls getIcon.
					Bitmap bm = MainController.getInstance().getActionToolbarManager().getIconCache(action1Tap, statusTap1, IconColor.AddressBar, selectTheme);
					if (bm == null) {
						AsyncImageViewLoader.loadImage(App.getHandler(), actionButton1, new IImageLoadTask() {
							// Cancel flag that the loader sets through cancel() and reads through
							// isCancel().
							private boolean cancel = false;
							@Override
							public void cancel() {
								cancel = true;
							}

							@Override
							public boolean isCancel() {
								return cancel;
							}
							
							@Override
							public Bitmap loadImage() {
								// The action, status and theme fields are read when the task runs,
								// not when it is created.
								return MainController.getInstance().getActionToolbarManager().getIcon(action1Tap, statusTap1, IconColor.AddressBar, selectTheme);
							}
						});
					} else {
						actionButton1.setImageBitmap(bm);
					}
				}
			}
			// The long-tap icon follows the same redraw rule, using statusLongTap1 as its cache.
			if (action1LongTap == 0) {
				actionButtonSmall1.setImageBitmap(null);
			} else {
				int statusId = MainController.getInstance().getActionToolbarManager().getLastStatus(action1LongTap);
				if (statusId != statusLongTap1 || isChangeIconColor) {
					statusLongTap1 = statusId;
					AsyncImageViewLoader.cancelTask(actionButtonSmall1);
					Bitmap bm = MainController.getInstance().getActionToolbarManager().getIconCache(action1LongTap, statusLongTap1, IconColor.AddressBar, selectTheme);
					if (bm == null) {
						AsyncImageViewLoader.loadImage(App.getHandler(), actionButtonSmall1, new IImageLoadTask() {
							private boolean cancel = false;
							@Override
							public void cancel() {
								cancel = true;
							}

							@Override
							public boolean isCancel() {
								return cancel;
							}
							
							@Override
							public Bitmap loadImage() {
								return MainController.getInstance().getActionToolbarManager().getIcon(action1LongTap, statusLongTap1, IconColor.AddressBar, selectTheme);
							}
						});
					} else {
						actionButtonSmall1.setImageBitmap(bm);
					}
				}
			}
		}
		
		// Panel 2 repeats the same tap and long-tap icon refresh with its own status caches.
		if (actionPanel2.getVisibility() == View.VISIBLE) {
			if (action2Tap == 0) {
				actionButton2.setImageBitmap(null);
			} else {
				int statusId = MainController.getInstance().getActionToolbarManager().getLastStatus(action2Tap);
				if (statusTap2 != statusId || isChangeIconColor) {
					statusTap2 = statusId;
					AsyncImageViewLoader.cancelTask(actionButton2);
					Bitmap bm = MainController.getInstance().getActionToolbarManager().getIconCache(action2Tap, statusTap2, IconColor.AddressBar, selectTheme);
					if (bm == null) {
						AsyncImageViewLoader.loadImage(App.getHandler(), actionButton2, new IImageLoadTask() {
							private boolean cancel = false;
							@Override
							public void cancel() {
								cancel = true;
							}

							@Override
							public boolean isCancel() {
								return cancel;
							}
							
							@Override
							public Bitmap loadImage() {
								return MainController.getInstance().getActionToolbarManager().getIcon(action2Tap, statusTap2, IconColor.AddressBar, selectTheme);
							}
						});
					} else {
						actionButton2.setImageBitmap(bm);
					}
				}
			}
			if (action2LongTap == 0) {
				actionButtonSmall2.setImageBitmap(null);
			} else {
				int statusId = MainController.getInstance().getActionToolbarManager().getLastStatus(action2LongTap);
				if (statusLongTap2 != statusId || isChangeIconColor) {
					statusLongTap2 = statusId;
					AsyncImageViewLoader.cancelTask(actionButtonSmall2);
					Bitmap bm = MainController.getInstance().getActionToolbarManager().getIconCache(action2LongTap, statusLongTap2, IconColor.AddressBar, selectTheme);
					if (bm == null) {
						AsyncImageViewLoader.loadImage(App.getHandler(), actionButtonSmall2, new IImageLoadTask() {
							private boolean cancel = false;
							@Override
							public void cancel() {
								cancel = true;
							}

							@Override
							public boolean isCancel() {
								return cancel;
							}
							
							@Override
							public Bitmap loadImage() {
								return MainController.getInstance().getActionToolbarManager().getIcon(action2LongTap, statusLongTap2, IconColor.AddressBar, selectTheme);
							}
						});
					} else {
						actionButtonSmall2.setImageBitmap(bm);
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyChangeAddress(String address) {
		// Nothing changes while URL updates are turned off; a speed dial address empties the
		// field.
		if (isUpdateUrlText) {
			if (!SpecialViewManager.isSpeeddialView(address)) {
				setAddressText(address);
			} else {
				setAddressText("");
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyChangeSearchEngine() {
		if (searchEngineIcon != null) {
			// Posted, so the icon changes on the app handler rather than inside the caller's
			// current work.
			App.getHandler().post(new Runnable() {  
				@Override
				public void run() {
					searchEngineIcon.setImageBitmap(SearchEngineManager.getIcon(App.getPreferenceLong("conf_general_search_provider_select", 0)));
				}
			});
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean notifyBackKey() {
		// Back key priority: a visible, unpinned float bar hides; otherwise an edit in a fixed or
		// pinned bar is cancelled; otherwise false passes the key on. True means the key was
		// consumed.
		if (isFloatView && isVisible && !isForceVisible) {
			hide(new UIEventArgs(false, false, false));
		} else if (urlText.isFocused() && (!isFloatView || isForceVisible)) {
			suggestView.hide();
			unFocusUrlText();
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * 表示更新適用
	 */
	public void applyVisibility(boolean isSpeeddial) {
		// In float mode on speed dial (with the preference on) the bar is pinned: shown at
		// translation 0 with isForceVisible set, which makes hide() a no-op, and the speed dial
		// view is padded by the bar height on the bar's side.
		if (isFloatView) {
			if (App.getPreferenceBoolean("conf_ui_show_addressbar_on_speeddial", true) && isSpeeddial) { // スピードダイヤル表示中
				// Any slide still running is stopped before the bar jumps to its final place.
				if (animator != null) {
					if (animator.isRunning()) {
						animator.cancel();
					}
					animator = null;
				}
				isVisible = true;
				isForceVisible = true;
				setTranslationY(0);
				setVisibility(View.VISIBLE);
				if (addressbarLocation == 0 || addressbarLocation == 2) {
					// For example, location 0 gives top padding of ANIMATION_TRANSLATION_Y, so the
					// speed dial content starts below the bar.
					MainController.getInstance().getUiManager().getSpeedDialView().setPadding(0, ANIMATION_TRANSLATION_Y, 0, 0);
				} else {
					MainController.getInstance().getUiManager().getSpeedDialView().setPadding(0, 0, 0, ANIMATION_TRANSLATION_Y);
				}
				if (!isFocus) {
					tempUrlText.setVisibility(View.VISIBLE);
					// The overlay asks for focus only while the configuration reports no keyboard
					// showing.
					if (!MainController.getInstance().getConfigrationStatus().isShowKeyboard) {
						tempUrlText.requestFocus();
					}
				}
			} else if (isForceVisible) {
				if (animator != null) {
					if (animator.isRunning()) {
						animator.cancel();
					}
					animator = null;
				}
				MainController.getInstance().getUiManager().getSpeedDialView().setPadding(0, 0, 0, 0);
				isForceVisible = false;
				isVisible = false;
				if (addressbarLocation == 0 || addressbarLocation == 2) {
					setTranslationY(-ANIMATION_TRANSLATION_Y);
				} else {
					setTranslationY(ANIMATION_TRANSLATION_Y);
				}
				setVisibility(View.GONE);
			}
		} else {
			// A fixed bar never pads the speed dial view.
			MainController.getInstance().getUiManager().getSpeedDialView().setPadding(0, 0, 0, 0);
			if (!isFocus) {
				tempUrlText.setVisibility(View.VISIBLE);
				if (!MainController.getInstance().getConfigrationStatus().isShowKeyboard) {
					tempUrlText.requestFocus();
				}
			}
		}
	}
	
	/**
	 * URL表示
	 * @param args UIパラメータ
	 */
	public void show(final UIEventArgs args) {
		// A pinned bar is already in place, so it only re-enables the field and focuses it when
		// asked.
		if (isForceVisible) {
			urlText.setEnabled(true);
			tempUrlText.setVisibility(View.VISIBLE);
			if (!MainController.getInstance().getConfigrationStatus().isShowKeyboard) {
				tempUrlText.requestFocus();
			}
			if (args.isFocusAddressbar) {
				focusUrlText();
			}
		} else if (isFloatView) {
			urlText.setEnabled(true);
			tempUrlText.setVisibility(View.VISIBLE);
			if (!MainController.getInstance().getConfigrationStatus().isShowKeyboard) {
				tempUrlText.requestFocus();
			}
			// Only a hidden float bar animates in; isVisible is set before the animation so a
			// hide() during it sees the new state and cancels.
			if (!isVisible) { // 非表示中の場合
				isVisible = true;
				if (animator != null) {
					if (animator.isRunning()) {
						animator.cancel();
					}
					animator = null;
				}
				setVisible(View.VISIBLE);
				// Link-menu events skip telling the controller that the bar is shown.
				if (!args.isLinkMenu) {
					MainController.getInstance().notifyShowAddressbar(args);
				}
				
				if (MainController.getInstance().getConfigrationStatus().isEnableUIAnimation) {
					if (addressbarLocation == 0 || addressbarLocation == 2) {
						// The slide ends at ±MARGIN, which is 0 for both placements, so the bar
						// settles at its laid-out place.
						animator = ObjectAnimator.ofFloat(this, "translationY", new float[]{-MARGIN});
					} else {
						animator = ObjectAnimator.ofFloat(this, "translationY", new float[]{MARGIN});
					}
					animator.setDuration(UIUtil.UI_PARTS_ANIMATE_DULATION);
					animator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							// 処理なし
						}
						@Override
						public void onAnimationRepeat(Animator animation) {
							// 処理なし
						}
						@Override
						public void onAnimationEnd(Animator animation) {
							// The end listener checks isVisible again, because a hide() during the
							// slide flips it and that hide must win.
							if (isVisible) { // アニメーション完了時に非表示状態で無い場合
								setVisible(View.VISIBLE);
								if (args.isFocusAddressbar) {
									focusUrlText();
								} else {
									enableUrlText();
									tempUrlText.setVisibility(View.VISIBLE);
									if (!MainController.getInstance().getConfigrationStatus().isShowKeyboard) {
										tempUrlText.requestFocus();
									}
								}
							}
						}
						@Override
						public void onAnimationCancel(Animator animation) {
							// 処理なし
						}
					});
					animator.start();
				} else {
					setTranslationY(0);
					setVisible(View.VISIBLE);
					// Without animation the bar is placed at 0 at once and focused when asked.
					if (args.isFocusAddressbar && isVisible) {
						focusUrlText();
					}
				}
			}
		} else { // 通常表示時
			// A fixed bar is only made visible and editable; its translation and isVisible are
			// left alone.
			enableUrlText();
			setVisible(View.VISIBLE);
			if (args.isFocusAddressbar) {
				focusUrlText();
			}
		}
	}
	
	/**
	 * Urlに入力項目反映
	 * @param text 入力項目
	 */
	public void suggestApplyText(String text) {
		// The caret goes to the end of the applied text; text must not be null, since its length
		// is read.
		urlText.setText(text);
		urlText.setSelection(text.length());
	}
	
	/**
	 * URL非表示
	 * @param args UIパラメータ
	 */
	public void hide(final UIEventArgs args) {
		// A pinned bar ignores every hide request.
		if (isForceVisible) {
			return;
		}
		isStartScroll = false;
		// Editing ends in both modes before anything else, which also hides suggestions and the
		// IME.
		unFocusUrlText();
		if (isFloatView) {
			if (isVisible) { // 表示状態であった場合
				isVisible = false;
				if (animator != null) {
					if (animator.isRunning()) {
						animator.cancel();
					}
					animator = null;
				}
				if (!args.isLinkMenu) {
					MainController.getInstance().notifyHideAddressBar(args);
				}
				// Opening the tab list skips the animation and takes the immediate path below.
				if (MainController.getInstance().getConfigrationStatus().isEnableUIAnimation && !args.isFocusTabList) {
					if (addressbarLocation == 0 || addressbarLocation == 2) {
						animator = ObjectAnimator.ofFloat(this, "translationY", new float[]{-ANIMATION_TRANSLATION_Y});
					} else {
						animator = ObjectAnimator.ofFloat(this, "translationY", new float[]{ANIMATION_TRANSLATION_Y});
					}
					animator.setDuration(UIUtil.UI_PARTS_ANIMATE_DULATION);
					animator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							// 処理なし
						}
						@Override
						public void onAnimationRepeat(Animator animation) {
							// 処理なし
						}
						@Override
						public void onAnimationEnd(Animator animation) {
							// The text is reset and the bar set GONE only if it is still meant to
							// be hidden when the slide ends.
							if (!isVisible) { // アニメーション完了時に表示状態で無い場合
								TabClient tab = MainController.getInstance().getTabManager().getNowTab();
								if (tab != null && tab.getWebView() != null && isUpdateUrlText
										&& !SpecialViewManager.isSpeeddialView(tab)) {
									urlText.setText(getSafeUrl(tab.getWebView().getPageUrl()));
								} else {
									urlText.setText("");
								}
								if (getVisibility() == View.VISIBLE) {
									setVisible(View.GONE);
								}
							}
						}
						@Override
						public void onAnimationCancel(Animator animation) {
							// 処理なし
						}
					});
					animator.start();
				} else {
					// Without animation the bar moves straight off screen by its height, the text
					// is reset, and it goes GONE.
					if (addressbarLocation == 0 || addressbarLocation == 2) {
						setTranslationY(-ANIMATION_TRANSLATION_Y);
					} else {
						setTranslationY(ANIMATION_TRANSLATION_Y);
					}
					setNowUrlText();
					setVisible(View.GONE);
				}
			}
		} else { // 非フローティング表示時
			// A fixed bar always gets its text reset, but goes GONE only under the fullscreen
			// temporary hide.
			setNowUrlText();
			if (isTempHide) {
				setVisible(View.GONE);
			}
		}
	}
	
	/**
	 * URLにフォーカス
	 */
	public void focusUrlText() {
		// Order matters: the field has to be focusable before requestFocus can move focus into it,
		// and the IME is opened only after focus arrives.
		tempUrlText.setVisibility(View.INVISIBLE);
		enableUrlText();
		urlText.requestFocus();
		UIUtil.showIME(urlText);
	}
	
	/**
	 * URLフォーカス解除
	 */
	public void unFocusUrlText() {
		// Any exception is swallowed, and the steps after the one that threw are then skipped.
		try {
			// Clearing focus fires the focus listener, which posts the focus-loss handling.
			urlText.clearFocus();
			disableUrlText();
			suggestView.hide();
			UIUtil.hideIME(urlText);
			tempUrlText.setVisibility(View.VISIBLE);
			if (!MainController.getInstance().getConfigrationStatus().isShowKeyboard) {
				tempUrlText.requestFocus();
			}
			// Focus then goes back to the current tab.
			MainController.getInstance().focusCurrentTab();
		} catch (Exception e) {
			// 処理なし
		}
	}
	
	/**
	 * サジェストView取得
	 */
	public AddressbarSuggestView getSuggestView() {
		return suggestView;
	}
	
	/**
	 * 表示設定
	 */
	public void setVisible(int visibility) {
		// On becoming VISIBLE while not editing, the overlay is restored over the field.
		setVisibility(visibility);
		if (visibility == View.VISIBLE && !isFocus) {
			tempUrlText.setVisibility(View.VISIBLE);
			if (!MainController.getInstance().getConfigrationStatus().isShowKeyboard) {
				tempUrlText.requestFocus();
			}
		}
	}
	
	/**
	 * アドレスバー検索エンジンアダプタ
	 */
	class SearchEngineAdapter extends ArrayAdapter<SearchEngineInfo> {
		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 * @param objects 検索エンジンデータ
		 */
	    public SearchEngineAdapter(Context context, List<SearchEngineInfo> objects) {
	        // The item layout goes to the base adapter, but getView inflates and fills the rows
	        // itself.
	        super(context, R.layout.component_addressbar_layout_searchengine_item, objects);
	    }
	 
	    /**
		 * {@inheritDoc}
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A recycled row is reused; only when there is none is a new one inflated.
	        if (convertView == null) {
	            convertView = (View) App.inflate(context, R.layout.component_addressbar_layout_searchengine_item, parent, false);
	        }
	        
	        SearchEngineInfo info = getItem(position);
	        // The row of the engine whose id matches the stored selection gets a solid highlight
	        // color.
	        boolean isSelectSearchEngine = (info.getId() == App.getPreferenceLong("conf_general_search_provider_select", 0));
	        if (isSelectSearchEngine) {
	        	convertView.setBackgroundColor(0xFF0099CC);
	        } else {
	        	// Clearing the background stops a recycled row from keeping an earlier highlight.
	        	convertView.setBackgroundDrawable(null);
	        }
	        ImageView icon = (ImageView) convertView.findViewById(R.id.AddressbarLayoutSearchEngineItemEngineImageView);
	        icon.setImageBitmap(SearchEngineManager.getIcon(info.getId()));
	        TextView tv = (TextView) convertView.findViewById(R.id.AddressbarLayoutSearchEngineItemEngineTextView);
	        tv.setText(info.getName());
	        
	        return convertView;
	    }

	}
}
