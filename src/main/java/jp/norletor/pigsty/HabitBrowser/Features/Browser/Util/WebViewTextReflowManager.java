/*
 * Makes text reflow follow pinch zoom on Android versions before API 19 by reaching, through
 * reflection, into the WebView's internal zoom manager. The first call to onScaleChange finds that
 * object, plus the private fields and methods it needs, and caches them. Each later call reads the
 * current scale, the reading-level scale and the text wrap scale, and works out a target wrap
 * scale from the configured reflow rate and viewport setting. It writes that target and refreshes
 * the zoom only when one of the three values has changed since the previous call.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Util.PropertyUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * テキスト自動折返しを管理するマネージャクラス
 */
public class WebViewTextReflowManager {

    private WebView webView = null;

    /**
     * Reflection handles cached by the first successful lookup. Once zoomManager is non-null the
     * lookup is not repeated.
     */
    private Object zoomManager = null;
    private Field mActualScale = null;
    private Method getReadingLevelScale = null;
    private Field mTextWrapScale = null;
    private Method refreshZoomScale = null;

    /**
     * Text wrap scale, target wrap scale and reading-level scale from the previous call, used to
     * skip redundant refreshes. All start at 0.
     */
    private float[] last = new float[3];

    public WebViewTextReflowManager(WebView webView) {
        this.webView = webView;
    }

    public synchronized void onScaleChange() {
        // The method does nothing at API 19 or later or when auto reflow is off. It is
        // synchronized so the lazy lookup and the last array are not updated by two callers at
        // once.
        if (MainController.getInstance().getConfigrationStatus().isAutoTextReflow && Build.VERSION.SDK_INT < 19) {
            try {
                if (this.zoomManager == null) {
                    // Up to API 15 the zoom manager is a field of WebView itself. On later
                    // releases it lives in the provider object returned by getWebViewProvider,
                    // read as a field of android.webkit.WebViewClassic.
                    if (Build.VERSION.SDK_INT <= 15) {
                        Field fieldZoom = WebView.class.getDeclaredField("mZoomManager");
                        fieldZoom.setAccessible(true);
                        this.zoomManager = fieldZoom.get(this.webView);
                    } else {
                        Method getWebViewProvider = WebView.class.getDeclaredMethod("getWebViewProvider");
                        getWebViewProvider.setAccessible(true);
                        Object classic = getWebViewProvider.invoke(this.webView);
                        Field fieldZoom = PropertyUtil.getField("android.webkit.WebViewClassic", "mZoomManager");
                        fieldZoom.setAccessible(true);
                        this.zoomManager = fieldZoom.get(classic);
                    }
                    Class<?> cls = Class.forName("android.webkit.ZoomManager");
                    this.mActualScale = cls.getDeclaredField("mActualScale");
                    this.mActualScale.setAccessible(true);
                    this.getReadingLevelScale = cls.getDeclaredMethod("getReadingLevelScale");
                    this.getReadingLevelScale.setAccessible(true);
                    this.mTextWrapScale = cls.getDeclaredField("mTextWrapScale");
                    this.mTextWrapScale.setAccessible(true);
                    this.refreshZoomScale = cls.getDeclaredMethod("refreshZoomScale", boolean.class);
                    this.refreshZoomScale.setAccessible(true);
                }
                float scale = this.mActualScale.getFloat(this.zoomManager);
                float readingLevelScale = (Float)this.getReadingLevelScale.invoke(this.zoomManager);
                float nowTextWrapScale = this.mTextWrapScale.getFloat(this.zoomManager);
                // The setting is a percentage, so 120 becomes a rate of 1.2.
                float rate = MainController.getInstance().getConfigrationStatus().textReflowRate * 0.01f;
                float nextTextWrapScale = scale;
                float textWrapScale = scale;
                // Example with viewport on and zoom-out possible: scale 1.5 and reading level 1.2
                // give textWrapScale 1.5 and a target of 1.5 × 1.2 = 1.8. If zoom-out is not
                // possible, the smaller of the two scales is used unchanged. With viewport off,
                // the target is scale × rate, or scale itself when zoom-out is not possible.
                if (MainController.getInstance().getConfigrationStatus().isViewport) {
                    if (this.webView.canZoomOut()) {
                        textWrapScale = Math.max(scale, readingLevelScale);
                        nextTextWrapScale = textWrapScale * rate;
                    } else {
                        textWrapScale =Math.min(scale, readingLevelScale);
                        nextTextWrapScale = textWrapScale;
                    }
                } else {
                    if (this.webView.canZoomOut()) {
                        nextTextWrapScale = scale * rate;
                    }
                }
                boolean isReflow = false;
                // On the first call this is true unless all three values are 0, because last
                // starts zeroed.
                if (this.last[0] != nowTextWrapScale || this.last[1] != nextTextWrapScale || this.last[2] != readingLevelScale) {
                    isReflow = true;
                }
                // The stored values are the ones read or computed before any write, so the next
                // call compares against this call's inputs.
                this.last[0] = nowTextWrapScale;
                this.last[1] = nextTextWrapScale;
                this.last[2] = readingLevelScale;
                if (isReflow) {
                    this.mTextWrapScale.set(this.zoomManager, nextTextWrapScale);
                    // refreshZoomScale is invoked with true after the target wrap scale is
                    // written, so the refresh uses the new wrap scale.
                    this.refreshZoomScale.invoke(this.zoomManager, true);
                    // When the rate enlarges the wrap scale, the field is set back to the unscaled
                    // textWrapScale after the refresh. The next call then reads that value as
                    // nowTextWrapScale.
                    if (rate > 1.0f) {
                        this.mTextWrapScale.setFloat(this.zoomManager, textWrapScale);
                    }
                }
            } catch (Exception ex) {
                // Any reflection failure, such as a missing field on an unexpected platform build,
                // is logged, and the method returns without changing zoom.
                Util.LogError(ex);
            }
        }
    }

}
