package jp.norletor.pigsty.json.decoder.stream.util;

/**
 * パーサーが1文字ずつ読み込む入力ストリームのIFです。<br />
 *
 */
public interface IInputStream {
  /**
   * 次の1文字を読み込みます。
   * @return 読み込んだ文字、終端の場合は-1
   */
  public int readInt();

  /**
   * 直前に読み込んだ1文字を戻し、次のreadIntで再び返すようにします。
   * 戻せるのは読み込んだ直後の1文字だけです。
   */
  public void unread();
}
