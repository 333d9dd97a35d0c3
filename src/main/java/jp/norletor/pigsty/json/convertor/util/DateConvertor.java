/*
 * Turns a decoded value into a Date: null stays null, a Date is returned as the same instance, a
 * number counts as milliseconds since the epoch, and anything else is parsed as text with a
 * configurable format.
 */
package jp.norletor.pigsty.json.convertor.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.norletor.pigsty.json.convertor.ConvertorConfigKeys;
import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * {@link Date}のコンバーター
 */
public class DateConvertor implements IConvertor<Date> {
    /**
     * INSTANCE
     */
    public static final DateConvertor INSTANCE = new DateConvertor();

    /** 文字列を日付に変換するときのデフォルトフォーマット(StringConvertorの出力と同じ). */
    private static final String DEFAULT_FORMAT = "yyyy/MM/dd HH:mm:ss";

    @Override
    public Date convert(final Configration conf, final Object obj, final Class<?>... destClasses) throws Exception {
        if (obj == null) {
            return null;
        } else if (obj instanceof Date) {
            return (Date) obj;
        } else if (obj instanceof Number) {
            // 数値はエポックからのミリ秒
            return new Date(((Number) obj).longValue());
        }
        // CONVERT_STRING_TO_DATE may hold a DateFormat or a pattern string; otherwise the default.
        final Object f = conf.get(ConvertorConfigKeys.CONVERT_STRING_TO_DATE);
        // A DateFormat from the config is used as given, while a pattern string or the default
        // format builds a new SimpleDateFormat on each call.
        final DateFormat format = (f instanceof DateFormat) ? (DateFormat) f
                : new SimpleDateFormat((f instanceof String) ? (String) f : DEFAULT_FORMAT);
        try {
            // The value is first turned into text by PropertyUtil.toString, so any input that is
            // neither a date nor a number ends up parsed against the format.
            return format.parse(PropertyUtil.toString(obj));
        } catch (final ParseException e) {
            // 変換できないものはnull
            return null;
        }
    }
}
