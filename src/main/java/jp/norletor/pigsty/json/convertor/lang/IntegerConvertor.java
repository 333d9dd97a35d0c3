/*
 * Maps a value to Integer: an Integer passes through, other Numbers are narrowed, and anything
 * else is parsed from its string form. Null input or unparseable text gives 0 for a primitive int
 * target and null for the wrapper.
 */
package jp.norletor.pigsty.json.convertor.lang;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Integerコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class IntegerConvertor implements IConvertor<Integer> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final IntegerConvertor INSTANCE = new IntegerConvertor();

    @Override
    public Integer convert(Configration conf, Object obj, Class<?>... destClasses) {
        Integer res = new Integer(0);

        boolean isPrimitive;
        if (obj instanceof Integer) {
            return (Integer) obj;
        } else {
            isPrimitive = destClasses != null && destClasses.length > 0 && destClasses[0].isPrimitive();
        }

        // In the Number branch, intValue truncates and narrows: Double 3.9 gives 3 and Long
        // 4294967297 gives 1.
        if (obj == null) {
            // nullの場合はプリミティブならデフォルト値
            return isPrimitive ? res : null;
        } else if (obj instanceof java.lang.Number) {
            // Numberはint値に変換
            res = new Integer(((java.lang.Number) obj).intValue());
        } else {
            // そのたのクラスはStringに変換して整数化
            try {
                // Integer.parseInt accepts only plain decimal integers, so "3.5" or " 7" ends in
                // the catch.
                res = new Integer(Integer.parseInt(PropertyUtil.toString(obj)));
            } catch (Exception e) {
                res = isPrimitive ? new Integer(0) : null;
            }
        }
        return res;
    }

}
