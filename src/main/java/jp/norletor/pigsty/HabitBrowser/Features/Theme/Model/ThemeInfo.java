/*
 * Holds one browser theme as ARGB color ints, per-area boolean flags, a type, a sort value and a
 * name, and builds Android drawables from some of those colors. Values come in through the
 * setters, through copy, or through the Parcel constructor that CREATOR calls when the platform
 * rebuilds an instance. writeToParcel sends them out in one fixed sequence, and the Parcel
 * constructor must read them back in exactly that sequence. The drawable builders read the fields
 * when they are called, so a drawable built before a setter call keeps the old color. The
 * getTheme* helpers ignore the fields and ask ThemeManager for the applied theme type instead.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Theme.Model;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * Extends AbstractSQLiteModel for the id carried by getId and setId, and implements Parcelable so
 * a theme can be passed between Android components. Every field starts at a built-in default that
 * the no-argument constructor keeps. For example, the action bar background 0xFF002B3D has alpha
 * 0xFF and is opaque. The quick menu background 0xCC002B3D has alpha 0xCC and is partly
 * see-through. The address bar highlight 0x00000000 has alpha 0 and is fully transparent.
 */
public class ThemeInfo extends AbstractSQLiteModel implements Parcelable
{
	//----------------------------------------------------------------------------------------------------
	// インナークラス
	//----------------------------------------------------------------------------------------------------
	public static final Parcelable.Creator<ThemeInfo> CREATOR = new Parcelable.Creator<ThemeInfo>(){
		// The platform calls this with a Parcel positioned at data that writeToParcel produced,
		// and all reading is done by the private constructor.
		public ThemeInfo createFromParcel(Parcel in) {
			return new ThemeInfo(in);
		}

		// Lets the platform allocate a typed array when a Parcel holds several themes; the slots
		// start as null and are filled afterwards.
		public ThemeInfo[] newArray(int size) {
			return new ThemeInfo[size];
		}
	};

	//----------------------------------------------------------------------------------------------------
	// 変数一覧
	//----------------------------------------------------------------------------------------------------

	/**
	 * テーマ名
	 */
	private String name = null;

	//----------------------------------------------------------------------------------------------------
	// 変数一覧 - ActionBar
	//----------------------------------------------------------------------------------------------------
	/**
	 * Actionbarの背景色
	 */
	private int actionbarBackground = 0xFF002B3D;

	/**
	 * Actionbarのハイライト色
	 */
	private int actionbarHighlight = 0xFF0099CC;

	/**
	 * Actionbarの文字色
	 */
	private int actionbarText = 0xFFDDDDDD;

	/**
	 * Actionbarのアイコン色
	 */
	private int actionbarIcon = 0xFFEEEEEE;

	/**
	 * アプリアイコンを使用するか
	 */
	private boolean applyAppIconActionToolbar = false;
	//----------------------------------------------------------------------------------------------------
	// 変数一覧 - TabToolbar
	//----------------------------------------------------------------------------------------------------

	/**
	 * タブツールバーの背景色
	 */
	private int tabtoolbarBackground = 0xFF000000;

	/**
	 * タブツールバーの文字色
	 */
	private int tabtoolbarText = 0xFFDDDDDD;

	/**
	 * タブツールバーのアイコン色
	 */
	private int tabtoolbarIcon = 0xFFDDDDDD;

	/**
	 * タブツールバーの選択中タブの背景色
	 */
	private int tabtoolbarSelectBackground = 0xFF002B3D;

	/**
	 * タブツールバーの選択中タブの文字色
	 */
	private int tabtoolbarSelectText = 0xFFDDDDDD;

	/**
	 * アプリアイコンを使用するか
	 */
	private boolean applyAppIconTabToolbar = false;

	//----------------------------------------------------------------------------------------------------
	// 変数一覧 - TabList
	//----------------------------------------------------------------------------------------------------
	/**
	 * タブリストの背景色
	 */
	private int tabListBackground = 0xFF002B3D;

	/**
	 * タブリストの文字色
	 */
	private int tabListForeground = 0xFFEEEEEE;

	/**
	 * タブリストのアイコン色
	 */
	private int tabListIcon = 0xFFEEEEEE;

	/**
	 * 選択中タブのハイライト色
	 */
	private int tabListHighlight = 0xFF0099CC;

	/**
	 * 選択してないタブの背景色
	 */
	private int tabListunSelect = 0xFF777777;

	/**
	 * アプリアイコンを使用するか
	 */
	private boolean applyAppIconTabList = false;

	//----------------------------------------------------------------------------------------------------
	// 変数一覧 - アドレスバー
	//----------------------------------------------------------------------------------------------------
	/**
	 * アドレスバーの背景色
	 */
	private int addressbarBackground = 0xFF002B3D;

	/**
	 * アドレスバーのハイライト色
	 */
	private int addressbarHighlight = 0x00000000;

	/**
	 * アドレスバーのアイコン色
	 */
	private int addressbarIcon = 0xFFEEEEEE;

	/**
	 * アプリアイコンを使用するか
	 */
	private boolean applyAppIconAddressbar = false;

