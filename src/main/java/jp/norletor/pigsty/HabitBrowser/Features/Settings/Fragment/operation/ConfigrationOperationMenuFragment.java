/*
 * Menu operation settings screen that only supplies its title and layout resource ids. All click,
 * summary and result handling is inherited from AbstractConfigrationCommonFragment.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation;

import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * メニュー
 */
public class ConfigrationOperationMenuFragment extends AbstractConfigrationCommonFragment {
	protected int getTitleResourceId() {
		return R.string.conf_operation_category_menu;
	}
	protected int getViewResourceId() {
		return R.xml.configration_operation_menu;
	}
	protected void setFragmentTransaction() {

	}
}
