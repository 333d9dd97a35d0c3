/*
 * Builds the general settings screen and fills in what the XML cannot: the language choices, the
 * directory summaries and the user agent picker. onCreate adds the XML before init and
 * setFragmentTransaction, which find entries by key. Clicks on the two directory entries open a
 * folder chooser, and the user agent entry opens a single-choice dialog; each writes its choice
 * straight to the preferences through App. init and onSharedPreferenceChanged together keep the
 * home URL entry enabled when the home mode is "1".
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.general;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.FileChooseDialog;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Model.UserAgentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Table.TableUserAgent;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Locale.LocaleUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class ConfigrationGeneralFragmentActivity extends AbstractPreferenceFragment {

	private void init() {
		try {
			// Entry values are list indices as strings, so with three languages the values are
			// "0", "1" and "2", and a stored int of 1 selects the second language. Any failure
			// here is swallowed so the rest of init still runs.
			List<String> languageList = LocaleUtil.getLanguageList();
			ListPreference list = (ListPreference) findPreference("conf_language_locale_new");
			list.setEntries(languageList.toArray(new String[0]));

			String[] values = new String[languageList.size()];
			for (int i = 0, size = values.length; i < size; i++) {
				values[i] = String.valueOf(i);
			}
			list.setEntryValues(values);

			list.setValue(String.valueOf(App.getPreferenceInt("conf_language_locale_new", 0)));
		} catch (Exception e) {
			// noop
		}

		initSummary();

		// Both summaries fall back to the public Downloads folder when nothing is stored.
		String downloadDir = App.getPreferenceString("conf_general_downloaddir",
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
		findPreference("conf_general_downloaddir").setSummary(downloadDir);

		String captureDir = App.getPreferenceString("conf_general_capture",
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
		findPreference("conf_general_capture").setSummary(captureDir);

		// Here the URL entry is only ever enabled; after a change, onSharedPreferenceChanged sets
		// it both ways.
		if ("1".equals(App.getPreferenceString("conf_general_home", "0"))) {
			try {
				findPreference("conf_general_home_url").setEnabled(true);
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
	}

	private void setFragmentTransaction() {
		Preference screen = findPreference("conf_general_proxysetting");
		screen.setFragment(ConfigrationGeneralProxyFragmentActivity.class.getName());

		screen = findPreference("conf_general_search_provider");
		screen.setFragment(ConfigrationGeneralSearchEngineFragmentActivity.class.getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.configration_general);

		getActivity().setTitle(App.getStrings(R.string.conf_general_title));

		init();

		/*
		 * FragmentTransactionで画面遷移
		 */
		setFragmentTransaction();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key != null && key.length() != 0) {
			// Both directory entries open the chooser at the folder DownloadManager reports. They
			// store the picked path with every literal match of the quoted sequence replaced by
			// "/", and show the unreplaced path as the summary. Returning true marks the click as
			// handled, so the base class is not called.
			if (key.equals("conf_general_downloaddir")) {

				FileChooseDialog dialog = new FileChooseDialog(getActivity());
				dialog.setSelectDirectory(true);
				dialog.show(DownloadManager.getDownloadFolder().getAbsolutePath(), null, new FileChooseDialog.OnSelectListener() {
					public void OnCancel() {
						// noop
					}

					public void OnSelect(File file) {
						App.setPreferenceString("conf_general_downloaddir", file.getAbsolutePath().replaceAll(Pattern.quote("¥¥"), "/"));
						preference.setSummary(file.getAbsolutePath());
					}
				});

				return true;
			}

			if (key.equals("conf_general_capture")) {

				FileChooseDialog dialog = new FileChooseDialog(getActivity());
				dialog.setSelectDirectory(true);
				dialog.show(DownloadManager.getCaptureFolder().getAbsolutePath(), null, new FileChooseDialog.OnSelectListener() {
					public void OnCancel() {
						// noop
					}

					public void OnSelect(File file) {
						App.setPreferenceString("conf_general_capture", file.getAbsolutePath().replaceAll(Pattern.quote("¥¥"), "/"));
						preference.setSummary(file.getAbsolutePath());
					}
				});

				return true;
			}

			// The list starts with a default entry of id 0, followed by every stored user agent.
			// The loop leaves select at the index of the stored id, or at the list size when no id
			// matches, which is then reset to 0. Example: a stored id of 7 and table ids 3 and 7
			// give list ids 0, 3, 7 and select 2.
			if (key.equals("conf_general_useragent")) {
				long id = App.getPreferenceLong("conf_general_useragent", 0);

				final List<UserAgentInfo> uaList = new ArrayList<UserAgentInfo>();
				UserAgentInfo defalutInfo = new UserAgentInfo();
				defalutInfo.setId(0L);
				defalutInfo.setName(App.getStrings(R.string.conf_general_useragent_default));
				uaList.add(defalutInfo);
				uaList.addAll(TableUserAgent.selectAll());

				int select = 0;
				for (UserAgentInfo info : uaList) {
					if (info.getId() == id) {
						break;
					}
					++select;
				}
				if (select >= uaList.size()) {
					select = 0;
				}

				String[] uaArray = new String[uaList.size()];
				for (int i = 0, size = uaList.size(); i < size; i++) {
					uaArray[i] = uaList.get(i).getName();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(true);
				builder.setTitle(App.getStrings(R.string.conf_general_useragent));
				builder.setSingleChoiceItems(uaArray, select, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is an index into uaList, so the saved value is that entry's id;
						// picking the default entry saves 0.
						App.setPreferenceLong("conf_general_useragent", uaList.get(which).getId());
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.show();
				alert.setCanceledOnTouchOutside(true);
			}
		}

		// The user agent branch does not return, so after its dialog is shown the click still
		// reaches the base class.
		return super.onPreferenceClick(preference);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);

		try {

			if ("conf_general_home".equals(key)) {
				Preference pref = findPreference("conf_general_home_url");
				if ("1".equals(App.getPreferenceString("conf_general_home", "0"))) {
					pref.setEnabled(true);
				} else {
					pref.setEnabled(false);
				}
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	@Override
	protected void setSummary(Preference pref) {

		// The user agent summary is the stored entry's name, or the default label when the id has
		// no row, as with 0. The base class is still called for every key, this one included.
		if (pref != null && pref.getKey() != null) {
			if (pref.getKey().equals("conf_general_useragent")) {
				String uaName = App.getStrings(R.string.conf_general_useragent_default);

				UserAgentInfo info = TableUserAgent.select(App.getPreferenceLong("conf_general_useragent", 0));
				if (info != null) {
					uaName = info.getName();
				}
				pref.setSummary(uaName);
			}
		}

		super.setSummary(pref);
	}
}
