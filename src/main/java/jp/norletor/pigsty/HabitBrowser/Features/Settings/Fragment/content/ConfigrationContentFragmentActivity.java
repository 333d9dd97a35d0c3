/*
 * Builds the content settings screen from its XML resource and then reshapes it for the running
 * Android version. onCreate adds the preferences first, because init and setFragmentTransaction
 * look entries up by key and would find nothing before that. init removes or retitles entries by
 * API level, and setFragmentTransaction points three ad-block entries at their list fragments.
 * While the screen is open, onSharedPreferenceChanged keeps linked settings consistent, and
 * setSummary shows the text encoding's raw value while leaving other keys to the base class.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.adblock.ConfigrationAdBlockBlackListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.adblock.ConfigrationAdBlockPageWhiteListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.adblock.ConfigrationAdBlockWhiteListFragment;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class ConfigrationContentFragmentActivity extends AbstractPreferenceFragment {

	private void init() {
		initSummary();

		// On API 16 and up the plugin entry gets a different title, but from 19 up it is removed
		// below, so the new title is only seen on 16 to 18.
		if (Build.VERSION.SDK_INT >= 16) {
			try {
				Preference pref = findPreference("conf_general_enableplugin");
				pref.setTitle(App.getStrings(R.string.conf_general_enableplugin_jb));
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}

		// Each removal has its own try, so a missing key or failed cast on one entry does not stop
		// the others. From API 19 the reflow, reflow zoom, plugin, user-scalable and double-tap
		// entries are dropped; below 19 the text autosize entry is dropped instead.
		if (Build.VERSION.SDK_INT >= 19) {
			try {
				Preference preference = findPreference("pref_content_autoreflow");
				this.getPreferenceScreen().removePreference(preference);
			} catch (Exception ex) {
				Util.LogError(ex);
			}

			try {
				Preference preference = findPreference("pref_content_autoreflow_zoom");
				this.getPreferenceScreen().removePreference(preference);
			} catch (Exception ex) {
				Util.LogError(ex);
			}

			try {
				Preference preference = findPreference("conf_general_enableplugin");
				this.getPreferenceScreen().removePreference(preference);
			} catch (Exception ex) {
				Util.LogError(ex);
			}

			try {
				Preference preference = findPreference("conf_view_force_userscalable");
				((PreferenceCategory) findPreference("conf_content_text_category")).removePreference(preference);
			} catch (Exception ex) {
				Util.LogError(ex);
			}

			try {
				Preference preference = findPreference("pref_zoom_on_double_tap");
				((PreferenceCategory) findPreference("conf_content_text_category")).removePreference(preference);
			} catch (Exception ex) {
				Util.LogError(ex);
			}

			// Text zoom starts disabled while autosize is on (default true), matching the rule
			// onSharedPreferenceChanged applies when autosize later changes.
			if (App.getPreferenceBoolean("conf_content_text_autosize", true)) {
				try {
					findPreference("conf_view_textzoom").setEnabled(false);
				} catch (Exception ex) {
					Util.LogError(ex);
				}
			}
		} else {
			try {
				Preference preference = findPreference("conf_content_text_autosize");
				((PreferenceCategory) findPreference("conf_content_text_category")).removePreference(preference);
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
	}

	/**
	 * Each key must exist in the added XML; unlike in init, a missing one makes findPreference
	 * return null and the call throws out of onCreate.
	 */
	private void setFragmentTransaction() {
		Preference screen = findPreference("conf_general_adblock_blacklist");
		screen.setFragment(ConfigrationAdBlockBlackListFragment.class.getName());

		screen = findPreference("conf_general_adblock_whitelist");
		screen.setFragment(ConfigrationAdBlockWhiteListFragment.class.getName());

		screen = findPreference("conf_general_adblock_pagewhitelist");
		screen.setFragment(ConfigrationAdBlockPageWhiteListFragment.class.getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.configration_content);

		getActivity().setTitle(App.getStrings(R.string.conf_content_title));

		init();

		setFragmentTransaction();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);

		try {

			// Turning autofit off also clears autoreflow, and turning autoreflow on also sets
			// autofit, so autoreflow is never left on with autofit off. If these writes notify
			// this listener again, the re-entered branch finds autofit on or autoreflow off and
			// does nothing, so the chain stops after one step.
			if ("pref_content_autofit".equalsIgnoreCase(key)) {
				if (!App.getPreferenceBoolean("pref_content_autofit", true)) {
					App.setPreferenceBoolean("pref_content_autoreflow", false);
					// From API 19 the autoreflow checkbox was removed in init, so only the stored
					// value is cleared there; looking the checkbox up would give null.
					if (Build.VERSION.SDK_INT < 19) {
						CheckBoxPreference pref = (CheckBoxPreference) findPreference("pref_content_autoreflow");
						pref.setChecked(false);
						setSummary(pref);
					}
				}
			} else if ("pref_content_autoreflow".equals(key)) {
				if (App.getPreferenceBoolean("pref_content_autoreflow", true)) {
					App.setPreferenceBoolean("pref_content_autofit", true);
					CheckBoxPreference pref = (CheckBoxPreference) findPreference("pref_content_autofit");
					pref.setChecked(true);
					setSummary(pref);
				}
			} else if ("conf_content_text_autosize".equals(key)) {
				// Text zoom is editable only while autosize is off.
				if (App.getPreferenceBoolean("conf_content_text_autosize", true)) {
					findPreference("conf_view_textzoom").setEnabled(false);
				} else {
					findPreference("conf_view_textzoom").setEnabled(true);
				}
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	@Override
	protected void setSummary(Preference pref) {

		if (pref != null && pref.getKey() != null) {
			String key = pref.getKey();
			// The text encoding list shows its stored value rather than an entry label, and an
			// empty summary if reading it fails. Returning here skips the base class for this key
			// only.
			if ("conf_general_textencode".equals(key)) {
				ListPreference listPref = (ListPreference) pref;
				try {
					listPref.setSummary(listPref.getValue());
				} catch (Exception e) {
					listPref.setSummary("");
				}

				return;
			}
		}

		super.setSummary(pref);
	}
}
