/*
 * Serves zero bytes until a given number of milliseconds has passed, then reports end of stream.
 * Each read() sleeps 10 ms, so ms=500 gives about 50 zeros before -1.
 */
package jp.norletor.pigsty.HabitBrowser.Util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * 指定時間が経過するまで0を返し続けるインプットストリーム.
 */
public class WaitInputStream extends InputStream {
    private long ms = 500;
    private long start = 0L;

    public WaitInputStream(long ms) {
        this.ms = ms;
    }

    @Override
    public int read() throws IOException {
        // The clock starts at the first read, not when the object is built.
        if (this.start == 0L) {
            this.start = System.currentTimeMillis();
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException ex) {
            // 割り込み状態を戻して読み込みを中断
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
        if (System.currentTimeMillis() - this.start > this.ms) {
            return -1;
        }
        return 0;
    }
}
