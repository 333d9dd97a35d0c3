/*
 * Lets a caller read text lines with readLine() and then the remaining bytes with read() from one
 * stream. readLine() fills a shared buffer, and read() first hands out bytes still left in that
 * buffer before going to the wrapped stream, so bytes after the last returned line are not lost.
 * Lines end at LF, CR bytes are dropped, and each byte becomes one char.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Http.Server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 1行単位で読み込めるInputStream.
 */
public class HttpRequestLineInputStream extends InputStream {
    // バッファサイズ
    private static final int BUFFER_SIZE = 8192;

    // 入力ストリーム
    private InputStream is = null;
    // バッファ byte配列
    private byte[] buff = new byte[BUFFER_SIZE];
    // 現在の読込み位置/未読込の場合は-1となる
    private int buffPosition = -1;
    // バッファのバイト数
    private int buffLength = -1;

    public HttpRequestLineInputStream(InputStream is) {
        this.is = new BufferedInputStream(is);
    }

    @Override
    public int read() throws IOException {
        // The & 0xFF keeps the result in 0–255, so a 0xFF byte is not mistaken for the -1
        // end-of-stream value.
        if (buffPosition < 0 || buffLength <= buffPosition) {
            // すべて読み終えた場合は普通に読み込む
            return this.is.read();
        } else {
            // バッファ（1バイト以上読み込み済）から読み込む
            return this.buff[buffPosition++] & 0xFF;
        }
    }

    // 1行読み込み機能
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();

        // 終端または改行まで読み込む
        for (;;) {
            if (buffPosition < 0 || buffLength <= buffPosition) {
                // すべて読み終えた場合は、次の読み込みを行う
                buffLength = this.is.read(buff);
                buffPosition = 0;
            }
            if (buffLength <= 0) {
                // バイトがなくなった場合は終了
                break;
            }
            while (buffPosition < buffLength) {
                byte b = buff[buffPosition++];
                // For the bytes "GET /\r\nHost" the first call returns "GET /" and leaves "Host"
                // in the buffer for the next call or for read().
                if (b == '\r') {
                    // CRは読み飛ばす
                } else if (b == '\n') {
                    // 行の終わり
                    return sb.toString();
                } else {
                    // バイトを文字列連結
                    sb.append((char) (b & 0xFF));
                }
            }
        }
        // Reached only at end of stream; it returns any partial last line, or an empty string,
        // which looks the same as a blank line.
        return sb.toString();
    }
}
