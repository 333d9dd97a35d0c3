package jp.norletor.pigsty.json.decoder.stream.util;

/**
 * 文字列を読み込む入力ストリームです。<br />
 *
 */
public class CharacterInputStream implements IInputStream {
  /** 読み込む文字列です。 */
  private final String value;

  /** 次に読み込む位置です。 */
  private int index = 0;

  /**
   * コンストラクタ
   * @param value 読み込む文字列
   */
  public CharacterInputStream(final String value) {
    this.value = value;
  }

  @Override
  public int readInt() {
    if (this.index < this.value.length()) return this.value.charAt(this.index++);
    // Reading at the end steps one past it, so unread after -1 gives -1 again.
    this.index = this.value.length() + 1;
    return -1;
  }

  @Override
  public void unread() {
    if (this.index > 0) this.index--;
  }
}
