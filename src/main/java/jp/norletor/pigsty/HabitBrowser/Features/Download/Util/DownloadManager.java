/*
 * Prepares a download on a background thread, then hands it to the UI-side Handler to show a save
 * dialog or queue the download at once. download fills in missing defaults on the DownloadInfo:
 * the save folder, the WebView cookie, and the URL as referer. For a data: URL it parses the media
 * type. Otherwise it opens a GET or POST connection through ProxyManager, derives the MIME type
 * and a file name from the response headers, and keeps the open connection on the DownloadInfo.
 * downloadFromConnection instead picks an action from settings, with audio and video types (via
 * isMovie) following their own setting. startDownload inserts the record into the download table
 * before starting DownloadService.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Download.Util;

import android.content.Context;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.DownloadDialog;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Table.TableDownload;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.Features.Proxy.Util.ProxyManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.UI.ToastManager;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * ダウンロード関係ユーティリティクラス
 */
public class DownloadManager
{
    /**
     * Types counted as audio/video besides the audio/ and video/ prefixes; isMovie lowercases its
     * input before the lookup, so entries here must be lowercase.
     */
    private static final HashSet<String> MOVIE_MIMETYPE = new HashSet<>();

    static
    {
        MOVIE_MIMETYPE.add("application/vnd.apple.mpegurl");
        MOVIE_MIMETYPE.add("application/x-mpegurl");
    }

    /**
     * Callbacks for download: onErrorMimeType runs on the worker thread, onStartDownload on the
     * Handler's thread just before the dialog or download starts.
     */
    public interface OnDownloadListener
    {
        /**
         * Called only when the expected and server types are both non-blank and differ ignoring
         * case; returning false disconnects and ends the download with no further callback, while
         * an exception thrown here is swallowed and the download continues.
         */
        boolean onErrorMimeType(String linkMimeType, String urlMimeType);

        void onStartDownload();
    }

