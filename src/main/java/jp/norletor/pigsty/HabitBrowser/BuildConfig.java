package jp.norletor.pigsty.HabitBrowser;

/**
 * <pre> 
 * 自動で生成されるBuildConfig
 * </pre>
 */
public final class BuildConfig {
	/** デバッグ */
	public static final boolean DEBUG = false;
}
