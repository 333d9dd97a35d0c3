/*
 * Lets the user choose which action runs for each address-bar gesture, stored as an int action id
 * under one preference key per gesture. There are twelve keys: action1 and action2, each with tap,
 * long tap, vertical swipe top and bottom, and horizontal swipe left and right. Clicking a row
 * opens ActionSelectDialog with the current id and the row's key. The dialog's result comes back
 * through onActivityResult, which saves the chosen id under the returned key and updates that
 * row's summary to the action name. setSummary turns the same stored ids into names, and it uses
 * the same per-key defaults as onPreferenceClick.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ActionSelectDialog;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * アドレスバー
 */
public class ConfigrationOperationAddressbarFragment extends AbstractConfigrationCommonFragment {
	protected int getTitleResourceId() {
		return R.string.conf_operation_category_addressbar;
	}
	protected int getViewResourceId() {
		return R.xml.configration_operation_addressbar;
	}
	protected void setFragmentTransaction() {

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super runs first, so the base class still handles any request codes before this class
		// checks for the action-select result.
		super.onActivityResult(requestCode, resultCode, data);
		// 503: アクション選択画面からの戻り
		if (requestCode == ActionSelectDialog.REQUEST_ACTIONSELECT) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// A missing "ACTIONID" extra reads as 0, so a result without it stores action
					// 0.
					int id = data.getIntExtra("ACTIONID", 0);
					// The key comes back in the result, so one handler serves all twelve rows. It
					// is the key that onPreferenceClick passed to ActionSelectDialog.show.
					String key = data.getStringExtra("KEY");
					// The id is saved before the row lookup, so the value is stored even when no
					// row on this screen has the key.
					App.setPreferenceInt(key, id);
					// findPreference gives null when no row matches the key; then only the stored
					// value changes and no summary is touched.
					Preference p = findPreference(key);
					if (p != null) {
						p.setSummary(ActionToolbarManager.getActionName(id));
					}
				}
			}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// A null or empty key skips every branch but still reaches super.onPreferenceClick.
		if (key != null && key.length() != 0) {
			if (key.equals("conf_addressbar_action1_tap")) {
				// 12 is used when nothing is stored yet. It must match the default in setSummary
				// for this key, or the dialog's starting choice and the shown summary would
				// disagree.
				int id = App.getPreferenceInt("conf_addressbar_action1_tap", 12);
				ActionSelectDialog.show(getActivity(), this, id, "conf_addressbar_action1_tap");
			}
			else if (key.equals("conf_addressbar_action1_longtap")) {
				// 37 is the fallback for an unset long-tap value, paired with the same default in
				// setSummary.
				int id = App.getPreferenceInt("conf_addressbar_action1_longtap", 37);
				ActionSelectDialog.show(getActivity(), this, id, "conf_addressbar_action1_longtap");
			}
			else if (key.equals("conf_addressbar_action1_vswipe_top")) {
				// All four swipe keys for action1 fall back to 0 when unset.
				int id = App.getPreferenceInt("conf_addressbar_action1_vswipe_top", 0);
				ActionSelectDialog.show(getActivity(), this, id, "conf_addressbar_action1_vswipe_top");
			}
			else if (key.equals("conf_addressbar_action1_vswipe_bottom")) {
				int id = App.getPreferenceInt("conf_addressbar_action1_vswipe_bottom", 0);
				ActionSelectDialog.show(getActivity(), this, id, "conf_addressbar_action1_vswipe_bottom");
			}
			else if (key.equals("conf_addressbar_action1_hswipe_left")) {
				int id = App.getPreferenceInt("conf_addressbar_action1_hswipe_left", 0);
				ActionSelectDialog.show(getActivity(), this, id, "conf_addressbar_action1_hswipe_left");
			}
			else if (key.equals("conf_addressbar_action1_hswipe_right")) {
				int id = App.getPreferenceInt("conf_addressbar_action1_hswipe_right", 0);
				ActionSelectDialog.show(getActivity(), this, id, "conf_addressbar_action1_hswipe_right");
			}
			else if (key.equals("conf_addressbar_action2_tap")) {
				// action2 tap falls back to 3, which setSummary mirrors.
				int id = App.getPreferenceInt("conf_addressbar_action2_tap", 3);
				ActionSelectDialog.show(getActivity(), this, id, "conf_addressbar_action2_tap");
			}
			else if (key.equals("conf_addressbar_action2_longtap")) {
				// action2 long tap falls back to 72, which setSummary mirrors.
				int id = App.getPreferenceInt("conf_addressbar_action2_longtap", 72);
				ActionSelectDialog.show(getActivity(), this, id, "conf_addressbar_action2_longtap");
			}
			else if (key.equals("conf_addressbar_action2_vswipe_top")) {
				// All four swipe keys for action2 fall back to 0.
				int id = App.getPreferenceInt("conf_addressbar_action2_vswipe_top", 0);
				ActionSelectDialog.show(getActivity(), this, id, "conf_addressbar_action2_vswipe_top");
			}
			else if (key.equals("conf_addressbar_action2_vswipe_bottom")) {
				int id = App.getPreferenceInt("conf_addressbar_action2_vswipe_bottom", 0);
				ActionSelectDialog.show(getActivity(), this, id, "conf_addressbar_action2_vswipe_bottom");
			}
			else if (key.equals("conf_addressbar_action2_hswipe_left")) {
				int id = App.getPreferenceInt("conf_addressbar_action2_hswipe_left", 0);
				ActionSelectDialog.show(getActivity(), this, id, "conf_addressbar_action2_hswipe_left");
			}
			else if (key.equals("conf_addressbar_action2_hswipe_right")) {
				int id = App.getPreferenceInt("conf_addressbar_action2_hswipe_right", 0);
				ActionSelectDialog.show(getActivity(), this, id, "conf_addressbar_action2_hswipe_right");
			}
		}
		// super is called whether or not a dialog was opened, and its return value is what this
		// method returns.
		return super.onPreferenceClick(preference);
	}

	@Override
	protected void setSummary(Preference preference) {
		String key;
		// A null preference or a null key goes straight to the base implementation.
		if (preference != null && preference.getKey() != null) {
			key = preference.getKey();
			if (key.equals("conf_addressbar_action1_tap")) {
				// Shows the name of the stored action id, or of the default 12 when none is
				// stored. Example: with nothing saved, the summary is getActionName(12).
				int id = App.getPreferenceInt("conf_addressbar_action1_tap", 12);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else if (key.equals("conf_addressbar_action1_longtap")) {
				int id = App.getPreferenceInt("conf_addressbar_action1_longtap", 37);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else if (key.equals("conf_addressbar_action1_vswipe_top")) {
				int id = App.getPreferenceInt("conf_addressbar_action1_vswipe_top", 0);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else if (key.equals("conf_addressbar_action1_vswipe_bottom")) {
				int id = App.getPreferenceInt("conf_addressbar_action1_vswipe_bottom", 0);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else if (key.equals("conf_addressbar_action1_hswipe_left")) {
				int id = App.getPreferenceInt("conf_addressbar_action1_hswipe_left", 0);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else if (key.equals("conf_addressbar_action1_hswipe_right")) {
				int id = App.getPreferenceInt("conf_addressbar_action1_hswipe_right", 0);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else if (key.equals("conf_addressbar_action2_tap")) {
				int id = App.getPreferenceInt("conf_addressbar_action2_tap", 3);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else if (key.equals("conf_addressbar_action2_longtap")) {
				int id = App.getPreferenceInt("conf_addressbar_action2_longtap", 72);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else if (key.equals("conf_addressbar_action2_vswipe_top")) {
				int id = App.getPreferenceInt("conf_addressbar_action2_vswipe_top", 0);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else if (key.equals("conf_addressbar_action2_vswipe_bottom")) {
				int id = App.getPreferenceInt("conf_addressbar_action2_vswipe_bottom", 0);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else if (key.equals("conf_addressbar_action2_hswipe_left")) {
				int id = App.getPreferenceInt("conf_addressbar_action2_hswipe_left", 0);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else if (key.equals("conf_addressbar_action2_hswipe_right")) {
				int id = App.getPreferenceInt("conf_addressbar_action2_hswipe_right", 0);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else {
				super.setSummary(preference);
			}
		}
		else {
			super.setSummary(preference);
		}
	}
}
