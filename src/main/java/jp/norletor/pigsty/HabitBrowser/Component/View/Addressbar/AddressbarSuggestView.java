/*
 * Shows a list of address-bar suggestions while the user types, built from the keyword, search
 * history, bookmarks, browsing history, speed dial and a suggest plugin. init inflates the layout
 * and creates the adapter, and must run before show, hide or suggest, which all use the adapter.
 * suggest waits SUGGEST_DELAY ms, builds the item list on a worker thread through ThreadUtil, and
 * then posts back to the main handler to replace the adapter's contents. suggestId works as a
 * generation token that later calls and hide overwrite, so queued work from an older keyword drops
 * out at each checkpoint. Tapping a row hides the address bar and opens or searches, while the
 * row's apply panel copies its text back into the address bar.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.Model.AddressbarSuggestItem;
import jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.Util.plugin.GoogleSuggestSyncPlugin;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.History.Model.HistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;
import jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Model.SearchHistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Table.TableSearchHistory;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Model.SpeedDialInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Table.TableSpeedDial;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Url.UrlUtils;

/**
 * アドレスバーサジェストView
 */
public class AddressbarSuggestView extends LinearLayout {

	/**
	 * Debounce delay. A suggest call only goes ahead if no later suggest or hide has changed
	 * suggestId within this many milliseconds.
	 */
	private static final int SUGGEST_DELAY = 100;	// ms

	Context context = null;
	AddressbarView addressbarView = null;
	ViewGroup rootView = null;
	SuggestAdapter adapter = null;
	/**
	 * Generation token set to System.currentTimeMillis() by each suggest and by hide. Each
	 * scheduled task keeps its own copy and stops once the two differ.
	 */
	long suggestId = 0;
	public ThemeInfo theme = ThemeManager.getSelectThemeInfo();

	ListView listView = null;
	/**
	 * Dark-background flag. The adapter reads it to pick icon tint and title color.
	 */
	boolean isInverted = false;
	/**
	 * Gate for the whole view: when false, show keeps it GONE and suggest returns at once.
	 */
	public boolean isUse = false;

	/**
	 * Keyword of the last suggest run, used to skip repeats. hide clears it, so typing the same
	 * keyword after a hide runs the lookup again.
	 */
	private String lastKeyword = null;

	/**
	 * コンストラクタ
	 * @param context
	 * @param addressbarView 
	 */
	public AddressbarSuggestView(Context context, AddressbarView addressbarView) {
		super(context);

		this.context = context;
		this.addressbarView = addressbarView;
		// Starts hidden. init has to be called before show, hide or suggest, since those
		// dereference adapter.
		setVisibility(View.GONE);

	}

	/**
	 * アダプターを変更通知
	 */
	private void notifyChangeAdapter() {
		// Posts the notification to the main handler, so callers on a worker thread or the UI
		// thread can both use it. Any exception from the adapter is swallowed.
		App.getHandler().post(new Runnable(){
			@Override
			public void run() {
				try {
					adapter.notifyDataSetChanged();
				} catch (Exception ignore) { }
			}
		});
	}

	/**
	 * 非表示
	 */
	public void hide() {

		lastKeyword = null;

		// Changing the token makes any pending delayed or background suggest task fail its id
		// check and discard its results.
		suggestId = System.currentTimeMillis();
		
		setVisibility(View.GONE);

		// 空にする
		adapter.setNotifyOnChange(false);
		// Count is zeroed before the list is cleared, so getCount never reports rows the list no
		// longer holds before the posted notify resyncs it.
		adapter.setCount(0);
		adapter.getItems().clear();
		notifyChangeAdapter();

	}


