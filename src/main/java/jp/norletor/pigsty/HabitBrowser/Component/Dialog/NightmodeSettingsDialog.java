/*
 * Reuses the brightness dialog layout, with the checkbox hidden, as an undimmed slider for the
 * night-mode background level. Each slider move stores "system_nightmode_background" (default 55)
 * and calls the browser activity's applyNightmode, so changes show live. Cancelling the dialog
 * notifies the optional listener's onComplete.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.BrowserActivity;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * ナイトモード設定ダイアログ
 *
 *
 */
public class NightmodeSettingsDialog extends AlertDialog {

    /* Activity */
    private BrowserActivity activity = null;

    /* リスナー */
    private OnNightmodeSettingsDialogListener listener = null;


    /**
     * コンストラクタ
     *
     * @param activity BrowserActivity
     * @param listener OnNightmodeSettingsDialogListener
     */
    public NightmodeSettingsDialog(BrowserActivity activity, OnNightmodeSettingsDialogListener listener) {
        super(activity);

        // Kept so each slider change can call applyNightmode on this activity.
        this.activity = activity;

        this.listener = listener;

        /* ダイアログの透過を有効にする */
        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        /* コンテンツの作成 */
        View nightmodeBrightnessView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_nightmode_brightness, null);
        setView(nightmodeBrightnessView);


        CheckBox checkBox = (CheckBox)nightmodeBrightnessView.findViewById(R.id.NightmodeBrightnessDialogCheckBox);
        // Only the seek bar is used here; the checkbox from the shared layout is hidden.
        checkBox.setVisibility(View.GONE);

        SeekBar seekBar = (SeekBar)nightmodeBrightnessView.findViewById(R.id.NightmodeBrightnessDialogSeekBar);
        // Restored before the listener is attached, so the restore neither writes the preference
        // nor calls applyNightmode.
        seekBar.setProgress(App.getPreferenceInt("system_nightmode_background", 55));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // The value is saved before applyNightmode runs, so the activity reads the new
                // level.
                App.setPreferenceInt("system_nightmode_background", progress);
                NightmodeSettingsDialog.this.activity.applyNightmode();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // onComplete fires only on cancel (back or an outside touch), and only when a
                // listener was supplied.
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }


    /**
     * NightmodeSettingsDialogリスナー
     *
     *
     */
    public interface OnNightmodeSettingsDialogListener {

        /**
         * 完了
         */
        void onComplete();
    }
}
