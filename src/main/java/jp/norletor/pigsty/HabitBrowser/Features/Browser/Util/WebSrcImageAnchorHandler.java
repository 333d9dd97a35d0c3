/*
 * Handler that takes the string under the key "url" from each message's data Bundle, uses the URL
 * given at construction when Is.isBlank returns true for it, and passes the result to the
 * listener.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.os.Handler;
import android.os.Message;

import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * メッセージからURLを取り出してリスナーに渡すハンドラ。
 */
public class WebSrcImageAnchorHandler extends Handler{
    /**
     * リスナー
     */
    private OnHandleMessage listener = null;
    /**
     * デフォルトURL
     */
    private String defaultUrl = "";

    /**
     * コンストラクタ。
     *
     * @param defaultUrl URL
     * @param listener   リスナー
     */
    public WebSrcImageAnchorHandler(final String defaultUrl, final OnHandleMessage listener) {
        this.listener = listener;
        this.defaultUrl = defaultUrl;
    }

    @Override
    public void handleMessage(final Message msg){
        try {
            // Bundle.getString returns null when the key is absent, so a message without a URL
            // goes through the same fallback check.
            String url = msg.getData().getString("url");
            if (Is.isBlank(url)) {
                url = defaultUrl;
            }
            this.listener.onHandle(url);
        }
        catch (Exception ex) {
            // Any exception, including one thrown by the listener, goes to Util.LogError and is
            // not rethrown.
            Util.LogError(ex);
        }
    }

    /**
     * メッセージを受け取ったときのリスナー。
     */
    public interface OnHandleMessage {
        /**
         * URLを受け取ったときのイベント。
         *
         * @param url URL
         */
        void onHandle(final String url);
    }
}
