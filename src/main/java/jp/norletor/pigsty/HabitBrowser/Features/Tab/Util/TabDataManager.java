/*
 * Builds tab-level views of browser history from a TabClient whose history is split across several
 * WebViews listed by id. createTabInfo gathers one WebViewData per WebView into a TabInfo ready to
 * save, reading the current WebView live and the rest from stored data. getTabHistoryData flattens
 * the same WebViews into one ordered list of url and title entries. canGoBack and canGoForward
 * check that list for entries before or after the one marked current. When the builders hit an
 * exception they log it; createTabInfo then returns null and getTabHistoryData an empty list.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Tab.Util;

import android.os.Bundle;
import android.webkit.WebBackForwardList;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.WebViewData;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Tab.Model.TabInfo;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class TabDataManager {

    public static final String NAME_SAVE_DIRECTORY = "tabdata";

    /**
     * One row of the flattened history: webViewIndex is the WebView's position in the tab's id
     * list, and webViewHistoryIndex is the position inside that WebView's own history. Only
     * entries from the current WebView can have current set to true.
     */
    public static class TabHistoryData {

        public String url = null;
        public String title = null;
        public boolean current = false;
        public int webViewIndex = 0;
        public int webViewHistoryIndex = 0;

    }

    /**
     * Lists of one or fewer entries always give false. If no entry is marked current, index ends
     * at size, so the result is true.
     */
    public static boolean canGoBack(List<TabHistoryData> list) {
        if (list.size() > 1) {
            int index = 0;
            for (TabHistoryData ii : list) {
                if (ii.current) {
                    break;
                }
                index++;
            }
            if (index > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists of one or fewer entries always give false. If no entry is current, index equals size,
     * so the result is false.
     */
    public static boolean canGoForward(List<TabHistoryData> list) {
        if (list.size() > 1) {
            int index = 0;
            for (TabHistoryData ii : list) {
                if (ii.current) {
                    break;
                }
                index++;
            }
            // Example: three entries with the middle one current give index 1, and 1 < 2, so the
            // result is true.
            if (index < list.size() - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no WebView yields usable data or when anything throws along the way.
     */
    public static TabInfo createTabInfo(TabClient tab) {
        TabInfo tabInfo = new TabInfo();
        try {
            final int size = tab.getWebViewIdList().size();
            final int currentIndex = tab.getCurrentIndex();
            ArrayList<WebViewData> webViewDataList = new ArrayList<WebViewData>();
            for (int i = 0; i < size; i++) {
                WebViewData webViewData;
                final long webViewId = tab.getWebViewIdList().get(i);
                // The current WebView is read live unless the tab is being restored; in that case
                // its stored copy is loaded like the others.
                if (i == currentIndex && !tab.isRestore) {
                    webViewData = MainController.getInstance().getWebViewManager().createWebViewData(tab.getWebView());
                } else {
                    webViewData = MainController.getInstance().getWebViewManager()
                            .getWebViewData(tab.getTabId(), webViewId);
                }
                // Null or empty records are dropped, so positions in webViewDataList can differ
                // from positions in the id list.
                if (webViewData != null && webViewData.getSize() > 0) {
                    webViewDataList.add(webViewData);
                }
            }
            // Clamps to the last kept record: for example, currentIndex 3 with only two records
            // kept gives current 1. With no records it becomes -1, and the loop below matches
            // nothing.
            int current = currentIndex;
            if (current >= webViewDataList.size()) {
                current = webViewDataList.size() - 1;
            }
            final int sizeOf = webViewDataList.size();
            for (int i = 0; i < sizeOf; i++) {
                WebViewData webViewData = webViewDataList.get(i);
                // tabId, user agent and parent id are set only when a record sits at position
                // current; otherwise the TabInfo keeps its defaults.
                if (i == current) {
                    tabInfo.setHistoryIndex(i);
                    tabInfo.setTabId(webViewData.getTabId());
                    tabInfo.setUserAgent(tab.getForceUA());
                    tabInfo.setParentTabId(tab.getParentTabId());
                }
            }
            // An empty list leaves nothing to restore, so the method returns null instead of a
            // TabInfo with no history.
            if (webViewDataList.isEmpty()) {
                tabInfo = null;
            } else {
                tabInfo.setHistoryDataList(webViewDataList);
                tabInfo.setTabLock(tab.isTabLock);
                tabInfo.setTabShiftLock(tab.isTabShiftLock);
                tabInfo.setTabProtection(tab.isTabProtection);
            }
        } catch (Exception ex) {
            Util.LogError(ex);
            tabInfo = null;
        }
        return tabInfo;
    }

    /**
     * Entries come out in WebView order, and each WebView's history follows its own order.
     */
    public static List<TabHistoryData> getTabHistoryData(TabClient tab) {
        List<TabHistoryData> temp = new ArrayList<TabHistoryData>();
        List<TabHistoryData> res = new ArrayList<TabHistoryData>();
        try {
            final int size = tab.getWebViewIdList().size();
            int currentIndex = tab.getCurrentIndex();
            for (int i = 0; i < size; i++) {
                if (i == currentIndex) {
                    Bundle bundle = new Bundle();
                    // saveState fills a throwaway Bundle; only the returned back-forward list is
                    // used, for the live entries and for which one is current.
                    WebBackForwardList webBackForwardList = tab.getWebView().saveState(bundle);
                    int sizeOF = webBackForwardList.getSize();
                    for (int ii = 0; ii < sizeOF; ii++) {
                        TabHistoryData data = new TabHistoryData();
                        data.current = (ii == webBackForwardList.getCurrentIndex());
                        data.webViewIndex = i;
                        data.webViewHistoryIndex = ii;
                        data.url = webBackForwardList.getItemAtIndex(ii).getUrl();
                        data.title = webBackForwardList.getItemAtIndex(ii).getTitle();
                        temp.add(data);
                    }
                } else {
                    WebViewData webViewData = MainController.getInstance().getWebViewManager()
                            .getWebViewData(tab.getTabId(), tab.getWebViewIdList().get(i));
                    if (webViewData != null) {
                        int sizeOF = webViewData.getSize();
                        // A single-entry record adds its one page, whatever its stored index is.
                        if (sizeOF == 1) {
                            TabHistoryData data = new TabHistoryData();
                            data.current = false;
                            data.webViewIndex = i;
                            data.webViewHistoryIndex = 0;
                            data.url = webViewData.getUrlList().get(0);
                            data.title = webViewData.getTitleList().get(0);
                            temp.add(data);
                        } else {
                            int index = webViewData.getIndex();
                            int j;
                            // When another WebView follows, entries after the stored index are
                            // left out; the last WebView contributes every entry. For example,
                            // index 2 of 5 entries gives entries 0 to 2 when a WebView follows,
                            // and all 5 when it is the last.
                            if (i < size - 1) {
                                j = index + 1;
                            } else {
                                j = sizeOF;
                            }
                            for (int ii = 0; ii < j; ii++) {
                                TabHistoryData data = new TabHistoryData();
                                data.current = false;
                                data.webViewIndex = i;
                                data.webViewHistoryIndex = ii;
                                data.url = webViewData.getUrlList().get(ii);
                                data.title = webViewData.getTitleList().get(ii);
                                temp.add(data);
                            }
                        }
                    }
                }
            }
            // Entries reach res only after the whole loop succeeds, so an exception yields an
            // empty list instead of a partial one.
            res.addAll(temp);
        } catch (Exception ex) {
            Util.LogError(ex);
        }
        return res;
    }

}
