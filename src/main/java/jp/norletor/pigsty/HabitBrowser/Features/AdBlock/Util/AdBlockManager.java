/*
 * Keeps the browser's ad filter as three substring lists stored as rows of TableAdBlock: kind 0
 * holds blocked patterns, kind 1 holds allowed patterns that win over blocking, and kind 2 holds
 * page patterns on which nothing is filtered. init seeds the table on first run through clean,
 * which reads bundled asset files and the built-in arrays; otherwise it calls reload, which copies
 * the enabled rows of each kind into static arrays. isPageWhiteList and isWhiteList test a URL
 * against those arrays and count each matching pattern in in-memory maps, and flushCount later
 * moves those counts into the table. clean and reset rebuild rows from the defaults, and reload
 * and reset replace the arrays, so readers capture an array once and bound their loops by both the
 * stored length and that array's length.
 */
package jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Util;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Model.AdBlockItemInfo;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Table.TableAdBlock;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Holds only static state and static methods, so every caller shares the same lists and counters.
 */
public class AdBlockManager {
    /**
     * Hits per matched page pattern since the last flushCount; the map itself is the lock for
     * every read, write and drain.
     */
    private static final HashMap<String, Long> pageWhiteListCount = new HashMap<>();
    private static final HashMap<String, Long> whiteListCount = new HashMap<>();
    /**
     * Same scheme for black patterns; keys are the pattern strings, not the full URLs.
     */
    private static final HashMap<String, Long> blackListCount = new HashMap<>();
    /**
     * Raised by reload around its swap; readers that see it set block on the same lock until the
     * swap ends.
     */
    private static boolean isReloading = false;

    // 特定ページでは読み込むようにする列
    private static final String[] initPageWhiteList = {
            "google.",
            "yahoo.",
            "wikipedia",
            "xda-developers.com",
            "mail.yahoo.",
            "amazon",
            "feministing.com"
    };

    // 特定ページでは読み込むようにする追加列
    private static final String[] addPageWhiteList = {
    };

    // ホワイトリスト(ブラックリスト判定より優先)
    private static final String[] initWhiteList = {
            ".css",
            "espncdn",
            "=",
            "hatena",
            "twitter.",
            "facebook.",
            "apis.google.",
            "plugins.mixi.",
            "advance.hr",
            "ecx.images-amazon.com", //アマゾンイメージ
            "stat.ameba.jp/user_images"
    };

    // ホワイトリスト追加列
    private static final String[] addWhiteList = {
    };

    // ブラックリスト
    private static String[] blackList;
    /**
     * Number of valid entries in blackList. Loops use this count, bounded by the length of the
     * array they read.
     */
    private static int blackListLength;

    // ホワイトリスト
    private static String[] whiteList;
    /**
     * Count of valid entries in whiteList, assigned together with it by reload and reset.
     */
    private static int whiteListLength;

    // 特定ページで強制的に読み込むリスト
    private static String[] pageWhiteList;
    /**
     * Count of valid entries in pageWhiteList, assigned together with it by reload and reset.
     */
    private static int pageWhiteListLength;

