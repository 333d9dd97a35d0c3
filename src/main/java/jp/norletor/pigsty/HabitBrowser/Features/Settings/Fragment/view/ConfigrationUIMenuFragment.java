/*
 * Supplies the menu settings screen's title and XML and routes the conf_item_settings entry to
 * MenuSettingDialog; all other clicks go to the common base fragment.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view;

import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Dialog.MenuSettingDialog;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * メニュー設定のFragment。
 */
public class ConfigrationUIMenuFragment extends AbstractConfigrationCommonFragment
{

  @Override
  protected int getTitleResourceId()
  {
    return R.string.conf_menulist_title;
  }

  @Override
  protected int getViewResourceId()
  {
    return R.xml.configration_ui_menu;
  }

  @Override
  public boolean onPreferenceClick(final Preference preference)
  {
    boolean res = false;

    final String key = preference.getKey();

    // Null or empty keys skip the comparisons and go straight to the base class.
    if (key == null || key.length() == 0)
    {
      res = super.onPreferenceClick(preference);
    }
    else if ("conf_item_settings".equals(key))
    {
      // Shows the dialog through its static helper with the hosting activity and reports the click
      // as handled without calling the base class.
      MenuSettingDialog.show(this.getActivity());
      res = true;
    }
    else
    {
      res = super.onPreferenceClick(preference);
    }
    return res;
  }

  @Override
  protected void setFragmentTransaction()
  {
  }

}
