/*
 * Gives the common settings fragment the action toolbar screen's title string and preference XML;
 * setup, clicks and summaries come from that base class, and the transaction hook does nothing.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view;

import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * ActionBar設定のFragment。
 */
public class ConfigrationUIActionToolBarFragment extends AbstractConfigrationCommonFragment
{

  @Override
  protected int getTitleResourceId()
  {
    return R.string.conf_view_bar_sort_toolbar;
  }

  @Override
  protected int getViewResourceId()
  {
    return R.xml.configration_ui_actiontoolbar;
  }

  @Override
  protected void setFragmentTransaction()
  {
  }

}
