/*
 * Launches stored intents and caches the icons shown for them. executeIntentInfo chooses by the
 * kind of an IntentInfo: kinds 0 and 1 launch a parsed intent URI, 2 shares the current tab's URL
 * and title, 3 opens that URL in another app, and 4 opens one or more URLs in browser tabs. Icons
 * are looked up by a hash key in one shared in-memory ImageCache, then in files under the
 * "appicon" directory, then from the package manager or FaviconManager. Found bitmaps go back into
 * the memory cache, and package icons are also saved to disk. init empties the memory cache and
 * schedules the cleanup of toolbar icon files.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Intent.Util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.SpecialViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Model.IntentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Table.TableIntent;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Favicon.FaviconManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageCache;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Url.UrlUtils;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class IntentManager {

	/**
	 * 30dp converted to pixels; package icons are shrunk to this size before they are saved.
	 */
	private static final int ICON_SIZE = UIUtil.convertDpPx(30);
	private static final File ICON_DIR = IOUtil.getDirectory("appicon");
	/**
	 * Shared by every lookup and by the dialog adapter. Keys are Util.hash of either a package
	 * name or an intent URI, so both kinds live in one key space.
	 */
	private static final ImageCache iconCache = new ImageCache(1024 * 1024);
	/**
	 * Built once when the class loads, using the theme foreground of that moment; a later theme
	 * change does not recolour it.
	 */
	private static final Bitmap blankIcon = ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_0, ThemeManager.getSelectThemeInfo().getThemeForeground());

	public static void cleanImageCache() {
		iconCache.dispose();
	}

	/**
	 * Runs on a low-priority thread. A preference counter goes up on every call, and cleanup
	 * starts only once it exceeds 10; this method never resets the counter, so every later call
	 * cleans as well.
	 */
	private static void clearUrlIconCache() {
		ThreadUtil.runRowPriority(new Runnable() {
			@Override
			public void run() {
				int count = App.getPreferenceInt("system_urliconcache_count", 0);
				count += 1;
				App.setPreferenceInt("system_urliconcache_count", count);
				if (count > 10) {
					List<IntentInfo> list = TableIntent.selectList(4);
					List<String> idList = new ArrayList<String>();
					for (IntentInfo info : list) {
						idList.add(String.valueOf(info.getId()));
					}
					// File names are read as prefix_id_suffix: for "a_10003_b.png" the text
					// between the first two underscores, "10003", is compared with the ids of
					// kind-4 rows. Names without two underscores are skipped.
					File[] files = IOUtil.getDirectory("actiontoolbaricon").listFiles();
					for (File file : files) {
						String id = file.getName();
						int index1 = id.indexOf("_");
						int index2 = id.indexOf("_", index1 + 1);
						if (index1 > -1 && index2 > -1) {
							id = id.substring(index1 + 1, index2);
							// Only files whose id matches a current kind-4 row are deleted; all
							// other files stay.
							if (!idList.contains(id)) {
								continue;
							}
							file.delete();
						}
					}
				}
			}
		});
	}

	/**
	 * Deletes only the disk file keyed by the hash of the package name; any entry for it in the
	 * memory cache is left in place.
	 */
	public static void deleteAppIconFromPath(ResolveInfo info) {
		String activityPath = info.activityInfo.packageName;
		String key = Util.hash(activityPath);
		File src = new File(ICON_DIR, key);
		if (src.exists()) {
			src.delete();
		}
	}

	/**
	 * Resolves the URI to every matching activity and deletes the stored icon of each one's
	 * package. Parse or lookup errors are ignored.
	 */
	public static void deleteAppIconFromUri(String uri) {
		try {
			Intent intent = Intent.parseUri(uri, 0);
			List<ResolveInfo> infoList = App.getInstance().getPackageManager().queryIntentActivities(intent, 0);
			if (infoList != null && !infoList.isEmpty()) {
				for (ResolveInfo info : infoList) {
					deleteAppIconFromPath(info);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * An unknown id, or a failed lookup, launches nothing.
	 */
	public static void executeIntentId(int intentId, TabClient tab) {
		IntentInfo info = TableIntent.getActionIntentInfo(intentId);
		if (info != null) {
			executeIntentInfo(info, tab);
		}
	}

	/**
	 * Kinds outside 0 to 4 do nothing. Kinds 2 and 3 need a tab because they read its WebView URL,
	 * and they are skipped when tab is null.
	 */
	public static void executeIntentInfo(IntentInfo info, TabClient tab) {
		switch (info.getKind()) {
			case 0:
				//Browser Intent
				startActivity(info.getIntent());
				break;
			case 1:
				//Intent
				startActivity(info.getIntent());
				break;
			case 2:
				//他アプリで送信
				if (tab != null) {
					startShare(info.getIntent(), tab.getWebView().getUrl(), tab.getWebView().getPageTitle(), null);
				}
				break;
			case 3:
				//他アプリで開く
				if (tab != null) {
					startOtherAppOpenUrl(info.getIntent(), tab.getWebView().getUrl());
				}
				break;
			case 4:
				//ブラウザで開く
				startOpenUrl(info.getIntent());
				break;
		}
	}

	/**
	 * Checks memory only, with no disk or package manager access; a miss returns null.
	 */
	public static Bitmap getAppIconCacheFromName(String packageName) {
		String key = Util.hash(packageName);
		return iconCache.get(key);
	}

	public static Bitmap getAppIconCacheFromUri(String uri) {
		String key = Util.hash(uri);
		return iconCache.get(key);
	}

	/**
	 * A cached package icon is reused if present. Otherwise the icon is fetched through
	 * getAppIconFromUri using an explicit intent URI for this class. blankIcon is used only when
	 * building that URI throws; a null result is returned as it is.
	 */
	public static Bitmap getAppIconFromName(String packageName, String className, String action) {
		String key = Util.hash(packageName);
		Bitmap bitmap = iconCache.get(key);
		if (bitmap == null) {
			try {
				Intent intent = new Intent(action);
				intent.setClassName(packageName, className);
				String uri = intent.toUri(0);
				bitmap = getAppIconFromUri(uri);
			} catch (Exception ex) {
				Util.LogError(ex);
				bitmap = blankIcon;
			}
		}
		return bitmap;
	}

	/**
	 * Looks in memory, then the disk file, then asks the package manager, saving the resized icon
	 * to disk. A drawable that is not a BitmapDrawable fails the cast and ends as blankIcon. Even
	 * blankIcon is cached, so this package is not retried until the cache is disposed.
	 */
	public static Bitmap getAppIconFromPath(ResolveInfo info) {
		String key = Util.hash(info.activityInfo.packageName);
		Bitmap bitmap = iconCache.get(key);
		if (bitmap == null) {
			File src = new File(ICON_DIR, key);
			bitmap = ImageUtil.readBitmapFile(src);
			if (bitmap == null) {
				try {
					bitmap = ((BitmapDrawable) info.loadIcon(App.getInstance().getPackageManager())).getBitmap();
					bitmap = ImageUtil.getThumbnauilBitmap(bitmap, ICON_SIZE, true);
					if (bitmap != null) {
						ImageUtil.saveBitmap(bitmap, src);
					}
				} catch (Exception ex) {
				}
			}
			if (bitmap == null) {
				bitmap = blankIcon;
			}
			iconCache.put(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * Unlike getAppIconFromPath, a miss is not cached and null is returned, so the next call tries
	 * again. The disk file is looked up under the URI hash that saveUriIcon writes.
	 */
	public static Bitmap getAppIconFromUri(String uri) {
		String key = Util.hash(uri);
		Bitmap bitmap = iconCache.get(key);
		if (bitmap == null) {
			File src = new File(ICON_DIR, key);
			if (src.exists()) {
				bitmap = ImageUtil.readBitmapFile(src);
				if (bitmap != null) {
					iconCache.put(key, bitmap);
					return bitmap;
				}
			}
			try {
				// The prefix is 6 characters long; the favicon id is the text before the first
				// comma, so "HBURI:abc,def" gives "abc".
				if (uri.startsWith("HBURI:")) {
					String faviconId;
					String u = uri.substring(6);
					int index = u.indexOf(",");
					if (index > -1) {
						faviconId = u.substring(0, index);
					} else {
						faviconId = u;
					}
					bitmap = FaviconManager.get(FaviconManager.createCacheKey(faviconId));
				} else {
					Intent intent = Intent.parseUri(uri, 0);
					List<ResolveInfo> infoList = App.getInstance().getPackageManager().queryIntentActivities(intent, 0);
					if (infoList != null && !infoList.isEmpty()) {
						// The icon comes from the first resolved activity whose lookup does not
						// throw.
						for (ResolveInfo info : infoList) {
							try {
								bitmap = getAppIconFromPath(info);
								break;
							} catch (Exception ex) {
							}
						}
					}
				}
			} catch (Exception ex) {
			}
			if (bitmap != null) {
				iconCache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	public static void init() {
		iconCache.dispose();
		clearUrlIconCache();
	}

	/**
	 * Removes disk files only; the memory cache keeps its entries until cleanImageCache or init
	 * runs.
	 */
	public static void removeAllIcon() {
		File[] files = ICON_DIR.listFiles();
		for (File f : files) {
			f.delete();
		}
	}

	/**
	 * Writes under the same key that getAppIconFromUri reads, so a later miss in memory finds this
	 * file on disk.
	 */
	public static void saveUriIcon(String uri, Bitmap bitmap) {
		String key = Util.hash(uri);
		File src = new File(ICON_DIR, key);
		ImageUtil.saveBitmap(bitmap, src);
	}

	public static void startActivity(String intentUri) {
		try {
			Intent intent = Intent.parseUri(intentUri, 0);
			startIntent(intent);
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	/**
	 * First tries a plain start. If that throws, it retries after setFlags, which replaces rather
	 * than adds to any flags parsed from the intent. It returns false only when both attempts
	 * fail.
	 */
	public static boolean startIntent(Intent intent) {
		try {
			App.getContext().startActivity(intent);
		} catch (Exception ex) {
			Util.LogError(ex);

			try {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getContext().startActivity(intent);
			} catch (Exception ex2) {
				Util.LogError(ex2);
				return false;
			}
		}
		return true;
	}

	public static void startOpenUrl(String intentUri) {
		try {
			String[] urls = intentUri.substring(6).split(Pattern.quote(","));

			List<String> list = new ArrayList<String>();
			String u = null;
			for (String url : urls) {
				if (UrlUtils.isUrl(url)) {
					if (u != null) {
						list.add(u);
					}
					u = url;
				} else {
					if (u == null) {
						u = "," + url;
					} else {
						u += "," + url;
					}
				}
			}
			if (u != null) {
				list.add(u);
			}

			String[] urls2 = list.toArray(new String[0]);

			// A new tab is used when the menu new-tab preference is on, unless the
			// speed-dial-disable preference is also on and the current tab shows the speed dial.
			boolean isNewTab = false;

			//新しいタブで開くがtrueの時タブを追加する
			boolean isOnMenuNewTabTrue = App.getPreferenceBoolean("conf_operation_newtab_menu", true);
			if (isOnMenuNewTabTrue) {
				//スピードダイアル上の時に無効化のチェックを取得して値を反映
				isNewTab = isOnMenuNewTabTrue
					&& (!App.getPreferenceBoolean("conf_operation_newtab_speeddial_disable", true)
					|| !SpecialViewManager.isSpeeddialView(MainController.getInstance().getTabManager().getNowTab()));
			}

			// Only the first URL follows isNewTab; each later URL opens in an extra tab added with
			// false.
			for (int i = 0; i < urls2.length; i++) {
				if (i == 0) {
					if (isNewTab) {
						MainController.getInstance().getTabManager().addNewTab(urls2[i], true);
					} else {
						MainController.getInstance().getTabManager().getNowTab().loadUrl(urls2[i]);
					}
				} else {
					MainController.getInstance().getTabManager().addNewTab(urls2[i], false);
				}
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	/**
	 * Blank URLs and "habit:" URLs are ignored. With no stored intent, API 19 and later show the
	 * app's own list of resolving activities (using MATCH_ALL from 23), while older versions use
	 * the system chooser. With a stored intent, its action and data are replaced by VIEW and this
	 * URL.
	 */
	public static void startOtherAppOpenUrl(String intentUri, String url) {
		try {
			if (Is.isBlank(url)) {
				return;
			}
			if (url.startsWith("habit:")) {
				return;
			}

			Intent intent;
			if (Is.isBlank(intentUri)) {
				final Intent temp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				if (App.BUILD_VERSION >= 19) {
					try {
						PackageManager pm = App.getContext().getPackageManager();
						int flag = 0;
						if (App.BUILD_VERSION >= 23) {
							flag = PackageManager.MATCH_ALL;
						}
						final List<ResolveInfo> apps = pm.queryIntentActivities(temp, flag);
						AlertDialog.Builder builder = new AlertDialog.Builder(MainController.getInstance().getActivity());
						builder.setTitle(App.getStrings(R.string.conf_urlpattern_blank_appname_always_title));
						builder.setCancelable(true);
						// The chosen row makes temp explicit for that activity, and its flags are
						// replaced by NEW_TASK before launch.
						builder.setAdapter(new ApplicationListAdapter(MainController.getInstance().getActivity(), apps), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								try {
									ResolveInfo info = apps.get(which);
									temp.setClassName(info.activityInfo.packageName, info.activityInfo.name);
									temp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startIntent(temp);
								} catch (Exception ex) {
									Util.LogError(ex);
								}
							}
						});
						AlertDialog alertdialog = builder.show();
						alertdialog.setCanceledOnTouchOutside(true);
					} catch (Exception ex) {
					}
					return;
				}
				intent = Intent.createChooser(temp, App.getStrings(R.string.conf_urlpattern_blank_appname_always_title));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				intent = Intent.parseUri(intentUri, 0);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
			}
			startIntent(intent);
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	/**
	 * With no stored intent, an ACTION_SEND of the given type is wrapped in a system chooser;
	 * otherwise the stored intent keeps its own action and type and receives the text and subject
	 * extras. It launches directly rather than through startIntent, so there is no retry.
	 */
	public static void startShare(String intentUri, String text, String subject, String type) {
		try {
			if (Is.isBlank(text)) {
				return;
			}
			if (text.startsWith("habit:")) {
				return;
			}

			Intent intent;
			if (Is.isBlank(intentUri)) {
				Intent temp = new Intent(Intent.ACTION_SEND);
				temp.setType(type);
				temp.putExtra(Intent.EXTRA_TEXT, text);
				if (!Is.isBlank(subject)) {
					temp.putExtra(Intent.EXTRA_SUBJECT, subject);
				}
				intent = Intent.createChooser(temp, App.getContext().getResources().getString(R.string.dialog_intent));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				intent = Intent.parseUri(intentUri, 0);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Intent.EXTRA_TEXT, text);
				if (!Is.isBlank(subject)) {
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				}
			}
			App.getContext().startActivity(intent);
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	/**
	 * Same SEND intent as startShare with no stored intent, but launched without a chooser.
	 */
	public static void startShareDefaultApp(String text, String subject, String type) {
		try {
			if (Is.isBlank(text)) {
				return;
			}
			if (text.startsWith("habit:")) {
				return;
			}

			Intent intent;
			Intent temp = new Intent(Intent.ACTION_SEND);
			temp.setType(type);
			temp.putExtra(Intent.EXTRA_TEXT, text);
			if (!Is.isBlank(subject)) {
				temp.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			intent = temp;
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getContext().startActivity(intent);
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	/**
	 * Rows reuse convertView. Any task attached to a recycled ImageView is cancelled before the
	 * new row is shown. Cached icons are set at once; on a miss, AsyncImageViewLoader is given
	 * getAppIconFromPath to load the icon.
	 */
	private static class ApplicationListAdapter extends ArrayAdapter<ResolveInfo> {

		public ApplicationListAdapter(Context context, List<ResolveInfo> list) {
			super(context, R.layout.dialog_intentapplicationselect_applicationlist_item, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = App.inflate(MainController.getInstance().getActivity(), R.layout.dialog_intentapplicationselect_applicationlist_item, parent, false);
			}

			final ResolveInfo item = getItem(position);
			String key = Util.hash(item.activityInfo.packageName);

			ImageView iconImageView = (ImageView) convertView.findViewById(R.id.DialogLayoutIntentApplicationSelectApplicationListItemImageView);
			AsyncImageViewLoader.cancelTask(iconImageView);
			Bitmap bitmap = iconCache.get(key);
			if (bitmap == null) {
				AsyncImageViewLoader.loadImage(App.getHandler(), iconImageView, new IImageLoadTask() {
					private boolean cancel = false;

					@Override
					public void cancel() {
						cancel = true;
					}

					@Override
					public boolean isCancel() {
						return cancel;
					}

					@Override
					public Bitmap loadImage() {
						return getAppIconFromPath(item);
					}
				});
			} else {
				iconImageView.setImageBitmap(bitmap);
			}

			TextView nameTextView = (TextView) convertView.findViewById(R.id.DialogLayoutIntentApplicationSelectApplicationListItemTextView);
			nameTextView.setText(
				item.activityInfo.loadLabel(App.getContext().getPackageManager())
			);

			return convertView;
		}

	}

}
