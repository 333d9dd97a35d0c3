package jp.norletor.pigsty.json.decoder.stream;

import jp.norletor.pigsty.json.decoder.stream.util.IInputStream;
import jp.norletor.pigsty.json.util.Configration;

/**
 * ストリームをJavaオブジェクトに変換するパーサーが持つメソッドを定義します。<br />
 *
 */
public interface IStreamParser {
  /**
   * Javaのオブジェクトに変換します。
   * @param conf 設定
   * @param stream 入力ストリーム
   * @return 変換後のJavaオブジェクト
   */
  public Object parse(final Configration conf, final IInputStream stream);
}
