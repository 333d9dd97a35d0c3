/*
 * Maps a value to Byte: a Byte is returned unchanged, other Numbers are narrowed, and anything
 * else is parsed from its string form. Null input or unparseable text gives 0 when the target is
 * primitive byte and null when it is the wrapper.
 */
package jp.norletor.pigsty.json.convertor.lang;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Byteコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class ByteConvertor implements IConvertor<Byte> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final ByteConvertor INSTANCE = new ByteConvertor();

    @Override
    public Byte convert(Configration conf, Object obj, Class<?>... destClasses) {
        Byte res = new Byte("0");

        boolean isPrimitive;
        if (obj instanceof Byte) {
            return (Byte) obj;
        } else {
            isPrimitive = destClasses != null && destClasses.length > 0 && destClasses[0].isPrimitive();
        }

        // In the Number branch, byteValue keeps only the low 8 bits, so Integer 300 becomes 44 and
        // 128 becomes -128.
        if (obj == null) {
            // nullの場合はプリミティブならデフォルト値
            return isPrimitive ? res : null;
        } else if (obj instanceof java.lang.Number) {
            // Numberはbyte値に変換
            res = new Byte(((java.lang.Number) obj).byteValue());
        } else {
            // そのたのクラスはStringに変換してByte化
            try {
                // Byte.parseByte rejects text outside -128..127, such as "300", which lands in the
                // catch.
                res = new Byte(Byte.parseByte(PropertyUtil.toString(obj)));
            } catch (Exception e) {
                res = isPrimitive ? new Byte("0") : null;
            }
        }
        return res;
    }

}
