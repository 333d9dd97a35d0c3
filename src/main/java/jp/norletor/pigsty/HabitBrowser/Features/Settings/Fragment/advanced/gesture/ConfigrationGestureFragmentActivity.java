/*
 * Shows the advanced gesture settings screen from the configration_gesture preference XML and sets
 * the activity title. A click on the preference keyed "conf_gesture_list" opens the gesture list
 * fragment in place of this one. Any other click goes to the shared preference handling in the
 * superclass.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.gesture;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;
import jp.norletor.pigsty.HabitBrowser.R;

public class ConfigrationGestureFragmentActivity
    extends AbstractPreferenceFragment {

  // ------------------------------------------------------------
  // Method

  /**
   * 初期化
   */
  private void init() {
    // サマリ設定
    initSummary();
  }

  // ------------------------------------------------------------
  // Activityライフサイクル

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // xmlのロード
    addPreferencesFromResource(R.xml.configration_gesture);
    // タイトル設定
    getActivity().setTitle(App.getStrings(R.string.conf_gesture));
    // init runs after addPreferencesFromResource, so the summary setup sees the preferences loaded
    // from the XML.
    init();
  }

  // ------------------------------------------------------------
  // Override

  @Override
  public boolean onPreferenceClick(Preference preference) {
    String preferenceKey = preference.getKey();
    boolean result = false;
    // A preference with a null or empty key is never matched here and falls through to the
    // superclass.
    if (preferenceKey != null && preferenceKey.length() != 0) {
      if (preferenceKey.equals("conf_gesture_list")) {
        // ジェスチャーリスト設定Fragment
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // getId() is the container this fragment sits in, so the list fragment takes its place,
        // and the back stack entry lets Back return here.
        transaction.replace(getId(), new ConfigrationGestureListFragmentActivity());
        transaction.addToBackStack(null);
        transaction.commit();
        result = true;
      }
    }
    // Only clicks not handled above reach the superclass, so its result decides them.
    if (result == false) {
      result = super.onPreferenceClick(preference);
    }
    return result;
  }

}
