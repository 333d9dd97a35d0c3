/*
 * Applies a per-window screen brightness from two app preferences. applyBrightness either passes a
 * stored percentage to set, which clamps it and writes it into the window's layout attributes, or
 * calls reset, which hands brightness back to the system. Both writers call setAttributes only
 * when the value actually changes.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Brightness;

import android.view.Window;
import android.view.WindowManager;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;

/**
 * ブライトネスマネージャー
 */
public class BrightnessManager {


    /**
     * 画面輝度を適用
     *
     * @param window ウィンドウ
     */
    public static void applyBrightness(final Window window) {
        // A false flag selects the stored value; when no flag is stored, the default true leads to
        // reset.
        if (!App.getPreferenceBoolean("conf_other_brightness", true)) {
            // Stored as a percentage, so the default 10 becomes 0.10F.
            final int brightness = App.getPreferenceInt("conf_other_brightness_value", 10);
            set(window, brightness / 100F);
        } else {
            reset(window);
        }
    }


    /**
     * ブライトネスをシステムに任せる
     *
     * @param window ウィンドウ
     */
    public static void reset(final Window window) {
        WindowManager.LayoutParams lp = window.getAttributes();
        if (lp.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            window.setAttributes(lp);
        }
    }


    /**
     * ブライトネス設定
     *
     * @param window ウィンドウ
     * @param value  値
     */
    public static void set(final Window window, float value) {

        // Zero or negative maps to 0.01 rather than 0, and anything above 1 maps to full
        // brightness.
        if (value <= 0) {
            value = 0.01F;
        } else if (value > 1) {
            value = 1;
        }

        final WindowManager.LayoutParams lp = window.getAttributes();
        if (lp.screenBrightness != value) {
            lp.screenBrightness = value;
            window.setAttributes(lp);
        }
    }

}
