/*
 * Holds one settings pattern: a source string plus a group of browser settings, each an int where
 * -1 means not set. setPatternSrc derives lowercase rules split at '*' and records whether the
 * source ends in '*', so patternSrc, rulesArray and endWildcard stay in step only when set through
 * it. The tab lock and tab shift lock setters keep those two options from both being 1. equals
 * compares the settings alone, so patterns with different sources, order or enabled state count as
 * equal when their settings match.
 */
package jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Model;

import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * A new object has every setting at -1, sort at 0 and enable true, so nothing is chosen until the
 * setters are called.
 */
public class SettingPatternInfo extends AbstractSQLiteModel {

    //ルールの区切り文字
    public static final String RULE_DELIMITTER = "*";

    //保存時のパターンの文字列
    private String patternSrc = null;
    //ルールごとの配列文字列
    private String[] rulesArray = null;

    //パターンの末尾に*があるか[true = あり]
    private boolean endWildcard = false;

    //パターンの有効状態
    private boolean enable = true;

    //パターンの並び順
    private int sort = 0;

    //JavaScriptを有効にするか(-1:設定なし 0:有効にしない 1:有効にする)
    private int settingJavaScript = -1;

    //Cookieを有効にするか(-1:設定なし 0:有効にしない 1:有効にする)
    private int settingCookie = -1;

    //位置情報を有効にするか(-1:設定なし 0:有効にしない 1:有効にする)
    private int settingGeolocation = -1;

    //FormDataを有効にするか(-1:設定なし 0:有効にしない 1:有効にする)
    private int settingFormData = -1;

    //パスワードを記憶するか(-1:設定なし 0:記憶しない 1:記憶する)
    private int settingPassword = -1;

    //タブロックを有効化にするか(-1:設定なし 0:ロックしない 1:ロックする)
    private int settingTabLock = -1;

    //秘密タブを有効化にするか(-1:設定なし 0:秘密にしない 1:秘密にする)
    private int settingTabShiftLock = -1;

    //AdBlockを有効化にするか(-1:設定なし 0:ブロックしない 1:ブロックする)
    private int settingAdBlock = -1;

    //新規タブで開くことを有効化にするか(-1:設定なし 0:有効化しない 1:有効化する)
    private int settingNewTabLink = -1;

    //外部リンクを新規タブで開くことを有効化にするか(-1:設定なし 0:有効化しない 1:有効化する)
    private int settingNewTabExternalLink = -1;

    //新規空白タブで開くことを有効化にするか(-1:設定なし 0:有効化しない 1:有効化する)
    private int settingNewBlankTabLink = -1;

    //文字サイズの設定(-1:設定なし 0~:文字サイズ)
    private int settingTextSize = -1;

    //概要モードの有効化にするか(-1:設定なし 0:有効化しない 1:有効化する)
    private int settingOverViewMode = -1;

    //広いビューポートの有効化にするか(-1:設定なし 0:有効化しない 1:有効化する)
    private int settingWideViewPort = -1;

    //テキストの自動サイジング有効化にするか(-1:設定なし 0:有効化しない 1:有効化する)
    private int settingAutoSizeText = -1;

    //画面に合わせるの有効化にするか(-1:設定なし 0:有効化しない 1:有効化する)
    private int settingAutoFit = -1;

    //ポップアップ広告のブロック有効化にするか(-1:設定なし 0:有効化しない 1:有効化する)
    private int settingPopupBlock = -1;

    /**
     * Only the seventeen setting ints are compared; patternSrc, the rules, enable and sort are
     * ignored. Two objects that differ only in sort are equal, while a text size of 12 against -1
     * makes them unequal.
     */
    @Override
    public boolean equals(Object o) {

    	if (o == null)
    		return false;

    	if (!(o instanceof SettingPatternInfo))
    		return false;

    	SettingPatternInfo vs = (SettingPatternInfo)o;

    	if (vs.getSettingJavaScript() == this.getSettingJavaScript()
    			&& vs.getSettingCookie() == this.getSettingCookie()
    			&& vs.getSettingGeolocation() == this.getSettingGeolocation()
    			&& vs.getSettingFormData() == this.getSettingFormData()
    			&& vs.getSettingPassword() == this.getSettingPassword()
    			&& vs.getSettingTabLock() == this.getSettingTabLock()
    			&& vs.getSettingTabShiftLock() == this.getSettingTabShiftLock()
    			&& vs.getSettingAdBlock() == this.getSettingAdBlock()
    			&& vs.getSettingNewTabLink() == this.getSettingNewTabLink()
    			&& vs.getSettingNewTabExternalLink() == this.getSettingNewTabExternalLink()
    			&& vs.getSettingNewBlankTabLink() == this.getSettingNewBlankTabLink()
    			&& vs.getSettingTextSize() == this.getSettingTextSize()
    			&& vs.getSettingOverViewMode() == this.getSettingOverViewMode()
    			&& vs.getSettingAutoFit() == this.getSettingAutoFit()
    			&& vs.getSettingPopupBlock() == this.getSettingPopupBlock()
    			&& vs.getSettingWideViewPort() == this.getSettingWideViewPort()
    			&& vs.getSettingAutoSizeText() == this.getSettingAutoSizeText())
    		return true;

    	return false;
    }

