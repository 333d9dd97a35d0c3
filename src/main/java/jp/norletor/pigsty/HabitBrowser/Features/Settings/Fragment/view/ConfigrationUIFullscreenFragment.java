/*
 * Supplies the fullscreen settings screen's title and XML and, after base setup, removes the
 * hide-navigation-bar option on devices below API 19; on API 19 and above nothing is removed.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view;

import android.os.Build;
import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * 全画面設定のFragment。
 */
public class ConfigrationUIFullscreenFragment extends AbstractConfigrationCommonFragment
{

  @Override
  protected int getTitleResourceId()
  {
    return R.string.conf_operation_category_fullscreen;
  }

  @Override
  protected int getViewResourceId()
  {
    return R.xml.configration_ui_fullscreen;
  }

  @Override
  protected void init()
  {
    super.init();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) // 19
    {
      // Any exception from finding or removing the entry is logged rather than thrown, so init
      // still finishes and the screen opens.
      try
      {
        Preference pref = this.findPreference("conf_general_fullscreen_hide_navigationbar");
        this.getPreferenceScreen().removePreference(pref);
      }
      catch (final Exception ex)
      {
        Util.LogError(ex);
      }
    }
  }

  @Override
  protected void setFragmentTransaction()
  {
  }

}
