package jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings;

/**
 * User Agent パターン情報.
 *
 */
public class OldUserAgentPatternInfo {
    /** 対象文字列 */
    private String src              = "";
    /** ユーザーエージェントID */
    private long uaId               = 0L;
    /** 有効 */
    private boolean enable          = true;

    /**
     * 対象文字列を取得する.
     * @return 対象文字列
     */
    public String getSrc() {
        // Defaults to an empty string rather than null.
        return src;
    }

    /**
     * ユーザーエージェントIDを取得する.
     * @return ユーザーエージェントID
     */
    public long getUaId() {
        // 0 until set; enable defaults to true.
        return uaId;
    }

    /**
     * 有効か取得する.
     * @return 有効か
     */
    public boolean isEnable() {
        return enable;
    }

    /**
     * 有効を設定する.
     * @param enable 有効 ( true: 有効 / false: 無効 )
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * 対象文字列を設定する.
     * @param src 対象文字列
     */
    public void setSrc(String src) {
        this.src = src;
    }

    /**
     * ユーザーエージェントIDを設定する.
     * @param uaId ユーザーエージェントID
     */
    public void setUaId(long uaId) {
        this.uaId = uaId;
    }
}
