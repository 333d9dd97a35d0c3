/*
 * Modal editor for one URL-pattern record of per-site browser overrides. It copies a
 * SettingPatternInfo into a form of paired controls, lets the user change them, and writes them
 * back when OK is pressed. Each override is stored as an int: -1 means the pair's CheckBox is
 * clear and the setting is left alone. Otherwise the int is the paired Switch's value (0 or 1),
 * or, for text size, the Spinner position. The constructor inflates the layout into rootView
 * before init runs. init seeds every widget and wires the listeners, and the positive button reads
 * everything back through getCheckValue and getSpinnerValue before handing the record to the
 * listener.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Model.SettingPatternInfo;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Is;

/**
 * The dialog holds the edited record in a field and changes it in place. Cancel or a back press
 * leaves it untouched, because only the OK handler calls the setters.
 */
public class SettingPatternEditDialog extends AlertDialog {

    /**
     * Callback from the caller. complete receives the SettingPatternInfo instance held by the
     * dialog: the caller's own object when one was passed in, otherwise the one init built.
     */
    public static interface OnSettingPatternEditDialogListener {
        /**
         * Called at the end of the OK handler after every setter has run, so the record is fully
         * updated by then.
         */
        public void complete(SettingPatternInfo info);
    }

    /**
     * May be null. The OK handler then still writes the form into info but notifies nobody.
     */
    private OnSettingPatternEditDialogListener listener = null;

    /**
     * Record being edited. Null at construction means a new entry, and init replaces it with a
     * fresh SettingPatternInfo.
     */
    private SettingPatternInfo info = null;
    /**
     * Read only when info is null, to prefill the new record's pattern. With an existing record
     * this argument is ignored.
     */
    private String pattern = null;

    /**
     * Inflated layout shared by init, the two read helpers and every listener. Widget lookups here
     * go through it.
     */
    private ViewGroup rootView = null;

    /**
     * The fields must be set and the layout inflated before init reads info and looks up views.
     */
    public SettingPatternEditDialog(Activity ctx, String pattern, SettingPatternInfo info, OnSettingPatternEditDialogListener listener) {
        super(ctx);
        //dialog_settingpattern_layout.xml
        this.pattern = pattern;
        this.info = info;
        this.listener = listener;

        // Inflated with no parent and without attaching, so the view can be handed to setView as
        // the dialog's content.
        rootView = (ViewGroup)App.inflate(ctx, R.layout.dialog_settingpattern_layout, null, false);
        setView(rootView);

        // init must come after rootView is assigned, since its lookups dereference rootView.
        // Called earlier, the first findViewById would throw a NullPointerException.
        init();
    }

    /**
     * Encodes one on/off override. It returns -1 when the enabling CheckBox is clear, whatever the
     * Switch shows, else 1 for Switch on and 0 for off. Example: box checked and Switch off gives
     * 0; box clear and Switch on still gives -1.
     */
    private int getCheckValue(int checkBox, int switchBox) {
        CheckBox checkBox_ = (CheckBox)rootView.findViewById(checkBox);
        if (!checkBox_.isChecked()) return -1;

        Switch switchBox_ = (Switch)rootView.findViewById(switchBox);
        return switchBox_.isChecked() ? 1 : 0;
    }

    /**
     * Same encoding for a multi-choice override. It returns -1 when the CheckBox is clear, else
     * the zero-based Spinner position, so picking the third entry yields 2.
     */
    private int getSpinnerValue(int checkBox, int spinner) {
        CheckBox checkBox_ = (CheckBox)rootView.findViewById(checkBox);
        if (!checkBox_.isChecked()) return -1;

        Spinner spinner_ = (Spinner)rootView.findViewById(spinner);
        return spinner_.getSelectedItemPosition();
    }

