/*
 * Runs a listener on a localhost port and hands each accepted connection to an HttpProxyExecutor
 * on a fixed thread pool, while the static startServer and stopServer keep one shared instance.
 * start() opens the server socket and runs the accept loop on its own thread. stop() sets the
 * volatile exit flag and then sends a request through the listener, used as an HTTP proxy. That
 * request makes the blocked accept() return, so the loop sees the flag and ends, after which the
 * loop's thread closes the socket and shuts down the pool.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Http.Server;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class HttpProxyServer {
    // プロキシーサーバーのポート番号
    public static int port = 41725;

    // シングルトン実装用
    private static HttpProxyServer server = null;

    // 接続処理用のスレッドプール
    private ExecutorService pool = null;
    // 次のアクセスの際に終了するためのフラグ
    private volatile boolean exit = false;
    // ポート番号
    private int executePort = HttpProxyServer.port;
    // サーバーソケット、終了させるために保持
    private  ServerSocket serverSocket = null;

    /**
     * Does nothing while an instance exists, so a second call leaves the running server as it is.
     */
    public static void startServer() {
        if (HttpProxyServer.server == null) {
            HttpProxyServer.server = new HttpProxyServer();
            HttpProxyServer.server.start();
        }
    }

    /**
     * Clears the reference at once, although the real shutdown in stop() runs later on a separate
     * thread.
     */
    public static void stopServer() {
        if (HttpProxyServer.server != null) {
            HttpProxyServer.server.stop();
            HttpProxyServer.server = null;
        }
    }

    public void start() {
        this.exit = false;
        // A pool is reused unless a previous accept loop has already shut it down; in that case a
        // fresh one is built so start() can run again.
        if (this.pool == null || this.pool.isShutdown()) {
            // プロセッサ数 * 10のスレッドプールを作成
            int cpu = Runtime.getRuntime().availableProcessors();
            // The pool size is processors times ten, so 4 processors give 40 threads, and a count
            // of 0 or less is treated as 1.
            if (cpu <= 0) {
                cpu = 1;
            }
            this.pool = Executors.newFixedThreadPool(cpu * 10);
        }

        // 実行時のポートだけ別の変数に持っておく
        this.executePort = port;
        // thread開始
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Binding to the localhost address means only connections from the same device
                    // are accepted; a backlog of 0 lets the platform choose its default queue
                    // length.
                    HttpProxyServer.this.serverSocket = new ServerSocket(HttpProxyServer.this.executePort, 0, InetAddress.getByName("localhost"));
                    while (true) {
                        try {
                            // accept() blocks until a client connects, so the exit flag is only
                            // looked at when a connection arrives, which is why stop() must send
                            // one.
                            Socket client = HttpProxyServer.this.serverSocket.accept();
                            // 終了要求が来ている場合は抜ける
                            if (HttpProxyServer.this.exit) {
                                try {
                                    client.close();
                                } catch (Exception ex) {
                                    Util.LogError(ex);
                                }
                                break;
                            }
                            // スレッドプールに子スレッド生成するように依頼
                            HttpProxyServer.this.pool.execute(new HttpProxyExecutor(client));
                        } catch (Exception e) {
                            Util.LogError(e);
                            // When stop() closes the socket, accept() throws and this check ends
                            // the loop; any other failure is logged and the loop keeps accepting.
                            if (HttpProxyServer.this.serverSocket.isClosed()) {
                                break;
                            }
                        }
                    }
                    // This close covers the path where the exit flag broke the loop and the socket
                    // is still open.
                    HttpProxyServer.this.serverSocket.close();
                } catch (Exception ex) {
                    Util.LogError(ex);
                }
                // shutdown() stops new tasks but lets executors already queued run to completion,
                // and it also runs when binding the socket failed.
                HttpProxyServer.this.pool.shutdown();
            }
        })).start();
    }

    public void stop() {
        // The flag is volatile so the accept thread sees the new value without further locking.
        this.exit = true;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request goes to the server's own port as an HTTP proxy, so the host in
                    // the URL is never contacted; its only job is to wake accept().
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", HttpProxyServer.this.executePort));
                    HttpURLConnection con = (HttpURLConnection) new URL("http://exit.com/exit").openConnection(proxy);
                    con.setRequestMethod("GET");
                    con.connect();
                    con.disconnect();
                } catch (Exception ex) {
                    Util.LogError(ex);
                }
                try {
                    // This close is a fallback that ends the loop through the exception path when
                    // the wake-up request fails; any error here is only logged.
                    HttpProxyServer.this.serverSocket.close();
                } catch (Exception ex) {
                    Util.LogError(ex);
                }
            }
        })).start();
    }
}
