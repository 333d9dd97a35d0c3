/*
 * Decides whether a URL should be handled outside a normal page load and, if so, sends it
 * elsewhere. The checks run in a fixed order: bookmark prefixes, the built-in habit: screen
 * patterns, schemes that installed activities can view, intent: URIs, a few fixed schemes, and
 * then user patterns loaded from the URL pattern table. isPattern only answers whether that order
 * would claim the URL, while execPattern follows the same order and launches screens or
 * activities. Both take the patternList lock, and init must run first: it fills
 * internalPatternList, seeds default table rows once, then calls read to load patternList.
 */
package jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.ForwardInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Model.UrlPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Table.TableUrlPattern;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class UrlPatternManager {
	public UrlPatternManager() { }

	/**
	 * User-editable patterns, replaced wholesale by read; this list is also the monitor that
	 * serialises isPattern, execPattern and read.
	 */
	private static final ArrayList<UrlPatternInfo> patternList = new ArrayList<UrlPatternInfo>();
	/**
	 * Built-in habit: screen patterns added by init; these are never written to the table.
	 */
	private static final ArrayList<UrlPatternInfo> internalPatternList = new ArrayList<UrlPatternInfo>();

	/**
	 * Returns true when execPattern would claim the URL, without launching anything. A blank URL,
	 * or any exception, gives false; pInternalOnly stops the search before the fixed external
	 * schemes and the user patterns.
	 */
	public static boolean isPattern(String url, boolean pInternalOnly) {
		synchronized (patternList) {
			try {
				if (! Is.isBlank(url)) {
					Uri uri = Uri.parse(url);
					// Prefix tests and rule matching use this lowercased copy, while the Uri keeps
					// the original case.
					String urlLower = url.toLowerCase();

					if (urlLower.startsWith("bookmark:")) {
						return true;
					}
					else if (urlLower.startsWith("bookmarks:")) {
						return true;
					}

					for (UrlPatternInfo patternInfo : internalPatternList) {
						if (isMatch(urlLower, patternInfo.getRulesArray(), patternInfo.isEndWildcard())) {
							return true;
						}
					}

					String scheme = "";
					if (uri.getScheme() != null) {
						scheme = uri.getScheme();
					}
					if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "ftp".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme) || "habit".equalsIgnoreCase(scheme) || "bookmark".equalsIgnoreCase(scheme) || "bookmarks".equalsIgnoreCase(scheme)) { }
					else if (urlLower.startsWith("intent:")) {
						return true;
					}
					else {
						// A resolvable non-web URL is claimed here, even when pInternalOnly is
						// true, because that test comes later.
						PackageManager manager = App.getContext().getPackageManager();
						Intent uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						List<ResolveInfo> infoList = manager.queryIntentActivities(uriIntent, 0);
						if (infoList.size() > 0) {
							return true;
						}
					}

					if (pInternalOnly) {
						return false;
					}

					try {
						if (urlLower.startsWith("vnd.youtube:")) {
							return true;
						}
						else if (urlLower.startsWith("tel:")) {
							return true;
						}
						else if (urlLower.startsWith("mailto:")) {
							return true;
						}
						else if (urlLower.startsWith("geo:")) {
							return true;
						}
					}
					catch (Exception ex) {
						Util.LogError(ex);
					}

					// Each user pattern has its own try, so one bad row does not stop the rest;
					// unlike execPattern, isEnable is not checked here.
					for (UrlPatternInfo patternInfo : patternList) {
						try {
							if (isMatch(urlLower, patternInfo.getRulesArray(), patternInfo.isEndWildcard())) {
								return true;
							}
						}
						catch (Exception ex) {
							Util.LogError(ex);
						}
					}
				}
			}
			catch (Exception ex) {
				Util.LogError(ex);
			}

			return false;
		}
	}

	// Limits repeated re-entry; reset 3 seconds after each executed call
	private static int execCount = 0;
	/**
	 * Performs the action isPattern predicts and returns true once the URL has been taken over;
	 * false means the caller keeps handling it. The counter check comes before the try, so a call
	 * rejected by it posts no reset of its own.
	 */
	public static boolean execPattern(String url, boolean pInternalOnly) {
		synchronized (patternList) {
			// Calls one to six raise execCount from 0 to 6. A seventh call, made before any posted
			// reset has run, sees 6 > 5, zeroes the counter and returns false without handling the
			// URL.
			if (execCount > 5) {
				execCount = 0;
				return false;
			}
			else {
				execCount ++;
			}

			try {
				if (! Is.isBlank(url)) {
					Uri uri = Uri.parse(url);
					String urlLower = url.toLowerCase();

					if (urlLower.startsWith("bookmark:")) {
						// substring(9) drops "bookmark:" and the rest is parsed as a folder id.
						long id = Util.parseLong(urlLower.substring(9));
						BookmarkInfo info = TableBookmark.select(id);
						// The directory is skipped only when a nonzero id finds no row, so id 0
						// opens even without a row. Either way the URL counts as handled.
						if (info == null && id != 0) { }
						else {
							BookmarkActivity.showDirectory(MainController.getInstance().getActivity(), id);
						}
						return true;
					}
					else if (urlLower.startsWith("bookmarks:")) {
						// substring(10) drops "bookmarks:". Every bookmark in that folder becomes
						// a new-tab forward entry of kind 0; an empty or missing folder does
						// nothing but still returns true.
						long id = Util.parseLong(urlLower.substring(10));
						List<BookmarkInfo> bookmarkInfoList = TableBookmark.selectInFolderBookmark(id);
						if (bookmarkInfoList != null && ! bookmarkInfoList.isEmpty()) {
							List<ForwardInfo> forwardInfoList = new ArrayList<ForwardInfo>();
							for (BookmarkInfo info : bookmarkInfoList) {
								ForwardInfo forwardInfo = new ForwardInfo();
								forwardInfo.setUrl(info.getUrl());
								forwardInfo.setKind(0);
								forwardInfo.setTitle(info.getTitle());
								forwardInfo.setNewTab(true);
								forwardInfoList.add(forwardInfo);
							}
							MainController.getInstance().getActivity().doForwardNotify(forwardInfoList);
						}
						return true;
					}

					// The first built-in pattern that matches wins. The screen is chosen by the
					// habit: text its source contains, and true is returned even if opening it
					// throws.
					for (UrlPatternInfo patternInfo : internalPatternList) {
						if (isMatch(urlLower, patternInfo.getRulesArray(), patternInfo.isEndWildcard())) {
							try {
								if (patternInfo.getPatternSrc().contains("habit:bookmarks")) {
									MainController.getInstance().ActionOpenBookmark();
								}
								else if (patternInfo.getPatternSrc().contains("habit:historys")) {
									MainController.getInstance().ActionOpenHistory();
								}
								else if (patternInfo.getPatternSrc().contains("habit:downloads")) {
									MainController.getInstance().ActionOpenDownload();
								}
								else if (patternInfo.getPatternSrc().contains("habit:settings")) {
									MainController.getInstance().ActionOpenSettings();
								}
								else if (patternInfo.getPatternSrc().contains("habit:archives")) {
									MainController.getInstance().ActionOpenArchive();
								}
							}
							catch (Exception e) {
								Util.LogError(e);
							}

							return true;
						}
					}

					String scheme = "";
					if (uri.getScheme() != null) {
						scheme = uri.getScheme();
					}
					// The same scheme split as in isPattern, now acting on each branch instead of
					// just reporting it.
					if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "ftp".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme) || "habit".equalsIgnoreCase(scheme) || "bookmark".equalsIgnoreCase(scheme) || "bookmarks".equalsIgnoreCase(scheme)) { }
					else if (urlLower.startsWith("intent:")) {
						// A malformed intent URI throws here and reaches the outer catch, so the
						// call returns false. Adding the browsable category and clearing the
						// component and selector means the intent resolves by action, data and
						// package, not by a target named in the URI.
						Intent intent = Intent.parseUri(url, 0);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						if (IntentManager.startIntent(intent)) {
							return true;
						}
						else {
							try {
								// When nothing handles the intent, the store page for its package
								// is tried if it names one. Either way the URL counts as handled.
								if (intent.getPackage() != null) {
									Uri marketUri = Uri.parse("market://details?id=" + intent.getPackage());
									Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
									IntentManager.startIntent(marketIntent);
								}
							}
							catch (Exception ex) { }

							return true;
						}
					}
					else {
						// FLAG_ACTIVITY_NEW_TASK is needed because the launch goes through the
						// application context, which has no task of its own.
						PackageManager manager = App.getContext().getPackageManager();
						Intent uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						List<ResolveInfo> infoList = manager.queryIntentActivities(uriIntent, 0);
						if (infoList.size() > 0) {
							uriIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							App.getContext().startActivity(uriIntent);
							return true;
						}
					}

					if (pInternalOnly) {
						return false;
					}

					// Reached only when pInternalOnly is false. tel: opens the dialer rather than
					// calling, mailto: uses SENDTO, and the other two use VIEW.
					try {
						if (urlLower.startsWith("vnd.youtube:")) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							App.getContext().startActivity(intent);
							return true;
						}
						else if (urlLower.startsWith("tel:")) {
							Intent intent = new Intent(Intent.ACTION_DIAL, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							App.getContext().startActivity(intent);
							return true;
						}
						else if (urlLower.startsWith("mailto:")) {
							Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							App.getContext().startActivity(intent);
							return true;
						}
						else if (urlLower.startsWith("geo:")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							App.getContext().startActivity(intent);
							return true;
						}
					}
					catch (Exception ex) {
						Util.LogError(ex);
					}

					// Only enabled user patterns are acted on, in list order. When a matching
					// pattern cannot launch anything, the loop goes on to the next one.
					for (UrlPatternInfo patternInfo : patternList) {
						try {
							if (patternInfo.isEnable() && isMatch(urlLower, patternInfo.getRulesArray(), patternInfo.isEndWildcard())) {
								// habit1 lets the system pick the app for the URL; when nothing
								// resolves, this pattern is passed over.
								if ("habit1".equals(patternInfo.getClassName())) {
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									PackageManager manager = App.getContext().getPackageManager();
									List<ResolveInfo> infoList = manager.queryIntentActivities(intent, 0);
									if (infoList.size() > 0) {
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										App.getContext().startActivity(intent);
										return true;
									}
								}
								else if ("habit2".equals(patternInfo.getClassName())) {
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									PackageManager manager = App.getContext().getPackageManager();
									List<ResolveInfo> infoList = manager.queryIntentActivities(intent, 0);
									if (infoList.size() > 0) {
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										// createChooser returns a new intent, so the new-task flag
										// is set again on the chooser that is actually started.
										intent = Intent.createChooser(intent, App.getStrings(R.string.conf_urlpattern_blank_appname_always_title));
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										App.getContext().startActivity(intent);
										return true;
									}
								}
								else if (Is.isBlank(patternInfo.getIntentUri())) {
									try {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setClassName(patternInfo.getPackageName(), patternInfo.getClassName());
										intent.setData(uri);
										App.getContext().startActivity(intent);
										return true;
									}
									catch (Exception exc) {
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										intent = Intent.createChooser(intent, App.getStrings(R.string.conf_urlpattern_blank_appname_always_title));
										IntentManager.startIntent(intent);
										return true;
									}
								}
								else {
									try {
										// The stored intent URI supplies action, target and
										// extras, and its data is replaced by the URL being
										// opened.
										Intent intent = Intent.parseUri(patternInfo.getIntentUri(), 0);
										intent.setData(uri);
										if (IntentManager.startIntent(intent)) {
											return true;
										}
										else {
											// Thrown so that a launch returning false takes the
											// same disabling path as a parse or launch error.
											throw new Exception();
										}
									}
									catch (Exception e) {
										// Both the table row and the in-memory copy are disabled,
										// so later calls skip this pattern without a reload.
										TableUrlPattern.updateEnable(patternInfo.getId(), false);
										patternInfo.setEnable(false);
									}
								}
							}
						}
						catch (Exception ex) {
							Util.LogError(ex);
						}
					}
				}
			}
			catch (Exception ex) {
				Util.LogError(ex);
			}
			finally {
				// Posted from finally on every call that passed the counter check, so the counter
				// goes back to zero three seconds after each such call.
				App.getHandler().postDelayed(new Runnable() {
					public void run() {
						execCount = 0;
					}
				}, 3000);
			}

			return false;
		}
	}

	/**
	 * Must run before the other methods can see the built-in patterns. It locks on the class, not
	 * on patternList, and adds the five habit: entries on each call.
	 */
	public synchronized static void init() {
		execCount = 0;

		{
			UrlPatternInfo obj = new UrlPatternInfo();
			obj.setIntentName("Bookmarks");
			obj.setPatternSrc("habit:bookmarks*");
			obj.setPackageName("jp.norletor.pigsty.HabitBrowser");
			obj.setClassName("jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkActivity");
			internalPatternList.add(obj);
		}

		{
			UrlPatternInfo obj = new UrlPatternInfo();
			obj.setIntentName("Historys");
			obj.setPatternSrc("habit:historys*");
			obj.setPackageName("jp.norletor.pigsty.HabitBrowser");
			obj.setClassName("jp.norletor.pigsty.HabitBrowser.Features.History.HistoryActivity");
			internalPatternList.add(obj);
		}

		{
			UrlPatternInfo obj = new UrlPatternInfo();
			obj.setIntentName("Archives");
			obj.setPatternSrc("habit:archives*");
			obj.setPackageName("jp.norletor.pigsty.HabitBrowser");
			obj.setClassName("jp.norletor.pigsty.HabitBrowser.Features.Archive.ArchiveActivity");
			internalPatternList.add(obj);
		}

		{
			UrlPatternInfo obj = new UrlPatternInfo();
			obj.setIntentName("Downloads");
			obj.setPatternSrc("habit:downloads*");
			obj.setPackageName("jp.norletor.pigsty.HabitBrowser");
			obj.setClassName("jp.norletor.pigsty.HabitBrowser.Features.Download.DownloadActivity");
			internalPatternList.add(obj);
		}

		{
			UrlPatternInfo obj = new UrlPatternInfo();
			obj.setIntentName("Settings");
			obj.setPatternSrc("habit:settings*");
			obj.setPackageName("jp.norletor.pigsty.HabitBrowser");
			obj.setClassName("jp.norletor.pigsty.HabitBrowser.Features.Settings.ConfigrationFragmentActivity");
			internalPatternList.add(obj);
		}

		// The flag defaults to true, so seeding happens on first run only. It is cleared before
		// the transaction runs, and onError is empty, so a failed seed is not retried.
		if (App.getPreferenceBoolean("system_urlpattern_manager_init", true)) {
			App.setPreferenceBoolean("system_urlpattern_manager_init", false);
			SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableUrlPattern.getUri(), new SQLiteProvider.OnTransactionListener() {
				@Override
				public void onExecuteDatabase(SQLiteProvider.TransactionDatabase pDatabase) {
					{
						UrlPatternInfo obj = new UrlPatternInfo();
						obj.setIntentName("Youtube");
						obj.setPatternSrc("http*://youtube.com/watch*");
						obj.setPackageName("habit1");
						obj.setClassName("habit1");
						obj.setEnable(true);
						obj.setSort(1);
						pDatabase.insert(TableUrlPattern.createContentValues(obj));
					}

					{
						UrlPatternInfo obj = new UrlPatternInfo();
						obj.setIntentName("Youtube");
						obj.setPatternSrc("http*://m.youtube.com/watch*");
						obj.setPackageName("habit1");
						obj.setClassName("habit1");
						obj.setEnable(true);
						obj.setSort(2);
						pDatabase.insert(TableUrlPattern.createContentValues(obj));
					}

					{
						UrlPatternInfo obj = new UrlPatternInfo();
						obj.setIntentName("Map");
						obj.setPatternSrc("http*://maps.google.com/maps*");
						obj.setPackageName("com.google.android.apps.maps");
						obj.setClassName("com.google.android.maps.MapsActivity");
						obj.setEnable(true);
						obj.setSort(3);
						pDatabase.insert(TableUrlPattern.createContentValues(obj));
					}

					{
						UrlPatternInfo obj = new UrlPatternInfo();
						obj.setIntentName("Play Store");
						obj.setPatternSrc("http*://play.google.com/store*");
						obj.setPackageName("habit1");
						obj.setClassName("habit1");
						obj.setEnable(true);
						obj.setSort(4);
						pDatabase.insert(TableUrlPattern.createContentValues(obj));
					}

					{
						UrlPatternInfo obj = new UrlPatternInfo();
						obj.setIntentName("Twitter");
						obj.setPatternSrc("http*://*twitter.com/*");
						obj.setPackageName("habit1");
						obj.setClassName("habit1");
						obj.setEnable(false);
						obj.setSort(5);
						pDatabase.insert(TableUrlPattern.createContentValues(obj));
					}

					{
						UrlPatternInfo obj = new UrlPatternInfo();
						obj.setIntentName("LINE");
						obj.setPatternSrc("http*://*line.naver.*/R/msg/text/*");
						obj.setPackageName("habit1");
						obj.setClassName("habit1");
						obj.setEnable(false);
						obj.setSort(6);
						pDatabase.insert(TableUrlPattern.createContentValues(obj));
					}

					{
						UrlPatternInfo obj = new UrlPatternInfo();
						obj.setIntentName("niconico");
						obj.setPatternSrc("http*://sp.nicovideo.jp/watch/*");
						obj.setPackageName("habit1");
						obj.setClassName("habit1");
						obj.setEnable(false);
						obj.setSort(7);
						pDatabase.insert(TableUrlPattern.createContentValues(obj));
					}

					{
						UrlPatternInfo obj = new UrlPatternInfo();
						obj.setIntentName("wikipedia");
						obj.setPatternSrc("http*://*.wikipedia.org/wiki/*");
						obj.setPackageName("habit1");
						obj.setClassName("habit1");
						obj.setEnable(false);
						obj.setSort(8);
						pDatabase.insert(TableUrlPattern.createContentValues(obj));
					}

					{
						UrlPatternInfo obj = new UrlPatternInfo();
						obj.setIntentName("2ch");
						obj.setPatternSrc("http*://*.2ch.net/test/read.cgi/*");
						obj.setPackageName("habit1");
						obj.setClassName("habit1");
						obj.setEnable(false);
						obj.setSort(9);
						pDatabase.insert(TableUrlPattern.createContentValues(obj));
					}
				}
				@Override
				public void onError(Exception pEx) { }
			});
		}

		// Read after seeding so the rows just inserted are loaded into patternList.
		read();
	}

	/**
	 * Replaces patternList with the current table contents under its lock; call it after the table
	 * changes so execPattern sees the edits.
	 */
	public static void read() {
		synchronized (patternList) {
			patternList.clear();
			patternList.addAll(TableUrlPattern.selectList());
		}
	}

	public static boolean isMatch(String pUrl, String[] pRules, boolean pEndWildcard) {
		if (pRules != null) {
			int pos = -1;
			boolean first = true;
			for (String rule : pRules) {
				// Empty rules are skipped, but first still turns false, so a leading empty rule
				// lets the next rule match anywhere rather than only at index 0.
				if (! rule.isEmpty()) {
					int idx = pUrl.indexOf(rule, pos + 1);
					// indexOf from pos + 1 returns either -1 or an index above pos, so this test
					// means "found". A leading rule must be found at the start of the URL.
					if (idx > pos && (! first || idx == 0)) {
						// pos becomes the last index of this match, so the next search starts
						// after it and segments never overlap.
						pos = idx + rule.length() - 1;
					}
					else {
						return false;
					}
				}
				first = false;
			}
			// Without an end wildcard, the last segment must reach the final character. An empty
			// rule list leaves pos at -1, which passes only for an empty URL.
			if (pEndWildcard || pos >= pUrl.length() - 1) {
				return true;
			}
		}
		return false;
	}
}
