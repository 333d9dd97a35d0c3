/*
 * Maps a value to Double: a Double passes through, other Numbers are converted, and anything else
 * is parsed from its string form. Null input or unparseable text gives 0.0 for a primitive double
 * target and null for the wrapper.
 */
package jp.norletor.pigsty.json.convertor.lang;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Doubleコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class DoubleConvertor implements IConvertor<Double> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final DoubleConvertor INSTANCE = new DoubleConvertor();

    @Override
    public Double convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        Double res = new Double("0");

        boolean isPrimitive;
        if (obj instanceof Double) {
            return (Double) obj;
        } else {
            isPrimitive = destClasses != null && destClasses.length > 0 && destClasses[0].isPrimitive();
        }

        if (obj == null) {
            // nullの場合はプリミティブならデフォルト値
            return isPrimitive ? res : null;
        } else if (obj instanceof java.lang.Number) {
            // Numberは文字列表現から変換し、失敗したらdouble値を使う
            try {
                // Parsing the Number's text keeps the decimal as written, e.g. Float 0.1f gives
                // 0.1 rather than the widened 0.10000000149011612; only text that will not parse
                // falls back to doubleValue.
                res = new Double(((java.lang.Number) obj).toString());
            } catch (Exception e) {
                res = new Double(((java.lang.Number) obj).doubleValue());
            }
        } else {
            // そのたのクラスはStringに変換してDouble化
            try {
                res = new Double(Double.parseDouble(PropertyUtil.toString(obj)));
            } catch (Exception e) {
                res = isPrimitive ? new Double("0") : null;
            }
        }
        return res;
    }

}