    /**
     * クリーン初期状態に戻す
     *
     * @param defaultEnable デフォルトの設定を適用させる
     */
    public static void clean(final boolean defaultEnable) {
        //初期状態の場合はすべての項目を有効にする
        final boolean init = isInit();

        // Merges existing rows by url plus kind, e.g. pattern "google." of kind 2 gets key
        // "google.2". The LinkedHashMap keeps first-seen order, which becomes the new sort order
        // below.
        final LinkedHashMap<String, AdBlockItemInfo> map = new LinkedHashMap<>();
        List<AdBlockItemInfo> list = TableAdBlock.selectAll();

        for (final AdBlockItemInfo item : list) {
            final String key = item.getUrl() + item.getKind();
            // For a duplicate key only the first row survives, but it takes the higher eqcount of
            // the two, so no hit count is lost when duplicates collapse.
            if (map.containsKey(key)) {
                final AdBlockItemInfo i = map.get(key);
                if (i.getEqcount() < item.getEqcount()) {
                    i.setEqcount(item.getEqcount());
                }
            } else {
                map.put(key, item);
            }
        }

        // 全消去
        TableAdBlock.deleteAll();

        // 初期リストのインポート
        SQLiteProvider.beginTransaction(App.getContext().getContentResolver(), TableAdBlock.getUri(), new SQLiteProvider.OnTransactionListener() {
            @Override
            public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
                // These sort values are overwritten by the renumbering loop below; inside this
                // pass only the skip-if-present checks have an effect.
                int sort = 1;

                // ブラックリスト取り込み
                List<String> list = AdBlockManager.readAdblockList("adblock/AdBlockClassic.txt");
                // Asset patterns become kind 0. A pattern already in the table keeps its old row,
                // including its enable flag, and only new patterns take defaultEnable.
                for (final String s : list) {
                    // 既に存在している場合は無視
                    if (!map.containsKey(s + 0)) {
                        AdBlockItemInfo info = new AdBlockItemInfo();
                        info.setKind(0);
                        info.setUrl(s);
                        info.setEnable(defaultEnable);
                        info.setSort(sort++);
                        info.setEqcount(0L);
                        map.put(s + 0, info);
                    }
                }

                // ホワイトリスト
                for (final String s : initWhiteList) {
                    // 既に存在している場合は無視
                    if (!map.containsKey(s + 1)) {
                        AdBlockItemInfo info = new AdBlockItemInfo();
                        info.setKind(1);
                        info.setUrl(s);
                        info.setEnable(defaultEnable);
                        info.setSort(sort++);
                        info.setEqcount(0L);
                        map.put(s + 1, info);
                    }
                }

                // ページホワイトリスト
                for (final String s : initPageWhiteList) {
                    // 既に存在している場合は無視
                    if (!map.containsKey(s + 2)) {
                        AdBlockItemInfo info = new AdBlockItemInfo();
                        info.setKind(2);
                        info.setUrl(s);
                        info.setEnable(defaultEnable);
                        info.setSort(sort++);
                        info.setEqcount(0L);
                        map.put(s + 2, info);
                    }
                }

                // Renumbers every merged row from 0 in map order: surviving old rows first, then
                // new asset entries, then the built-in white and page patterns.
                int a = 0;
                for (final Map.Entry<String, AdBlockItemInfo> entry : map.entrySet()) {
                    AdBlockItemInfo value = entry.getValue();
                    value.setSort(a++);
                    // When isInit judged the old table empty or mostly disabled, every row, old or
                    // new, is re-enabled before it is inserted.
                    if (init) {
                        entry.getValue().setEnable(true);
                    }

                    db.insert(TableAdBlock.createContentValues(entry.getValue()));
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });


        // 追加リストのインポート
        SQLiteProvider.beginTransaction(App.getContext().getContentResolver(), TableAdBlock.getUri(), new SQLiteProvider.OnTransactionListener() {
            @Override
            public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
                // Numbering starts from the value TableAdBlock.getNewOrder returns, not from 1.
                int sort = TableAdBlock.getNewOrder();

                // ブラックリスト取り込み
                List<String> list = AdBlockManager.readAdblockList("adblock/AdBlockClassicAdd.txt");
                // Unlike the first pass, each new pattern is inserted at once and always enabled,
                // ignoring defaultEnable. The map check skips patterns that the first pass added
                // or that were kept from the old table.
                for (final String s : list) {
                    // 既に存在している場合は無視
                    if (!map.containsKey(s + 0)) {
                        AdBlockItemInfo info = new AdBlockItemInfo();
                        info.setKind(0);
                        info.setUrl(s);
                        info.setEnable(true);
                        info.setSort(sort++);
                        info.setEqcount(0L);
                        map.put(s + 0, info);

                        db.insert(TableAdBlock.createContentValues(info));
                    }
                }

                // ホワイトリスト
                for (final String s : addWhiteList) {
                    // 既に存在している場合は無視
                    if (!map.containsKey(s + 1)) {
                        AdBlockItemInfo info = new AdBlockItemInfo();
                        info.setKind(1);
                        info.setUrl(s);
                        info.setEnable(true);
                        info.setSort(sort++);
                        info.setEqcount(0L);
                        map.put(s + 1, info);

                        db.insert(TableAdBlock.createContentValues(info));
                    }
                }

                // ページホワイトリスト
                for (final String s : addPageWhiteList) {
                    // 既に存在している場合は無視
                    if (!map.containsKey(s + 2)) {
                        AdBlockItemInfo info = new AdBlockItemInfo();
                        info.setKind(2);
                        info.setUrl(s);
                        info.setEnable(true);
                        info.setSort(sort++);
                        info.setEqcount(0L);
                        map.put(s + 2, info);

                        db.insert(TableAdBlock.createContentValues(info));
                    }
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });


        // Runs after both transactions so the arrays are filled from the rebuilt table.
        reload();
    }

    /**
     * データベースに数を書き出す
     */
    public static void flushCount() {
        // Counting continues while this task runs: each map is copied and cleared under its own
        // lock, so hits that arrive during the database update land in the emptied map for the
        // next flush.
        ThreadUtil.runRowPriority(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, Long> temp1 = new HashMap<>();
                synchronized (pageWhiteListCount) {
                    temp1.putAll(pageWhiteListCount);
                    pageWhiteListCount.clear();
                }

                final HashMap<String, Long> temp2 = new HashMap<>();
                synchronized (whiteListCount) {
                    temp2.putAll(whiteListCount);
                    whiteListCount.clear();
                }

                final HashMap<String, Long> temp3 = new HashMap<>();
                synchronized (blackListCount) {
                    temp3.putAll(blackListCount);
                    blackListCount.clear();
                }

                // Counts are passed in page, white, black order.
                TableAdBlock.updateCount(temp1, temp2, temp3);
            }
        });
    }

