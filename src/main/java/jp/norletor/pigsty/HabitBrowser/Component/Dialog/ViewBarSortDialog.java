/*
 * Shows a draggable list of the toolbar, tab toolbar, address bar and tab list for either the top
 * or bottom of the screen, so the user can reorder them and save the order to preferences. init
 * orders the bars by their stored indexes through a TreeMap and hands the list to
 * ViewBarSortAdapter, which draws the rows and moves items on drag. Only the OK button calls exit,
 * which writes each bar's final row back to that side's preferences.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * 操作バーの表示順を設定するダイアログクラス
 *
 */
public class ViewBarSortDialog extends AlertDialog {

	/** アクティビティオブジェクト */
	private Activity activity = null;
	/** 操作バーのポジション */
	private int position = 0;
	
	/**
	 * コンストラクタ
	 * @param activity アクティビティオブジェクト
	 * @param position 画面トップ側の場合0、ボトム側の場合1
	 */
	public ViewBarSortDialog(Activity activity, int position) {
		super(activity);
		
		// タイトル設定
		if (position == 0) {
			setTitle(R.string.conf_view_bar_sort_top);
		} else {
			setTitle(R.string.conf_view_bar_sort_bottom);
		}
		
		this.activity = activity;
		this.position = position;
		init();
	}
	
