/*
 * Shows a single-choice list of actions, built from two parallel string arrays, and returns the
 * chosen action id together with the caller's key through setResult. A caller starts it with show,
 * passing the id it has now and a key. onCreate stores both, then showDialog(0) makes
 * onCreateDialog build the list and highlight the matching row. Picking row 54 or 98 opens the
 * application or URL chooser instead; onActivityResult then stores the returned IntentInfo with
 * TableIntent.insert and returns the new row number as the action id. Picking any other changed
 * action first deletes the old stored intent when the old id was above TableIntent.ID_START.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractDialogActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.ActionInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Model.IntentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Table.TableIntent;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Sets RESULT_OK with both extras only when a choice is made; the cancel button, back, an outside
 * touch and re-picking the current id all finish with no result set.
 */
public class ActionSelectDialog extends AbstractDialogActivity {

	/** PUBLIC：リクエストコード */
	public static final int REQUEST_ACTIONSELECT = 503;

	/** PUBLIC：リクエストパラメータ(アクションID) */
	public static final String REQUEST_RESULT_ACTIONID = "ACTIONID";

	/** PUBLIC：リクエストパラメータ(キー) */
	public static final String REQUEST_RESULT_KEY = "KEY";

	/** 内部：アクションID */
	private int nowActionId = 0;

	/** 内部：インテントキー */
	private String intentKey = null;

	/** 内部：アダプタ */
	private ItemAdapter adapter = null;

	/**
	 * 完了
	 * @param nActionId
	 */
	private void complete(int nActionId) {
		// 結果返却
		Intent i = new Intent();
		// The chosen id goes out under the same extra name that show used for the current id; the
		// key is echoed from onCreate and is null if the launching intent had none.
		i.putExtra(REQUEST_RESULT_ACTIONID, nActionId);
		i.putExtra(REQUEST_RESULT_KEY, this.intentKey);
		setResult(RESULT_OK, i);

		// 終了
		doFinish();
	}

	/**
	 * 終了
	 */
	private void doFinish() {

		// 終了
		finish();
	}

	/**
	 * Activity を取得
	 * @return Activity
	 */
	private Activity getActivity() {
		// Returns the activity itself so the anonymous click listener in onCreateDialog, where
		// this means the listener, can hand it to the chooser dialogs.
		return this;
	}

	/**
	 * 表示
	 * @param act
	 * @param nowId
	 * @param key
	 */
	public static void show(Activity act, int nowId, String key) {
		Intent intent = new Intent(act, ActionSelectDialog.class);
		intent.putExtra(REQUEST_RESULT_ACTIONID, nowId);
		intent.putExtra(REQUEST_RESULT_KEY, key);
		// The result comes back to act.onActivityResult under REQUEST_ACTIONSELECT.
		act.startActivityForResult(intent, REQUEST_ACTIONSELECT);
	}

