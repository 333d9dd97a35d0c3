/*
 * Supplies the all-menu panel screen's title and XML, and after base setup caps its two count
 * sliders by how many 74 dp steps fit in the window.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view;

import android.graphics.Point;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.Preference.SeekBarPreference;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

public class ConfigrationUIAllMenuPanelFragment extends AbstractConfigrationCommonFragment
{

  @Override
  protected int getTitleResourceId()
  {
    return R.string.conf_ui_allmenupanel_title;
  }

  @Override
  protected int getViewResourceId()
  {
    return R.xml.configration_ui_allmenupanel;
  }

  @Override
  protected void init()
  {
    super.init();

    // Each step is the pixel value returned for 74 dp, and integer division drops any partial
    // step, e.g. a 1080 px wide window with 222 px steps allows 4.
    final int MinWidth = UIUtil.convertDpPx(74);
    final Point point = App.getWindowSize();

    // v_count is bounded by the window width and h_count by its height.
    SeekBarPreference pref = (SeekBarPreference)this.findPreference("conf_ui_allmenupanel_v_count");
    pref.setMaxValue(point.x / MinWidth);

    pref = (SeekBarPreference)this.findPreference("conf_ui_allmenupanel_h_count");
    pref.setMaxValue(point.y / MinWidth);
  }

  @Override
  protected void setFragmentTransaction()
  {
  }

}
