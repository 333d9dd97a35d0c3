/*
 * Supplies the menu icon screen's title and XML and changes one summary: after the base class sets
 * a summary, the pref_ui_nouse_menuicon checkbox gets the use-menu-icon summary text instead.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * メニューのアイコン設定のFragment。
 */
public class ConfigrationUIMenuIconFragment extends AbstractConfigrationCommonFragment
{

  @Override
  protected int getTitleResourceId()
  {
    return R.string.pref_ui_menuicon;
  }

  @Override
  protected int getViewResourceId()
  {
    return R.xml.configration_ui_menuicon;
  }

  @Override
  protected void setFragmentTransaction()
  {
  }

  @Override
  protected void setSummary(final Preference pref)
  {
    // The base summary is applied first so the override below replaces it rather than being
    // replaced.
    super.setSummary(pref);

    if (pref instanceof CheckBoxPreference)
    {
      try
      {
        // A checkbox with no key throws here; the catch logs it and leaves the summary set by the
        // base class.
        if (pref.getKey().equals("pref_ui_nouse_menuicon"))
        {
          pref.setSummary(App.getStrings(R.string.pref_ui_use_menuicon_summary));
        }
      }
      catch (final Exception ex)
      {
        Util.LogError(ex);
      }
    }
  }

}
