/*
 * Shows the speed-dial entries as a grid backed by a CursorLoader over TableSpeedDial, ordered by
 * the SORT column, and lets the user open, add, edit, delete and drag-reorder them. init starts
 * the loader. The first finished cursor creates the inner CursorAdapter and the DDHandler, and
 * later cursors are swapped in. A long press enters edit mode, which shows delete buttons and
 * starts drag handling; the back key, a tap off the tiles or a tap on the add tile leaves it.
 * Outside edit mode, touches on the grid are also read as horizontal flicks that run configured
 * browser actions, depending on the current tab's zoom and scroll state, and these settings only
 * take effect once applySettings has read them.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.SpeedDial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortAdsListView.DDHandler;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortAdsListView.SortableAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.SpecialViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewScrollLinkBarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Table.TableSpeedDial;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Util.SpeedDialManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class SpeedDialArrayGridView extends GridView implements LoaderManager.LoaderCallbacks<Cursor>, GestureDetector.OnGestureListener {

	public static final int SPEEDDIAL_FOREGROUND_COLOR = Color.BLACK;
	/**
	 * True while tiles show delete buttons and drag handling is active; set only by setEditMode
	 * and cleared only by resetEditMode.
	 */
	boolean isEditMode = false;
	/**
	 * Stays null until the first cursor arrives in onLoadFinished, so methods that touch it check
	 * for null or run only after a load.
	 */
	SpeedDialItemAdapter adapter = null;
	Activity activity = null;
	DDHandler ddHandler = null;
	/**
	 * Default 11; passed to TextView.setTextSize, which treats it as scaled pixels.
	 */
	int textSize = App.getPreferenceInt("conf_ui_speeddial_textsize", 11);
	/**
	 * Mirrors the thumbnail preference so applySettings rebinds only when the mode actually
	 * changes.
	 */
	boolean isShowThumbnail = false; // フラグ

	WebViewScrollLinkBarManager webViewScrollLinkBarManager = new WebViewScrollLinkBarManager();
	/**
	 * Initial add icon; applySettings replaces it with one tinted in the theme's icon color.
	 */
	Bitmap addButtonImage = ImageUtil.getIconSizeImage(R.drawable.ic_tabbar_add,
			ThemeManager.getSelectThemeInfo().getSpeeddialItemIcon());
	/**
	 * Colors and icons for tiles; applySettings may replace it, and tiles pick it up on their next
	 * bind.
	 */
	ThemeInfo theme = ThemeManager.getSelectThemeInfo();
	/**
	 * Touch-down position that onTouchEvent compares against to decide whether the finger moved
	 * past UIUtil.CLICK_RANGE.
	 */
	int startX = 0;
	int startY = 0;
	/**
	 * Set once a touch travels beyond the click range; both item listeners ignore the gesture
	 * while it is true, so a scroll or drag does not open or edit a tile.
	 */
	boolean isMove = false;

	public SpeedDialArrayGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SpeedDialArrayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpeedDialArrayGridView(Context context) {
		super(context);
	}

	/**
	 * Stops drag handling, restores the long-click listener that can enter edit mode again and
	 * rebinds so delete buttons disappear; also clears SpecialViewManager.capture. Needs ddHandler
	 * and adapter, which exist only after the first load.
	 */
	private void resetEditMode() {
		setOnLongClickListener(null);
		setOnTouchListener(null);
		ddHandler.end();
		setOnItemLongClickListener(itemLongClickListener);
		isEditMode = false;
		adapter.notifyDataSetChanged();
		SpecialViewManager.capture = null;
	}

	/**
	 * The rebind makes bindView show a delete button on every tile except the add tile.
	 */
	private void setEditMode() {
		setOnLongClickListener(null);
		setOnTouchListener(null);
		ddHandler.start();
		isEditMode = true;
		adapter.notifyDataSetChanged();
	}

	public void applySettings(ThemeInfo theme) {
		this.theme = theme;

		// addButtonColor starts at 0, so the icon is recolored on the first call unless the theme
		// color is 0, and afterwards only when the theme's icon color changes.
		if(addButtonImage == null || addButtonColor != theme.getSpeeddialItemIcon()) {
			addButtonColor = theme.getSpeeddialItemIcon();
			addButtonImage = ImageUtil.readBitmapResourceFillColor(R.drawable.ic_tabbar_add, addButtonColor);
		}

		boolean isNotifyDataSetChanged = false;

		// タッチイベント
		{
			Point pos = App.getWindowSize();
			int width;
			if(pos.x < pos.y) {
				width = pos.x;
			} else {
				width = pos.y;
			}
			flingThresHoldPixel = width / 8;
			// The threshold is the sensitivity preference taken as a percentage of one centimetre:
			// the default 100 gives 1 cm in pixels, 50 gives half a centimetre.
			flingThresHoldPixel = (int) UIUtil.convertCmPx(0.01F * App.getPreferenceInt("conf_operation_flick_sensitive", 100));

			// isFlickUse takes this key's stored value as is, default true.
			isFlickUse = App.getPreferenceBoolean("conf_operation_flick_disable", true);
			flickLeftId = App.getPreferenceInt("conf_operation_flick_left", 8);
			flickRightId = App.getPreferenceInt("conf_operation_flick_right", 7);

			// With no action assigned to either direction, flick handling stays off entirely.
			if(flickLeftId == 0 && flickRightId == 0) {
				isFlickUse = false;
			}

			isDisableFlickHScrolling = App.getPreferenceBoolean("conf_operation_flick_disable_hscroll", true);
			isDisableFlickZooming = App.getPreferenceBoolean("conf_operation_flick_disable_zoom", true);
			isEdgeFlick = App.getPreferenceBoolean("conf_operation_flick_enable_edge", false);
		}

		// テキストサイズ
		{
			int size = App.getPreferenceInt("conf_ui_speeddial_textsize", 11);
			// Only a changed size marks a rebind; the notify itself waits until after the
			// thumbnail check so one call covers both changes.
			if(textSize != size) {
				textSize = size;
				isNotifyDataSetChanged = true;
			}
		}

		// サムネイルモード
		{
			boolean showThumbnail = App.getPreferenceBoolean("conf_speeddial_show_thumbnail", false);
			if(showThumbnail != isShowThumbnail) {
				isShowThumbnail = showThumbnail;
				isNotifyDataSetChanged = true;
				// The shared capture is cleared whenever the display mode switches.
				SpecialViewManager.capture = null;
			}
		}

		if(isNotifyDataSetChanged) {
			// If no cursor has loaded yet there is nothing to rebind; the first bind reads the new
			// values anyway.
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		// 背景画像
		{
			boolean enable = App.getPreferenceBoolean("conf_speeddial_enable_background_image", false);
			if(enable) {
				// The background is a single fixed file in the app's speeddialbackground
				// directory.
				File file = new File(IOUtil.getDirectory("speeddialbackground"), "backgroundimage");
				if(!file.exists()) {
					backgroundImageFileTimeStamp = 0;
					setBackgroundDrawable(null);
				} else {
					// The file's last-modified time acts as a cache key: the bitmap is decoded
					// again only when it differs from the stored stamp, and 0 means nothing is
					// loaded. If decoding fails the background is cleared but the stamp is kept,
					// so the same file is not retried until it changes.
					if(backgroundImageFileTimeStamp == 0 || backgroundImageFileTimeStamp != file.lastModified()) {
						backgroundImageFileTimeStamp = file.lastModified();
						Bitmap bitmap = ImageUtil.readBitmapFile(file);
						if(bitmap == null) {
							setBackgroundDrawable(null);
						} else {
							BitmapDrawable drawable = new BitmapDrawable(bitmap);
							setBackgroundDrawable(drawable);
						}
					}
				}
			} else {
				backgroundImageFileTimeStamp = 0;
				setBackgroundDrawable(null);
			}
		}
	}

	/** ロードマネージャーを初期化 */
	public void init(Activity activity, View parentView) {
		this.activity = activity;
		// Loader id 0 with this view as callbacks; onCreateLoader supplies the query and
		// onLoadFinished receives each cursor.
		this.activity.getLoaderManager().initLoader(0, null, this);

		setOnItemClickListener(this.itemClickListener);
		setOnItemLongClickListener(this.itemLongClickListener);

		// Tapping the parent outside the grid items leaves edit mode.
		parentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isEditMode) {
					// 編集モードを解除
					resetEditMode();
				}
			}
		});
	}

	/** バックキーからの通知 */
	public boolean notifyBackKey() {
		// Returns true only when the back key was used to leave edit mode, so the caller can skip
		// its own back handling; before the first load it always returns false.
		if(adapter == null) {
			return false;
		} else {
			if(isEditMode) {
				resetEditMode();
				requestFocus();
				return true;
			}
			return false;
		}
	}

	/** デプロイが更新されたことを通知 */
	public void notifyDeployed(boolean isUpdate) {
		// Rebinds only when isUpdate is true and the adapter exists.
		if(adapter != null) {
			if(isUpdate) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		// Queries every speed-dial row with all columns, sorted by the SORT column, the same
		// column drag reordering edits.
		return new CursorLoader(activity, TableSpeedDial.getUri(), null, null, null, TableSpeedDial.Column.SORT.column);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		if(adapter == null) {
			// Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER. DDHandler is created here
			// because it needs the adapter, so edit mode can only start after this first load.
			adapter = new SpeedDialItemAdapter(this.activity, cursor, 2);
			setAdapter(adapter);
			ddHandler = new DDHandler(this.activity, this, adapter);
		} else {
			// Later loads replace the cursor; swapCursor leaves the old one open because the
			// loader owns it.
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		if(adapter != null) {
			try {
				// Detaches the cursor before the loader closes it; any exception from the swap is
				// ignored.
				adapter.swapCursor(null);
			} catch(Exception ex) {
			}
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View parent, int position, long id) {
			// isMove was set by onTouchEvent during this same gesture.
			if(!isMove) {
				Cursor cursor = (Cursor) adapter.getItemAtPosition(position);
				String url = cursor.getString(cursor.getColumnIndex(TableSpeedDial.Column.URL.column));
				if(isEditMode) {
					// The row whose URL is the "##ADDBUTTONURL##" marker is the add tile; in edit
					// mode tapping it only ends edit mode, while any other tile opens its editor
					// by row id.
					if("##ADDBUTTONURL##".equals(url)) {
						resetEditMode();
					} else {
						// アイテムの編集
						activity.startActivity(SpeedDialEditActivity.createIntent(id));
					}
				} else {
					if("##ADDBUTTONURL##".equals(url)) {
						activity.startActivity(SpeedDialEditActivity.createIntent());
					} else if(!Is.isBlank(url)) {
						// An app tile (intent: URL) is the user's own launch: it starts as stored, as
						// app commands do. Any other URL is opened only when no URL pattern handles it.
						// The flag passed is the inverse of the preference.
						if(url.startsWith("intent:")) {
							IntentManager.startActivity(url);
						} else if(!UrlPatternManager.execPattern(url, !App.getPreferenceBoolean("conf_speeddialitem_apply_urlpattern", false))) {
							TabClient tab = MainController.getInstance().getTabManager().getNowTab();
							// A new tab is opened when there is no current tab or the new-tab
							// preference is on; otherwise the current tab navigates.
							if(tab == null || App.getPreferenceBoolean(
									"conf_operation_newtab_speeddialitem", false)) {
								MainController.getInstance().getTabManager().addTab(url, true,
										MainController.getInstance().getConfigrationStatus().isEnableTabAnimation, false, false, true, false,
										null);
							} else {
								tab.loadUrl(url);
							}
						}
					}
				}
			}
		}
	};
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View parent, int position, long id) {
			if(!isMove) {
				if(!isEditMode) {
					// Edit mode needs more than one row, so a grid with a single row cannot enter
					// it. The listener returns true in every case, consuming the long click.
					if(SpeedDialArrayGridView.this.adapter.getCount() > 1) {
						setEditMode();
					}
				}
			}
			return true;
		}
	};

	/**
	 * Cached child views of one tile, stored as the view's tag so each recycled view is searched
	 * only once.
	 */
	static class ItemViewHolder {

		public ViewGroup styleThumbnailPanel;
		public ViewGroup styleFaviconPanel;
		public ImageView thumbnailImageView;
		public TextView thumbnailTitleTextView;
		public ImageView faviconImageView;
		public TextView faviconTitleTextView;
		public ImageView addImageView;
		public ImageView deleteImageView;
		public View backgroundPanel;
	}

	/**
	 * Binds cursor rows to tiles and implements the callbacks DDHandler calls during a drag; the
	 * outer dragItemId links a drag in progress to the rebinding.
	 */
	class SpeedDialItemAdapter extends CursorAdapter implements SortableAdapter {

		/**
		 * Fixed tile height in favicon mode; thumbnail mode uses wrap_content instead.
		 */
		private int panelHeight = UIUtil.convertDpPx(52);
		private boolean isDragging = false;

		public SpeedDialItemAdapter(Context context, Cursor c, int flgs) {
			super(context, c, flgs);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewGroup viewGroup = (ViewGroup) view;
			// Keeps child views such as the delete button from taking focus away from the grid
			// item.
			viewGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			final long id = cursor.getLong(cursor.getColumnIndex(TableSpeedDial.Column.ID.column));
			final String url = cursor.getString(cursor.getColumnIndex(TableSpeedDial.Column.URL.column));
			final String filename = cursor.getString(cursor.getColumnIndex(TableSpeedDial.Column.FILENAME.column));
			final String title = cursor.getString(cursor.getColumnIndex(TableSpeedDial.Column.TITLE.column));
			final boolean isCustomIcon = Util.convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(TableSpeedDial.Column.CUSTOM_ICON
					.column)));

			// INVISIBLE keeps the dragged tile's cell, so the other tiles do not shift during the
			// drag.
			if(id == dragItemId) {
				view.setVisibility(View.INVISIBLE);
			} else {
				view.setVisibility(View.VISIBLE);
			}

			ViewGroup stylePanel = null;

			ItemViewHolder holder;
			Object tag = view.getTag();
			// A view gets its holder on first bind; recycled views reuse it.
			if(tag == null) {
				holder = new ItemViewHolder();
				holder.backgroundPanel = view.findViewById(R.id.SpeeddialLayoutItemBackground);
				holder.styleThumbnailPanel = (ViewGroup) view.findViewById(R.id.SpeeddialLayoutItemThumbnailPanel);
				holder.styleFaviconPanel = (ViewGroup) view.findViewById(R.id.SpeeddialLayoutItemFaviconPanel);
				holder.thumbnailImageView = (ImageView) view.findViewById(R.id.SpeeddialLayoutItemThumbnailImageView);
				holder.thumbnailTitleTextView = (TextView) view.findViewById(R.id.SpeeddialLayoutItemThumbnailTitleTextView);
				holder.faviconImageView = (ImageView) view.findViewById(R.id.SpeeddialLayoutItemFaviconImageView);
				holder.faviconTitleTextView = (TextView) view.findViewById(R.id.SpeeddialLayoutItemFaviconTitleTextView);
				holder.addImageView = (ImageView) view.findViewById(R.id.SpeeddialLayoutItemAddImageView);
				holder.deleteImageView = (ImageView) view.findViewById(R.id.SpeeddialLayoutItemCloseImageView);
				view.setTag(holder);
			} else {
				holder = (ItemViewHolder) tag;
			}

			// アイテム初期化
			boolean isAddItem = "##ADDBUTTONURL##".equals(url);
			// The selector comes from the current theme on every bind, so a theme change shows
			// after the next rebind.
			holder.backgroundPanel.setBackgroundDrawable(theme.getSpeeddialItemSelector());

			// アイテム設定
			// アイコンの設定
			if(isShowThumbnail) {
				// サムネイルモード

				{
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					view.setLayoutParams(layoutParams);
				}

				stylePanel = holder.styleThumbnailPanel;
				holder.styleFaviconPanel.setVisibility(View.GONE);

				// Views are recycled, so a pending load started for a previous row is cancelled
				// first; otherwise it could finish later and put the wrong image on this tile.
				AsyncImageViewLoader.cancelTask(holder.thumbnailImageView);

				if(isAddItem) {
					holder.thumbnailImageView.setImageBitmap(SpeedDialManager.thumnailIcon);
				} else {
					// サムネイルサイズ設定
					SpeedDialManager.setThumbnailSize(holder.thumbnailImageView.getMeasuredWidth());
					// Each icon branch tries the in-memory cache first, then starts an async load
					// only when a source file exists (or, for plain URLs, when the URL is
					// special); with neither it shows a placeholder at once. Favicon mode below
					// follows the same order.
					if(isCustomIcon) {
						// カスタムサムネイルアイコンあり
						final Bitmap bitmap = SpeedDialManager.getCustomThumbnailIconCache(id);
						if(bitmap != null) {
							// カスタムサムネイルアイコンキャッシュあり
							holder.thumbnailImageView.setImageBitmap(bitmap);
						} else {
							// カスタムサムネイルアイコンキャッシュなし
							if(SpeedDialManager.existsCustomThubmailIcon(id)) {
								// カスタムサムネイルアイコンファイルあり
								AsyncImageViewLoader.loadImage(App.getHandler(), holder.thumbnailImageView, new IImageLoadTask() {

									// Flipped by cancel() and reported by isCancel(); loadImage
									// itself does not check it.
									private boolean isCancel = false;

									@Override
									public void cancel() {
										this.isCancel = true;
									}

									@Override
									public boolean isCancel() {
										return this.isCancel;
									}

									@Override
									public Bitmap loadImage() {
										// Uses the final row id and the theme's icon color at the
										// moment the load runs.
										return SpeedDialManager.getCustomThumbnailIcon(id, theme.getSpeeddialItemIcon());
									}
								});
							} else {
								// カスタムサムネイルアイコンファイルなし
								holder.thumbnailImageView.setImageBitmap(SpeedDialManager.getNoneThubnailIcon(theme.getSpeeddialItemIcon()));
							}
						}
					} else {
						// デフォルトアイコン
						final Bitmap bitmap = SpeedDialManager.getThumbnailCache(url);
						if(bitmap != null) {
							// サムネイルキャッシュあり
							holder.thumbnailImageView.setImageBitmap(bitmap);
						} else {
							// サムネイルキャッシュなし
							if(SpeedDialManager.existsThumbnailIcon(url) || SpeedDialManager.isSpecialUrl(url)) {
								// サムネイルファイルあり
								AsyncImageViewLoader.loadImage(App.getHandler(), holder.thumbnailImageView, new IImageLoadTask() {

									private boolean isCancel = false;

									@Override
									public void cancel() {
										this.isCancel = true;
									}

									@Override
									public boolean isCancel() {
										return this.isCancel;
									}

									@Override
									public Bitmap loadImage() {
										return SpeedDialManager.getThumbnail(url, theme.getSpeeddialItemIcon());
									}
								});
							} else {
								// サムネイルファイルなし
								holder.thumbnailImageView.setImageBitmap(SpeedDialManager.thumnailIcon);
							}
						}
					}
				}

				// The add tile keeps whatever title a recycled view had, but its panel is made
				// invisible further down, so the text is not shown.
				if(!isAddItem) {
					holder.thumbnailTitleTextView.setText(title);
				}

				// 文字サイズを適用
				holder.thumbnailTitleTextView.setTextSize(textSize);
				// 文字色適用
				holder.thumbnailTitleTextView.setTextColor(theme.getSpeeddialItemForeground());
			} else {
				// faviconモード

				{
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					// Favicon mode forces every tile to the fixed 52 dp height.
					layoutParams.height = panelHeight;
					view.setLayoutParams(layoutParams);
				}

				stylePanel = holder.styleFaviconPanel;
				holder.styleThumbnailPanel.setVisibility(View.GONE);

				AsyncImageViewLoader.cancelTask(holder.faviconImageView);

				// faviconリンク
				if(!isAddItem) {
					if(isCustomIcon) {
						// カスタムアイコンあり
						final Bitmap bitmap = SpeedDialManager.getCustomIconCache(id);
						if(bitmap != null) {
							holder.faviconImageView.setImageBitmap(bitmap);
						} else {
							if(SpeedDialManager.existsCustomIcon(id)) {
								// カスタムアイコンファイルあり
								AsyncImageViewLoader.loadImage(App.getHandler(), holder.faviconImageView, new IImageLoadTask() {

									private boolean isCancel = false;

									@Override
									public void cancel() {
										this.isCancel = true;
									}

									@Override
									public boolean isCancel() {
										return this.isCancel;
									}

									@Override
									public Bitmap loadImage() {
										return SpeedDialManager.getCustomIcon(id, theme.getSpeeddialItemIcon());
									}
								});
							} else {
								// カスタムアイコンファイルなし
								holder.faviconImageView.setImageBitmap(SpeedDialManager.getNoneIcon(theme.getSpeeddialItemIcon()));
							}
						}
					} else {
						// デフォルトアイコン
						final Bitmap bitmap = SpeedDialManager.getIconCache(url);
						if(bitmap != null) {
							holder.faviconImageView.setImageBitmap(bitmap);
						} else {
							// Non-custom icons are found by URL, and the async load also receives
							// the row's file name.
							if(SpeedDialManager.existsIcon(url) || SpeedDialManager.isSpecialUrl(url)) {
								// アイコンファイルはあるみたい
								AsyncImageViewLoader.loadImage(App.getHandler(), holder.faviconImageView, new IImageLoadTask() {

									private boolean isCancel = false;

									@Override
									public void cancel() {
										this.isCancel = true;
									}

									@Override
									public boolean isCancel() {
										return this.isCancel;
									}

									@Override
									public Bitmap loadImage() {
										return SpeedDialManager.getIcon(url, filename, theme.getSpeeddialItemIcon());
									}
								});
							} else {
								// アイコンファイルはない
								holder.faviconImageView.setImageBitmap(SpeedDialManager.getNoneIcon(theme.getSpeeddialItemIcon()));
							}
						}
					}
				} else {
					// The add tile gets the placeholder icon; its favicon panel is hidden below in
					// any case.
					holder.faviconImageView.setImageBitmap(SpeedDialManager.getNoneIcon(theme.getSpeeddialItemIcon()));
				}

				// アイテムタイトル設定
				if(!isAddItem) {
					holder.faviconTitleTextView.setText(title);
				}

				// 文字サイズを適用
				holder.faviconTitleTextView.setTextSize(textSize);
				// 文字色適用
				holder.faviconTitleTextView.setTextColor(theme.getSpeeddialItemForeground());
			}

			if(isAddItem) {
				// INVISIBLE rather than GONE keeps the panel's space in the tile's layout.
				stylePanel.setVisibility(View.INVISIBLE);
			} else {
				stylePanel.setVisibility(View.VISIBLE);
			}

			// 追加ボタンのときのみ追加アイコンを表示
			if(isAddItem) {
				// addButtonImage is the icon tinted by applySettings.
				holder.addImageView.setImageBitmap(addButtonImage);
				holder.addImageView.setVisibility(View.VISIBLE);
			} else {
				holder.addImageView.setImageBitmap(null);
				holder.addImageView.setVisibility(View.GONE);
			}

			// 編集モード時、かつ追加ボタンでないときのみ削除ボタンを表示
			if(!isAddItem && isEditMode) {
				// A new listener is set on every bind so it captures this row's id, filename and
				// title rather than those of a row the view showed before.
				holder.deleteImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(App.getStrings(R.string.speeddial_item_delete_title));
						builder.setMessage(String.format(App.getStrings(R.string.speeddial_item_delete_message), title));
						builder.setCancelable(true);
						builder.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The count is read before deleting: with two rows, for example
								// this tile and the add tile, deletion leaves one, which is too
								// few for edit mode under the long-click rule, so edit mode ends.
								final boolean isEditOwnerActivity = (getCount() == 2);
								SpeedDialManager.deleteItem(id, filename);
								if(isEditOwnerActivity) {
									// アイテムが一つしかない場合、編集モードを抜ける
									resetEditMode();
								}
							}
						}).setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						AlertDialog dialog = builder.show();
						// Touching outside the dialog closes it like Cancel.
						dialog.setCanceledOnTouchOutside(true);
					}
				});
				holder.deleteImageView.setVisibility(View.VISIBLE);
			} else {
				holder.deleteImageView.setVisibility(View.GONE);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			// Every tile inflates the same layout; bindView chooses the thumbnail or favicon panel
			// inside it.
			return (View) App.inflate(activity, R.layout.component_speeddial_layout_item, viewGroup, false);
		}

		@Override
		public void setDraggingState(boolean state) {
			isDragging = state;
		}

		@Override
		public boolean getDraggingState() {
			return isDragging;
		}

		@Override
		public void exchangeItem(View drag, View drop) {
		}

		@Override
		public void notifyDragStart(Object data, int startAt) {
			Cursor cursor = (Cursor) data;
			// Recording the id makes bindView hide this tile until notifyDragEnd clears it.
			dragItemId = cursor.getLong(cursor.getColumnIndex(TableSpeedDial.Column.ID.column));
		}

		@Override
		public boolean notifyDragMove(int dragFrom, int dragTo) {
			// Grid positions are turned into SORT values, and TableSpeedDial.updateSort moves the
			// dragged row from one value to the other.
			Cursor cursor;

			cursor = (Cursor) getItem(dragFrom);
			int sortFrom = cursor.getInt(cursor.getColumnIndex(TableSpeedDial.Column.SORT.column));

			cursor = (Cursor) getItem(dragTo);
			int sortTo = cursor.getInt(cursor.getColumnIndex(TableSpeedDial.Column.SORT.column));

			// Example: dragging a tile with sort 3 onto one with sort 5 calls
			// updateSort(dragItemId, 3, 5) and returns true. Equal values, or either one at
			// Integer.MAX_VALUE, return false with no change, so such a row is never moved nor
			// used as a target.
			if(sortTo != sortFrom && sortTo != Integer.MAX_VALUE && sortFrom != Integer.MAX_VALUE) {
				TableSpeedDial.updateSort(dragItemId, sortFrom, sortTo);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void notifyDragEnd() {
			// 0 means no drag in progress; ending a drag clears it and rebinds so the hidden tile
			// reappears.
			if(dragItemId != 0) {
				dragItemId = 0;
				notifyDataSetChanged();
			}
		}
	}

	// タッチイベント
	private long dragItemId = 0;
	private GestureDetector gestureDetector = new GestureDetector(activity, this);
	private boolean isFlickUse = false;
	/**
	 * Minimum horizontal travel in pixels for a flick; applySettings replaces this default.
	 */
	private int flingThresHoldPixel = 100;
	private int flickLeftId = 0;
	private int flickRightId = 0;
	private boolean isDisableFlickHScrolling = true;
	private boolean isDisableFlickZooming = true;
	private boolean isEdgeFlick = false;
	/**
	 * Width of the strips at each screen edge where a flick may start when edge flicks are
	 * enabled.
	 */
	private int edgeWidth = UIUtil.convertDpPx(13);
	/**
	 * Horizontal scroll offset of the current web view at touch-down, compared in onFling against
	 * the scroll range.
	 */
	private int flickScrollOffset = 0;
	/**
	 * Set by onDown only when every precondition passed; onScroll and onFling clear it, so one
	 * touch can trigger at most one flick.
	 */
	private boolean isFlickDown = false;

	@Override
	public boolean onDown(MotionEvent e) {
		// Each early return leaves isFlickDown false, so onFling ignores that gesture; returning
		// false keeps GridView's own handling of the touch.
		if(isFlickUse) {
			this.isFlickDown = false;

			// エッジチェック
			TabClient tab = null;
			HabitWebView webView = null;
			// With edge flicks on, the touch must lie within edgeWidth of the left edge or of the
			// current web view's right edge; a touch in between refuses the flick.
			if(isEdgeFlick) {
				if(e.getX() > edgeWidth) {
					tab = MainController.getInstance().getTabManager().getNowTab();
					if(tab == null) {
						return false;
					}
					webView = tab.getWebView();
					if(webView == null) {
						return false;
					}
					if(e.getX() < webView.getWidth() - edgeWidth) {
						return false;
					}
				}
			}

			if(isDisableFlickHScrolling || isDisableFlickZooming) {
				if(isDisableFlickZooming) {
					if(tab == null) {
						tab = MainController.getInstance().getTabManager().getNowTab();
					}
					if(tab == null) {
						return false;
					}
					if(webView == null) {
						webView = tab.getWebView();
					}
					if(webView == null) {
						return false;
					}
					// When the zoom value is known and the page can still zoom out, the page is
					// zoomed in and the flick is refused.
					if(webView.isCompleteZoomValue) {
						if(webView.canZoomOut()) {
							return false;
						}
					}
				}

				if(isDisableFlickHScrolling) {
					if(tab == null) {
						tab = MainController.getInstance().getTabManager().getNowTab();
						if(tab == null) {
							return false;
						}
					}
					if(webView == null) {
						webView = tab.getWebView();
						if(webView == null) {
							return false;
						}
					}
					// Saved now because onFling judges the scroll position from the start of the
					// gesture, not from its end.
					flickScrollOffset = webView.computeHorizontalScrollOffsetMethod();
				}
			}
			this.isFlickDown = true;
		}

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// In edit mode flicks never act, so tile dragging is not mistaken for a flick.
		if(this.isEditMode) {
			return false;
		}

		if(!isFlickUse) {
			return false;
		}

		if(!this.isFlickDown) {
			return false;
		}
		this.isFlickDown = false;

		// Any exception while reading the events or the tab leaves the fling unhandled.
		try {
			if(e1.getPointerCount() > 1 && e2.getPointerCount() > 1) {
				return false;
			}

			// A fling counts only if horizontal speed exceeds vertical, the gesture lasts at most
			// 300 ms and its distance reaches flingThresHoldPixel; with a 150-pixel threshold a
			// 120-pixel swipe is ignored.
			float x = Math.abs(velocityX);
			float y = Math.abs(velocityY);
			float dx = e2.getX() - e1.getX();

			if(y >= x) {
				return false;
			}
			if(e2.getEventTime() - e1.getEventTime() > 300) {
				return false;
			}
			if(Math.abs(dx) < flingThresHoldPixel) {
				return false;
			}

			boolean isLeftFlick = false;

			// Negative dx means the finger moved toward the left.
			if(dx < 0) {
				// left ->
				isLeftFlick = true;
			} else {
				// right <-
				isLeftFlick = false;
			}

			// スクロールチェック
			if(isDisableFlickHScrolling) {
				TabClient tab = MainController.getInstance().getTabManager().getNowTab();
				if(tab == null) {
					return false;
				}
				HabitWebView webView = tab.getWebView();
				if(webView == null) {
					return false;
				}
				// maxScroll is the rightmost horizontal offset. Example: range 1500 and extent
				// 1000 give 500; a left flick acts only if the offset at touch-down was at least
				// 500, a right flick only if it was 0. A page with no horizontal scroll allows
				// both.
				int maxScroll = webView.computeHorizontalScrollRangeMethod() -
						webView.computeHorizontalScrollExtentMethod();
				if(maxScroll > 0) {
					if(isLeftFlick) {
						// left ->
						if(flickScrollOffset < maxScroll) {
							return false;
						}
					} else {
						// right <-
						if(flickScrollOffset > 0) {
							return false;
						}
					}
				}
			}

			if(isLeftFlick) {
				// left ->
				if(flickLeftId > 0) {
					MainController.getInstance().executeActionId(flickLeftId, null);
					return true;
				}
			} else {
				// right <-
				if(flickRightId > 0) {
					MainController.getInstance().executeActionId(flickRightId, null);
					return true;
				}
			}
		} catch(Exception ex) {
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(this.isFlickDown) {
			if(isFlickUse) {
				// A scroll that is not mostly horizontal cancels the pending flick.
				if(Math.abs(distanceX) <= Math.abs(distanceY)) {
					this.isFlickDown = false;
				}
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Hit-tests the visible children against the tap point; only a tap that hits no tile
		// leaves edit mode. Returns false either way so GridView still handles the tap.
		if(isEditMode) {
			int tabIndex = -1;
			int size = getChildCount();
			for(int i = 0; i < size; i++) {
				View child = getChildAt(i);
				if(child.getLeft() < e.getX() && e.getX() < child.getRight() && child.getTop() < e.getY() && e.getY() < child
						.getBottom()) {
					tabIndex = i + getFirstVisiblePosition();
					break;
				}
			}
			if(tabIndex == -1) {
				resetEditMode();
			}
			return false;
		} else {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The start point resets on each down, including further fingers; isMove then turns true
		// once either axis moves more than UIUtil.CLICK_RANGE.
		if(ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
			this.startX = (int) ev.getX();
			this.startY = (int) ev.getY();
			isMove = false;
		} else if(ev.getAction() == MotionEvent.ACTION_MOVE) {
			if(Math.abs(ev.getX() - this.startX) > UIUtil.CLICK_RANGE || Math.abs(ev.getY() - this.startY) > UIUtil.CLICK_RANGE) {
				isMove = true;
			}
		}

		// Outside edit mode the event goes in turn to the scroll-linked bar manager, the web
		// view's shared gesture listener and this view's flick detector; if either of the last two
		// returns true, GridView's own handling is skipped. Errors are logged so the grid still
		// receives the event.
		if(!isEditMode) {
			try {
				this.webViewScrollLinkBarManager.onTouchEvent(ev, null);
			} catch(Exception ex) {
				Util.LogError(ex);
			}
			if(HabitWebView.gestureSimpleListener.onTouchEvent(ev)) {
				return true;
			}
			try {
				if(ev != null && this.gestureDetector != null) {
					if(this.gestureDetector.onTouchEvent(ev)) {
						return true;
					}
				}
			} catch(Exception ex) {
				Util.LogError(ex);
			}
		}
		return super.onTouchEvent(ev);
	}

	// キャッシュ
	private int addButtonColor = 0;
	/**
	 * lastModified of the background file now shown, or 0 when none is loaded.
	 */
	private long backgroundImageFileTimeStamp = 0;
}