	public String getPatternSrc() {
        return patternSrc;
    }

    /**
     * Returns the array held by this object, not a copy, so changing an element changes its rules;
     * it is null until setPatternSrc has been called.
     */
    public String[] getRulesArray() {
        return rulesArray;
    }

    public int getSettingAdBlock() {
        return settingAdBlock;
    }

    public int getSettingAutoFit() {
        return settingAutoFit;
    }

    public int getSettingAutoSizeText() {
        return settingAutoSizeText;
    }

    public int getSettingCookie() {
        return settingCookie;
    }

    public int getSettingFormData() {
        return settingFormData;
    }

    public int getSettingGeolocation() {
        return settingGeolocation;
    }

    public int getSettingJavaScript() {
        return settingJavaScript;
    }

    public int getSettingNewBlankTabLink() {
        return settingNewBlankTabLink;
    }

    public int getSettingNewTabExternalLink() {
        return settingNewTabExternalLink;
    }

    public int getSettingNewTabLink() {
        return settingNewTabLink;
    }

    public int getSettingOverViewMode() {
        return settingOverViewMode;
    }

    public int getSettingPassword() {
        return settingPassword;
    }

    public int getSettingPopupBlock() {
        return settingPopupBlock;
    }

    public int getSettingTabLock() {
        return settingTabLock;
    }

    public int getSettingTabShiftLock() {
        return settingTabShiftLock;
    }

    public int getSettingTextSize() {
        return settingTextSize;
    }

    public int getSettingWideViewPort() {
        return settingWideViewPort;
    }

    public int getSort() {
        return sort;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Needed beside the rules because split drops trailing empty strings, so "abc*" and "abc" both
     * give the single rule "abc".
     */
    public boolean isEndWildcard() {
        return endWildcard;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setPatternSrc(String patternSrc) {
        this.patternSrc = patternSrc;

        // Null is treated as empty only here; patternSrc above still stores null.
        String temp = patternSrc == null ? "" : patternSrc.trim();

        //空白の場合は空の配列にする
        if (Is.isBlank(temp)) {
            this.rulesArray = new String[0];
        } else {
            this.rulesArray = temp.toLowerCase().split(Pattern.quote(RULE_DELIMITTER));
        }

        //末尾が*で終わる場合はtrue
        this.endWildcard = temp.endsWith(RULE_DELIMITTER);
    }

    public void setSettingAdBlock(int settingAdBlock) {
        this.settingAdBlock = settingAdBlock;
    }

    public void setSettingAutoFit(int settingAutoFit) {
        this.settingAutoFit = settingAutoFit;
    }

    public void setSettingAutoSizeText(int settingAutoSizeText) {
        this.settingAutoSizeText = settingAutoSizeText;
    }

    public void setSettingCookie(int settingCookie) {
        this.settingCookie = settingCookie;
    }

    public void setSettingFormData(int settingFormData) {
        this.settingFormData = settingFormData;
    }

    public void setSettingGeolocation(int settingGeolocation) {
        this.settingGeolocation = settingGeolocation;
    }

    public void setSettingJavaScript(int settingJavaScript) {
        this.settingJavaScript = settingJavaScript;
    }

    public void setSettingNewBlankTabLink(int settingNewBlankTabLink) {
        this.settingNewBlankTabLink = settingNewBlankTabLink;
    }

    public void setSettingNewTabExternalLink(int settingNewTabExternalLink) {
        this.settingNewTabExternalLink = settingNewTabExternalLink;
    }

    public void setSettingNewTabLink(int settingNewTabLink) {
        this.settingNewTabLink = settingNewTabLink;
    }

    public void setSettingOverViewMode(int settingOverViewMode) {
        this.settingOverViewMode = settingOverViewMode;
    }

    public void setSettingPassword(int settingPassword) {
        this.settingPassword = settingPassword;
    }

    public void setSettingPopupBlock(int settingPopupBlock) {
        this.settingPopupBlock = settingPopupBlock;
    }

    /**
     * Setting 1 forces the shift lock to 0, and that call stops there because it reacts only to 1,
     * so the two setters do not recurse. Values 0 or -1 leave the other setting untouched.
     */
    public void setSettingTabLock(int settingTabLock) {
        this.settingTabLock = settingTabLock;

        //相互に排他な設定の為、一方を有効にした場合もう一方を無効にする
        if (settingTabLock == 1)
            setSettingTabShiftLock(0);
    }

    /**
     * Mirror of setSettingTabLock: calling setSettingTabLock(1) and then setSettingTabShiftLock(1)
     * ends with tab lock 0 and shift lock 1, since the later call wins.
     */
    public void setSettingTabShiftLock(int settingTabShiftLock) {
        this.settingTabShiftLock = settingTabShiftLock;

        //相互に排他な設定の為、一方を有効にした場合もう一方を無効にする
        if (settingTabShiftLock == 1)
            setSettingTabLock(0);
    }

    public void setSettingTextSize(int settingTextSize) {
        this.settingTextSize = settingTextSize;
    }

    public void setSettingWideViewPort(int settingWideViewPort) {
        this.settingWideViewPort = settingWideViewPort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