	/**
	 * 初期化
	 */
	public void init() {

		// Inflated without attaching, then added through UIUtil, so rootView is the only child of
		// this layout.
		rootView = (ViewGroup)App.inflate(context, R.layout.component_addressbarsuggest_layout, this, false);
		UIUtil.addView(this, rootView);
		
		// The adapter keeps this same list as items, so the in-place clear and addAll done through
		// getItems reach it directly.
		adapter = new SuggestAdapter(context, new ArrayList<AddressbarSuggestItem>());
		
		listView = (ListView)rootView.findViewById(R.id.AddressbarSuggestLayoutListView);
		listView.setAdapter(adapter);

	}

	/**
	 * 反転変更通知
	 * @param invertColor
	 */
	public void notifyChangeInverted(final boolean invertColor) {
		
		this.isInverted = invertColor;
		
		if (isInverted) {
			// Dark semi-opaque background when inverted, light otherwise.
			rootView.setBackgroundColor(0xf2222222);
		} else {
			rootView.setBackgroundColor(0xf2ffffff);

		}

		// adapter is null before init. applyIcon only reloads bitmaps when the inverted state has
		// changed since its last run.
		if (adapter != null) {
			adapter.applyIcon();

			notifyChangeAdapter();

		}
		
	}

	/**
	 * 表示
	 */
	public void show() {

		if (! isUse) {

			setVisibility(View.GONE);

		} else {

			// Only when going from hidden to visible is the list emptied, so rows from an earlier
			// session are not shown again.
			if (getVisibility() != View.VISIBLE) {

				// 空にする
				adapter.setNotifyOnChange(false);
				adapter.setCount(0);
				adapter.getItems().clear();

				App.getHandler().post(new Runnable(){
					@Override
					public void run() {
						try {
							adapter.notifyDataSetChanged();
						} catch (Exception ignore) { }
					}
				});

			}

			// 位置を調整
			FrameLayout.LayoutParams	params = (FrameLayout.LayoutParams)this.getLayoutParams();
			// Assumes the parent is a FrameLayout, since the cast above fails for any other parent
			// layout.
			params.height = LayoutParams.WRAP_CONTENT;
			params.width = LayoutParams.MATCH_PARENT;

			// Preference value 0 docks the list at the top; any other value, including the default
			// 1, docks it at the bottom.
			if (App.getPreferenceInt("conf_general_addressbar_location", 1) == 0) {
				params.gravity = Gravity.TOP;
			} else {
				params.gravity = Gravity.BOTTOM;
			}

			setLayoutParams(params);

			setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Schedules a suggestion lookup for keyword. A blank keyword lists up to 20 search-history
	 * entries. Any other keyword builds, in order: an optional URL row, a SEARCH row, then the
	 * sections chosen by the conf_suggest_settings preference.
	 */
	public void suggest(final String keyword) {

		if (! isUse) {
			return;
		}
		
		// A repeated identical keyword keeps the current list and schedules nothing.
		if (lastKeyword != null && lastKeyword.equals(keyword)) {
			return;
		}
		lastKeyword = keyword;

		// show runs first so the view is visible by the time results arrive; the final posted step
		// drops results if it is not.
		show();
		
		if (Is.isBlank(keyword)) {
			
			// Each branch takes a new token and captures it in id before scheduling.
			this.suggestId = System.currentTimeMillis();
			final long id = this.suggestId;

			// 一定時間後に予測を実行
			listView.postDelayed(new Runnable(){
				@Override
				public void run() {
					
					// First check runs on the UI thread after the delay, so a newer keyword typed
					// within SUGGEST_DELAY cancels this one before any database work.
					if (id != suggestId) {
						return;
					}

					ThreadUtil.run(new Runnable(){
						@Override
						public void run() {
							
							// Checked again on the worker thread, since another call may have
							// happened between posting and running.
							if (id != suggestId) {
								return;
							}
							
							// 予測をおこなう
							final List<AddressbarSuggestItem> suggestItems = new ArrayList<AddressbarSuggestItem>();

							// 履歴テーブルよりキーワードを取得
							List<SearchHistoryInfo> searchHistoryList = TableSearchHistory.select(keyword, 20);

							// Each history keyword becomes a SUGGEST row, which shows only its
							// title and runs a search when tapped.
							for (SearchHistoryInfo info : searchHistoryList) {

								AddressbarSuggestItem item = new AddressbarSuggestItem();
								item.setTitle(info.getKeyword());
								item.setKind(AddressbarSuggestItem.Kind.SUGGEST);

								suggestItems.add(item);

							}

							// Last check before results go back to the UI thread.
							if (id != suggestId) {
								return;
							}

							App.getHandler().post(new Runnable(){
								@Override
								public void run() {
									// Results are dropped if hide ran in the meantime.
									if (getVisibility() != View.VISIBLE) {
										return;
									}
									
									// 再構築
									adapter.setNotifyOnChange(false);
									// Rebuild order: zero the count, replace the list contents,
									// then post a notify that sets count back to the list size.
									adapter.setCount(0);
									adapter.getItems().clear();
									adapter.getItems().addAll(suggestItems);
									notifyChangeAdapter();
								}
							});
							
						}
					});
				}
			}, SUGGEST_DELAY);

		} else {

			// Non-blank keyword. The token handling is the same as the blank branch.
			this.suggestId = System.currentTimeMillis();
			final long id = this.suggestId;

			// 一定時間後に予測を実行
			listView.postDelayed(new Runnable(){
				@Override
				public void run() {
					
					if (id != suggestId) {
						return;
					}

					ThreadUtil.run(new Runnable(){
						@Override
						public void run() {
							
							if (id != suggestId) {
								return;
							}


							// 予測をおこなう
							final List<AddressbarSuggestItem> suggestItems = new ArrayList<AddressbarSuggestItem>();

							// A keyword UrlUtils accepts as a URL becomes the first row as is. A
							// keyword that only matches a URL pattern becomes a row with the
							// address guessed from it. Any other keyword adds no URL row.
							if (UrlUtils.isUrl(keyword)) {

								// URLならサジェストにTopに追加
								AddressbarSuggestItem item = new AddressbarSuggestItem();
								item.setUrl(keyword);
								item.setKind(AddressbarSuggestItem.Kind.URL);
								suggestItems.add(item);

							} else if (UrlUtils.isUrlPattern(keyword)) {

								// URLぽいならサジェストにTopに推測するアドレスを追加
								AddressbarSuggestItem item = new AddressbarSuggestItem();
								item.setUrl(UrlUtils.guessUrl(keyword));
								item.setKind(AddressbarSuggestItem.Kind.URL);
								suggestItems.add(item);

							}
							
							{
								// デフォルトサジェストを追加

								AddressbarSuggestItem item = new AddressbarSuggestItem();
								// The typed keyword is always offered as a plain search row, shown
								// through the searchFormat string.
								item.setTitle(keyword);
								item.setKind(AddressbarSuggestItem.Kind.SEARCH);
								suggestItems.add(item);
								
							}

							// Comma-separated section codes whose order sets the order of
							// sections: 0 plugin suggestions, 1 search history, 2 bookmarks, 3
							// history, 4 speed dial, each database section capped at 10. Unknown
							// codes are ignored. For example, "2,0" lists bookmarks, then plugin
							// suggestions.
							String infos = App.getPreferenceString("conf_suggest_settings", "0,1,2,3,4");

							if (!Is.isBlank(infos)) {
								String[] array = infos.split(Pattern.quote(","));
								for (String kind : array) {

									// Checked before each section so a superseded lookup stops
									// between queries.
									if (id != suggestId) {
										return;
									}

									if ("0".equals(kind)) {
										// doSuggest runs synchronously on this worker thread, and
										// the token is checked again after it returns. A null
										// result adds nothing.
										List<String> list = new GoogleSuggestSyncPlugin().doSuggest(keyword);

										if (id != suggestId) {
											return;
										}
										
										if (list != null) {
											for (String suggest : list) {
												AddressbarSuggestItem item = new AddressbarSuggestItem();
												// Plugin results that UrlUtils accepts as URLs
												// become URL rows; the rest become SUGGEST rows.
												if (UrlUtils.isUrl(suggest)) {
													item.setKind(AddressbarSuggestItem.Kind.URL);
													item.setUrl(suggest);
												} else {
													item.setKind(AddressbarSuggestItem.Kind.SUGGEST);
													item.setTitle(suggest);
												}

												suggestItems.add(item);
											}
										}
																				
									} else if ("1".equals(kind)) {
										// 履歴テーブルよりキーワードを取得
										List<SearchHistoryInfo> searchHistoryList = TableSearchHistory.select(keyword, 10);

										for (SearchHistoryInfo info : searchHistoryList) {

											AddressbarSuggestItem item = new AddressbarSuggestItem();
											item.setTitle(info.getKeyword());
											item.setKind(AddressbarSuggestItem.Kind.SUGGEST);

											suggestItems.add(item);

										}

									} else if ("2".equals(kind)) {
										// ブックマークテーブルより取得
										List<BookmarkInfo> bookmarkList = TableBookmark.selectUrlTitle(keyword, 10);

										// Bookmark, history and speed-dial rows keep both title
										// and URL; tapping them opens the URL.
										for (BookmarkInfo info : bookmarkList) {

											AddressbarSuggestItem item = new AddressbarSuggestItem();
											item.setTitle(info.getTitle());
											item.setUrl(info.getUrl());
											item.setKind(AddressbarSuggestItem.Kind.BOOKMARK);

											suggestItems.add(item);

										}

									} else if ("3".equals(kind)) {

										// 履歴テーブルより取得
										List<HistoryInfo> historyList = TableHistory.selectUrlTitle(keyword, 10);

										for (HistoryInfo info : historyList) {

											AddressbarSuggestItem item = new AddressbarSuggestItem();
											item.setTitle(info.getTitle());
											item.setUrl(info.getUrl());
											item.setKind(AddressbarSuggestItem.Kind.HISTORY);

											suggestItems.add(item);

										}

									} else if ("4".equals(kind)) {

										// スピードダイアルテーブルより取得
										List<SpeedDialInfo> speedDialInfoList = TableSpeedDial.selectUrlTitle(keyword, 10);

										for (SpeedDialInfo info : speedDialInfoList) {

											AddressbarSuggestItem item = new AddressbarSuggestItem();
											item.setTitle(info.getTitle());
											item.setUrl(info.getUrl());
											item.setKind(AddressbarSuggestItem.Kind.SPEEDDIAL);

											suggestItems.add(item);

										}

									}
								}
							}

							// Final check after all sections, before posting the rebuilt list.
							if (id != suggestId) {
								return;
							}

							App.getHandler().post(new Runnable(){
								@Override
								public void run() {
									if (getVisibility() != View.VISIBLE) {
										return;
									}

									// 再構築
									adapter.setNotifyOnChange(false);
									adapter.setCount(0);
									adapter.getItems().clear();
									adapter.getItems().addAll(suggestItems);
									notifyChangeAdapter();
								}
							});

						}
					});
				}
			}, SUGGEST_DELAY);

		}
	}

	/**
	 * サジェストアダプタ
	 */
	class SuggestAdapter extends ArrayAdapter<AddressbarSuggestItem> {

		/**
		 * Same list object the outer view edits through getItems.
		 */
		private List<AddressbarSuggestItem> items = null;

		private Bitmap pageIcon = null;
		private Bitmap searchIcon = null;
		private Bitmap historyIcon = null;
		private Bitmap bookmarkIcon = null;
		private Bitmap speeddialIcon = null;
		/**
		 * Icon drawn in each row's apply panel.
		 */
		private Bitmap appliedIcon = null;

		/**
		 * Tint state of the loaded icons: -1 none loaded yet, 0 normal, 1 inverted. The first
		 * applyIcon call therefore always loads them.
		 */
		private int beforeInverted = -1;

		/**
		 * Format string for SEARCH rows, filled with the keyword by String.format in getView.
		 */
		private String searchFormat = App.getStrings(R.string.addressbar_suggest_item_search);

		/**
		 * Row count reported to the ListView, kept apart from items.size(). It is set to 0 before
		 * list edits and set back to the list size in notifyDataSetChanged.
		 */
		private int count = 0;

		/**
		 * コンストラクタ
		 * @param context
		 * @param items
		 */
		public SuggestAdapter(Context context, List<AddressbarSuggestItem> items) {
			super(context, R.layout.component_addressbarsuggest_layout_item, items);
			this.items = items;

			// applyIcon reads the outer isInverted, which is still false here unless
			// notifyChangeInverted ran before init.
			applyIcon();

		}

		/**
		 * @return the items
		 */
		private List<AddressbarSuggestItem> getItems() {
			return items;
		}

		/** アイコンを反映 */
		public void applyIcon() {

			// Bitmaps are only rebuilt when the tint state changes, so repeated calls with the
			// same flag cost nothing.
			if (isInverted) {
				if (beforeInverted != 1) {
					pageIcon = ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_14, 0xffdddddd);
					searchIcon = ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_25, 0xffdddddd);
					historyIcon = ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_22, 0xffdddddd);
					bookmarkIcon = ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_11, 0xffdddddd);
					speeddialIcon = ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_47, 0xffdddddd);
					appliedIcon = ImageUtil.getIconSizeImage(R.drawable.ic_suggest_apply, 0xffdddddd);
				}
				beforeInverted = 1;
			} else {
				if (beforeInverted != 0) {

					pageIcon = ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_14, 0xff222222);
					searchIcon = ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_25, 0xff222222);
					historyIcon = ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_22, 0xff222222);
					bookmarkIcon = ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_11, 0xff222222); 
					speeddialIcon = ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_47, 0xff222222); 
					appliedIcon = ImageUtil.getIconSizeImage(R.drawable.ic_suggest_apply, 0xff222222);
				}
				beforeInverted = 0;
			}

		}

		@Override
		public int getCount() {
			// Returns the stored count rather than the list size, so rows hidden by setCount(0)
			// stay hidden until a notify.
			return this.count;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			// Recycled row views are reused; every field set below is set again on each bind so no
			// state carries over.
			if (view == null) {
				view = (View)App.inflate(context, R.layout.component_addressbarsuggest_layout_item, null, false);
			}

			// Guards against a count larger than the list, in which case the row is returned
			// unbound.
			if (position >= 0 && items.size() > position) {

				final AddressbarSuggestItem item = items.get(position);

				ImageView kindIcon = (ImageView)view.findViewById(R.id.AddressbarSuggestLayoutItemKindImageView);

				TextView titleText = (TextView)view.findViewById(R.id.AddressbarSuggestLayoutItemTitleTextView);
				if (isInverted) {
					titleText.setTextColor(0xffeeeeee);
				} else {
					titleText.setTextColor(0xff111111);
				}

				TextView urlText = (TextView)view.findViewById(R.id.AddressbarSuggestLayoutItemUrlTextView);
				urlText.setTextColor(0xff0099cc);

				// URL, SEARCH and SUGGEST rows show only the title line. History, bookmark and
				// speed-dial rows also show the URL line.
				boolean isUrlHidden = false;
				switch (item.getKind()) {

				case URL: {
					kindIcon.setImageBitmap(pageIcon);
					isUrlHidden = true;
					titleText.setText(item.getUrl());
					break;
				}
				case SEARCH: {
					kindIcon.setImageBitmap(searchIcon);
					isUrlHidden = true;
					titleText.setText(String.format(searchFormat, item.getTitle()));
					break;
				}
				case SUGGEST: {
					kindIcon.setImageBitmap(searchIcon);
					isUrlHidden = true;
					titleText.setText(item.getTitle());
					break;
				}
				case HISTORY: {
					kindIcon.setImageBitmap(historyIcon);
					titleText.setText(item.getTitle());
					urlText.setText(item.getUrl());
					break;
				}
				case BOOKMARK: {
					kindIcon.setImageBitmap(bookmarkIcon);
					titleText.setText(item.getTitle());
					urlText.setText(item.getUrl());
					break;
				}
				case SPEEDDIAL: {
					kindIcon.setImageBitmap(speeddialIcon);
					titleText.setText(item.getTitle());
					urlText.setText(item.getUrl());
					break;
				}
				}

				// URLが不要なら隠す
				if (isUrlHidden) {

					// Height is set to 0 as well as GONE, and is set back to WRAP_CONTENT below,
					// so a recycled view takes the right height.
					ViewGroup.LayoutParams layoutParams = urlText.getLayoutParams();
					layoutParams.height = 0;
					urlText.setLayoutParams(layoutParams);
					urlText.setVisibility(View.GONE);

				} else {

					ViewGroup.LayoutParams layoutParams = urlText.getLayoutParams();
					layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					urlText.setLayoutParams(layoutParams);
					urlText.setVisibility(View.VISIBLE);
				}

				// A new listener is set on each bind and captures this row's item, so a recycled
				// view acts on its current row.
				view.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {

						// The address bar is hidden before navigating, for every kind.
						addressbarView.hide(new MainController.UIEventArgs(false,false,false));

						switch (item.getKind()) {

						case URL: {
							// When the setting is on and UrlPatternManager.execPattern returns
							// true for the URL, that handling replaces opening it.
							if (MainController.getInstance().getConfigrationStatus().isApplyUrlPatternToAddressbar) { 
								if (UrlPatternManager.execPattern(item.getUrl(), false)) {
									break;
								}
							}
							MainController.getInstance().openUrl(item.getUrl());
							break;
						}
						case SEARCH: {
							MainController.getInstance().searchKeyword(item.getTitle());
							break;
						}
						case SUGGEST: {
							MainController.getInstance().searchKeyword(item.getTitle());
							break;
						}
						case HISTORY: {
							MainController.getInstance().openUrl(item.getUrl());
							break;
						}
						case BOOKMARK: {
							MainController.getInstance().openUrl(item.getUrl());
							break;
						}
						case SPEEDDIAL: {
							MainController.getInstance().openUrl(item.getUrl());
							break;
						}
						}

					}});

				// The apply panel only fills the address bar: URL-bearing kinds pass the URL,
				// search kinds pass the title.
				ViewGroup applyPanel = (ViewGroup)view.findViewById(R.id.AddressbarSuggestLayoutItemApplyPanel);
				applyPanel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {

						switch (item.getKind()) {

						case URL: {
							addressbarView.suggestApplyText(item.getUrl());
							break;
						}
						case SEARCH: {
							addressbarView.suggestApplyText(item.getTitle());
							break;
						}
						case SUGGEST: {
							addressbarView.suggestApplyText(item.getTitle());
							break;
						}
						case HISTORY: {
							addressbarView.suggestApplyText(item.getUrl());
							break;
						}
						case BOOKMARK: {
							addressbarView.suggestApplyText(item.getUrl());
							break;
						}
						case SPEEDDIAL: {
							addressbarView.suggestApplyText(item.getUrl());
							break;
						}
						}

					}});

				ImageView applyImageView = (ImageView)view.findViewById(R.id.AddressbarSuggestLayoutItemApplyImageView);
				// Tinted to match the current inverted state through applyIcon.
				applyImageView.setImageBitmap(appliedIcon);

			}

			return view;

		}

		@Override
		public void notifyDataSetChanged() {
			// The count is synced to the real list size first, so observers read it when notified.
			this.count = (items == null ? 0 : items.size());
			
			super.notifyDataSetChanged();
			
		}
		
		/**
		 * 最終的な数を設定
		 * @param cnt
		 */
		public void setCount(int cnt) {
			// Used before list edits to report zero rows until the next notifyDataSetChanged
			// recomputes the count.
			this.count = cnt;
		}

	}
}