    /**
     * Adds one hit for a black pattern; the first hit stores 1, so two matches of the same pattern
     * before a flush leave 2.
     */
    private static void incrementBlackListCount(final String url) {
        synchronized (blackListCount) {
            if (blackListCount.containsKey(url)) {
                blackListCount.put(url, blackListCount.get(url) + 1);
            } else {
                blackListCount.put(url, 1L);
            }
        }
    }

    private static void incrementPageWhiteListCount(final String url) {
        synchronized (pageWhiteListCount) {
            if (pageWhiteListCount.containsKey(url)) {
                pageWhiteListCount.put(url, pageWhiteListCount.get(url) + 1);
            } else {
                pageWhiteListCount.put(url, 1L);
            }
        }
    }

    private static void incrementWhiteListCount(final String url) {
        synchronized (whiteListCount) {
            if (whiteListCount.containsKey(url)) {
                whiteListCount.put(url, whiteListCount.get(url) + 1);
            } else {
                whiteListCount.put(url, 1L);
            }
        }
    }

    /**
     * 初期設定
     */
    public static void init() {
        // 初期データを挿入した場合はclean内でリロード済み
        if (!insertInitData()) {
            // Reached when the table already had data or seeding already ran, so the arrays only
            // need filling from the table.
            ThreadUtil.run(new Runnable() {
                @Override
                public void run() {
                    AdBlockManager.reload();
                }
            });
        }
    }

