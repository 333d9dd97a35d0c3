/*
 * Lets the user walk the file system through a chain of list alert dialogs and reports a chosen
 * file or directory to a listener. show parses the extension filter and stores the listener, then
 * showInternal lists one directory, sorts it, prepends a parent entry and opens a dialog whose
 * item taps come back to onClick(DialogInterface, int). Tapping a directory lists it in a new
 * dialog. A file tap in file mode, or OK in directory mode, ends with OnSelect, and Cancel ends
 * with OnCancel. The files field is replaced on every listing and is indexed directly by the
 * tapped position.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Comparator.FileNameComparator;

/**
 * ファイル選択ダイアログ
 */
public class FileChooseDialog extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {

	/** コンテキスト */
	private Context context = null;

	/** ディレクトリ選択 */
	private boolean selectDirectory = false;

	/** 候補ファイル一覧 */
	private List<File> files = null;

	/** 現在選択中ディレクトリ */
	private File nowDirectory = null;

	/** 拡張子フィルター */
	private String[] filterExt = null;

	/** 選択リスナー */
	private OnSelectListener selectListener = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
	public FileChooseDialog(Context context) {
		super();

		// This context, not the class itself, is used to build every dialog and to look up
		// strings.
		this.context = context;
	}

	/**
	 * コンテキスト
	 * 
	 * @return コンテキスト
	 */
	private Context getContext() {
		return this.context;
	}

	/**
	 * ディレクトリ選択モードか
	 * 
	 * @return trueの場合ディレクトリを選択する
	 */
	public boolean isSelectDirectory() {
		return selectDirectory;
	}