    /**
     * Mutates info in place; isSaveAs shows DownloadDialog instead of starting at once, and
     * isGetName lets the response headers choose the save file name (for non-data URLs only).
     */
    public static void download(final Context maincontext, final DownloadInfo info, final boolean isSaveAs, final boolean isGetName,
                                final DownloadManager.OnDownloadListener callback)
    {
        // A blank directory falls back to getDownloadFolder, which may create that folder as a
        // side effect.
        if (Is.isBlank(info.getSaveDirectory()))
        {
            info.setSaveDirectory(getDownloadFolder().getAbsolutePath());
        }
        // The cookie is read from the WebView CookieManager only when the caller gave none; a
        // lookup failure is logged and the request goes ahead without a cookie.
        if (Is.isBlank(info.getCookie()))
        {
            try
            {
                String cookie = CookieManager.getInstance().getCookie(info.getUrl());
                if (!Is.isBlank(cookie))
                {
                    info.setCookie(cookie);
                }
            }
            catch (Exception ex)
            {
                Util.LogError(ex);
            }
        }
        // リファラーがなければurlをリファラーとする
        if (Is.isBlank(info.getReferer()))
        {
            info.setReferer(info.getUrl());
        }

        // Network I/O runs on a new thread; every UI step is posted back through App.getHandler().
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A data: URL needs no request, e.g. "data:image/png;base64,AAA" gives
                    // datas[0] "data:image/png;base64", then "data:image/png", then "image/png"
                    // after dropping the five-character "data:" prefix; a URL without a comma
                    // returns here, and nothing is posted or called back.
                    if (info.getUrl().startsWith("data:"))
                    {
                        String[] datas = info.getUrl().split(Pattern.quote(","));
                        if (datas.length < 2)
                        {
                            return;
                        }
                        String mimeType = datas[0].split(Pattern.quote(";"))[0].substring(5);
                        info.setMimeType(mimeType);        // マイムタイプを保持

                        // The file name comes from the media type alone, with an empty
                        // Content-Disposition.
                        String filename = IOUtil.getFileName(new File(info.getSaveDirectory()), info.getUrl(), "", mimeType);
                        info.setSaveFileName(filename);
                    }
                    else
                    {
                        URL url = new URL(info.getUrl());
                        HttpURLConnection connection = (HttpURLConnection) ProxyManager.openConnection(url);
                        // Connect timeout 10 seconds, read timeout 30 seconds; a timeout lands in
                        // the outer catch, which still proceeds to the dialog or download.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(30000);
                        connection.setInstanceFollowRedirects(true);
                        connection.setRequestProperty("Cookie", info.getCookie());
                        // The fixed default User-Agent is sent only when info carries none.
                        connection.setRequestProperty("User-Agent", Is.isBlank(info.getUserAgent()) ? "Mozilla/5.0 (Linux; U; Android 4.0.1; ja-jp; Galaxy Nexus Build/ITL41D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30" : info.getUserAgent());
                        connection.setRequestProperty("Referer", info.getReferer());
                        connection.setRequestProperty("Connection", "close");
                        // twitterのホストにはHostヘッダを明示
                        if (url.getHost().contains("twitter"))
                        {
                            // Hosts whose name contains that string get an explicit Host header.
                            connection.setRequestProperty("Host", url.getHost());
                        }
                        // ポストデータがある→ＰＯＳＴで送信
                        if (info.getPostData() != null)
                        {
                            // Method and doOutput must be set before getOutputStream, which opens
                            // the connection.
                            connection.setRequestMethod("POST");
                            connection.setDoOutput(true);

                            if (info.isFormEncode())
                            {
                                connection.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + info.getId());
                            }
                        }
                        else
                        {
                            connection.setRequestMethod("GET");
                        }

                        if (info.getPostData() != null)
                        {
                            // Opening the output stream connects implicitly, so connect() is only
                            // called on the GET branch; on a write failure the stream and
                            // connection are closed and the exception is rethrown to the outer
                            // catch.
                            OutputStream os = connection.getOutputStream();
                            try
                            {
                                os.write(info.getPostData());
                                os.flush();
                                os.close();
                            }
                            catch (IOException e)
                            {
                                IOUtil.close(os);
                                connection.disconnect();
                                throw e;
                            }
                        }
                        else
                        {
                            connection.connect();
                        }
                        // The connection is stored on info and, on the normal path, left open
                        // here.
                        info.setConnection(connection);

                        // Drops parameters, e.g. "text/html; charset=UTF-8" becomes "text/html"; a
                        // missing Content-Type becomes "", so mimeType is never null below.
                        String mimeType = connection.getContentType();

                        if (!Is.isBlank(mimeType))
                        {
                            int pos = mimeType.indexOf(';');
                            if (pos != -1)
                            {
                                mimeType = mimeType.substring(0, pos);
                            }
                        }
                        else
                        {
                            mimeType = "";
                        }

                        // マイムタイプが異なる場合、続行するかコールバックで確認
                        try
                        {
                            // Example: the link expected "video/mp4" but the server answers
                            // "text/html", so the listener decides whether to continue.
                            if (callback != null && !Is.isBlank(mimeType) && !Is.isBlank(info.getMimeType()) && !info.getMimeType().equalsIgnoreCase(mimeType))
                            {
                                if (!callback.onErrorMimeType(info.getMimeType(), mimeType))
                                {
                                    connection.disconnect();
                                    return;
                                }
                            }
                        } catch(Exception e)
                        {
                            // エラーは無視
                        }

                        // ヘッダからContent-Disposition取得
                        String contentDisposition = connection.getHeaderField("Content-Disposition");
                        // 日本語を正しく解釈できているか確認
                        String tempContentDisposition = Is.isBlank(contentDisposition) ? "" : contentDisposition;
                        // Reinterprets the header's characters as ISO-8859-1 bytes decoded as
                        // UTF-8, recovering names sent as raw UTF-8; the result is used only if it
                        // contains the already-known save file name, so a wrong reinterpretation
                        // is discarded.
                        tempContentDisposition = new String(tempContentDisposition.getBytes("ISO-8859-1"), "UTF-8");
                        // UTF-8で再解釈したヘッダに保存ファイル名が含まれる場合はそちらを使う
                        if (!Is.isBlank(info.getSaveFileName()) && !Is.isBlank(contentDisposition) && tempContentDisposition.contains(info.getSaveFileName()))
                        {
                            contentDisposition = tempContentDisposition;
                        }

                        if (Is.isBlank(contentDisposition))
                        {
                            contentDisposition = "";
                        }
                        else
                        {
                            // Only "attachment;" values with a filename* parameter match,
                            // case-insensitively; for an unquoted value such as
                            // UTF-8''na%C3%AFve.txt, group 3 is the whole value, split at '' into
                            // charset UTF-8 and the encoded name, decoded to naïve.txt and
                            // rewritten as a plain filename="naïve.txt".
                            Pattern pattern = Pattern.compile("attachment;.*\\s*filename\\s*\\*=\\s*([^\"]*)(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);
                            try
                            {
                                Matcher m = pattern.matcher(contentDisposition);
                                if (m.find())
                                {
                                    String c = m.group(3);
                                    if (c.contains("''"))
                                    {
                                        String enc = c.split("''")[0];
                                        // An unknown charset name, or a value ending in ''
                                        // (leaving no second part), throws past the local catch,
                                        // which handles only IllegalStateException, into the outer
                                        // catch.
                                        String fname = URLDecoder.decode(c.split("''")[1], enc);
                                        contentDisposition = "attachment; filename=\"" + fname + "\"";
                                    }
                                }
                            }
                            catch (IllegalStateException e)
                            {
                                // マッチ結果取得のエラーは無視
                            }
                        }

                        if (isGetName && mimeType != null)
                        {
                            // Mimeが不明の場合は、拡張子からMIMEType取得を試す
                            if (mimeType.equalsIgnoreCase("text/plain") || mimeType.equalsIgnoreCase("application/octet-stream"))
                            {
                                // Generic types are replaced by the type for the URL's extension,
                                // e.g. a path ending ".mp4" maps to "video/mp4" through
                                // MimeTypeMap; an unknown extension keeps the original type.
                                String extention = IOUtil.getFileExtensionFromUrl(info.getUrl());
                                String newMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extention);
                                if (newMimeType != null)
                                {
                                    mimeType = newMimeType;
                                }
                            }

                            // The disposition passed here is "" when the header was absent, or the
                            // rewritten filename="..." form when filename* was decoded.
                            String filename = IOUtil.getFileName(new File(info.getSaveDirectory()), info.getUrl(), contentDisposition, mimeType);
                            info.setSaveFileName(filename);
                        }
                        // マイムタイプを保持
                        if (!Is.isBlank(mimeType))
                        {
                            // The server type replaces the caller's type only when non-blank, so a
                            // missing Content-Type keeps what the link supplied.
                            info.setMimeType(mimeType);
                        }
                    }

