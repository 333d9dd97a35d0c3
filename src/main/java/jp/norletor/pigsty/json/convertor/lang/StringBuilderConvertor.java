package jp.norletor.pigsty.json.convertor.lang;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * Json変換用StringBuilderコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class StringBuilderConvertor implements IConvertor<StringBuilder> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final StringBuilderConvertor INSTANCE = new StringBuilderConvertor();

    /**
     * Produces a StringBuilder: null stays null, an existing StringBuilder is returned as the same
     * object, and anything else is first rendered by StringConvertor, so Dates follow its
     * formatting rules.
     */
    @Override
    public StringBuilder convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        return (obj == null) ? null: (obj instanceof StringBuilder) ? (StringBuilder) obj : new StringBuilder(StringConvertor.INSTANCE.convert(conf, obj, destClasses));
    }

}
