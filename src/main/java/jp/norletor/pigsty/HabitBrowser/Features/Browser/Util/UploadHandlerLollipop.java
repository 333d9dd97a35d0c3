/*
 * Handles a page's file input on Lollipop and later. openFileChooser keeps the Uri[] callback,
 * turns the page's FileChooserParams into a picker intent, and opens a chooser with request code
 * 5403. onResult converts the returned Intent into an array and answers the callback once; exit
 * answers null if no result was delivered. The static uploadHandler field keeps the instance
 * between opening the picker and the activity result.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * ページのファイル選択（input type=file、5.0以降）
 * ファイル選択画面を開き、結果（BrowserActivity.onActivityResult 5403）をページへ返す。
 *
 */
public class UploadHandlerLollipop {

	// 定数：

	/** ファイル選択のリクエストコード（BrowserActivity.onActivityResult） */
	private static final int REQUEST_CODE = 5403;

	// 変数：

	/** 選択中のハンドラ */
	public static UploadHandlerLollipop uploadHandler = null;

	/** 結果の通知先（通知済みの場合はnull） */
	private ValueCallback<Uri[]> filePathCallback = null;

	// メソッド：

	/**
	 * ファイル選択画面を開く
	 * @param filePathCallback 結果の通知先
	 * @param fileChooserParams ページの指定（MIMEタイプ・複数選択）
	 */
	public void openFileChooser(ValueCallback<Uri[]> filePathCallback,
			WebChromeClient.FileChooserParams fileChooserParams) {
		this.filePathCallback = filePathCallback;
		Intent intent = fileChooserParams.createIntent();
		// The extra lets pickers that honour it return several items, which onResult reads from
		// ClipData.
		if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		MainController.getInstance().getActivity().startActivityForResult(
				Intent.createChooser(intent, App.getStrings(R.string.dialog_select_file_title)), REQUEST_CODE);
	}

	/**
	 * 選択結果をページへ返す
	 * @param resultCode 結果コード
	 * @param data 結果データ（複数選択時はClipData）
	 */
	public void onResult(int resultCode, Intent data) {
		// results stays null on a non-OK code, a null intent or an intent with no Uri, and that
		// null is passed on as "no file".
		Uri[] results = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			ClipData clipData = data.getClipData();
			// ClipData is checked first because multi-select pickers put their files there; a
			// single pick may carry only getData. Three picked files give an array of length 3,
			// and one file without ClipData gives a one-element array.
			if (clipData != null && clipData.getItemCount() > 0) {
				results = new Uri[clipData.getItemCount()];
				for (int i = 0; i < results.length; i++) {
					results[i] = clipData.getItemAt(i).getUri();
				}
			} else if (data.getData() != null) {
				results = new Uri[] { data.getData() };
			}
		}
		if (this.filePathCallback != null) {
			this.filePathCallback.onReceiveValue(results);
			this.filePathCallback = null;
		}
	}

	/**
	 * 選択を終了する（未通知の場合は選択なしで返す）
	 */
	public void exit() {
		if (this.filePathCallback != null) {
			this.filePathCallback.onReceiveValue(null);
			this.filePathCallback = null;
		}
	}
}