	/**
	 * ディレクトリ選択モードか
	 * 
	 * @param selectDirectory trueの場合ディレクトリを選択する
	 */
	public void setSelectDirectory(boolean selectDirectory) {
		this.selectDirectory = selectDirectory;
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Each step opens a fresh dialog instead of updating this one, so the current one is
		// closed first.
		dialog.dismiss();
		Object select = null;
		// Only positions inside the current list pick an entry; any other value leaves select null
		// and nothing happens.
		if (which >= 0 && which < this.getFiles().size()) {
			select = this.getFiles().get(which);
		}
		if (select != null) {
			// In directory mode, tapping a directory, including the "../" parent entry, descends
			// into it. Choosing a directory there is done only with the OK button.
			if (this.isSelectDirectory()) {
				if (((File)select).isDirectory()) {
					this.showInternal(((File)select).getAbsolutePath());
				}
			} else {
				if ((((File)select).isDirectory())) {
					this.showInternal(((File)select).getAbsolutePath());
				} else {
					// Exceptions thrown by the listener are caught and dropped here and in both
					// button handlers.
					this.finish();
					if (this.getSelectListener() != null) {
						try {
							this.getSelectListener().OnSelect((File)select);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	/**
	 * ダイアログ共通処理
	 */
	private void showInternal(String dir) {
		// A null or empty path, or a path that does not exist, falls back to the external storage
		// directory.
		if (dir == null || dir.isEmpty()) {
			dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		File file = new File(dir);
		if (!file.exists()) {
			file = Environment.getExternalStorageDirectory();
		}

		// 選択中ファイル
		this.setNowDirectory(file);
		
		// ファイル一覧
		File[] files = file.listFiles();
		List<File> fileList = new ArrayList<File>();
		if (files != null) {
			for (File f : files) {
				// Directory mode keeps only directories. File mode keeps every entry that passes
				// the extension filter.
				if (f.isDirectory() || !this.isSelectDirectory()) {
					if (this.isFilterExt(f)) {
						fileList.add(f);
					}
				}
			}
		}
		// Sorting comes before the labels are built, so labels and files share one order.
		Collections.sort(fileList, new FileNameComparator());
		List<String> fileNameList = new ArrayList<String>();
		for (File f : fileList) {
			if (f.isDirectory()) {
				// A trailing slash marks directories in the list.
				fileNameList.add(f.getName() + "/");
			} else {
				fileNameList.add(f.getName());
			}
		}
		
		// /storage問題
		File root = Environment.getExternalStorageDirectory();
		// root becomes the parent of the external storage directory. It is used only to hide OK
		// while that directory is listed.
		if (root.getParentFile() != null) {
			root = root.getParentFile();
		}

		// ../を追加
		if (file.getParentFile() != null && !"/storage".equals(file.getAbsolutePath()) && !"/storage/".equals(file.getAbsolutePath())) {
			// "../" is inserted at index 0 of both lists, so indexes stay aligned. It is left out
			// at the file system root and for the /storage path itself.
			fileList.add(0, file.getParentFile());
			fileNameList.add(0, "../");
		}

		// ファイル一覧設定
		this.setFiles(fileList);

		// アラートダイアログ
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		// The back key cannot close the dialog, so each listing ends only through an item, OK or
		// Cancel.
		builder.setCancelable(false);
		builder.setTitle(file.getName());
		builder.setItems(fileNameList.toArray(new String[1]), this);
		// OK appears only in directory mode and, when tapped, returns the directory currently
		// listed.
		if (this.isSelectDirectory() && !root.getAbsolutePath().equals(file.getAbsolutePath())) {
			builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					FileChooseDialog.this.finish();
					if (FileChooseDialog.this.getSelectListener() != null) {
						try {
							FileChooseDialog.this.getSelectListener().OnSelect(FileChooseDialog.this.getNowDirectory());
						} catch (Exception e) {
						}
					}
				}
			});
		}
		builder.setNegativeButton(context.getResources().getString(R.string.dialog_exit_cancel), new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				FileChooseDialog.this.finish();
				if (FileChooseDialog.this.getSelectListener() != null) {
					try {
						FileChooseDialog.this.getSelectListener().OnCancel();
					} catch (Exception e) {
					}
				}
			}
		});
		builder.show();
	}

	/**
	 * ファイル一覧
	 * 
	 * @return ファイル一覧
	 */
	private List<File> getFiles() {
		return this.files;
	}

	/**
	 * ファイル一覧
	 * 
	 * @param files ファイル一覧
	 */
	private void setFiles(List<File> files) {
		this.files = files;
	}

	/**
	 * 現在選択中ディレクトリ
	 * 
	 * @return 現在選択中ディレクトリ
	 */
	private File getNowDirectory() {
		return this.nowDirectory;
	}

	/**
	 * 現在選択中ディレクトリ
	 * 
	 * @param nowDirectory 現在選択中ディレクトリ
	 */
	private void setNowDirectory(File nowDirectory) {
		this.nowDirectory = nowDirectory;
	}

	/**
	 * 拡張子フィルター
	 * 
	 * @return 拡張子フィルター
	 */
	private String[] getFilterExt() {
		return this.filterExt;
	}

	/**
	 * 拡張子フィルター
	 * 
	 * @param filterExt 拡張子フィルター
	 */
	private void setFilterExt(String[] filterExt) {
		this.filterExt = filterExt;
	}

	/**
	 * 選択リスナー
	 * 
	 * @return 選択リスナー
	 */
	private OnSelectListener getSelectListener() {
		return selectListener;
	}

	/**
	 * 選択リスナー
	 * 
	 * @param selectListener 選択リスナー
	 */
	private void setSelectListener(OnSelectListener selectListener) {
		this.selectListener = selectListener;
	}

	/**
	 * 拡張子フィルターの対象か
	 * 
	 * @param file 対象ファイル
	 * @return trueの場合対象
	 */
	private boolean isFilterExt(File file) {
		// Directories always pass, and a null or empty filter passes every file. Otherwise the
		// lowercased name must end with one of the suffixes. With filter "htm", "Index.HTM" passes
		// and so does "page.xhtm", since the suffix is matched without a dot.
		boolean isTarget = true;
		if (!file.isDirectory()) {
			String[] filterExt = this.getFilterExt();
			if (filterExt != null && filterExt.length != 0) {
				 isTarget = false;
				 String fileName = file.getName().toLowerCase();
				 for (String ext : filterExt) {
					 if (fileName.endsWith(ext)) {
						 isTarget = true;
						 break;
					 }
				 }
			}
		}
		return isTarget;
	}

	/**
	 * ファイル選択ダイアログを表示する
	 * 
	 * @param dir 表示パス
	 * @param filterExt 拡張子フィルター
	 * @param listener 選択リスナー
	 */
	public void show(String dir, String filterExt, OnSelectListener listener) {
		// The filter string is split on ";", empty pieces are dropped and the rest is lowercased.
		// For example, ".html;;.TXT" becomes [".html", ".txt"]. A null or empty string leaves the
		// stored filter as it was.
		if (filterExt != null && !filterExt.isEmpty()) {
			String[] fes = filterExt.split(";");
			List<String> fel = new ArrayList<String>();
			for (String fe : fes) {
				if (!fe.isEmpty()) {
					fel.add(fe.toLowerCase());
				}
			}
			this.setFilterExt(fel.toArray(new String[1]));
		}
		this.setSelectListener(listener);
		this.showInternal(dir);
	}

	/** 選択リスナーインターフェース */
	public static interface OnSelectListener {
		/**
		 * 選択された
		 * 
		 * @param directory 選択ファイル
		 */
		public void OnSelect(File directory);

		/**
		 * 選択キャンセルされた
		 */
		public void OnCancel();
	}

}
