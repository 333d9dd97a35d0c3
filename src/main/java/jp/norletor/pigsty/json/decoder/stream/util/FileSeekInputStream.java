package jp.norletor.pigsty.json.decoder.stream.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * ファイル・ストリーム・Readerを読み込む入力ストリームです。<br />
 * 直前の1文字を戻すことができます。
 *
 */
public class FileSeekInputStream implements IInputStream {
  /** 読み込み元です。 */
  private final Reader reader;

  /** 直前に読み込んだ文字です。 */
  private int last = -1;

  /** 直前の文字が戻されているかどうか。 */
  private boolean isUnread = false;

  /**
   * ファイルを指定した文字コードで読み込みます。
   * @param file ファイル
   * @param charset 文字コードセット
   * @throws IOException ファイルが開けない場合
   */
  public FileSeekInputStream(final File file, final Charset charset) throws IOException {
    this(new FileInputStream(file), charset);
  }

  /**
   * InputStreamを指定した文字コードで読み込みます。
   * @param is InputStream
   * @param charset 文字コードセット
   */
  public FileSeekInputStream(final InputStream is, final Charset charset) {
    this(new InputStreamReader(is, charset));
  }

  /**
   * Readerを読み込みます。
   * @param reader Reader
   */
  public FileSeekInputStream(final Reader reader) {
    this.reader = (reader instanceof BufferedReader) ? reader : new BufferedReader(reader);
  }

  @Override
  public int readInt() {
    if (this.isUnread) {
      this.isUnread = false;
      return this.last;
    }
    try {
      this.last = this.reader.read();
    } catch (final IOException e) {
      // IInputStream declares no checked exception, so read errors leave as unchecked ones.
      throw new IllegalStateException(e);
    }
    return this.last;
  }

  @Override
  public void unread() {
    // At the end there is nothing to give back.
    if (this.last != -1) this.isUnread = true;
  }

  /**
   * 読み込み元を閉じます。
   * @throws IOException クローズエラー
   */
  public void close() throws IOException {
    this.reader.close();
  }
}
