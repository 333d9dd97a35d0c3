/*
 * Converts a source value into a new Vector, returning null for null input and otherwise having
 * ListUtil.convertList fill it according to destClasses.
 */
package jp.norletor.pigsty.json.convertor.util;

import java.util.Vector;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * {@link Vector}のコンバーター
 */
public class VectorConvertor implements IConvertor<Vector<Object>> {
    /**
     * INSTANCE
     */
    public static final VectorConvertor INSTANCE = new VectorConvertor();

    @Override
    public Vector<Object> convert(final Configration conf, final Object obj, final Class<?>... destClasses) throws Exception {
        final Vector<Object> res;
        if (obj == null) {
            res = null;
        } else {
            // A new Vector is built on every call, so separate results never share storage.
            res = new Vector<Object>();
            ListUtil.convertList(conf, obj, res, destClasses);
        }
        return res;
    }
}
