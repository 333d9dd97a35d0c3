/*
 * Top-level operation settings screen. It extends AbstractPreferenceFragment directly, so it loads
 * its own XML layout and sets the activity title in onCreate. Rows are summarized through
 * initSummary, and setSummary passes every case to the base class. Results from ActionSelectDialog
 * are handled as on the sub-screens: the chosen id is saved under the returned key and the
 * matching row's summary becomes the action name.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ActionSelectDialog;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * 操作
 */
public class ConfigrationOperationFragmentActivity extends AbstractPreferenceFragment {

	private void init() {
		// initSummary comes from the base class. This wrapper is the screen's only setup step
		// after inflation.
		initSummary();
	}

	private void setFragmentTransaction() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super runs before the action-select result is handled.
		super.onActivityResult(requestCode, resultCode, data);
		// 503: アクション選択画面からの戻り
		if (requestCode == ActionSelectDialog.REQUEST_ACTIONSELECT) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					int id = data.getIntExtra("ACTIONID", 0);
					String key = data.getStringExtra("KEY");
					// The id is saved before the row lookup, so it is kept even when the key's row
					// is not on this screen.
					App.setPreferenceInt(key, id);

					// 設定画面の表示を変更
					Preference p;
					p = findPreference(key);
					if (p != null) {
						p.setSummary(ActionToolbarManager.getActionName(id));
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs before the preferences are added from the resource.
		super.onCreate(savedInstanceState);
		// 画面をインフレート
		addPreferencesFromResource(R.xml.configration_operation);
		// タイトル設定
		getActivity().setTitle(App.getStrings(R.string.conf_operation_title));

		// init runs after addPreferencesFromResource, so the rows from the XML exist when
		// initSummary is called.
		init();
		setFragmentTransaction();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key != null && key.length() != 0) {
		}
		return super.onPreferenceClick(preference);
	}

	@Override
	public void onSharedPreferenceChanged(
		SharedPreferences sharedPreferences, String key
	) {
		// Changes are handled entirely by the base class.
		super.onSharedPreferenceChanged(sharedPreferences, key);
	}

	@Override
	protected void setSummary(Preference preference) {
		String key;
		if (preference != null && preference.getKey() != null) {
			key = preference.getKey();
			// Every key, null or not, ends in the base setSummary.
			super.setSummary(preference);
		}
		else {
			super.setSummary(preference);
		}
	}
}
