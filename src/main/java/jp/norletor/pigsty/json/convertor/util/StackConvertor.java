/*
 * Converts a source value into a new Stack by letting ListUtil.convertList add the converted
 * elements; a null source yields null rather than an empty stack.
 */
package jp.norletor.pigsty.json.convertor.util;

import java.util.Stack;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * {@link Stack}のコンバーター
 */
public class StackConvertor implements IConvertor<Stack<Object>> {
    /**
     * INSTANCE
     */
    public static final StackConvertor INSTANCE = new StackConvertor();

    @Override
    public Stack<Object> convert(final Configration conf, final Object obj, final Class<?>... destClasses) throws Exception {
        final Stack<Object> res;
        if (obj == null) {
            res = null;
        } else {
            res = new Stack<Object>();
            // Whatever convertList adds last is what pop returns first.
            ListUtil.convertList(conf, obj, res, destClasses);
        }
        return res;
    }
}
