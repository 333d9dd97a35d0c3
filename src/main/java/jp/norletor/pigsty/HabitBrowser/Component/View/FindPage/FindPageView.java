/*
 * Provides the find-in-page bar: a keyword field, labels for the match index and hit count, and
 * up/down buttons that search a HabitWebView. show() attaches a web view, detaching any earlier
 * one, and on API 16+ registers a find listener that fills the labels. hide() clears the matches,
 * detaches the web view and resets the UI. Typing starts an incremental search posted to the app
 * handler, using findAllAsync on API 16+ or the synchronous findAll below it, where the index is
 * counted locally.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.FindPage;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.PropertyUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

@SuppressWarnings({"static-access", "deprecation"})
public class FindPageView extends FrameLayout {

	private ViewGroup rootView = null;
	private HabitWebView webView = null;

	private EditText keywordEditText = null;
	private TextView matchIndexTextView = null;
	private TextView matchHitTextView = null;
	private TextView matchHitSepTextView = null;

	// Reflective handle to WebView.setFindIsUp, looked up only below API 16; it stays null if that
	// lookup fails.
	private Method findIsUpMethod = null;

	// Used only below API 16: the 1-based current match and the total from findAll, with both 0
	// when there are no hits.
	private int searchIndex = 0;
	private int searchHit = 0;
	// Last keyword handled; on API 16+ an unchanged keyword skips a new findAllAsync, and hide()
	// resets it to empty.
	private String beforeKeyword = "";

	private boolean enableSearch = false;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public FindPageView(Context context) {
		super(context);

		init();
	}

	/**
	 * UI構築
	 *
	 */
	private void buildUI() {
		// 親ビュー追加
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);

		// ビュー設定
		rootView = (ViewGroup) App.inflate(getContext(), R.layout.component_findpage_layout, this, false);
		// Inflated against this view with attachToRoot false, so its layout params come from this
		// FrameLayout, then added explicitly.
		this.addView(rootView);

		// キーワード入力欄
		keywordEditText = (EditText) rootView.findViewById(R.id.FindPageLayoutKeywordEditText);

		// マッチインデックス表示欄
		matchIndexTextView = (TextView) rootView.findViewById(R.id.FindPageLayoutHitIndexTextView);

		// マッチヒット表示欄
		matchHitTextView = (TextView) rootView.findViewById(R.id.FindPageLayoutHitCountTextView);

		// マッチヒットセパレータ表示欄
		matchHitSepTextView = (TextView) rootView.findViewById(R.id.FindPageLayoutHitSep);

		// アップボタン
		ImageView upImageView = (ImageView) rootView.findViewById(R.id.FindPageLayoutUpImageView);
		upImageView.setImageBitmap(ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_38, ThemeManager.getSelectThemeInfo().getThemeIcon()));

		// ダウンボタン
		ImageView downImageView = (ImageView) rootView.findViewById(R.id.FindPageLayoutDownImageView);
		downImageView.setImageBitmap(ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_39, ThemeManager.getSelectThemeInfo().getThemeIcon()));

		// 非表示にしておく。
		this.setVisibility(View.GONE);

		// API15以下対応（WebView.setFindIsUp()）
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// A failed lookup is swallowed, leaving findIsUpMethod null.
			try {
				findIsUpMethod = PropertyUtil.getMethod(WebView.class, "setFindIsUp", boolean.class);
				findIsUpMethod.setAccessible(true);
			} catch (Exception e) {}
		}
	}

	/**
	 * 初期化処理
	 *
	 */
	private void init() {
		// 画面を構築する。
		buildUI();

		// UIにイベント登録
		setUIEvent();
	}

	/**
	 * UIイベント登録処理
	 *
	 */
	private void setUIEvent() {
		// インクリメンタルサーチ用イベント
		keywordEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The posted task reads the field again when it runs, so it searches the latest
				// contents rather than s.
				App.getHandler().post(new Runnable() {
					@Override
					public void run() {
						try {
							String keyword = keywordEditText.getText().toString();

							// A blank keyword clears the highlights and zeroes both labels;
							// beforeKeyword also becomes blank, so retyping the earlier keyword
							// searches again.
							if (Is.isBlank(keyword)) {
								enableSearch = false;
								webView.clearMatches();
								matchHitTextView.setText("0");
								matchIndexTextView.setText("0");
							} else {
								enableSearch = true;
								// API16以降
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									// Results arrive later through the listener set in show(),
									// which updates the labels.
									if (!beforeKeyword.equals(keyword)) {
										webView.findAllAsync(keyword);
									}
								// API15以前
								} else {
									// findAll returns the hit count directly; with 5 hits the
									// labels show index 1 of 5, and with none they show 0 of 0.
									searchHit = webView.findAll(keyword);
									matchHitTextView.setText(String.valueOf(searchHit));
									if (searchHit > 0) {
										searchIndex = 1;
									} else {
										searchIndex = 0;
									}
									matchIndexTextView.setText(String.valueOf(searchIndex));
									try {
										findIsUpMethod.invoke(webView, true);
									} catch (Exception e) {}
								}
							}
							beforeKeyword = keyword;
						} catch (Exception e) {}
					}
				});
			}
		});

		// キーイベント
		keywordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isDone = false;
				// Only ACTION_DOWN is counted for key events, so the matching key-up is ignored.
				if (event != null) {
					// ACTION_DOWN以外は無視する。
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// ENTER系キー押下時のみ完了する。
						if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == 2 || event.getKeyCode() == 3) {
							isDone = true;
						}
					}
				} else {
					// With no key event, the DONE, SEARCH or GO IME actions finish input.
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) {
						isDone = true;
					}
				}
				if (isDone) {
					UIUtil.hideIME(keywordEditText);
				}
				// Returns true only when input finished, so other actions keep their default
				// handling.
				return isDone;
			}
		});

		// アップボタン
		ImageView upImageView = (ImageView) rootView.findViewById(R.id.FindPageLayoutUpImageView);
		upImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// アップ
				try {
					// findNext(false) moves to the previous match.
					webView.findNext(false);
				} catch (Exception e) {}

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					// Below API 16 the index wraps: with 3 hits, going up from 1 gives 0, which
					// becomes 3.
					if (searchHit > 0) {
						searchIndex--;
						if (searchIndex <= 0) {
							searchIndex = searchHit;
						}
						matchIndexTextView.setText(String.valueOf(searchIndex));
					}
				}
			}
		});

		// ダウンボタン
		ImageView downImageView = (ImageView) rootView.findViewById(R.id.FindPageLayoutDownImageView);
		downImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ダウン
				try {
					webView.findNext(true);
				} catch (Exception e) {}

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					// Going down with 3 hits turns 3 into 4, which wraps to 1.
					if (searchHit > 0) {
						searchIndex++;
						if (searchIndex > searchHit) {
							searchIndex = 1;
						}
						matchIndexTextView.setText(String.valueOf(searchIndex));
					}
				}
			}
		});
	}

	/**
	 * ページ内検索ビューを非表示にする。
	 */
	public void hide() {
		// Acts only while visible, so repeated calls do nothing.
		if (this.getVisibility() == View.VISIBLE) {
			if (webView != null) {
				try {
					webView.clearMatches();
				} catch (Exception e) {}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					try {
						// Removing the listener keeps results from the detached web view from
						// changing the labels.
						webView.setFindListener(null);
					} catch (Exception e) {}
				}
			}
			webView = null;
			this.setVisibility(View.GONE);

			// Clearing the text fires the watcher, which posts a blank-keyword pass.
			keywordEditText.setText("");
			beforeKeyword = "";
			matchIndexTextView.setText("0");
			matchHitTextView.setText("0");
		}
	}

	/**
	 * ページ内検索ビューを表示する。
	 *
	 * @param webView WebView
	 */
	public void show(HabitWebView webView) {
		// When switching web views, the previous one loses its highlights and its listener before
		// the new one is attached.
		if (this.webView != null) {
			// 以前のHabitWebViewをクリアする
			try {
				this.webView.clearMatches();
			} catch (Exception e) {}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				try {
					this.webView.setFindListener(null);
				} catch (Exception e) {}
			}
		}
		this.webView = webView;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			FindListenerSetter.setFindListener(this.webView, new FindListenerSetter.FindLietener() {
				@Override
				public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
					// 0未満にはならない。
					if (numberOfMatches < 0) {
						numberOfMatches = 0;
					}
					// インデックス設定
					int i = 0;
					if (numberOfMatches > 0) {
						i = activeMatchOrdinal + 1;
					}
					matchIndexTextView.setText(String.valueOf(i));

					// カウント設定
					matchHitTextView.setText(String.valueOf(numberOfMatches));
				}
			});
		}

		this.setVisibility(View.VISIBLE);

		// Focuses the field and shows the keyboard so typing can start at once.
		keywordEditText.requestFocus();
		UIUtil.showIME(keywordEditText);
	}

}
