/*
 * Lets the user choose the action for the search key and the menu key, stored as int action ids.
 * Clicking a row opens ActionSelectDialog with the current id and key. onActivityResult saves the
 * returned id under the returned key and refreshes that row's summary with the action name.
 * setSummary shows the stored ids with the same defaults: 0 for search and 20 for menu.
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
 * キー
 */
public class ConfigrationOperationKeyFragment extends AbstractConfigrationCommonFragment {
	protected int getTitleResourceId() {
		return R.string.conf_operation_category_key;
	}
	protected int getViewResourceId() {
		return R.xml.configration_operation_key;
	}
	protected void setFragmentTransaction() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super runs before the action-select request is checked.
		super.onActivityResult(requestCode, resultCode, data);
		// 503: アクション選択画面からの戻り
		if (requestCode == ActionSelectDialog.REQUEST_ACTIONSELECT) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// A missing "ACTIONID" extra becomes 0.
					int id = data.getIntExtra("ACTIONID", 0);
					String key = data.getStringExtra("KEY");
					// The id is saved before findPreference, so it is stored even if no row
					// matches.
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
			if (key.equals("conf_operation_search_key")) {
				// The search key falls back to 0 when unset, as in setSummary.
				int id = App.getPreferenceInt("conf_operation_search_key", 0);
				ActionSelectDialog.show(getActivity(), this, id, "conf_operation_search_key");
			}
			else if (key.equals("conf_operation_menu_key")) {
				// 20 is the menu key fallback. It must stay equal to the default in setSummary so
				// the dialog and the summary agree.
				int id = App.getPreferenceInt("conf_operation_menu_key", 20);
				ActionSelectDialog.show(getActivity(), this, id, "conf_operation_menu_key");
			}
		}
		// super runs and its result is returned after any dialog.
		return super.onPreferenceClick(preference);
	}

	@Override
	protected void setSummary(Preference preference) {
		String key;
		// A null preference or key goes to the base implementation.
		if (preference != null && preference.getKey() != null) {
			key = preference.getKey();
			if (key.equals("conf_operation_search_key")) {
				int id = App.getPreferenceInt("conf_operation_search_key", 0);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else if (key.equals("conf_operation_menu_key")) {
				int id = App.getPreferenceInt("conf_operation_menu_key", 20);
				preference.setSummary(ActionToolbarManager.getActionName(id));
			}
			else {
				// Other keys keep the base summary behavior.
				super.setSummary(preference);
			}
		}
		else {
			super.setSummary(preference);
		}
	}
}
