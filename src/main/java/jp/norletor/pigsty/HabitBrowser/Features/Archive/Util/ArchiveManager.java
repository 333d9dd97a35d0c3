package jp.norletor.pigsty.HabitBrowser.Features.Archive.Util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import java.io.File;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Model.ArchiveInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Table.TableArchive;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Util.Mht.MHTUtil;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.ThumbnailManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class ArchiveManager {
    public static void init() {
    }

    public static void loadPage(HabitWebView webView, long id, String url) {
        webView.setPageUrl(url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // >= API Level 19
            // 保存済みアーカイブをHTMLに変換して表示
            File dir = IOUtil.getDirectory("archive");
            File file = new File(dir, id + ".html");
            // An existing "<id>.html" is reused without converting again. A failed conversion is
            // only logged, and the file URI is loaded anyway.
            if (!file.exists()) {
                File archive = new File(dir, id + ".xml");
                if (archive.exists()) {
                    try {
                        // The last argument joins the id with the current time in milliseconds, so
                        // id 12 gives "12_" followed by that millisecond value.
                        MHTUtil.exportHtml(archive.getAbsolutePath(), dir.getAbsolutePath(), "" + id, id + "_" + System.currentTimeMillis());
                    } catch (Exception e) {
                        Util.LogError(e);
                    }
                }
            }
            Uri uri = Uri.fromFile(file);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.loadUrl(uri.toString());

        } else {
            // < API Level 19
            webView.loadUrl("archive://" + id + ".xml");

        }
    }

    public static boolean saveWebPage(HabitWebView webView) {
        // A one-element array lets the anonymous listener change the result. The returned value
        // includes that change only if the listener has run by the time beginTransaction returns.
        boolean[] res = new boolean[1];
        res[0] = true;
        SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableArchive.getUri(), new SQLiteProvider.OnTransactionListener() {
            @Override
            public void onExecuteDatabase(SQLiteProvider.TransactionDatabase database) {
                // create info
                ArchiveInfo info = new ArchiveInfo();
                info.setUrl(webView.getPageUrl());
                info.setTitle(webView.getPageTitle());
                info.setInsertDate(System.currentTimeMillis());
                info.setMark(false);

                // register database
                long id = database.insert(TableArchive.createContentValues(info));

                File dir = IOUtil.getDirectory("archive");
                final File archiveFile = new File(dir, String.format("%s.%s", String.valueOf(id), "xml"));
                File thumbnailFile = new File(dir, String.format("%s.%s", String.valueOf(id), "png"));

                // On any exception, the archive and thumbnail files are deleted, false is reported
                // and the transaction is marked failed.
                try {
                    // save web archive file
                    webView.saveWebArchive(archiveFile.getAbsolutePath());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // >= API Level 19
                        ThreadUtil.runRowPriority(new Runnable() {
                            @Override
                            public void run() {
                                // 作成状況の確認
                                final long time = System.currentTimeMillis();
                                // Polls every 100 ms until the archive file has content. After 5 *
                                // 60 * 1000 = 300000 ms it gives up without converting.
                                while (archiveFile.length() <= 0) {
                                    ThreadUtil.sleep(100);
                                    if ((System.currentTimeMillis() - time) >= 5 * 60 * 1000L) {
                                        return;
                                    }
                                }

                                // 変換済みデータを削除
                                IOUtil.delete(new File(dir, id + ".html"));
                                // Together with the "<id>.html" removal above, this clears earlier
                                // output. Otherwise loadPage, which skips conversion when the HTML
                                // exists, would show stale output.
                                IOUtil.delete(new File(dir, String.valueOf(id)));

                                // 変換
                                try {
                                    MHTUtil.exportHtml(archiveFile.getAbsolutePath(), dir.getAbsolutePath(), "" + id, id + "_" + System.currentTimeMillis());
                                } catch (Exception e) {
                                    Util.LogError(e);
                                }

                            }
                        });
                    }

                    // save thumbnail image
                    Bitmap bitmap = ThumbnailManager.createThumbnailImage(webView, UIUtil.convertDpPx(62), UIUtil.convertDpPx(49));
                    // The thumbnail is 62 by 49 dp, converted to pixels. It is compressed as JPEG
                    // at quality 70 into the ".png" file, on the calling thread while the
                    // background conversion may still be running.
                    ImageUtil.saveBitmap(bitmap, thumbnailFile, Bitmap.CompressFormat.JPEG, 70);

                } catch (Exception e) {
                    archiveFile.delete();
                    thumbnailFile.delete();
                    res[0] = false;
                    database.endTransactionFailed();
                }
            }

            @Override
            public void onError(Exception e) {
                // Any error reported by the transaction also makes the save return false.
                res[0] = false;
            }
        });
        return res[0];
    }


}
