/*
 * Fills a map from a decoded Map, or from a bean's properties, converting keys and values through
 * Convertor.convert, and it applies the same depth limit and identity-hash cycle guard as
 * ListUtil.
 */
package jp.norletor.pigsty.json.convertor.util;

import java.util.Map;

import jp.norletor.pigsty.json.convertor.Convertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Mapへの詰替えユーティリティ.
 */
public final class MapUtil {

    /**
     * 元になるMap(またはBeanのプロパティ)のキーと値を変換してMapに追加する.
     *
     * @param conf 拡張設定値リスト
     * @param src 元になるオブジェクト
     * @param dest 追加先
     * @param destClasses {Mapのクラス, キーのクラス, 値のクラス...}
     *                    (Map&lt;String, Set&lt;String&gt;&gt;なら{Map, String, Set, String})
     * @throws Exception 変換エラー
     */
    public static void convertMap(Configration conf, Object src, Map<Object, Object> dest, Class<?>... destClasses)
            throws Exception {
        if (src == null || conf.isMaxHierarchy()) {
            return;
        }
        int hash = System.identityHashCode(src);
        if (!conf.hashSet.add(hash)) {
            return;
        }
        conf.Hierarchy++;

        Class<?>[] keyClasses = ListUtil.subClasses(destClasses, 1);
        // The key gets just one class, while the value gets everything from index 2, so for {Map,
        // String, Set, String} keys become String and values become a Set of String.
        Class<?> keyClass = keyClasses[0];
        Class<?>[] valueClasses = ListUtil.subClasses(destClasses, 2);
        if (src instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) src).entrySet()) {
                // If two keys convert to equal values, the entry later in iteration order replaces
                // the earlier one.
                dest.put(Convertor.convert(conf, e.getKey(), keyClass), Convertor.convert(conf, e.getValue(), valueClasses));
            }
        } else {
            // For a bean, each property name becomes a key and the property's value becomes its
            // map value.
            for (PropertyUtil.MethodFieldInfo info : PropertyUtil.getFieldNames(src.getClass())) {
                dest.put(Convertor.convert(conf, info.getFieldName(), keyClass),
                        Convertor.convert(conf, info.getProperty(src), valueClasses));
            }
        }

        conf.Hierarchy--;
        conf.hashSet.remove(hash);
    }
}
