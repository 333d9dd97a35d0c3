package jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings;

/**
 * URLパターン情報.
 *
 */
public class OldUrlPatternInfo {
    /** 対象文字列 */
    private String src              = null;
    /** Intent起動アプリのPackage名 */
    private String intentPackageName= null;
    /** Intent起動アプリのClass名 */
    private String intentName       = null;
    /** 起動アプリ名 */
    private String appName          = null;
    /** 有効 */
    private boolean enable          = true;

    /**
     * 起動アプリ名を取得する.
     * @return 起動アプリ名
     */
    public String getAppName() {
        // Null until set, like intentName, intentPackageName and src; only enable has a non-null
        // default (true).
        return appName;
    }

    /**
     * Intent起動アプリのClass名を取得する.
     * @return Intent起動アプリのClass名
     */
    public String getIntentName() {
        // May be null if never set.
        return intentName;
    }

    /**
     * Intent起動アプリのPackage名を取得する.
     * @return Intent起動アプリのPackage名
     */
    public String getIntentPackageName() {
        return intentPackageName;
    }

    /**
     * 対象文字列を取得する.
     * @return 対象文字列
     */
    public String getSrc() {
        // Null by default, unlike the empty-string default in OldUserAgentPatternInfo.
        return src;
    }

    /**
     * 有効か取得する.
     * @return 有効か
     */
    public boolean isEnable() {
        return enable;
    }

    /**
     * 起動アプリ名を設定する.
     * @param appName 起動アプリ名
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * 有効を設定する.
     * @param enable 有効 ( true: 有効 / false: 無効 )
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Intent起動アプリのClass名を設定する.
     * @param intentName Intent起動アプリのClass名
     */
    public void setIntentName(String intentName) {
        this.intentName = intentName;
    }

    /**
     * Intent起動アプリのPackage名を設定する.
     * @param intentPackageName Intent起動アプリのPackage名
     */
    public void setIntentPackageName(String intentPackageName) {
        this.intentPackageName = intentPackageName;
    }

    /**
     * 対象文字列を設定する.
     * @param src 対象文字列
     */
    public void setSrc(String src) {
        this.src = src;
    }
}
