/*
 * Supplies the address bar screen's title and preference XML to the common settings fragment and
 * adds one click case: the suggestion entry opens its own settings dialog.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view;

import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Dialog.AddressbarSuggestSettingDialog;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * AddressBar設定のFragment。
 */
public class ConfigrationUIAddressBarFragment extends AbstractConfigrationCommonFragment
{

  @Override
  protected int getTitleResourceId()
  {
    return R.string.conf_view_bar_sort_addressbar;
  }

  @Override
  protected int getViewResourceId()
  {
    return R.xml.configration_ui_addressbar;
  }

  @Override
  public boolean onPreferenceClick(final Preference preference)
  {
    boolean res = false;

    final String key = preference.getKey();

    // An absent or empty key cannot match the suggestion entry, so the click goes to the base
    // class, as does any other key below.
    if (key == null || key.length() == 0)
    {
      res = super.onPreferenceClick(preference);
    }
    else if (key.equals("conf_content_suggest_addressbar_title"))
    {
      final AddressbarSuggestSettingDialog dialog = new AddressbarSuggestSettingDialog(this.getActivity());
      dialog.show();
      // Reports the click as handled; super.onPreferenceClick is not called for this key.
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
