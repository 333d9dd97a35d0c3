/*
 * Converts a source value into a List whose concrete class is fixed when the converter is
 * constructed. Each call creates a fresh instance of that class through PropertyUtil.newInstance
 * and lets ListUtil.convertList fill it; null input returns null.
 */
package jp.norletor.pigsty.json.convertor.util;

import java.util.List;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * コレクションのコンバーター
 */
public class UserListConvertor implements IConvertor<List<Object>> {
    /**
     * インスタンスクラス
     */
    private Class<?> destInstanceClass;

    /**
     * コンストラクタ
     * @param destClass 変換先クラス
     */
    public UserListConvertor(final Class<?> destClass) {
        destInstanceClass = destClass;
    }

    @Override
    public List<Object> convert(final Configration conf, final Object obj, final Class<?>... destClasses)
                                                                                                         throws Exception {
        final List res;
        if (obj == null) {
            res = null;
        } else {
            // The raw cast requires destInstanceClass to implement List; otherwise a
            // ClassCastException is raised here.
            res = (List) PropertyUtil.newInstance(destInstanceClass);
            ListUtil.convertList(conf, obj, res, destClasses);
        }
        return res;
    }
}
