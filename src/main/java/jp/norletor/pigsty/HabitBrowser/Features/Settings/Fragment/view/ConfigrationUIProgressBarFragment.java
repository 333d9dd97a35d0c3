/*
 * Gives the common settings fragment the progress bar screen's title string and preference XML;
 * everything else, including setup and click handling, comes from the base class, and the
 * transaction hook is empty.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view;

import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;

public class ConfigrationUIProgressBarFragment extends AbstractConfigrationCommonFragment
{

  @Override
  protected int getTitleResourceId()
  {
    return R.string.conf_general_progressbar_title;
  }

  @Override
  protected int getViewResourceId()
  {
    return R.xml.configration_ui_progressbar;
  }

  @Override
  protected void setFragmentTransaction()
  {
  }

}
