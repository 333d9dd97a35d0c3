package jp.norletor.pigsty.HabitBrowser;

/**
 * <pre> 
 * 自動で生成されるManifest
 * </pre>
 */
public final class Manifest {
	/** アクセス権限 */
	public static final class permission {
		/** 署名 */
		public static final String signature = "jp.norletor.pigsty.HabitBrowser.permission.signature";
	}
}
