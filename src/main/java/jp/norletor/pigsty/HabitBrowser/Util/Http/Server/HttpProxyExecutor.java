/*
 * Serves one client connection of a local HTTP proxy. run() parses the request: CONNECT gets a raw
 * TCP tunnel pumped in both directions by two HttpProxyTunneling threads. Other methods are
 * re-issued through HttpURLConnection, and the response is relayed to the client with rewritten
 * headers. A 200 response judged to be a file download goes, with its open connection, to
 * DownloadManager instead of being streamed. Static fields shared by all instances remember the
 * last download URL and time, so an immediate repeat gets 204. The client socket is closed at the
 * end, except for tunnels, whose threads keep using it.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Http.Server;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;

public class HttpProxyExecutor implements Runnable {

    /**
     * Raw HTTP replies written straight to the client socket: the first confirms a CONNECT tunnel,
     * the second answers a suppressed repeat download.
     */
    private static final byte[] connectResponse = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes();
    private static final byte[] penddingResponse = "HTTP/1.1 204 No content\r\n\r\n".getBytes();

    /**
     * Upstream proxy for forwarded requests; null means requests go out directly with
     * Proxy.NO_PROXY.
     */
    public static Proxy proxy = null;
    /**
     * Hash codes of every URL handed to the download manager by any instance; this class only adds
     * to it.
     */
    public static final HashSet<Integer> downloadedList = new HashSet<>();
    /**
     * Last download URL and its time in milliseconds, shared across all executors and read and
     * written without locking.
     */
    private static String beforeDownloadUrl = "";
    private static long beforeDownloadTime = 0L;
    /**
     * Content types are stored and looked up by String.hashCode, so membership is decided by hash
     * equality.
     */
    private static final HashSet<Integer> DOWNLOAD_CONTENT_TYPE = new HashSet<>();
    private static final HashSet<Integer> BROWSER_CONTENT_TYPE = new HashSet<>();
    static {
        DOWNLOAD_CONTENT_TYPE.add("application/force-download".hashCode());
        DOWNLOAD_CONTENT_TYPE.add("application/download".hashCode());
        DOWNLOAD_CONTENT_TYPE.add("application/pdf".hashCode());
        DOWNLOAD_CONTENT_TYPE.add("application/zip".hashCode());
        DOWNLOAD_CONTENT_TYPE.add("application/vnd.android.package-archive".hashCode()); //apk
        BROWSER_CONTENT_TYPE.add("application/javascript".hashCode());
        BROWSER_CONTENT_TYPE.add("application/x-javascript".hashCode());
        BROWSER_CONTENT_TYPE.add("application/ecmascript".hashCode());
        BROWSER_CONTENT_TYPE.add("application/json".hashCode());
        BROWSER_CONTENT_TYPE.add("application/x-wais-source".hashCode());
        BROWSER_CONTENT_TYPE.add("application/xhtml+xml".hashCode());
    }

    private final Socket client;


    public HttpProxyExecutor(Socket client) {
        super();
        this.client = client;
    }


    /**
     * Handles CONNECT: req.path is the "host:port" target, with port 443 when there is no colon,
     * so "example.com:8443" connects to port 8443. The 200 reply is sent only after the upstream
     * socket connects; a connect failure propagates to run(), which closes the client.
     */
    private void connect(HttpProxyRequest req) throws Exception {
        String host = req.path;
        int port = 443;

        int index = host.indexOf(":");
        if (index > -1) {
            port = Integer.parseInt(host.substring(index + 1));
            host = host.substring(0, index);
        }

        final Socket server = new Socket();
        server.connect(new InetSocketAddress(host, port));

        this.client.getOutputStream().write(connectResponse);
        this.client.getOutputStream().flush();

        // Each thread copies one direction; the upstream socket is referenced only by these two
        // threads.
        new Thread(new HttpProxyTunneling(this.client.getInputStream(), server.getOutputStream())).start();
        new Thread(new HttpProxyTunneling(server.getInputStream(), this.client.getOutputStream())).start();
    }

    /**
     * Only video, audio and application types are considered, with parameters after ';' dropped.
     * Scripts, JSON, xhtml and any application type containing "xml" stay in the browser even with
     * an attachment disposition. Otherwise an attachment disposition or a listed download type
     * makes it a download. "application/zip; name=x" with no disposition is a download;
     * "video/mp4" counts only with an attachment disposition.
     */
    private static boolean isDownloadResponse(HttpURLConnection con) {
        String contentType = con.getHeaderField("Content-Type");
        final String contentDisposition = con.getHeaderField("Content-Disposition");
        boolean isDownload = false;

        if (contentType == null || (!contentType.startsWith("video") && !contentType.startsWith("audio") && !contentType.startsWith("application"))) {
            return isDownload;
        }

        int index = contentType.indexOf(";");
        if (index > -1) {
            contentType = contentType.substring(0, index);
        }

        isDownload = true;
        index = contentType.hashCode();
        if (BROWSER_CONTENT_TYPE.contains(index) || (contentType.startsWith("application") && contentType.contains("xml"))) {
            isDownload = false;
        } else if (contentDisposition != null && contentDisposition.contains("attachment")) {
            isDownload = true;
        } else {
            isDownload = DOWNLOAD_CONTENT_TYPE.contains(index);
        }

        return isDownload;
    }

    /**
     * Redirects are not followed, so a 3xx response reaches the client unchanged; the connect
     * timeout is 60 seconds and no read timeout is set.
     */
    private void send(HttpProxyRequest req) throws Exception {
        final HttpURLConnection con = (HttpURLConnection)new URL(req.path).openConnection((proxy == null) ? Proxy.NO_PROXY : proxy);
        con.setConnectTimeout(60000);
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod(req.method);
        if (req.body != null) {
            con.setDoOutput(true);
        }

        // Hop-by-hop and validation headers are not copied. Without Range, If-Modified-Since and
        // If-None-Match the upstream answers with a full response rather than 206 or 304, and
        // Connection is forced to Close.
        for (java.util.Map.Entry<String, List<String>> entry : req.headers.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();

            if (key == null) {
                continue;
            } else if (key.equalsIgnoreCase("Accept-Encoding")) {
                continue;
            } else if (key.equalsIgnoreCase("Connection")) {
                con.setRequestProperty(key, "Close");
                continue;
            } else if (key.equalsIgnoreCase("Keep-Alive")) {
                continue;
            } else if (key.equalsIgnoreCase("Range")) {
                continue;
            } else if (key.equalsIgnoreCase("if-Range")) {
                continue;
            } else if (key.equalsIgnoreCase("Proxy-Connection")) {
                continue;
            } else if (key.equalsIgnoreCase("If-Modified-Since")) {
                continue;
            } else if (key.equalsIgnoreCase("If-None-Match")) {
                continue;
            } else if (key.equalsIgnoreCase("x-wap-profile")) {
                continue;
            } else if (key.equalsIgnoreCase("X-Requested-With")) {
                continue;
            }

            for (String value : values) {
                con.addRequestProperty(key, value);
            }
        }

        // With a body, opening the output stream and copying the body into it on this thread
        // starts the request; without one, connect() does.
        if (req.body != null) {
            new HttpProxyTunneling(req.body, con.getOutputStream()).run();
        } else {
            con.connect();
        }

        // Rebuilds the response head for the client: the null key holds the status line, which is
        // put at the start, and Connection and Cache-Control are forced to Close and no-cache.
        final StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, List<String>> entry : con.getHeaderFields().entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            String value = con.getHeaderField(key);

            if (key == null) {
                sb.insert(0, value);
                sb.append("\r\n");
            } else if (key.equalsIgnoreCase("Connection")) {
                sb.append(key).append(": Close\r\n");
            } else if (key.equalsIgnoreCase("Cache-Control")) {
                sb.append(key).append(": no-cache\r\n");
            } else if (key.equalsIgnoreCase("Transfer-Encoding")) {
                continue;
            } else if (key.equalsIgnoreCase("Keep-Alive")) {
                continue;
            } else if (key.equalsIgnoreCase("Etag")) {
                continue;
            } else if (key.equalsIgnoreCase("Last-Modified")) {
                continue;
            } else if (values == null) {
                continue;
            } else {
                for (String v : values) {
                    sb.append(key).append(": ").append(v).append("\r\n");
                }
            }
        }
        sb.append("\r\n");

        if (con.getResponseCode() == 200 && isDownloadResponse(con)) {
            final String contentType = con.getHeaderField("Content-Type");
            final String contentDisposition = con.getHeaderField("Content-Disposition");
            final long now = System.currentTimeMillis();

            // A repeat of the previous download URL within 3000 ms gets 204 and a closed socket,
            // and the remembered URL and time are reset. A download at t=0 and the same URL at
            // t=2500 yield 204; at t=3500 it would download again.
            if (beforeDownloadUrl.equals(req.path) && now - beforeDownloadTime <= 3 * 1000L) {
                this.client.getOutputStream().write(penddingResponse);
                this.client.getOutputStream().flush();
                this.client.getOutputStream().close();
                this.client.close();
                con.disconnect();
                beforeDownloadUrl = "";
                beforeDownloadTime = 0L;
            } else {
                // The client receives only the rewritten head; DownloadManager then reads the body
                // from the same open connection, so con is not disconnected on this path.
                downloadedList.add(req.path.hashCode());

                beforeDownloadUrl = req.path;
                beforeDownloadTime = now;

                this.client.getOutputStream().write(sb.toString().getBytes());
                this.client.getOutputStream().flush();

                final DownloadInfo info = new DownloadInfo();
                info.setUrl(req.path);
                info.setCompleteOperation(App.getPreferenceInt("conf_general_download_complete_operation", 0));
                info.setCookie(req.getHeader("Cookie"));
                info.setReferer(req.getHeader("Referer"));
                info.setUserAgent(req.getHeader("User-Agent"));
                info.setMimeType(contentType);
                info.setContentDispotion(contentDisposition);
                info.setSaveDirectory(DownloadManager.getDownloadFolder().getAbsolutePath());
                info.setSaveFileName(IOUtil.getFileName(DownloadManager.getDownloadFolder(), req.path, contentDisposition, contentType));
                info.setPostData(null);
                // getHeader returns an empty string when Content-Type is absent, so this call
                // never sees null, and only an exact multipart/form-data value matches.
                info.setFormEncode(req.getHeader("Content-Type").equalsIgnoreCase("multipart/form-data"));
                info.setConnection(con);

                DownloadManager.downloadFromConnection(MainController.getInstance().getActivity(), info);
                this.client.getOutputStream().close();
                this.client.close();
            }
        } else {
            // Ordinary responses: the head is followed by the body, copied on this thread; when
            // getInputStream throws for an error status, the error stream is relayed instead.
            this.client.getOutputStream().write(sb.toString().getBytes());
            this.client.getOutputStream().flush();

            try {
                new HttpProxyTunneling(con.getInputStream(), this.client.getOutputStream()).run();
            } catch (Exception e) {
                final InputStream err = con.getErrorStream();
                if (err != null) {
                    new HttpProxyTunneling(err, this.client.getOutputStream()).run();
                }
            }
        }
    }

    @Override
    public void run() {
        // Only a successful CONNECT clears this, leaving the client socket open for its tunnel
        // threads.
        boolean isClose = true;

        try {
            final HttpProxyRequest req = new HttpProxyRequest();
            req.parse(this.client.getInputStream());
            // An empty request line or one without a space leaves method null, and the connection
            // is just closed.
            if (req.method == null) {
                return;
            }

            if (req.method.equalsIgnoreCase("CONNECT")) {
                connect(req);
                isClose = false;
            } else {
                send(req);
            }
        } catch (Exception e) {
            //Not use
        } finally {
            // Exceptions from parsing or forwarding are swallowed above; this still closes the
            // client unless a tunnel was started.
            if (isClose) {
                try {
                    this.client.close();
                } catch (Exception ex) {
                    //Not use
                }
            }
        }
    }
}
