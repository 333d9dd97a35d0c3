/*
 * Edits the colors of one theme on a preference screen. Shared preferences act as the working copy
 * between the theme object and the screen. onCreate copies the theme into those preferences
 * through initData, so the color pickers show its values. onPause calls save, which reads them
 * back into the theme, inserts or updates the theme table and reloads ThemeManager. A picked image
 * can also seed the colors: onPreferenceClick opens an image chooser, onActivityResult builds
 * light/dark candidate pairs from Palette swatches and shows them in a dialog, and applyThemeColor
 * writes the chosen pair into the theme and refreshes the pickers.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.Preference.Color.ColorPickerPreference;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.AbstractPreferenceFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Table.TableTheme;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.UI.ToastManager;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * テーマ設定フラグメントクラス。
 */
public class ConfigrationThemeFragmentActivity
		extends AbstractPreferenceFragment {

	/** 設定対象のリスト。 */
	private final static List<String> prefList = new ArrayList<>();
	static {
		// These keys are the color-picker preferences. onPreferenceClick and
		// onSharedPreferenceChanged test membership in this list, and applyThemeColor refreshes
		// each entry. Other keys, such as the name text or the "_apply" switches, are not here, so
		// they fall through to the parent class. The list is static and filled once at class load,
		// so every instance shares it.
		final List<String> list = prefList;
		list.add("conf_color_toolbar_background");
		list.add("conf_color_toolbar_hightlight");
		list.add("conf_color_toolbar_icon");
		list.add("conf_color_toolbar_text");
		list.add("conf_color_tabbar_background");
		list.add("conf_color_tabbar_text");
		list.add("conf_color_tabbar_icon");
		list.add("conf_color_tabbar_select_background");
		list.add("conf_color_tabbar_select_text");
		list.add("conf_color_tablist_background");
		list.add("conf_color_tablist_text");
		list.add("conf_color_tablist_icon");
		list.add("conf_color_tablist_select_background");
		list.add("conf_color_tablist_select_text");
		list.add("conf_color_addressbar_background");
		list.add("conf_color_addressbar_hightlight");
		list.add("conf_color_addressbar_icon_color");
		list.add("conf_color_menu_background");
		list.add("conf_color_menu_text");
		list.add("conf_color_menu_hightlight");
		list.add("conf_color_menu_icon");
		list.add("conf_color_speeddial_header_background");
		list.add("conf_color_speeddial_header_foreground");
		list.add("conf_color_speeddial_background");
		list.add("conf_color_speeddial_item_background");
		list.add("conf_color_speeddial_item_highlight");
		list.add("conf_color_speeddial_item_foreground");
		list.add("conf_color_speeddial_item_icon");
		list.add("conf_theme_progress_bakcground");
		list.add("conf_theme_progress_foreground");
		list.add("conf_quickmenu_background");
		list.add("conf_quickmenu_icon");
		list.add("conf_theme_scrollbar_background");
		list.add("conf_theme_gesture_line");
		list.add("conf_theme_menuicon_background");
		list.add("conf_color_allmenupanel_background");
		list.add("conf_color_allmenupanel_highlight");
		list.add("conf_color_allmenupanel_text");
		list.add("conf_color_allmenupanel_icon");
	}

	/** 結果 : フォトライブラリ。 */
	private static final int RESULT_PHOTOLIBRARY = 3003;

	/** テーマ情報。 */
	private ThemeInfo theme = null;

	/**
	 * 画像から取得した配色をテーマに適用する。
	 *
	 * @param info 配色情報。
	 */
	private void applyThemeColor(final ImageThemeColorInfo info) {
		//ライト側の色を基準色とし、Alpha値で濃淡をつける

		//背景色
		final int bgColor = info.lightBackgroundColor;
		// The highlight comes from the dark background passed through changeColorAlpha with 0x99.
		// Foreground text and icons get 0xFF, the full alpha byte. Almost every section below
		// reuses these three values, so changing one recolors toolbar, list, address bar, menu and
		// more at once.
		final int hlColor = Util.changeColorAlpha(info.darkBackgroundColor, 0x99);
		final int fgColor = Util.changeColorAlpha(info.lightTextBodyColor, 0xFF);

		//タブ色
		final int tbgColor = info.lightBackgroundColor;
		// In the tab bar, the selected tab swaps to the dark side: dark background with dark body
		// text. The unselected tab text keeps the light body color.
		final int tbgsColor = info.darkBackgroundColor;
		final int tfgsColor = Util.changeColorAlpha(info.darkTextBodyColor, 0xFF);
		final int tbguColor = Util.changeColorAlpha(info.lightTextBodyColor, 0xFF);
		// This value is used unchanged, with no alpha call, and goes only to the tab list's
		// unselected color.
		final int tlbguColor = info.darkTextBodyColor;

		//スピードダイアル
		final int sdbgColor = info.darkBackgroundColor;
		// Speed dial inverts the general scheme: the page background is dark and each item is
		// light. Its item highlight is derived from the light background, unlike hlColor.
		final int sditembgColor = info.lightBackgroundColor;
		final int sbitemhlColor = Util.changeColorAlpha(info.lightBackgroundColor, 0x99);
		final int sbfgColor = Util.changeColorAlpha(info.lightTextBodyColor, 0xFF);

		//アクションバー
		theme.setActionbarBackground(bgColor);
		// The action bar uses the shared trio: light background, 0x99 highlight and 0xFF
		// foreground for both icon and text.
		theme.setActionbarHighlight(hlColor);
		theme.setActionbarIcon(fgColor);
		theme.setActionbarText(fgColor);

		//タブツールバー
		theme.setTabtoolbarBackground(tbgColor);
		theme.setTabtoolbarText(tbguColor);
		theme.setTabtoolbarIcon(tbguColor);
		theme.setTabtoolbarSelectBackground(tbgsColor);
		theme.setTabtoolbarSelectText(tfgsColor);

		//リスト
		theme.setTabListBackground(bgColor);
		theme.setTabListForeground(fgColor);
		theme.setTabListIcon(fgColor);
		theme.setTabListHighlight(hlColor);
		// Only the tab list gets the dark body color, the unaltered tlbguColor, for its unselected
		// entries.
		theme.setTabListunSelect(tlbguColor);

		//アドレスバー
		theme.setAddressbarBackground(bgColor);
		theme.setAddressbarHighlight(hlColor);
		theme.setAddressbarIcon(fgColor);

		//メニュー
		theme.setMenuBackground(bgColor);
		theme.setMenuForeground(fgColor);
		theme.setMenuHighlight(hlColor);
		theme.setMenuIcon(fgColor);

		//スピードダイアル
		theme.setSpeeddialHeaderBackground(bgColor);
		theme.setSpeeddialHeaderForeground(fgColor);
		// This is the only place the dark background goes through changeColorAlpha(…, 0xFF), while
		// sdbgColor itself stays unaltered.
		theme.setSpeeddialBackground(Util.changeColorAlpha(sdbgColor, 0xFF));
		theme.setSpeeddialItemBackground(sditembgColor);
		theme.setSpeeddialItemHighlight(sbitemhlColor);
		theme.setSpeeddialItemForeground(sbfgColor);
		theme.setSpeeddialItemIcon(sbfgColor);

		//その他
		theme.setProgressbarBackground(bgColor);
		theme.setProgressbarForeground(hlColor);
		// The quick menu background is the light background with alpha 0xCC, a different value
		// from the 0x99 used for highlights.
		theme.setQuickmenuBackground(Util.changeColorAlpha(bgColor, 0xCC));
		theme.setQuickmenuIcon(fgColor);
		theme.setScrollbarBackground(bgColor);
		theme.setGestureColor(bgColor);
		theme.setMenuiconBackground(bgColor);
		// The all-menu panel reruns both background and highlight through 0xFF, so its highlight
		// is not the 0x99 value the other sections use.
		theme.setAllMenuiconPanelBackground(Util.changeColorAlpha(bgColor, 0xFF));
		theme.setAllMenuiconPanelHighlight(Util.changeColorAlpha(hlColor, 0xFF));
		theme.setAllMenuiconPanelForeground(fgColor);
		theme.setAllMenuiconPanelIcon(fgColor);

		//更新したのを反映
		initData();

		//リフレッシュ
		//再読み込みする
		for (final String key : prefList) {
			// initData has just written the new theme values into preferences. Each picker is
			// handed its stored value through onColorChanged so the screen shows the new colors.
			// The default 0 applies only if the key is absent.
			final Preference preference = findPreference(key);
			// findPreference returns null for a key not on the screen, and instanceof is false for
			// null. So missing or non-picker entries are skipped instead of being cast.
			if (preference instanceof ColorPickerPreference) {
				((ColorPickerPreference)preference).onColorChanged(App.getPreferenceInt(key, 0));
			}
		}
	}

	/**
	 * 初期化処理を実行する。
	 */
	private void init() {
		// The work is delegated to initSummary from the parent fragment. onCreate calls this only
		// after the preference XML is loaded.
		initSummary();
	}

	/**
	 * データを初期化する。
	 */
	private void initData() {
		// With no theme set through setTheme or restored state, nothing is written, and the
		// preferences keep whatever values they already held.
		if (theme == null) {
			return ;
		}
		// The theme type is stored as a string of its number, for example type 1 becomes "1". save
		// reads it back under the same key.
		App.setPreferenceString("conf_theme_text", theme.getName());
		App.setPreferenceString("conf_theme_activity_theme", String.valueOf(theme.getThemeType()));

		// Toolbar
		App.setPreferenceInt("conf_color_toolbar_background", theme.getActionbarBackground());
		App.setPreferenceInt("conf_color_toolbar_hightlight", theme.getActionbarHighlight());
		App.setPreferenceInt("conf_color_toolbar_icon", theme.getActionbarIcon());
		App.setPreferenceInt("conf_color_toolbar_text", theme.getActionbarText());
		// Each section also writes its "_apply" flag as a boolean. save reads these back with a
		// default of false.
		App.setPreferenceBoolean("conf_color_toolbar_apply", theme.isApplyAppIconActionToolbar());

		// TabbarView
		App.setPreferenceInt("conf_color_tabbar_background", theme.getTabtoolbarBackground());
		App.setPreferenceInt("conf_color_tabbar_text", theme.getTabtoolbarText());
		App.setPreferenceInt("conf_color_tabbar_icon", theme.getTabtoolbarIcon());
		App.setPreferenceInt("conf_color_tabbar_select_background", theme.getTabtoolbarSelectBackground());
		App.setPreferenceInt("conf_color_tabbar_select_text", theme.getTabtoolbarSelectText());
		App.setPreferenceBoolean("conf_color_tabbar_apply", theme.isApplyAppIconTabToolbar());

		// TabListView
		App.setPreferenceInt("conf_color_tablist_background", theme.getTabListBackground());
		App.setPreferenceInt("conf_color_tablist_text", theme.getTabListForeground());
		App.setPreferenceInt("conf_color_tablist_icon", theme.getTabListIcon());
		// In the tab list, "select_background" maps to TabListHighlight and "select_text" maps to
		// TabListunSelect. The same pairing is used in save, so any change must be made in both
		// places.
		App.setPreferenceInt("conf_color_tablist_select_background", theme.getTabListHighlight());
		App.setPreferenceInt("conf_color_tablist_select_text", theme.getTabListunSelect());
		App.setPreferenceBoolean("conf_color_tablist_apply", theme.isApplyAppIconTabList());

		// AddressBar
		App.setPreferenceInt("conf_color_addressbar_background", theme.getAddressbarBackground());
		App.setPreferenceInt("conf_color_addressbar_hightlight", theme.getAddressbarHighlight());
		App.setPreferenceInt("conf_color_addressbar_icon_color", theme.getAddressbarIcon());
		App.setPreferenceBoolean("conf_color_addressbar_apply", theme.isApplyAppIconAddressbar());

		// Menu
		App.setPreferenceInt("conf_color_menu_background", theme.getMenuBackground());
		App.setPreferenceInt("conf_color_menu_text", theme.getMenuForeground());
		App.setPreferenceInt("conf_color_menu_hightlight", theme.getMenuHighlight());
		App.setPreferenceInt("conf_color_menu_icon", theme.getMenuIcon());
		App.setPreferenceBoolean("conf_color_menu_apply", theme.isApplyAppIconMenu());

		// Speed Dial
		App.setPreferenceInt("conf_color_speeddial_header_background", theme.getSpeeddialHeaderBackground());
		App.setPreferenceInt("conf_color_speeddial_header_foreground", theme.getSpeeddialHeaderForeground());
		App.setPreferenceInt("conf_color_speeddial_background", theme.getSpeeddialBackground());
		App.setPreferenceInt("conf_color_speeddial_item_background", theme.getSpeeddialItemBackground());
		App.setPreferenceInt("conf_color_speeddial_item_highlight", theme.getSpeeddialItemHighlight());
		App.setPreferenceInt("conf_color_speeddial_item_foreground", theme.getSpeeddialItemForeground());
		App.setPreferenceInt("conf_color_speeddial_item_icon", theme.getSpeeddialItemIcon());
		App.setPreferenceBoolean("conf_color_speeddial_apply", theme.isApplyAppIconSpeeddial());

		// Others
		App.setPreferenceInt("conf_theme_progress_bakcground", theme.getProgressbarBackground());
		App.setPreferenceInt("conf_theme_progress_foreground", theme.getProgressbarForeground());
		App.setPreferenceInt("conf_quickmenu_background", theme.getQuickmenuBackground());
		App.setPreferenceInt("conf_quickmenu_icon", theme.getQuickmenuIcon());
		App.setPreferenceBoolean("conf_color_quickmenu_apply", theme.isApplyAppIconQuickmenu());
		App.setPreferenceInt("conf_theme_scrollbar_background", theme.getScrollbarBackground());
		App.setPreferenceInt("conf_theme_gesture_line", theme.getGestureColor());
		App.setPreferenceInt("conf_theme_menuicon_background", theme.getMenuiconBackground());
		App.setPreferenceInt("conf_color_allmenupanel_background", theme.getAllMenuiconPanelBackground());
		App.setPreferenceInt("conf_color_allmenupanel_highlight", theme.getAllMenuiconPanelHighlight());
		App.setPreferenceInt("conf_color_allmenupanel_text", theme.getAllMenuiconPanelForeground());
		App.setPreferenceInt("conf_color_allmenupanel_icon", theme.getAllMenuiconPanelIcon());
	}

	/**
	 * 値を保存する。
	 */
	private void save() {
		// If the name preference is missing, the theme gets an empty name.
		theme.setName(App.getPreferenceString("conf_theme_text", ""));

		// ActionBar
		theme.setActionbarBackground(App.getPreferenceInt("conf_color_toolbar_background", theme.getActionbarBackground()));
		theme.setActionbarHighlight(App.getPreferenceInt("conf_color_toolbar_hightlight", theme.getActionbarHighlight()));
		theme.setActionbarIcon(App.getPreferenceInt("conf_color_toolbar_icon", theme.getActionbarIcon()));
		theme.setActionbarText(App.getPreferenceInt("conf_color_toolbar_text", theme.getActionbarText()));
		// The per-section "_apply" flags are read with a fixed false default, unlike the colors.
		theme.setApplyAppIconActionToolbar(App.getPreferenceBoolean("conf_color_toolbar_apply", false));

		// TabBarView
		theme.setTabtoolbarBackground(App.getPreferenceInt("conf_color_tabbar_background", theme.getTabtoolbarBackground()));
		theme.setTabtoolbarText(App.getPreferenceInt("conf_color_tabbar_text", theme.getTabtoolbarText()));
		theme.setTabtoolbarIcon(App.getPreferenceInt("conf_color_tabbar_icon", theme.getTabtoolbarIcon()));
		theme.setTabtoolbarSelectBackground(App.getPreferenceInt("conf_color_tabbar_select_background", theme.getTabtoolbarSelectBackground()));
		theme.setTabtoolbarSelectText(App.getPreferenceInt("conf_color_tabbar_select_text", theme.getTabtoolbarSelectText()));
		theme.setApplyAppIconTabToolbar(App.getPreferenceBoolean("conf_color_tabbar_apply", false));

		// TabListView
		theme.setTabListBackground(App.getPreferenceInt("conf_color_tablist_background", theme.getTabListBackground()));
		theme.setTabListForeground(App.getPreferenceInt("conf_color_tablist_text", theme.getTabListForeground()));
		theme.setTabListIcon(App.getPreferenceInt("conf_color_tablist_icon", theme.getTabListIcon()));
		theme.setTabListHighlight(App.getPreferenceInt("conf_color_tablist_select_background", theme.getTabListHighlight()));
		theme.setTabListunSelect(App.getPreferenceInt("conf_color_tablist_select_text", theme.getTabListunSelect()));
		theme.setApplyAppIconTabList(App.getPreferenceBoolean("conf_color_tablist_apply", false));

		// AddressBar
		theme.setAddressbarBackground(App.getPreferenceInt("conf_color_addressbar_background", theme.getAddressbarBackground()));
		theme.setAddressbarHighlight(App.getPreferenceInt("conf_color_addressbar_hightlight", theme.getAddressbarHighlight()));
		theme.setAddressbarIcon(App.getPreferenceInt("conf_color_addressbar_icon_color", theme.getAddressbarIcon()));
		theme.setApplyAppIconAddressbar(App.getPreferenceBoolean("conf_color_addressbar_apply", false));

		// Menu
		theme.setMenuBackground(App.getPreferenceInt("conf_color_menu_background", theme.getMenuBackground()));
		theme.setMenuForeground(App.getPreferenceInt("conf_color_menu_text", theme.getMenuForeground()));
		theme.setMenuHighlight(App.getPreferenceInt("conf_color_menu_hightlight", theme.getMenuHighlight()));
		theme.setMenuIcon(App.getPreferenceInt("conf_color_menu_icon", theme.getMenuIcon()));
		theme.setApplyAppIconMenu(App.getPreferenceBoolean("conf_color_menu_apply", false));

		// Speed Dial
		theme.setSpeeddialHeaderBackground(App.getPreferenceInt("conf_color_speeddial_header_background", theme.getSpeeddialHeaderBackground()));
		theme.setSpeeddialHeaderForeground(App.getPreferenceInt("conf_color_speeddial_header_foreground", theme.getSpeeddialHeaderForeground()));
		theme.setSpeeddialBackground(App.getPreferenceInt("conf_color_speeddial_background", theme.getSpeeddialBackground()));
		theme.setSpeeddialItemBackground(App.getPreferenceInt("conf_color_speeddial_item_background", theme.getSpeeddialItemBackground()));
		theme.setSpeeddialItemHighlight(App.getPreferenceInt("conf_color_speeddial_item_highlight", theme.getSpeeddialItemHighlight()));
		theme.setSpeeddialItemForeground(App.getPreferenceInt("conf_color_speeddial_item_foreground", theme.getSpeeddialItemForeground()));
		theme.setSpeeddialItemIcon(App.getPreferenceInt("conf_color_speeddial_item_icon", theme.getSpeeddialItemIcon()));
		theme.setApplyAppIconSpeeddial(App.getPreferenceBoolean("conf_color_speeddial_apply", false));

		// Others
		theme.setProgressbarBackground(App.getPreferenceInt("conf_theme_progress_bakcground", theme.getProgressbarBackground()));
		theme.setProgressbarForeground(App.getPreferenceInt("conf_theme_progress_foreground", theme.getProgressbarForeground()));
		theme.setQuickmenuBackground(App.getPreferenceInt("conf_quickmenu_background", theme.getQuickmenuBackground()));
		theme.setQuickmenuIcon(App.getPreferenceInt("conf_quickmenu_icon", theme.getQuickmenuIcon()));
		theme.setApplyAppIconQuickmenu(App.getPreferenceBoolean("conf_color_quickmenu_apply", false));
		theme.setScrollbarBackground(App.getPreferenceInt("conf_theme_scrollbar_background", theme.getScrollbarBackground()));
		theme.setGestureColor(App.getPreferenceInt("conf_theme_gesture_line", theme.getGestureColor()));
		theme.setMenuiconBackground(App.getPreferenceInt("conf_theme_menuicon_background", theme.getMenuiconBackground()));
		theme.setAllMenuiconPanelBackground(App.getPreferenceInt("conf_color_allmenupanel_background", theme.getAllMenuiconPanelBackground()));
		theme.setAllMenuiconPanelHighlight(App.getPreferenceInt("conf_color_allmenupanel_highlight", theme.getAllMenuiconPanelHighlight()));
		theme.setAllMenuiconPanelForeground(App.getPreferenceInt("conf_color_allmenupanel_text", theme.getAllMenuiconPanelForeground()));
		theme.setAllMenuiconPanelIcon(App.getPreferenceInt("conf_color_allmenupanel_icon", theme.getAllMenuiconPanelIcon()));

		// others
		theme.setThemeType(App.getPreferenceInt("conf_theme_activity_theme", theme.getThemeType()));

		// An id of 0 marks a theme not yet in the table. It is given the next sort order so it
		// lands last, and then inserted.
		if (theme.getId() == 0) {
			// 新規の場合は一番後ろにする
			theme.setSort(TableTheme.getNewOrder());
			//新規の場合は挿入する
			final long id = TableTheme.insert(theme);
			// The id returned by insert is stored on the theme. Because onPause runs save on every
			// pause, later pauses take the update branch instead of inserting again.
			theme.setId(id);
		} else {
			// 既存の場合は上書きする
			TableTheme.update(theme);
		}

		//テーマ情報を再読み込みする
		ThemeManager.reload();
	}

	/**
	 * Holds one candidate color scheme: background, body text and title text for a light side and
	 * a dark side. Title colors are filled in, but the adapter and applyThemeColor read only the
	 * background and body colors.
	 */
	class ImageThemeColorInfo {
		public int lightBackgroundColor;
		public int lightTextBodyColor;
		public int lightTextTitleColor;
		public int darkBackgroundColor;
		public int darkTextBodyColor;
		public int darkTextTitleColor;
	}

	/**
	 * Shows each candidate in the picker dialog as a row of four color blocks, in this order:
	 * light background, light body, dark background, dark body.
	 */
	class ImageThemeColorAdapter extends ArrayAdapter<ImageThemeColorInfo> {

		public ImageThemeColorAdapter(final Context context, final List<ImageThemeColorInfo> results) {
			// The item layout must have a ViewGroup root with at least four children. getView
			// colors children 0 to 3 by index.
			super(context, R.layout.settings_theme_color_listview_item, results);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// A recycled row is reused as is. Every visible child gets recolored below, so no
			// stale color can remain from an earlier row.
			View view = convertView;
			// as the view is recycled we need to check that we're not null
			if (view == null) {
				view = (View) App.inflate(getContext(), R.layout.settings_theme_color_listview_item, parent, false);
			}

			final ImageThemeColorInfo item = getItem(position);
			if (item != null) {
				// The cast relies on the layout root being a ViewGroup.
				final ViewGroup panel = ((ViewGroup)view);

				// ライト背景色
				panel.getChildAt(0).setBackgroundColor(item.lightBackgroundColor);

				// ライト本文色
				panel.getChildAt(1).setBackgroundColor(item.lightTextBodyColor);

				//ダーク背景色
				panel.getChildAt(2).setBackgroundColor(item.darkBackgroundColor);

				//ダーク本文色
				panel.getChildAt(3).setBackgroundColor(item.darkTextBodyColor);
			}

			return view;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the image chooser started with RESULT_PHOTOLIBRARY is handled. A canceled pick or a
		// missing intent does nothing.
		if (requestCode == RESULT_PHOTOLIBRARY && Activity.RESULT_OK == resultCode && data != null) {
			try {
				//パレット情報を取得する
				final String imagePath = App.getContentFilePath(data.getData());
				// A content URI that cannot be resolved to a file path throws. The shared catch
				// block then logs it and shows the error toast.
				if (Is.isBlank(imagePath)) {
					throw new Exception("failed to get color.");
				}

				// The bitmap is read from the resolved file, and the palette is generated
				// synchronously on the calling thread.
				final Palette res = Palette.generate(ImageUtil.readBitmapFile(new File(imagePath)));
				if (res == null) {
					throw new Exception("failed to get color.");
				}

				//色情報を用意する
				//ライト、ダークの組み合わせとその入れ替えを候補にする
				final List<ImageThemeColorInfo> colorList = new ArrayList<>();
				// Each complete light/dark pair yields two candidates: the pair as is, and the
				// same pair with light and dark swapped. For example, an image with both vibrant
				// and muted pairs gives four entries, vibrant first. An image with only the muted
				// pair gives two.
				if (res.getLightVibrantSwatch() != null && res.getDarkVibrantSwatch() != null) {
					{
						final ImageThemeColorInfo info = new ImageThemeColorInfo();
						info.lightBackgroundColor = res.getLightVibrantSwatch().getRgb();
						info.lightTextBodyColor = res.getLightVibrantSwatch().getBodyTextColor();
						info.lightTextTitleColor = res.getLightVibrantSwatch().getTitleTextColor();
						info.darkBackgroundColor = res.getDarkVibrantSwatch().getRgb();
						info.darkTextBodyColor = res.getDarkVibrantSwatch().getBodyTextColor();
						info.darkTextTitleColor = res.getDarkVibrantSwatch().getTitleTextColor();
						colorList.add(info);
					}
					{
						// This is the swapped candidate: the dark-vibrant swatch fills the light
						// slots and the light-vibrant swatch fills the dark slots.
						final ImageThemeColorInfo info = new ImageThemeColorInfo();
						info.lightBackgroundColor = res.getDarkVibrantSwatch().getRgb();
						info.lightTextBodyColor = res.getDarkVibrantSwatch().getBodyTextColor();
						info.lightTextTitleColor = res.getDarkVibrantSwatch().getTitleTextColor();
						info.darkBackgroundColor = res.getLightVibrantSwatch().getRgb();
						info.darkTextBodyColor = res.getLightVibrantSwatch().getBodyTextColor();
						info.darkTextTitleColor = res.getLightVibrantSwatch().getTitleTextColor();
						colorList.add(info);
					}
				}

				// Muted swatches are used only when both the light and dark muted swatches exist.
				// A single muted swatch adds nothing.
				if (res.getLightMutedSwatch() != null && res.getDarkMutedSwatch() != null) {
					{
						final ImageThemeColorInfo info = new ImageThemeColorInfo();
						info.lightBackgroundColor = res.getLightMutedSwatch().getRgb();
						info.lightTextBodyColor = res.getLightMutedSwatch().getBodyTextColor();
						info.lightTextTitleColor = res.getLightMutedSwatch().getTitleTextColor();
						info.darkBackgroundColor = res.getDarkMutedSwatch().getRgb();
						info.darkTextBodyColor = res.getDarkMutedSwatch().getBodyTextColor();
						info.darkTextTitleColor = res.getDarkMutedSwatch().getTitleTextColor();
						colorList.add(info);
					}
					{
						// This is the swapped muted candidate, mirroring the vibrant swap above.
						final ImageThemeColorInfo info = new ImageThemeColorInfo();
						info.lightBackgroundColor = res.getDarkMutedSwatch().getRgb();
						info.lightTextBodyColor = res.getDarkMutedSwatch().getBodyTextColor();
						info.lightTextTitleColor = res.getDarkMutedSwatch().getTitleTextColor();
						info.darkBackgroundColor = res.getLightMutedSwatch().getRgb();
						info.darkTextBodyColor = res.getLightMutedSwatch().getBodyTextColor();
						info.darkTextTitleColor = res.getLightMutedSwatch().getTitleTextColor();
						colorList.add(info);
					}
				}

				// If neither pair was complete, there is nothing to offer, so the error toast path
				// is taken.
				if (colorList.size() == 0) {
					throw new Exception("failed to get color.");
				}

				//色情報を見せる

				final ImageThemeColorAdapter adapter = new ImageThemeColorAdapter(getActivity(), colorList);

				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(true);
				builder.setTitle(App.getStrings(R.string.conf_theme_from_bitmap_title));
				// The first candidate starts checked. Tapping any row closes the dialog and
				// applies that scheme at once, with no further confirmation.
				builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						// applyThemeColor writes into theme and into preferences, but the theme
						// table is written only when save runs on the next pause.
						applyThemeColor(adapter.getItem(which));
					}
				});
				builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
				// show() returns the created dialog, so outside-touch cancel is set after it is
				// displayed.
				builder.show().setCanceledOnTouchOutside(true);


			} catch (final Exception ex) {
				// Any failure in the block, whether from path resolution, file reading, the
				// palette or the dialog, ends here. The user sees one generic error toast.
				Util.LogError(ex);
				ToastManager.show(getActivity(), App.getStrings(R.string.conf_theme_from_bitmap_error));
			}

		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A theme already set through setTheme takes priority. Only when none is set is the
		// Parcelable stored by onSaveInstanceState used.
		if (savedInstanceState != null && theme == null) {
			theme = savedInstanceState.getParcelable("theme");
		}
		// The preferences are written before addPreferencesFromResource. That way the inflated
		// preferences bound to these keys start with the theme's values.
		initData();

		// preferenceロード
		addPreferencesFromResource(R.xml.configration_theme);

		init();
	}

	@Override
	public void onPause() {
		// save runs on every pause, not only when leaving the screen, so edits reach the theme
		// table even if the process is later killed.
		super.onPause();

		// 値の保存
		save();

		// 設定を全て表示する
		final FragmentManager fm = getFragmentManager();
		// This reverses onResume, showing the fragment tagged MenuNormalFragment again while this
		// screen is paused.
		final Fragment normalMenuFragment = fm.findFragmentByTag("MenuNormalFragment");
		if (normalMenuFragment != null) {
			final FragmentTransaction ft = fm.beginTransaction();
			ft.show(normalMenuFragment);
			ft.commit();
		}
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		final String text = preference.getKey();
		// A null or empty key skips both special cases and goes to the parent handler.
		if (text != null && text.length() != 0) {
			// The cast assumes every key in prefList belongs to a ColorPickerPreference on this
			// screen. Clicks on those keys are handled here and not passed to the parent.
			if (prefList.contains(text)) {
				((ColorPickerPreference)preference).onPreferenceClick(preference);
				return true;
			}

			//from bitmap
			if ("conf_theme_from_bitmap".equals(text)) {
				final Intent intent = new Intent();
				// KitKat and later use ACTION_OPEN_DOCUMENT, and older releases use
				// ACTION_GET_CONTENT. In both cases the returned URI is resolved to a file path in
				// onActivityResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
				} else {
					intent.setAction(Intent.ACTION_GET_CONTENT);
				}
				intent.setType("image/*");					//画像だけ選択できるように
				// The result comes back to onActivityResult under RESULT_PHOTOLIBRARY, wrapped in
				// a chooser with a localized title.
				startActivityForResult(Intent.createChooser(intent, App.getStrings(R.string.dialog_select_file_title)), RESULT_PHOTOLIBRARY);
				return true;
			}
		}

		//それ以外は親クラスに処理を委ねる
		return super.onPreferenceClick(preference);
	}

	@Override
	public void onResume() {
		super.onResume();

		// 設定を全て隠す
		final FragmentManager fm = getFragmentManager();
		// While this screen is in front, the fragment tagged MenuNormalFragment is hidden. onPause
		// shows it again, and each step does nothing if no fragment has that tag.
		final Fragment normalMenuFragment = fm.findFragmentByTag("MenuNormalFragment");
		if (normalMenuFragment != null) {
			final FragmentTransaction ft = fm.beginTransaction();
			ft.hide(normalMenuFragment);
			ft.commit();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current theme object goes into the saved state, so onCreate can restore it when the
		// fragment is rebuilt without setTheme being called.
		outState.putParcelable("theme", theme);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);

		// Only the color keys in prefList are throttled, and blank keys are ignored. Other keys
		// get just the parent's handling.
		if (!Is.isBlank(key) && prefList.contains(key)) {
			//変更直後の連続操作を防ぐため一時的に無効化する
			final Preference pref = findPreference(key);
			// The changed picker is disabled, then re-enabled 100 ms later through the app's
			// Handler. The runnable holds this preference instance, not the key.
			pref.setEnabled(false);
			App.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					pref.setEnabled(true);
				}
			}, 100);
		}
	}

	/**
	 * This must be called before onCreate for initData to fill the preferences. Otherwise theme
	 * stays null unless saved state supplies one.
	 */
	public void setTheme(final ThemeInfo theme) {
		this.theme = theme;
	}
}