    /**
     * Seeds each pair in a fixed order: set the CheckBox from info, attach its listener, then set
     * the Switch and its enabled flag. Because the CheckBox's setChecked runs before its listener
     * is attached, loading never triggers the cross-clearing rules below.
     */
    private void init() {
        if (info == null)
        {
            info = new SettingPatternInfo();
            // Starts from an empty pattern, so a null or blank pattern argument leaves the new
            // record's pattern empty.
            info.setPatternSrc("");
            if (!Is.isBlank(pattern)) {
                info.setPatternSrc(pattern);
            }
        }

        //URLパターン.
        EditText pattrnText = (EditText)rootView.findViewById(R.id.DialogUrlPatternLayoutPatternEditText);
        // When the stored pattern is blank, the EditText keeps whatever text the layout gives it.
        if (!Is.isBlank(info.getPatternSrc())) pattrnText.setText(info.getPatternSrc());

        //JavaScript.
        CheckBox javaScript = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternJavaScript);
        // Any value other than -1 counts as an active override, so the box is checked for 0 and 1
        // alike.
        javaScript.setChecked(info.getSettingJavaScript() != -1);
        // Toggling the box only enables or disables the Switch. The Switch keeps its position,
        // which getCheckValue ignores while the box is clear.
        javaScript.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternJavaScriptValue);
                switchBox.setEnabled(isChecked);
            }
        });
        Switch javaScriptValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternJavaScriptValue);
        // Only exactly 1 turns the Switch on; 0 and -1 both leave it off.
        javaScriptValue.setChecked(info.getSettingJavaScript() == 1);
        // Set by hand because the listener above was attached after the box was seeded and so
        // never ran for the initial state.
        javaScriptValue.setEnabled(javaScript.isChecked());

        //Cookie.
        CheckBox cookie = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternCookie);
        cookie.setChecked(info.getSettingCookie() != -1);
        cookie.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternCookieValue);
                switchBox.setEnabled(isChecked);
            }
        });
        Switch cookieValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternCookieValue);
        cookieValue.setChecked(info.getSettingCookie() == 1);
        cookieValue.setEnabled(cookie.isChecked());

        //Geolocation.
        CheckBox geolocation = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternGeolocation);
        geolocation.setChecked(info.getSettingGeolocation() != -1);
        geolocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternGeolocationValue);
                switchBox.setEnabled(isChecked);
            }
        });
        Switch geolocationValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternGeolocationValue);
        geolocationValue.setChecked(info.getSettingGeolocation() == 1);
        geolocationValue.setEnabled(geolocation.isChecked());

        //FormData.
        CheckBox formdata = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternFormdata);
        formdata.setChecked(info.getSettingFormData() != -1);
        formdata.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternFormdataValue);
                switchBox.setEnabled(isChecked);
            }
        });
        Switch formdataValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternFormdataValue);
        formdataValue.setChecked(info.getSettingFormData() == 1);
        formdataValue.setEnabled(formdata.isChecked());

        //Popup block.
        CheckBox popupBlock = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternPopupBlock);
        popupBlock.setChecked(info.getSettingPopupBlock() != -1);
        popupBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternPopupBlockValue);
                switchBox.setEnabled(isChecked);
            }
        });
        Switch popupBlockValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternPopupBlockValue);
        popupBlockValue.setChecked(info.getSettingPopupBlock() == 1);
        popupBlockValue.setEnabled(popupBlock.isChecked());

        //Password.
        CheckBox password = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternPassword);
        password.setChecked(info.getSettingPassword() != -1);
        password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternPasswordValue);
                switchBox.setEnabled(isChecked);
            }
        });
        Switch passwordValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternPasswordValue);
        passwordValue.setChecked(info.getSettingPassword() == 1);
        passwordValue.setEnabled(password.isChecked());

        //Tab Lock.(ロック/解除）
        CheckBox tabLock = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternTabLock);
        // Tab lock and tab shift lock exclude each other once the user starts toggling. Loading
        // does not enforce this, so a record with both set shows both boxes checked.
        tabLock.setChecked(info.getSettingTabLock() != -1);
        tabLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking this box clears the shift-lock box. That setChecked(false) fires the
                // shift-lock listener with false, which disables its Switch, so the shift-lock
                // override then saves as -1.
                if (isChecked) {
                    CheckBox tabShiftLock = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternTabShiftLock);
                    tabShiftLock.setChecked(false);
                }

                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternTabLockValue);
                switchBox.setEnabled(isChecked);
            }
        });

        Switch tabLockValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternTabLockValue);
        tabLockValue.setChecked(info.getSettingTabLock() == 1);
        tabLockValue.setEnabled(tabLock.isChecked());

        //Tab Lock.(シフトロック/解除）
        CheckBox tabShiftLock = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternTabShiftLock);
        tabShiftLock.setChecked(info.getSettingTabShiftLock() != -1);
        tabShiftLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirror of the tab-lock rule. Checking shift lock clears the tab-lock box, whose
                // own listener then disables the tab-lock Switch.
                if (isChecked) {
                    CheckBox tabLock = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternTabLock);
                    tabLock.setChecked(false);
                }

                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternTabShiftLockValue);
                switchBox.setEnabled(isChecked);
            }
        });

        Switch tabShiftLockValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternTabShiftLockValue);
        tabShiftLockValue.setChecked(info.getSettingTabShiftLock() == 1);
        tabShiftLockValue.setEnabled(tabShiftLock.isChecked());

        //AdBlock.
        CheckBox adBlock = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternAdblock);
        adBlock.setChecked(info.getSettingAdBlock() != -1);
        adBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternAdblockValue);
                switchBox.setEnabled(isChecked);
            }
        });
        Switch adBlockValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternAdblockValue);
        adBlockValue.setChecked(info.getSettingAdBlock() == 1);
        adBlockValue.setEnabled(adBlock.isChecked());

        //Open New Tab(for Link).
        CheckBox newTabLink = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternNewTabLink);
        newTabLink.setChecked(info.getSettingNewTabLink() != -1);
        newTabLink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternNewTabLinkValue);
                switchBox.setEnabled(isChecked);
            }
        });
        Switch newTabLinkValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternNewTabLinkValue);
        newTabLinkValue.setChecked(info.getSettingNewTabLink() == 1);
        newTabLinkValue.setEnabled(newTabLink.isChecked());

        //Open New Tab(for Link External).
        CheckBox newTabExternalLink = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternNewTabExternalLink);
        newTabExternalLink.setChecked(info.getSettingNewTabExternalLink() != -1);
        newTabExternalLink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternNewTabExternalLinkValue);
                switchBox.setEnabled(isChecked);
            }
        });
        Switch newTabExternalLinkValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternNewTabExternalLinkValue);
        newTabExternalLinkValue.setChecked(info.getSettingNewTabExternalLink() == 1);
        newTabExternalLinkValue.setEnabled(newTabExternalLink.isChecked());

        //Open New Tab(for blank Link).
        CheckBox newBlankTabLink = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternNewBlankTabLink);
        newBlankTabLink.setChecked(info.getSettingNewBlankTabLink() != -1);
        newBlankTabLink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternNewBlankTabLinkValue);
                switchBox.setEnabled(isChecked);
            }
        });
        Switch newBlankTabLinkValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternNewBlankTabLinkValue);
        newBlankTabLinkValue.setChecked(info.getSettingNewBlankTabLink() == 1);
        newBlankTabLinkValue.setEnabled(newBlankTabLink.isChecked());

        //OverView Mode.
        CheckBox overViewMode = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternOverViewMode);
        overViewMode.setChecked(info.getSettingOverViewMode() != -1);
        overViewMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternOverViewModeValue);
                switchBox.setEnabled(isChecked);
            }
        });
        Switch overViewModeValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternOverViewModeValue);
        overViewModeValue.setChecked(info.getSettingOverViewMode() == 1);
        overViewModeValue.setEnabled(overViewMode.isChecked());

        //TextSize.
        CheckBox textSize = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternTextSize);
        textSize.setChecked(info.getSettingTextSize() != -1);
        textSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Text size pairs its CheckBox with a Spinner instead of a Switch, but enabling
                // still follows the box as in the other pairs.
                Spinner spinner = (Spinner)rootView.findViewById(R.id.DialogSettingPatternOverTextSizeValue);
                spinner.setEnabled(isChecked);

                // Text size and auto-size text exclude each other. Checking this box clears the
                // auto-size box, whose listener then disables its Switch and leaves it saving -1.
                if (isChecked) {
                    CheckBox checkBox = (CheckBox)findViewById(R.id.DialogSettingPatternAutoSizeText);
                    checkBox.setChecked(false);
                }
            }
        });
        Spinner textSizeValue = (Spinner)rootView.findViewById(R.id.DialogSettingPatternOverTextSizeValue);
        // A stored -1 has no Spinner position, so the first entry is shown. It is not saved while
        // the box stays clear. Example: a stored 2 selects the third entry, and a stored -1
        // selects the first.
        textSizeValue.setSelection(info.getSettingTextSize() == -1 ? 0 : info.getSettingTextSize());  //0基点.
        // Same reason as for the Switches: the listener did not run while the box was seeded.
        textSizeValue.setEnabled(textSize.isChecked());

        //AutoFit.
        CheckBox autoFit = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternAutoFit);
        autoFit.setChecked(info.getSettingAutoFit() != -1);
        autoFit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternAutoFitValue);
                switchBox.setEnabled(isChecked);
            }
        });
        Switch autoFitValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternAutoFitValue);
        autoFitValue.setChecked(info.getSettingAutoFit() == 1);
        autoFitValue.setEnabled(autoFit.isChecked());

        //WideViewPort.
        CheckBox wideViewPort = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternWideViewPort);
        wideViewPort.setChecked(info.getSettingWideViewPort() != -1);
        wideViewPort.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternWideViewPortValue);
                switchBox.setEnabled(isChecked);
            }
        });
        Switch wideViewPortValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternWideViewPortValue);
        wideViewPortValue.setChecked(info.getSettingWideViewPort() == 1);
        wideViewPortValue.setEnabled(wideViewPort.isChecked());

        //AutoSizeText
        CheckBox autoSizeText = (CheckBox)rootView.findViewById(R.id.DialogSettingPatternAutoSizeText);
        autoSizeText.setChecked(info.getSettingAutoSizeText() != -1);
        autoSizeText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch switchBox = (Switch)rootView.findViewById(R.id.DialogSettingPatternAutoSizeTextValue);
                switchBox.setEnabled(isChecked);

                // Counterpart of the text-size rule. Checking auto-size text clears the text-size
                // box, and that box's listener then disables the Spinner.
                if (isChecked) {
                    CheckBox checkBox = (CheckBox)findViewById(R.id.DialogSettingPatternTextSize);
                    checkBox.setChecked(false);
                }
            }
        });
        Switch autoSizeTextValue = (Switch)rootView.findViewById(R.id.DialogSettingPatternAutoSizeTextValue);
        autoSizeTextValue.setChecked(info.getSettingAutoSizeText() == 1);
        autoSizeTextValue.setEnabled(autoSizeText.isChecked());

        //------------------------------------------------------------------
        //イベントリスナースルー.
        this.setCancelable(true);

        //入力ボタン.
        this.setButton(DialogInterface.BUTTON_POSITIVE, App.getStrings(R.string.dialog_ok), new OnClickListener() {
            // Copies the whole form into info in one pass, then notifies the listener. The pair
            // hidden by the version check below is read too, so a hidden override saves the value
            // it was seeded with.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //URLパターン.
                EditText pattrnText = (EditText)rootView.findViewById(R.id.DialogUrlPatternLayoutPatternEditText);
                // The pattern text is stored exactly as typed, an empty string included. Nothing
                // here checks its form.
                info.setPatternSrc(pattrnText.getText().toString());
                //JavaScript.
                info.setSettingJavaScript(getCheckValue(R.id.DialogSettingPatternJavaScript, R.id.DialogSettingPatternJavaScriptValue));
                //Cookie.
                info.setSettingCookie(getCheckValue(R.id.DialogSettingPatternCookie, R.id.DialogSettingPatternCookieValue));
                //Geolocation.
                info.setSettingGeolocation(getCheckValue(R.id.DialogSettingPatternGeolocation, R.id.DialogSettingPatternGeolocationValue));
                //FormData.
                info.setSettingFormData(getCheckValue(R.id.DialogSettingPatternFormdata, R.id.DialogSettingPatternFormdataValue));
                //Password.
                info.setSettingPassword(getCheckValue(R.id.DialogSettingPatternPassword, R.id.DialogSettingPatternPasswordValue));
                //Tab Lock.
                info.setSettingTabLock(getCheckValue(R.id.DialogSettingPatternTabLock, R.id.DialogSettingPatternTabLockValue));
                //Tab Shift Lock.
                info.setSettingTabShiftLock(getCheckValue(R.id.DialogSettingPatternTabShiftLock, R.id.DialogSettingPatternTabShiftLockValue));

                //AdBlock.
                info.setSettingAdBlock(getCheckValue(R.id.DialogSettingPatternAdblock,R.id.DialogSettingPatternAdblockValue));
                //Open New Tab(for Link).
                info.setSettingNewTabLink(getCheckValue(R.id.DialogSettingPatternNewTabLink,R.id.DialogSettingPatternNewTabLinkValue));
                //Open New Tab(for Link External).
                info.setSettingNewTabExternalLink(getCheckValue(R.id.DialogSettingPatternNewTabExternalLink, R.id.DialogSettingPatternNewTabExternalLinkValue));
                //Open New Tab(for blank Link).
                info.setSettingNewBlankTabLink(getCheckValue(R.id.DialogSettingPatternNewBlankTabLink, R.id.DialogSettingPatternNewBlankTabLinkValue));
                //OverView Mode.
                info.setSettingOverViewMode(getCheckValue(R.id.DialogSettingPatternOverViewMode,R.id.DialogSettingPatternOverViewModeValue));
                //TextSize.
                info.setSettingTextSize(getSpinnerValue(R.id.DialogSettingPatternTextSize,R.id.DialogSettingPatternOverTextSizeValue));
                //PopUp Block.
                info.setSettingPopupBlock(getCheckValue(R.id.DialogSettingPatternPopupBlock,R.id.DialogSettingPatternPopupBlockValue));
                //AutoFit.
                info.setSettingAutoFit(getCheckValue(R.id.DialogSettingPatternAutoFit,R.id.DialogSettingPatternAutoFitValue));
                //WideViewPort.
                info.setSettingWideViewPort(getCheckValue(R.id.DialogSettingPatternWideViewPort,R.id.DialogSettingPatternWideViewPortValue));
                //AutoSizeText.
                info.setSettingAutoSizeText(getCheckValue(R.id.DialogSettingPatternAutoSizeText,R.id.DialogSettingPatternAutoSizeTextValue));

                //----------------------------------------------------------------------
                //イベントリスナー実行.
                if (listener != null) listener.complete(info);
            }
        });

        //キャンセルボタン.
        this.setButton(DialogInterface.BUTTON_NEGATIVE, App.getStrings(R.string.dialog_cancel), new OnClickListener() {
            // Closes without touching info or calling the listener, so the record keeps the values
            // it had before the dialog opened.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        //Android Version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KITKAT and later the password row is hidden; on older versions the auto-size text
            // row is hidden instead. Only visibility changes, so the hidden pair keeps its loaded
            // state and the OK handler still writes it back.
            ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.DialogSettingPatternPasswordPanel);
            layout.setVisibility(View.GONE);
        } else {
            ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.DialogSettingPatternAutoSizeTextPanel);
            layout.setVisibility(View.GONE);
        }
    }

}
