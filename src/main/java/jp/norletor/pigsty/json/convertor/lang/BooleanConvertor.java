/*
 * Maps a value to Boolean: a Boolean passes through, null becomes FALSE for a primitive boolean
 * target and null otherwise, and other values are judged by their string form.
 */
package jp.norletor.pigsty.json.convertor.lang;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Booleanコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class BooleanConvertor implements IConvertor<Boolean> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final BooleanConvertor INSTANCE = new BooleanConvertor();

    @Override
    public Boolean convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        Boolean res = Boolean.FALSE;

        boolean isPrimitive;
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else {
            // Whether the target is primitive comes from destClasses[0]; a null or empty array
            // counts as a wrapper target.
            isPrimitive = destClasses != null && destClasses.length > 0 && destClasses[0].isPrimitive();
        }

        if (obj == null) {
            // nullの場合はプリミティブならデフォルト値
            return isPrimitive ? res : null;
        } else if (obj instanceof Boolean) {
            // BooleanならそのままBoolean
            return (Boolean) obj;
        } else {
            // If PropertyUtil.toString throws, the result is FALSE for primitive targets and null
            // otherwise.
            try {
                // Example: "" and "0" give FALSE; "1" or "abc" give TRUE.
                String str = PropertyUtil.toString(obj);
                // Stringに変換できれば文字数を判定
                res = (str.length() == 0 || "0".equals(str)) ? Boolean.FALSE : Boolean.TRUE;
            } catch (Exception e) {
                // Stringに変換できないものはプリミティブならデフォルト値
                res = isPrimitive ? Boolean.FALSE : null;
            }
        }
        return res;
    }

}