	/**
	 * 表示
	 * @param act
	 * @param f
	 * @param nowId
	 * @param key
	 */
	public static void show(Activity act, Fragment f, int nowId, String key) {
		Intent intent = new Intent(act, ActionSelectDialog.class);
		intent.putExtra(REQUEST_RESULT_ACTIONID, nowId);
		intent.putExtra(REQUEST_RESULT_KEY, key);
		// This overload starts from the fragment, so the result goes to the fragment's
		// onActivityResult rather than the activity's.
		f.startActivityForResult(intent, REQUEST_ACTIONSELECT);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Stays 0 for any other request code; the second switch ignores those codes, so insert is
		// only reached with one of the two bases.
		int parentidbase = 0;

		switch (requestCode) {
		case ApplicationSelectDialog.REQUEST_SELECT_APPLICATION:
			parentidbase = TableIntent.ID_START;
			break;

		case UrlSelectDialog.REQUEST_SELECT_URL:
			parentidbase = TableIntent.ID_START_URL;
			break;
		}

		// システムインテント
		switch (requestCode) {
		// インテント編集ダイアログ
		case ApplicationSelectDialog.REQUEST_SELECT_APPLICATION:
			// プラグイン編集ダイアログ
		case UrlSelectDialog.REQUEST_SELECT_URL:
			// A cancelled chooser or a missing IntentInfo leaves this dialog open and inserts
			// nothing.
			if (resultCode == android.app.Activity.RESULT_OK && data != null) {

				// 選択されたインテント情報を受け取る
				data.setExtrasClassLoader(IntentInfo.class.getClassLoader());
				// The class loader set just above lets the extras be unpacked back into an
				// IntentInfo.
				IntentInfo info = data.getParcelableExtra("intentinfo");
				// The row number from TableIntent.insert is cast to int and returned to the caller
				// as the action id.
				if (info != null) {

					// インテント情報を登録
					long intentNo = TableIntent.insert(info, parentidbase);

					// 完了
					complete((int)intentNo);
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// テーマ設定
		ThemeManager.applyDialogTheme(this);

		// The theme is applied before super.onCreate so it is already in effect when the activity
		// sets up its window.
		super.onCreate(savedInstanceState);

		// 基底レイアウト設定
		setContentView(R.layout.dialog_common_layout);

		// インテント
		Intent intent = getIntent();
		// Without an intent, nowActionId stays 0 and intentKey stays null, so the row with id 0,
		// or else the first row, is highlighted.
		if (intent != null) {

			// 現在のアクションID
			this.nowActionId = intent.getIntExtra(REQUEST_RESULT_ACTIONID, 0);

			// インテントキー
			this.intentKey = intent.getStringExtra(REQUEST_RESULT_KEY);
		}

		// ダイアログ表示
		showDialog(0);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		// A display copy. An id for a stored intent is mapped to one of the two chooser rows,
		// while nowActionId keeps the real id for the click handler's checks and delete.
		int nowId = this.nowActionId;

		// Only ids strictly above TableIntent.ID_START are looked up as stored intents; smaller
		// ids are matched against the list directly.
		if (nowId > TableIntent.ID_START) {
			IntentInfo info = TableIntent.getActionIntentInfo(nowId);

			// インテントの種類に応じて URI選択 または アプリケーション選択 を選択状態にする
			if (info != null && !(info.getKind() == 0 || info.getKind() == 1 || info.getKind() == 2 || info.getKind() == 3)) {
				// Any kind other than 0 to 3 highlights row 98, which opens the URL chooser. Kinds
				// 0 to 3 highlight row 54, the application chooser. A null info also falls through
				// to 54.
				nowId = 98;
			}
			else {
				nowId = 54;
			}
		}

		// 選択されたアイテム
		int selectItem = 0;

		// 項目
		String[] nameArray = App.getResourceArrayStringsValue(R.array.quickmenu_item);
		// Read in parallel with nameArray, so idArray[i] is the id of nameArray[i]. It needs at
		// least as many entries as nameArray, since the loop runs over the names' length.
		String[] idArray = App.getResourceArrayStringsValue(R.array.quickmenu_item_values);

		int cnt = nameArray.length;
		List<ActionInfo> list = new ArrayList<ActionInfo>();
		for (int i=0; i<cnt; i++) {
			ActionInfo info = new ActionInfo();
			info.setActionId(Util.parseInt(idArray[i]));
			info.setActionName(nameArray[i]);
			list.add(info);

			// 選択されたアクションに一致した場合
			if (info.getActionId() == nowId) {
				// If no id matches, selectItem stays 0 and the first row is highlighted; if
				// several match, the last one wins.
				selectItem = i;
			}
		}

		// アダプタ生成
		this.adapter = new ItemAdapter(this, list, selectItem);

		// ダイアログ生成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// ダイアログ タイトル
		builder.setTitle(App.getStrings(R.string.conf_quickmenu_select_menu));

		// ダイアログをキャンセル可能
		builder.setCancelable(true);

		// アダプタを設定し選択された時に呼び出されるリスナを登録
		builder.setSingleChoiceItems(this.adapter, selectItem, new DialogInterface.OnClickListener() {
			// which is the row index, so adapter.getItem(which) returns the ActionInfo built in
			// the loop. The 54 and 98 checks come before the unchanged check, so tapping the
			// highlighted row 54 opens the application chooser again instead of finishing.
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// 選択項目
				int nActionId = adapter.getItem(which).getActionId();

				// アプリケーション選択
				if (nActionId == 54) {
					// アプリケーション選択ダイアログ表示
					ApplicationSelectDialog.showAll(getActivity());
				}
				// URI選択
				else if (nActionId == 98) {
					// URI選択ダイアログ表示
					UrlSelectDialog.showAll(getActivity());
				}
				// 選択項目に変化がない場合
				else if (nowActionId == nActionId) {
					// 終了
					doFinish();
				}
				else {

					// インテント情報の削除
					if (nowActionId > TableIntent.ID_START) {
						// The old stored intent row is removed once the slot switches to a
						// different plain action, before the new id is returned.
						TableIntent.delete(nowActionId);
					}

					// 返却
					complete(nActionId);
				}
			}
		});

		// キャンセルボタンがクリックされたときに呼び出されるリスナを登録
		builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// 終了
				doFinish();
			}
		});

