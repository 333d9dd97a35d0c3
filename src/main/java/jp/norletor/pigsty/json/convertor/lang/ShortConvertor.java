/*
 * Maps a value to Short: a Short passes through, other Numbers are narrowed, and anything else is
 * parsed from its string form. Null input or unparseable text gives 0 for a primitive short target
 * and null for the wrapper.
 */
package jp.norletor.pigsty.json.convertor.lang;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Shortコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class ShortConvertor implements IConvertor<Short> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final ShortConvertor INSTANCE = new ShortConvertor();

    @Override
    public Short convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        Short res = new Short("0");

        boolean isPrimitive;
        if (obj instanceof Short) {
            return (Short) obj;
        } else {
            isPrimitive = destClasses != null && destClasses.length > 0 && destClasses[0].isPrimitive();
        }

        // In the Number branch, shortValue keeps the low 16 bits, so Integer 70000 gives 4464.
        if (obj == null) {
            // nullの場合はプリミティブならデフォルト値
            return isPrimitive ? res : null;
        } else if (obj instanceof java.lang.Number) {
            // Numberはshort値に変換
            res = new Short(((java.lang.Number) obj).shortValue());
        } else {
            // そのたのクラスはStringに変換してShort化
            try {
                // Short.parseShort rejects text outside -32768..32767, which then takes the catch
                // fallback.
                res = new Short(Short.parseShort(PropertyUtil.toString(obj)));
            } catch (Exception e) {
                res = isPrimitive ? new Short("0") : null;
            }
        }
        return res;
    }

}