	/**
	 * 初期化
	 */
	private void init() {
		// ダイアログを表示
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		
		// アダプタ設定用リストの作成
		final View view = LayoutInflater.from(activity).
				inflate(R.layout.preference_view_bar_sort, null);
		setView(view);
		
		// ソートアイテムのリストを作成、ソートする
		Map<Integer, String> map = new TreeMap<Integer, String>();
		// The TreeMap keys are the stored indexes, so iterating keySet yields bars in ascending
		// order; with the defaults that is tab toolbar, address bar, toolbar, tab list. Two bars
		// stored with the same index share one key, and the later put replaces the earlier.
		if (position == 0) {
			map.put(App.getPreferenceInt("conf_view_sort_toolbar_top", 2), 
							App.getStrings(R.string.conf_view_bar_sort_toolbar));
			map.put(App.getPreferenceInt("conf_view_sort_tabtoolbar_top", 0), 
							App.getStrings(R.string.conf_view_bar_sort_tabtoolbar));
			map.put(App.getPreferenceInt("conf_view_sort_addressbar_top", 1), 
							App.getStrings(R.string.conf_view_bar_sort_addressbar));
			map.put(App.getPreferenceInt("conf_view_sort_tablist_top", 3), 
							App.getStrings(R.string.conf_general_tablist_title));
		} else {
			map.put(App.getPreferenceInt("conf_view_sort_toolbar_bottom", 2), 
							App.getStrings(R.string.conf_view_bar_sort_toolbar));
			map.put(App.getPreferenceInt("conf_view_sort_tabtoolbar_bottom", 0), 
							App.getStrings(R.string.conf_view_bar_sort_tabtoolbar));
			map.put(App.getPreferenceInt("conf_view_sort_addressbar_bottom", 1), 
							App.getStrings(R.string.conf_view_bar_sort_addressbar));
			map.put(App.getPreferenceInt("conf_view_sort_tablist_bottom", 3), 
							App.getStrings(R.string.conf_general_tablist_title));
		}
		List<String> list = new ArrayList<String>();
		// For the bottom side the list is then reversed, so stored index 0 is drawn in the last
		// row; exit undoes this with max - i.
		for (int k : map.keySet()) {
			list.add(map.get(k));
		}
		// ポジションが逆の場合はリストを逆順にする
		if(position == 1) Collections.reverse(list);  
		
		// リストアイテムをアダプタに設定して表示
		final ViewBarSortAdapter adapter = new ViewBarSortAdapter(activity, list, position);
		DragSortListView listView = (DragSortListView)view.findViewById(R.id.ConfViewBarListView);
		listView.setAdapter(adapter);
		
		// 決定ボタン
		setButton(BUTTON_POSITIVE, App.getStrings(R.string.dialog_ok),
				new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Preferences are written only here, after the user confirms; drags before that
				// change only the adapter's list.
				adapter.exit();
			}
		});
	}

	/**
	 * 操作バーをスロットル設定するためのアダプタクラス
	 *
	 */
	class ViewBarSortAdapter extends ArrayAdapter<String> implements DragSortListView.DropListener {
		/** スロットルバーのインフレーションオブジェクト */
		private LayoutInflater inflater = null;
		/** テンポラリの親ビューオブジェクト */
		private LinearLayout parentLinearView = null;
		/** バースロットルリスト */
		private List<String> barList = null;
		
		/** ポジション */
		private int position = 0;

		/**
		 * コンストラクタ
		 * @param activity アクティビティオブジェクト
		 * @param data プリセットデータ
		 * @param position 画面トップ側の場合0、ボトム側の場合1
		 */
		public ViewBarSortAdapter(Activity activity, List<String> data, int position) {
			super(activity, R.layout.preference_view_bar_sort_row, data);
			// barList is the same list handed to the ArrayAdapter constructor, so the moves made
			// in drop are what getView draws.
			this.barList = data;
			this.inflater = (LayoutInflater)
				activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.parentLinearView = new LinearLayout(activity);
			this.position = position;
		}
		
		/**
		 * ドロップ（ドラッグによる移動）
		 */
		@Override
		public void drop(int from, int to) {
			// Removing first and then inserting at to shifts the items between; for example
			// dropping row 0 at row 2 turns [A, B, C, D] into [B, C, A, D]. Equal positions skip
			// the redraw.
			if (from != to) {
				String item = barList.remove(from);
				barList.add(to, item);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * 終了
		 */
		public void exit() {
			
			// Each row is matched to its bar by comparing its text with the localized names, and
			// its row index becomes that bar's stored order for the top side.
			if (position == 0) {
				for (int i = 0; i < barList.size(); i++) {
					String item = barList.get(i);
					if (item.equals(App.getStrings(R.string.conf_view_bar_sort_toolbar))) {
						App.setPreferenceInt("conf_view_sort_toolbar_top", i);
					} else if (item.equals(App.getStrings(R.string.conf_view_bar_sort_tabtoolbar))) {
						App.setPreferenceInt("conf_view_sort_tabtoolbar_top", i);
					} else if (item.equals(App.getStrings(R.string.conf_view_bar_sort_addressbar))) {
						App.setPreferenceInt("conf_view_sort_addressbar_top", i);
					} else if (item.equals(App.getStrings(R.string.conf_general_tablist_title))) {
						App.setPreferenceInt("conf_view_sort_tablist_top", i);
					}
				}
			} else {
				// For the bottom side the stored value is max - i, mirroring the reversal in init:
				// with four rows, the bar in row 0 is stored as 3, so on the next load it sorts
				// last and the reversal brings it back to row 0.
				int max = barList.size() - 1;
				for (int i = barList.size() - 1 ; i >= 0; i--) {
					String item = barList.get(i);
					if (item.equals(App.getStrings(R.string.conf_view_bar_sort_toolbar))) {
						App.setPreferenceInt("conf_view_sort_toolbar_bottom", max - i);
					} else if (item.equals(App.getStrings(R.string.conf_view_bar_sort_tabtoolbar))) {
						App.setPreferenceInt("conf_view_sort_tabtoolbar_bottom", max - i);
					} else if (item.equals(App.getStrings(R.string.conf_view_bar_sort_addressbar))) {
						App.setPreferenceInt("conf_view_sort_addressbar_bottom", max - i);
					} else if (item.equals(App.getStrings(R.string.conf_general_tablist_title))) {
						App.setPreferenceInt("conf_view_sort_tablist_bottom", max - i);
					}
				}
				
			}

		}
		
		/**
		 * 以下はArrayAdapterを参考に最低限の実装
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// A recycled convertView is reused with only its text and image refreshed; a new row
			// is inflated against parentLinearView without being attached to it.
			if (convertView == null) {
				v = inflater.inflate(R.layout.preference_view_bar_sort_row, parentLinearView, false);
			} else {
				v = convertView;
			}
			
			// ダイアログのリストアイテムにモートを埋め込む
			String item = barList.get(position);
			TextView text = (TextView)v.findViewById(R.id.ConfViewBarListSortName);
			text.setText(item);
			ViewGroup viewGroup = (ViewGroup)v.findViewById(R.id.SortImageView);
			// The first child of the SortImageView group is taken to be the ImageView; its image
			// is cleared and then set to the shared ActionToolbarManager.sortImage.
			ImageView imageView = (ImageView)viewGroup.getChildAt(0);
			imageView.setImageBitmap(null);
			imageView.setImageDrawable(null);
			imageView.setImageBitmap(ActionToolbarManager.sortImage);
			
			return v;
		}
		
	}
}
