package jp.norletor.pigsty.HabitBrowser.Features.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ActionSelectDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ActionToolbarItemEditDialog;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Table.TableActionToolbar;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.actiontoolbar.ConfigrationToolbarFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.host.AppTestSupport;

/** The command slots' editors: the command picker, the action toolbar items, the quick menus and the gestures. */
@RunWith(RobolectricTestRunner.class)
public class CommandEditorsTest {

	/** Command 18 opens the settings; the page is opened as its header would open it. */
	static ConfigrationFragmentActivity openSettingsPage(BrowserActivity browser, Class<?> fragment) {
		AppTestSupport.run(18);
		Intent settings = shadowOf(browser).getNextStartedActivity();
		if (settings == null) {
			settings = shadowOf(browser).getNextStartedActivityForResult().intent;
		}
		assertEquals(ConfigrationFragmentActivity.class.getName(), settings.getComponent().getClassName());
		settings.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		return AppTestSupport.startFrom(ConfigrationFragmentActivity.class, settings);
	}

	/** Starts the activity that {@code from} started for a result, as the host does. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull(type.getSimpleName() + " was started", request);
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		return AppTestSupport.startFrom(type, request.intent);
	}

	@Test
	public void toolbarItemAddedWithItsCommandsRunsFromTheToolbar() {
		BrowserActivity browser = AppTestSupport.startBrowser();
		ConfigrationFragmentActivity settings = openSettingsPage(browser, ConfigrationToolbarFragmentActivity.class);
		int before = TableActionToolbar.selectAll().size();

		shadowOf(settings).clickMenuItem(1);
		ActionToolbarItemEditDialog edit = follow(settings, ActionToolbarItemEditDialog.class);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.DialogActionToolbarItemEditTapPanel).performClick();
		ActionSelectDialog select = follow(edit, ActionSelectDialog.class);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListView listView = list.getListView();
		System.out.println("ITEMS " + listView.getCount());
	}
}
