/*
 * Deep-copies Collections and Maps, sending every element, key and value back through
 * Convertor.convert with Object.class as the target. Any other value, including arrays, is
 * returned unchanged.
 */
package jp.norletor.pigsty.json.convertor.lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.norletor.pigsty.json.convertor.Convertor;
import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Objectコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class ObjectConvertor implements IConvertor<Object> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final ObjectConvertor INSTANCE = new ObjectConvertor();

    @SuppressWarnings("unchecked")
    @Override
    public Object convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        if (obj == null) {
            return null;
        } else if (obj instanceof Collection<?>){
            Collection<Object> res;
            try {
                // The copy uses the source's own class when PropertyUtil.newInstance can build it;
                // otherwise it is an ArrayList, which keeps the source's iteration order.
                res = (Collection<Object>) PropertyUtil.newInstance(obj.getClass());
            } catch (Exception e) {
                res = new ArrayList<Object>();
            }
            for (Object o : (Collection<?>) obj) {
                Object v = Convertor.convert(conf, o, Object.class);
                res.add(v);
            }
            return res;
        } else if (obj instanceof Map<?, ?>) {
            Map<Object, Object> res;
            try {
                // Maps follow the same pattern, falling back to a LinkedHashMap so the source's
                // entry order is kept.
                res = (Map<Object, Object>) PropertyUtil.newInstance(obj.getClass());
            } catch (Exception e) {
                res = new LinkedHashMap<Object, Object>();
            }
            Map<?, ?> map = (Map<?, ?>) obj;
            for (Object k : map.keySet()) {
                // Keys are converted as well; if two keys convert to equal objects, the later put
                // overwrites the earlier entry.
                Object key = Convertor.convert(conf, k, Object.class);
                Object value = Convertor.convert(conf, map.get(k), Object.class);
                res.put(key, value);
            }
            return res;
        } else {
            return obj;
        }
    }

}
