/*
 * Holds the result of an HTTP request: public status and metadata fields, the unread body stream,
 * and a multi-valued header map whose keys are stored lowercase so lookups ignore case.
 * getContentText reads the body stream to its end once and closes it. Later calls return the
 * cached text.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Http.Model;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;

public class HttpResponse {

    public int responseCode = 0;
    public long lastModified = 0L;
    public long expires = 0L;
    public long contentLength = 0L;
    public InputStream content = null;
    private String contentText = null;
    /**
     * Maps a header name to its values in arrival order; a null name, such as the status line, is
     * kept under the null key.
     */
    private final HashMap<String, List<String>> responseHeader = new HashMap<>();


    /**
     * Lowercases the name and appends the value, creating the list on first use; writers lock on
     * the map itself.
     */
    public void addResponseHeader(String key, String value) {
        synchronized (this.responseHeader) {
            if (key != null) {
                key = key.toLowerCase();
            }

            List<String> strList = this.responseHeader.get(key);
            if (strList == null) {
                strList = new ArrayList<>();
                this.responseHeader.put(key, strList);
            }
            strList.add(value);
        }
    }

    public synchronized void clearResponseHeader() {
        synchronized (this.responseHeader) {
            this.responseHeader.clear();
        }
    }

    /**
     * The first successful call decodes the whole stream with the given charset and caches the
     * text, so later calls return it whatever charset they pass. On a read error it returns null
     * and caches nothing; the stream is closed either way.
     */
    public String getContentText(String charset) {
        if (this.contentText != null) {
            return this.contentText;
        }

        final StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(this.content, charset));
            char[] buffer = new char[1024];
            int len;
            while ((len = br.read(buffer, 0, buffer.length)) > -1) {
                sb.append(buffer, 0, len);
            }
        } catch (Exception ex) {
            return null;
        } finally {
            IOUtil.close(br);
        }

        this.contentText = sb.toString();
        return this.contentText;
    }

    /**
     * Returns only the first value stored for the name, or null when there is none.
     */
    public String getResponseHeader(String key) {
        if (key != null) {
            key = key.toLowerCase();
        }

        List<String> strList = this.responseHeader.get(key);
        if (strList == null || strList.size() == 0) {
            return null;
        } else {
            return strList.get(0);
        }
    }

    public List<String> getResponseHeaderList(String key) {
        if (key != null) {
            key = key.toLowerCase();
        }

        return this.responseHeader.get(key);
    }

    /**
     * Removes by the key exactly as given; stored keys are lowercase, so callers pass the name in
     * lowercase.
     */
    public void removeResponseHeader(String key) {
        synchronized (this.responseHeader) {
            this.responseHeader.remove(key);
        }
    }
}
