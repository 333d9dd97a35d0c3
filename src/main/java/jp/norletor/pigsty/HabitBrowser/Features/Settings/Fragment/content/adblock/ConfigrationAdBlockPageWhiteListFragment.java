/*
 * Ad-block list screen variant that reports kind 2 and the page whitelist string; everything else
 * comes from ConfigrationAdBlockListFragment.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.adblock;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.R;

public class ConfigrationAdBlockPageWhiteListFragment extends ConfigrationAdBlockListFragment {

	@Override
	public int getAdBlockKind() {
		return 2;
	}

	@Override
	public String getAdBlockName() {
		return App.getStrings(R.string.conf_general_adblock_pagewhitelist);
	}
}
