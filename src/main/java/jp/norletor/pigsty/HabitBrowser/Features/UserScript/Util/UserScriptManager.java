/*
 * Parses userscript metadata headers and injects stored scripts into a WebView. parse turns a
 * script source into a ScriptInfo whose include and exclude patterns are lowercased and rewritten
 * with % wildcards. execUserScript asks TableUserScript for the scripts that match a page URL and
 * hands each source to executeJavaScript, which posts the wrapped code to the WebView's thread.
 * init stores in the shared static isEnableScript whether any enabled script exists, and the flag
 * keeps its false default until init is called.
 */
package jp.norletor.pigsty.HabitBrowser.Features.UserScript.Util;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.SpecialViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptUrlInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScript;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class UserScriptManager {

    /**
     * Each script is placed between this prefix and SCRIPT_TEMPLATE_SUF, so it runs inside a
     * self-invoking function and is deferred by 30 ms through setTimeout.
     */
    private static final String SCRIPT_TEMPLATE_PRE = "(function() { try { setTimeout((function () {";
    private static final String SCRIPT_TEMPLATE_SUF = " }), 30); } catch (habitexception) { console.log(habitexception) } })();";

    private static final String SCRIPT_TEMPLATE_SHEME = "javascript:";
    /**
     * Set only by init, and false until then.
     */
    public static boolean isEnableScript = false;

    public static class ScriptInfo {
        public UserScriptInfo info = new UserScriptInfo();
        public List<UserScriptUrlInfo> urlList = new ArrayList<>();
    }

    public static void execUserScript(WebView webView, String url) {
        // Blank URLs and URLs that SpecialViewManager reports as special views get no scripts.
        if (Is.isBlank(url)) return;
        if (SpecialViewManager.isSpecialViewUrl(url)) return;
        Cursor c = null;
        try {
            c = TableUserScript.selectTargetCursor(url);
            if (c != null) {
                // The do-while reads the current row before moving, so a non-null cursor must
                // already sit on its first row; the SRC column of each row is run in order.
                do {
                    String src = c.getString(c.getColumnIndex(TableUserScript.Column.SRC.column));
                    executeJavaScript(webView, src);
                } while (c.moveToNext());
            }
        } catch (Exception eApp) {
            // Any failure stops the remaining rows and is only logged; the finally block still
            // closes the cursor.
            Util.LogError(eApp);
        } finally {
            SQLiteProvider.closeCursor(c);
        }
    }

    public static void executeJavaScript(final WebView webView, final String src) {
        if (null == src || 0 == src.length())
            return;
        try {
            String script;
            // A source holding an encoded space or semicolon is treated as percent-encoded, so
            // alert(1)%3B becomes alert(1); any other source is used as is.
            if (src.contains("%20") || src.contains("%3B")) {
                script = Uri.decode(src);
            } else {
                script = src;
            }
            // post queues the call on the WebView's thread, so this method returns before the
            // script runs and can be called from another thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // evaluateJavascript exists from API 19; older versions load the same
                        // wrapped code as a javascript: URL.
                        if (Build.VERSION.SDK_INT >= 19) {
                            webView.evaluateJavascript(Util.concat(SCRIPT_TEMPLATE_PRE, script, SCRIPT_TEMPLATE_SUF), null);
                        } else {
                            webView.loadUrl(Util.concat(SCRIPT_TEMPLATE_SHEME, SCRIPT_TEMPLATE_PRE, script, SCRIPT_TEMPLATE_SUF));
                        }
                    } catch (Exception e) {
                        Util.LogError(e);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    public static void init() {
        isEnableScript = TableUserScript.existsEnableScript();
    }

    // NULLでエラーを返す
    public static ScriptInfo parse(String src) {

        // Any exception inside the try makes the result null; a null src, for example, throws at
        // the first replaceAll.
        ScriptInfo res;
        try {
            res = new ScriptInfo();

            // CRLF and lone CR become LF before splitting, and this normalized text, not the raw
            // input, is stored as the source.
            String workSrc = src.replaceAll("\r\n", "\n").replaceAll("\r", "\n");

            boolean isStartHeader = false;
            List<String> includeList = new ArrayList<>();
            List<String> excludeList = new ArrayList<>();

            String[] lines = workSrc.split("\n");
            for (String line : lines) {
                line = line.trim();
                // Only // comment lines are examined; keys are read only between ==UserScript==
                // and ==/UserScript==, and scanning stops at the closing marker.
                if (line.startsWith("//")) {
                    if (isStartHeader) {
                        if (line.contains("==/UserScript==")) {
                            break;
                        }
                        String[] param = parseHeaderLine(line);
                        // Keys arrive lowercased, so @Include and @include both match; unknown
                        // keys and @version, @namespace and @require are ignored.
                        if (param[0].equals("@name")) {
                            res.info.setName(param[1]);
                        } else if (param[0].equals("@version")) {
                            // do nothing.
                        } else if (param[0].equals("@include")) {
                            includeList.add(param[1]);
                        } else if (param[0].equals("@exclude")) {
                            excludeList.add(param[1]);
                        } else if (param[0].equals("@description")) {
                            res.info.setDescription(param[1]);
                        } else if (param[0].equals("@namespace")) {
                            // do nothing.
                        } else if (param[0].equals("@require")) {
                            // do nothing.
                        }
                    } else {
                        if (line.contains("==UserScript==")) {
                            isStartHeader = true;
                        }
                    }
                }
            }

            for (String preUrl : includeList) {
                if (!Is.isBlank(preUrl)) {
                    UserScriptUrlInfo usu = new UserScriptUrlInfo();
                    usu.setKind(1);
                    usu.setUrl(preUrl.toLowerCase().replaceAll(Pattern.quote("*"), "%"));
                    res.urlList.add(usu);
                }
            }

            for (String preUrl : excludeList) {
                if (!Is.isBlank(preUrl)) {
                    UserScriptUrlInfo usu = new UserScriptUrlInfo();
                    usu.setKind(0);
                    usu.setUrl(preUrl.toLowerCase().replaceAll(Pattern.quote("*"), "%"));
                    res.urlList.add(usu);
                }
            }

            res.info.setSrc(workSrc);

        } catch (Exception e) {
            res = null;
        }

        return res;
    }

    private static String[] parseHeaderLine(String line) {
        String[] res = new String[]{"", ""};

        // After this, tabs count as separators like spaces.
        line = line.replaceAll("\t", " ");
        line = line.trim();

        int start = 0;
        String[] tmp = line.split(Pattern.quote(" "));
        for (int i = 0, m = tmp.length; i < m; i++) {
            String str = tmp[i];
            if (str.startsWith("@")) {
                res[0] = str.toLowerCase();
                start = i + 1;
                break;
            }
        }

        if (start < tmp.length) {
            if (!res[0].isEmpty()) {
                // the key was lowercased, so look it up in the lowercased line
                int startPoint = line.toLowerCase().indexOf(res[0]);
                res[1] = line.substring(startPoint + res[0].length()).trim();
            }
        }

        return res;
    }

}
