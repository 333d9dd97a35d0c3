/*
 * Keeps a static cache of setting patterns loaded from TableSettingPattern and finds the one that
 * applies to a URL. read, which init calls, refills the cache through ThreadUtil.runRowPriority,
 * and getSettingPattern scans it. Both lock the same list, so a lookup sees either the old or the
 * new contents in full.
 */
package jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Util;

import java.util.ArrayList;

import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Model.SettingPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Table.TableSettingPattern;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;

public class SettingPatternManager {

	/**
	 * Order matters: lookups return the first matching entry, so the order selectList gives
	 * decides which pattern wins when several match.
	 */
	private static final ArrayList<SettingPatternInfo> patternList = new ArrayList<SettingPatternInfo>();

	public static SettingPatternInfo getSettingPattern(String url) {
		if (!Is.isBlank(url)) {
			// A blank URL returns null without scanning; the URL is lowercased once here rather
			// than once per pattern.
			final String lowUrl = url.toLowerCase();
			synchronized (patternList) {
				for (SettingPatternInfo info : patternList) {
					if (UrlPatternManager.isMatch(lowUrl, info.getRulesArray(), info.isEndWildcard())) {
						return info;
					}
				}
			}
		}
		return null;
	}

	public static void init() {
		read();
	}

	/**
	 * 設定を読み込む<br>
	 */
	public static void read() {
		ThreadUtil.runRowPriority(new Runnable() {
			@Override
			public void run() {
				synchronized (patternList) {
					// Clear and refill happen under one lock, so a lookup never sees the list
					// empty or half loaded.
					patternList.clear();
					patternList.addAll(TableSettingPattern.selectList());
				}
			}
		});
	}

}
