/*
 * Sets storage quotas for Web SQL databases and the AppCache out of one budget fixed at
 * construction: a quarter of the disk, capped at half the free space, or 0 if the disk query
 * fails. The AppCache limit starts at a quarter of that budget or at the current cache file size,
 * whichever is larger. Each quota method grows an allocation only when the increase fits in what
 * the budget leaves after both the databases and the AppCache, and it always ends by reporting a
 * value to quotaUpdater, the old one if nothing fits. Disk and cache sizes come through the
 * DiskInfo and AppCacheInfo interfaces.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.os.StatFs;
import android.webkit.WebStorage;

import java.io.File;

/**
 * HTML5ストレージ（Web SQL Database・AppCache）の容量を管理するクラス
 * 全体の上限はディスク容量の1/4（空き容量の1/2まで）とし、
 * Database・AppCacheはその範囲で要求に応じて割り当てる。
 *
 */
public class WebStorageSizeManager {

	/**
	 * ディスク情報
	 */
	public interface DiskInfo {
		/**
		 * @return 空き容量（バイト）
		 */
		long getFreeSpaceSizeBytes();

		/**
		 * @return 全容量（バイト）
		 */
		long getTotalSizeBytes();
	}

	/**
	 * AppCache情報
	 */
	public interface AppCacheInfo {
		/**
		 * @return 現在のAppCacheのサイズ（バイト）
		 */
		long getAppCacheSizeBytes();
	}

	/**
	 * StatFsによるディスク情報
	 */
	public static class StatFsDiskInfo implements DiskInfo {
		private final String path;

		public StatFsDiskInfo(String path) {
			this.path = path;
		}

		@Override
		public long getFreeSpaceSizeBytes() {
			StatFs statFs = new StatFs(this.path);
			return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
		}

		@Override
		public long getTotalSizeBytes() {
			StatFs statFs = new StatFs(this.path);
			return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
		}
	}

	/**
	 * WebKitのAppCacheファイルによるAppCache情報
	 */
	public static class WebKitAppCacheInfo implements AppCacheInfo {
		/** AppCacheのファイル名 */
		private static final String APPCACHE_FILE = "ApplicationCache.db";

		private final String path;

		public WebKitAppCacheInfo(String path) {
			this.path = path;
		}

		@Override
		public long getAppCacheSizeBytes() {
			File file = new File(this.path, APPCACHE_FILE);
			// File.length returns 0 for a file that does not exist, so a missing cache counts as
			// empty.
			return file.length();
		}
	}

	// 定数：

	/** 1回の割当単位（バイト） */
	private static final long QUOTA_INCREASE_STEP = 1024 * 1024;

	// 変数：

	private final DiskInfo diskInfo;

	private final AppCacheInfo appCacheInfo;

	/** 全体の上限（バイト） */
	private final long globalLimit;

	/** AppCacheの上限（バイト） */
	private long appCacheMaxSize;

	// コンストラクタ：

	/**
	 * コンストラクタ
	 * @param diskInfo ディスク情報
	 * @param appCacheInfo AppCache情報
	 */
	public WebStorageSizeManager(DiskInfo diskInfo, AppCacheInfo appCacheInfo) {
		this.diskInfo = diskInfo;
		this.appCacheInfo = appCacheInfo;
		// globalLimit must be set before the next statement, which divides it.
		this.globalLimit = calculateGlobalLimit();
		// AppCacheは全体の1/4と現在のサイズの大きい方から始める
		this.appCacheMaxSize = Math.max(this.globalLimit / 4, appCacheSize());
	}

	// メソッド：

	/**
	 * AppCacheの上限を取得する
	 * @return 上限（バイト）
	 */
	public long getAppCacheMaxSize() {
		return this.appCacheMaxSize;
	}

	/**
	 * Databaseの容量超過時の割当
	 * @param url 要求元URL
	 * @param databaseIdentifier Database ID
	 * @param quota 現在の割当（バイト）
	 * @param estimatedDatabaseSize 必要なサイズ（バイト）
	 * @param totalQuota 全Databaseの割当合計（バイト）
	 * @param quotaUpdater 新しい割当の通知先
	 */
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
			long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
		// Database用に使える残り（AppCache分を除く）
		long remaining = this.globalLimit - totalQuota - this.appCacheMaxSize;
		// Starting from the current quota means a request that does not fit reports the same quota
		// back unchanged.
		long newQuota = quota;
		// Example: with a 100 MB budget, totalQuota 10 MB and a 25 MB AppCache, 65 MB remain. A
		// new database estimated at 5 MB gets 5 MB, one estimated at 0 gets 1 MB, and one at 70 MB
		// keeps quota 0.
		if (quota == 0) {
			// 新規Databaseは必要サイズ（無ければ1単位）を割り当てる
			long request = (estimatedDatabaseSize > 0) ? estimatedDatabaseSize : QUOTA_INCREASE_STEP;
			if (request <= remaining) {
				newQuota = request;
			}
		} else {
			// 既存Databaseは必要サイズ以上の1単位分を追加する
			long increase = Math.max(estimatedDatabaseSize - quota, 0) + QUOTA_INCREASE_STEP;
			// Example: an existing 4 MB database needing 6 MB gets an increase of 2 + 1 = 3 MB,
			// reaching 7 MB if that fits. One needing only 3 MB still gains one step and reaches 5
			// MB.
			if (increase <= remaining) {
				newQuota = quota + increase;
			}
		}
		quotaUpdater.updateQuota(newQuota);
	}

	/**
	 * AppCacheの上限到達時の割当
	 * @param spaceNeeded 必要なサイズ（バイト）
	 * @param totalUsedQuota Databaseの使用合計（バイト）
	 * @param quotaUpdater 新しい上限の通知先
	 */
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
		// Example: with a 100 MB budget, 20 MB used by databases and a 25 MB AppCache, 55 MB
		// remain. Needing 10 MB gives an increase of 11 MB, so the limit becomes 36 MB.
		long remaining = this.globalLimit - totalUsedQuota - this.appCacheMaxSize;
		long increase = spaceNeeded + QUOTA_INCREASE_STEP;
		if (increase <= remaining) {
			// Growing the field means later database decisions subtract the larger AppCache share.
			this.appCacheMaxSize += increase;
		}
		quotaUpdater.updateQuota(this.appCacheMaxSize);
	}

	/**
	 * 全体の上限を計算する
	 * @return ディスク全容量の1/4と空き容量の1/2の小さい方
	 */
	private long calculateGlobalLimit() {
		try {
			long total = this.diskInfo.getTotalSizeBytes();
			long free = this.diskInfo.getFreeSpaceSizeBytes();
			// Example: 32 GB total and 4 GB free give min(8 GB, 2 GB) = 2 GB. The outer max keeps
			// a negative reading from giving a negative budget.
			return Math.max(Math.min(total / 4, free / 2), 0);
		} catch (Exception ex) {
			// With a zero budget, remaining is never positive, so each later increase of at least
			// one byte is refused.
			return 0;
		}
	}

	/**
	 * 現在のAppCacheサイズ
	 */
	private long appCacheSize() {
		try {
			return this.appCacheInfo.getAppCacheSizeBytes();
		} catch (Exception ex) {
			// A failed size read counts as 0, which leaves the AppCache limit at a quarter of the
			// budget.
			return 0;
		}
	}
}
