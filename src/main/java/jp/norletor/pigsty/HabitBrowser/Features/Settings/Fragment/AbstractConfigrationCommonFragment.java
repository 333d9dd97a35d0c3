/*
 * Template for settings screens. onCreate inflates the subclass's preference XML and sets the
 * activity title from the subclass's string resource. It then fills summaries through init and
 * finally calls setFragmentTransaction.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment;

import android.os.Bundle;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;

public abstract class AbstractConfigrationCommonFragment extends AbstractPreferenceFragment {

	protected abstract int getTitleResourceId();

	protected abstract int getViewResourceId();

	protected void init() {
		this.initSummary();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be added before init, because initSummary walks the screen.
		this.addPreferencesFromResource(this.getViewResourceId());
		this.getActivity().setTitle(App.getStrings(this.getTitleResourceId()));
		this.init();
		this.setFragmentTransaction();
	}

	protected abstract void setFragmentTransaction();

}
