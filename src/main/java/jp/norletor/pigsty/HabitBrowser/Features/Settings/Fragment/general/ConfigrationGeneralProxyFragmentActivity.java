/*
 * Shows the proxy settings screen from its XML resource and sets the activity title. Summaries,
 * clicks and preference changes are handled by AbstractPreferenceFragment.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.general;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;
import jp.norletor.pigsty.HabitBrowser.R;

public class ConfigrationGeneralProxyFragmentActivity extends AbstractPreferenceFragment {

	private void init() {
		initSummary();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.configration_general_proxy);

		getActivity().setTitle(App.getStrings(R.string.conf_general_proxysetting));

		init();
	}

	/**
	 * Each override below only delegates to the base class, so this screen behaves exactly as
	 * AbstractPreferenceFragment does.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		return super.onPreferenceClick(preference);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
	}

	@Override
	protected void setSummary(Preference pref) {
		super.setSummary(pref);
	}
}
