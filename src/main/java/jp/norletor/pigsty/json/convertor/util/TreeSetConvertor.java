/*
 * Converts a source value into a new TreeSet; null stays null, and otherwise ListUtil.convertList
 * adds the converted elements.
 */
package jp.norletor.pigsty.json.convertor.util;

import java.util.TreeSet;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * {@link TreeSet}のコンバーター
 */
public class TreeSetConvertor implements IConvertor<TreeSet<Object>> {
    /**
     * INSTANCE
     */
    public static final TreeSetConvertor INSTANCE = new TreeSetConvertor();

    @Override
    public TreeSet<Object> convert(final Configration conf, final Object obj, final Class<?>... destClasses)
                                                                                                             throws Exception {
        final TreeSet<Object> res;
        if (obj == null) {
            res = null;
        } else {
            // Natural ordering applies, so elements must be mutually Comparable, and elements that
            // compare as equal collapse into a single entry.
            res = new TreeSet<Object>();
            ListUtil.convertList(conf, obj, res, destClasses);
        }
        return res;
    }
}