    /**
     * 初期設定データを挿入する
     *
     * @return 初期設定データを挿入した
     */
    private static boolean insertInitData() {
        boolean result = true;
        // Seeds only when the table reports no data and the one-time preference is unset. The flag
        // is written before clean, so a table emptied later is not reseeded by init.
        if (TableAdBlock.existsData() <= 0 && !App.getPreferenceBoolean("system_adblock_init", false)) {
            App.setPreferenceBoolean("system_adblock_init", true);
            clean(true);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * 初期状態か
     * データが無い場合、または無効な項目が全体の2割を超える場合に初期状態とみなす
     *
     * @return 初期状態
     */
    private static boolean isInit() {
        final List<AdBlockItemInfo> list = TableAdBlock.selectAll();
        if (list.size() == 0)
            return true;
        // Example: 10 rows give minCount 2 after truncation, so 2 disabled rows keep the current
        // state and 3 disabled rows count as initial. Below 5 rows minCount is 0, so a single
        // disabled row is enough.
        final int minCount = (int) (list.size() * 0.2);
        int disableCount = 0;
        for (final AdBlockItemInfo item : list) {
            if (!item.isEnable()) {
                disableCount++;
            }
        }
        if (minCount >= disableCount)
            return false;
        return true;
    }

    /**
     * 無条件で許可するURLか判断する
     *
     * @param url URL
     * @return 無条件で許可するURLの場合はtrue、それ以外はfalse
     */
    public static boolean isPageWhiteList(final String url) {
        // A blank URL or the built-in search host counts as allowed outright, without touching the
        // lists.
        boolean result = true;
        if (Is.isBlank(url)) {
            return result;
        }

        // 標準検索エンジンは除外
        if (url.indexOf("search.habit.aswidget.com") > -1) {
            return result;
        }

        // リロード中は完了まで待つ
        if (isReloading) {
            // The empty block only takes and releases the lock that reload holds, which makes this
            // thread wait until the swap finishes.
            synchronized (initPageWhiteList) {
            }
        }
        // Loop to the stored count, bounded by the array read once, so a swap cannot index past
        // it.
        final String[] pages = pageWhiteList;
        for (int i = 0; i < pageWhiteListLength && i < pages.length; i++) {
            String u = pages[i];

            // This is a plain substring test, so "amazon" matches any URL that contains it
            // anywhere. The first match is counted and ends the search.
            if (url.indexOf(u) > -1) {
                incrementPageWhiteListCount(u);
                return result;
            }
        }

        return false;
    }

    /**
     * ホワイトリスト・ブラックリストに該当するURLか判断する
     *
     * @param url URL
     * @return ホワイトリストに該当する場合...{null, 該当文字列} ブラックリストに該当する場合...{該当文字列, null} それ以外...null
     */
    public static String[] isWhiteList(final String url) {
        // Any URL starting with the letter j or d is skipped, which covers the javascript: and
        // data: schemes.
        if (Is.isBlank(url) || url.startsWith("j") || url.startsWith("d")) {
            // javascript: や data: のURLは対象外
            return null;
        }

        // リロード中は完了まで待つ
        if (isReloading) {
            synchronized (initPageWhiteList) {
            }
        }

        try {
            // The whitelist is checked first, so a URL matching both lists is allowed. For
            // example, while the built-in "=" row is enabled, any URL containing "=" never reaches
            // the blacklist.
            final String[] whites = whiteList;
            for (int j = 0; j < whiteListLength && j < whites.length; j++) {
                String u = whites[j];
                if (url.contains(u)) {
                    incrementWhiteListCount(u);
                    return new String[]{null, u};
                }

            }
        } catch (Exception e) {
            // A failure in the white pass is logged, and matching goes on with the blacklist.
            Util.LogError(e);
        }

        //ブラックリスト判定
        try {
            // A black hit puts the pattern in slot 0, so callers tell the two outcomes apart by
            // which slot is non-null.
            final String[] blacks = blackList;
            for (int j = 0; j < blackListLength && j < blacks.length; j++) {
                String u = blacks[j];
                if (url.contains(u)) {
                    incrementBlackListCount(u);
                    return new String[]{u, null};
                }
            }
        } catch (Exception e) {
            Util.LogError(e);
        }

        return null;
    }

    /**
     * AdBlockリストを読み込む
     *
     * @param name ファイル名
     * @return リスト
     */
    private static List<String> readAdblockList(String name) {
        // Any read failure is logged and the lines read so far are returned, so callers get a
        // partial or empty list instead of an exception.
        final List<String> res = new ArrayList<>();
        BufferedReader reader = null;

        try {
            final AssetManager am = App.getContext().getAssets();

            try {
                // The asset is decoded as UTF-8 and read line by line until readLine returns null.
                reader = new BufferedReader(
                        new InputStreamReader(am.open(name), "utf-8"));

                while (true) {
                    final String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // 空行と「!」で始まる行は読み飛ばす
                    if (!Is.isBlank(line)) {
                        if (!line.startsWith("!")) {
                            res.add(line);
                        }
                    }
                }
            } catch (Exception ex) {
                Util.LogError(ex);
            } finally {
                IOUtil.close(reader);
            }
        } catch (Exception ex) {
            Util.LogError(ex);
        }

        return res;
    }

    /**
     * ブラックリスト・ホワイトリストをデータベースから読み込み直す
     */
    public static void reload() {
        // The flag is raised before the lock is taken, so readers that arrive during the queries
        // start waiting.
        isReloading = true;

        synchronized (initPageWhiteList) {
            // Kinds are passed as the strings "0", "1" and "2", matching the kind values that
            // clean and reset store.
            List<String> b = TableAdBlock.selectEnableList("0");
            List<String> w = TableAdBlock.selectEnableList("1");
            List<String> p = TableAdBlock.selectEnableList("2");
            blackListLength = b.size();
            // Each array is sized exactly to its list, so every slot holds an entry.
            blackList = b.toArray(new String[0]);
            whiteListLength = w.size();
            whiteList = w.toArray(new String[0]);
            pageWhiteListLength = p.size();
            pageWhiteList = p.toArray(new String[0]);
        }

        // Cleared after the lock is released; readers arriving later read the new arrays without
        // waiting.
        isReloading = false;
    }

    /**
     * リストを初期状態にリセットする
     * @param kind 0ならブラックリスト、1ならホワイトリスト、2ならページホワイトリスト
     */
    public static void reset(final int kind) {
        // Only rows of this kind are removed; the other lists keep their rows.
        TableAdBlock.deleteAll(kind);

        // 初期リストのインポート
        SQLiteProvider.beginTransaction(App.getContext().getContentResolver(), TableAdBlock.getUri(),new SQLiteProvider.OnTransactionListener() {
            @Override
            public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
                // Restored rows are numbered from 1 and always enabled, whatever state they had
                // before.
                int sort = 1;

                switch (kind) {
                    case 0:{
                            // ブラックリスト取り込み
                            final List<String> list = AdBlockManager.readAdblockList("adblock/AdBlockClassic.txt");
                            // Both asset files are concatenated in order, main list first, and
                            // every line becomes a row.
                            list.addAll(AdBlockManager.readAdblockList("adblock/AdBlockClassicAdd.txt"));
                            final String[] arr = new String[list.size()];
                            int i = 0;
                            for (final String s : list) {
                                arr[i++] = s;

                                AdBlockItemInfo info = new AdBlockItemInfo();
                                info.setKind(0);
                                info.setUrl(s);
                                info.setEnable(true);
                                info.setSort(sort++);
                                info.setEqcount(0L);

                                db.insert(TableAdBlock.createContentValues(info));
                            }
                            // The in-memory array is replaced here directly instead of through
                            // reload, without taking the reload lock. Readers stay in bounds
                            // because they also check the array they captured.
                            blackList = arr;
                            blackListLength = arr.length;
                        }
                        break;
                    case 1:{
                            // ホワイトリスト
                            final String[] arr = new String[initWhiteList.length];
                            int i = 0;
                            for (final String s : initWhiteList) {
                                arr[i++] = s;
                                AdBlockItemInfo info = new AdBlockItemInfo();
                                info.setKind(1);
                                info.setUrl(s);
                                info.setEnable(true);
                                info.setSort(sort++);
                                info.setEqcount(0L);
                                db.insert(TableAdBlock.createContentValues(info));
                            }
                            whiteList = arr;
                            whiteListLength = arr.length;
                        }
                        break;
                    case 2:
                        // ページホワイトリスト
                        final String[] arr = new String[initPageWhiteList.length + addPageWhiteList.length];
                        int i = 0;

                        for (final String s : initPageWhiteList) {
                            arr[i++] = s;
                            AdBlockItemInfo info = new AdBlockItemInfo();
                            info.setKind(2);
                            info.setUrl(s);
                            info.setEnable(true);
                            info.setSort(sort++);
                            info.setEqcount(0L);
                            db.insert(TableAdBlock.createContentValues(info));
                        }
                        for (final String s : addPageWhiteList) {
                            arr[i++] = s;
                            AdBlockItemInfo info = new AdBlockItemInfo();
                            info.setKind(2);
                            info.setUrl(s);
                            info.setEnable(true);
                            info.setSort(sort++);
                            info.setEqcount(0L);
                            db.insert(TableAdBlock.createContentValues(info));
                        }
                        pageWhiteList = arr;
                        pageWhiteListLength = arr.length;
                        break;
                    // Any other kind inserts nothing, so rows deleted above for that kind are not
                    // restored.
                    default:break;
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }
}
