/*
 * Wraps a SmoothProgressBar inflated from a layout and drives it with progress values from 0 to
 * 100. init must run first, because it inflates the layout and looks up the bar. applySettings
 * uses the bar with no null check, while notifyChangeProgress returns early until the bar exists.
 * applySettings reads the smoothing and thickness preferences on every call but replaces layout
 * params, drawable or background only when the value differs from the last one applied. The deploy
 * notifications record whether the view is placed and set it to full width with wrapped height.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.ProgressBar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.IHabitView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IProgressView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.ScreenState;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

public class ProgressBarView extends FrameLayout implements IHabitView, IProgressView {
    //--------------------------------------------------------------------------
    // Local Field
    //--------------------------------------------------------------------------
    private SmoothProgressBar progressBar = null;
    public int location = -1;

    /**
     * The last applied theme colors. After the first call, the drawable or background is reset
     * only when the theme value differs from these.
     */
    private boolean deployed = false;
    /**
     * -1 is a valid ARGB colour (opaque white), so colorsApplied, not this value, decides that the
     * first call always applies both colours.
     */
    private int foregroundColor = -1;
    private int backgroundColor = -1;
    /**
     * False until applySettings first runs, which forces the first drawable and background to be
     * set.
     */
    private boolean colorsApplied = false;

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------
    public ProgressBarView(Context context) {super(context);}

    //--------------------------------------------------------------------------
    // Public Method
    //--------------------------------------------------------------------------
    @Override
    public void applySettings(ScreenState state, ThemeInfo theme, boolean isInit) {
        // スムース設定を更新する
        progressBar.isUseSmoothProgress = App.getPreferenceBoolean("conf_progressbar_smooth", false);

        // 設定変更があった場合だけ再設定する
        // Progressバーの太さ
        int thickness = UIUtil.convertDpPx(App.getPreferenceInt("conf_ui_progressbar_thickness", 4));
        // The params are null until the bar has a parent; in that case the thickness is not
        // applied on this call.
        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
        if (params != null && params.height != thickness) {
            params.height = thickness;
            progressBar.setLayoutParams(params);
        }
        // 前景色
        if (!colorsApplied || foregroundColor != theme.getProgressbarForeground()) {
            foregroundColor = theme.getProgressbarForeground();
            // A new drawable is created from the theme only when the foreground colour changes.
            progressBar.setProgressDrawable(theme.createProgressDrawable());
        }
        // 背景色
        if (!colorsApplied || backgroundColor != theme.getProgressbarBackground()) {
            backgroundColor = theme.getProgressbarBackground();
            progressBar.setBackgroundColor(theme.getProgressbarBackground());
        }
        colorsApplied = true;
    }

    @Override
    public void destroy() {}

    @Override
    public void init() {
        // レイアウトを展開する
        UIUtil.addView(this, (View) App.inflate(getContext(), R.layout.component_progressbar_layout, this, false));

        // SmoothProgressBarのインスタンスを取得する
        progressBar = (SmoothProgressBar) findViewById(R.id.ProgressBarLayoutSmoothProgressBar);
    }

    @Override
    public boolean isDeployed() {
        return this.deployed;
    }

    @Override
    public void notifyChangeProgress(int newProgress, boolean isForce) {
        if (progressBar == null) return;

        // スムース設定を考慮して更新する
        if (isForce) {
            // Forced updates skip the animation and set the value at once through the superclass
            // setter.
            progressBar.setSuperProgress(newProgress);
        } else {
            progressBar.setProgress(newProgress);
        }

        // プログレスが100%以上になったら非表示とする
        if (newProgress >= 100) {
            // A full bar is hidden; while it is not visible, SmoothProgressBar also stops its
            // pending increment steps.
            progressBar.setVisibility(GONE);
        } else {
            // Any value under 100 shows the bar again; for example, an update of 10 after a
            // finished load makes it visible.
            progressBar.setVisibility(VISIBLE);
        }
    }

    @Override
    public void notifyChangedBrowserState() {}

    @Override
    public void notifyChangedScreenState(ScreenState screenState) {
        // 処理なし
    }

    @Override
    public void notifyDeployed() {
        this.deployed = true;

        // getLayoutParams must not be null here, so this call is only valid after the view has
        // been added to a parent.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);
    }

    @Override
    public void notifyUndeployed() {
        this.deployed = false;
    }
}
