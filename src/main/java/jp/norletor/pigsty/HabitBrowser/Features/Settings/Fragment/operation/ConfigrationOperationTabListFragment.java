/*
 * Lets the user assign an action ID to each tab-list gesture (long press, swipe up, swipe down)
 * and to each new-tab-button gesture, with every choice stored as an integer preference under that
 * gesture's key. A row's summary shows the action name for the stored ID or for a per-key default.
 * Clicking a row opens ActionSelectDialog with that value. The selection returns through
 * onActivityResult, which saves it and refreshes the row. The new-tab-button keys are the same
 * strings that ConfigrationOperationNewTabFragment reads and writes, so both screens show and
 * change one shared set of values.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.operation;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ActionSelectDialog;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * タブ一覧・新規タブボタン操作画面Fragment
 *
 */
public class ConfigrationOperationTabListFragment extends AbstractConfigrationCommonFragment {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getViewResourceId() {
		return R.xml.configration_operation_tablist;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getTitleResourceId() {
		return R.string.conf_operation_category_touch_tabbar;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setFragmentTransaction() {
	}

	/**
	 * アクション選択Activity処理後に呼び出される
	 * @param requestCode リクエストコード
	 * @param resultCode リザルトコード
	 * @param data データ
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Anything other than an OK result for REQUEST_ACTIONSELECT with non-null data is ignored,
		// so cancelling keeps the old action.
		if(requestCode == ActionSelectDialog.REQUEST_ACTIONSELECT && resultCode == Activity.RESULT_OK && data != null) {
			// A result without ACTIONID is stored as 0, the same value the new-tab swipe keys use
			// when nothing is saved.
			final int action = data.getIntExtra("ACTIONID", 0);
			final String key = data.getStringExtra("KEY");
			// KEY is the string given to ActionSelectDialog.show in onPreferenceClick, so the
			// value goes back under the key of the row that was clicked.
			App.setPreferenceInt(key, action);
			// If the key is not on this screen, findPreference returns null and only the stored
			// value is updated.
			Preference pref = findPreference(key);
			if(pref != null) {
				pref.setSummary(ActionToolbarManager.getActionName(action));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setSummary(final Preference pref) {
		// Rows with no preference or no key fall through to the base class.
		if(pref != null && pref.getKey() != null) {
			String key = pref.getKey();
			if(key.equals("conf_operation_tablistlongpress")) {
				// The tab-list long press and swipe-up both fall back to 3, and swipe-down falls
				// back to 9. For example, with nothing saved the long-press row shows
				// getActionName(3).
				int defautValue = App.getPreferenceInt("conf_operation_tablistlongpress", 3);
				pref.setSummary(ActionToolbarManager.getActionName(defautValue));
			} else if(key.equals("conf_operation_tablistswipe_top")) {
				int defautValue = App.getPreferenceInt("conf_operation_tablistswipe_top", 3);
				pref.setSummary(ActionToolbarManager.getActionName(defautValue));
			} else if(key.equals("conf_operation_tablistswipe_bottom")) {
				int defautValue = App.getPreferenceInt("conf_operation_tablistswipe_bottom", 9);
				pref.setSummary(ActionToolbarManager.getActionName(defautValue));
			} else if(key.equals("conf_operation_newtabbutton_longpress")) {
				// From here on the keys and defaults (31 for long press, 0 for every swipe) match
				// those in ConfigrationOperationNewTabFragment, so a change made on either screen
				// appears on both.
				int defautValue = App.getPreferenceInt("conf_operation_newtabbutton_longpress", 31);
				pref.setSummary(ActionToolbarManager.getActionName(defautValue));
			} else if(key.equals("conf_operation_newtabbutton_vswipe_top")) {
				int defautValue = App.getPreferenceInt("conf_operation_newtabbutton_vswipe_top", 0);
				pref.setSummary(ActionToolbarManager.getActionName(defautValue));
			} else if(key.equals("conf_operation_newtabbutton_vswipe_bottom")) {
				int defautValue = App.getPreferenceInt("conf_operation_newtabbutton_vswipe_bottom", 0);
				pref.setSummary(ActionToolbarManager.getActionName(defautValue));
			} else if(key.equals("conf_operation_newtabbutton_hswipe_left")) {
				int defautValue = App.getPreferenceInt("conf_operation_newtabbutton_hswipe_left", 0);
				pref.setSummary(ActionToolbarManager.getActionName(defautValue));
			} else if(key.equals("conf_operation_newtabbutton_hswipe_right")) {
				int defautValue = App.getPreferenceInt("conf_operation_newtabbutton_hswipe_right", 0);
				pref.setSummary(ActionToolbarManager.getActionName(defautValue));
			} else {
				// Any other key keeps the base class's summary.
				super.setSummary(pref);
			}
		} else {
			super.setSummary(pref);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		// getKey is called directly, so a null preference is not tolerated here.
		String key = preference.getKey();
		// A null or empty key never opens the dialog.
		if(key != null && key.length() != 0 ) {
			if(key.equals("conf_operation_tablistlongpress")) {
				// The dialog is seeded with the same key and default that setSummary uses for this
				// row. This fragment is passed so that the result is delivered back to its
				// onActivityResult.
				int defautValue = App.getPreferenceInt("conf_operation_tablistlongpress", 3);
				ActionSelectDialog.show(
					getActivity(), this,
					defautValue ,
					"conf_operation_tablistlongpress");
			} else if(key.equals("conf_operation_tablistswipe_top")) {
				int defautValue = App.getPreferenceInt("conf_operation_tablistswipe_top", 3);
				ActionSelectDialog.show(
					getActivity(), this,
					defautValue ,
					"conf_operation_tablistswipe_top");
			} else if(key.equals("conf_operation_tablistswipe_bottom")) {
				int defautValue = App.getPreferenceInt("conf_operation_tablistswipe_bottom", 9);
				ActionSelectDialog.show(
					getActivity(), this,
					defautValue ,
					"conf_operation_tablistswipe_bottom");
			} else if(key.equals("conf_operation_newtabbutton_longpress")) {
				// These new-tab-button branches must keep the same defaults as setSummary above,
				// or the dialog's first selection will differ from the summary shown.
				int defautValue = App.getPreferenceInt("conf_operation_newtabbutton_longpress", 31);
				ActionSelectDialog.show(
					getActivity(), this,
					defautValue ,
					"conf_operation_newtabbutton_longpress");
			} else if(key.equals("conf_operation_newtabbutton_vswipe_top")) {
				int defautValue = App.getPreferenceInt("conf_operation_newtabbutton_vswipe_top", 0);
				ActionSelectDialog.show(
					getActivity(), this,
					defautValue,
					"conf_operation_newtabbutton_vswipe_top");
			} else if(key.equals("conf_operation_newtabbutton_vswipe_bottom")) {
				int defautValue = App.getPreferenceInt("conf_operation_newtabbutton_vswipe_bottom", 0);
				ActionSelectDialog.show(
					getActivity(), this,
					defautValue,
					"conf_operation_newtabbutton_vswipe_bottom");
			} else if(key.equals("conf_operation_newtabbutton_hswipe_left")) {
				int defautValue = App.getPreferenceInt("conf_operation_newtabbutton_hswipe_left", 0);
				ActionSelectDialog.show(
					getActivity(), this,
					defautValue,
					"conf_operation_newtabbutton_hswipe_left");
			} else if(key.equals("conf_operation_newtabbutton_hswipe_right")) {
				int defautValue = App.getPreferenceInt("conf_operation_newtabbutton_hswipe_right", 0);
				ActionSelectDialog.show(
					getActivity(), this,
					defautValue,
					"conf_operation_newtabbutton_hswipe_right");
			}
		}
		// The base class's handler runs after every click, whether or not a dialog was opened, and
		// its return value is passed through.
		return super.onPreferenceClick(preference);
	}
}
