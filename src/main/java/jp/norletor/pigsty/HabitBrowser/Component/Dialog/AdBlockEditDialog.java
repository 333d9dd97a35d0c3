/*
 * Builds an editing dialog for one ad-block URL entry, either a new entry made from a kind and URL
 * or an existing AdBlockItemInfo passed in. Both constructors fill the fields and then call init,
 * which sets the title from the kind, puts the URL into the text box and wires the buttons. When
 * OK is pressed with non-blank text, the URL is written into info and the listener gets that same
 * object.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Model.AdBlockItemInfo;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Is;

public class AdBlockEditDialog extends AlertDialog {
	
	private Activity activity = null;
	private OnAdBlockEditDialogListener listener = null;
	/**
	 * The entry being edited; with the second constructor this is the caller's own object, so OK
	 * changes it directly rather than a copy.
	 */
	private AdBlockItemInfo info = null;
	
	private ViewGroup rootView = null;
	private EditText urlTextView = null;
	

	public AdBlockEditDialog(Activity activity, int kind, String url, OnAdBlockEditDialogListener listener) {
		super(activity);
		this.activity = activity;
		this.info = new AdBlockItemInfo();
		this.info.setKind(kind);
		this.info.setUrl(url);
		// Entries created here always start enabled.
		this.info.setEnable(true);
		this.listener = listener;
		
		init();
	}

	public AdBlockEditDialog(Activity activity, AdBlockItemInfo item, OnAdBlockEditDialogListener listener) {
		super(activity);
		this.activity = activity;
		this.info = item;
		this.listener = listener;
		
		init();
	}
	
	private void init() {
		// タイトル
		switch (this.info.getKind()) {
		case 0:
			this.setTitle(App.getStrings(R.string.conf_general_adblock_blacklist));
			break;
		case 1:
			this.setTitle(App.getStrings(R.string.conf_general_adblock_whitelist));
			break;
		case 2:
			this.setTitle(App.getStrings(R.string.conf_general_adblock_pagewhitelist));
			break;
		}
		
		// Viewの生成
		this.rootView = (ViewGroup)App.inflate(activity, R.layout.dialog_adblock_edit_layout, null, false);
		this.setView(this.rootView);
		this.setCancelable(true);
		
		// 部品の取得＆設定
		this.urlTextView = (EditText)this.rootView.findViewById(R.id.DialogAdBlockEditLayoutUrlEditText);
		this.urlTextView.setText(this.info.getUrl());
		
		this.setButton(AlertDialog.BUTTON_POSITIVE, App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = AdBlockEditDialog.this.urlTextView.getText().toString();
				// Blank or whitespace-only text is ignored: info keeps its old URL and the
				// listener is not called.
				if (!Is.isBlank(url)) {
					dialog.dismiss();
					
					// The URL is stored before the callback so the listener sees the edited value.
					AdBlockEditDialog.this.info.setUrl(url);
					if (AdBlockEditDialog.this.listener != null) {
						AdBlockEditDialog.this.listener.onComplete(info);
					}
				}
			}
		});
		this.setButton(AlertDialog.BUTTON_NEGATIVE, App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
	
	public static interface OnAdBlockEditDialogListener {
		/**
		 * ダイアログで作成されたinfoを返す
		 * @param info
		 */
		public void onComplete(AdBlockItemInfo info);
	}

}
