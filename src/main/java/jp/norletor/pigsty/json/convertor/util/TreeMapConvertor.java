/*
 * Converts a source value into a new TreeMap, returning null for null input and otherwise letting
 * MapUtil.convertMap fill it according to destClasses.
 */
package jp.norletor.pigsty.json.convertor.util;

import java.util.TreeMap;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * {@link TreeMap}のコンバーター
 */
public class TreeMapConvertor implements IConvertor<TreeMap<Object, Object>> {
    /**
     * INSTANCE
     */
    public static final TreeMapConvertor INSTANCE = new TreeMapConvertor();

    @Override
    public TreeMap<Object, Object> convert(final Configration conf, final Object obj, final Class<?>... destClasses)
                                                                                                                    throws Exception {
        final TreeMap<Object, Object> res;
        if (obj == null) {
            res = null;
        } else {
            // No comparator is given, so the keys produced by convertMap must be non-null and
            // mutually Comparable, and iteration returns entries sorted by key.
            res = new TreeMap<Object, Object>();
            MapUtil.convertMap(conf, obj, res, destClasses);
        }
        return res;
    }
}
