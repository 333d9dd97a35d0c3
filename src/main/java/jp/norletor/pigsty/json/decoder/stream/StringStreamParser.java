package jp.norletor.pigsty.json.decoder.stream;

import jp.norletor.pigsty.json.decoder.DecodeConfigKeys;
import jp.norletor.pigsty.json.decoder.stream.util.IInputStream;
import jp.norletor.pigsty.json.util.Configration;

/**
 * クォートで囲まれた文字列をJavaのStringに変換するパーサーです。
 * 開始のクォートは呼び出し元で読み込み済みです。
 *
 */
public class StringStreamParser implements IStreamParser {
  /** シングルクォート用の{@link StringStreamParser}インスタンスです。 */
  public static final StringStreamParser INSTANCE1 = new StringStreamParser('\'');

  /** ダブルクォート用の{@link StringStreamParser}インスタンスです。 */
  public static final StringStreamParser INSTANCE2 = new StringStreamParser('"');

  /** 終端のクォート文字です。 */
  private final char quote;

  /**
   * コンストラクタ
   * @param quote 終端のクォート文字
   */
  private StringStreamParser(final char quote) {
    this.quote = quote;
  }

  @Override
  public Object parse(final Configration conf, final IInputStream stream) {
    // Unescaping is on unless DECODE_STRING_UNESCAPE holds false (Boolean or text "false"); when
    // off, a backslash and the character after it are kept as they are.
    final Object unescape = (conf == null) ? null : conf.get(DecodeConfigKeys.DECODE_STRING_UNESCAPE);
    final boolean isUnescape = unescape == null || !"false".equalsIgnoreCase(unescape.toString());
    final StringBuilder sb = new StringBuilder();
    while (true) {
      final int val = stream.readInt();
      // Input that ends before the closing quote returns the text read so far.
      if (val == -1 || val == this.quote) break;
      if (val != '\\') {
        sb.append((char) val);
        continue;
      }

      final int esc = stream.readInt();
      if (esc == -1) break;
      if (!isUnescape) {
        sb.append('\\').append((char) esc);
        continue;
      }
      switch (esc) {
        case 'b' : sb.append('\b'); break;
        case 'f' : sb.append('\f'); break;
        case 'n' : sb.append('\n'); break;
        case 'r' : sb.append('\r'); break;
        case 't' : sb.append('\t'); break;
        case 'u' : // 4桁の16進数
          int code = 0;
          for (int i = 0; i < 4; i++) {
            final int digit = Character.digit(stream.readInt(), 16);
            if (digit < 0) throw new NumberFormatException("invalid \\u escape in string: " + sb);
            code = code * 16 + digit;
          }
          sb.append((char) code);
          break;
        // \" \' \\ \/ and any other escaped character stand for the character itself.
        default : sb.append((char) esc);
      }
    }
    return sb.toString();
  }
}
