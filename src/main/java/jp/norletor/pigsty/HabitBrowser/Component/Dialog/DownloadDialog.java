/*
 * Shown before a download starts. It lets the user set a file name, a target folder and a
 * completion action, and for movie MIME types also play or share the URL instead. The constructor
 * picks the title and inflates the layout. init wires the OK and Cancel buttons, and onCreate
 * fills the fields from the DownloadInfo and preferences and wires the spinners. selectFolder is
 * shared state: the folder spinner and chooser write it, and the OK handler reads it before
 * passing the filled-in request to DownloadManager.startDownload.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadManager;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;

/**
 * Download処理を行う前に表示されるダイアログクラス
 */
public class DownloadDialog extends AlertDialog {
    /** コンテキスト */
    private Context activity = null;
    /** 動画ファイルのダウンロード */
    private boolean isMovie = false;
    /** ダウンロード情報 */
    private DownloadInfo request = null;
    /** 保存先フォルダ */
    private File selectFolder = DownloadManager.getDownloadFolder();
    /** ページ */
    private View rootPanel = null;

    public DownloadDialog(Context activity, DownloadInfo request) {
        super(activity);
        this.activity = activity;
        this.request = request;
        // isMovie decides the title, whether the operation spinner and download panel are shown,
        // and whether OK may skip the download.
        this.isMovie = DownloadManager.isMovie(request.getMimeType());
        if (this.isMovie) {
            setTitle(R.string.conf_general_movie);
        } else {
            setTitle(R.string.conf_general_download_title);
        }
        this.rootPanel = LayoutInflater.from(activity).inflate(R.layout.dialog_download, null);
        setView(rootPanel);

        init();
    }

