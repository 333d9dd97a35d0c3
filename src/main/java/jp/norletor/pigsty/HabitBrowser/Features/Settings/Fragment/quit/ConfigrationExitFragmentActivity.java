/*
 * Builds the exit settings screen from its preference XML, sets the activity title, then fills in
 * the preference summaries; all click and change handling stays with the base fragment.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.quit;

import android.os.Bundle;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * 終了設定のFragment。
 */
public class ConfigrationExitFragmentActivity extends AbstractPreferenceFragment
{

  /**
   * 初期化。
   */
  private void init()
  {
    this.initSummary();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.addPreferencesFromResource(R.xml.configration_exit);
    this.getActivity().setTitle(App.getStrings(R.string.conf_exit_title));
    // Runs last, after the XML is loaded and the title set.
    this.init();
  }

}
