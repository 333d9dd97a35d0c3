/*
 * Converts a source value into a new PriorityQueue: null stays null, and anything else is passed
 * to ListUtil.convertList to fill the queue using destClasses.
 */
package jp.norletor.pigsty.json.convertor.util;

import java.util.PriorityQueue;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * {@link PriorityQueue}のコンバーター
 */
public class PriorityQueueConvertor implements IConvertor<PriorityQueue<Object>> {
    /**
     * INSTANCE
     */
    public static final PriorityQueueConvertor INSTANCE = new PriorityQueueConvertor();

    @Override
    public PriorityQueue<Object> convert(final Configration conf, final Object obj,
            final Class<?>... destClasses) throws Exception {
        final PriorityQueue<Object> res;
        if (obj == null) {
            res = null;
        } else {
            // With natural ordering, the converted elements must be mutually Comparable or the
            // insertion fails.
            res = new PriorityQueue<Object>();
            ListUtil.convertList(conf, obj, res, destClasses);
        }
        return res;
    }
}
