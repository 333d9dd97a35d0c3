/*
 * Shows the general UI settings screen and opens the toolbar ordering dialog for two entries.
 * onCreate loads the XML, sets the title, fills in summaries and calls an empty transaction hook;
 * clicks on the top and bottom sort keys open ViewBarSortDialog, and every other click, change and
 * summary goes to the base fragment.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ViewBarSortDialog;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * UI設定のFragment。
 */
public class ConfigrationUIFragmentActivity extends AbstractPreferenceFragment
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

  /**
   * Toolbarの内容更新(Bottom)。
   */
  private void showToolbarSortBottom()
  {
    // Passes 1 as the dialog's second argument for the bottom bar; showToolbarSortTop passes 0.
    final ViewBarSortDialog dialog = new ViewBarSortDialog(this.getActivity(), 1);
    dialog.show();
  }

  /**
   * Toolbarの内容更新(Top)。
   */
  private void showToolbarSortTop()
  {
    final ViewBarSortDialog dialog = new ViewBarSortDialog(this.getActivity(), 0);
    dialog.show();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.addPreferencesFromResource(R.xml.configration_ui);
    this.getActivity().setTitle(App.getStrings(R.string.conf_ui_title));
    this.init();
    this.setFragmentTransaction();
  }

  @Override
  public boolean onPreferenceClick(final Preference preference)
  {
    boolean res = false;

    final String key = preference.getKey();

    // A null or empty key can match neither sort key, so the base class handles it.
    if (key == null || key.length() == 0)
    {
      res = super.onPreferenceClick(preference);
    }
    else if (key.equals("conf_view_bar_sort_top"))
    {
      this.showToolbarSortTop();
      // Both sort branches return true and skip super.onPreferenceClick, so only the dialog
      // responds to those keys.
      res = true;
    }
    else if (key.equals("conf_view_bar_sort_bottom"))
    {
      this.showToolbarSortBottom();
      res = true;
    }
    else
    {
      res = super.onPreferenceClick(preference);
    }
    return res;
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
