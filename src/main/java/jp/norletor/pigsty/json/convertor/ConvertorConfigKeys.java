package jp.norletor.pigsty.json.convertor;

/**
 * Configration(コンバータ設定値)キー定数クラス.
 *
 */
public final class ConvertorConfigKeys {

    /**
     * Jsonオブジェクトのフィールド名区切り文字.
     */
    public static final String CONVERT_FIELDNAME_DELIMITER = "CONVERT_FIELDNAME_DELIMITER";


    /**
     * 変換対象の文字列に特定のフォーマットを表す文字列が含まれる場合に指定する.
     *
     * String → Dateへ変換するときのコンバータ設定値
     */
    public static final String CONVERT_STRING_TO_DATE = "CONVERT_STRING_TO_DATE";

    /**
     * Dateをフォーマットした文字列に変換するときに利用する.
     *
     * Date → Stringへ変換するときのコンバータ設定値
     */
    public static final String CONVERT_DATE_TO_STRING = "CONVERT_DATE_TO_STRING";

}
