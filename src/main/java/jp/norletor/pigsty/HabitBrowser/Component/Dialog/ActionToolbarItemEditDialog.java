/*
 * Edits the six gesture slots of one action toolbar entry (tap, long tap and the four swipe
 * directions) and saves the entry to TableActionToolbar. onCreate loads the entry for the id
 * passed to show and clears any slot whose stored intent no longer resolves. If no entry is found
 * it falls back to a new ActionToolbarInfo, then showDialog(0) makes onCreateDialog build the
 * inner dialog. Tapping a slot opens ActionSelectDialog with that slot's id and a key string.
 * onActivityResult writes the returned id into the slot named by the key and calls apply to redraw
 * the dialog.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractDialogActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Model.ActionToolbarInfo;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Table.TableActionToolbar;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Model.IntentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Table.TableIntent;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * The activity and its inner dialog share state: info is the one record that both of them edit and
 * that ok saves, and dialog must exist before any selector result arrives.
 */
public class ActionToolbarItemEditDialog extends AbstractDialogActivity {

	/** PUBLIC 定数：リクエスト定数、アクションツールバーアイテム */
	public static final int REQUEST_ACTIONTOOLBARITEMEDIT = 903;

	/** 内部：実データ */
	private ActionToolbarInfo info = null;

	/** 内部：ダイアログ */
	private InnerActionToolbarItemEditDialog dialog = null;

	/**
	 * 終了
	 */
	private void exit() {

		// 終了
		finish();
	}

	/**
	 * OK
	 */
	private void ok() {

		// IDが未設定の場合は新規
		if (this.info.getId() == 0) {

			// 登録順番を設定
			info.setSort(TableActionToolbar.getNewOrder());

			// 新規登録
			TableActionToolbar.insert(this.info);
		}
		// 更新
		else {
			// 更新
			TableActionToolbar.update(this.info);
		}

		// 変更あり
		setResult(RESULT_OK);

		// 終了
		finish();
	}

