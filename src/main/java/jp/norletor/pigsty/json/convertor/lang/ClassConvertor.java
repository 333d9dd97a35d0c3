/*
 * Resolves a value to a Class: null stays null, a Class is returned as is, and anything else is
 * treated as a fully qualified class name for Class.forName.
 */
package jp.norletor.pigsty.json.convertor.lang;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Classコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class ClassConvertor implements IConvertor<Class<?>> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final ClassConvertor INSTANCE = new ClassConvertor();

    @SuppressWarnings("rawtypes")
    @Override
    public Class<?> convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        Class cls;
        if (obj == null) {
            cls = null;
        } else if (obj instanceof Class<?>) {
            cls = (Class<?>) obj;
        } else {
            cls = null;
            // An unknown name or a failing toString leaves the result null instead of throwing.
            try {
                cls = Class.forName(PropertyUtil.toString(obj));
            } catch (Exception e) {
                // 変換できないものはnull
            }
        }
        return cls;
    }

}
