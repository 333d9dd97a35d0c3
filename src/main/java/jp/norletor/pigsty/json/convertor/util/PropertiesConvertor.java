/*
 * Converts a source value into a new Properties object, returning null for null input and
 * otherwise filling it through MapUtil.convertMap with the given destClasses.
 */
package jp.norletor.pigsty.json.convertor.util;

import java.util.Properties;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * {@link Properties}のコンバーター
 */
public class PropertiesConvertor implements IConvertor<Properties> {
    /**
     * INSTANCE
     */
    public static final PropertiesConvertor INSTANCE = new PropertiesConvertor();

    @Override
    public Properties convert(final Configration conf, final Object obj, final Class<?>... destClasses)
                                                                                                       throws Exception {
        final Properties res;
        if (obj == null) {
            res = null;
        } else {
            // Properties is a Hashtable, so a null key or value put by convertMap throws
            // NullPointerException.
            res = new Properties();
            MapUtil.convertMap(conf, obj, res, destClasses);
        }
        return res;
    }
}
