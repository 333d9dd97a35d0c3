/*
 * Shows the privacy preference screen: onCreate loads the preference XML, sets the title and fills
 * summaries. A click on a row whose key is in CLEAR_KEYS opens an OK/Cancel dialog with the
 * question at the same index, and OK runs the MainController clearing that matches that index.
 * Clicks on other rows go to the base class.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.privacy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import java.util.Arrays;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * Privacy settings. The clear rows ask their question and, on OK, clear as the exit does.
 */
public class ConfigrationPrivacyFragmentActivity extends AbstractPreferenceFragment {

	/**
	 * CLEAR_KEYS, CLEAR_QUESTIONS and the switch in clear share one index, so a new row must be
	 * added at the same position in all three. For example, index 4 is
	 * "conf_privacy_historyclear", which asks question 4 and runs clearHistory.
	 */
	private static final String[] CLEAR_KEYS = { "conf_privacy_cacheclear", "conf_privacy_cookieclear",
			"conf_privacy_formdataclear", "conf_privacy_geolocationclear", "conf_privacy_historyclear",
			"conf_privacy_passwordclear", "conf_save_search_historyclear", "conf_privacy_delete_html5" };

	private static final int[] CLEAR_QUESTIONS = { R.string.conf_privacy_cacheclear_question,
			R.string.conf_privacy_cookieclear_question, R.string.conf_privacy_formdataclear_question,
			R.string.conf_privacy_geolocationclear_question, R.string.conf_privacy_historyclear_question,
			R.string.conf_privacy_passwordclear_question, R.string.conf_save_search_historyclear_question,
			R.string.conf_privacy_delete_html5_question };

	/**
	 * Runs MainController's clearing for the row at this index of CLEAR_KEYS.
	 */
	private void clear(int index) {
		final MainController controller = MainController.getInstance();
		// An index outside 0 to 7 matches no case, so nothing is cleared.
		switch (index) {
		case 0: controller.clearCache(false); break;
		case 1: controller.clearCookie(); break;
		case 2: controller.clearFormdata(); break;
		case 3: controller.clearGeolocationAccess(); break;
		case 4: controller.clearHistory(); break;
		case 5: controller.clearPassword(); break;
		case 6: controller.clearSearchHistory(); break;
		case 7: controller.clearHtml5DB(); break;
		}
	}

	private void init() {
		this.initSummary();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.configration_privacy);
		this.getActivity().setTitle(App.getStrings(R.string.conf_privacy_title));
		this.init();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Rows not listed, and a null key, give -1.
		final int index = Arrays.asList(CLEAR_KEYS).indexOf(preference.getKey());

		if (index < 0) {
			return super.onPreferenceClick(preference);
		}

		// Clearing runs later, in the listener, when OK is pressed; this method returns before
		// that.
		UIUtil.showAlertDialogOkCancel(this.getActivity(), preference.getTitle().toString(),
				App.getStrings(CLEAR_QUESTIONS[index]), App.getStrings(R.string.dialog_ok),
				App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clear(index);
					}
				}, null);
		// True marks the click as handled, so the base class does not also see a clear row.
		return true;
	}

}
