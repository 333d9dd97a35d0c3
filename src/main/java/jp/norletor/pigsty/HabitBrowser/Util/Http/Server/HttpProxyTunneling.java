package jp.norletor.pigsty.HabitBrowser.Util.Http.Server;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one stream into another until the input ends, then closes both. HttpProxyExecutor runs it
 * on a thread for each direction of a CONNECT tunnel (closing a socket stream closes the socket,
 * which also ends the other direction), and inline to send a request body (whose close only skips
 * the unread rest of the body) and to pass a response body to the client.
 */
public class HttpProxyTunneling implements Runnable {

    // 読み込み元
    private final InputStream in;
    // 書き込み先
    private final OutputStream out;


    public HttpProxyTunneling(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }


    @Override
    public void run() {
        try {
            byte[] buff = new byte[8192];
            int len;
            while ((len = this.in.read(buff, 0, buff.length)) != -1) {
                this.out.write(buff, 0, len);
                // Flushed per block so a tunnel passes data on as soon as it arrives.
                this.out.flush();
            }
        } catch (Exception e) {
            // A closed peer ends the copy; the streams are closed below either way.
        } finally {
            try {
                this.out.close();
            } catch (Exception e) {
                //Not use
            }
            try {
                this.in.close();
            } catch (Exception e) {
                //Not use
            }
        }
    }
}
