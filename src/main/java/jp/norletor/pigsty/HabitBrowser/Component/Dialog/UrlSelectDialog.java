/*
 * Activity that shows a chooser for picking a URL from bookmarks or history, or typing it in. It
 * returns the pick to the caller as an IntentInfo extra named "intentinfo", with kind 4 and an
 * intent string prefixed "HBURI:". Callers start it through showAll with request code
 * REQUEST_SELECT_URL. Bookmark and history picks come back in onActivityResult under request code
 * 203, where the URLs are joined and a title-only UrlTitleInputDialog asks for a name before the
 * result is set. The chooser's cancel button and cancelling it both finish the activity.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractDialogActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.ForwardManager;
import jp.norletor.pigsty.HabitBrowser.Features.History.HistoryActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Model.IntentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * URL選択ダイアログクラス
 */
public class UrlSelectDialog extends AbstractDialogActivity {

    public static final int REQUEST_SELECT_URL = 7001;

    /**
     * Lets the anonymous listeners below pass this activity as a Context.
     */
    private UrlSelectDialog getActivity() {
        return this;
    }

    public static void showAll(Activity context) {

        Intent intent = new Intent(context, UrlSelectDialog.class);
        context.startActivityForResult(intent, REQUEST_SELECT_URL);

    }

    /**
     * With the fragment variant, the result goes to the fragment's onActivityResult instead of the
     * activity's.
     */
    public static void showAll(Activity context, Fragment fragment) {

        Intent intent = new Intent(context, UrlSelectDialog.class);
        fragment.startActivityForResult(intent, REQUEST_SELECT_URL);

    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
        // ブックマーク・履歴からの選択結果
        case 203:

            try {

                if(data != null) {

                    String title = ForwardManager.getTitle(data);
                    List<String> urlList = ForwardManager.getUrlList(data);

                    // URLs from the picked entry are joined with commas and prefixed, e.g. ["a",
                    // "b"] becomes "HBURI:a,b"; an empty list gives just "HBURI:".
                    StringBuilder intentUri = new StringBuilder();
                    for(String item : urlList) {
                        if(intentUri.length() > 0) {
                            intentUri.append(",");
                        }
                        intentUri.append(item);
                    }
                    intentUri.insert(0, "HBURI:");

                    final IntentInfo intentInfo = new IntentInfo();
                    intentInfo.setKind(4);
                    intentInfo.setIntent(intentUri.toString());
                    intentInfo.setName(title);

                    // Only the title field is shown, prefilled with the picked title. The result
                    // is set and the activity finished only when the user confirms.
                    UrlTitleInputDialog dialog = new UrlTitleInputDialog(this, true, false, "", intentInfo.getName(),
                            new UrlTitleInputDialog.OnUrlTitleInputDialogListener() {

                                @Override
                                public void onComplete(String url, String title) {

                                    intentInfo.setName(title);

                                    Intent intent = new Intent();
                                    intent.putExtra("intentinfo", intentInfo);

                                    setResult(RESULT_OK, intent);
                                    finish();

                                }
                            });

                    dialog.show();

                } else {
                    // Null data finishes the activity without setting a result, so the caller
                    // receives RESULT_CANCELED.
                    finish();
                }

            } catch (Exception e) {
                ; // none
            }

            break;
        default:
            break;
        }

    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView run.
        ThemeManager.applyDialogTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_common_layout);
        // Id 0 is the only id onCreateDialog builds; showDialog calls it and shows the chooser.
        showDialog(0);

    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch(id) {

        case 0:

            dialog = showUrlSelectDialog();

            break;
        }

        return dialog;

    }

    /**
     * Builds the three-item chooser. Item order must match the which cases in onClick: 0
     * bookmarks, 1 history, 2 direct input.
     */
    private Dialog showUrlSelectDialog() {

        String[] kinds = {
                App.getStrings(R.string.conf_operation_newtab_bookmark),
                App.getStrings(R.string.conf_operation_newtab_history),
                App.getStrings(R.string.conf_urlopen_direct_input),
        };

        AlertDialog.Builder kindBuilder = new AlertDialog.Builder(this);
        kindBuilder.setTitle(App.getStrings(R.string.system_dialog_select_url));
        kindBuilder.setCancelable(true);
        kindBuilder.setItems(kinds, new DialogInterface.OnClickListener() {

            /* (非 Javadoc)
             * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch(which) {
                case 0:
                    startActivityForResult(new Intent(getActivity(), BookmarkActivity.class), 203);
                    break;

                case 1:
                    startActivityForResult(new Intent(getActivity(), HistoryActivity.class), 203);
                    break;

                case 2:
                    // Direct input shows both URL and title fields, and UrlTitleInputDialog fills
                    // a blank title with the URL.
                    UrlTitleInputDialog urlTitleInputDialog = new UrlTitleInputDialog(getActivity(), true, true, "", "",
                            new UrlTitleInputDialog.OnUrlTitleInputDialogListener() {

                                /* (非 Javadoc)
                                 * @see jp.norletor.pigsty.HabitBrowser.Component.Dialog.UrlTitleInputDialog.OnUrlTitleInputDialogListener#onComplete(java.lang.String, java.lang.String)
                                 */
                                @Override
                                public void onComplete(String url, String title) {

                                    IntentInfo intentInfo = new IntentInfo();
                                    intentInfo.setKind(4);
                                    intentInfo.setIntent("HBURI:" + url);
                                    intentInfo.setName(title);

                                    Intent intent = new Intent();
                                    intent.putExtra("intentinfo", intentInfo);

                                    setResult(RESULT_OK, intent);
                                    finish();

                                }

                            });
                    urlTitleInputDialog.show();
                    break;

                default:
                    break;

                }

            }
        });
        // The cancel button and cancelling the chooser by back or outside touch both finish the
        // activity, returning control to the caller.
        kindBuilder.setNegativeButton(App.getStrings(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {

                    /* (非 Javadoc)
                     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                });
        kindBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            /* (非 Javadoc)
             * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
             */
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        AlertDialog dialog = kindBuilder.create();

        dialog.setCanceledOnTouchOutside(true);

        return dialog;

    }

}
