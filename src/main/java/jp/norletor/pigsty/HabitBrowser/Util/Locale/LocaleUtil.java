/*
 * Resolves a stored language choice to a Locale and applies it to the app's resources. The choice
 * is an integer read once into selectIndex when the class loads: 0 means the device default, and n
 * of 1 or more means entry n-1 of getLocaleHandleList(). getLanguageList() puts a default label
 * first and then the same locales in the same order, so each list position equals the stored
 * value. setLocale() and applyLocale() push the resolved Locale into a new Configuration, and
 * isChangeLocale() reports whether the saved preference now differs from the value read at class
 * load.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Is;

/**
 * ロケールを扱うUtil
 *
 */
public class LocaleUtil {
    /** 選択している言語情報.インデックス番号 */
    private static int selectIndex = App.getPreferenceInt(
            "conf_language_locale_new",
            0);


    /**
     * ロケールを変更.
     * @param context コンテキスト
     */
    public static void applyLocale(Context context) {
        // isForce is true, so the configuration is pushed even though the index passed is always
        // the same as the cached selectIndex.
        LocaleUtil.setLocale(context, LocaleUtil.selectIndex, true);
    }

    /**
     * 現在設定状況からカントリー言語情報を返す.
     * 取得できる形式: "ja" or "ja-JP"
     * ローカライズ設定 が 0 の場合、デバイスの言語情報を返す.
     * @return カントリー言語情報
     */
    public static String getLanguage() {
        // The cached value from class load is used, not a fresh preference read.
        final int nIndex = selectIndex;
        Locale nLoc = null;
        // Only an index from 1 to the list size matches inside the loop. For example, 2 gives
        // list.get(1), which is Japanese. A negative or too-large index leaves nLoc null and falls
        // through to the default below.
        if (nIndex != 0) {
            List<Locale> list = getLocaleHandleList();
            final int size = list.size();
            for (int i = 0; i < size; i++) {
                if (i == (nIndex - 1)) {
                    nLoc = list.get(i);
                    break;
                }
            }
        } else {
            nLoc = Locale.getDefault();
        }
        if (nLoc == null) {
            nLoc = Locale.getDefault();	// set default
        }
        // Produces "en" for Locale.ENGLISH, which has no country, and "zh-TW" for Locale.TAIWAN.
        return
            nLoc.getLanguage() +
            (nLoc.getCountry().isEmpty() ? "" : "-" + nLoc.getCountry());
    }

    /**
     * サポートしている言語情報リスト（国別）.
     * 一覧の位置は、preference.conf_language_locale_new のインデックス番号.
     * 例) index[0] -> デフォルト, index[1] -> English, index[2] -> 日本語 ...
     * @return 先頭にデフォルトを含む言語情報リスト（国別）
     */
    public static List<String> getLanguageList() {
        final List<Locale> locales = getLocaleHandleList();
        List<String> res = new ArrayList<String>();
        // The default label goes first so that entry k of this list matches stored value k.
        res.add(App.getStrings(R.string.conf_language_locale_default));
        for (Locale loc : locales) {
            // Locales without a country get a language-only suffix such as "(ja)". Country locales
            // get a suffix such as "(zh-CN)".
            if (Is.isBlank(loc.getCountry())) {
                // Country is empty
                res.add(loc.getDisplayName() + "(" + loc.getLanguage() + ")");
            } else {
                // include Country
                res.add(loc.getDisplayName() +
                           "(" + loc.getLanguage() + "-" + loc.getCountry() + ")");
            }
        }
        return res;
    }

    /**
     * ロケールを扱う言語リストを返す.
     * ※ この順が設定のインデックス番号(1〜)に対応する.
     * @return Localeリスト
     */
    public static List<Locale> getLocaleHandleList() {
        // The insertion order is the mapping for stored values 1 to 17. Inserting or reordering
        // entries shifts what every saved value selects.
        List<Locale> locales = new ArrayList<Locale>();
        locales.add(Locale.ENGLISH);    		// 英語
        locales.add(Locale.JAPANESE);   		// 日本語
        locales.add(new Locale("ru"));  		// ロシア語
        locales.add(Locale.GERMAN);     		// ドイツ語
        locales.add(Locale.CHINA);      		// 中国語（中国）
        locales.add(Locale.TAIWAN);     		// 中国語（台湾）
        locales.add(new Locale("tr"));  		// トルコ語
        locales.add(new Locale("sk"));  		// スロバキア語
        locales.add(Locale.KOREAN);     		// 韓国語
        locales.add(new Locale("es"));  		// スペイン語
        locales.add(new Locale("pl"));  		// ポーランド語
        locales.add(new Locale("cs"));  		// チェコ語
        locales.add(Locale.FRENCH);     		// French
        locales.add(Locale.ITALIAN);    		// Italian
        locales.add(new Locale("uk"));  		// ウクライナ
        locales.add(new Locale("sv"));  		// スウェーデン
        locales.add(new Locale("pt"));  		// ポルトガル
        return locales;
    }

