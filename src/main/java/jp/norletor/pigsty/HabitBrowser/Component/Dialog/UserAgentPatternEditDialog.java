/*
 * Builds an edit dialog for a user agent pattern, with a text field for the pattern and a spinner
 * for choosing which stored user agent it maps to. The constructor inflates the layout and sets up
 * the buttons through init, but the field and spinner are only looked up and filled in onCreate,
 * so the OK handler relies on onCreate having run before any click. uaIdList is kept in step with
 * the spinner's adapter, so a selected row position maps straight to a user agent ID, with row 0
 * standing for the default and ID 0.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Model.UserAgentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Util.UserAgentManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Model.UserAgentPatternInfo;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * ユーザーエージェントパターン編集ダイアログクラス
 *
 */
public class UserAgentPatternEditDialog extends AlertDialog {

	/** アクティビティオブジェクト */
	private Activity activity = null;
	/** 操作結果のリスナ */
	private OnUserAgentEditDialogListener listener = null;
	/** 編集対象のユーザーエージェントパターン情報 */
	private UserAgentPatternInfo info = null;

	/** ダイアログのルートビューグループ */
	private ViewGroup rootView = null;	
	/** パターン入力テキストフィールド */
	private EditText patternEditText = null;
	/** ユーザーエージェント設定用スピナー */
	private Spinner uaSpinner = null;
	/** ユーザーエージェントID格納用リスト */
	private List<Long> uaIdList = new ArrayList<Long>();

	/**
	 * コンストラクタ
	 * @param activity アクティビティオブジェクト
	 * @param info ユーザーエージェントパターン情報
	 * @param listener リスナオブジェクト
	 */
	public UserAgentPatternEditDialog(Activity activity,
			UserAgentPatternInfo info,
			OnUserAgentEditDialogListener listener) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
		this.info = info;
		setTitle(App.getStrings(R.string.useragent_list_info));
		
		rootView = (ViewGroup) App.inflate(activity, 
				R.layout.dialog_useragentpattern_edit_layout, null, false);
		setView(rootView);
		
		init();
	}
	
	/**
	 * 初期化
	 */
	private void init() {
		// ダイアログ表示
		setCancelable(true);

		// 決定ボタン
		UIUtil.setValidatingPositiveButton(this, App.getStrings(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 入力が空の場合中断
				String pattern = patternEditText.getText().toString();
				// A blank pattern returns before dismissing or calling the listener; only the
				// pattern is checked, not the spinner.
				if (Is.isBlank(pattern)) {
					return;
				}
				// After dismissing, the chosen row position indexes uaIdList, so the first row
				// sends 0 and any other row sends the matching stored user agent's ID.
				dialog.dismiss();
				
				// 入力されたユーザーエージェントのIDを取得
				long uaId = uaIdList.get(uaSpinner.getSelectedItemPosition());
				
				// ユーザーエージェントIDをコールバック
				if (listener != null) {
					listener.onComplete(pattern, uaId);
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// ダイアログにパターンを設定
		patternEditText = (EditText)
			rootView.findViewById(R.id.DialogUserAgentPatternEditLayoutPatternEditText);
		patternEditText.setText((info == null) ? "" : info.getPatternSrc());
		
		// スピナー部分設定
		uaSpinner = (Spinner)
			rootView.findViewById(R.id.DialogUserAgentPatternEditLayoutUASpinner);

		// リストアイテムをアダプタに設定して表示
		ArrayAdapter<String> uaAdapter = new ArrayAdapter<String>(getContext(), 
				android.R.layout.simple_spinner_item);
		uaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// リスト先頭を選択済みにしつつ、デフォルト行をセット
		int selectIdx = 0;
		// Row 0 is the default entry, and ID 0 is added to uaIdList at the same index so adapter
		// positions and list indexes stay aligned.
		uaAdapter.add(App.getStrings(R.string.conf_general_useragent_default));
		uaIdList.add((long) 0);
		// 見つかったユーザーエージェントの名前、IDをセット
		int idx = 0;
		// idx is bumped before use, so the first stored user agent lands at row 1; if three are
		// stored and info's userAgentId matches the second, selectIdx becomes 2.
		for (UserAgentInfo uaInfo : UserAgentManager.getUserAgentInfoList()) {
			idx++;
			uaIdList.add(uaInfo.getId());
			uaAdapter.add(uaInfo.getName());
			// When info is null or no stored ID matches, selectIdx stays 0 and the default row is
			// selected.
			if (info != null && uaInfo.getId() == info.getUserAgentId()) {
				// 編集の場合は場所を選択済みに
				selectIdx = idx;
			}
		}
		uaSpinner.setAdapter(uaAdapter);
		uaSpinner.setSelection(selectIdx);
	}

	/**
	 * ユーザーエージェント編集の結果を返すリスナインタフェース
	 */
	public interface OnUserAgentEditDialogListener {
		/**
		 * 完了時
		 * @param pattern パターン文字列
		 * @param uaId ユーザーエージェントID
		 */
		public void onComplete(String pattern, long uaId);
	}
	
}
