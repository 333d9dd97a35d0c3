/*
 * Finds the constant of the enum class destClasses[0] whose name matches the value's string form,
 * ignoring case; null input or no match returns null.
 */
package jp.norletor.pigsty.json.convertor.lang;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Enumコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class EnumConvertor implements IConvertor<Enum<?>> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final EnumConvertor INSTANCE = new EnumConvertor();

    @SuppressWarnings("unchecked")
    @Override
    public Enum<?> convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        if (obj != null) {
            // 大文字小文字を無視して名前が一致する定数を探す
            String name = PropertyUtil.toString(obj);
            for (Object enumObj: destClasses[0].getEnumConstants()) {
                // Both sides are lower-cased, so "red", "Red" and "RED" all select a constant
                // named RED; the first match in declaration order is returned.
                if ((enumObj instanceof Enum) && ((Enum<?>) enumObj).name().toLowerCase().equals(name.toLowerCase())) {
                    return (Enum<?>) enumObj;
                }
            }
        }
        return null;
    }

}
