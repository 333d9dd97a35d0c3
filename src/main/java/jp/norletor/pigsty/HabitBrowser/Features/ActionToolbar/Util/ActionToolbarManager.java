/*
 * Provides the action toolbar with three things for each action: its display name and id, its
 * icon, and its current status. Names and ids come from two resource arrays paired by index, which
 * init loads; the first time init runs it also seeds default toolbar rows into the database. An
 * icon is looked up in a memory LruCache, then in a file with the same key on disk, and is
 * otherwise built from a drawable or an installed app's icon tinted with a theme color. Statuses
 * are recomputed from the current tab and browser configuration into lastStatus, and
 * isChangeStatus compares them separately for each display list.
 */
package jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.LruCache;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Model.ActionToolbarInfo;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Table.TableActionToolbar;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.ConfigrationStatus;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.SpecialViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewAutoScrollManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Model.IntentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Table.TableIntent;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Comparator.FileDateComparetor;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Static members hold the name and id tables shared by the whole app. Instance members hold the
 * icon caches and the status arrays, so each instance tracks its own status history.
 */
public class ActionToolbarManager {

    /**
     * Selects which theme color and which app-icon flag an icon is drawn with. Theme has no case
     * of its own in the switches below, so it falls to the default branch: theme foreground color
     * and no app-icon overlay.
     */
    public enum IconColor {
        Theme,
        Actionbar,
        TabToolbar,
        TabList,
        AddressBar,
        Menu,
        SpeeddialItem,
        Quickmenu,
        AllMenupanel
    }

    /**
     * Size of the action name map and of every status array, so each built-in action id must be
     * below 120 to be indexed without an exception.
     */
    public static final int MENU_LENGTH = 120;

    /**
     * Both sort bitmaps are built once, when the class loads: one white and one black version of
     * the same drawable.
     */
    private static final Bitmap sortImageDark = ImageUtil.getIconSizeImage(R.drawable.ic_bookmarklist_sort, Color.WHITE);
    private static final Bitmap sortImageLight = ImageUtil.getIconSizeImage(R.drawable.ic_bookmarklist_sort, Color.BLACK);
    /**
     * Starts as the white version until readSortImage runs; it has to be called again after a
     * theme change to follow it.
     */
    public static Bitmap sortImage = sortImageDark;
    /**
     * Apply-theme type 0 gets the white image and any other value gets the black one.
     */
    public static void readSortImage() {
        if(ThemeManager.getApplyThemeType() == 0) {
            sortImage = sortImageDark;
        } else {
            sortImage = sortImageLight;
        }
    }

    /**
     * Built by init and indexed by action id; it stays null until init has run.
     */
    private static String[] actionNameMap = null;
    /**
     * Ids above TableIntent.ID_START are user intents and get their name from the intent table, or
     * null if no row matches. Built-in ids read the name map instead.
     */
    public static String getActionName(int id) {
        if(id > TableIntent.ID_START) {
            IntentInfo info = TableIntent.getActionIntentInfo(id);
            return info == null ? null : info.getName();
        } else {
            String result = "";
            // Returns an empty string rather than null when the map is not built yet, when the id
            // is past its end, or when the stored name is blank. For example, an id that never
            // appeared in the resource array leaves a null slot, and Is.isBlank turns that into
            // "".
            if(actionNameMap != null && actionNameMap.length > id) {
                if(!Is.isBlank(actionNameMap[id])) {
                    result = actionNameMap[id];
                }
            }

            return result;
        }
    }
    /**
     * Hands back the shared array itself, so a caller that writes into it changes the names every
     * other caller sees.
     */
    public static String[] getActionNameList() {
        ActionToolbarManager.getActionName(0);
        return actionNameMap;
    }

    private static int[] actionIdList = null;
    /**
     * Lazily runs init on first use. That also runs the first-run database seeding if it has not
     * happened yet.
     */
    public static int[] getActionIdList() {
        if(actionIdList == null) init();
        return actionIdList;
    }

