/*
 * Builds an edit dialog with a name field and a user agent field, both filled from the given
 * UserAgentInfo or left empty when it is null. The constructor stores its arguments and then runs
 * init, which inflates the layout, fills the fields and adds OK and cancel buttons. The OK handler
 * passes both field values to the listener only when neither is blank; the dialog itself saves
 * nothing.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Model.UserAgentInfo;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * ユーザーエージェント編集ダイアログクラス
 *
 */
public class UserAgentEditDialog extends AlertDialog {

	/** アクティビティオブジェクト */
	private Activity activity = null;
	/** 操作結果のリスナ */
	private OnUserAgentEditDialogListener listener = null;
	/** 編集対象のユーザーエージェント情報 */
	private UserAgentInfo info = null;
	
	/** ダイアログのルートビューグループ */
	private ViewGroup rootView = null;
	/** 名前入力テキストフィールド */
	private EditText nameEditText = null;
	/** ユーザーエージェント入力テキストフィールド */
	private EditText uaEditText = null;
	
	/**
	 * コンストラクタ
	 * @param activity アクティビティオブジェクト
	 * @param info ユーザーエージェント情報
	 * @param listener リスナオブジェクト
	 */
	public UserAgentEditDialog(Activity activity, UserAgentInfo info,
			OnUserAgentEditDialogListener listener) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
		this.info = info;
		init();
	}
	
	/**
	 * 初期化
	 */
	private void init() {
		setTitle(App.getStrings(R.string.useragent_list_info));
		rootView = (ViewGroup) App.inflate(activity, 
				R.layout.dialog_useragent_edit_layout, null, false);
		setView(rootView);
		
		// ダイアログ表示
		setCancelable(true);
		
		// 名前の設定
		nameEditText = (EditText)
			rootView.findViewById(R.id.DialogUserAgentEditLayoutNameEditText);
		// A null info means a new entry, so both fields start empty instead of reading from info.
		nameEditText.setText((info == null) ? "" : info.getName());
		
		// ユーザーエージェントの設定
		uaEditText = (EditText)
			rootView.findViewById(R.id.DialogUserAgentEditLayoutUAEditText);
		uaEditText.setText((info == null) ? "" : info.getUserAgent());
		
		// 決定ボタン
		UIUtil.setValidatingPositiveButton(this, App.getStrings(R.string.dialog_ok), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 入力が空の場合中断
				String name = nameEditText.getText().toString();
				String ua = uaEditText.getText().toString();
				// Returns before dismissing or calling the listener when either field is blank per
				// Is.isBlank, so onComplete only ever receives two non-blank strings.
				if (Is.isBlank(name) || Is.isBlank(ua)) {
					return;
				}
				
				// The dialog is dismissed before the callback runs; with a null listener the click
				// just closes the dialog.
				dialog.dismiss();
				
				// 入力されたユーザーエージェント名をコールバック
				if (listener != null) {
					listener.onComplete(name, ua);
				}
			}
		});
		
		// キャンセルボタン
		setButton(AlertDialog.BUTTON_NEGATIVE, App.getStrings(R.string.dialog_cancel), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ダイアログを閉じるだけ
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * ユーザーエージェント編集の結果を返すリスナインタフェース
	 */
	public interface OnUserAgentEditDialogListener {
		/**
		 * 完了時
		 * @param name ユーザーエージェント名
		 * @param ua ユーザーエージェント
		 */
		public void onComplete(String name, String ua);
	}

}
