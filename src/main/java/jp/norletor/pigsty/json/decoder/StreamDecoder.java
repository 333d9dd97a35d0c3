/*
 * Decodes JSON text by wrapping each kind of input in an IInputStream and scanning for the first
 * '{' or '['. The rest of the stream then goes to ObjectStreamParser or ArrayStreamParser, and
 * their result is returned.
 */
package jp.norletor.pigsty.json.decoder;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;

import jp.norletor.pigsty.json.decoder.stream.ArrayStreamParser;
import jp.norletor.pigsty.json.decoder.stream.ObjectStreamParser;
import jp.norletor.pigsty.json.decoder.stream.util.CharacterInputStream;
import jp.norletor.pigsty.json.decoder.stream.util.FileSeekInputStream;
import jp.norletor.pigsty.json.decoder.stream.util.IInputStream;
import jp.norletor.pigsty.json.util.Configration;

/**
 * ストリームを用いてJSONをデコードします。<br />
 *
 */
public class StreamDecoder extends AbstractDecoder {

  /**
   * 入力ストリームをデコードします。
   * @param conf 設定
   * @param fis ファイルストリーム入力ストリーム
   * @return デコード結果
   */
  private static Object decode(final Configration conf, final IInputStream fis) {
    Object res = null;
    int val;
    boolean isBreak;
    // Characters before the first '{' or '[' are skipped, such as whitespace or a bare literal. If
    // input ends first, the result is null, so text with no object or array decodes to null.
    do {
      isBreak = true;
      val = fis.readInt();
      if (val == -1) {
        res = null;
        break;
      }

      switch (val) {
        case '{' : res = ObjectStreamParser.INSTANCE.parse(conf, fis); break;
        case '[' : res = ArrayStreamParser.INSTANCE.parse(conf, fis); break;
        default : isBreak = false;
      }
    } while (!isBreak);

    return res;
  }

  @Override
  public Object decode(final Configration conf, final File file, final Charset charset) throws Exception {
    final FileSeekInputStream fis = new FileSeekInputStream(file, charset);
    // The file stream opened above is closed in finally, even when parsing throws.
    try {
      return decode(conf, fis);
    } finally {
      fis.close();
    }
  }

  @Override
  public Object decode(final Configration conf, final InputStream is, final Charset charset) throws Exception {
    // Unlike the File overload, no close call is made here; the same applies to the Reader
    // overload.
    return decode(conf, new FileSeekInputStream(is, charset));
  }

  @Override
  public Object decode(final Configration conf, final Reader reader) {
    return decode(conf, new FileSeekInputStream(reader));
  }

  @Override
  public Object decode(final Configration conf, final String string) {
    return decode(conf, new CharacterInputStream(string));
  }

}
