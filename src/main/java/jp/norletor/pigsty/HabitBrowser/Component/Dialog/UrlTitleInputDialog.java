/*
 * Dialog that asks for a URL, a title or both, and passes them to a listener on OK. Each
 * constructor flag hides its field and label when false, and the OK handler uses the flags to
 * decide which blank values it checks. A blank editable title is replaced by the URL before the
 * listener runs.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * URL/タイトル編集ダイアログクラス
 */
public class UrlTitleInputDialog extends AlertDialog {

    /**
     * False hides the title field and its label, and the OK handler then skips the title fallback.
     */
    private boolean isEditTitle = true;

    /**
     * False hides the URL field and its label, and the OK handler then accepts a blank URL.
     */
    private boolean isEditUrl = true;

    private OnUrlTitleInputDialogListener listener = null;

    private ViewGroup rootView = null;

    protected UrlTitleInputDialog(Context context, boolean isEditTitle, boolean isEditUrl, String url,
            String title, OnUrlTitleInputDialogListener listener) {

        super(context);
        this.isEditTitle = isEditTitle;
        this.isEditUrl = isEditUrl;
        this.listener = listener;
        init(url, title);

    }

    private void init(final String url, String title) {

        setTitle(App.getStrings(R.string.useragent_list_info));

        rootView = (ViewGroup) App.inflate(getContext(), R.layout.dialog_urlselect_input_layout, null, false);
        setView(rootView);

        setCancelable(true);

        // Editは必ず使用
        final EditText titleEditText = (EditText) rootView.findViewById(R.id.DialogUrlInputLayoutTitleEditText);
        if(isEditTitle) {

            if(!Is.isBlank(title)) {
                titleEditText.setText(title);
            }

        } else {

            View textView = rootView.findViewById(R.id.DialogUrlInputLayoutTitleLabelTextView);
            textView.setVisibility(View.GONE);
            titleEditText.setVisibility(View.GONE);

        }

        // Editは必ず使用
        final EditText urlEditText = (EditText) rootView.findViewById(R.id.DialogUrlInputLayoutUrlEditText);
        if(isEditUrl) {

            if(!Is.isBlank(url)) {
                urlEditText.setText(url);
            }

        } else {

            View textView = rootView.findViewById(R.id.DialogUrlInputLayoutUrlLabelTextView);
            textView.setVisibility(View.GONE);
            urlEditText.setVisibility(View.GONE);

        }

        // OK is set through UIUtil.setValidatingPositiveButton rather than setButton, and the
        // handler dismisses the dialog itself once the input passes.
        UIUtil.setValidatingPositiveButton(this, App.getStrings(R.string.dialog_ok),
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String url = urlEditText.getText().toString();
                        String title = titleEditText.getText().toString();

                        // A blank editable URL skips the listener and keeps the dialog open.
                        if(isEditUrl && Is.isBlank(url)) {
                            return;
                        }

                        if(isEditTitle && Is.isBlank(title)) {
                            title = url;
                        }

                        // The dialog is dismissed before the listener runs, so a listener that
                        // finishes its activity does so after the dialog is gone.
                        dialog.dismiss();

                        if(listener != null) {
                            listener.onComplete(url, title);
                        }

                    }
                });

        setButton(DialogInterface.BUTTON_NEGATIVE, App.getStrings(R.string.dialog_cancel),
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

    }

    public interface OnUrlTitleInputDialogListener {
        public void onComplete(String url, String title);
    }

}
