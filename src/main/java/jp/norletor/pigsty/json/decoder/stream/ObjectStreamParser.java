/*
 * Builds a HashMap from a JSON object whose '{' has already been consumed. The isKey flag tracks
 * whether the next token is a key or a value. A key token is held in o; a value token is put under
 * o, and isKey flips back to key mode. Nested objects and arrays recurse through the shared parser
 * singletons.
 */
package jp.norletor.pigsty.json.decoder.stream;

import java.util.HashMap;
import java.util.Map;

import jp.norletor.pigsty.json.decoder.stream.util.IInputStream;
import jp.norletor.pigsty.json.util.Configration;

/**
 * JSのオブジェクトをJavaのMapに変換するパーサーです。
 *
 */
public class ObjectStreamParser implements IStreamParser {
  /** {@link ObjectStreamParser}インスタンスです。 */
  public static final ObjectStreamParser INSTANCE = new ObjectStreamParser();

  /**
   * JSのオブジェクトをJavaのMapに変換します。
   * @param conf 設定
   * @param stream 入力ストリーム
   * @return 変換後のMap
   */
  private Map<Object,Object> parseMap(final Configration conf, final IInputStream stream) {
    final Map<Object, Object> res = new HashMap<Object,Object>();
    Object o = null;
    // Starts in key mode because the first token after '{' is a key.
    boolean isKey = true;
    while (true) {
      final int val = stream.readInt();
      if (val == -1) break;

      switch (val) {
        // ':' flips the mode, so after a key has been read the next token is treated as its value.
        case ':' : if (!isKey) isKey = true; else isKey = false; continue; // keyの次はvalue
        case ',' :
        case ' ' :
        case '\n':
        case '\t':
        case '\r':
        case 0x000C:
        case 0x0008:
        case 0xFEFF: // 無視する文字は読み飛ばす
          continue;

        case '\'' : // シングルクォート
          if (isKey) { // 前回の値がキーの場合
            o = StringStreamParser.INSTANCE1.parse(conf, stream);
          } else {
            res.put(o, StringStreamParser.INSTANCE1.parse(conf, stream));
            // Flipping after the put returns to key mode for the next pair. For example,
            // {"a":"b","c":1} puts a→b, then c→1.
            if (!isKey) isKey = true; else isKey = false;
          }
          continue;

        case '"' : // ダブルクォート
          if (isKey) { // 前回の値がキーの場合
            o = StringStreamParser.INSTANCE2.parse(conf, stream);
          } else {
            res.put(o, StringStreamParser.INSTANCE2.parse(conf, stream));
            if (!isKey) isKey = true; else isKey = false;
          }
          continue;

        // '{' and '[' are put as a value under the current o without checking isKey, and the mode
        // then flips.
        case '{' :
          res.put(o, INSTANCE.parse(conf, stream));
          if (!isKey) isKey = true; else isKey = false;
          continue;

        case '[' :
          res.put(o, ArrayStreamParser.INSTANCE.parse(conf, stream));
          if (!isKey) isKey = true; else isKey = false;
          continue;

        // '}' returns the map. If input ends first, the loop breaks and the entries read so far
        // are returned.
        case '}': // Object終了
          return res;

        default : // 他
          // Unquoted tokens go to NumberStreamParser whether they stand as keys or values.
          if (isKey) { // 前回の値がキーの場合
            o = NumberStreamParser.INSTANCE.parse(conf, stream);
          } else {
            res.put(o, NumberStreamParser.INSTANCE.parse(conf, stream));
            if (!isKey) isKey = true; else isKey = false;
          }
          continue;
      }
    }
    return res;
  }

  @Override
  public Object parse(final Configration conf, final IInputStream stream) {
    return parseMap(conf, stream);
  }
}