                    // The dialog and startDownload run on the Handler's thread rather than the
                    // worker thread.
                    App.getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (callback != null)
                            {
                                callback.onStartDownload();
                            }
                            // 保存先確認のダイアログ表示フラグがあるか
                            if (isSaveAs)
                            {
                                // ダイアログ表示
                                new DownloadDialog(maincontext, info).show();
                            }
                            else
                            {
                                startDownload(maincontext, info);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    // エラーでもダウンロード
                    App.getHandler().post(new Runnable()
                    {
                        // The failure path repeats the success step, so a timeout, bad URL or
                        // decode error still leads to the dialog or download using whatever info
                        // already holds.
                        @Override
                        public void run()
                        {
                            if (callback != null)
                            {
                                callback.onStartDownload();
                            }
                            // 保存先確認のダイアログ表示フラグがあるか
                            if (isSaveAs)
                            {
                                // ダイアログ表示
                                new DownloadDialog(maincontext, info).show();
                            }
                            else
                            {
                                startDownload(maincontext, info);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posts to the Handler so it may be called from any thread; audio/video actions are "0"
     * dialog, "1" implicit intent, "2" download, "3" share the URL as text, other types are "0"
     * dialog, "1" download, "2" share, and any other code does nothing.
     */
    public static void downloadFromConnection(final Context maincontext, final DownloadInfo info)
    {
        App.getHandler().post(new Runnable()
        {
            public void run()
            {
                try
                {
                    // 動画、音楽の場合は専用の設定に従う
                    if (isMovie(info.getMimeType()))
                    {
                        String action = MainController.getInstance().getConfigrationStatus().movieMusicAction;

                        if ("0".equals(action))
                        {
                            new DownloadDialog(maincontext, info).show();
                        }
                        else if (("1".equals(action)))
                        {
                            HabitWebView.callImplicitIntent(info.getUrl(), info.getMimeType());
                        }
                        else if (("2".equals(action)))
                        {
                            startDownload(maincontext, info);
                        }
                        else if (("3".equals(action)))
                        {
                            IntentManager.startShare(null, info.getUrl(), null, "text/plain");
                        }
                    }
                    else
                    {
                        // Defaults to "0", the save dialog, when the preference is unset.
                        String action = App.getPreferenceString("conf_general_download_operation", "0");
                        if ("0".equals(action))
                        {
                            new DownloadDialog(maincontext, info).show();
                        }
                        else if (("1".equals(action)))
                        {
                            startDownload(maincontext, info);
                        }
                        else if (("2".equals(action)))
                        {
                            IntentManager.startShare(null, info.getUrl(), null, "text/plain");
                        }
                    }
                } catch(Exception ex)
                {
                    // Any failure while choosing or starting the action is only logged.
                    Util.LogError(ex);
                }
            }
        });
    }

    /**
     * Uses the configured capture path (default: public Downloads), creating it if missing; if it
     * still does not exist, falls back to public Downloads, which may itself remain missing if
     * mkdirs fails.
     */
    public static File getCaptureFolder()
    {
        File dir = new File(App.getPreferenceString("conf_general_capture", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        if (!dir.exists())
        {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists())
            {
                dir.mkdirs();
            }
        }
        return dir;
    }

    /**
     * Same fallback as getCaptureFolder but keyed on the download-directory preference; download
     * uses it when info has no save directory.
     */
    public static File getDownloadFolder()
    {
        File dir = new File(App.getPreferenceString("conf_general_downloaddir", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        if (!dir.exists())
        {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists())
            {
                dir.mkdirs();
            }
        }
        return dir;
    }

    /**
     * Mimetypeから動画、音楽か判定します。
     *
     * @param mimetype MimeType
     * @return 判定結果
     */
    public static boolean isMovie(String mimetype)
    {
        // Null gives false; lowercasing makes "Video/MP4" and "application/x-mpegURL" both match.
        boolean ret = false;
        if (mimetype != null)
        {
            mimetype = mimetype.toLowerCase();
            if (mimetype.startsWith("audio/")  ||
                mimetype.startsWith("video/")  ||
                MOVIE_MIMETYPE.contains(mimetype))
            {
                ret = true;
            }
        }
        return ret;
    }


    public static void startDownload(Context mainContext, final DownloadInfo info)
    {
        // The table insert supplies the id, which is set on info before DownloadService receives
        // it.
        long id = TableDownload.insert(info);
        info.setId(id);
        ToastManager.show(mainContext, App.getStrings(R.string.toast_download_start));
        DownloadService.startDownload(mainContext, info);
    }

}
