package jp.norletor.pigsty.json.decoder;

/**
 * デコーダーの動作を指定する設定キーの定義を保持します。<br />
 *
 */
public final class DecodeConfigKeys {
  /**
   * prototypeの値を変換して取り込むかどうかをbooleanの値で指定します。
   */
  public static final String DECODE_JSPROTOTYPE = "DECODE_JSPROTOTYPE";

  /**
   * デコード時のバックスラッシュ"\"のエスケープの扱いを指定する設定です。
   */
  public static final String DECODE_STRING_UNESCAPE = "DECODE_STRING_UNESCAPE";

}
