/*
 * Maps a value to Long: a Long passes through, other Numbers are converted with longValue, and
 * anything else is parsed from its string form. Null input or unparseable text gives 0 for a
 * primitive long target and null for the wrapper.
 */
package jp.norletor.pigsty.json.convertor.lang;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Longコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class LongConvertor implements IConvertor<Long> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final LongConvertor INSTANCE = new LongConvertor();

    @Override
    public Long convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        Long res = new Long(0L);

        boolean isPrimitive;
        if (obj instanceof Long) {
            return (Long) obj;
        } else {
            isPrimitive = destClasses != null && destClasses.length > 0 && destClasses[0].isPrimitive();
        }

        // In the Number branch, longValue drops any fraction: Double -2.7 gives -2.
        if (obj == null) {
            // nullの場合はプリミティブならデフォルト値
            return isPrimitive ? res : null;
        } else if (obj instanceof java.lang.Number) {
            // Numberはlong値に変換
            res = new Long(((java.lang.Number) obj).longValue());
        } else {
            // そのたのクラスはStringに変換して整数化
            try {
                // Long.parseLong takes decimal digits with an optional sign, so "1e3" fails and
                // falls to the catch.
                res = new Long(Long.parseLong(PropertyUtil.toString(obj)));
            } catch (Exception e) {
                res = isPrimitive ? new Long(0L) : null;
            }
        }
        return res;
    }

}
