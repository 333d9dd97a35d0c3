/*
 * Holds the error state that decoders share. Subclasses call setError to record an exception;
 * isError then reports true and getErrorException returns it until clearError resets both.
 */
package jp.norletor.pigsty.json.decoder;

/**
 * 抽象デコーダークラスです。
 * デコード後の処理を提供します。<br />
 *
 */
public abstract class AbstractDecoder implements IDecoder {

  /** 例外を保持します。 */
  private Exception exception;

  /** エラーを保持します。 */
  private boolean error = false;

  @Override
  public void clearError() {
    this.error = false;
    this.exception = null;
  }

  @Override
  public Exception getErrorException() { return this.exception; }

  @Override
  public boolean isError() { return this.error; }

  /**
   * 例外を設定します。
   * 例外を設定した場合、エラークリアが行われるまでエラーが発生したものとみなします。
   * @param e 設定する例外
   */
  protected void setError(final Exception e) {
    this.exception = e;
    this.error = true;
  }

}
