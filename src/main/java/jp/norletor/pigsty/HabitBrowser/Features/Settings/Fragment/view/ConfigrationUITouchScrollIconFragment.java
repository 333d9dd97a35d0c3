/*
 * Supplies the touch scroll icon screen's title and XML and, after base setup, bounds the size
 * slider around a base size derived from 0.8 cm.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view;

import jp.norletor.pigsty.HabitBrowser.Component.View.Preference.SeekBarPreference;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

public class ConfigrationUITouchScrollIconFragment extends AbstractConfigrationCommonFragment
{

  @Override
  protected int getTitleResourceId()
  {
    return R.string.conf_ui_touchscroll_title;
  }

  @Override
  protected int getViewResourceId()
  {
    return R.xml.configration_ui_touchscrollicon;
  }

  @Override
  protected void init()
  {
    super.init();

    final int size = (int)UIUtil.convertCmPx(0.8f);

    SeekBarPreference pref = (SeekBarPreference)this.findPreference("conf_ui_touchscroll_size");
    // The slider spans a third to three times the base size; e.g. a base of 90 px gives 30 to 270.
    // Integer division drops any remainder from the minimum.
    pref.setMinValue(size / 3);
    pref.setMaxValue(size * 3);
  }

  @Override
  protected void setFragmentTransaction()
  {
  }

}
