/*
 * Settings page for simple gestures. It loads its preferences from an XML resource and sets the
 * activity title. Tapping the list entry opens the gesture list screen, and every other tap goes
 * to the base class.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.gestureSimple;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;
import jp.norletor.pigsty.HabitBrowser.R;

public class ConfigrationGestureSimpleFragmentActivity extends AbstractPreferenceFragment {

	/***********************************************************
	 * Initialize
	 ***********************************************************/

	// 初期化
	private void init(){
		initSummary();
	}

	/***********************************************************
	 * Override
	 ***********************************************************/

	/**
	 * 作成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.configration_gesture_simple);
		getActivity().setTitle(App.getStrings(R.string.conf_gesture_simple));

		// 初期化
		init();
	}

	/**
	 * OnTap
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean ret = false;

		String key = preference.getKey();
		// A null or empty key cannot match any entry, so such taps go straight to the base
		// handler.
		if (key != null && key.length() != 0){
			// ジェスチャー一覧
			if (key.equals("conf_gesture_simple_list")){
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				// The list replaces this fragment in the same container, found through this
				// fragment's own id, and the back stack entry lets Back return to this page.
				transaction.replace(getId(), new ConfigrationGestureSimpleListFragmentActivity());
				transaction.addToBackStack(null);
				transaction.commit();
				ret = true;
			}else{
				ret = super.onPreferenceClick(preference);
			}
		}else{
			ret = super.onPreferenceClick(preference);
		}

		return ret;
	}


}