    private void init() {
        final Spinner operationSpinner = (Spinner)rootPanel.findViewById(R.id.MovieDialogSpinner);
        final EditText fileNameText = (EditText)rootPanel.findViewById(R.id.MovieDialogSpinnerFileName);
        final Spinner completeSpinner = (Spinner)rootPanel.findViewById(R.id.MovieDialogSpinnerComplete);

        setCancelable(true);
        setButton(DialogInterface.BUTTON_POSITIVE, App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // 再生・共有を選択した場合
                if (isMovie) {
                    // The operation spinner lists array entries 1 to 3, so position p shows entry
                    // p+1. Position 0 plays, position 2 shares the URL as plain text, and position
                    // 1 falls through to the download.
                    if (operationSpinner.getSelectedItemPosition() == 0) {
                        HabitWebView.callImplicitIntent(request.getUrl(), request.getMimeType());
                        return;
                    } else if (operationSpinner.getSelectedItemPosition() == 2) {
                        IntentManager.startShare(null, request.getUrl(), "", "text/plain");
                        return;
                    }
                }

                // ダウンロードの場合はファイル情報を設定する
                File folder = selectFolder;
                String name = fileNameText.getText().toString();
                // A cleared name field falls back to a name derived from the folder, URL, content
                // disposition and MIME type.
                if (name.isEmpty()) {
                    name = IOUtil.getFileName(folder, request.getUrl(), request.getContentDispotion(), request.getMimeType());
                }

                // The folder is remembered only when it differs from the default download folder,
                // so the next dialog can list it as a second choice.
                if (!DownloadManager.getDownloadFolder().getAbsolutePath().equals(selectFolder.getAbsolutePath())) {
                    App.setPreferenceString("conf_download_before_folder",
                            selectFolder.getAbsolutePath().replaceAll(Pattern.quote("¥¥"), "/"));
                }

                request.setSaveDirectory(selectFolder.getAbsolutePath());
                request.setSaveFileName(IOUtil.duplicateName(folder, name));
                // The completion spinner has two entries, so 0 or 1 is stored.
                request.setCompleteOperation(completeSpinner.getSelectedItemPosition());
                DownloadManager.startDownload(activity, request);
            }
        });

        setButton(DialogInterface.BUTTON_NEGATIVE, App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Drops any connection the request already holds; a failure is ignored so that
                    // dismiss still runs.
                    if (request.getConnection() != null) {
                        request.getConnection().disconnect();
                    }
                } catch(Exception e) {
                    // ignore
                }
                dialog.dismiss();
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A directory already set on the request overrides the default download folder.
        if (!Is.isBlank(request.getSaveDirectory())) {
            selectFolder = new File(request.getSaveDirectory());
        }

        String filename = request.getSaveFileName();
        if (Is.isBlank(filename)) {
            filename = IOUtil.getFileName(selectFolder, request.getUrl(), request.getContentDispotion(), request.getMimeType());
        }

        Uri.parse(request.getUrl());

        final ViewGroup downloadPanel = (ViewGroup)rootPanel.findViewById(R.id.MovieDialogDownloadPanel);
        // Movies start with the panel hidden; the operation listener shows it only when position
        // 1, download, is picked.
        if (!isMovie) {
            downloadPanel.setVisibility(View.VISIBLE);
        } else {
            downloadPanel.setVisibility(View.GONE);
        }

        EditText fileNameText = (EditText)rootPanel.findViewById(R.id.MovieDialogSpinnerFileName);
        fileNameText.setText(filename);

        // Entries are the current folder, then the remembered folder if non-blank and different,
        // then "other folder" last. For example, default /a and remembered /b give [/a, /b,
        // other].
        final ArrayAdapter<String> folderAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
        folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        folderAdapter.add(selectFolder.getAbsolutePath());
        String beforeFolder = App.getPreferenceString("conf_download_before_folder", "");
        if (!Is.isBlank(beforeFolder) && !selectFolder.getAbsolutePath().equals(beforeFolder)) {
            folderAdapter.add(beforeFolder);
        }
        folderAdapter.add(App.getStrings(R.string.conf_general_download_other_folder));
        final Spinner folderSpinner = (Spinner)rootPanel.findViewById(R.id.MovieDialogSpinnerFolder);
        folderSpinner.setAdapter(folderAdapter);
        folderSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Picking the last entry opens a directory chooser that starts at the current
                // folder.
                if (folderAdapter.getCount() - 1 == position) {
                    final FileChooseDialog dialog = new FileChooseDialog(activity);
                    dialog.setSelectDirectory(true);
                    dialog.show(selectFolder.getPath(), null, new FileChooseDialog.OnSelectListener() {
                        public void OnSelect(File file) {
                            selectFolder = file;
                            // A folder already listed is simply selected; the resulting selection
                            // event sets selectFolder from that entry.
                            for(int i = 0; i < folderAdapter.getCount(); i++) {
                                String value = folderAdapter.getItem(i);
                                if (value.equals(file.getPath())) {
                                    folderSpinner.setSelection(i);
                                    return;
                                }
                            }
                            // A new folder is inserted just before the last entry and selected,
                            // with change notification paused so the list refreshes once. Example:
                            // [/a, other] plus /c becomes [/a, /c, other], and index 1 is
                            // selected.
                            folderAdapter.setNotifyOnChange(false);
                            folderAdapter.insert(file.getPath(), folderAdapter.getCount() - 1);
                            folderSpinner.setSelection(folderAdapter.getCount() - 2);
                            folderAdapter.setNotifyOnChange(true);
                            folderAdapter.notifyDataSetChanged();
                        }

                        public void OnCancel() {
                            // Cancelling selects the entry just before "other folder", so the
                            // spinner never rests on the chooser entry.
                            folderSpinner.setSelection(folderAdapter.getCount() - 2);
                        }
                    });
                } else {
                    selectFolder = new File(folderAdapter.getItem(position));
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<String> completeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
        completeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        completeAdapter.add(App.getResourceArrayStringValue(R.array.conf_general_download_complete_array, 0, ""));
        completeAdapter.add(App.getResourceArrayStringValue(R.array.conf_general_download_complete_array, 1, ""));
        Spinner completeSpinner = (Spinner)rootPanel.findViewById(R.id.MovieDialogSpinnerComplete);
        completeSpinner.setAdapter(completeAdapter);
        // The stored completion choice must be 0 or 1 to match the two entries added above.
        completeSpinner.setSelection(App.getPreferenceInt("conf_general_download_complete_operation", 0));

        Spinner operationSpinner = (Spinner)rootPanel.findViewById(R.id.MovieDialogSpinner);
        if (!isMovie) {
            operationSpinner.setVisibility(View.GONE);
        } else {
            ArrayAdapter<String> operationAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
            operationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            operationAdapter.add(App.getResourceArrayStringValue(R.array.conf_general_movie_array, 1, ""));
            operationAdapter.add(App.getResourceArrayStringValue(R.array.conf_general_movie_array, 2, ""));
            operationAdapter.add(App.getResourceArrayStringValue(R.array.conf_general_movie_array, 3, ""));
            operationSpinner.setAdapter(operationAdapter);
            operationSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    if (position == 0) {
                        downloadPanel.setVisibility(View.GONE);
                    } else if (position == 1) {
                        downloadPanel.setVisibility(View.VISIBLE);
                    } else if (position == 2) {
                        downloadPanel.setVisibility(View.GONE);
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }
}
