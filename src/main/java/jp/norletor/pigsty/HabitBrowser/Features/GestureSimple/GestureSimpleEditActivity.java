/*
 * Edits one simple gesture: a finger count set by a seek bar, a sequence of up to four direction
 * codes, and an action picked from a dialog. onCreate looks up the row whose id comes from the
 * intent, or starts a new GestureSimpleInfo when no row is found, and copies the stored direction
 * into the shared StringBuilder. restore() then fills the views and setUIEvent() wires the
 * listeners. The arrow and delete buttons edit that buffer and redraw the four slots through
 * setArrowImage. Save writes the buffer into the info, inserts or updates the row, and closes the
 * screen.
 */
package jp.norletor.pigsty.HabitBrowser.Features.GestureSimple;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ActionSelectDialog;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Model.GestureSimpleInfo;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Table.TableGestureSimple;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;

/**
 * GestureSimpleの編集画面アクティビティ<br>
 */
public class GestureSimpleEditActivity extends AbstractActivity {

	@Override
	protected boolean isNoTitle() {
		return true;
	}

	@Override
	protected void buildLayout(Bundle savedInstanceState) {	}

	@Override
	protected void applySettings(ThemeInfo theme) { }

	/**
	 * 編集対象
	 */
	private GestureSimpleInfo info = null;

	/**
	 * 作業用バッファ
	 */
	private StringBuilder sb = new StringBuilder();

	// テーマ
	private ThemeInfo theme = ThemeManager.getSelectThemeInfo();

	// ジェスチャーのアイコン
	private Bitmap arrowLeft = ImageUtil.getIconSizeImage(R.drawable.gesture_left, ThemeManager.getSelectThemeInfo().getThemeIcon());
	/**
	 * Each arrow bitmap is built once per activity in the theme's icon color and reused by both
	 * the four buttons and the four display slots.
	 */
	private Bitmap arrowRight = ImageUtil.getIconSizeImage(R.drawable.gesture_right, ThemeManager.getSelectThemeInfo().getThemeIcon());
	private Bitmap arrowUp = ImageUtil.getIconSizeImage(R.drawable.gesture_up, ThemeManager.getSelectThemeInfo().getThemeIcon());
	private Bitmap arrowDown = ImageUtil.getIconSizeImage(R.drawable.gesture_down, ThemeManager.getSelectThemeInfo().getThemeIcon());

	/**
	 * 矢印画像を返す
	 */
	private Bitmap getArrowImageGesture(String ef) {
		// Maps direction codes to arrows: "1" up, "2" down, "3" left, "4" right, so "3" yields
		// arrowLeft; any other code yields null, which leaves the slot blank.
		return "1".equals(ef) ? arrowUp : "2".equals(ef) ? arrowDown : "3".equals(ef) ? arrowLeft : "4".equals(ef) ? arrowRight : null;
	}

