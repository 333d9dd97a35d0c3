package jp.norletor.pigsty.json.decoder.stream;

import java.math.BigDecimal;
import java.math.BigInteger;

import jp.norletor.pigsty.json.decoder.stream.util.IInputStream;
import jp.norletor.pigsty.json.util.Configration;

/**
 * クォートなしの値(数値、true、false、null)をJavaのオブジェクトに変換するパーサーです。
 * 最初の1文字は呼び出し元で読み込み済みです。
 *
 */
public class NumberStreamParser implements IStreamParser {
  /** {@link NumberStreamParser}インスタンスです。 */
  public static final NumberStreamParser INSTANCE = new NumberStreamParser();

  @Override
  public Object parse(final Configration conf, final IInputStream stream) {
    // The caller already read the first character, so it is given back and read again here.
    stream.unread();
    final StringBuilder sb = new StringBuilder();
    while (true) {
      final int val = stream.readInt();
      if (val == -1) break;
      if (isDelimiter(val)) {
        // The delimiter belongs to the caller (',' ':' '}' ']'), so it is given back.
        stream.unread();
        break;
      }
      sb.append((char) val);
    }
    return toValue(sb.toString());
  }

  /**
   * 値の終わりを表す文字かどうか。
   * @param val 文字
   * @return 区切り文字の場合にtrue
   */
  private static boolean isDelimiter(final int val) {
    switch (val) {
      case ',' :
      case ':' :
      case '}' :
      case ']' :
      case ' ' :
      case '\n':
      case '\t':
      case '\r':
      case 0x000C:
      case 0x0008:
      case 0xFEFF: return true;
      default : return false;
    }
  }

  /**
   * 文字列を値に変換します。
   * 整数はintに収まればInteger、longに収まればLong、それ以外はBigDecimalになります。
   * @param token 値の文字列
   * @return 変換後の値
   * @throws NumberFormatException 数値でもtrue/false/nullでもない場合(空文字を含む)
   */
  private static Object toValue(final String token) {
    if ("true".equals(token)) return Boolean.TRUE;
    if ("false".equals(token)) return Boolean.FALSE;
    if ("null".equals(token)) return null;
    if (token.indexOf('.') < 0 && token.indexOf('e') < 0 && token.indexOf('E') < 0) {
      final BigInteger big = new BigInteger(token);
      if (big.bitLength() < 32) return Integer.valueOf(big.intValue());
      if (big.bitLength() < 64) return Long.valueOf(big.longValue());
      return new BigDecimal(big);
    }
    return new BigDecimal(token);
  }
}