	/**
	 * 表示
	 * @param activity
	 * @param fragment
	 * @param actionToolbarId
	 */
	public static void show(final Activity activity, final Fragment fragment, final long actionToolbarId) {
		Intent intent = new Intent(activity, ActionToolbarItemEditDialog.class);
		// Sent as a long and read back with getLongExtra, which defaults to 0, so a missing id or
		// an id of 0 leads to an empty record.
		intent.putExtra("id", actionToolbarId);
		// Started from the fragment, so the RESULT_OK set in ok reaches the fragment's
		// onActivityResult. The cancel paths set no result, which Android delivers as
		// RESULT_CANCELED.
		fragment.startActivityForResult(intent, REQUEST_ACTIONTOOLBARITEMEDIT);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// アクション選択ダイアログ
		if (requestCode == ActionSelectDialog.REQUEST_ACTIONSELECT) {
			// Only a confirmed choice changes the record. The key is the string that the slot's
			// click listener passed to ActionSelectDialog.show, echoed back unchanged. Case is
			// ignored, and a null or unknown key changes nothing.
			if (resultCode == RESULT_OK && data != null) {

				// アクションID
				int actionId = data.getIntExtra(ActionSelectDialog.REQUEST_RESULT_ACTIONID, 0);

				// キーを抽出
				String key = data.getStringExtra(ActionSelectDialog.REQUEST_RESULT_KEY);

				// タップを指定
				if ("tap".equalsIgnoreCase(key)) {
					this.info.setTap(actionId);
					// dialog is non-null here because showDialog(0) in onCreate created it before
					// any slot panel could launch the selector. apply redraws all six slots, not
					// just the one that changed.
					this.dialog.apply();
				}
				// ロングタップを指定
				else if ("longtap".equalsIgnoreCase(key)) {
					this.info.setLongTap(actionId);
					this.dialog.apply();
				}
				// 上スワイプを指定
				else if ("swipetop".equalsIgnoreCase(key)) {
					this.info.setSwipeTop(actionId);
					this.dialog.apply();
				}
				// 下スワイプを指定
				else if ("swipebottom".equalsIgnoreCase(key)) {
					this.info.setSwipeBottom(actionId);
					this.dialog.apply();
				}
				// 左スワイプを指定
				else if ("swipeleft".equalsIgnoreCase(key)) {
					// For example, choosing id 12 under the key "swipeleft" sets swipeLeft to 12
					// and leaves the other five slots as they were.
					this.info.setSwipeLeft(actionId);
					this.dialog.apply();
				}
				// 右スワイプを指定
				else if ("swiperight".equalsIgnoreCase(key)) {
					this.info.setSwipeRight(actionId);
					this.dialog.apply();
				}
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// テーマ設定
		ThemeManager.applyDialogTheme(this);

		// The theme is applied before super.onCreate so the window is created with the dialog
		// theme.
		super.onCreate(savedInstanceState);

		// 基底レイアウト設定
		setContentView(R.layout.dialog_common_layout);

		// インテント
		Intent intent = getIntent();
		// With no intent, info stays null and the empty record further down is used.
		if (intent != null) {

			// アクションツールバー1件分のID
			long id = intent.getLongExtra("id", 0);

			// May return null for an unknown id; the null check below skips the slot cleanup and
			// the fallback creates an empty record.
			this.info = TableActionToolbar.getToolbarInfo(id);

			// 未存在のインテントは未設定にする
			if (this.info != null) {

				// インテントが存在しない場合は無効化
				if (this.info.getTap() > TableIntent.ID_START) {
					// A slot above TableIntent.ID_START refers to a stored intent. If the lookup
					// returns null, the slot is cleared to 0, so a slot whose stored intent row
					// was deleted is both shown and saved as 0. The same check repeats for each
					// slot below.
					IntentInfo tmp = TableIntent.getActionIntentInfo(this.info.getTap());
					if (tmp == null) {
						this.info.setTap(0);
					}
				}

				// インテントが存在しない場合は無効化
				if (this.info.getLongTap() > TableIntent.ID_START) {
					IntentInfo tmp = TableIntent.getActionIntentInfo(this.info.getLongTap());
					if (tmp == null) {
						this.info.setLongTap(0);
					}
				}

				// インテントが存在しない場合は無効化
				if (this.info.getSwipeTop() > TableIntent.ID_START) {
					// Ids at or below ID_START are not looked up and are kept as they are.
					IntentInfo tmp = TableIntent.getActionIntentInfo(this.info.getSwipeTop());
					if (tmp == null) {
						this.info.setSwipeTop(0);
					}
				}

				// インテントが存在しない場合は無効化
				if (this.info.getSwipeBottom() > TableIntent.ID_START) {
					IntentInfo tmp = TableIntent.getActionIntentInfo(this.info.getSwipeBottom());
					if (tmp == null) {
						this.info.setSwipeBottom(0);
					}
				}

				// インテントが存在しない場合は無効化
				if (this.info.getSwipeLeft() > TableIntent.ID_START) {
					IntentInfo tmp = TableIntent.getActionIntentInfo(this.info.getSwipeLeft());
					if (tmp == null) {
						this.info.setSwipeLeft(0);
					}
				}

				// インテントが存在しない場合は無効化
				if (this.info.getSwipeRight() > TableIntent.ID_START) {
					IntentInfo tmp = TableIntent.getActionIntentInfo(this.info.getSwipeRight());
					if (tmp == null) {
						this.info.setSwipeRight(0);
					}
				}
			}
		}

		// 存在しない場合は空のデータを設定
		if (this.info == null) {
			// Reached when there is no intent, the id is unknown or the id is 0. This is the
			// record that ok later inserts or updates.
			this.info = new ActionToolbarInfo();
		}

		// ダイアログ表示
		showDialog(0);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		// ダイアログ生成
		this.dialog = new InnerActionToolbarItemEditDialog(this);

		// Kept in the field so onActivityResult can call apply on the same dialog instance.
		return this.dialog;
	}

	/**
	 * 編集ダイアログ
	 */
	class InnerActionToolbarItemEditDialog extends AlertDialog {

		/** 内部：テーマ */
		private ThemeInfo theme = ThemeManager.getSelectThemeInfo();

		/** 内部：タップアイコン */
		private ImageView tapImageView = null;

		/** 内部：タップ名前 */
		private TextView tapTextView = null;

		/** 内部：ロングアイコン */
		private ImageView longTapImageView = null;

		/** 内部：ロング名前 */
		private TextView longTapTextView = null;

		/** 内部：上スワイプアイコン */
		private ImageView vSwipeImageViewTop = null;

		/** 内部：上スワイプ名前 */
		private TextView vSwipeTextViewTop = null;

		/** 内部：下スワイプアイコン */
		private ImageView vSwipeImageViewBottom = null;

		/** 内部：下スワイプ名前 */
		private TextView vSwipeTextViewBottom = null;

		/** 内部：左スワイプアイコン */
		private ImageView hSwipeImageViewLeft = null;

		/** 内部：左スワイプ名前 */
		private TextView hSwipeTextViewLeft = null;

		/** 内部：右スワイプアイコン */
		private ImageView hSwipeImageViewRight = null;

		/** 内部：右スワイプ名前 */
		private TextView hSwipeTextViewRight = null;

		/**
		 * 構築子
		 * @param activity
		 */
		public InnerActionToolbarItemEditDialog(final Activity activity) {
			// init runs from the constructor, so the view fields are bound and the current slots
			// are drawn before the dialog is shown.
			super(activity);

			// 初期化
			init();
		}

		/**
		 * 初期化
		 */
		private void init() {
			// Inflated with the outer activity as context and no parent; setView makes it the
			// AlertDialog's body.
			ViewGroup layout = (ViewGroup)App.inflate(ActionToolbarItemEditDialog.this, R.layout.dialog_actiontoolbar_edit_layout, null, false);
			setView(layout);

			// アイコン・名前
			this.tapImageView = (ImageView)layout.findViewById(R.id.DialogActionToolbarItemEditTapImageView);
			this.tapTextView = (TextView)layout.findViewById(R.id.DialogActionToolbarItemEditTapTextView);
			View ev = layout.findViewById(R.id.DialogActionToolbarItemEditTapPanel);
			ev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Launches through the Activity overload, so the result returns to this
					// activity's onActivityResult. The current tap id selects the highlighted row,
					// and "tap" routes the answer back to setTap.
					ActionSelectDialog.show(ActionToolbarItemEditDialog.this, info.getTap(), "tap");
				}
			});

			// アイコン・名前
			this.longTapImageView = (ImageView)layout.findViewById(R.id.DialogActionToolbarItemEditLongTapImageView);
			this.longTapTextView = (TextView)layout.findViewById(R.id.DialogActionToolbarItemEditLongTapTextView);
			ev = layout.findViewById(R.id.DialogActionToolbarItemEditLongTapPanel);
			ev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each slot's key string must match one branch in onActivityResult, or the id
					// chosen for that slot is dropped.
					ActionSelectDialog.show(ActionToolbarItemEditDialog.this, info.getLongTap(), "longtap");
				}
			});

			// アイコン・名前
			this.vSwipeImageViewTop = (ImageView)layout.findViewById(R.id.DialogActionToolbarItemEditVSwipeImageViewTop);
			this.vSwipeTextViewTop = (TextView)layout.findViewById(R.id.DialogActionToolbarItemEditVSwipeTextViewTop);
			ev = layout.findViewById(R.id.DialogActionToolbarItemEditVSwipePanelTop);
			ev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionSelectDialog.show(ActionToolbarItemEditDialog.this, info.getSwipeTop(), "swipetop");
				}
			});

			// アイコン・名前
			this.vSwipeImageViewBottom = (ImageView)layout.findViewById(R.id.DialogActionToolbarItemEditVSwipeImageViewBottom);
			this.vSwipeTextViewBottom = (TextView)layout.findViewById(R.id.DialogActionToolbarItemEditVSwipeTextViewBottom);
			ev = layout.findViewById(R.id.DialogActionToolbarItemEditVSwipePanelBottom);
			ev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionSelectDialog.show(ActionToolbarItemEditDialog.this, info.getSwipeBottom(), "swipebottom");
				}
			});

			// アイコン・名前
			this.hSwipeImageViewLeft = (ImageView)layout.findViewById(R.id.DialogActionToolbarItemEditHSwipeImageViewLeft);
			this.hSwipeTextViewLeft = (TextView)layout.findViewById(R.id.DialogActionToolbarItemEditHSwipeTextViewLeft);
			ev = layout.findViewById(R.id.DialogActionToolbarItemEditHSwipePanelLeft);
			ev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionSelectDialog.show(ActionToolbarItemEditDialog.this, info.getSwipeLeft(), "swipeleft");
				}
			});

			// アイコン・名前
			this.hSwipeImageViewRight = (ImageView)layout.findViewById(R.id.DialogActionToolbarItemEditHSwipeImageViewRight);
			this.hSwipeTextViewRight = (TextView)layout.findViewById(R.id.DialogActionToolbarItemEditHSwipeTextViewRight);
			ev = layout.findViewById(R.id.DialogActionToolbarItemEditHSwipePanelRight);
			ev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionSelectDialog.show(ActionToolbarItemEditDialog.this, info.getSwipeRight(), "swiperight");
				}
			});

			// positive ボタンを追加
			setButton(BUTTON_POSITIVE, App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// ok gives a record whose id is 0 a sort value from
					// TableActionToolbar.getNewOrder and inserts it, and updates a record with any
					// other id; it then sets RESULT_OK and finishes the activity.
					ok();
				}
			});

			// negative ボタンを追加
			setButton(BUTTON_NEGATIVE, App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The cancel button, back and the cancel listener all finish without writing
					// info, so slot changes made in this session are discarded.
					exit();
				}
			});

			// ダイアログをキャンセル可能
			setCancelable(true);

			// キャンセル時に呼び出されるリスナを登録
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					exit();
				}
			});

			// 適応
			apply();
		}

		/**
		 * 適応
		 */
		public void apply() {
			// Redraws every slot from info each time it is called, passing status 0 to every icon
			// lookup. Icons here are fetched directly on the calling thread, unlike the
			// asynchronous loads for the list rows in ActionSelectDialog.
			this.tapImageView.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(info.getTap(), 0, ActionToolbarManager.IconColor.Theme, this.theme));
			this.tapTextView.setText(ActionToolbarManager.getActionName(info.getTap()));
			this.longTapImageView.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(info.getLongTap(), 0, ActionToolbarManager.IconColor.Theme, this.theme));
			this.longTapTextView.setText(ActionToolbarManager.getActionName(info.getLongTap()));
			this.vSwipeImageViewTop.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(info.getSwipeTop(), 0, ActionToolbarManager.IconColor.Theme, this.theme));
			this.vSwipeTextViewTop.setText(ActionToolbarManager.getActionName(info.getSwipeTop()));
			this.vSwipeImageViewBottom.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(info.getSwipeBottom(), 0, ActionToolbarManager.IconColor.Theme, this.theme));
			this.vSwipeTextViewBottom.setText(ActionToolbarManager.getActionName(info.getSwipeBottom()));
			this.hSwipeImageViewLeft.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(info.getSwipeLeft(), 0, ActionToolbarManager.IconColor.Theme, this.theme));
			this.hSwipeTextViewLeft.setText(ActionToolbarManager.getActionName(info.getSwipeLeft()));
			this.hSwipeImageViewRight.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(info.getSwipeRight(), 0, ActionToolbarManager.IconColor.Theme, this.theme));
			this.hSwipeTextViewRight.setText(ActionToolbarManager.getActionName(info.getSwipeRight()));
		}
	}
}
