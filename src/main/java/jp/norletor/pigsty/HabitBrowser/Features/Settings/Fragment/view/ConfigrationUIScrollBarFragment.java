/*
 * Gives the common settings fragment the scroll bar screen's title and preference XML; all
 * behaviour comes from the base class and the transaction hook does nothing.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view;

import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;

public class ConfigrationUIScrollBarFragment extends AbstractConfigrationCommonFragment
{

  @Override
  protected int getTitleResourceId()
  {
    return R.string.conf_general_scrollbar_title;
  }

  @Override
  protected int getViewResourceId()
  {
    return R.xml.configration_ui_scrollbar;
  }

  @Override
  protected void setFragmentTransaction()
  {
  }

}
