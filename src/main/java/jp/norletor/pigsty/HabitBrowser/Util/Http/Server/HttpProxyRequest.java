/*
 * Parses an HTTP request head from a client stream into method, target and a case-sensitive
 * multi-valued header map. When Content-Length is present, body exposes exactly that many
 * following bytes as a bounded stream over the same line reader.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Http.Server;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HttpProxyRequest {

    public String method = null;
    public String path = null;
    public final HashMap<String, List<String>> headers = new HashMap<>();
    public InputStream body = null;


    private static String readLine(InputStream in) throws IOException {
        StringBuilder string = new StringBuilder();
        while (true) {
            int read = in.read();
            if (read < 0 || read > 255) {
                return null;
            }
            char c = (char)read;
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                return string.toString();
            }
            string.append(c);
        }
    }


    /**
     * Exact-case lookup of the first value; returns an empty string, never null, when the header
     * is absent or has no value.
     */
    public String getHeader(String key) {
        if (!this.headers.containsKey(key)) {
            return "";
        }

        List<String> values = this.headers.get(key);
        if (values == null || values.isEmpty() || values.get(0) == null) {
            return "";
        }

        return values.get(0);
    }

    public void parse(InputStream in) throws Exception {
        HttpRequestLineInputStream lineIn = new HttpRequestLineInputStream(in);
        String line = lineIn.readLine();
        if (line == null || line.isEmpty()) {
            return;
        }

        int index = line.indexOf(" ");
        if (index > -1) {
            this.method = line.substring(0, index);
        }
        int lastindex = line.lastIndexOf(" ");
        if (index != lastindex) {
            this.path = line.substring(index + 1, lastindex);
        }

        boolean isExistContentLength = false;
        long contentLength = 0L;
        while (true) {
            String headerFieldLine = lineIn.readLine();
            if (headerFieldLine == null || headerFieldLine.isEmpty()) {
                break;
            }

            // Headers must use ": " exactly; the first line without it ends header parsing, and
            // repeated names collect their values in order. A non-numeric Content-Length throws
            // NumberFormatException out of parse.
            index = headerFieldLine.indexOf(": ");
            if (index < 0) {
                break;
            }

            String key = headerFieldLine.substring(0, index);
            String value = headerFieldLine.substring(index + 2);

            if (this.headers.get(key) == null) {
                this.headers.put(key, new ArrayList<String>());
            }
            this.headers.get(key).add(value);

            if (key.equalsIgnoreCase("Content-Length")) {
                isExistContentLength = true;
                contentLength = Long.parseLong(value);
            }
        }

        // Without Content-Length, body stays null and no request body is exposed.
        if (isExistContentLength) {
            this.body = new HttpRequestInputStream(lineIn, contentLength);
        }
    }


    /**
     * Limits reads to length bytes of the wrapped stream, counting down by one per byte read.
     */
    public static class HttpRequestInputStream extends InputStream {

        private final InputStream in;
        private long length;


        public HttpRequestInputStream(InputStream in, long length) {
            this.in = in;
            this.length = length;
        }


        /**
         * Reports the remaining declared bytes cast to int, not what the wrapped stream has
         * buffered.
         */
        @Override
        public int available() {
            return (int) this.length;
        }

        /**
         * Drains the unread rest of the body rather than closing the wrapped stream, which stays
         * open for the socket's owner.
         */
        @Override
        public void close() throws IOException {
            while (available() > 0) {
                if (read() < 0) {
                    break;
                }
            }
        }

        @Override
        public int read() throws IOException {
            // Once the count reaches zero it returns -1, even if more bytes follow in the
            // underlying stream.
            if (this.length <= 0) {
                return -1;
            } else {
                this.length--;
                return this.in.read();
            }
        }
    }
}
