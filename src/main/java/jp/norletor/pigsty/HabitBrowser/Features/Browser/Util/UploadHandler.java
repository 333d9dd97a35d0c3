/*
 * Connects a page's file input to the system picker on pre-Lollipop WebViews. openFileChooser
 * stores the page's callback and opens a chooser for ACTION_GET_CONTENT with request code 403. The
 * activity passes the result to onResult, which gives the picked Uri, or null on cancel or missing
 * data, to that callback. The static uploadHandler field holds the active instance between those
 * two calls. exit answers null if nothing was sent yet, so the page is not left waiting.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * ページのファイル選択（input type=file、5.0未満）
 * ファイル選択画面を開き、結果（BrowserActivity.onActivityResult 403）をページへ返す。
 *
 */
public class UploadHandler {

	// 定数：

	/** ファイル選択のリクエストコード（BrowserActivity.onActivityResult） */
	private static final int REQUEST_CODE = 403;

	// 変数：

	/** 選択中のハンドラ */
	public static UploadHandler uploadHandler = null;

	/** 結果の通知先（通知済みの場合はnull） */
	private ValueCallback<Uri> uploadMessage = null;

	// メソッド：

	/**
	 * ファイル選択画面を開く
	 * @param uploadMsg 結果の通知先
	 * @param acceptType 受け付けるMIMEタイプ（例：image/*）
	 * @param capture 撮影指定（未使用）
	 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		this.uploadMessage = uploadMsg;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// CATEGORY_OPENABLE limits the choices to content that can be opened as a stream.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(acceptType);
		MainController.getInstance().getActivity().startActivityForResult(
				Intent.createChooser(intent, App.getStrings(R.string.dialog_select_file_title)), REQUEST_CODE);
	}

	/**
	 * 選択結果をページへ返す
	 * @param resultCode 結果コード
	 * @param data 結果データ
	 */
	public void onResult(int resultCode, Intent data) {
		Uri result = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			result = data.getData();
		}
		if (this.uploadMessage != null) {
			this.uploadMessage.onReceiveValue(result);
			// Clearing the callback turns a second result or a later exit into a no-op, so the
			// callback receives exactly one value.
			this.uploadMessage = null;
		}
	}

	/**
	 * 選択を終了する（未通知の場合は選択なしで返す）
	 */
	public void exit() {
		if (this.uploadMessage != null) {
			this.uploadMessage.onReceiveValue(null);
			this.uploadMessage = null;
		}
	}
}
