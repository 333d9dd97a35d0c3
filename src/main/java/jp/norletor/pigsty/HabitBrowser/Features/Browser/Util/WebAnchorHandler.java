/*
 * Handler that takes the string under the key "title" from each message's data Bundle, swaps in
 * the text given at construction when Is.isBlank returns true for it, and hands the result to the
 * listener.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.os.Handler;
import android.os.Message;

import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * メッセージからタイトルを取り出してリスナーに渡すハンドラ。
 */
public class WebAnchorHandler extends Handler {
    /**
     * リスナー
     */
    private OnHandleMessage listener = null;
    /**
     * タイトルが取れなかった時のデフォルトのテキスト
     */
    private String defaultText = "";

    /**
     * コンストラクタ。
     *
     * @param defaultText デフォルトテキスト
     * @param listener    リスナー
     */
    public WebAnchorHandler(final String defaultText, final OnHandleMessage listener) {
        this.listener = listener;
        this.defaultText = defaultText;
    }

    @Override
    public void handleMessage(final Message msg){
        try {
            String title;
            // Bundle.getString returns null when the key is absent, so a message without a title
            // goes through the same fallback check.
            title = msg.getData().getString("title");
            if (Is.isBlank(title)) {
                title = defaultText;
            }
            listener.onHandle(title);
        } catch (final Exception ex) {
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
         * タイトルを受け取ったときのイベント。
         *
         * @param title タイトルの名称
         */
        void onHandle(final String title);
    }
}
