/*
 * Produces a StringBuffer: null stays null, an existing StringBuffer is returned as the same
 * object, and anything else is first rendered by StringConvertor, so Dates follow its formatting
 * rules.
 */
package jp.norletor.pigsty.json.convertor.lang;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * Json変換用StringBufferコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class StringBufferConvertor implements IConvertor<StringBuffer> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final StringBufferConvertor INSTANCE = new StringBufferConvertor();

    @Override
    public StringBuffer convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        return (obj == null) ? null: (obj instanceof StringBuffer) ? (StringBuffer) obj : new StringBuffer(StringConvertor.INSTANCE.convert(conf, obj, destClasses));
    }

}
