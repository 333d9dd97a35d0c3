/*
 * Shows an undimmed dialog that adjusts the host activity window's brightness. The checkbox stores
 * "conf_other_brightness" (default true) and reapplies brightness through
 * BrightnessManager.applyBrightness. The seek bar stores "conf_other_brightness_value" (default
 * 10) and, only while that flag is false, sets the window brightness to progress/100 directly. On
 * cancel, brightness is reapplied from the stored settings.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Brightness.BrightnessManager;

/**
 * 明るさ変更ダイアログ
 *
 *
 */
public class NightmodeBrightnessDialog extends AlertDialog {

    /* Activity */
    private Activity activity = null;


    /**
     * コンストラクタ
     *
     * @param activity Activity
     */
    public NightmodeBrightnessDialog(Activity activity) {
        super(activity);

        // Kept so the listeners change the activity's window, not the dialog's own window.
        this.activity = activity;

        /* ダイアログの透過を有効にする */
        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        /* コンテンツの作成 */
        View nightmodeBrightnessView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_nightmode_brightness, null);
        setView(nightmodeBrightnessView);

        CheckBox checkBox = (CheckBox)nightmodeBrightnessView.findViewById(R.id.NightmodeBrightnessDialogCheckBox);
        // The flag defaults to true when unset.
        checkBox.setChecked(App.getPreferenceBoolean("conf_other_brightness", true));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                App.setPreferenceBoolean("conf_other_brightness", checked);
                // The new flag is saved before applyBrightness runs, so it sees the updated value.
                BrightnessManager.applyBrightness(NightmodeBrightnessDialog.this.activity.getWindow());
            }
        });

        SeekBar seekBar = (SeekBar)nightmodeBrightnessView.findViewById(R.id.NightmodeBrightnessDialogSeekBar);
        // The progress is restored before the listener is attached, so the restore does not write
        // the preference back.
        seekBar.setProgress(App.getPreferenceInt("conf_other_brightness_value", 10));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Every progress change is persisted, even when it does not take effect
                // immediately.
                App.setPreferenceInt("conf_other_brightness_value", progress);
                if (!App.getPreferenceBoolean("conf_other_brightness", true)) {
                    // Applies only while the flag is off, mapping progress to a 0–1 fraction. For
                    // example, progress 25 gives 0.25.
                    BrightnessManager.set(NightmodeBrightnessDialog.this.activity.getWindow(), progress / (float)100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // On opening, a stored value is applied at once when the flag is off. For example, the
        // default 10 gives 0.1.
        if (!App.getPreferenceBoolean("conf_other_brightness", true)) {
            BrightnessManager.set(activity.getWindow(), App.getPreferenceInt("conf_other_brightness_value", 10) / (float)100);
        }

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reapplies brightness from the stored settings when the dialog is cancelled.
                BrightnessManager.applyBrightness(NightmodeBrightnessDialog.this.activity.getWindow());
            }
        });
    }
}
