/*
 * Supplies the tab toolbar screen's title and XML and keeps two display options mutually
 * exclusive: when the favicon option is switched on the capture option is switched off, and the
 * reverse. Each change writes the stored value, unticks the other checkbox and refreshes its
 * summary.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * TabToolBar設定のFragment。
 */
public class ConfigrationUITabToolbarFragment extends AbstractConfigrationCommonFragment
{

  @Override
  protected int getTitleResourceId()
  {
    return R.string.conf_view_bar_sort_tabtoolbar;
  }

  @Override
  protected int getViewResourceId()
  {
    return R.xml.configration_ui_tabtoolbar;
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
  {
    super.onSharedPreferenceChanged(sharedPreferences, key);

    try
    {
      // Only a change that turns an option on triggers the reset; turning one off leaves the other
      // as it is. If the write below notifies this listener again, the other key now reads false
      // and nothing further happens.
      if ("conf_general_tabtoolbarbar_view_favicon".equalsIgnoreCase(key))
      {
        if (App.getPreferenceBoolean("conf_general_tabtoolbarbar_view_favicon", false))
        {
          App.setPreferenceBoolean("conf_general_tabtoolbarbar_view_capture", false);
          CheckBoxPreference pref = (CheckBoxPreference)this.findPreference("conf_general_tabtoolbarbar_view_capture");
          pref.setChecked(false);
          this.setSummary(pref);
        }
      }
      else if ("conf_general_tabtoolbarbar_view_capture".equals(key))
      {
        // The capture default comes from a boolean resource, while the favicon default is false.
        if (App.getPreferenceBoolean("conf_general_tabtoolbarbar_view_capture", App.getBool(R.bool.ui_tabtoolbar_show_thumbnail)))
        {
          App.setPreferenceBoolean("conf_general_tabtoolbarbar_view_favicon", false);
          CheckBoxPreference pref = (CheckBoxPreference)this.findPreference("conf_general_tabtoolbarbar_view_favicon");
          pref.setChecked(false);
          this.setSummary(pref);
        }
      }
    }
    catch (final Exception ex)
    {
      Util.LogError(ex);
    }

  }

  @Override
  protected void setFragmentTransaction()
  {
  }

}
