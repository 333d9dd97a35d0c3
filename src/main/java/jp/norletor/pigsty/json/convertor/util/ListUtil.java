/*
 * Fills a collection from a decoded value, converting each element through Convertor.convert with
 * the element classes. Containers are guarded by a depth limit and a set of identity hashes in the
 * shared Configration, so a structure that contains itself stops instead of recursing forever.
 */
package jp.norletor.pigsty.json.convertor.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import jp.norletor.pigsty.json.convertor.Convertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * コレクションへの詰替えユーティリティ.
 */
public final class ListUtil {

    /**
     * 元になるオブジェクトの要素を変換してコレクションに追加する.
     *
     * Iterableと配列は各要素、Mapは値、それ以外はそれ自体を1要素とする.
     *
     * @param conf 拡張設定値リスト
     * @param src 元になるオブジェクト
     * @param dest 追加先
     * @param destClasses {コレクションのクラス, 要素のクラス...}(要素のクラスがなければObject)
     * @throws Exception 変換エラー
     */
    public static void convertList(Configration conf, Object src, Collection<Object> dest, Class<?>... destClasses)
            throws Exception {
        if (src == null) {
            return;
        }
        // For {List, Set, String} the element classes are {Set, String}, so every element becomes
        // a Set of String.
        Class<?>[] elementClasses = subClasses(destClasses, 1);
        boolean isContainer = src instanceof Iterable || src instanceof Map || src.getClass().isArray();
        if (!isContainer) {
            // A single value such as "a" becomes a one-element collection.
            dest.add(Convertor.convert(conf, src, elementClasses));
            return;
        }

        // 階層情報を利用
        //　→既に処理済みなら無限ループなので処理しない(空のまま)
        if (conf.isMaxHierarchy()) {
            return;
        }
        int hash = System.identityHashCode(src);
        // The hash is already present only while this same container is being converted further
        // up, which is a cycle, so the inner occurrence is left out.
        if (!conf.hashSet.add(hash)) {
            return;
        }
        conf.Hierarchy++;

        if (src instanceof Iterable) {
            for (Object o : (Iterable<?>) src) {
                dest.add(Convertor.convert(conf, o, elementClasses));
            }
        } else if (src instanceof Map) {
            // Only the map's values are taken, and its keys are dropped.
            for (Object o : ((Map<?, ?>) src).values()) {
                dest.add(Convertor.convert(conf, o, elementClasses));
            }
        } else {
            for (int i = 0; i < Array.getLength(src); i++) {
                dest.add(Convertor.convert(conf, Array.get(src, i), elementClasses));
            }
        }

        // Removing the hash on the way out lets the same object appear again in a sibling position
        // without being taken for a cycle.
        conf.Hierarchy--;
        conf.hashSet.remove(hash);
    }

    /**
     * destClassesのfrom番目以降を返す.
     *
     * @param destClasses クラスの並び
     * @param from 開始位置
     * @return from番目以降、なければ{Object.class}
     */
    static Class<?>[] subClasses(Class<?>[] destClasses, int from) {
        if (destClasses == null || destClasses.length <= from) {
            // Example: {Map, String, HashSet, String} from 2 gives {HashSet, String}, and from 4
            // gives {Object}.
            return new Class<?>[] { Object.class };
        }
        return Arrays.copyOfRange(destClasses, from, destClasses.length);
    }
}
