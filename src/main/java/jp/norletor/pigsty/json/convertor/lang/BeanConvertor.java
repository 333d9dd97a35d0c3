/*
 * Fills a new instance of destClasses[0] from a source Map or bean. Map entries become properties
 * named through PropertyUtil.createFieldName, while other sources are read through the property
 * list from PropertyUtil.getFieldNames. Array targets go to ArrayConvertor. The shared depth and
 * identity-hash guards return null past the maximum depth or when an object is met again inside
 * itself.
 */
package jp.norletor.pigsty.json.convertor.lang;

import java.util.List;
import java.util.Map;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.convertor.array.ArrayConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Beanコンバータクラス.
 *
 * シングルトンで使う
 *
 * @param <E> Json型として変換対象にしたいクラスの共通クラス
 */
public class BeanConvertor<E> implements IConvertor<E> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final BeanConvertor<Object> INSTANCE = new BeanConvertor<Object>();

    @SuppressWarnings("unchecked")
    @Override
    public E convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        // nullはnull
        Object res = null;
        if (obj == null) {
            return null;
        }

        // destClasses[0] is read without a length check, so callers pass at least one target
        // class; an array class hands the whole value to ArrayConvertor.
        if (destClasses[0].isArray()) {
            // 配列型の判定
            res = ArrayConvertor.INSTANCE.convert(conf, obj, destClasses);
        } else {
            // 階層情報を利用
            //　→既に処理済みなら無限ループなので処理しない
            if (conf.isMaxHierarchy()) {
                return null;
            }
            int hash = System.identityHashCode(obj);
            if (!conf.hashSet.add(hash)) {
                return null;
            }

            conf.Hierarchy++;
            // The instance is created only after both guards pass, so a cycle or the depth limit
            // yields null rather than an empty bean.
            res = PropertyUtil.newInstance(destClasses[0]);

            if (obj instanceof Map<?, ?>) {
                // MapをそのままBeanに詰め替える
                Map<?, ?> map = (Map<?, ?>) obj;
                for (Object k : map.keySet()) {
                    Object v = map.get(k);
                    // Null values are skipped unless conf.isOutputNullValue is set, leaving the
                    // new bean's own default for that property.
                    if (conf.isOutputNullValue || v != null) {
                        PropertyUtil.setProperty(conf, res,
                                PropertyUtil.createFieldName(PropertyUtil.toString(k), conf), v);
                    }
                }
            } else {
                // その他のBeanは取得可能なプロパティを抽出して値をセット
                List<PropertyUtil.MethodFieldInfo> names = PropertyUtil.getFieldNames(obj.getClass());
                for (PropertyUtil.MethodFieldInfo info : names) {
                    Object v = info.getProperty(obj);
                    if (conf.isOutputNullValue || v != null) {
                        PropertyUtil.setProperty(conf, res, info.getFieldName(), v);
                    }
                }
            }

            conf.Hierarchy--;

            // 処理が完了したので処理済みHashから削除
            conf.hashSet.remove(hash);
        }
        return (E) res;
    }
}
