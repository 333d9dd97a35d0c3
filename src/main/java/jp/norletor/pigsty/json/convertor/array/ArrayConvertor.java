/*
 * Builds a typed Java array from an Iterable, the values of a Map, another array or a single
 * value, converting each element through Convertor.convert with the destination's component type.
 * getSize counts the elements first so the result array can be allocated before it is filled.
 * Recursion is bounded by state shared in the Configration: conf.isMaxHierarchy() stops descent,
 * conf.hashSet holds identity hashes of objects currently being converted, and conf.Hierarchy is
 * raised before the element loop and lowered after it.
 */
package jp.norletor.pigsty.json.convertor.array;

import java.lang.reflect.Array;
import java.util.Map;

import jp.norletor.pigsty.json.convertor.Convertor;
import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * Json変換用Arrayコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class ArrayConvertor implements IConvertor<Object> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final ArrayConvertor INSTANCE = new ArrayConvertor();

    /**
     * 元になるオブジェクトがIterable,Map,配列,単独オブジェクトかに応じて配列サイズを返す.
     *
     * @param obj 元になるオブジェクト
     * @return サイズ
     */
    public static int getSize(Object obj) {
        // Example: a List of 3 items gives 3, a Map with 2 entries gives 2, an int[4] gives 4 and
        // a plain String gives 1.
        int res = 0;
        if (obj instanceof Iterable) {
            // Iterable has no size method, so the elements are counted by walking it once; convert
            // walks it a second time when filling.
            for (@SuppressWarnings("unused") Object o : (Iterable<?>) obj) {
                res++;
            }
        } else if (obj instanceof Map) {
            res = ((Map<?, ?>) obj).size();
        } else if (obj.getClass().isArray()) {
            res = Array.getLength(obj);
        } else {
            res = 1;
        }
        return res;
    }

    @Override
    public Object convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        // 変換対象はListか配列かMap,それ以外は要素1つの配列にする
        if (obj == null) {
            return null;
        }

        int arraySize = getSize(obj);
        Class<?> arrayCls;
        if (destClasses.length > 0) {
            arrayCls = destClasses[0].getComponentType();
        } else {
            arrayCls = Object.class;
        }
        // Slots keep their default value (null or zero) if either early return below is taken.
        Object res = Array.newInstance(arrayCls, arraySize);

        // 階層情報を利用
        //　→既に処理済みなら無限ループなので処理しない
        if (conf.isMaxHierarchy()) {
            return res;
        }
        int hash = System.identityHashCode(obj);
        // The hash stays in hashSet until the loops finish, so meeting the same object again
        // inside its own elements returns the unfilled array instead of recursing forever.
        if (!conf.hashSet.add(hash)) {
            return res;
        }

        conf.Hierarchy++;

        Class<?>[] args;
        if (destClasses.length > 0) {
            Class<?> cCls = destClasses[0].getComponentType();
            // For destClasses[0] = String[].class each element targets String.class; without a
            // destination, or with a non-array one, the target is Object.class.
            args = new Class<?>[] { (cCls == null) ? Object.class : cCls };
        } else {
            args = new Class<?>[] { Object.class };
        }

        int index;
        if (obj instanceof Iterable) {
            index = 0;
            for (Object v : (Iterable<?>) obj) {
                Array.set(res, index++, Convertor.convert(conf, v, args));
            }
        } else if (obj instanceof Map) {
            index = 0;
            // Only the values are copied, in the Map's iteration order; the keys are dropped.
            for (Object v : ((Map<?, ?>) obj).values()) {
                Array.set(res, index++, Convertor.convert(conf, v, args));
            }
        } else if (obj.getClass().isArray()) {
            for (int i = 0; i < arraySize; i++) {
                Array.set(res, i, Convertor.convert(conf, Array.get(obj, i), args));
            }
        } else {
            // A single non-container value becomes the only element of a one-slot array.
            Array.set(res, 0, Convertor.convert(conf, obj, args));
        }

        conf.Hierarchy--;

        // 処理が完了したので処理済みHashから削除
        conf.hashSet.remove(hash);

        return res;
    }

}
