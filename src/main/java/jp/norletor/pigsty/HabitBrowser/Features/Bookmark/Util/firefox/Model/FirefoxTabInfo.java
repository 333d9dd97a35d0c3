/*
 * Plain data holder for one tab: a title, a list of history strings, and an int index starting at
 * 0.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util.firefox.Model;

import java.util.ArrayList;
import java.util.List;

public class FirefoxTabInfo {
    // [Property] history
    public List<String> historys = new ArrayList<String>();

    // [Property] title
    public String title;

    // [Property] index
    public int index = 0;
}
