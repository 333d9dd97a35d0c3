/*
 * Maps a value to Float: a Float passes through, other Numbers are converted, and anything else is
 * parsed from its string form. Null input or unparseable text gives 0.0f for a primitive float
 * target and null for the wrapper.
 */
package jp.norletor.pigsty.json.convertor.lang;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Floatコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class FloatConvertor implements IConvertor<Float> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final FloatConvertor INSTANCE = new FloatConvertor();

    @Override
    public Float convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        Float res = new Float("0");

        boolean isPrimitive;
        if (obj instanceof Float) {
            return (Float) obj;
        } else {
            isPrimitive = destClasses != null && destClasses.length > 0 && destClasses[0].isPrimitive();
        }

        if (obj == null) {
            // nullの場合はプリミティブならデフォルト値
            return isPrimitive ? res : null;
        } else if (obj instanceof java.lang.Number) {
            // Numberは文字列表現から変換し、失敗したらfloat値を使う
            try {
                // Example: Double 2.5 becomes "2.5" and then 2.5f; a Double beyond float range
                // such as 1e300 parses to Infinity; only text that will not parse falls back to
                // floatValue.
                res = new Float(((java.lang.Number) obj).toString());
            } catch (Exception e) {
                res = new Float(((java.lang.Number) obj).floatValue());
            }
        } else {
            // そのたのクラスはStringに変換してFloat化
            try {
                res = new Float(Float.parseFloat(PropertyUtil.toString(obj)));
            } catch (Exception e) {
                res = isPrimitive ? new Float("0") : null;
            }
        }
        return res;
    }

}
