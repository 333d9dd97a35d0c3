/*
 * Plain data holder grouping a list of FirefoxTabInfo tabs under one pcName string; the list
 * starts empty.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util.firefox.Model;

import java.util.ArrayList;
import java.util.List;

public class FirefoxTabsInfo {
    // [Property] tabs
    public List<FirefoxTabInfo> tabs = new ArrayList<FirefoxTabInfo>();

    // [Property] pc
    public String pcName;
}
