/*
 * Builds a List from a JSON array whose opening '[' has already been consumed. It reads one
 * character at a time and picks the string, object, array or number parser from the first
 * character of each element.
 */
package jp.norletor.pigsty.json.decoder.stream;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.json.decoder.stream.util.IInputStream;
import jp.norletor.pigsty.json.util.Configration;

/**
 * ArrayをJavaのListに変換するパーサーです。
 *
 */
public class ArrayStreamParser implements IStreamParser {
  /** {@link ArrayStreamParser}インスタンスです。 */
  public static final ArrayStreamParser INSTANCE = new ArrayStreamParser();

  @Override
  public Object parse(final Configration conf, final IInputStream stream) {
    final List<Object> res = new ArrayList<Object>();
    while (true) {
      final int val = stream.readInt();
      if (val == -1) break;

      // Commas are skipped like whitespace, along with form feed, backspace and the byte order
      // mark, so doubled or missing commas between elements are not detected.
      switch (val) {
        case ',' :
        case ' ' :
        case '\n':
        case '\t':
        case '\r':
        case 0x000C:
        case 0x0008:
        case 0xFEFF: continue;
        case '\'' : // シングルクォート
          res.add(StringStreamParser.INSTANCE1.parse(conf, stream));
          continue;

        case '"' : // ダブルクォート
          res.add(StringStreamParser.INSTANCE2.parse(conf, stream));
          continue;

        case '{' :
          res.add(ObjectStreamParser.INSTANCE.parse(conf, stream));
          continue;

        case '[' :
          // A nested array recurses through the shared singleton and is added as one element.
          res.add(INSTANCE.parse(conf, stream));
          continue;

        // ']' ends this array. If input ends first, the loop breaks and the elements read so far
        // are returned.
        case ']' : return res;

        default :
          res.add(NumberStreamParser.INSTANCE.parse(conf, stream));
          continue;
      }
    }
    return res;
  }
}
