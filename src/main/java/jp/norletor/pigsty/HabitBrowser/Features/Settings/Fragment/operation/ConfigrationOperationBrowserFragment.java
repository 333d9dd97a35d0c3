/*
 * Settings screen for long-press behavior in the browser. Four keys ending in "_menu" open
 * ContextMenuEditDialog for the clicked key. Four list keys without that suffix show, as their
 * summary, the display label that matches the stored string value. The label is found by looking
 * up the value's position in a values array and reading the label at that same position in a
 * parallel label array. If the value is not in the array, the summary is left as it was.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation;

import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ContextMenuEditDialog;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * ブラウザ
 */
public class ConfigrationOperationBrowserFragment extends AbstractConfigrationCommonFragment {
	protected int getTitleResourceId() {
		return R.string.conf_operation_category_touch;
	}
	protected int getViewResourceId() {
		return R.xml.configration_operation_browser;
	}
	protected void setFragmentTransaction() {

	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key != null && key.length() != 0) {
			if (key.equals("conf_operation_linklongpress_menu")) {
				// All four menu branches make the same call with the clicked key itself, so the
				// dialog is told which menu to edit.
				ContextMenuEditDialog.show(getActivity(), key);
			}
			else if (key.equals("conf_operation_imagelongpress_menu")) {
				ContextMenuEditDialog.show(getActivity(), key);
			}
			else if (key.equals("conf_operation_imagelinklongpress_menu")) {
				ContextMenuEditDialog.show(getActivity(), key);
			}
			else if (key.equals("conf_operation_pagelongpress_menu")) {
				ContextMenuEditDialog.show(getActivity(), key);
			}
		}
		// super is always called and its result returned, after any dialog is shown.
		return super.onPreferenceClick(preference);
	}

	@Override
	protected void setSummary(Preference preference) {
		String key;
		if (preference != null && preference.getKey() != null) {
			key = preference.getKey();
			if (key.equals("conf_operation_linklongpress")) {
				// The stored value is a string, not an int. "0" is used when it is unset.
				String value = App.getPreferenceString("conf_operation_linklongpress", "0");
				int cnt = 0;
				// The values array and the conf_array_longpress_link label array pair up by index.
				// Example: if the value equals values[2], cnt is 2 when the match is found, and
				// label 2 becomes the summary.
				String[] values = App.getResourceArrayStringsValue(R.array.conf_array_longpress_link_values);
				for (String v : values) {
					if (value.equals(v)) {
						preference.setSummary(App.getResourceArrayStringValue(R.array.conf_array_longpress_link, cnt, ""));
						// The loop stops at the first match, so if a value appears twice, the
						// earlier label wins.
						break;
					}
					// cnt is increased only after a miss, so it always equals the index of the
					// entry being compared.
					cnt++;
				}
			}
			else if (key.equals("conf_operation_imagelongpress")) {
				String value = App.getPreferenceString("conf_operation_imagelongpress", "0");
				int cnt = 0;
				String[] values = App.getResourceArrayStringsValue(R.array.conf_array_longpress_image_values);
				for (String v : values) {
					if (value.equals(v)) {
						preference.setSummary(App.getResourceArrayStringValue(R.array.conf_array_longpress_image, cnt, ""));
						break;
					}
					cnt++;
				}
			}
			else if (key.equals("conf_operation_imagelinklongpress")) {
				String value = App.getPreferenceString("conf_operation_imagelinklongpress", "0");
				int cnt = 0;
				String[] values = App.getResourceArrayStringsValue(R.array.conf_array_longpress_imagelink_values);
				for (String v : values) {
					if (value.equals(v)) {
						preference.setSummary(App.getResourceArrayStringValue(R.array.conf_array_longpress_imagelink, cnt, ""));
						break;
					}
					cnt++;
				}
			}
			else if (key.equals("conf_operation_pagelongpress")) {
				// Page long press falls back to "1" rather than "0" when unset.
				String value = App.getPreferenceString("conf_operation_pagelongpress", "1");
				int cnt = 0;
				String[] values = App.getResourceArrayStringsValue(R.array.conf_array_longpress_page_values);
				for (String v : values) {
					if (value.equals(v)) {
						preference.setSummary(App.getResourceArrayStringValue(R.array.conf_array_longpress_page, cnt, ""));
						break;
					}
					cnt++;
				}
			}
			else {
				// Any other key keeps the base summary behavior.
				super.setSummary(preference);
			}
		}
		else {
			super.setSummary(preference);
		}
	}
}
