package jp.norletor.pigsty.json.creator;

/**
 * Creator用定数
 */
public final class CreatorConfigKeys {
    /**
     * 出力ディレクトリ
     */
    public static final String CREATOR_OUTPUT_FILE = "CREATOR_OUTPUT_FILE";

    /**
     * クラスパッケージ
     */
    public static final String CREATOR_PACKAGE = "CREATOR_PACKAGE";

    /**
     * 出力文字コード
     */
    public static final String CREATOR_OUTPUT_CHARSET = "CREATOR_OUTPUT_CHARSET";
}
