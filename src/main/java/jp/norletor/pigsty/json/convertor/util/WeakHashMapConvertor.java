/*
 * Converts a source value into a new WeakHashMap. Null input gives null; any other input is filled
 * by MapUtil.convertMap using destClasses.
 */
package jp.norletor.pigsty.json.convertor.util;

import java.util.WeakHashMap;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * {@link WeakHashMap}のコンバーター
 */
public class WeakHashMapConvertor implements IConvertor<WeakHashMap<Object, Object>> {
    /**
     * INSTANCE
     */
    public static final WeakHashMapConvertor INSTANCE = new WeakHashMapConvertor();

    @Override
    public WeakHashMap<Object, Object> convert(final Configration conf, final Object obj, final Class<?>... destClasses)
                                                                                                                          throws Exception {
        final WeakHashMap<Object, Object> res;
        if (obj == null) {
            res = null;
        } else {
            // Keys are held weakly, so an entry can disappear once nothing else refers to its key.
            res = new WeakHashMap<Object, Object>();
            MapUtil.convertMap(conf, obj, res, destClasses);
        }
        return res;
    }
}
