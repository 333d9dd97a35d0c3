/*
 * Shows the quick menu preference screen loaded from XML, sets the activity title and fills in
 * summaries through the base class. Tapping the right or left entry swaps this fragment for the
 * item settings fragment of that side and puts the swap on the back stack, so Back returns here.
 * Any other key, including a null or empty one, is handed to the base class click handling.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.quickmenu;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;
import jp.norletor.pigsty.HabitBrowser.R;

public class ConfigrationQuickmenuFragmentActivity extends AbstractPreferenceFragment {

    private void init() {
        this.initSummary();
    }

    /* (非 Javadoc)
     * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.addPreferencesFromResource(R.xml.configration_quickmenu);

        this.getActivity().setTitle(App.getStrings(R.string.conf_quickmenu_title));

        this.init();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean ret = false;

        // The do-while(false) lets an empty key break out early and still reach the base-class
        // fallback below.
        do {
            String key = preference.getKey();
            if (key == null || key.length() == 0) {
                break;
            }

            if (key.equals("conf_quickmenu_right")) {

                FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
                // Replaces the container that holds this fragment, found by its own id, with the
                // settings for the right side.
                transaction.replace(this.getId(), new ConfigrationQuickmenuItemFragmentActivity("right"));
                transaction.addToBackStack(null);
                transaction.commit();
                ret = true;

            } else if (key.equals("conf_quickmenu_left")) {

                FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
                transaction.replace(this.getId(), new ConfigrationQuickmenuItemFragmentActivity("left"));
                transaction.addToBackStack(null);
                transaction.commit();
                ret = true;

            }

        } while (false);

        // Keys not handled above go to the base class; the returned flag tells the caller whether
        // the click was consumed.
        if (!ret) {
            ret = super.onPreferenceClick(preference);
        }
        return ret;
    }
}
