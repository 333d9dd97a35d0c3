/*
 * Holds one browser tab's saved state: its ids, the chosen history position, a forced user agent,
 * three lock flags and the list of per-WebView history records. It also moves that state in and
 * out of an Android Parcel. writeToParcel and the private Parcel constructor must handle the same
 * eight values in the same order. CREATOR is the hook Android uses to rebuild an instance from a
 * Parcel.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Tab.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.WebViewData;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

public class TabInfo extends AbstractSQLiteModel implements Parcelable {

    /**
     * Both ids default to 0 in both constructors; createTabInfo in TabDataManager fills them from
     * the tab's current history record and from the tab's parent.
     */
    private long tabId;
    private long parentTabId;

    /**
     * Position of the current record within historyDataList, not within any single WebView's own
     * history; createTabInfo sets it to the record's position in that list.
     */
    private int historyIndex;
    /**
     * Null when no user agent is forced; writeString and readString carry a null value through the
     * Parcel unchanged.
     */
    private String userAgent;
    private boolean tabLock;
    private boolean tabShiftLock;
    private boolean tabProtection;
    /**
     * Neither constructor leaves this null, but setHistoryDataList stores whatever list it is
     * given.
     */
    private ArrayList<WebViewData> historyDataList;

    public TabInfo() {
        tabId = 0;
        parentTabId = 0;
        historyIndex = 0;
        userAgent = null;
        historyDataList = new ArrayList<>();
        tabLock = false;
        tabShiftLock = false;
        tabProtection = false;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list rather than a copy, so a caller that changes it changes this object.
     */
    public ArrayList<WebViewData> getHistoryDataList() {
        return historyDataList;
    }

    public int getHistoryIndex() {
        return historyIndex;
    }

    public long getParentTabId() {
        return parentTabId;
    }

    public long getTabId() {
        return tabId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isTabLock() {
        return tabLock;
    }

    public boolean isTabProtection() {
        return tabProtection;
    }

    public boolean isTabShiftLock() {
        return tabShiftLock;
    }

    public void setHistoryDataList(ArrayList<WebViewData> historyDataList) {
        this.historyDataList = historyDataList;
    }

    public void setHistoryIndex(int historyIndex) {
        this.historyIndex = historyIndex;
    }

    public void setParentTabId(long parentTabId) {
        this.parentTabId = parentTabId;
    }

    public void setTabId(long tabId) {
        this.tabId = tabId;
    }

    public void setTabLock(boolean tabLock) {
        this.tabLock = tabLock;
    }

    public void setTabProtection(boolean tabProtection) {
        this.tabProtection = tabProtection;
    }

    public void setTabShiftLock(boolean tabShiftLock) {
        this.tabShiftLock = tabShiftLock;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Sets the same defaults as the public constructor first, so readList below appends into a
     * fresh empty list.
     */
    private TabInfo(Parcel in) {
        tabId = 0;
        parentTabId = 0;
        historyIndex = 0;
        userAgent = null;
        historyDataList = new ArrayList<>();
        tabLock = false;
        tabShiftLock = false;
        tabProtection = false;
        setTabId(in.readLong());
        setParentTabId(in.readLong());
        setHistoryIndex(in.readInt());
        setUserAgent(in.readString());
        //noinspection unchecked
        in.readList(historyDataList, WebViewData.class.getClassLoader());
        // Booleans travel as ints, and only 1 reads back as true, matching the 1 or 0 written by
        // writeToParcel.
        setTabLock(in.readInt()==1?true:false);
        setTabShiftLock(in.readInt()==1?true:false);
        setTabProtection(in.readInt()==1?true:false);
    }

    /**
     * The write order must match the read order in the Parcel constructor. A field added in one
     * place but not at the same position in the other makes every later value read from the wrong
     * slot.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(getTabId());
        parcel.writeLong(getParentTabId());
        parcel.writeInt(getHistoryIndex());
        parcel.writeString(getUserAgent());
        parcel.writeList(historyDataList);
        parcel.writeInt(isTabLock()?1:0);
        parcel.writeInt(isTabShiftLock()?1:0);
        parcel.writeInt(isTabProtection()?1:0);
    }

    public static final Parcelable.Creator<TabInfo> CREATOR = new Parcelable.Creator<TabInfo>() {

        public TabInfo createFromParcel(Parcel in) {
            return new TabInfo(in);
        }

        public TabInfo[] newArray(int size) {
            return new TabInfo[size];
        }
    };

}