    /**
     * sizeOf counts bytes (row bytes times height), so the 5 * 1024 * 1024 limit is 5 MiB of pixel
     * data. For example, a 48×48 bitmap with 4 bytes per pixel counts as 192 × 48 = 9216 bytes.
     */
    public LruCache<String, Bitmap> iconCache = new LruCache<String, Bitmap>(5 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };
    /**
     * Holds the untinted source bitmaps keyed "id_status". Tinted results in iconCache are built
     * from these, so clearing only iconCache still avoids reloading drawables and app icons.
     */
    public LruCache<String, Bitmap> defaultIconcache = new LruCache<String, Bitmap>(5 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    /**
     * 0 means not measured yet; getIconWidth fills it on first call.
     */
    private int iconWidth = 0;
    /**
     * One row per display list, 13 in all (listVersion 0 to 12). Each row holds the status that
     * list last saw for each action id. The rows are null until resetStatus allocates them, which
     * the constructor does.
     */
    private int[][] statusList = new int[13][];
    /**
     * Latest computed status per action id, written by updateAllStatus. Id 0 is never written, so
     * it stays 0.
     */
    private int[] lastStatus = new int[MENU_LENGTH];

    /**
     * Allocates every status row so getStatus and isChangeStatus can index them straight away.
     */
    public ActionToolbarManager() {
        resetStatus();
    }

    /**
     * Synchronized so that concurrent callers cannot seed the table twice or rebuild the static
     * arrays at the same time.
     */
    public static synchronized void init() {
        // default toolbar items are inserted only on the first run
        if(App.getPreferenceBoolean("system_actiontoolbarmanager_init", true)) {
            // The flag is cleared before the insert and onError does nothing, so a failed seeding
            // transaction is not retried on a later run.
            App.setPreferenceBoolean("system_actiontoolbarmanager_init", false);
            // Seeds rows only when the table is empty, so existing user rows are kept even on the
            // first run.
            if(TableActionToolbar.getCount() == 0) {
                SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableActionToolbar.getUri(), new SQLiteProvider.OnTransactionListener() {
                    @Override
                    public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
                        ActionToolbarInfo info;

                        // Each row pairs a tap action id with a long-tap action id; sort gives the
                        // display order, 1 through 6.
                        info = new ActionToolbarInfo();
                        info.setTap(1);
                        info.setLongTap(4);
                        info.setSort(1);
                        db.insert(TableActionToolbar.createContentValues(info));

                        info = new ActionToolbarInfo();
                        info.setTap(2);
                        info.setLongTap(5);
                        info.setSort(2);
                        db.insert(TableActionToolbar.createContentValues(info));

                        info = new ActionToolbarInfo();
                        info.setTap(3);
                        info.setLongTap(21);
                        info.setSort(3);
                        db.insert(TableActionToolbar.createContentValues(info));

                        info = new ActionToolbarInfo();
                        info.setTap(11);
                        info.setLongTap(22);
                        info.setSort(4);
                        db.insert(TableActionToolbar.createContentValues(info));

                        info = new ActionToolbarInfo();
                        info.setTap(10);
                        info.setLongTap(6);
                        info.setSort(5);
                        db.insert(TableActionToolbar.createContentValues(info));

                        info = new ActionToolbarInfo();
                        info.setTap(20);
                        info.setLongTap(13);
                        info.setSort(6);
                        db.insert(TableActionToolbar.createContentValues(info));
                    }

                    @Override public void onError(Exception ex) { }
                });
            }
        }

        // Always rebuilt, even after the first run, so names follow the current resource language.
        // Any slot not listed in the resource arrays stays null.
        actionNameMap = new String[MENU_LENGTH];

