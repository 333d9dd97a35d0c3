/*
 * Performs one HTTP GET on whatever thread runs it and reports the outcome through a listener. The
 * constructor normalises the URL once by rebuilding it with Uri.Builder. run() then opens an
 * HttpURLConnection, directly or through the given proxy, and applies timeouts and extra request
 * headers. It copies the status, dates, length, headers and body stream into an HttpResponse. The
 * listener gets onResponse or onError; if onResponse itself throws, onError follows. The body
 * stream and the connection are closed after the callback returns.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Http;

import android.net.Uri;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Util.Http.Model.HttpResponse;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

import org.apache.http.Header;

public class HttpGetRunnable implements Runnable {

    private String url = null;
    private Map<String, String> headers = null;
    private Proxy proxy = null;
    /**
     * Timeouts are in milliseconds; the constructors without timeout arguments leave both at 1000.
     */
    private int connectTimeout = 1000;
    private int downloadTimeout = 1000;
    /**
     * May be null, in which case results and errors are silently dropped.
     */
    private OnHttpGetRunnableListener listener = null;


    public HttpGetRunnable(String url, Map<String, String> headers, int connectTimeout, int downloadTimeout, OnHttpGetRunnableListener listener) {
        this.url = escapeUtf8(url);
        this.headers = headers;
        this.connectTimeout = connectTimeout;
        this.downloadTimeout = downloadTimeout;
        this.listener = listener;
    }
    public HttpGetRunnable(String url, Map<String, String> headers, Proxy proxy, int connectTimeout, int downloadTimeout, OnHttpGetRunnableListener listener) {
        this.url = escapeUtf8(url);
        this.headers = headers;
        this.proxy = proxy;
        this.connectTimeout = connectTimeout;
        this.downloadTimeout = downloadTimeout;
        this.listener = listener;
    }
    public HttpGetRunnable(String url, Map<String, String> headers, Proxy proxy, OnHttpGetRunnableListener listener) {
        this.url = escapeUtf8(url);
        this.headers = headers;
        this.proxy = proxy;
        this.listener = listener;
    }
    public HttpGetRunnable(String url, Map<String, String> headers, OnHttpGetRunnableListener listener) {
        this.url = escapeUtf8(url);
        this.headers = headers;
        this.listener = listener;
    }


    /**
     * Re-encodes the URL by decoding each part and rebuilding it with Uri.Builder, which
     * percent-encodes path, query and fragment (UTF-8 characters included), while the authority is
     * copied in its already-encoded form. Any exception leaves the input string unchanged, so a
     * value Uri cannot rebuild is used as given.
     */
    private String escapeUtf8(String value) {
        try {
            Uri uri = Uri.parse(value);
            Uri.Builder builder = Uri.EMPTY.buildUpon();

            //scheme, authority, path
            builder.scheme(uri.getScheme());
            builder.encodedAuthority(uri.getEncodedAuthority());
            builder.path(uri.getPath());

            //query
            List<String> queryNames = getQueryParameters(uri);
            // Values are appended grouped by name in first-seen order, so "a=1&b=2&a=3" comes out
            // as a=1&a=3&b=2.
            for (String name : queryNames) {
                List<String> values = uri.getQueryParameters(name);
                if (values == null) {
                    continue;
                }

                for (String queryValue : values) {
                    builder.appendQueryParameter(name, queryValue);
                }
            }

            //fragment
            builder.fragment(uri.getFragment());

            value = builder.toString();
        } catch (Exception e) {}
        return value;
    }

    /**
     * Collects the distinct query parameter names in order of first appearance. Below API 11 the
     * raw query is split on '&', and each piece's name is the text before its first '=', or the
     * whole piece when it has none; "x=1&y&x=2" gives [x, y].
     */
    private List<String> getQueryParameters(Uri uri) {
        List<String> names = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 11) {
            names.addAll(uri.getQueryParameterNames());
        } else {
            String query = uri.getQuery();
            if (!Is.isBlank(query)) {
                String[] values = query.split(Pattern.quote("&"));
                for (String value : values) {
                    int index = value.indexOf('=');
                    String key;
                    if (index == -1) {
                        key = value;
                    } else {
                        key = value.substring(0, index);
                    }
                    if (!names.contains(key)) {
                        names.add(key);
                    }
                }
            }
        }
        return names;
    }

    /**
     * lastModified and expires are header dates in milliseconds, 0 when absent, and contentLength
     * is -1 when the length is unknown.
     */
    private HttpResponse parseResponse(HttpURLConnection con) throws Exception {
        HttpResponse res = new HttpResponse();
        res.responseCode = con.getResponseCode();
        res.lastModified = con.getLastModified();
        res.expires = con.getExpiration();
        res.contentLength = con.getContentLength();
        // getInputStream throws for error statuses such as 404, so the error stream is used
        // instead; if that also fails, content stays null.
        try {
            res.content = con.getInputStream();
        } catch (Exception ex) {
            try {
                res.content = con.getErrorStream();
            } catch (Exception e) {
                //Not use
            }
        }
        // HttpURLConnection lists the status line under a null key, and it is stored like any
        // other header.
        for (java.util.Map.Entry<String, List<String>> entry : con.getHeaderFields().entrySet()) {
            for (String str : entry.getValue()) {
                res.addResponseHeader(entry.getKey(), str);
            }
        }

        return res;
    }
    private HttpResponse parseResponse(org.apache.http.HttpResponse res) throws Exception {
        HttpResponse response = new HttpResponse();
        response.responseCode = res.getStatusLine().getStatusCode();
        response.contentLength = res.getEntity().getContentLength();
        response.content = res.getEntity().getContent();
        for (Header header : res.getAllHeaders()) {
            response.addResponseHeader(header.getName(), header.getValue());
        }
        return response;
    }

    @Override
    public void run() {
        // A null or empty URL is reported as an error without opening a connection.
        if (this.url == null || this.url.length() == 0) {
            if (this.listener != null) {
                this.listener.onError(new Exception("url is empty."));
            }
            return;
        }

        HttpURLConnection con = null;
        HttpResponse response = null;
        try {
            URL url = new URL(this.url);
            if (this.proxy == null) {
                con = (HttpURLConnection) url.openConnection();
            } else {
                con = (HttpURLConnection) url.openConnection(this.proxy);
            }
            con.setUseCaches(true);
            con.setConnectTimeout(this.connectTimeout);
            con.setReadTimeout(this.downloadTimeout);
            // A null header map means no extra request headers are sent.
            if (this.headers != null) {
                for (Map.Entry<String, String> entry : this.headers.entrySet()) {
                    con.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            con.connect();

            // The listener must read response.content inside onResponse, because the finally block
            // closes that stream as soon as the callback returns.
            response = parseResponse(con);
            if (this.listener != null) {
                this.listener.onResponse(response);
            }
        } catch (Exception ex) {
            if (this.listener != null) {
                this.listener.onError(ex);
            }
        } finally {
            if (response != null) {
                IOUtil.close(response.content);
            }
            // disconnect failures are only logged, so they cannot replace the result already
            // delivered to the listener.
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception ex) {
                    Util.LogError(ex);
                }
            }
        }
    }


    /**
     * Both callbacks run on the thread executing run(), not on any particular UI thread.
     */
    public interface OnHttpGetRunnableListener {
        void onResponse(HttpResponse res) throws Exception;
        void onError(Exception ex);
    }
}
