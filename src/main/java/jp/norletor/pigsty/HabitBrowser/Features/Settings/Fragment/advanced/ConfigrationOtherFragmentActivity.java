/*
 * Settings screen for miscellaneous options. onCreate loads the configration_other XML, sets the
 * title and fills summaries. Clicks arrive through the base class, which sets this fragment as
 * click listener on every leaf item in onResume. Keys setting_export and setting_import hand the
 * host activity to Util.exportSettings or Util.importSettings.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.ConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class ConfigrationOtherFragmentActivity extends AbstractPreferenceFragment {

	private Drawable donateIcon = ImageUtil.readBitmapDrawableResourceFillColor(R.drawable.ic_donate, ThemeManager.getSelectThemeInfo().getThemeIcon());

	private void donate() {
		final Activity activity = this.getActivity();

		if (activity instanceof ConfigrationFragmentActivity) {
			final ConfigrationFragmentActivity conf = (ConfigrationFragmentActivity) activity;
			conf.donate(new ConfigrationFragmentActivity.OnConfigrationFragmentActivityListener() {
			});
		}
	}

	private void init() {
		this.initSummary();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before init so initSummary has items to describe.
		this.addPreferencesFromResource(R.xml.configration_other);
		this.getActivity().setTitle(App.getStrings(R.string.conf_other_title));
		this.init();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		// Items with no key or an unhandled key do nothing, yet the method still returns true, so
		// every click counts as handled.
		if (key == null || key.length() == 0) {
			// 何もしない
		} else if (key.equals("setting_export")) {
			// 設定のエクスポート
			Util.exportSettings(this.getActivity());

		} else if (key.equals("setting_import")) {
			// 設定のインポート
			Util.importSettings(this.getActivity());

		}

		return true;
	}


}
