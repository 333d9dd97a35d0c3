/*
 * Chooses the user agent string a web view sends for a given page. read() replaces the cached rule
 * list with every row from TableUserAgentPattern, and setUserAgent reads that list. Both hold the
 * list's own monitor, so a lookup never walks a list that is half cleared or half refilled. The
 * order of choice is the tab's forced agent, then the first rule in list order whose patterns
 * match, then the configured default.
 */
package jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Util;

import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Util.UserAgentManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Model.UserAgentPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Table.TableUserAgentPattern;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;

public class UserAgentPatternManager {

    /** URLパターンごとのユーザーエージェント設定リスト */
    private final static List<UserAgentPatternInfo> userAgentPatternInfoList = new ArrayList<>();

    // *************************************************************************************************************************
    // Method
    // *************************************************************************************************************************
    public synchronized static void init() {
        read();
    }

    public static void read() {
        ThreadUtil.runRowPriority(new Runnable() {
            @Override
            public void run() {
                synchronized (userAgentPatternInfoList) {
                    userAgentPatternInfoList.clear();
                    // Clearing and refilling happen in one locked block; without the lock a
                    // concurrent setUserAgent could find no rules and fall back to the default.
                    userAgentPatternInfoList.addAll(TableUserAgentPattern.selectAll());
                }
            }
        });
    }

    public static void setUserAgent(HabitWebView webView, String url) {
        synchronized (userAgentPatternInfoList) {
            WebSettings settings = webView.getSettings();
            TabClient tabClient = webView.getTab();

            if (tabClient != null && !Is.isBlank(tabClient.getForceUA())) {
                //強制UAを設定
                settings.setUserAgentString(tabClient.getForceUA());
            } else {
                // A null or blank URL skips the rules and gets the default agent.
                if (!Is.isBlank(url)) {
                    // Lowercased before matching, so rule patterns are compared against the
                    // lowercase form of the URL.
                    url = url.toLowerCase();

                    //リストに一致したuaidを設定
                    for (UserAgentPatternInfo info : userAgentPatternInfoList) {
                        // Stops at the first matching rule, so when two rules match, the earlier
                        // one in the list decides; the return skips the default below.
                        if (UrlPatternManager.isMatch(url, info.getRulesArray(), info.isEndWildcard())) {
                            settings.setUserAgentString(UserAgentManager.getUserAgenet(info.getUserAgentId()));
                            return;
                        }
                    }
                }

                //デフォルトのuaidを設定
                settings.setUserAgentString(UserAgentManager.getUserAgenet(MainController.getInstance().getConfigrationStatus().userAgentId));
            }
        }
    }
}
