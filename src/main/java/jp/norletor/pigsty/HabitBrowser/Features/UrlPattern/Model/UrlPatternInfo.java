/*
 * Holds one URL pattern row together with what a match should launch (intent action name and URI,
 * package and class), an enable flag and a sort position. Setting the pattern text also rebuilds,
 * in the same call, a lowercase list of literal pieces split at each "*" and a flag for a trailing
 * "*". The derived fields therefore match the text only when it is changed through setPatternSrc.
 */
package jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Model;

import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

/**
 * URLパターン情報
 */
public class UrlPatternInfo extends AbstractSQLiteModel {

    /** パターンマッチングの区切り文字 */
    public static final String RULE_DELIMITTER = "*";

    /** URLパターン文字列 */
    private String patternSrc = null;
    /** 分割したURL文字列のリスト */
    private String[] rulesArray = null;
    /** URLの終端が任意の文字列を含んでいるか */
    private boolean endWildcard = false;

    /** Intentのアクション名称 */
    private String intentName = null;
    /** Intentのアクション文字列 */
    private String intentUri = null;
    /** 外部アプリのパッケージ名 */
    private String packageName = null;
    /** 外部アプリのクラス名 */
    private String className = null;

    /** Intent起動の有効／無効 */
    private boolean enable = true;
    /** 位置 */
    private int sort = 0;


    /**
     * @return className
     */
    public String getClassName() {
        return className;
    }
    /**
     * @return intentName
     */
    public String getIntentName() {
        return intentName;
    }
    /**
     * @return intentUri
     */
    public String getIntentUri() {
        return intentUri;
    }
    /**
     * @return packageName
     */
    public String getPackageName() {
        return packageName;
    }
    /**
     * @return patternSrc
     */
    public String getPatternSrc() {
        return patternSrc;
    }
    /**
     * @return rulesArray
     */
    public String[] getRulesArray() {
        // Returns the field itself, so changes to the returned array alter this object's rules.
        return rulesArray;
    }
    /**
     * @return sort
     */
    public int getSort() {
        return sort;
    }
    /**
     * @return enable
     */
    public boolean isEnable() {
        return enable;
    }
    /**
     * @return endWildcard
     */
    public boolean isEndWildcard() {
        return endWildcard;
    }
    /**
     * @param className セットする className
     */
    public void setClassName(String className) {
        this.className = className;
    }
    /**
     * @param enable セットする enable
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }
    /**
     * @param intentName セットする intentName
     */
    public void setIntentName(String intentName) {
        this.intentName = intentName;
    }
    /**
     * @param intentUri セットする intentUri
     */
    public void setIntentUri(String intentUri) {
        this.intentUri = intentUri;
    }
    /**
     * @param packageName セットする packageName
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * patternSrcのセッターです
     * 
     * @param patternSrc セットする patternSrc
     */
    public void setPatternSrc(String patternSrc) {
        // The raw text is kept untrimmed and in its original case; only the derived fields use the
        // trimmed, lowercased form.
        this.patternSrc = patternSrc;

        // Null is treated as empty text, so rulesArray becomes empty and endWildcard false instead
        // of throwing.
        String temp = (patternSrc == null ? "" : patternSrc.trim());
        if (Is.isBlank(temp)) {
            rulesArray = new String[0];
        } else {
            // Example: "Abc*DEF*" gives ["abc", "def"] because String.split drops trailing empty
            // pieces; "abc**def" keeps an empty middle piece, ["abc", "", "def"], and "*abc"
            // starts with an empty piece.
            rulesArray = temp.toLowerCase().split(Pattern.quote(RULE_DELIMITTER));
        }

        // split loses a trailing star, so it is recorded here: "abc*def*" sets true, "abc*def"
        // sets false.
        endWildcard = temp.endsWith(RULE_DELIMITTER);
    }

    /**
     * @param sort セットする sort
     */
    public void setSort(int sort) {
        this.sort = sort;
    }
}
