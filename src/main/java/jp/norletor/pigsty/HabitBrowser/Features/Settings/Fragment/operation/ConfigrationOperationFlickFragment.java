/*
 * Lets the user choose the action for a left flick and a right flick, stored as int action ids.
 * Clicking either row opens ActionSelectDialog with the current id and key. onActivityResult saves
 * the chosen id under the returned key and sets that row's summary to the action name. setSummary
 * shows the stored ids the same way, with the same defaults: 8 for left and 7 for right.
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
 * フリック
 */
public class ConfigrationOperationFlickFragment extends AbstractConfigrationCommonFragment {
	protected int getTitleResourceId() {
		return R.string.conf_operation_flick_title;
	}
	protected int getViewResourceId() {
		return R.xml.configration_operation_flick;
	}
	protected void setFragmentTransaction() {

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super runs before this class handles the action-select request.
		super.onActivityResult(requestCode, resultCode, data);
		// 503: アクション選択画面からの戻り
		if (requestCode == ActionSelectDialog.REQUEST_ACTIONSELECT) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// A missing "ACTIONID" extra becomes 0.
					int id = data.getIntExtra("ACTIONID", 0);
					String key = data.getStringExtra("KEY");
					// The id is saved before the row lookup, so it is kept even if findPreference
					// returns null.
					App.setPreferenceInt(key, id);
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
		if (key != null && key.length() != 0) {
			if (key.equals("conf_operation_flick_left")) {
				// 8 is the fallback when unset. It must stay equal to the default used in
				// setSummary for this key.
				int id = App.getPreferenceInt("conf_operation_flick_left", 8);
				ActionSelectDialog.show(getActivity(), this, id, "conf_operation_flick_left");
			}
			else if (key.equals("conf_operation_flick_right")) {
				// 7 is the fallback for the right flick, and setSummary mirrors it.
				int id = App.getPreferenceInt("conf_operation_flick_right", 7);
				ActionSelectDialog.show(getActivity(), this, id, "conf_operation_flick_right");
			}
		}
		// super runs and its result is returned whether or not the dialog opened.
		return super.onPreferenceClick(preference);
	}

	@Override
	protected void setSummary(Preference preference) {
		String key;
		// A null preference or key is passed to the base implementation.
		if (preference != null && preference.getKey() != null) {
			key = preference.getKey();
			if (key.equals("conf_operation_flick_left")) {
				int id = App.getPreferenceInt("conf_operation_flick_left", 8);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else if (key.equals("conf_operation_flick_right")) {
				int id = App.getPreferenceInt("conf_operation_flick_right", 7);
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
