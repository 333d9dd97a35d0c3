/*
 * Lets the user choose which address-bar suggestion sources are enabled and drag them into order.
 * init reads the comma-separated id list stored under "conf_suggest_settings" and builds the five
 * SuggestInfo rows, each enabled if its id is in that list. It sorts the rows by their position in
 * the list and hands them to a drag-sort adapter. Dragging reorders the adapter's shared list and
 * checkboxes flip each row's enable flag. Only the OK button calls exit, which writes the enabled
 * ids back in their shown order.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Is;

public class AddressbarSuggestSettingDialog extends AlertDialog {
	
	/**
	 * Enables all five sources in id order 0 to 4.
	 */
	public static final String DEFAULT = "0,1,2,3,4";
	
	private Activity activity = null;

	/**
	 * Ids found in the stored list come first, in stored order, and ids not found come after them;
	 * for settings "3,0" the rows end up as 3, 0, 1, 2, 4.
	 */
	class SuggestInfoComparator implements Comparator<SuggestInfo> {
		
		private List<String> select = null;
		
		public SuggestInfoComparator(List<String> select) {
			this.select = select;
		}
		
		@Override
		public int compare(SuggestInfo item1, SuggestInfo item2) {
			int index1 = this.select.indexOf(item1.id);
			int index2 = this.select.indexOf(item2.id);
			
			if ((index1 != -1) && (index2 == -1)) {
				return -1;
			}
			if ((index1 == -1) && (index2 != -1)) {
				return 1;
			}
			
			// Two missing ids both give -1 and compare equal, so the stable Collections.sort keeps
			// them in their original 0 to 4 order.
			return new Integer(index1).compareTo(new Integer(index2));
		}
	}
	
	class SuggestInfo {
		public String id = null;
		public String name = null;
		public boolean enable = false;
		
		public SuggestInfo(String id, String name, boolean enable) {
			this.id = id;
			this.name = name;
			this.enable = enable;
		}
	}
	
	class AddressbarSuggestSortAdapter
	extends ArrayAdapter<SuggestInfo>
	implements DragSortListView.DropListener {
		/**
		 * The same list is passed to the ArrayAdapter, so edits made by drop and the checkboxes
		 * are what the ListView shows and what exit saves.
		 */
		private List<SuggestInfo> list = null;
		private LinearLayout parentLinearView = null;
		
		public AddressbarSuggestSortAdapter(List<SuggestInfo> list) {
			super(activity, R.layout.preference_addressbar_suggest_sort_row, list);
			this.list = list;
			this.parentLinearView = new LinearLayout(activity);
		}
		
		@Override
		public void drop(int from, int to) {
			// Removes then reinserts at the target index; moving 0 to 2 on [A,B,C,D] gives
			// [B,C,A,D].
			if (from != to) {
				SuggestInfo object = this.list.remove(from);
				this.list.add(to, object);
				this.notifyDataSetChanged();
			}
		}
		
		/**
		 * Disabled rows are left out, so their place in the order is not kept and on the next open
		 * they sort after the enabled ones. If nothing is enabled an empty string is stored, which
		 * init reads as an empty selection.
		 */
		public void exit() {
			StringBuilder settings = new StringBuilder();
			for (SuggestInfo item : this.list) {
				if (item.enable) {
					if (settings.length() > 0) {
						settings.append(",");
					}
					settings.append(item.id);
				}
			}
			App.setPreferenceString("conf_suggest_settings", settings.toString());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 行Viewの生成
			if (convertView == null) {
				convertView = (View)App.inflate(activity, R.layout.preference_addressbar_suggest_sort_row, parentLinearView, false);
			}
			
			final SuggestInfo item = this.list.get(position);
			
			final CheckBox check = (CheckBox)convertView.findViewById(R.id.ConfAddressbarSuggestListCheckBox);
			// Rows are recycled, so the listener is replaced before setChecked; otherwise setting
			// the state would write into the previous row's item.
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					item.enable = isChecked;
				}
			});
			check.setChecked(item.enable);
			
			TextView text = (TextView)convertView.findViewById(R.id.ConfAddressbarSuggestListNameTextView);
			text.setText(item.name);
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the name toggles the checkbox, whose listener then updates
					// item.enable.
					check.setChecked(!check.isChecked());
				}
			});
			
			// ImageView再描画
			ViewGroup sortView = (ViewGroup)convertView.findViewById(R.id.SortImageView);
			
			ImageView sortImageView = (ImageView)sortView.getChildAt(0);
			sortImageView.setImageBitmap(null);
			sortImageView.setImageDrawable(null);
			// Each bind clears the drag handle and sets it again to the shared
			// ActionToolbarManager.sortImage bitmap.
			sortImageView.setImageBitmap(ActionToolbarManager.sortImage);
			
			return convertView;
		}
	}

	public AddressbarSuggestSettingDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		this.setTitle(App.getStrings(R.string.conf_content_suggest_addressbar_title));
		
		init();
	}
	
	/**
	 * ダイアログ初期化
	 */
	private void init() {
		this.setCancelable(true);
		// Back cancels but outside taps do not; cancelling never calls exit, so the changes are
		// discarded.
		this.setCanceledOnTouchOutside(false);
		LayoutInflater factory = LayoutInflater.from(activity);
		View rootPanel = factory.inflate(R.layout.preference_addressbar_suggest_sort, null);
		this.setView(rootPanel);
		
		// 設定を取得する
		String settings = App.getPreferenceString("conf_suggest_settings", AddressbarSuggestSettingDialog.DEFAULT);
		List<String> selectList = new ArrayList<String>();
		if (!Is.isBlank(settings)) {
			// Splits on a literal comma; an empty piece such as the one in "3,,0" matches no id
			// and is ignored.
			String[] array = settings.split(Pattern.quote(","));
			for (String item : array) {
				selectList.add(item);
			}
		}
		
		// リストを作成(listには0～4の順で追加されるが、そこからsortする)
		List<SuggestInfo> list = new ArrayList<SuggestInfo>();
		list.add(new SuggestInfo("0", App.getStrings(R.string.conf_suggest_suggest), selectList.contains("0")));
		list.add(new SuggestInfo("1", App.getStrings(R.string.conf_suggest_searchhistory), selectList.contains("1")));
		list.add(new SuggestInfo("2", App.getStrings(R.string.conf_suggest_bookmark), selectList.contains("2")));
		list.add(new SuggestInfo("3", App.getStrings(R.string.conf_suggest_history), selectList.contains("3")));
		list.add(new SuggestInfo("4", App.getStrings(R.string.conf_suggest_speeddial), selectList.contains("4")));
		Collections.sort(list, new SuggestInfoComparator(selectList));
		
		final AddressbarSuggestSortAdapter adapter = new AddressbarSuggestSortAdapter(list);
		
		// DragSortListView取得＆Adapterを設定
		DragSortListView body = (DragSortListView)rootPanel.findViewById(R.id.ConfAddressbarSuggestListView);
		body.setAdapter(adapter);
		
		// Adapter終了処理
		this.setButton(AlertDialog.BUTTON_POSITIVE, App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saving happens only here, from the list as it stands when OK is pressed.
				adapter.exit();
			}
		});
	}
}
