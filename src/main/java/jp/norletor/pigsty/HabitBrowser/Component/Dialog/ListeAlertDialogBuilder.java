/*
 * Builds an alert dialog whose list rows use the app's own item layout, with an option to let long
 * labels wrap onto several lines instead of one. setListItems wraps the labels in a nested adapter
 * that applies this choice each time a row is bound, and item taps go to the given listener with
 * their index.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * リスト選択などのレイアウトを調整したアラートダイアログ
 */
public class ListeAlertDialogBuilder extends AlertDialog.Builder {

	/** 折り返し表示 */
	private boolean reflow = false;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param reflow 折り返し表示
	 */
	public ListeAlertDialogBuilder(Context context, boolean reflow) {
		super(context);
		
		// The flag is read by setListItems, which passes it to the adapter it creates.
		this.reflow = reflow;
	}

	/**
	 * リスト選択項目を設定する
	 * 
	 * @param items リスト選択項目
	 * @param listener リスナー
	 * @return ListeAlertDialogBuilderのインスタンス
	 */
	public ListeAlertDialogBuilder setListItems(String[] items, DialogInterface.OnClickListener listener) {
		ListeAlertDialogAdapter adapter = new ListeAlertDialogAdapter(this.getContext(), items, this.reflow);
		// Tapped rows report their position to listener as the which argument.
		this.setAdapter(adapter, listener);
		return this;
	}
	
	/**
	 * リスト選択用ArrayAdapter
	 */
	private class ListeAlertDialogAdapter extends ArrayAdapter<String> {

		/** 折り返し表示 */
		private boolean reflow = false;
		
		/**
		 * コンストラクタ
		 * 
		 * @param context コンテキスト
		 * @param items リスト選択項目
		 * @param reflow 折り返し表示
		 */
		public ListeAlertDialogAdapter(Context context, String[] items, boolean reflow) {
			super(context, R.layout.dialog_list_alertdialog_item, items);
			
			this.reflow = reflow;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused, and a new row is inflated only when none is given.
			if (convertView == null) {
				view = (View) App.inflate(R.layout.dialog_list_alertdialog_item, parent, false);
			}
			TextView topTextView = (TextView) view.findViewById(R.id.DialogListAlertDialogNameTextView);
			// Applied on every bind, so a reused row always shows the current wrapping mode: one
			// line when reflow is false, wrapped when true.
			topTextView.setSingleLine(!this.reflow);
			topTextView.setText(this.getItem(position));
			
			return view;
		}
	}
}
