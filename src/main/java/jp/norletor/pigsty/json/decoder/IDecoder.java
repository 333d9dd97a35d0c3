package jp.norletor.pigsty.json.decoder;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;

import jp.norletor.pigsty.json.util.Configration;

/**
 * デコードを行うクラスが持つメソッドを定義します。<br />
 *
 */
public interface IDecoder {
  /** エラーをクリアします。 */
  public void clearError();

  /**
   * ファイルをデコードします。
   * @param conf 設定
   * @param file ファイル
   * @param charset 文字コードセット
   * @return デコード結果
   * @throws Exception エラー時の例外
   */
  public Object decode(final Configration conf, final File file, final Charset charset) throws Exception;

  /**
   * InputStreamをデコードします。
   * @param conf 設定
   * @param is InputStream
   * @param charset 文字コードセット
   * @return デコード結果
   * @throws Exception エラー時の例外
   */
  public Object decode(final Configration conf, final InputStream is, final Charset charset) throws Exception;

  /**
   * 文字列からデコードを行います。
   * @param conf 設定
   * @param string デコード用の文字列
   * @return デコード結果
   */
  public Object decode(final Configration conf, final String string);

  /**
   * Readerをデコードします。
   * @param conf 設定
   * @param reader Reader
   * @return デコード結果
   */
  public Object decode(final Configration conf, final Reader reader);

  /**
   * 保持している例外を返却します。
   * @return エラー発生時に保持している例外
   */
  public Exception getErrorException();

  /**
   * エラーが発生しているかどうか。
   * @return エラーが発生している場合にtrue
   */
  public boolean isError();

}