	//----------------------------------------------------------------------------------------------------
	// 変数一覧 - メニューバー
	//----------------------------------------------------------------------------------------------------
	/**
	 * メニューバーの背景色
	 */
	private int menuBackground = 0xFF002B3D;
	/**
	 * メニューバーの文字色
	 */
	private int menuForeground = 0xFFDDDDDD;
	/**
	 * メニューバーのアイコン色
	 */
	private int menuIcon = 0xFFEEEEEE;
	/**
	 * メニューバーの選択中の色
	 */
	private int menuHighlight = 0xFF0099CC;

	/**
	 * アプリアイコンを使用するか
	 */
	private boolean applyAppIconMenu = false;

	//----------------------------------------------------------------------------------------------------
	// 変数一覧 - スピードダイヤル
	//----------------------------------------------------------------------------------------------------

	/**
	 * スピードダイヤルのヘッダー部の背景色
	 */
	private int speeddialHeaderBackground = 0xFF3D4944;

	/**
	 * スピードダイヤルのヘッダー部の文字色
	 */
	private int speeddialHeaderForeground = 0xFFEEEEEE;

	/**
	 * スピードダイヤルの背景色
	 */
	private int speeddialBackground = 0xFFEEEEEE;

	/**
	 * スピードダイヤルの項目の背景色
	 */
	private int speeddialItemBackground = 0xFFEEEEEE;

	/**
	 * スピードダイヤルの項目のハイライト時の背景色
	 */
	private int speeddialItemHighlight = 0xFF0099CC;

	/**
	 * スピードダイヤルの項目の境界線の色
	 */
	private int speeddialItemBorder = 0xFF333333;

	/**
	 * スピードダイヤルのフォアグランドの色
	 */
	private int speeddialItemForeground = 0xFF222222;

	/**
	 * スピードダイヤルのアイコンの色
	 */
	private int speeddialItemIcon = 0xFF111111;

	/**
	 * アプリアイコンを使用するか
	 */
	private boolean applyAppIconSpeeddial = false;

	//----------------------------------------------------------------------------------------------------
	// 変数一覧 - プログレスバー
	//----------------------------------------------------------------------------------------------------
	/**
	 * プログレスバーの背景色
	 */
	private int progressbarBackground = 0xFF000000;
	/**
	 * プログレスバーの前景色
	 */
	private int progressbarForeground = 0xFF0099CC;
	//----------------------------------------------------------------------------------------------------
	// 変数一覧 - クイックメニュー
	//----------------------------------------------------------------------------------------------------
	/**
	 * クイックメニュー部分の背景色
	 */
	private int quickmenuBackground = 0xCC002B3D;

	/**
	 * クイックメニュー部分のアイコン色
	 */
	private int quickmenuIcon = 0xFFDDDDDD;

	/**
	 * アプリアイコンを使用するか
	 */
	private boolean applyAppIconQuickmenu = false;

	//----------------------------------------------------------------------------------------------------
	// 変数一覧 - スクロールバー
	//----------------------------------------------------------------------------------------------------
	/**
	 * スクロールバーの背景色
	 */
	private int scrollbarBackground = 0xFF666666;

	//----------------------------------------------------------------------------------------------------
	// 変数一覧 - ジェスチャー
	//----------------------------------------------------------------------------------------------------
	/**
	 * ジェスチャー画面背景部分の色
	 */
	private int gestureColor = 0xFF0099CC;

	//----------------------------------------------------------------------------------------------------
	// 変数一覧 - メニューアイコン
	//----------------------------------------------------------------------------------------------------
	/**
	 * メニューアイコンのパネルの背景色
	 */
	private int menuiconBackground = 0xFF666666;

	//----------------------------------------------------------------------------------------------------
	// 変数一覧 - 全ての項目でのポップアップメニュー
	//----------------------------------------------------------------------------------------------------
	/**
	 * ポップアップメニュー全体の背景色
	 */
	private int allMenuiconPanelBackground = 0xFF000000;
	/**
	 * ポップアップメニュー全体の文字色
	 */
	private int allMenuiconPanelForeground = 0xFFEEEEEE;
	/**
	 * ポップアップメニュー全体のアイコン色
	 */
	private int allMenuiconPanelIcon = 0xFFEEEEEE;

	/**
	 * ポップアップメニュー全体の項目の境界線の色
	 */
	private int allMenuiconPanelBorder = 0xFF999999;
	/**
	 * ポップアップメニュー全体の項目のハイライト色
	 */
	private int allMenuiconPanelHighlight = 0xFF0099CC;

	//----------------------------------------------------------------------------------------------------
	// その他
	//----------------------------------------------------------------------------------------------------
	/**
	 * テーマの種類（ライト・ダーク等）
	 */
	private int themeType = 0;

	/**
	 * アイコンを適用するか
	 */
	private boolean applyAppIcon = false;

	/**
	 * メニューアイコンを使用するか
	 */
	private boolean applyMenuIcon = false;

	/**
	 * スクロールバーを適用するか
	 */
	private boolean applyScrollbar = false;

	/**
	 * ソート順
	 */
	private int sort = 0;

	//----------------------------------------------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------------------------------------------
	public ThemeInfo(){

	}

