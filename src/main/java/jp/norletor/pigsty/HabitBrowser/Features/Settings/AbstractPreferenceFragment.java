/*
 * Base for preference screens that keeps each item's summary showing its current value. On resume
 * it registers for SharedPreferences changes and sets itself as click listener on every leaf item;
 * on pause it undoes both. setSummary, setClickListener and removeClickListener recurse through
 * PreferenceScreen and PreferenceCategory children to reach nested items. A change to a stored
 * value calls onSharedPreferenceChanged, which refreshes only that key's summary. Subclasses fill
 * the screen, call initSummary once and override onPreferenceClick.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

public abstract class AbstractPreferenceFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Call only after preferences have been added, or the screen has nothing to walk; setSummary
	 * descends into groups below these top-level items.
	 */
	protected void initSummary() {
		final int size = this.getPreferenceScreen().getPreferenceCount();

		for (int i = 0; i < size; i++) {
			final Preference pref = this.getPreferenceScreen().getPreference(i);
			this.setSummary(pref);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// 外枠の設定
		final View v = super.onCreateView(inflater, container, bundle);
		// Pads the framework list by 10dp on the sides and 5dp at top and bottom, skipping this if
		// the view or list is absent.
		if (v != null) {
			final ListView listView = (ListView) v.findViewById(android.R.id.list);
			if (listView != null) {
				listView.setPadding(UIUtil.convertDpPx(10), UIUtil.convertDpPx(5),
						UIUtil.convertDpPx(10), UIUtil.convertDpPx(5));
			}
		}

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume: while paused, value changes update no summaries and clicks reach
		// no handler here.
		this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		this.removeClickListener(this.getPreferenceScreen());
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// False leaves the click unconsumed; subclasses override to act on keys.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		this.setClickListener(this.getPreferenceScreen());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference returns null for keys not on this screen, which setSummary ignores.
		this.setSummary(this.getPreferenceScreen().findPreference(key));
	}

	/**
	 * Recurses only into PreferenceScreen and PreferenceCategory; any other preference has its
	 * listener cleared directly.
	 */
	protected void removeClickListener(Preference pref) {
		if (pref != null) {
			if (pref instanceof PreferenceScreen) {
				final PreferenceScreen screenPref = (PreferenceScreen) pref;
				final int size = screenPref.getPreferenceCount();
				for (int i = 0; i < size; i++) {
					final Preference p = screenPref.getPreference(i);
					this.removeClickListener(p);
				}
			} else if (pref instanceof PreferenceCategory) {
				final PreferenceCategory categoryPref = (PreferenceCategory) pref;
				final int size = categoryPref.getPreferenceCount();
				for (int i = 0; i < size; i++) {
					final Preference p = categoryPref.getPreference(i);
					this.removeClickListener(p);
				}
			} else {
				pref.setOnPreferenceClickListener(null);
			}
		}
	}

	/**
	 * メインに戻す。
	 */
	public void returnMainActivity() {
		// With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing BrowserActivity in the task
		// are finished; any failure to start is swallowed.
		try {
			final Intent clearIntent = new Intent(App.getContext(), BrowserActivity.class);
			clearIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(clearIntent);
		} catch (Exception e) {
		}
	}

	protected void setClickListener(Preference pref) {
		if (pref != null) {
			if (pref instanceof PreferenceScreen) {
				final PreferenceScreen screenPref = (PreferenceScreen) pref;
				final int size = screenPref.getPreferenceCount();
				for (int i = 0; i < size; i++) {
					final Preference p = screenPref.getPreference(i);
					this.setClickListener(p);
				}
			} else if (pref instanceof PreferenceCategory) {
				final PreferenceCategory categoryPref = (PreferenceCategory) pref;
				final int size = categoryPref.getPreferenceCount();
				for (int i = 0; i < size; i++) {
					final Preference p = categoryPref.getPreference(i);
					this.setClickListener(p);
				}
			} else {
				pref.setOnPreferenceClickListener(this);
			}
		}
	}

	/**
	 * Picks the summary by preference type; types not listed keep whatever summary they already
	 * have.
	 */
	protected void setSummary(Preference pref) {
		if (pref != null) {
			if (pref instanceof PreferenceScreen) {
				final PreferenceScreen screenPref = (PreferenceScreen) pref;
				final int size = screenPref.getPreferenceCount();
				for (int i = 0; i < size; i++) {
					final Preference p = screenPref.getPreference(i);
					this.setSummary(p);
				}
			} else if (pref instanceof PreferenceCategory) {
				final PreferenceCategory categoryPref = (PreferenceCategory) pref;
				final int size = categoryPref.getPreferenceCount();
				for (int i = 0; i < size; i++) {
					final Preference p = categoryPref.getPreference(i);
					this.setSummary(p);
				}
			} else if (pref instanceof ListPreference) {
				final ListPreference listPref = (ListPreference) pref;
				try {
					// The stored value is used as an index into the entries: value "2" shows
					// entries[2]; a null, non-numeric or out-of-range value leaves an empty
					// summary.
					final int i = Integer.parseInt(listPref.getValue());
					listPref.setSummary(listPref.getEntries()[i]);
				} catch (Exception e) {
					listPref.setSummary("");
				}
			} else if (pref instanceof CheckBoxPreference) {
				final CheckBoxPreference checkPref = (CheckBoxPreference) pref;
				// Shows one fixed symbol character when checked and another when unchecked.
				checkPref.setSummary(checkPref.isChecked() ? "\u039F" : "\u2297");
			} else if (pref instanceof EditTextPreference) {
				final EditTextPreference editPref = (EditTextPreference) pref;
				editPref.setSummary(editPref.getText());
			} else if (pref instanceof MultiSelectListPreference) {
				final MultiSelectListPreference multiPref = (MultiSelectListPreference) pref;
				final StringBuilder sb = new StringBuilder();
				// Each selected value is parsed as an entry index: values "0" and "2" with entries
				// A, B, C give "A, C", in the set's iteration order. Bad values are skipped.
				for (String v : multiPref.getValues()) {
					try {
						final int i = Integer.parseInt(v);
						final CharSequence entry = multiPref.getEntries()[i];
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(entry);
					} catch (Exception e) {
						// 何もしない
					}
				}
				multiPref.setSummary(sb.toString());
			} else if (pref instanceof RingtonePreference) {
				final RingtonePreference ringtonePref = (RingtonePreference) pref;
				try {
					// Reads the ringtone URI stored under this key; a missing value or
					// unresolvable ringtone throws (for example getRingtone returning null), and
					// the summary becomes empty.
					final SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(getActivity());
					final String value = share.getString(ringtonePref.getKey(), "");
					final Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(value));
					ringtonePref.setSummary(ringtone.getTitle(getActivity()));
				} catch (Exception e) {
					ringtonePref.setSummary("");
				}
			}
		}
	}

}
