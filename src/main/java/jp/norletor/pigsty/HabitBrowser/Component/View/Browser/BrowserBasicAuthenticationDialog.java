/*
 * Shows a dialog with ID and password fields for BASIC authentication and reports the result
 * through a listener. The constructor stores the listener and builds the view in init(). The OK
 * button and Enter in the password field lead to doComplete(), which reads both fields, dismisses
 * the dialog and calls onComplete. The Cancel button and a dialog cancel, such as the back key,
 * lead to doCancel(), which dismisses and calls onCancel.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.Browser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * BASIC認証ダイアログ
 *
 */
public class BrowserBasicAuthenticationDialog extends AlertDialog {

	/**
	 * BrowserBasicAuthenticationDialogリスナ
	 *
	 */
	public interface OnBrowserBasicAuthenticationDialogListener {
		/**
		 * Receives the raw text of both fields, which may be empty strings, since no trimming or
		 * validation is done.
		 */
		public void onComplete(String id, String password);
		public void onCancel();
	}

	/**
	 * May be null; each callback site checks it, so the dialog then only closes.
	 */
	OnBrowserBasicAuthenticationDialogListener listener = null;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param listener リスナ
	 */
	public BrowserBasicAuthenticationDialog(Context context, OnBrowserBasicAuthenticationDialogListener listener) {
		super(context);
		this.listener = listener;

		init();
	}

	/**
	 * キャンセル時の処理
	 *
	 */
	private void doCancel() {
		dismiss();
		if (listener != null) {
			listener.onCancel();
		}
	}

	/**
	 * 完了時の処理
	 *
	 */
	private void doComplete() {
		// Both fields are read before dismiss(), so the listener gets the values after the dialog
		// has already closed.
		if (listener != null) {
			// IDの取得
			EditText idText = (EditText) findViewById(R.id.ComponentDialogBasicAuthenticationIdEditText);
			String id = idText.getText().toString();

			// パスワードの取得
			EditText passText = (EditText) findViewById(R.id.ComponentDialogBasicAuthenticationPasswordEditText);
			String pass = passText.getText().toString();

			// ダイアログを閉じる
			dismiss();

			// 完了リスナ
			listener.onComplete(id, pass);
		} else {
			// ダイアログを閉じる
			dismiss();
		}
	}

	/**
	 * 初期化処理
	 *
	 */
	private void init() {
		// ダイアログの作成
		View rootView = (View) App.inflate(getContext(), R.layout.component_dialog_basic_authentication, null, false);
		setView(rootView);

		// ダイアログの設定
		setTitle(App.getStrings(R.string.basic_auth_title));
		setCancelable(true);
		// Because the dialog is cancelable, a back-key cancel also reports onCancel rather than
		// closing without a callback.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				doCancel();
			}
		});
		setButton(DialogInterface.BUTTON_POSITIVE, App.getStrings(R.string.dialog_ok), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doComplete();
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, App.getStrings(R.string.dialog_cancel), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doCancel();
			}
		});

		// パスワード入力欄（完了時の処理を登録）
		EditText passText = (EditText) rootView.findViewById(R.id.ComponentDialogBasicAuthenticationPasswordEditText);
		// Enter in the password field submits like OK, but only when a key event is present; an
		// IME action with a null event does nothing here.
		passText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// OKボタン押下時
				if (event != null) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == 6) {
						doComplete();
					}
				}
				// Returns false even after completing, so the action is not marked as handled.
				return false;
			}
		});
	}

}