	//----------------------------------------------------------------------------------------------------
	// プライベートコンストラクタ
	//----------------------------------------------------------------------------------------------------
	private ThemeInfo(Parcel in){
		// Reads in exactly the sequence writeToParcel writes: the id, the name, then each screen
		// area's colors followed by its flag. Dropping, adding or swapping a read without the
		// matching write shifts every later value into the wrong field. For example, with the
		// actionbarBackground read removed, actionbarHighlight would receive the background color
		// and each following field would take its neighbour's value.
		this.setId(in.readLong());
		// The name may be null, and Parcel.writeString together with readString carries a null
		// through as null.
		this.setName(in.readString());

		this.setActionbarBackground(in.readInt());
		this.setActionbarHighlight(in.readInt());
		this.setActionbarText(in.readInt());
		this.setActionbarIcon(in.readInt());
		// Booleans travel as ints, and only the value 1 becomes true, so 0 or any other int reads
		// as false.
		this.setApplyAppIconActionToolbar(in.readInt() == 1);

		this.setTabtoolbarBackground(in.readInt());
		this.setTabtoolbarText(in.readInt());
		this.setTabtoolbarIcon(in.readInt());
		this.setTabtoolbarSelectBackground(in.readInt());
		this.setTabtoolbarSelectText(in.readInt());
		this.setApplyAppIconTabToolbar(in.readInt() == 1);

		this.setTabListBackground(in.readInt());
		this.setTabListForeground(in.readInt());
		this.setTabListIcon(in.readInt());
		this.setTabListHighlight(in.readInt());
		this.setTabListunSelect(in.readInt());
		this.setApplyAppIconTabList(in.readInt() == 1);

		this.setAddressbarBackground(in.readInt());
		this.setAddressbarHighlight(in.readInt());
		this.setAddressbarIcon(in.readInt());
		this.setApplyAppIconAddressbar(in.readInt() == 1);

		this.setMenuBackground(in.readInt());
		this.setMenuForeground(in.readInt());
		this.setMenuIcon(in.readInt());
		this.setMenuHighlight(in.readInt());
		this.setApplyAppIconMenu(in.readInt() == 1);

		this.setSpeeddialHeaderBackground(in.readInt());
		this.setSpeeddialHeaderForeground(in.readInt());
		this.setSpeeddialBackground(in.readInt());
		this.setSpeeddialItemBackground(in.readInt());
		this.setSpeeddialItemHighlight(in.readInt());
		this.setSpeeddialItemBorder(in.readInt());
		this.setSpeeddialItemForeground(in.readInt());
		this.setSpeeddialItemIcon(in.readInt());
		this.setApplyAppIconSpeeddial(in.readInt() == 1);

		this.setProgressbarBackground(in.readInt());
		this.setProgressbarForeground(in.readInt());

		this.setQuickmenuBackground(in.readInt());
		this.setQuickmenuIcon(in.readInt());
		this.setApplyAppIconQuickmenu(in.readInt() == 1);

		this.setScrollbarBackground(in.readInt());

		// writeToParcel sends the result of getGestureColor, so a theme whose stored gesture color
		// was 0 arrives here as 0xFF0099CC.
		this.setGestureColor(in.readInt());

		this.setMenuiconBackground(in.readInt());

		this.setAllMenuiconPanelBackground(in.readInt());
		this.setAllMenuiconPanelForeground(in.readInt());
		this.setAllMenuiconPanelIcon(in.readInt());
		this.setAllMenuiconPanelBorder(in.readInt());
		this.setAllMenuiconPanelHighlight(in.readInt());

		// themeType, the three shared flags and sort come last, mirroring the final five writes of
		// writeToParcel.
		this.setThemeType(in.readInt());
		this.setApplyAppIcon(in.readInt() == 1);
		this.setApplyMenuIcon(in.readInt() == 1);
		this.setApplyScrollbar(in.readInt() == 1);
		this.setSort(in.readInt());
	}

	//----------------------------------------------------------------------------------------------------
	// 公開メソッド一覧
	//----------------------------------------------------------------------------------------------------

