/*
 * Renders a value as a String: Strings pass through, Dates are formatted, and everything else goes
 * through PropertyUtil.toString. A date format can be supplied in the Configration under
 * CONVERT_DATE_TO_STRING, either as a ready DateFormat or as a pattern String; when neither works,
 * the shared default format is used.
 */
package jp.norletor.pigsty.json.convertor.lang;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.norletor.pigsty.json.convertor.ConvertorConfigKeys;
import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Stringコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class StringConvertor implements IConvertor<String> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final StringConvertor INSTANCE = new StringConvertor();

    /** 日付を文字列に変換するときのデフォルトフォーマットはyyyy/MM/dd HH:mm:ss. */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    @Override
    public String convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        String res;
        if (obj == null) {
            // nullはnullのまま
            res = null;
        } else if (obj instanceof String) {
            // StringはそのままString
            res = (String) obj;
        } else if (obj instanceof Date) {
            // Dateが指定された場合の文字列化
            if (conf != null) {
                // A null conf skips straight to the default format.
                Object f = conf.get(ConvertorConfigKeys.CONVERT_DATE_TO_STRING);
                if (f != null && f instanceof DateFormat) {
                    // 設定値にDateFormatが指定されている場合はそれを利用
                    return ((DateFormat) f).format((Date) obj);
                } else if (f != null && f instanceof String) {
                    // フォーマットが指定されている場合
                    try {
                        // A pattern String is compiled once and written back into conf, so later
                        // Dates on the same conf take the DateFormat branch above; an invalid
                        // pattern makes SimpleDateFormat throw, and the key is then removed so
                        // later Dates go straight to the default without retrying.
                        SimpleDateFormat sdf = new SimpleDateFormat(f.toString());
                        conf.put(ConvertorConfigKeys.CONVERT_DATE_TO_STRING, sdf);
                        return sdf.format((Date) obj);
                    } catch (Exception e) {
                        // フォーマット失敗の場合は設定値から削除する
                        conf.remove(ConvertorConfigKeys.CONVERT_DATE_TO_STRING);
                    }
                }
            }
            // SimpleDateFormat keeps mutable state while formatting, so the one shared default
            // instance is locked around each use.
            synchronized (this.sdf) {
                res = sdf.format((Date) obj);
            }
        } else {
            // その他のクラスはtoStringで文字列変換
            res = PropertyUtil.toString(obj);
        }
        return res;
    }

}
