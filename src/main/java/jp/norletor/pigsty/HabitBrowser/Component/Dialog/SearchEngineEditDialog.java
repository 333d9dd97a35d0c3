/*
 * An activity shown as a dialog that edits a search engine's name, URL and icon. A caller starts
 * it through show, passing a SearchEngineInfo in the "searchengineinfo" extra. onCreate reads that
 * info and finishes if it is missing; otherwise it builds the inner AlertDialog. Tapping the icon
 * either opens an image picker, whose result goes through CropImage into a square temporary PNG
 * and is then loaded into favicon, or resets the icon to blank. OK requires both a name and a URL,
 * saves any custom favicon, and returns the edited info with RESULT_OK.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractDialogActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.CropImage.CropImage;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Model.SearchEngineInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class SearchEngineEditDialog extends AbstractDialogActivity
{
	/**
	 * The inner dialog calls back to the activity: onComplete after the fields have been copied
	 * into info, and onCancel when the dialog closes without saving.
	 */
	private static interface OnListener
	{
		void onComplete();
		void onCancel();
	}
	/**
	 * The caller matches this request code in its own onActivityResult; the two private codes
	 * below serve only this activity's picker and crop steps.
	 */
	public static final int REQUEST_SEARCHENGINEEDIT = 2303;
	private static final int RESULT_PHOTOLIBRARY = 1003;
	private static final int RESULT_PHOTOTRIM = 1004;

	/**
	 * The dialog edits this object in place, and it is sent back to the caller; if it is null,
	 * onCreate finishes before any dialog is built.
	 */
	private SearchEngineInfo info = null;
	private InnerSearchEngineEditDialog dialog = null;
	/**
	 * Holds the cropped icon until OK; onComplete writes it to storage only while the info's
	 * custom-icon flag is still set, so choosing delete after a pick discards it.
	 */
	private Bitmap favicon = null;
	/**
	 * The crop output file, deleted when the crop result returns, whatever that result is.
	 */
	private File tempFile = null;

	/**
	 * 編集ダイアログを表示
	 * @param activity Activity
	 * @param fragment Fragment
	 * @param info 検索エンジン情報
	 */
	public static void show(Activity activity, Fragment fragment, SearchEngineInfo info)
	{
		Intent intent = new Intent(activity, SearchEngineEditDialog.class);
		intent.putExtra("searchengineinfo", info);
		// The result is delivered to the fragment's onActivityResult; the activity is used only to
		// build the intent.
		fragment.startActivityForResult(intent, REQUEST_SEARCHENGINEEDIT);
	}

	/**
	 * 編集ダイアログを表示
	 * @param activity Activity
	 * @param info 検索エンジン情報
	 */
	public static void show(Activity activity, SearchEngineInfo info)
	{
		Intent intent = new Intent(activity, SearchEngineEditDialog.class);
		intent.putExtra("searchengineinfo", info);
		activity.startActivityForResult(intent, REQUEST_SEARCHENGINEEDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The picker's resultCode is not checked; null data skips this branch, and the labelled
		// block lets a blank path leave early.
		if(requestCode == RESULT_PHOTOLIBRARY)
		{
			// 画像選択
			use:
			if(data != null)
			{
				try
				{
					String imagePath = App.getContentFilePath(data.getData());
					if (Is.isBlank(imagePath))
					{
						break use;
					}
					// The name comes from the current time in milliseconds, so each pick gets its
					// own file in the temp directory.
					tempFile = new File(IOUtil.getTempDir(), System.currentTimeMillis()+".png");
					Intent intent = new Intent(this, CropImage.class);
					intent.putExtra("image-path", imagePath);
					intent.putExtra("output-path", tempFile.getAbsolutePath());
					intent.putExtra("scale", true);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					// Asks for a 1:1 crop scaled to 32dp in pixels, for example 64 by 64 on a
					// screen with density 2.
					intent.putExtra("outputX", UIUtil.convertDpPx(32));
					intent.putExtra("outputY", UIUtil.convertDpPx(32));
					startActivityForResult(intent, RESULT_PHOTOTRIM);
				}
				catch (Exception ex)
				{
					Util.LogError(ex);
				}
			}
		}
		else if(requestCode == RESULT_PHOTOTRIM)
		{
			// トリミング後
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				// The crop screen reports the file it wrote under "image-path"; the file is
				// deleted after decoding because the bitmap is kept in memory.
				String path = data.getStringExtra("image-path");
				if(!Is.isBlank(path))
				{
					File file = new File(path);
					favicon = ImageUtil.readBitmapFile(file);
					if(favicon != null)
					{
						// Setting the flag makes onComplete save the icon; if decoding returned
						// null, the flag and the preview stay as they were.
						info.setCustomIcon(true);
						dialog.selectFavicon(favicon);
					}
					IOUtil.delete(file);
				}
			}
			IOUtil.delete(tempFile);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme must be applied before super.onCreate so that it takes effect for this
		// activity's window.
		ThemeManager.applyDialogTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_common_layout);

		// 編集対象を取得
		Intent intent = getIntent();
		if (intent != null)
		{
			try
			{
				// The extras class loader is set so that SearchEngineInfo can be unparcelled; any
				// failure is logged and handled like missing info.
				intent.setExtrasClassLoader(SearchEngineInfo.class.getClassLoader());
				this.info = intent.getParcelableExtra("searchengineinfo");
			}
			catch (Exception ex)
			{
				Util.LogError(ex);
			}
		}
		if (info == null)
		{
			finish();
		}
		else
		{
			// Goes through onCreateDialog; the id is not used there.
			showDialog(0);
		}
	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The dialog is kept in a field so that the crop result can update its preview through
		// selectFavicon.
		dialog = new InnerSearchEngineEditDialog(SearchEngineEditDialog.this, new OnListener()
		{
			@Override
			public void onComplete()
			{
				if(info.isCustomIcon() && favicon != null)
				{
					SearchEngineManager.saveFavicon(info.getId(), favicon);
				}
				Intent intent = new Intent();
				intent.putExtra("searchengineinfo", info);
				SearchEngineEditDialog.this.setResult(Activity.RESULT_OK, intent);
				finish();
			}

			@Override
			public void onCancel()
			{
				// Finishes without calling setResult, so the caller receives RESULT_CANCELED.
				SearchEngineEditDialog.this.finish();
			}
		});
		return dialog;
	}

	/**
	 * 新規／編集 ダイアログ
	 */
	class InnerSearchEngineEditDialog extends AlertDialog
	{
		/** ルートビュー */
		private ViewGroup rootView = null;

		/** ファビコン */
		private ImageView faviconImageView = null;

		/** 名前入力 */
		private EditText nameTextView = null;

		/** URL入力 */
		private EditText urlTextView = null;

		/** コールバック */
		private OnListener listener = null;

		/**
		 * コンストラクタ
		 * @param activity
		 * @param listener
		 */
		public InnerSearchEngineEditDialog(Activity activity, OnListener listener)
		{
			super(activity);
			this.listener = listener;

			init();
		}

		/**
		 * ダイアログの初期化
		 */
		private void init()
		{
			setTitle(App.getStrings(R.string.conf_general_search_provider));

			rootView = (ViewGroup)App.inflate(SearchEngineEditDialog.this, R.layout.dialog_searchengine_edit_layout, null, false);
			setView(rootView);

			faviconImageView = (ImageView)rootView.findViewById(R.id.DialogSearchEngineEditLayoutFaviconImageView);
			// The starting icon is fetched by the info's id; the custom-icon flag is not changed
			// here.
			faviconImageView.setImageBitmap(SearchEngineManager.getIcon(info.getId()));
			faviconImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The order of the items sets the which index in the switch below: 0 is edit
					// and 1 is delete.
					CharSequence[] items = {
							App.getStrings(R.string.dialog_list_edit),
							App.getStrings(R.string.dialog_list_delete),
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(SearchEngineEditDialog.this);
					builder.setCancelable(true);
					builder.setItems(items, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							switch(which)
							{
								case 0:
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
									{
										// KitKat以降ではOPEN_DOCUMENTのみ
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
										intent.setType("image/*");
										// This is the outer activity's startActivityForResult, so
										// the pick arrives in its onActivityResult under
										// RESULT_PHOTOLIBRARY.
										startActivityForResult(Intent.createChooser(intent, App.getStrings(R.string.dialog_select_file_title)), RESULT_PHOTOLIBRARY);
									}
									else
									{
										// それ以前はGET_CONTENT
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_GET_CONTENT);
										intent.setType("image/*");
										startActivityForResult(Intent.createChooser(intent, App.getStrings(R.string.dialog_select_file_title)), RESULT_PHOTOLIBRARY);
									}
									break;
								case 1:
									// 削除
									faviconImageView.setImageBitmap(SearchEngineManager.blankIcon);
									info.setCustomIcon(false);
									break;
							}
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
				}
			});

			nameTextView = (EditText)rootView.findViewById(R.id.DialogSearchEngineEditLayoutNameEditText);
			nameTextView.setText(info.getName() == null ? "" : info.getName());
			urlTextView = (EditText)rootView.findViewById(R.id.DialogSearchEngineEditLayoutUrlEditText);
			urlTextView.setText(info.getUrl() == null ? "" : info.getUrl());

			// ダイアログボタン
			UIUtil.setValidatingPositiveButton(this, App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String name = nameTextView.getText().toString();
					String url = urlTextView.getText().toString();
					// If either field is blank, the method returns before dismissing or calling
					// onComplete, so nothing is copied or saved.
					if(Is.isBlank(url) || Is.isBlank(name))
					{
						// URLと名前は入力必須
						return;
					}
					// Name and URL are copied into info only after they pass the check, so a
					// rejected attempt leaves info unchanged.
					dialog.dismiss();
					info.setName(name);
					info.setUrl(url);
					listener.onComplete();
				}
			});
			setButton(DialogInterface.BUTTON_NEGATIVE, App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					listener.onCancel();
				}
			});

			// キャンセルできるように
			setCancelable(true);
			// Cancelling with the Back key goes to the same onCancel as the Cancel button, so the
			// activity finishes rather than staying open with no dialog.
			setOnCancelListener(new OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					InnerSearchEngineEditDialog.this.dismiss();
					listener.onCancel();
				}
			});
		}

		/**
		 * ファビコンを設定
		 * @param bitmap
		 */
		public void selectFavicon(Bitmap bitmap)
		{
			// Changes only the preview; whether the icon is saved depends on the favicon field and
			// the info's custom-icon flag.
			faviconImageView.setImageBitmap(bitmap);
		}
	}
}
