/*
 * Checks that a language picked in Settings › General takes effect after a restart, and that every
 * translated resource folder agrees with the English one. The restart path goes through
 * pickAndRestart. It drives the picker dialog, runs the exit command and checks that the process
 * was killed. It then sets LocaleUtil's cached index by reflection, as a new process would have
 * it, before building a fresh BrowserActivity. The resource check reads the XML files into sorted
 * maps with two regular expressions, then compares names, sorted format placeholders and array
 * item counts for each folder.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings;

import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.idle;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.general.ConfigrationGeneralFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Util.Locale.LocaleUtil;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	// J85: the language picked on the General page shows on the next start (the app ends its process on exit)
	@Test
	public void pickedLanguageShowsAfterTheRestart() throws Exception {
		// Turned off before either restart, because pickAndRestart then expects the exit command
		// alone to have killed the process.
		App.setPreferenceBoolean("conf_exit_dialog", false);
		// The picker's item index is the locale's position in LocaleUtil's handle list plus one,
		// and the same number is stored as the preference. A locale at position 2 is item 3; an
		// absent locale gives indexOf -1, so item 0 would be clicked.
		pickAndRestart(LocaleUtil.getLocaleHandleList().indexOf(Locale.JAPANESE) + 1);
		// Command 44 flips JavaScript and toasts the new state, so the toast's language shows
		// which strings the restarted app loaded.
		run(44);
		assertEquals("JavaScriptを無効にしました", ShadowToast.getTextOfLatestToast());

		// The JavaScript setting outlives the restart, so this second toggle turns it back on and
		// the English toast reads enabled.
		pickAndRestart(LocaleUtil.getLocaleHandleList().indexOf(Locale.ENGLISH) + 1);
		run(44);
		assertEquals("JavaScript enabled", ShadowToast.getTextOfLatestToast());
	}

	// every translation has each shown string of res/values with the same placeholders, and its arrays the same items
	@Test
	public void translationsMatchTheEnglishNamesAndPlaceholders() throws Exception {
		Map<String, String> english = read("values/strings.xml", STRING);
		Map<String, String> arrays = read("values/arrays.xml", ARRAY);
		// Every folder under src/main/res whose name starts with values- counts, including
		// qualifier folders, so the expected 16 must change with any such folder added or removed.
		File[] languages = new File("src/main/res").listFiles((dir, name) -> name.startsWith("values-"));
		assertEquals(16, languages.length);
		for (File language : languages) {
			Map<String, String> strings = read(language.getName() + "/strings.xml", STRING);
			// A string missing from or extra in the translation fails here, with the folder name
			// as the message, before any placeholder is compared.
			assertEquals(language.getName(), english.keySet(), strings.keySet());
			for (String name : english.keySet()) {
				// Both lists are sorted, so a translation may reorder specifiers but must use the
				// same ones the same number of times: "%1$s of %2$d" and "%2$d: %1$s" both give
				// [%1$s, %2$d].
				assertEquals(language.getName() + " " + name, placeholders(english.get(name)), placeholders(strings.get(name)));
			}
			// Only arrays the translation defines are checked; one missing from English makes
			// arrays.get return null, count gives -1 and the assert fails.
			for (Map.Entry<String, String> array : read(language.getName() + "/arrays.xml", ARRAY).entrySet()) {
				assertEquals(language.getName() + " " + array.getKey(), count(arrays.get(array.getKey())), count(array.getValue()));
			}
		}
	}

	/**
	 * The lookahead skips a string whose translatable="false" comes right after its name; an
	 * attribute placed elsewhere is not seen. Reluctant .*? with DOTALL lets a value span lines
	 * and still stops at its own closing tag.
	 */
	private static final Pattern STRING = Pattern.compile("<string name=\"([^\"]+)\"(?! translatable=\"false\")[^>]*>(.*?)</string>", Pattern.DOTALL);
	private static final Pattern ARRAY = Pattern.compile("<string-array name=\"([^\"]+)\"[^>]*>(.*?)</string-array>", Pattern.DOTALL);

	private static Map<String, String> read(String path, Pattern entry) throws Exception {
		Map<String, String> entries = new TreeMap<>();
		// The path is relative to the working directory, so the test must run from the module
		// folder.
		Matcher m = entry.matcher(new String(Files.readAllBytes(new File("src/main/res", path).toPath()), "UTF-8"));
		while (m.find()) {
			// Group 1 is the name and group 2 the raw body; a name seen twice keeps its last body.
			entries.put(m.group(1), m.group(2));
		}
		return entries;
	}

	private static List<String> placeholders(String text) {
		List<String> found = new ArrayList<>();
		// Matches an optional position such as 1$, flags, width, optional precision and one
		// conversion letter; a literal %% is matched too, so its count must agree as well.
		Matcher m = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[sdfxXc%]").matcher(text);
		while (m.find()) {
			found.add(m.group());
		}
		found.sort(null);
		return found;
	}

	private static int count(String items) {
		// With limit -1, n item tags give n+1 pieces: "<item>a</item><item>b</item>" splits into
		// 3. Both sides carry the same offset.
		return items == null ? -1 : items.split("<item>", -1).length;
	}

	/** Picks the language in Settings › General, goes back, exits, and starts the browser as a new process. */
	private static void pickAndRestart(int index) throws Exception {
		ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		idle();
		CommandEditorsTest.openSettingsPage(browser.get(), ConfigrationGeneralFragmentActivity.class);
		CommandEditorsTest.clickPreference(CommandEditorsTest.SETTINGS.get(), "conf_language_locale_new");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
		assertEquals(index, App.getPreferenceInt("conf_language_locale_new", 0));
		CommandEditorsTest.SETTINGS.pause().stop().destroy();
		browser.resume();
		// Cleared so that wasKilled reflects only this exit, not the one from an earlier pick in
		// the same test.
		ShadowProcess.clearKilledProcesses();
		run(17);
		browser.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// the new process reads the setting again when LocaleUtil loads, and App.onCreate applies it
		Field cached = LocaleUtil.class.getDeclaredField("selectIndex");
		cached.setAccessible(true);
		cached.setInt(null, index);
		LocaleUtil.setLocale(null, index, true);
		// Built after the locale is applied, so this browser's toasts use the picked language.
		Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		idle();
	}
}
