/*
 * Shows the tab settings screen: onCreate loads the preference XML, sets the activity title, fills
 * in summaries, and then calls an empty transaction hook. Clicks, preference changes and summaries
 * are all passed to the base fragment unchanged, so the screen behaves like the base class apart
 * from its XML and title.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.tab;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * タブ設定のFragment。
 */
public class ConfigrationTabFragmentActivity extends AbstractPreferenceFragment
{

  /**
   * 初期化。
   */
  private void init()
  {
    this.initSummary();
  }

  /**
   * FragmentTransactionの設定。
   */
  private void setFragmentTransaction()
  {
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.addPreferencesFromResource(R.xml.configration_tab);
    this.getActivity().setTitle(App.getStrings(R.string.conf_tab_title));
    // Runs after addPreferencesFromResource, so the summaries are set on the preferences just
    // loaded.
    this.init();
    this.setFragmentTransaction();
  }

  @Override
  public boolean onPreferenceClick(final Preference preference)
  {
    return super.onPreferenceClick(preference);
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
  {
    super.onSharedPreferenceChanged(sharedPreferences, key);
  }

  @Override
  protected void setSummary(final Preference pref)
  {
    super.setSummary(pref);
  }

}