        // quickmenu_item_values holds numeric ids as strings, and quickmenu_item holds the names
        // at the same indices. The two arrays must stay the same length and in the same order.
        TypedArray ta = App.getInstance().getResources().obtainTypedArray(R.array.quickmenu_item_values);
        actionIdList = new int[ta.length()];
        for (int i = 0, length = ta.length(); i < length; i++) {
            String key = ta.getString(i);
            // Each value must parse as an int below MENU_LENGTH. Otherwise parseInt or the array
            // store on the next line throws, and init stops before recycle.
            actionIdList[i] = Integer.parseInt(key);
            actionNameMap[actionIdList[i]] = App.getResourceArrayStringValue(R.array.quickmenu_item, i, "");
        }
        // The TypedArray has to be recycled once it is read, because it is a pooled resource.
        ta.recycle();
    }

    /**
     * Only checks the memory cache and never touches disk or builds an icon, so it can return null
     * for an icon that getIcon would produce.
     */
    public Bitmap getIconCache(int id, int status, IconColor type, ThemeInfo theme) {
        String cacheKey = createCacheKey(id, status, type, theme);
        return this.iconCache.get(cacheKey);
    }

    /**
     * Looks in three places in turn: memory cache, then a disk file named by the cache key, then
     * creation. The result is stored back at each level it was missing from. If the disk file
     * exists but cannot be decoded, null is returned and the icon is not rebuilt on that call.
     */
    public Bitmap getIcon(int id, int status, IconColor type, ThemeInfo theme) {
        Bitmap result = null;
        String cacheKey = createCacheKey(id, status, type, theme);
        result = this.iconCache.get(cacheKey);
        if(result == null) {
            // The file name is the cache key itself. Icons that differ only in IconColor but end
            // up with the same color and flag therefore share one file and one memory entry.
            File cacheFile = new File(IOUtil.getDirectory("actiontoolbaricon"), cacheKey);
            if(cacheFile.exists()) {
                result = ImageUtil.readBitmapFile(cacheFile);
                if(result != null) this.iconCache.put(cacheKey, result);
            } else {
                // Each case passes that area's theme color and its app-icon flag. AllMenupanel
                // never applies the app-icon overlay, and Theme falls to createThemeIcon.
                switch (type) {
                    case Actionbar:
                        result = createIcon(id, status, theme.getActionbarIcon(), theme.isApplyAppIconActionToolbar());
                        break;
                    case TabToolbar:
                        result = createIcon(id, status, theme.getTabtoolbarIcon(), theme.isApplyAppIconTabToolbar());
                        break;
                    case TabList:
                        result = createIcon(id, status, theme.getTabListIcon(), theme.isApplyAppIconTabList());
                        break;
                    case AddressBar:
                        result = createIcon(id, status, theme.getAddressbarIcon(), theme.isApplyAppIconAddressbar());
                        break;
                    case Menu:
                        result = createIcon(id, status, theme.getMenuIcon(), theme.isApplyAppIconMenu());
                        break;
                    case SpeeddialItem:
                        result = createIcon(id, status, theme.getSpeeddialItemIcon(), theme.isApplyAppIconSpeeddial());
                        break;
                    case Quickmenu:
                        result = createIcon(id, status, theme.getQuickmenuIcon(), theme.isApplyAppIconQuickmenu());
                        break;
                    case AllMenupanel:
                        result = createIcon(id, status, theme.getAllMenuiconPanelIcon(), false);
                        break;
                    default:
                        result = createThemeIcon(id, status, theme);
                        break;
                }
                // A null result, such as a URL intent with no app icon, is neither cached nor
                // saved. It is recomputed on every call.
                if(result != null) {
                    this.iconCache.put(cacheKey, result);
                    ImageUtil.saveBitmap(result, cacheFile);
                }
            }
        }
        return result;
    }

    /**
     * Built-in ids are always filled with the color. For intent ids, a missing icon above
     * TableIntent.ID_START_URL is replaced by the default icon of id 98 filled with the color.
     * Otherwise the app's own icon is kept and tinted by overlay only when isApplyAppIcon is set.
     */
    private Bitmap createIcon(int id, int status, int color, boolean isApplyAppIcon) {
        Bitmap result = getDefaultIcon(id, status);

        if(id <= TableIntent.ID_START) {
            result = ImageUtil.fillColor(result, color);
        } else {
            // Intent ids between ID_START and ID_START_URL never reach here with a null icon,
            // because getDefaultIcon falls back to ic_quickmenu_0 for them.
            if(result == null && id > TableIntent.ID_START_URL) {
                result = ImageUtil.fillColor(getDefaultIcon(98, status), color);
            } else if(isApplyAppIcon) {
                result = ImageUtil.overlayColor(result, color);
            }
        }

        return result;
    }

    /**
     * Same rules as createIcon with the theme foreground color, except that intent app icons are
     * never overlaid.
     */
    private Bitmap createThemeIcon(int id, int status, ThemeInfo theme) {
        Bitmap result = getDefaultIcon(id, status);
        if(id <= TableIntent.ID_START) {
            result = ImageUtil.fillColor(result, theme.getThemeForeground());
        } else {
            if(result == null && id > TableIntent.ID_START_URL) {
                result = ImageUtil.fillColor(getDefaultIcon(98, status), theme.getThemeForeground());
            }
        }
        return result;
    }

    /**
     * The switch must pick the same color and flag as getIcon's switch does for each type. If the
     * two disagree, a cached or on-disk icon drawn with other colors would be returned.
     */
    private String createCacheKey(int id, int status, IconColor type, ThemeInfo theme) {
        int color;
        boolean isApplyAppIcon;
        switch (type) {
            case Actionbar:
                color = theme.getActionbarIcon();
                isApplyAppIcon = theme.isApplyAppIconActionToolbar();
                break;
            case TabToolbar:
                color = theme.getTabtoolbarIcon();
                isApplyAppIcon = theme.isApplyAppIconTabToolbar();
                break;
            case TabList:
                color = theme.getTabListIcon();
                isApplyAppIcon = theme.isApplyAppIconTabList();
                break;
            case AddressBar:
                color = theme.getAddressbarIcon();
                isApplyAppIcon = theme.isApplyAppIconAddressbar();
                break;
            case Menu:
                color = theme.getMenuIcon();
                isApplyAppIcon = theme.isApplyAppIconMenu();
                break;
            case SpeeddialItem:
                color = theme.getSpeeddialItemIcon();
                isApplyAppIcon = theme.isApplyAppIconSpeeddial();
                break;
            case Quickmenu:
                color = theme.getQuickmenuIcon();
                isApplyAppIcon = theme.isApplyAppIconQuickmenu();
                break;
            case AllMenupanel:
                color = theme.getAllMenuiconPanelIcon();
                isApplyAppIcon = false;
                break;
            default:
                color = theme.getThemeForeground();
                isApplyAppIcon = false;
                break;
        }
        return createCacheKey(id, status, color, isApplyAppIcon);
    }

    /**
     * Example: id 5, status 1, color white (-1 as an int) gives "5_1_-1". An intent id with the
     * app-icon flag gets a leading "1_", so tinted and untinted versions of the same app icon are
     * stored under different keys.
     */
    private String createCacheKey(int id, int status, int color, boolean isApplyAppIcon) {
        String result;
        if(id <= TableIntent.ID_START) {
            result = Util.concat(String.valueOf(id), "_", String.valueOf(status), "_", String.valueOf(color));
        } else if(isApplyAppIcon) {
            result = Util.concat("1_", String.valueOf(id), "_", String.valueOf(status), "_", String.valueOf(color));
        } else {
            result = Util.concat(String.valueOf(id), "_", String.valueOf(status), "_", String.valueOf(color));
        }
        return result;
    }

    /**
     * Returns the untinted bitmap for an id and status, keyed "id_status" in defaultIconcache. The
     * tint is applied later by createIcon or createThemeIcon.
     */
    public Bitmap getDefaultIcon(int id, int status) {
        Bitmap result = null;
        String defkey = Util.concat(String.valueOf(id), "_", String.valueOf(status));
        result = defaultIconcache.get(defkey);
        if(result == null) {
            // Intent ids take the icon of the app that resolves the stored intent URI. A null icon
            // is turned into an exception so that the catch handles it like any other lookup
            // failure.
            if(id > TableIntent.ID_START) {
                try {
                    String uri = TableIntent.getIntentUri(id);
                    result = IntentManager.getAppIconFromUri(uri);
                    if(result == null) {
                        throw new Exception();
                    }
                    defaultIconcache.put(defkey, result);
                } catch (Exception ex) {
                    Util.LogError(ex);
                    // URL intents above ID_START_URL return null uncached, so the lookup is
                    // retried on the next call. Other intents get ic_quickmenu_0, which is cached
                    // and not retried.
                    if (id > TableIntent.ID_START_URL) {
                        result = null;
                    } else {
                        result = ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_0);
                        defaultIconcache.put(defkey, result);
                    }
                }
            } else {
                // Any built-in id not listed in the switch keeps ic_quickmenu_0.
                int resource = R.drawable.ic_quickmenu_0;
                // Status 2 picks the variant drawable where an id has one; any other status, 0 and
                // 1 included, picks the base drawable. For ids 16, 60 and 64 the drawable without
                // a suffix is on the status-2 side.
                switch (id) {
                    case 0:     resource = R.drawable.ic_quickmenu_0; break;
                    case 1:     resource = (status == 2) ? R.drawable.ic_quickmenu_1_disable : R.drawable.ic_quickmenu_1; break;
                    case 2:     resource = (status == 2) ? R.drawable.ic_quickmenu_2_disable : R.drawable.ic_quickmenu_2; break;
                    case 3:     resource = (status == 2) ? R.drawable.ic_quickmenu_3_stop : R.drawable.ic_quickmenu_3; break;
                    case 4:     resource = R.drawable.ic_quickmenu_4; break;
                    case 5:     resource = R.drawable.ic_quickmenu_5; break;
                    case 6:     resource = R.drawable.ic_quickmenu_6; break;
                    case 7:     resource = (status == 2) ? R.drawable.ic_quickmenu_7_disable : R.drawable.ic_quickmenu_7; break;
                    case 8:     resource = (status == 2) ? R.drawable.ic_quickmenu_8_disable : R.drawable.ic_quickmenu_8; break;
                    case 9:     resource = R.drawable.ic_quickmenu_9; break;
                    case 10:    resource = (status == 2) ? R.drawable.ic_quickmenu_10_disable : R.drawable.ic_quickmenu_10; break;
                    case 11:    resource = R.drawable.ic_quickmenu_11; break;
                    case 12:    resource = (status == 2) ? R.drawable.ic_quickmenu_12_already : R.drawable.ic_quickmenu_12; break;
                    case 13:    resource = R.drawable.ic_quickmenu_13; break;
                    case 14:    resource = R.drawable.ic_quickmenu_14; break;
                    case 15:    resource = (status == 2) ? R.drawable.ic_quickmenu_15_disable : R.drawable.ic_quickmenu_15; break;
                    case 16:    resource = (status == 2) ? R.drawable.ic_quickmenu_16 : R.drawable.ic_quickmenu_16_sun; break;
                    case 17:    resource = R.drawable.ic_quickmenu_17; break;
                    case 18:    resource = R.drawable.ic_quickmenu_18; break;
                    case 19:    resource = (status == 2) ? R.drawable.ic_quickmenu_19_normal : R.drawable.ic_quickmenu_19; break;
                    case 20:    resource = R.drawable.ic_quickmenu_20; break;
                    case 21:    resource = R.drawable.ic_quickmenu_21; break;
                    case 22:    resource = R.drawable.ic_quickmenu_22; break;
                    case 23:    resource = (status == 2) ? R.drawable.ic_quickmenu_23_disable : R.drawable.ic_quickmenu_23; break;
                    case 24:    resource = R.drawable.ic_quickmenu_24; break;
                    case 25:    resource = R.drawable.ic_quickmenu_25; break;
                    case 26:    resource = R.drawable.ic_quickmenu_26; break;
                    case 27:    resource = R.drawable.ic_quickmenu_27; break;
                    case 28:    resource = (status == 2) ? R.drawable.ic_quickmenu_28_disable : R.drawable.ic_quickmenu_28; break;
                    case 29:    resource = R.drawable.ic_quickmenu_29; break;
                    case 30:    resource = R.drawable.ic_quickmenu_30; break;
                    case 31:    resource = (status == 2) ? R.drawable.ic_quickmenu_31_disable : R.drawable.ic_quickmenu_31; break;
                    case 32:    resource = R.drawable.ic_quickmenu_32; break;
                    case 33:    resource = R.drawable.ic_quickmenu_33; break;
                    case 34:    resource = R.drawable.ic_quickmenu_34; break;
                    case 35:    resource = R.drawable.ic_quickmenu_35; break;
                    case 36:    resource = R.drawable.ic_quickmenu_36; break;
                    case 37:    resource = (status == 2) ? R.drawable.ic_quickmenu_37_disable : R.drawable.ic_quickmenu_37; break;
                    case 38:    resource = R.drawable.ic_quickmenu_38; break;
                    case 39:    resource = (status == 2) ? R.drawable.ic_quickmenu_39 : R.drawable.ic_quickmenu_39; break;
                    case 40:    resource = (status == 2) ? R.drawable.ic_quickmenu_40 : R.drawable.ic_quickmenu_40; break;
                    case 41:    resource = R.drawable.ic_quickmenu_41; break;
                    case 42:    resource = R.drawable.ic_quickmenu_42; break;
                    case 43:    resource = R.drawable.ic_quickmenu_43; break;
                    case 44:    resource = (status == 2) ? R.drawable.ic_quickmenu_44_off : R.drawable.ic_quickmenu_44; break;
                    case 45:    resource = R.drawable.ic_quickmenu_45; break;
                    case 46:    resource = R.drawable.ic_quickmenu_46; break;
                    case 47:    resource = R.drawable.ic_quickmenu_47; break;
                    case 48:    resource = (status == 2) ? R.drawable.ic_quickmenu_48_off : R.drawable.ic_quickmenu_48; break;
                    case 49:    resource = R.drawable.ic_quickmenu_49; break;
                    case 50:    resource = R.drawable.ic_quickmenu_50; break;
                    case 51:    resource = R.drawable.ic_quickmenu_51; break;
                    case 52:    resource = R.drawable.ic_quickmenu_52; break;
                    case 53:    resource = R.drawable.ic_quickmenu_53; break;
                    case 54:    resource = R.drawable.ic_quickmenu_54; break;
                    case 55:    resource = (status == 2) ? R.drawable.ic_quickmenu_55_off : R.drawable.ic_quickmenu_55; break;
                    case 56:    resource = R.drawable.ic_quickmenu_56; break;
                    case 57:    resource = (status == 2) ? R.drawable.ic_quickmenu_57_off : R.drawable.ic_quickmenu_57; break;
                    case 58:    resource = R.drawable.ic_quickmenu_58; break;
                    case 59:    resource = (status == 2) ? R.drawable.ic_quickmenu_59_off : R.drawable.ic_quickmenu_59; break;
                    case 60:    resource = (status != 2) ? R.drawable.ic_quickmenu_60 : R.drawable.ic_quickmenu_60_off; break;
                    case 61:    resource = R.drawable.ic_quickmenu_61; break;
                    case 62:    resource = R.drawable.ic_quickmenu_62; break;
                    case 63:    resource = R.drawable.ic_quickmenu_63; break;
                    case 64:    resource = (status == 2) ? R.drawable.ic_quickmenu_64 : R.drawable.ic_quickmenu_64_off; break;
                    case 65:    resource = (status == 2) ? R.drawable.ic_quickmenu_65_off : R.drawable.ic_quickmenu_65; break;
                    case 66:    resource = R.drawable.ic_quickmenu_66; break;
                    case 67:    resource = (status == 2) ? R.drawable.ic_quickmenu_67_disable : R.drawable.ic_quickmenu_67; break;
                    case 68:    resource = (status == 2) ? R.drawable.ic_quickmenu_68_disable : R.drawable.ic_quickmenu_68; break;
                    case 69:    resource = R.drawable.ic_quickmenu_69; break;
                    case 70:    resource = (status == 2) ? R.drawable.ic_quickmenu_70_disable : R.drawable.ic_quickmenu_70; break;
                    case 71:    resource = (status == 2) ? R.drawable.ic_quickmenu_71_disable : R.drawable.ic_quickmenu_71; break;
                    case 72:    resource = R.drawable.ic_quickmenu_72; break;
                    case 73:    resource = R.drawable.ic_quickmenu_73; break;
                    case 74:    resource = R.drawable.ic_quickmenu_74; break;
                    case 75:    resource = (status == 2) ? R.drawable.ic_quickmenu_75_disable : R.drawable.ic_quickmenu_75; break;
                    case 76:    resource = R.drawable.ic_quickmenu_76; break;
                    case 77:    resource = R.drawable.ic_quickmenu_77; break;
                    case 78:    resource = (status == 2) ? R.drawable.ic_quickmenu_78_disable : R.drawable.ic_quickmenu_78; break;
                    case 79:    resource = (status == 2) ? R.drawable.ic_quickmenu_79_disable : R.drawable.ic_quickmenu_79; break;
                    case 80:    resource = R.drawable.ic_quickmenu_80; break;
                    case 81:    resource = (status == 2) ? R.drawable.ic_quickmenu_81_disable : R.drawable.ic_quickmenu_81; break;
                    case 82:    resource = (status == 2) ? R.drawable.ic_quickmenu_82_disable : R.drawable.ic_quickmenu_82; break;
                    case 83:    resource = R.drawable.ic_quickmenu_83; break;
                    case 84:    resource = R.drawable.ic_quickmenu_84; break;
                    case 85:    resource = R.drawable.ic_quickmenu_85; break;
                    case 86:    resource = R.drawable.ic_quickmenu_86; break;
                    case 87:    resource = R.drawable.ic_quickmenu_87; break;
                    case 88:    resource = R.drawable.ic_quickmenu_88; break;
                    case 89:    resource = R.drawable.ic_quickmenu_89; break;
                    case 90:    resource = R.drawable.ic_quickmenu_90; break;
                    case 91:    resource = R.drawable.ic_quickmenu_91; break;
                    case 92:    resource = (status == 2) ? R.drawable.ic_quickmenu_92_2 : R.drawable.ic_quickmenu_92; break;
                    case 93:    resource = (status == 2) ? R.drawable.ic_quickmenu_93_2 : R.drawable.ic_quickmenu_93; break;
                    case 94:    resource = (status == 2) ? R.drawable.ic_quickmenu_94_2 : R.drawable.ic_quickmenu_94; break;
                    case 95:    resource = (status == 2) ? R.drawable.ic_quickmenu_95_2 : R.drawable.ic_quickmenu_95; break;
                    case 96:    resource = R.drawable.ic_quickmenu_96; break;
                    case 97:    resource = R.drawable.ic_quickmenu_97; break;
                    case 98:    resource = R.drawable.ic_quickmenu_98; break;
                    case 99:    resource = R.drawable.ic_quickmenu_99; break;
                    case 100:   resource = R.drawable.ic_quickmenu_100; break;
                    case 101:   resource = R.drawable.ic_quickmenu_101; break;
                    case 102:   resource = (status == 2) ? R.drawable.ic_quickmenu_102_2 : R.drawable.ic_quickmenu_102; break;
                    case 103:   resource = R.drawable.ic_quickmenu_103; break;
                    case 104:   resource = R.drawable.ic_quickmenu_104; break;
                    case 105:   resource = R.drawable.ic_quickmenu_105; break;
                    case 106:   resource = R.drawable.ic_quickmenu_106; break;
                    case 107:   resource = R.drawable.ic_quickmenu_107; break;
                    case 108:   resource = R.drawable.ic_quickmenu_108; break;
                    case 109:   resource = R.drawable.ic_quickmenu_109; break;
                }
                // Every built-in result is cached, so each id and status pair decodes its drawable
                // only once until clearIconCache runs.
                result = ImageUtil.getIconSizeImage(resource);
                defaultIconcache.put(defkey, result);
            }
        }

        return result;
    }

    /**
     * Measures the default icon of id 0 once and assumes every icon shares that width.
     */
    public int getIconWidth() {
        if(iconWidth <= 0) {
            iconWidth = getDefaultIcon(0, 0).getWidth();
        }
        return iconWidth;
    }

    /**
     * Ids past the array return 0, a value getNowStatus never produces, so 0 means no status has
     * been computed.
     */
    public int getLastStatus(int id) {
        return this.lastStatus.length - 1 < id ? 0 : this.lastStatus[id];
    }
    /**
     * Returns 0 for a list or id out of range, and also for any entry not yet synced by
     * isChangeStatus since the last reset.
     */
    public int getStatus(int listVersion, int id) {
        return listVersion < statusList.length && id < statusList[listVersion].length ? statusList[listVersion][id] : 0;
    }
    /**
     * Copies lastStatus into this list's entry and reports whether it differed. Each call consumes
     * the change: a second call with no updateAllStatus in between returns false.
     */
    public boolean isChangeStatus(int listVersion, int id) {
        boolean result = false;
        if(listVersion < statusList.length && id < statusList[listVersion].length) {
            int now = statusList[listVersion][id];
            int last = this.lastStatus[id];
            // The row is written before the comparison result is returned, so the caller must act
            // on a true result straight away. Asking again will not report it.
            statusList[listVersion][id] = last;
            if(now != last) result = true;
        }
        return result;
    }
    /**
     * Zeroes every list, so the next isChangeStatus reports a change for every id whose last
     * status is 1 or 2.
     */
    public void resetStatus() {
        for(int i = 0; i < statusList.length; i++) resetStatus(i);
    }
    /**
     * Example: after resetStatus(3), list 3 holds 0 for every id. If lastStatus[1] is 2,
     * isChangeStatus(3, 1) returns true and stores 2.
     */
    public void resetStatus(int listVersion) {
        statusList[listVersion] = new int[MENU_LENGTH];
    }
    /**
     * Ids given as arguments must be below MENU_LENGTH, or the array write throws.
     */
    public void updateAllStatus(int... targets) {
        boolean isUpdateOnly = false;
        if(targets != null) {
            for (int id : targets) {
                // Ids of 0 or less are skipped and do not count as targets. updateAllStatus(0) and
                // updateAllStatus() both fall through to a full refresh.
                if(id > 0) {
                    isUpdateOnly = true;
                    lastStatus[id] = getNowStatus(id);
                }
            }
        }

        // A full refresh starts at id 1, which leaves lastStatus[0] at 0.
        if(isUpdateOnly == false) {
            for (int id = 1; id < MENU_LENGTH; id++)
                lastStatus[id] = getNowStatus(id);
        }
    }

    /**
     * Empties both memory caches only; the disk files stay and are read back on the next getIcon.
     */
    public void clearIconCache() {
        this.iconCache.evictAll();
        this.defaultIconcache.evictAll();
    }
    /**
     * Deletes the whole disk icon directory. Icons are rebuilt and saved again on demand by
     * getIcon.
     */
    public static void clearFileIconCache() {
        IOUtil.delete(IOUtil.getDirectory("actiontoolbaricon"));
    }
    /**
     * Runs the size cleanup only after the call counter stored in preferences passes 100. Every
     * call still increments and saves the counter.
     */
    public static void cleanFileIcon() {
        int count = App.getPreferenceInt("system_actiontoolbar_icon_count", 0);
        count++;
        App.setPreferenceInt("system_actiontoolbar_icon_count", count);
        if(count > 100) {
            File[] files = IOUtil.getDirectory("actiontoolbaricon").listFiles();
            List<File> fileList = Arrays.asList(files);
            // The sort puts files in the order the loop keeps them, so the files at the front are
            // kept first.
            Collections.sort(fileList, new FileDateComparetor(false));
            long sum = 0;
            // The limit is 10 MiB, or 10,485,760 bytes.
            long maxSize = 10 * 1024 * 1024;
            boolean isDeleteOnly = false;
            // keep the newest files up to maxSize, delete the rest
            for (File file: fileList) {
                if(isDeleteOnly) {
                    file.delete();
                    continue;
                }
                sum += file.length();
                // The file whose size crosses the limit is kept, and only the files after it are
                // deleted. For example, files of 6, 5 and 2 MiB in sorted order reach 11 MiB at
                // the second file, so the 2 MiB file is deleted.
                if(sum > maxSize) isDeleteOnly = true;
            }
        }
    }


    /**
     * Reads live state from MainController's tab manager and configuration for one action id. This
     * needs the controller to be set up before any status update.
     */
    private int getNowStatus(int target) {
        int result = 1;
        // nowTab and nowWebview may be null. Most checks below treat a missing tab or WebView as
        // status 2.
        TabClient nowTab = MainController.getInstance().getTabManager().getNowTab();
        HabitWebView nowWebview = null;
        if(nowTab != null) nowWebview = nowTab.getWebView();
        ConfigrationStatus conf = MainController.getInstance().getConfigrationStatus();

        // 1: normal, 2: alternate (disabled / off / active) state
        switch (target) {
            case 0:     break;
            // The back and forward checks read the tab's asynchronously kept flags rather than
            // asking the WebView directly.
            case 1:     result = (nowTab != null && nowTab.canGoBackASync()) ? 1 : 2; break;
            case 2:     result = (nowTab != null && nowTab.canGoForwardASync()) ? 1 : 2; break;
            // Here status 2 marks that loading has started, which is the reverse of ids 1 and 2,
            // where 2 marks that the action is unavailable.
            case 3:     result = (nowWebview != null && nowWebview.isLoadingStarted) ? 2 : 1; break;
            case 4:     break;
            case 5:     break;
            case 6:     break;
            case 7:     result = (MainController.getInstance().getTabManager().canSelectPrevTab()) ? 1 : 2; break;
            case 8:     result = (MainController.getInstance().getTabManager().canSelectNextTab()) ? 1 : 2; break;
            case 9:     break;
            // Reads the tab list view's isFloatView flag with no null check, so the UI manager and
            // its tab list must exist.
            case 10:    result = MainController.getInstance().getUiManager().getTabList().isFloatView ? 1 : 2; break;
            case 11:    break;
            case 12:    result = (nowWebview != null && nowWebview.isAlreadyBookmark) ? 2 : 1; break;
            case 13:    break;
            case 14:    break;
            case 15:    result = (nowWebview != null && nowWebview.isSpecialView() == false) ? 1 : 2; break;
            case 16:    result = conf.isNightMode ? 2 : 1; break;
            case 17:    break;
            case 18:    break;
            case 19:    result = conf.isFullscreen ? 1 : 2; break;
            case 20:    break;
            case 21:    break;
            case 22:    break;
            case 23:    break;
            case 24:    break;
            case 25:    break;
            case 26:    break;
            case 27:    break;
            // A single remaining tab gives status 2, and so does a tab count of zero.
            case 28:    result = (MainController.getInstance().getTabManager().getTabCount() <= 1) ? 2 : 1; break;
            case 29:    break;
            case 30:    break;
            case 31:    break;
            case 32:    break;
            case 33:    break;
            case 34:    break;
            case 35:    break;
            case 36:    break;
            case 37:    result = (nowWebview != null && SpecialViewManager.isSpecialViewUrl(nowWebview.getPageUrl()) == false) ? 1 : 2; break;
            case 38:    break;
            case 39:    break;
            case 40:    break;
            case 41:    break;
            case 42:    break;
            case 43:    break;
            case 44:    result = conf.isEnableJavaScript ? 1 : 2; break;
            case 45:    break;
            case 46:    break;
            case 47:    break;
            case 48:    result = conf.isPrivatemode ? 1 : 2; break;
            case 49:    break;
            case 50:    break;
            case 51:    break;
            case 52:    break;
            case 53:    break;
            case 54:    break;
            case 55:    result = conf.isEnableImage ? 1 : 2; break;
            case 56:    break;
            case 57:    result = conf.isSleepMode ? 1 : 2; break;
            case 58:    break;
            case 59:    result = conf.isUseAdblock ? 1 : 2; break;
            case 60:    result = conf.isEnableCookie ? 1 : 2; break;
            case 61:    break;
            case 62:    break;
            case 63:    break;
            case 64:    break;
            case 65:    result = conf.isDownloadPdf ? 1 : 2; break;
            case 66:    break;
            case 67:    result = (nowTab != null && MainController.getInstance().getTabManager().canMoveTabRight()) ? 1 : 2; break;
            case 68:    result = (nowTab != null && MainController.getInstance().getTabManager().canMoveTabLeft()) ? 1 : 2; break;
            case 69:    break;
            case 70:    result = (conf.isEnableFlick) ? 1 : 2; break;
            case 71:    result = conf.isEnableProxy ? 1 : 2; break;
            case 72:    break;
            case 73:    break;
            case 74:    break;
            case 75:    result = (nowWebview != null && SpecialViewManager.isSpecialViewUrl(nowWebview.getPageUrl()) == false) ? 1 : 2; break;
            case 76:    break;
            case 77:    break;
            case 78:    result = conf.screenLotation == 0 ? 1 : 2; break;
            case 79:    result = conf.isUseDownloadSupport ? 1 : 2; break;
            case 80:    break;
            // Status 2 when the current tab is the last one in the tab list, or when there is no
            // current tab.
            case 81:    {
                boolean is = true;
                if(nowTab != null) {
                    List<TabClient> tabs = MainController.getInstance().getTabManager().getTabList();
                    is = tabs.get(tabs.size() - 1).getTabId() == nowTab.getTabId();
                }
                result = is ? 2 : 1;
                } break;
            // Status 2 when the current tab is the first one in the tab list, or when there is no
            // current tab.
            case 82:    {
                boolean is = true;
                if(nowTab != null) {
                    List<TabClient> tabs = MainController.getInstance().getTabManager().getTabList();
                    is = tabs.get(0).getTabId() == nowTab.getTabId();
                }
                result = is ? 2 : 1;
            } break;
            case 83:    break;
            case 84:    break;
            case 85:    break;
            case 86:    break;
            case 87:    break;
            case 88:    break;
            case 89:    break;
            case 90:    break;
            case 91:    break;
            // The three tab flag checks give 1 when the flag is set, and 2 when it is clear or
            // there is no tab.
            case 92:    result = (nowTab != null && nowTab.isTabLock)           ? 1 : 2; break;
            case 93:    result = (nowTab != null && nowTab.isTabShiftLock)      ? 1 : 2; break;
            case 94:    result = (nowTab != null && nowTab.isTabProtection)     ? 1 : 2; break;
            // Reads a static flag on WebViewAutoScrollManager rather than per-tab state, so it is
            // the same for every tab.
            case 95:    result = WebViewAutoScrollManager.isRunning             ? 2 : 1; break;
            case 96:    break;
            case 97:    break;
            case 98:    break;
            case 99:    break;
            case 100:   break;
            case 101:   break;
            case 102:   result = conf.isEnablePopup ? 1 : 2; break;
            case 103:   break;
            case 104:   break;
            case 105:   break;
            case 106:   break;
            case 107:   break;
            case 108:   break;
            case 109:   break;
            default: break;
        }
        // Ids with no case of their own, and ids outside 0 to 109, return the default status 1.
        return result;
    }
}
