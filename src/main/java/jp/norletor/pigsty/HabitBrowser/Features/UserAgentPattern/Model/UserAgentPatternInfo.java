/*
 * Holds one user-agent pattern row: the user-agent id it points to, an enabled flag, a sort
 * position and the source text. Setting the source also splits it on the asterisk into a rules
 * array and records whether it ends with an asterisk.
 */
package jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Model;

import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Model.AbstractSQLiteModel;

public class UserAgentPatternInfo extends AbstractSQLiteModel {

    public final static String RULE_DELIMITTER = "*";

    private long userAgentId = 0;

    private String patternSrc = null;

    /**
     * Derived only in setPatternSrc, never set directly, so it always matches the trimmed source.
     */
    private String[] rulesArray = null;

    private boolean endWildcard = false;

    private boolean enable = true;

    private int sort = 0;

    public String getPatternSrc() {
        return patternSrc;
    }

    public String[] getRulesArray() {
        return rulesArray;
    }

    public int getSort() {
        return sort;
    }

    public long getUserAgentId() {
        return userAgentId;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isEndWildcard() {
        return endWildcard;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setPatternSrc(String patternSrc) {
        this.patternSrc = patternSrc;
        // The stored source keeps its original spacing, but the rules and the end flag are taken
        // from the trimmed copy, and null is treated as empty.
        String temp = patternSrc == null ? "" : patternSrc.trim();
        if(Is.isBlank(temp)) {
            this.rulesArray = new String[0];
        } else {
            // The delimiter is quoted because a bare asterisk is a regex quantifier. Example:
            // "Mozilla*Android*" gives ["Mozilla", "Android"], since split drops trailing empty
            // parts, and "*abc" gives ["", "abc"].
            this.rulesArray = temp.split(Pattern.quote(RULE_DELIMITTER));
        }
        // The end flag keeps the trailing asterisk, which split discards.
        this.endWildcard = temp.endsWith(RULE_DELIMITTER);
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setUserAgentId(long userAgentId) {
        this.userAgentId = userAgentId;
    }
}