	/**
	 * このアイテムをコピーした値を返す
	 */
	public ThemeInfo copy(){
		// Starts from a fresh instance holding all defaults and copies each color and flag through
		// the getters and setters, in an order unrelated to the Parcel order. The id, name,
		// themeType and sort are not copied, so the result has a null name, themeType 0, sort 0
		// and whatever id a new AbstractSQLiteModel holds. A new field must be added here as well
		// as in both Parcel methods.
		ThemeInfo theme = new ThemeInfo();
		theme.setApplyAppIcon(this.isApplyAppIcon());
		theme.setApplyMenuIcon(this.isApplyMenuIcon());
		theme.setApplyScrollbar(this.isApplyScrollbar());

		theme.setActionbarBackground(this.getActionbarBackground());
		theme.setActionbarHighlight(this.getActionbarHighlight());
		theme.setActionbarText(this.getActionbarText());
		theme.setActionbarIcon(this.getActionbarIcon());
		theme.setApplyAppIconActionToolbar(this.isApplyAppIconActionToolbar());

		theme.setQuickmenuBackground(this.getQuickmenuBackground());
		theme.setQuickmenuIcon(this.getQuickmenuIcon());
		theme.setApplyAppIconQuickmenu(this.isApplyAppIconQuickmenu());

		theme.setTabtoolbarBackground(this.getTabtoolbarBackground());
		theme.setTabtoolbarText(this.getTabtoolbarText());
		theme.setTabtoolbarIcon(this.getTabtoolbarIcon());
		theme.setTabtoolbarSelectBackground(this.getTabtoolbarSelectBackground());
		theme.setTabtoolbarSelectText(this.getTabtoolbarSelectText());
		theme.setApplyAppIconTabToolbar(this.isApplyAppIconTabToolbar());

		theme.setTabListBackground(this.getTabListBackground());
		theme.setTabListForeground(this.getTabListForeground());
		theme.setTabListIcon(this.getTabListIcon());
		theme.setTabListHighlight(this.getTabListHighlight());
		theme.setTabListunSelect(this.getTabListunSelect());
		theme.setApplyAppIconTabList(this.isApplyAppIconTabList());

		theme.setAddressbarBackground(this.getAddressbarBackground());
		theme.setAddressbarIcon(this.getAddressbarIcon());
		theme.setAddressbarHighlight(this.getAddressbarHighlight());
		theme.setApplyAppIconAddressbar(this.isApplyAppIconAddressbar());

		theme.setMenuBackground(this.getMenuBackground());
		theme.setMenuForeground(this.getMenuForeground());
		theme.setMenuIcon(this.getMenuIcon());
		theme.setMenuHighlight(this.getMenuHighlight());
		theme.setApplyAppIconMenu(this.isApplyAppIconMenu());

		theme.setSpeeddialHeaderBackground(this.getSpeeddialHeaderBackground());
		theme.setSpeeddialHeaderForeground(this.getSpeeddialHeaderForeground());
		theme.setSpeeddialBackground(this.getSpeeddialBackground());
		theme.setSpeeddialItemBackground(this.getSpeeddialItemBackground());
		theme.setSpeeddialItemHighlight(this.getSpeeddialItemHighlight());
		theme.setSpeeddialItemBorder(this.getSpeeddialItemBorder());
		theme.setSpeeddialItemForeground(this.getSpeeddialItemForeground());
		theme.setSpeeddialItemIcon(this.getSpeeddialItemIcon());
		theme.setApplyAppIconSpeeddial(this.isApplyAppIconSpeeddial());

		theme.setProgressbarBackground(this.getProgressbarBackground());
		theme.setProgressbarForeground(this.getProgressbarForeground());
		theme.setScrollbarBackground(this.getScrollbarBackground());
		// Reading through getGestureColor means a source value of 0 is copied as 0xFF0099CC, and
		// the source's own field is rewritten to that value as a side effect.
		theme.setGestureColor(this.getGestureColor());

		theme.setMenuiconBackground(this.getMenuiconBackground());

		theme.setAllMenuiconPanelBackground(this.getAllMenuiconPanelBackground());
		theme.setAllMenuiconPanelBorder(this.getAllMenuiconPanelBorder());
		theme.setAllMenuiconPanelForeground(this.getAllMenuiconPanelForeground());
		theme.setAllMenuiconPanelIcon(getAllMenuiconPanelIcon());
		theme.setAllMenuiconPanelHighlight(this.getAllMenuiconPanelHighlight());
		return theme;
	}