    /**
     * ロケールを扱う言語リストを返す.
     * @return Localeリスト
     */
    public static List<Locale> getLocaleList() {
        // The order differs from getLocaleHandleList(), so positions in this list do not
        // correspond to the stored preference value.
        List<Locale> locales = new ArrayList<Locale>();
        locales.add(Locale.ENGLISH);    		// 英語
        locales.add(Locale.JAPANESE);   		// 日本語
        locales.add(Locale.FRENCH);     		// French
        locales.add(Locale.GERMAN);     		// ドイツ語
        locales.add(Locale.ITALIAN);    		// Italian
        locales.add(new Locale("es"));  		// スペイン語
        locales.add(new Locale("pt"));  		// ポルトガル
        locales.add(Locale.KOREAN);     		// 韓国語
        locales.add(Locale.CHINA);      		// 中国語（中国）
        locales.add(Locale.TAIWAN);     		// 中国語（台湾）
        locales.add(new Locale("ru"));  		// ロシア語
        locales.add(new Locale("uk"));  		// ウクライナ
        locales.add(new Locale("tr"));  		// トルコ語
        locales.add(new Locale("sk"));  		// スロバキア語
        locales.add(new Locale("pl"));  		// ポーランド語
        locales.add(new Locale("cs"));  		// チェコ語
        locales.add(new Locale("uk"));  		// ウクライナ
        locales.add(new Locale("sv"));  		// スウェーデン
        return locales;
    }

    /**
     * 選択したロケールを取得。
     * @return ロケール
     */
    public static Locale getSelectLocale() {
        // Resolves the index the same way as getLanguage(), with the same default fallback, but
        // returns the Locale itself.
        final int nIndex = selectIndex;
        Locale nLoc = null;
        if (nIndex != 0) {
            List<Locale> list = getLocaleHandleList();
            final int size = list.size();
            for (int i = 0; i < size; i++) {
                if (i == (nIndex - 1)) {
                    nLoc = list.get(i);
                    break;
                }
            }
        } else {
            nLoc = Locale.getDefault();
        }
        if (nLoc == null) {
            nLoc = Locale.getDefault();	// set default
        }
        return nLoc;
    }

    /**
     * ロケール変更したかを調べる.
     * @return true: 変更した
     *         false: 変更していない
     */
    public static boolean isChangeLocale() {
        // The preference is re-read on each call while selectIndex stays at its class-load value,
        // so this returns true once a different value has been saved during the run.
        return (
           LocaleUtil.selectIndex != App.getPreferenceInt(
               "conf_language_locale_new", 0)
        );
    }

    /**
     * ロケールを設定する.
     * ※ 0:システム言語 1〜 : 配列のindex+1の言語情報→ 0（システム言語） 1 2 3... 言語が入っている.
     * @param context   コンテキスト(nullの場合は、App.getContext()を利用)
     * @param index     新しく設定するインデックス番号
     * @param isForce   強制実行
     * @return true: 変更した
     *         false: 変更していない
     */
    public static boolean setLocale(Context context, int index, boolean isForce) {
        if (context == null) {
            context = App.getContext();
        }
        // The comparison is against the cached class-load value, and this method does not update
        // it.
        final int nIndex = LocaleUtil.selectIndex;
        if (isForce || nIndex != index) {
            Locale nLoc = null;
            // If index is outside 1 to 17, nothing matches and nLoc stays null. There is no
            // default fallback here, unlike getSelectLocale().
            if (index != 0) {
                List<Locale> list = getLocaleHandleList();
                final int size = list.size();
                for (int i = 0; i < size; i++) {
                    if (i == (index - 1)) {
                        nLoc = list.get(i);
                        break;
                    }
                }
            } else {
                // 0: default(システムの言語を利用)
                nLoc = Locale.getDefault();
            }
            // A fresh Configuration carries only the locale. Passing null as the DisplayMetrics
            // argument leaves the resources' current metrics in place.
            Configuration config = new Configuration();
            config.locale = nLoc;
            // The context is never null at this point, because a null context was replaced with
            // App.getContext() at the top of the method.
            context.getResources().updateConfiguration(config, null);
            return true;
        }
        return false;
    }

}
