/*
 * Collects the settings for a bookmark import from a sync server: the server choice, the user
 * name, the password and the recovery key. The constructor inflates the form and attaches the
 * buttons. onCreate fills the form from preferences, and the OK handler writes every value back
 * before passing it to the listener. Spinner position 0 stands for a fixed default server with the
 * address field disabled; any other position uses the typed address.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * ブックマークのFirefoxインポート設定ダイアログ
 */
public class FirefoxImportBookmarkDialog extends AlertDialog {

	/** リスナー */
	private OnFirefoxImportBookmarkDialogListener listener = null;

	/** ルートパネル */
	private View rootPanel = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param listener リスナー
	 */
	public FirefoxImportBookmarkDialog(Context context, OnFirefoxImportBookmarkDialogListener listener) {
		super(context);

		// The listener may be null, in which case OK only saves the values.
		this.listener = listener;
		
		this.setTitle(App.getStrings(R.string.bookmarklist_import_firefox));
		// The panel is inflated once and kept, because both onCreate and the OK handler look up
		// their views in it.
		this.rootPanel = LayoutInflater.from(context).inflate(R.layout.dialog_firefoximport_layout, null);
		this.setView(this.rootPanel);
		this.init();
	}

	/**
	 * 初期化
	 */
	private void init() {
		// ダイアログ設定
		this.setCancelable(true);
		this.setButton(AlertDialog.BUTTON_POSITIVE, App.getStrings(R.string.dialog_ok), new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Spinner serverSpinner = (Spinner) rootPanel.findViewById(R.id.DialogFirefoxImportServerSpinner);
				EditText servertext = (EditText) rootPanel.findViewById(R.id.DialogFirefoxImportServerEditText);
				// The position and the typed address are both saved whatever the choice, so a
				// custom address survives a switch back to the default.
				App.setPreferenceInt("system_firefox_server_type", serverSpinner.getSelectedItemPosition());
				String server = "https://auth.services.mozilla.com/";
				App.setPreferenceString("system_firefox_server", servertext.getText().toString());
				if (serverSpinner.getSelectedItemPosition() != 0) {
					server = servertext.getText().toString();
				}
				EditText username = (EditText) rootPanel.findViewById(R.id.DialogFirefoxImportUserNameEditText);
				App.setPreferenceString("system_firefox_user", username.getText().toString());
				EditText password = (EditText) rootPanel.findViewById(R.id.DialogFirefoxImportPasswordEditText);
				App.setPreferenceString("system_firefox_password", password.getText().toString());
				EditText recoverkey = (EditText) rootPanel.findViewById(R.id.DialogFirefoxImportRecoverkyEditText);
				App.setPreferenceString("system_firefox_recoverkey", recoverkey.getText().toString());
				if (FirefoxImportBookmarkDialog.this.listener != null) {
					FirefoxImportBookmarkDialog.this.listener.onComplete(server,
							username.getText().toString(),
							password.getText().toString(),
							recoverkey.getText().toString());
				}
			}
		});
		this.setButton(AlertDialog.BUTTON_NEGATIVE, App.getStrings(R.string.dialog_cancel), new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The form is filled here from the values that the OK handler saved last time, with
		// defaults of position 0 and empty text.
		super.onCreate(savedInstanceState);

		final Spinner serverSpinner = (Spinner) this.rootPanel.findViewById(R.id.DialogFirefoxImportServerSpinner);
		final EditText serverText = (EditText) this.rootPanel.findViewById(R.id.DialogFirefoxImportServerEditText);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(App.getStrings(R.string.firefox_import_firefoxserver));
		adapter.add(App.getStrings(R.string.firefox_import_customserver));
		serverSpinner.setAdapter(adapter);
		serverSpinner.setSelection(App.getPreferenceInt("system_firefox_server_type", 0));
		// The stored address fills the field even when it is disabled, so it shows again if the
		// user picks the custom entry.
		serverText.setText(App.getPreferenceString("system_firefox_server", "https://auth.services.mozilla.com/"));
		if (App.getPreferenceInt("system_firefox_server_type", 0) == 0) {
			serverText.setEnabled(false);
		} else {
			serverText.setEnabled(true);
		}
		// Keeps the address field enabled only while a non-default entry is selected; this also
		// runs for the initial selection.
		serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				if (position == 0) {
					serverText.setEnabled(false);
				} else {
					serverText.setEnabled(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		EditText username = (EditText) this.rootPanel.findViewById(R.id.DialogFirefoxImportUserNameEditText);
		username.setText(App.getPreferenceString("system_firefox_user", ""));
		EditText password = (EditText) this.rootPanel.findViewById(R.id.DialogFirefoxImportPasswordEditText);
		password.setText(App.getPreferenceString("system_firefox_password", ""));
		EditText recoverkey = (EditText) this.rootPanel.findViewById(R.id.DialogFirefoxImportRecoverkyEditText);
		recoverkey.setText(App.getPreferenceString("system_firefox_recoverkey", ""));
	}

	/**
	 * リスナーインターフェース
	 */
	public static interface OnFirefoxImportBookmarkDialogListener {

		/**
		 * Firefoxインポート設定ダイアログの操作が完了
		 * 
		 * @param server Firefox Sync サーバー
		 * @param username ユーザー名
		 * @param password パスワード
		 * @param recoverKey リカバリーキー
		 */
		public void onComplete(String server, String username, String password, String recoverKey);
	}

}
