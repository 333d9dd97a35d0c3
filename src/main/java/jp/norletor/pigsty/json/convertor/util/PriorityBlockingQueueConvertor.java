/*
 * Converts a source value into a new PriorityBlockingQueue. A null source gives null; any other
 * source is handed to ListUtil.convertList, which fills the queue with elements converted
 * according to destClasses. The shared INSTANCE holds no state, so one object serves every call.
 */
package jp.norletor.pigsty.json.convertor.util;

import java.util.concurrent.PriorityBlockingQueue;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * {@link PriorityBlockingQueue}のコンバーター
 */
public class PriorityBlockingQueueConvertor implements IConvertor<PriorityBlockingQueue<Object>> {
    /**
     * INSTANCE
     */
    public static final PriorityBlockingQueueConvertor INSTANCE = new PriorityBlockingQueueConvertor();

    @Override
    public PriorityBlockingQueue<Object> convert(final Configration conf, final Object obj, final Class<?>... destClasses)
                                                                                                                        throws Exception {
        final PriorityBlockingQueue<Object> res;
        if (obj == null) {
            res = null;
        } else {
            // No comparator is given, so the queue uses natural ordering and every element
            // convertList adds must be mutually Comparable.
            res = new PriorityBlockingQueue<Object>();
            ListUtil.convertList(conf, obj, res, destClasses);
        }
        return res;
    }
}
