/*
 * Converts a source value into a Map whose concrete class is fixed at construction. Each call
 * creates an instance with PropertyUtil.newInstance and fills it through MapUtil.convertMap; null
 * input gives null.
 */
package jp.norletor.pigsty.json.convertor.util;

import java.util.Map;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * マップのコンバーター
 */
public class UserMapConvertor implements IConvertor<Map<Object, Object>> {
    /**
     * インスタンスクラス
     */
    private Class<?> destInstanceClass;

    /**
     * コンストラクタ
     * @param destClass 変換先クラス
     */
    public UserMapConvertor(final Class<?> destClass) {
        destInstanceClass = destClass;
    }

    @Override
    public Map<Object, Object> convert(final Configration conf, final Object obj,
            final Class<?>... destClasses) throws Exception {
        final Map res;
        if (obj == null) {
            res = null;
        } else {
            res = (Map) PropertyUtil.newInstance(destInstanceClass);
            // With more than one entry, a new array is built with Map.class in the first slot and
            // the remaining entries copied unchanged, e.g. {HashMap, String, Integer} becomes
            // {Map, String, Integer}; the caller's array is left untouched.
            if (1 < destClasses.length) {
                final Class<?>[] dClasses = new Class[destClasses.length];
                dClasses[0] = Map.class;
                for (int i = 1; i < destClasses.length; i++) {
                    dClasses[i] = destClasses[i];
                }
                MapUtil.convertMap(conf, obj, res, dClasses);
            } else {
                // With zero or one entry, the array is passed on as given.
                MapUtil.convertMap(conf, obj, res, destClasses);
            }
        }
        return res;
    }
}