		// キャンセル時に呼び出されるリスナを登録
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				// 終了
				doFinish();
			}
		});

		// 生成
		AlertDialog dialog = builder.create();

		// ダイアログ以外をタッチするとキャンセル
		dialog.setCanceledOnTouchOutside(true);

		// An outside touch cancels the dialog, which reaches the OnCancelListener and finishes the
		// activity with no result.
		return dialog;
	}

	/**
	 * アイテムアダプタ
	 */
	private static class ItemAdapter extends ArrayAdapter<ActionInfo> {

		/** テーマ */
		private ThemeInfo theme = ThemeManager.getSelectThemeInfo();

		/** 選択アイテム */
		private int select = 0;

		/**
		 * 指定のコンテキストとリストを指定して ArrayAdapter を生成する。
		 * @param context コンテキスト
		 * @param list アクション一覧
		 * @param nSelect 選択アイテム
		 */
		public ItemAdapter(final Context context, final List<ActionInfo> list, int nSelect) {
			// dialog_actionselect_item is the row layout. nSelect is the index of the row painted
			// with the theme highlight and stays fixed for the adapter's lifetime.
			super(context, R.layout.dialog_actionselect_item, list);

			this.select = nSelect;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// ビューが指定されている場合は再利用する
			if (convertView != null) {
				view = convertView;
			}
			// ビューが指定されていない場合は生成する
			else {
				view = (View)App.inflate(getContext(), R.layout.dialog_actionselect_item, parent, false);
			}

			// Both branches set the background because convertView may be a recycled row that was
			// highlighted before.
			if (this.select == position) {
				view.setBackgroundColor(this.theme.getThemeHightlight());
			}
			else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			// アイテムの取得
			ActionInfo item = getItem(position);

			// アイコン設定
			ImageView iconImageView = (ImageView)view.findViewById(R.id.DialogActionSelectItemIconImageView);

			// Called before rebinding, since a reused image view may still be linked to a load for
			// its earlier row.
			AsyncImageViewLoader.cancelTask(iconImageView);

			Bitmap bitmap = null;
			// ステータス取得
			final int status = MainController.getInstance().getActionToolbarManager().getStatus(3, item.getActionId());

			// The cache lookup takes the same id, status, colour mode and theme as the async load
			// below, and the status from the line above is shared by both.
			bitmap = MainController.getInstance().getActionToolbarManager().getIconCache(item.getActionId(), status, ActionToolbarManager.IconColor.Theme, this.theme);

			// キャッシュにない場合
			if (bitmap == null) {
				// アイコンを非同期ロード
				AsyncImageViewLoader.loadImage(App.getHandler(), iconImageView, new IImageLoadTask() {
					// Only records cancellation for the loader; loadImage itself does not read it.
					private boolean cancel = false;

					@Override
					public void cancel() {
						this.cancel = true;
					}

					@Override
					public boolean isCancel() {
						return this.cancel;
					}

					@Override
					public Bitmap loadImage() {
						return MainController.getInstance().getActionToolbarManager().getIcon(item.getActionId(), status, ActionToolbarManager.IconColor.Theme, theme);
					}
				});
			}
			// アイコンを設定
			else {
				iconImageView.setImageBitmap(bitmap);
			}

			// アクション名設定
			TextView tv = (TextView)view.findViewById(R.id.DialogActionSelectItemNameText);
			tv.setText(item.getActionName());
			return view;
		}
	}
}