	/**
	 * テーマのカラーでプログレスバーのドローアブルを生成する
	 */
	public Drawable createProgressDrawable(){
		// All eight outer radii, which are x,y pairs for the four corners, are 0, and there is no
		// inset or inner shape, so this draws a plain filled rectangle.
		ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(new float[]{0, 0, 0, 0, 0, 0, 0, 0}, null, null));
		// The color is read now, so a later setProgressbarForeground does not change a drawable
		// that has already been returned.
		pgDrawable.getPaint().setColor(this.getProgressbarForeground());
		// ClipDrawable shows a left-anchored slice whose width follows its level, from 0 (nothing)
		// to 10000 (full width); for example, level 2500 shows the left quarter. The caller sets
		// the level to show progress, and this drawable paints only the foreground color.
		return new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
	}
	//----------------------------------------------------------------------------------------------------
	// オーバーライドメソッド一覧
	//----------------------------------------------------------------------------------------------------
	@Override
	public int describeContents() {
		// Returning 0 declares that the flattened data holds no file descriptors; only a long, a
		// string and ints are written.
		return 0;
	}

	//----------------------------------------------------------------------------------------------------
	// ゲッターセッター一覧
	//----------------------------------------------------------------------------------------------------
	public int getActionbarBackground() {
		return actionbarBackground;
	}

	public int getActionbarHighlight() {
		return actionbarHighlight;
	}

	public int getActionbarIcon() {
		return actionbarIcon;
	}

	public int getActionbarText() {
		return actionbarText;
	}

	public int getAddressbarBackground() {
		return addressbarBackground;
	}

	public int getAddressbarHighlight() {
		return addressbarHighlight;
	}

	public int getAddressbarIcon() {
		return addressbarIcon;
	}

	/**
	 * Builds a press-state background for popup menu items. The unpressed layer uses the panel
	 * background color and the pressed layer uses the panel highlight color. Both layers have 15dp
	 * corners and a 1dp stroke in the panel border color, and UIUtil.convertDpPx turns those dp
	 * values into pixels at call time. Each call returns a new StateListDrawable.
	 */
	public Drawable getAllMenuPanelItemSelector(){
		StateListDrawable d = new StateListDrawable();

		GradientDrawable normal = new GradientDrawable();
		normal.setColor(this.getAllMenuiconPanelBackground());
		normal.setCornerRadius(UIUtil.convertDpPx(15));
		normal.setStroke(UIUtil.convertDpPx(1), this.getAllMenuiconPanelBorder());
		// The negated attribute matches any state set without state_pressed. Because the two
		// entries exclude each other, the order of the addState calls does not decide which one
		// wins.
		d.addState(new int[]{-android.R.attr.state_pressed}, normal);

		GradientDrawable press = new GradientDrawable();
		press.setColor(this.getAllMenuiconPanelHighlight());
		press.setCornerRadius(UIUtil.convertDpPx(15));
		press.setStroke(UIUtil.convertDpPx(1), this.getAllMenuiconPanelBorder());
		d.addState(new int[]{android.R.attr.state_pressed}, press);

		return d;
	}

	public int getAllMenuiconPanelBackground() {
		return allMenuiconPanelBackground;
	}

	public int getAllMenuiconPanelBorder() {
		return allMenuiconPanelBorder;
	}

	public int getAllMenuiconPanelForeground() {
		return allMenuiconPanelForeground;
	}

	public int getAllMenuiconPanelHighlight() {
		return allMenuiconPanelHighlight;
	}

	public int getAllMenuiconPanelIcon() {
		return allMenuiconPanelIcon;
	}

	public int getGestureColor() {
		// Treats 0 as unset and replaces it with 0xFF0099CC, writing the field as well as
		// returning the value. A fully transparent black gesture color therefore cannot be kept,
		// and every later read, copy or parcel sees the replacement.
		if(gestureColor == 0){
			gestureColor = 0xFF0099CC;
		}
		return gestureColor;
	}

	public int getMenuBackground() {
		return menuBackground;
	}

	public int getMenuForeground() {
		return menuForeground;
	}

	public int getMenuHighlight() {
		return menuHighlight;
	}

	public int getMenuIcon() {
		return menuIcon;
	}

	public int getMenuiconBackground() {
		return menuiconBackground;
	}

	/**
	 * May return null, which is the default until setName or a Parcel read supplies a name.
	 */
	public String getName() {
		return name;
	}

	public int getProgressbarBackground() {
		return progressbarBackground;
	}

	public int getProgressbarForeground() {
		return progressbarForeground;
	}

	public int getQuickmenuBackground() {
		return quickmenuBackground;
	}

	public int getQuickmenuIcon() {
		return quickmenuIcon;
	}

	public int getScrollbarBackground() {
		return scrollbarBackground;
	}

	/**
	 * The value is stored and parceled as given; this class does no ordering with it.
	 */
	public int getSort() {
		return sort;
	}

	public int getSpeeddialBackground() {
		return speeddialBackground;
	}

	public int getSpeeddialHeaderBackground() {
		return speeddialHeaderBackground;
	}

	public int getSpeeddialHeaderForeground() {
		return speeddialHeaderForeground;
	}

	public int getSpeeddialItemBackground() {
		return speeddialItemBackground;
	}

	public int getSpeeddialItemBorder() {
		return speeddialItemBorder;
	}

	public int getSpeeddialItemForeground() {
		return speeddialItemForeground;
	}

	public int getSpeeddialItemHighlight() {
		return speeddialItemHighlight;
	}

	public int getSpeeddialItemIcon() {
		return speeddialItemIcon;
	}

	/**
	 * Follows the same press-state pattern as getAllMenuPanelItemSelector, with 5dp corners and no
	 * stroke. The item background color is shown when unpressed and the item highlight color when
	 * pressed, both read at call time.
	 */
	public Drawable getSpeeddialItemSelector(){
		StateListDrawable d = new StateListDrawable();

		GradientDrawable normal = new GradientDrawable();
		normal.setColor(this.getSpeeddialItemBackground());

		normal.setCornerRadius(UIUtil.convertDpPx(5));

		d.addState(new int[]{-android.R.attr.state_pressed}, normal);

		GradientDrawable press = new GradientDrawable();
		press.setColor(this.getSpeeddialItemHighlight());
		press.setCornerRadius(UIUtil.convertDpPx(5));
		d.addState(new int[]{android.R.attr.state_pressed}, press);

		return d;
	}

	public int getTabListBackground() {
		return tabListBackground;
	}

	public int getTabListForeground() {
		return tabListForeground;
	}

	public int getTabListHighlight() {
		return tabListHighlight;
	}

	public int getTabListIcon() {
		return tabListIcon;
	}

	/**
	 * Switches on state_selected rather than state_pressed, so the color follows the view's
	 * selected flag instead of touch. It shows tabListunSelect when the view is not selected and
	 * tabListHighlight when it is selected, both with 5dp corners.
	 */
	public Drawable getTabListSelector(){
		StateListDrawable d = new StateListDrawable();

		GradientDrawable normal = new GradientDrawable();
		normal.setColor(this.getTabListunSelect());

		normal.setCornerRadius(UIUtil.convertDpPx(5));

		d.addState(new int[]{-android.R.attr.state_selected}, normal);

		GradientDrawable press = new GradientDrawable();
		press.setColor(this.getTabListHighlight());
		press.setCornerRadius(UIUtil.convertDpPx(5));
		d.addState(new int[]{android.R.attr.state_selected}, press);

		return d;
	}

	public int getTabListunSelect() {
		return tabListunSelect;
	}

	public int getTabtoolbarBackground() {
		return tabtoolbarBackground;
	}

	public int getTabtoolbarIcon() {
		return tabtoolbarIcon;
	}

	public int getTabtoolbarSelectBackground() {
		return tabtoolbarSelectBackground;
	}

	public int getTabtoolbarSelectText() {
		return tabtoolbarSelectText;
	}

	public int getTabtoolbarText() {
		return tabtoolbarText;
	}

	/**
	 * Reads the applied type from ThemeManager, not this instance's themeType, so every ThemeInfo
	 * returns the same value at a given moment. Type 0 gives black, and any other value, such as
	 * 1, gives the near-white 0xFFF3F3F3.
	 */
	public int getThemeBackgroud(){
		return ThemeManager.getApplyThemeType() == 0 ? 0xFF000000 : 0xFFF3F3F3;
	}

	/**
	 * Mirrors getThemeBackgroud with the two colors swapped, so text contrasts with the
	 * background: 0xFFF3F3F3 on type 0 and black otherwise.
	 */
	public int getThemeForeground(){
		return ThemeManager.getApplyThemeType() == 0 ? 0xFFF3F3F3 : 0xFF000000;
	}

	/**
	 * Picks the lighter gray 0xFFAAAAAA on type 0 and the darker 0xFF555555 otherwise, keeping
	 * icons visible against the matching background.
	 */
	public int getThemeIcon(){
		return ThemeManager.getApplyThemeType() == 0 ? 0xFFAAAAAA : 0xFF555555;
	}

	/**
	 * Picks a secondary foreground that sits closer to the background than getThemeForeground
	 * does: 0xFF333333 against black on type 0, and 0xFFCCCCCC against the near-white background
	 * otherwise.
	 */
	public int getThemeForegroundSub(){
		return ThemeManager.getApplyThemeType() == 0 ? 0xFF333333 : 0xFFCCCCCC;
	}

	public int getThemeHightlight(){
		return ThemeManager.getApplyThemeType() == 0 ? 0x6633B5E5 : 0x6633B5E5;
	}

	/**
	 * This stored type is parceled, but the getTheme* helpers above do not read it.
	 */
	public int getThemeType() {
		return themeType;
	}

	public boolean isApplyAppIcon() {
		return applyAppIcon;
	}

	public boolean isApplyAppIconActionToolbar() {
		return applyAppIconActionToolbar;
	}

	public boolean isApplyAppIconAddressbar() {
		return applyAppIconAddressbar;
	}

	public boolean isApplyAppIconMenu() {
		return applyAppIconMenu;
	}

	public boolean isApplyAppIconQuickmenu() {
		return applyAppIconQuickmenu;
	}

	public boolean isApplyAppIconSpeeddial() {
		return applyAppIconSpeeddial;
	}

	public boolean isApplyAppIconTabList() {
		return applyAppIconTabList;
	}

	public boolean isApplyAppIconTabToolbar() {
		return applyAppIconTabToolbar;
	}

	public boolean isApplyMenuIcon() {
		return applyMenuIcon;
	}

	public boolean isApplyScrollbar() {
		return applyScrollbar;
	}

	public void setActionbarBackground(int actionbarBackground) {
		this.actionbarBackground = actionbarBackground;
	}

	public void setActionbarHighlight(int actionbarHighlight) {
		this.actionbarHighlight = actionbarHighlight;
	}

	public void setActionbarIcon(int actionbarIcon) {
		this.actionbarIcon = actionbarIcon;
	}

	public void setActionbarText(int actionbarText) {
		this.actionbarText = actionbarText;
	}

	public void setAddressbarBackground(int addressbarBackground) {
		this.addressbarBackground = addressbarBackground;
	}

	public void setAddressbarHighlight(int addressbarHighlight) {
		this.addressbarHighlight = addressbarHighlight;
	}

	public void setAddressbarIcon(int addressbarIcon) {
		this.addressbarIcon = addressbarIcon;
	}

	public void setAllMenuiconPanelBackground(int allMenuiconPanelBackground) {
		this.allMenuiconPanelBackground = allMenuiconPanelBackground;
	}

	/**
	 * Used as the 1dp stroke of both layers in getAllMenuPanelItemSelector; selectors built before
	 * this call keep the old color.
	 */
	public void setAllMenuiconPanelBorder(int allMenuiconPanelBorder) {
		this.allMenuiconPanelBorder = allMenuiconPanelBorder;
	}

	public void setAllMenuiconPanelForeground(int allMenuiconPanelForeground) {
		this.allMenuiconPanelForeground = allMenuiconPanelForeground;
	}

	public void setAllMenuiconPanelHighlight(int allMenuiconPanelHighlight) {
		this.allMenuiconPanelHighlight = allMenuiconPanelHighlight;
	}

	public void setAllMenuiconPanelIcon(int allMenuiconPanelIcon) {
		this.allMenuiconPanelIcon = allMenuiconPanelIcon;
	}

	public void setApplyAppIcon(boolean applyAppIcon) {
		this.applyAppIcon = applyAppIcon;
	}

	public void setApplyAppIconActionToolbar(boolean applyAppIconActionToolbar) {
		this.applyAppIconActionToolbar = applyAppIconActionToolbar;
	}

	public void setApplyAppIconAddressbar(boolean applyAppIconAddressbar) {
		this.applyAppIconAddressbar = applyAppIconAddressbar;
	}

	public void setApplyAppIconMenu(boolean applyAppIconMenu) {
		this.applyAppIconMenu = applyAppIconMenu;
	}

	public void setApplyAppIconQuickmenu(boolean applyAppIconQuickmenu) {
		this.applyAppIconQuickmenu = applyAppIconQuickmenu;
	}

	public void setApplyAppIconSpeeddial(boolean applyAppIconSpeeddial) {
		this.applyAppIconSpeeddial = applyAppIconSpeeddial;
	}

	public void setApplyAppIconTabList(boolean applyAppIconTabList) {
		this.applyAppIconTabList = applyAppIconTabList;
	}

	public void setApplyAppIconTabToolbar(boolean applyAppIconTabToolbar) {
		this.applyAppIconTabToolbar = applyAppIconTabToolbar;
	}

	public void setApplyMenuIcon(boolean applyMenuIcon) {
		this.applyMenuIcon = applyMenuIcon;
	}

	public void setApplyScrollbar(boolean applyScrollbar) {
		this.applyScrollbar = applyScrollbar;
	}

	/**
	 * Stores any value including 0, but getGestureColor later turns a stored 0 into 0xFF0099CC.
	 */
	public void setGestureColor(int gestureColor) {
		this.gestureColor = gestureColor;
	}

	public void setMenuBackground(int menuBackground) {
		this.menuBackground = menuBackground;
	}

	public void setMenuForeground(int menuForeground) {
		this.menuForeground = menuForeground;
	}

	public void setMenuHighlight(int menuHighlight) {
		this.menuHighlight = menuHighlight;
	}

	public void setMenuIcon(int menuIcon) {
		this.menuIcon = menuIcon;
	}

	public void setMenuiconBackground(int menuiconBackground) {
		this.menuiconBackground = menuiconBackground;
	}

	/**
	 * Accepts null, and a null name survives a Parcel round trip.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setProgressbarBackground(int progressbarBackground) {
		this.progressbarBackground = progressbarBackground;
	}

	/**
	 * Affects only drawables made by later createProgressDrawable calls.
	 */
	public void setProgressbarForeground(int progressbarForeground) {
		this.progressbarForeground = progressbarForeground;
	}

	public void setQuickmenuBackground(int quickmenuBackground) {
		this.quickmenuBackground = quickmenuBackground;
	}

	public void setQuickmenuIcon(int quickmenuIcon) {
		this.quickmenuIcon = quickmenuIcon;
	}

	public void setScrollbarBackground(int scrollbarBackground) {
		this.scrollbarBackground = scrollbarBackground;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setSpeeddialBackground(int speeddialBackground) {
		this.speeddialBackground = speeddialBackground;
	}

	public void setSpeeddialHeaderBackground(int speeddialHeaderBackground) {
		this.speeddialHeaderBackground = speeddialHeaderBackground;
	}

	public void setSpeeddialHeaderForeground(int speeddialHeaderForeground) {
		this.speeddialHeaderForeground = speeddialHeaderForeground;
	}

	public void setSpeeddialItemBackground(int speeddialItemBackground) {
		this.speeddialItemBackground = speeddialItemBackground;
	}

	public void setSpeeddialItemBorder(int speeddialItemBorder) {
		this.speeddialItemBorder = speeddialItemBorder;
	}

	public void setSpeeddialItemForeground(int speeddialItemForeground) {
		this.speeddialItemForeground = speeddialItemForeground;
	}

	/**
	 * Read when getSpeeddialItemSelector builds its pressed layer, so only selectors built after
	 * this call show the new color.
	 */
	public void setSpeeddialItemHighlight(int speeddialItemHighlight) {
		this.speeddialItemHighlight = speeddialItemHighlight;
	}

	public void setSpeeddialItemIcon(int speeddialItemIcon) {
		this.speeddialItemIcon = speeddialItemIcon;
	}

	public void setTabListBackground(int tabListBackground) {
		this.tabListBackground = tabListBackground;
	}

	public void setTabListForeground(int tabListForeground) {
		this.tabListForeground = tabListForeground;
	}

	public void setTabListHighlight(int tabListHighlight) {
		this.tabListHighlight = tabListHighlight;
	}

	public void setTabListIcon(int tabListIcon) {
		this.tabListIcon = tabListIcon;
	}

	/**
	 * Sets the color of unselected tabs in getTabListSelector; the selected color comes from
	 * tabListHighlight.
	 */
	public void setTabListunSelect(int tabListunSelect) {
		this.tabListunSelect = tabListunSelect;
	}

	public void setTabtoolbarBackground(int tabtoolbarBackground) {
		this.tabtoolbarBackground = tabtoolbarBackground;
	}

	public void setTabtoolbarIcon(int tabtoolbarIcon) {
		this.tabtoolbarIcon = tabtoolbarIcon;
	}

	public void setTabtoolbarSelectBackground(int tabtoolbarSelectBackground) {
		this.tabtoolbarSelectBackground = tabtoolbarSelectBackground;
	}

	public void setTabtoolbarSelectText(int tabtoolbarSelectText) {
		this.tabtoolbarSelectText = tabtoolbarSelectText;
	}

	public void setTabtoolbarText(int tabtoolbarText) {
		this.tabtoolbarText = tabtoolbarText;
	}

	/**
	 * Changing this does not alter what getThemeBackgroud and its sibling helpers return, since
	 * they follow ThemeManager.
	 */
	public void setThemeType(int themeType) {
		this.themeType = themeType;
	}

	/**
	 * Writes every field in the sequence the Parcel constructor reads, and ignores flags. Each
	 * area's colors are written first and its boolean follows, encoded as 1 for true and 0 for
	 * false. A new field must be written and read at the same position in both methods, or every
	 * later value lands in the wrong field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.getId());
		dest.writeString(this.getName());

		dest.writeInt(this.getActionbarBackground());
		dest.writeInt(this.getActionbarHighlight());
		dest.writeInt(this.getActionbarText());
		dest.writeInt(this.getActionbarIcon());
		dest.writeInt(this.isApplyAppIconActionToolbar() ? 1 : 0);

		dest.writeInt(this.getTabtoolbarBackground());
		dest.writeInt(this.getTabtoolbarText());
		dest.writeInt(this.getTabtoolbarIcon());
		dest.writeInt(this.getTabtoolbarSelectBackground());
		dest.writeInt(this.getTabtoolbarSelectText());
		dest.writeInt(this.isApplyAppIconTabToolbar() ? 1 : 0);

		dest.writeInt(this.getTabListBackground());
		dest.writeInt(this.getTabListForeground());
		dest.writeInt(this.getTabListIcon());
		dest.writeInt(this.getTabListHighlight());
		dest.writeInt(this.getTabListunSelect());
		dest.writeInt(this.isApplyAppIconTabList() ? 1 : 0);

		dest.writeInt(this.getAddressbarBackground());
		dest.writeInt(this.getAddressbarHighlight());
		dest.writeInt(this.getAddressbarIcon());
		dest.writeInt(this.isApplyAppIconAddressbar() ? 1 : 0);

		dest.writeInt(this.getMenuBackground());
		dest.writeInt(this.getMenuForeground());
		dest.writeInt(this.getMenuIcon());
		dest.writeInt(this.getMenuHighlight());
		dest.writeInt(this.isApplyAppIconMenu() ? 1 : 0);

		dest.writeInt(this.getSpeeddialHeaderBackground());
		dest.writeInt(this.getSpeeddialHeaderForeground());
		dest.writeInt(this.getSpeeddialBackground());
		dest.writeInt(this.getSpeeddialItemBackground());
		dest.writeInt(this.getSpeeddialItemHighlight());
		dest.writeInt(this.getSpeeddialItemBorder());
		dest.writeInt(this.getSpeeddialItemForeground());
		dest.writeInt(this.getSpeeddialItemIcon());
		dest.writeInt(this.isApplyAppIconSpeeddial() ? 1 : 0);

		dest.writeInt(this.getProgressbarBackground());
		dest.writeInt(this.getProgressbarForeground());

		dest.writeInt(this.getQuickmenuBackground());
		dest.writeInt(this.getQuickmenuIcon());
		dest.writeInt(this.isApplyAppIconQuickmenu() ? 1 : 0);

		dest.writeInt(this.getScrollbarBackground());

		// Goes through getGestureColor, so a stored 0 is sent as 0xFF0099CC and this instance's
		// field is changed to that value too.
		dest.writeInt(this.getGestureColor());

		dest.writeInt(this.getMenuiconBackground());

		dest.writeInt(this.getAllMenuiconPanelBackground());
		dest.writeInt(this.getAllMenuiconPanelForeground());
		dest.writeInt(this.getAllMenuiconPanelIcon());
		dest.writeInt(this.getAllMenuiconPanelBorder());
		dest.writeInt(this.getAllMenuiconPanelHighlight());

		// The three shared flags and sort follow themeType, matching the last five reads of the
		// Parcel constructor.
		dest.writeInt(this.getThemeType());
		dest.writeInt(this.isApplyAppIcon() ? 1 : 0);
		dest.writeInt(this.isApplyMenuIcon() ? 1 : 0);
		dest.writeInt(this.isApplyScrollbar() ? 1 : 0);
		dest.writeInt(this.getSort());
	}
}
