/*
 * Robolectric tests that drive a running BrowserActivity by calling, as the web engine would, the
 * WebViewClient and WebChromeClient installed on the current tab's WebView. The checks fall on the
 * effects the user sees: stored history and favicons, navigation and the back key, links handed to
 * other apps, internal URLs, JavaScript dialogs, authentication, SSL and geolocation prompts, file
 * choosers, full-screen video and the text-area editor. Ad blocking, setting, user-agent and URL
 * patterns, and user scripts are covered as well. enter types into the address bar, load replays
 * the engine's callbacks in the order a page load produces them, and open does both. Because
 * history, ad lists and patterns are written or loaded off the test thread, many checks poll with
 * waitFor. Where several link checks run close together, the test idles three seconds first.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import static jp.norletor.pigsty.HabitBrowser.Features.Browser.StartIntentsTest.back;
import static jp.norletor.pigsty.HabitBrowser.Features.Browser.StartIntentsTest.waitFor;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.idle;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.loadedUrl;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.nowTab;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.run;
import static jp.norletor.pigsty.HabitBrowser.host.AppTestSupport.startBrowser;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Model.AdBlockItemInfo;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Table.TableAdBlock;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Util.AdBlockManager;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.ArchiveActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkActivity;
import jp.norletor.pigsty.HabitBrowser.Util.Favicon.FaviconManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.SpecialViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.Download.DownloadActivity;
import jp.norletor.pigsty.HabitBrowser.Features.History.HistoryActivity;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Model.SettingPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Table.TableSettingPattern;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Util.SettingPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.ConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Model.UrlPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Model.UserAgentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Table.TableUserAgent;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Model.UserAgentPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Table.TableUserAgentPattern;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Util.UserAgentPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScript;

/** J10–J23: pages in a tab, as the web engine reports them through the app's own clients. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

	/** Types {@code url} into the address bar and goes, as the user does. */
	static void enter(Activity activity, String url) {
		EditText urlText = activity.findViewById(R.id.AddressbarSuggestLayoutTextView);
		urlText.setText(url);
		// GO runs the bar's own editor-action handling. The idle that follows lets the loadUrl it
		// posts reach the tab's view.
		urlText.onEditorAction(EditorInfo.IME_ACTION_GO);
		idle();
	}

	static WebViewClient client() {
		// Read from the shadow on every call, so after a tab switch this is the client of the new
		// current tab.
		return shadowOf(nowTab().getWebView()).getWebViewClient();
	}

	static WebChromeClient chrome() {
		// Like client, this follows whichever tab is current when it is called.
		return shadowOf(nowTab().getWebView()).getWebChromeClient();
	}

	/** What the engine reports while it loads {@code url} with {@code title} in the current tab. */
	static HabitWebView load(String url, String title) {
		HabitWebView view = nowTab().getWebView();
		// Fails at once if the tab was not asked to load url, so load must follow enter or the
		// opening of a tab on that URL.
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The callbacks run in the order of a real load: started, history entry, progress 100,
		// title, finished.
		client.onPageStarted(view, url, null);
		// The pushed history entry is what lets getUrl, goBack and goForward on the shadow move
		// between the pages.
		shadowOf(view).pushEntryToHistory(url);
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
		client.onPageFinished(view, url);
		// Runs the work that the callbacks posted to the main looper.
		idle();
		return view;
	}

	static HabitWebView open(Activity activity, String url) {
		enter(activity, url);
		// The URL doubles as the page title.
		return load(url, url);
	}

	@Test
	public void pageLoadStoresHistoryTitleAndFavicon() throws Exception {
		BrowserActivity activity = startBrowser();
		enter(activity, "http://example.com/page");
		HabitWebView view = load("http://example.com/page", "Example page");
		// A 16×16 bitmap filled with one colour is reported as the page's icon, to be cached under
		// the page URL's key.
		Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		icon.eraseColor(0xFF3366CC);
		chrome().onReceivedIcon(view, icon);

		// History is written off the test thread, so this polls until the row exists with the
		// received title. An access count of 1 shows the visit was counted once.
		waitFor(() -> TableHistory.selectUrl("http://example.com/page", 1).size() == 1
				&& "Example page".equals(TableHistory.selectUrl("http://example.com/page", 1).get(0).getTitle()));
		assertEquals(1L, TableHistory.selectUrl("http://example.com/page", 1).get(0).getAccessCount());
		waitFor(() -> FaviconManager.get(FaviconManager.createCacheKey("http://example.com/page")) != null);
	}

	@Test
	public void backForwardReloadHomeAndBackKey() {
		BrowserActivity activity = startBrowser();
		open(activity, "http://example.com/a");
		open(activity, "http://example.com/b");

		HabitWebView view = nowTab().getWebView();

		// The tab's WebView keeps the pages; the engine moves through its history.
		run(1);
		// Action ids 1, 2 and 3 call goBack, goForward and reload on the same view, as each
		// invocation count shows.
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertEquals("http://example.com/a", view.getUrl());
		run(2);
		assertEquals(1, shadowOf(view).getGoForwardInvocations());
		assertEquals("http://example.com/b", view.getUrl());
		run(3);
		assertEquals(1, shadowOf(view).getReloadInvocations());
		// With a page behind it, the back key also goes back in the page history, which raises the
		// count to 2.
		back(activity);
		assertEquals(2, shadowOf(view).getGoBackInvocations());
		// Action 21 loads the home page in the current tab.
		run(21);
		assertEquals("habit:home", loadedUrl());

		MainController.getInstance().getTabManager().addNewTab("http://example.com/second", true);
		idle();
		// The second tab was opened straight onto a URL, and back closes it, leaving one tab.
		back(activity);
		assertEquals(1, MainController.getInstance().getTabManager().getTabCount());
		back(activity);
		back(activity);
		back(activity);
		// The further presses end at the exit confirmation. Its negative button keeps the activity
		// running.
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals(App.getStrings(R.string.dialog_exit_title), shadowOf(exit).getTitle().toString());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		// A long press of back shows a dialog at once, and its positive button finishes the
		// activity.
		activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	/** Presses a button of the dialog shown last, as the user does. */
	static void press(int which) {
		// The idle lets work posted by the click handler run before the test checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** The user taps a link on the page. */
	static void tap(View view) {
		// A down and an up event 10 ms apart at (5, 5) make a short tap on the view. Each link
		// check below comes just after one.
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static Intent started() {
		// Links handed over are started through the application's context, so they show up in its
		// queue. Gives null when nothing was started.
		return shadowOf(App.getInstance()).getNextStartedActivity();
	}

	@Test
	public void linksToOtherAppsAreHandedOverAndPopupsOpenTabs() {
		BrowserActivity activity = startBrowser();
		HabitWebView view = open(activity, "http://example.com/links");
		WebViewClient client = client();
		idle(3); // UrlPatternManager lets six URL checks through per three seconds

		tap(view);
		// true means the browser took the URL from the engine. A tel: link becomes ACTION_DIAL
		// with the same data.
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:0123"));
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0123", dial.getDataString());
		tap(view);
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@example.com"));
		assertEquals(Intent.ACTION_SENDTO, started().getAction());
		tap(view);
		assertTrue(client.shouldOverrideUrlLoading(view, "geo:35.0,139.0"));
		assertEquals("geo:35.0,139.0", started().getDataString());
		tap(view);
		assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
		Intent scan = started();
		assertEquals("zxing://scan/", scan.getDataString());
		assertEquals("com.example.scan", scan.getPackage());
		assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(scan.getComponent());

		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app"));
		android.content.pm.ResolveInfo storeApp = new android.content.pm.ResolveInfo();
		storeApp.activityInfo = new android.content.pm.ActivityInfo();
		storeApp.activityInfo.packageName = "com.example.store";
		storeApp.activityInfo.name = "com.example.store.Details";
		// A resolver is registered for the market intent, so the package manager reports an app
		// that handles it.
		shadowOf(App.getInstance().getPackageManager()).addResolveInfoForIntent(store, storeApp);
		tap(view);
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.app"));
		assertEquals("market://details?id=com.example.app", started().getDataString());

		// The transport inside the message is how a new window's WebView goes back to the engine.
		WebView.WebViewTransport transport = view.new WebViewTransport();
		Message message = Message.obtain(new Handler(Looper.getMainLooper()));
		message.obj = transport;
		// true accepts the new window. After idling there are two tabs, and the transport holds
		// the view of the new current tab.
		assertTrue(chrome().onCreateWindow(view, false, true, message));
		idle();
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
		assertSame(nowTab().getWebView(), transport.getWebView());
	}

	@Test
	public void internalUrlsOpenTheirScreens() {
		BrowserActivity activity = startBrowser();
		String[][] screens = {
				{"habit:bookmarks", BookmarkActivity.class.getName()},
				{"habit:historys", HistoryActivity.class.getName()},
				{"habit:downloads", DownloadActivity.class.getName()},
				{"habit:settings", ConfigrationFragmentActivity.class.getName()},
				{"habit:archives", ArchiveActivity.class.getName()},
				{"bookmark:0", BookmarkActivity.class.getName()},
		};
		// The idle(3) before entries 0 and 3 keeps each batch at three checks.
		for (int i = 0; i < screens.length; i++) {
			String[] screen = screens[i];
			if (i % 3 == 0) {
				idle(3); // UrlPatternManager lets six URL checks through per three seconds
			}
			enter(activity, screen[0]);
			// The internal URL is the assertion message, so a failure names the page that opened
			// the wrong screen.
			assertEquals(screen[0], screen[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// Unlike the others, habit:home stays in the tab and shows the speed dial.
		enter(activity, "habit:home");
		assertTrue(SpecialViewManager.isSpeeddialView(nowTab()));
		assertTrue(activity.findViewById(R.id.MainLayoutSpeedDialPanel).isShown());
	}

	/** A JsResult the way the engine makes one: its answer arrives at the receiver. */
	static final class Answer implements JsResult.ResultReceiver {
		/**
		 * Answers are kept in the order they arrive, one text per dialog.
		 */
		final List<String> answers = new ArrayList<>();

		@Override
		public void onJsResultComplete(JsResult result) {
			// A prompt's answer carries the typed text after a colon, so a confirmed prompt
			// holding "Taro" becomes "true:Taro".
			answers.add(String.valueOf(result.getResult()) + (result instanceof JsPromptResult ? ":" + ((JsPromptResult) result).getStringResult() : ""));
		}
	}

	@Test
	public void jsDialogsAnswerThroughTheirResult() {
		BrowserActivity activity = startBrowser();
		HabitWebView view = open(activity, "http://example.com/js");
		Answer answer = new Answer();

		// true tells the engine that the app shows its own dialog and will answer through the
		// JsResult.
		assertTrue(chrome().onJsAlert(view, "http://example.com/js", "Hello", new JsResult(answer)));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(alert).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);

		JsResult confirm = new JsResult(answer);
		assertTrue(chrome().onJsConfirm(view, "http://example.com/js", "Sure?", confirm));
		press(DialogInterface.BUTTON_NEGATIVE);
		// The shadow records that the confirm was cancelled by the negative button.
		assertTrue(shadowOf(confirm).wasCancelled());

		assertTrue(chrome().onJsPrompt(view, "http://example.com/js", "Name?", "abc", new JsPromptResult(answer)));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) shadowOf(prompt).getView();
		// The typed text is what the prompt returns when its positive button is pressed.
		field.setText("Taro");
		press(DialogInterface.BUTTON_POSITIVE);

		assertTrue(chrome().onJsBeforeUnload(view, "http://example.com/js", "Leave?", new JsResult(answer)));
		press(DialogInterface.BUTTON_POSITIVE);
		idle();

		// The answers arrive in order, with the typed text riding on the prompt's answer.
		assertEquals(List.of("true", "true:Taro", "true"), answer.answers);
		// Returning true from onJsTimeout lets a long-running script keep going.
		assertTrue(chrome().onJsTimeout());
	}

	@Test
	public void basicAuthHandsIdAndPasswordToHandler() {
		BrowserActivity activity = startBrowser();
		HabitWebView view = open(activity, "http://example.com/secret");
		final String[] given = new String[2];
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public boolean useHttpAuthUsernamePassword() {
				// false means the handler offers no stored credentials, so the app must ask the
				// user.
				return false;
			}

			@Override
			public void proceed(String username, String password) {
				// Keeps what proceed receives so the test can compare it with what was typed.
				given[0] = username;
				given[1] = password;
			}
		};
		client().onReceivedHttpAuthRequest(view, handler, "example.com", "realm");
		idle();

		// The app's own authentication dialog. OK hands the id and password typed into its two
		// fields to proceed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ComponentDialogBasicAuthenticationIdEditText)).setText("user1");
		((EditText) dialog.findViewById(R.id.ComponentDialogBasicAuthenticationPasswordEditText)).setText("pass1");
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertArrayEquals(new String[] {"user1", "pass1"}, given);
	}

	@Test
	public void sslErrorPromptAndGeolocationPrompt() {
		BrowserActivity activity = startBrowser();
		HabitWebView view = open(activity, "https://example.com/tls");
		final List<String> calls = new ArrayList<>();
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() {
				calls.add("proceed");
			}

			@Override
			public void cancel() {
				calls.add("cancel");
			}
		};
		client().onReceivedSslError(view, handler, null);
		// A positive answer continues through proceed and a negative one calls cancel, and the
		// handler records both in that order.
		press(DialogInterface.BUTTON_POSITIVE);
		client().onReceivedSslError(view, handler, null);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("proceed", "cancel"), calls);

		// The prompt is answered at once with no dialog pressed: the origin is allowed, and the
		// answer is not retained.
		chrome().onGeolocationPermissionsShowPrompt("https://example.com",
				(origin, allow, retain) -> calls.add(origin + " " + allow + " " + retain));
		assertEquals("https://example.com true false", calls.get(2));
	}

	@Test
	public void fileUploadChooserResultReachesPage() throws Exception {
		BrowserActivity activity = startBrowser();
		HabitWebView view = open(activity, "http://example.com/upload");
		final List<Object> picked = new ArrayList<>();
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			@Override public int getMode() { return MODE_OPEN; }
			@Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
			@Override public boolean isCaptureEnabled() { return false; }
			@Override public CharSequence getTitle() { return null; }
			@Override public String getFilenameHint() { return null; }
			@Override public Intent createIntent() {
				return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
			}
		};
		// The newer chooser callback takes an array of URIs; only the first one is recorded.
		ValueCallback<Uri[]> many = value -> picked.add(value[0]);
		assertTrue(chrome().onShowFileChooser(view, many, params));
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The two chooser paths use different request codes, 5403 here and 403 below, so each
		// result can be told apart.
		assertEquals(5403, request.requestCode);
		// The file picker is started wrapped in a system chooser intent.
		assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
		Uri photo = Uri.parse("content://media/external/images/1");
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo));

		// Before Lollipop the engine calls the hidden openFileChooser by name.
		ValueCallback<Uri> one = value -> picked.add(value);
		// getMethod finds only public methods, so this needs openFileChooser to be public on the
		// client's class.
		java.lang.reflect.Method openFileChooser =
				chrome().getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
		openFileChooser.setAccessible(true);
		openFileChooser.invoke(chrome(), one, "", "");
		request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(403, request.requestCode);
		Uri doc = Uri.parse("content://docs/2");
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(doc));

		// Both picks reach their callbacks, in the order they were made.
		assertEquals(List.of(photo, doc), picked);
	}

	@Test
	public void fullScreenVideoKeepsScreenOnAndBackLeavesIt() {
		BrowserActivity activity = startBrowser();
		open(activity, "http://example.com/video");
		View video = new View(activity);
		final boolean[] hidden = {false};
		// The runnable passed here is the engine's hide callback, and hidden records whether the
		// app called it.
		chrome().onShowCustomView(video, () -> hidden[0] = true);

		View panel = activity.findViewById(R.id.MainLayoutVideoPanel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertSame(panel, video.getParent());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// A non-null view is what the engine shows while the video is still loading.
		assertNotNull(chrome().getVideoLoadingProgressView());

		back(activity);
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(hidden[0]);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Leaving full screen keeps the tab on the same page.
		assertEquals("http://example.com/video", nowTab().getWebView().getPageUrl());
	}

	// J19: the text goes back as typed, "$5" included
	@Test
	public void textAreaEditorWritesTextBack() {
		// Turns on the text-area window that this test opens. It is set before the browser starts.
		App.setPreferenceBoolean("conf_contents_enable_textarea_window", true);
		BrowserActivity activity = startBrowser();
		HabitWebView view = open(activity, "http://example.com/form");
		// A page script reports the text area through a console message: "HBJSProxy:1:" followed
		// by JSON giving the element's class name, its text and a type.
		chrome().onConsoleMessage(new ConsoleMessage(
				"HBJSProxy:1:{\"className\":\"hb-ta-1\",\"text\":\"first draft\",\"type\":\"0\"}", "", 1,
				ConsoleMessage.MessageLevel.LOG));
		idle();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.MainLayoutTextAreaPanel).getVisibility());
		EditText text = activity.findViewById(R.id.MainLayoutTextAreaEditText);
		assertEquals("first draft", text.getText().toString());
		text.setText("Lunch costs $5");
		// The button sends the edited text back to the page and closes the panel.
		activity.findViewById(R.id.MainLayoutTextAreaButton).performClick();
		idle();

		assertEquals(View.GONE, activity.findViewById(R.id.MainLayoutTextAreaPanel).getVisibility());
		String js = shadowOf(view).getLastEvaluatedJavascript();
		// The written-back script contains the class name so it can reach the same element.
		assertTrue(js, js.contains("Lunch costs $5") && js.contains("hb-ta-1"));
	}

	private static void adRule(int kind, String url) {
		TableAdBlock.insert(kind, url);
	}

	@Test
	public void adBlockBlocksBlackListedRequestsAndCountsHits() throws Exception {
		App.setPreferenceBoolean("conf_general_adblock_remove", true);
		// A controller is kept so the test can pause and stop the activity later.
		ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		idle();
		// Ad lists load in the background. A non-null answer from isWhiteList shows that they are
		// ready.
		waitFor(() -> AdBlockManager.isWhiteList("http://x.doubleclick.net/") != null);
		enter(controller.get(), "http://example.com/news");
		HabitWebView view = nowTab().getWebView();
		client().onPageStarted(view, "http://example.com/news", null);
		shadowOf(view).pushEntryToHistory("http://example.com/news");

		// A blocked request gets a substitute response of type image/png. An allowed one gets
		// null, so the engine fetches it as usual.
		WebResourceResponse blocked = client().shouldInterceptRequest(view, "http://ad.doubleclick.net/banner.js");
		assertNotNull(blocked);
		assertEquals("image/png", blocked.getMimeType());
		assertNull(client().shouldInterceptRequest(view, "http://example.com/style.css"));
		// With conf_general_adblock_remove on, the page's elements that asked for blocked URLs are removed.
		client().onPageFinished(view, "http://example.com/news");
		idle();
		// The removal script names the blocked domain in quotes.
		assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("\"doubleclick.net\""));

		// Hit counts are checked after pause and stop. The doubleclick.net row of kind 0 must show
		// at least one hit.
		controller.pause().stop();
		waitFor(() -> {
			for (AdBlockItemInfo item : TableAdBlock.selectAll()) {
				if ("doubleclick.net".equals(item.getUrl()) && item.getKind() == 0) {
					return item.getEqcount() >= 1;
				}
			}
			return false;
		});
	}

	@Test
	public void settingPatternSwitchesJavaScriptAndTabLockForMatchingSite() throws Exception {
		// In this row 0 turns a setting off and 1 turns it on. Blocking JavaScript, cookies and ad
		// blocking are off, while popup blocking and the tab lock are on.
		SettingPatternInfo info = new SettingPatternInfo();
		info.setPatternSrc("http://locked.example.com/*");
		info.setEnable(true);
		info.setSettingJavaScript(0);
		info.setSettingCookie(0);
		info.setSettingPopupBlock(1);
		info.setSettingAdBlock(0);
		info.setSettingTabLock(1);
		TableSettingPattern.insert(info);
		BrowserActivity activity = startBrowser();
		// Both setting patterns and ad lists load in the background, so wait for both before
		// loading pages.
		waitFor(() -> SettingPatternManager.getSettingPattern("http://locked.example.com/") != null);
		waitFor(() -> AdBlockManager.isWhiteList("http://x.doubleclick.net/") != null);

		HabitWebView plain = open(activity, "http://example.com/open");
		assertTrue(plain.getSettings().getJavaScriptEnabled());
		// CookieManager has one instance per process, so this checks the global cookie switch as
		// it stands after each load.
		assertTrue(android.webkit.CookieManager.getInstance().acceptCookie());
		assertNotNull(client().shouldInterceptRequest(plain, "http://ad.doubleclick.net/a.js"));
		assertFalse(nowTab().isTabLock);
		HabitWebView locked = open(activity, "http://locked.example.com/page");
		assertFalse(locked.getSettings().getJavaScriptEnabled());
		assertFalse(android.webkit.CookieManager.getInstance().acceptCookie());
		assertFalse(locked.getSettings().getJavaScriptCanOpenWindowsAutomatically());
		// With ad blocking turned off for the locked site, the same ad request passes.
		assertNull(client().shouldInterceptRequest(locked, "http://ad.doubleclick.net/a.js"));
		assertTrue(nowTab().isTabLock);
	}

	@Test
	public void userScriptRunsOnIncludedPageAfterLoad() throws Exception {
		UserScriptInfo script = new UserScriptInfo();
		script.setName("marker");
		script.setSrc("// ==UserScript==\n// @include http://example.com/*\n// ==/UserScript==\nwindow.hbMarker = 1;");
		script.setEnbale(true);
		TableUserScript.insert(script);
		BrowserActivity activity = startBrowser();

		HabitWebView view = open(activity, "http://example.com/script");
		// The script is evaluated after the page finishes loading, so poll until the last
		// evaluated JavaScript contains its body.
		waitFor(() -> {
			String js = shadowOf(view).getLastEvaluatedJavascript();
			return js != null && js.contains("window.hbMarker = 1;");
		});
	}

	@Test
	public void userAgentPatternAndForcedTabAgent() throws Exception {
		UserAgentInfo agent = new UserAgentInfo();
		agent.setName("Test agent");
		agent.setUserAgent("TestAgent/1.0");
		TableUserAgent.insert(agent);
		UserAgentInfo tabAgent = new UserAgentInfo();
		tabAgent.setName("Forced agent");
		tabAgent.setUserAgent("Forced/2.0");
		TableUserAgent.insert(tabAgent);
		UserAgentPatternInfo pattern = new UserAgentPatternInfo();
		pattern.setPatternSrc("http://m.example.org/*");
		pattern.setEnable(true);
		pattern.setUserAgentId(agent.getId());
		TableUserAgentPattern.insert(pattern);
		BrowserActivity activity = startBrowser();

		waitFor(() -> { // the patterns load in the background at start
			// setUserAgent is called inside the poll, so it applies the agent once the patterns
			// have loaded.
			UserAgentPatternManager.setUserAgent(nowTab().getWebView(), "http://m.example.org/");
			return "TestAgent/1.0".equals(nowTab().getWebView().getSettings().getUserAgentString());
		});

		HabitWebView mobile = open(activity, "http://m.example.org/");
		// Pages that match the pattern get its agent; other pages do not.
		assertEquals("TestAgent/1.0", mobile.getSettings().getUserAgentString());
		HabitWebView other = open(activity, "http://www.example.net/");
		assertFalse("TestAgent/1.0".equals(other.getSettings().getUserAgentString()));

		HabitWebView forced = open(activity, "http://m.example.org/forced");
		// Action 61 opens the list of user agents.
		run(61);
		android.widget.ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		int forcedItem = -1;
		// The forced agent's place in the list depends on the other entries, so it is found by
		// name.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("Forced agent".equals(String.valueOf(list.getAdapter().getItem(i)))) {
				forcedItem = i;
			}
		}
		shadowOf(list).performItemClick(forcedItem);
		idle();
		// The agent chosen for the tab is stored on the tab and applied to its view.
		assertEquals("Forced/2.0", nowTab().getForceUA());
		assertEquals("Forced/2.0", forced.getSettings().getUserAgentString());
	}

	// The rules the jobs rest on.

	@Test
	public void urlPatternsAndPerSiteNewTabRulesDecideWhereLinksGo() {
		SettingPatternInfo newTabs = new SettingPatternInfo();
		newTabs.setPatternSrc("http://news.example.com/*");
		newTabs.setEnable(true);
		newTabs.setSettingNewTabLink(1);
		TableSettingPattern.insert(newTabs);
		assertTrue(UrlPatternManager.isMatch("http://www.example.com/a", rules("http://*.example.com/*"), true));
		assertFalse(UrlPatternManager.isMatch("https://www.example.com/a", rules("http://*.example.com/*"), true));
		assertFalse(UrlPatternManager.isMatch("http://example.com/a/b", rules("http://example.com/a"), false));
		BrowserActivity activity = startBrowser();
		HabitWebView view = open(activity, "http://www.example.com/list");
		idle(3);

		// The seeded "Map" pattern hands the link to the maps app.
		tap(view);
		assertTrue(client().shouldOverrideUrlLoading(view, "http://maps.google.com/maps?q=tokyo"));
		Intent maps = started();
		// The maps link is sent to this component with the URL as its data.
		assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());
		assertEquals("http://maps.google.com/maps?q=tokyo", maps.getDataString());
		// The seeded YouTube pattern ("habit1") hands the link to the system's default app.
		tap(view);
		assertTrue(client().shouldOverrideUrlLoading(view, "http://youtube.com/watch?v=1"));
		Intent video = started();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertNull(video.getComponent());
		assertEquals("http://youtube.com/watch?v=1", video.getDataString());
		// A link no pattern names stays in the browser.
		tap(view);
		assertFalse(client().shouldOverrideUrlLoading(view, "http://www.example.com/other"));
		assertNull(started());
		// The link stays in the browser and no second tab appears.
		assertEquals(1, MainController.getInstance().getTabManager().getTabCount());

		HabitWebView news = open(activity, "http://news.example.com/top");
		idle(3);
		shadowOf(news).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(
				WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://news.example.com/story"));
		tap(news);
		assertTrue(client().shouldOverrideUrlLoading(news, "http://news.example.com/story"));
		idle();
		// The news site's setting pattern opens links in a new tab. The story becomes the current
		// tab's load, and there are now two tabs.
		assertEquals(2, MainController.getInstance().getTabManager().getTabCount());
		assertEquals("http://news.example.com/story", loadedUrl());
	}

	@Test
	public void aLinkThatOnlyMentionsAnInternalPageInItsQueryStaysInTheBrowser() {
		BrowserActivity activity = startBrowser();
		HabitWebView view = open(activity, "http://www.example.com/list");
		idle(3);
		tap(view);
		// Only the URL itself counts, so "habit:bookmarks" in the query opens no screen.
		assertFalse(client().shouldOverrideUrlLoading(view, "http://www.example.com/search?q=habit:bookmarks"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static String[] rules(String pattern) {
		// Builds the rule array that isMatch takes from a single pattern source, through
		// UrlPatternInfo.
		UrlPatternInfo info = new UrlPatternInfo();
		info.setPatternSrc(pattern);
		return info.getRulesArray();
	}

	@Test
	public void backKeyClosesOpenPartsInOrder() {
		App.setPreferenceBoolean("conf_contents_enable_textarea_window", true);
		BrowserActivity activity = startBrowser();
		open(activity, "http://example.com/parts");
		// These three action ids open the find bar, the gesture mask and the mouse-cursor panel,
		// which the back presses below close.
		run(85);
		run(15);
		run(26);
		chrome().onConsoleMessage(new ConsoleMessage("HBJSProxy:1:{\"className\":\"c\",\"text\":\"t\",\"type\":\"0\"}",
				"", 1, ConsoleMessage.MessageLevel.LOG));
		idle();
		chrome().onShowCustomView(new View(activity), () -> { });
		View video = activity.findViewById(R.id.MainLayoutVideoPanel);
		View textArea = activity.findViewById(R.id.MainLayoutTextAreaPanel);
		View findBar = activity.findViewById(R.id.FindPageLayoutKeywordEditText);
		View mask = activity.findViewById(R.id.MainLayoutGestureMaskView);
		View cursor = activity.findViewById(R.id.MainLayoutMouseCursorPanel);
		// Before any back press, the video panel, text area, find bar and mask are all shown.
		assertTrue(video.getVisibility() == View.VISIBLE && textArea.getVisibility() == View.VISIBLE
				&& findBar.isShown() && mask.getVisibility() == View.VISIBLE);

		// Each back press closes one part, in this order: video, text area, mouse cursor, find
		// bar, gesture mask.
		back(activity);
		assertEquals(View.GONE, video.getVisibility());
		assertEquals(View.VISIBLE, textArea.getVisibility());
		back(activity);
		assertEquals(View.GONE, textArea.getVisibility());
		assertEquals(View.VISIBLE, cursor.getVisibility());
		back(activity);
		assertEquals(View.GONE, cursor.getVisibility());
		assertTrue(findBar.isShown());
		back(activity);
		assertFalse(findBar.isShown());
		assertEquals(View.VISIBLE, mask.getVisibility());
		back(activity);
		assertEquals(View.GONE, mask.getVisibility());
		// After the five presses the tab is still open and no exit dialog has been shown.
		assertEquals(1, MainController.getInstance().getTabManager().getTabCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static boolean blocked(HabitWebView view, String url) {
		// A non-null substitute response means the request was blocked.
		return client().shouldInterceptRequest(view, url) != null;
	}

	@Test
	public void adBlockDecisionBlackWhiteAndPageWhiteLists() throws Exception {
		BrowserActivity activity = startBrowser();
		waitFor(() -> AdBlockManager.isWhiteList("http://x.doubleclick.net/") != null);
		HabitWebView news = open(activity, "http://news.example.com/");
		// The .js URL is blocked. The same path ending in .css, the .js URL with a query, and a
		// URL on another host all pass.
		assertTrue(blocked(news, "http://ad.doubleclick.net/banner.js"));
		assertFalse(blocked(news, "http://ad.doubleclick.net/banner.css"));
		assertFalse(blocked(news, "http://ad.doubleclick.net/banner.js?id=1"));
		assertFalse(blocked(news, "http://cdn.example.com/app.js"));

		HabitWebView wiki = open(activity, "http://en.wikipedia.org/wiki/Ad");
		// Requests made from an en.wikipedia.org page pass even when they match the blocked URL.
		assertFalse(blocked(wiki, "http://ad.doubleclick.net/banner.js"));

		HabitWebView mine = open(activity, "http://mine.example.org/page");
		assertTrue(blocked(mine, "http://ad.doubleclick.net/banner.js"));
		// Action 83 adds the current page as a kind-2 row, keyed by host and path as getHostPath
		// gives them.
		run(83);
		assertTrue(TableAdBlock.existsData(2, "mine.example.org/page"));
		HabitWebView again = open(activity, "http://mine.example.org/page?again");
		// Since the key leaves out the query, the same page with "?again" is also let through.
		assertFalse(blocked(again, "http://ad.doubleclick.net/banner.js"));
	}

	@Test
	public void firstMatchingSettingAndAgentPatternWins() throws Exception {
		SettingPatternInfo all = new SettingPatternInfo();
		all.setPatternSrc("http://*.example.com/*");
		all.setEnable(true);
		all.setSort(1);
		all.setSettingJavaScript(0);
		TableSettingPattern.insert(all);
		SettingPatternInfo www = new SettingPatternInfo();
		www.setPatternSrc("http://www.example.com/*");
		www.setEnable(true);
		www.setSort(2);
		www.setSettingJavaScript(1);
		TableSettingPattern.insert(www);
		UserAgentInfo first = new UserAgentInfo();
		first.setName("first");
		first.setUserAgent("First/1");
		TableUserAgent.insert(first);
		UserAgentInfo second = new UserAgentInfo();
		second.setName("second");
		second.setUserAgent("Second/2");
		TableUserAgent.insert(second);
		// The user-agent rows likewise both match, and their sort values are ordered the same way.
		UserAgentPatternInfo a = new UserAgentPatternInfo();
		a.setPatternSrc("*example.com*");
		a.setEnable(true);
		a.setSort(1);
		a.setUserAgentId(first.getId());
		TableUserAgentPattern.insert(a);
		UserAgentPatternInfo b = new UserAgentPatternInfo();
		b.setPatternSrc("http://www.example.com/*");
		b.setEnable(true);
		b.setSort(2);
		b.setUserAgentId(second.getId());
		TableUserAgentPattern.insert(b);
		BrowserActivity activity = startBrowser();
		waitFor(() -> SettingPatternManager.getSettingPattern("http://www.example.com/") != null);
		waitFor(() -> {
			UserAgentPatternManager.setUserAgent(nowTab().getWebView(), "http://www.example.com/");
			return "First/1".equals(nowTab().getWebView().getSettings().getUserAgentString());
		});

		// The lower sort wins even though the www row is more specific. The host is matched
		// without regard to case.
		assertEquals(0, SettingPatternManager.getSettingPattern("http://WWW.example.com/x").getSettingJavaScript());
		assertNull(SettingPatternManager.getSettingPattern("http://example.org/"));
		HabitWebView page = open(activity, "http://www.example.com/x");
		assertFalse(page.getSettings().getJavaScriptEnabled());
		assertEquals("First/1", page.getSettings().getUserAgentString());
		HabitWebView other = open(activity, "http://example.org/");
		assertTrue(other.getSettings().getJavaScriptEnabled());
		// example.org matches neither pattern, so JavaScript stays on and the pattern agent is not
		// used.
		assertFalse(other.getSettings().getUserAgentString().startsWith("First"));
	}
}