	/**
	 * 画面の復元処理<br>
	 */
	private void restore() {
		// 動作設定
		TextView textView = (TextView)findViewById(R.id.GestureLayoutEditActionTextView);
		textView.setText(ActionToolbarManager.getActionName(info.getAction()));
		ImageView imageView = (ImageView)findViewById(R.id.GestureLayoutEditActionImageView);
		imageView.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(info.getAction(), 0, ActionToolbarManager.IconColor.Theme, theme));
		// 指の数
		SeekBar seekBar = (SeekBar)findViewById(R.id.GestureLayoutEditActionPointerSeekBar);
		// Progress is the finger count minus one, so a stored pointer of 2 puts the bar at 1; the
		// listener that writes back is attached later in setUIEvent, so this call does not change
		// info.
		seekBar.setProgress(info.getPointer() - 1);
		TextView pointerTextView = (TextView)findViewById(R.id.GestureLayoutEditActionPointerSeekBarTextView);
		// A stored entry with pointer 0 is shown as 1.
		pointerTextView.setText(String.valueOf(info.getPointer() == 0 ? 1 : info.getPointer()) );
		// 方向
		setArrowImage();
	}

	/**
	 * 選択された矢印を表示する
	 */
	private void setArrowImage() {
		// 1
		ImageView imageView1 = (ImageView)findViewById(R.id.GestureLayoutEditImageView1);
		// Slot n shows the nth code of the buffer or is cleared, so buffer "13" shows up, left and
		// two empty slots; codes past the fourth are not drawn.
		if (sb.length() > 0) {
			imageView1.setImageBitmap(getArrowImageGesture(sb.substring(0, 1)));
		} else {
			imageView1.setImageBitmap(null);
		}
		// 2
		ImageView imageView2 = (ImageView)findViewById(R.id.GestureLayoutEditImageView2);
		if (sb.length() > 1) {
			imageView2.setImageBitmap(getArrowImageGesture(sb.substring(1, 2)));
		} else {
			imageView2.setImageBitmap(null);
		}
		// 3
		ImageView imageView3 = (ImageView)findViewById(R.id.GestureLayoutEditImageView3);
		if (sb.length() > 2) {
			imageView3.setImageBitmap(getArrowImageGesture(sb.substring(2, 3)));
		} else {
			imageView3.setImageBitmap(null);
		}
		// 4
		ImageView imageView4 = (ImageView)findViewById(R.id.GestureLayoutEditImageView4);
		if (sb.length() > 3) {
			imageView4.setImageBitmap(getArrowImageGesture(sb.substring(3, 4)));
		} else {
			imageView4.setImageBitmap(null);
		}
	}

	/**
	 * ユーザーインターフェースのイベント処理<br>
	 */
	private void setUIEvent() {
		// 指の数
		final TextView pointerTextView = (TextView)findViewById(R.id.GestureLayoutEditActionPointerSeekBarTextView);
		SeekBar seekBar = (SeekBar)findViewById(R.id.GestureLayoutEditActionPointerSeekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 means one finger, so the stored pointer is always progress plus one
				// while the user drags.
				info.setPointer(progress + 1);
				pointerTextView.setText(String.valueOf(info.getPointer()));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});

		// 上向き
		ImageView arrowUpImageView = (ImageView)findViewById(R.id.GestureLayoutEditUpImageView);
		arrowUpImageView.setImageBitmap(arrowUp);
		arrowUpImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Appends only while fewer than four codes are held and the last code is not
				// already up, so "11" can never be built by clicks but "121" can; a rejected click
				// returns without redrawing.
				if (sb.length() < 4 && (!(sb.length() > 0 && sb.substring(sb.length() - 1, sb.length()).equals("1")) ) )  {
					sb.append("1");
				} else {
					return;
				}
				setArrowImage();
			}
		});
		// 下向き
		ImageView arrowDownImageView = (ImageView)findViewById(R.id.GestureLayoutEditDownImageView);
		arrowDownImageView.setImageBitmap(arrowDown);
		arrowDownImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule for down: at most four codes and never two "2" codes in a row.
				if (sb.length() < 4 && (!(sb.length() > 0 && sb.substring(sb.length() - 1, sb.length()).equals("2")) ) )  {
					sb.append("2");
				} else {
					return;
				}
				setArrowImage();
			}
		});
		// 左向き
		ImageView arrowLeftImageView = (ImageView)findViewById(R.id.GestureLayoutEditLeftImageView);
		arrowLeftImageView.setImageBitmap(arrowLeft);
		arrowLeftImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule for left with code "3".
				if (sb.length() < 4 && (!(sb.length() > 0 && sb.substring(sb.length() - 1, sb.length()).equals("3")) ) )  {
					sb.append("3");
				} else {
					return;
				}
				setArrowImage();
			}
		});
		// 右向き
		ImageView arrowRightImageView = (ImageView)findViewById(R.id.GestureLayoutEditRightImageView);
		arrowRightImageView.setImageBitmap(arrowRight);
		arrowRightImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule for right with code "4".
				if (sb.length() < 4 && (!(sb.length() > 0 && sb.substring(sb.length() - 1, sb.length()).equals("4")) ) )  {
					sb.append("4");
				} else {
					return;
				}
				setArrowImage();
			}
		});
		// 削除
		ImageView deleteImageView = (ImageView)findViewById(R.id.GestureLayoutEditDeleteImageView);
		deleteImageView.setImageBitmap(ImageUtil.readBitmapResourceFillColor(R.drawable.ic_bookmarkmenu_delete, ThemeManager.getSelectThemeInfo().getThemeIcon()));
		deleteImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes only the last code, so repeated taps undo the sequence from the end; an
				// empty buffer is left as is.
				if (sb.length() > 0) {
					sb.delete(sb.length() - 1, sb.length());
					setArrowImage();
				}
			}
		});

		// 保存
		ImageView saveImageView = (ImageView)findViewById(R.id.GestureLayoutEditSaveImageView);
		saveImageView.setImageBitmap(ImageUtil.readBitmapResourceFillColor(R.drawable.ic_userscript_edit_save, theme.getThemeForeground()));
		View savePanel = findViewById(R.id.GestureLayoutEditSavePanel);
		savePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The direction is saved exactly as the buffer reads, which may be the empty
				// string if the user entered nothing.
				info.setDirection(sb.toString());
				// Id 0 is treated as an entry not yet stored: it is placed after every existing
				// row by sort, enabled, and inserted; any other id overwrites its row.
				if (info.getId() == 0) {
					info.setSort(TableGestureSimple.getNewOrder());
					info.setEnable(true);
					TableGestureSimple.insert(info);
				} else {
					TableGestureSimple.update(info);
				}
				finish();
			}
		});

		// 動作
		View actionPanel = findViewById(R.id.GestureLayoutEditActionPanel);
		actionPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen action comes back in onActivityResult under
				// ActionSelectDialog.REQUEST_ACTIONSELECT, where info and the action views are
				// updated.
				ActionSelectDialog.show(GestureSimpleEditActivity.this, info.getAction(), "action");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are ignored here beyond the superclass call.
		switch (requestCode) {
		case ActionSelectDialog.REQUEST_ACTIONSELECT:
			if (resultCode == RESULT_OK && data != null) {
				// A result without the extra falls back to action 0.
				int actionId = data.getIntExtra("ACTIONID", 0);
				info.setAction(actionId);
				// 動作設定
				TextView textView = (TextView)findViewById(R.id.GestureLayoutEditActionTextView);
				textView.setText(ActionToolbarManager.getActionName(actionId));
				ImageView imageView = (ImageView)findViewById(R.id.GestureLayoutEditActionImageView);
				imageView.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(actionId, 0, ActionToolbarManager.IconColor.Theme, theme));
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.setFontSize(this);
		setOtherFullscreen();
		// The layout must be set before restore and setUIEvent, since both find their views in it.
		setContentView(R.layout.activity_gesture_simple_layout_edit);
		// 編集対象
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives id 0, and select returns null when no row matches or the query
			// fails, so both cases lead to a new info below.
			info = TableGestureSimple.select(intent.getLongExtra("id", 0));
		}
		if (info == null) {
			info = new GestureSimpleInfo();
		} else {
			// Seeding the buffer from the stored direction lets edits continue the saved sequence
			// instead of starting empty.
			sb.append(info.getDirection());
		}
		// 画面を復元する
		restore();
		// イベント設定
		setUIEvent();
	}
}
