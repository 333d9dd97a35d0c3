/*
 * Runs Runnables on a ScheduledThreadPoolExecutor, with delays given in seconds. Each
 * ScheduledFuture is stored in a concurrent map under a millisecond-timestamp id, which callers
 * later use to cancel or remove it. The executor is created under lock by the first addSchedule
 * call. shutdown and shutdownNow drop the executor, so a later addSchedule builds a new one. Map
 * entries stay until removeFuture is called, even after cancel or shutdown.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ScheduleUtil {
	private Map<Long, ScheduledFuture<?>> futureMap = new ConcurrentHashMap<Long, ScheduledFuture<?>>();
	private ScheduledThreadPoolExecutor schExecuter = null;
	private int threadPoolCount = 5;
	private Object lock = new Object();

	public ScheduleUtil(int threadPoolCount) {
		this.threadPoolCount = threadPoolCount;
	}

	private long addFuture(ScheduledFuture<?> schFuture) {
		long id = getScheduleId();
		futureMap.put(id, schFuture);
		return id;
	}

	/**
	 * The id is the current time in milliseconds. If that id is already in the map, it sleeps 1 ms
	 * and tries again, so ids are unique among entries still stored. This method synchronizes on
	 * this, not on lock.
	 */
	private synchronized long getScheduleId() {
		long id = System.currentTimeMillis();
		while (futureMap.containsKey(id)) {
			try {
				Thread.sleep(1);
			} catch (Exception ex) {
			}
			id = System.currentTimeMillis();
		}
		return id;
	}

	public long addSchedule(Runnable r, long initialDelay) {
		synchronized (lock) {
			if (schExecuter == null) {
				schExecuter = new ScheduledThreadPoolExecutor(threadPoolCount);
			}
			return addFuture(schExecuter.schedule(r, initialDelay,
					TimeUnit.SECONDS));
		}
	}

	public long addSchedule(Runnable r, long initialDelay, long delay) {
		synchronized (lock) {
			if (schExecuter == null) {
				schExecuter = new ScheduledThreadPoolExecutor(threadPoolCount);
			}
			// A fixed-rate future never completes on its own, so joinAllSchedule's get on it waits
			// until it is cancelled or a run throws.
			return addFuture(schExecuter.scheduleAtFixedRate(r, initialDelay,
					delay, TimeUnit.SECONDS));
		}
	}

	public void cancelSchedule(long scheduleNo) {
		if (futureMap.size() <= 0) {
			return;
		}
		if (futureMap.containsKey(scheduleNo)) {
			// cancel(true) also interrupts a run in progress; the entry stays in the map until
			// removeFuture is called.
			futureMap.get(scheduleNo).cancel(true);
		}
	}

	public Collection<ScheduledFuture<?>> getFutureList() {
		return futureMap.values();
	}

	/**
	 * 全てのスケジュールを待ち合わせる。 例外が発生した場合はそのメッセージをリストにして返す。
	 */
	public List<String> joinAllSchedule() {
		List<String> errorList = new ArrayList<String>();
		if (schExecuter != null) {
			try {
				// Waits one second before joining. Each get then blocks until that future ends,
				// and a cancelled or failed future adds its exception message (possibly null) to
				// the list.
				Thread.sleep(1000);
			} catch (Exception ex) {}
			for (ScheduledFuture<?> future : futureMap.values()) {
				try {
					future.get();
				} catch (Exception ex) {
					errorList.add(ex.getMessage());
				}
			}
		}
		return errorList;
	}

	public void removeFuture(long scheduleId) {
		futureMap.remove(scheduleId);
	}

	/**
	 * スケジューラに登録されているスケジュールが
	 * 完了するまで待ってから止める。
	 */
	public void shutdown() {
		if (schExecuter != null) {
			schExecuter.shutdown();
			schExecuter = null;
		}
	}

	/**
	 * できるだけ速く止める。
	 */
	public void shutdownNow() {
		if (schExecuter != null) {
			schExecuter.shutdownNow();
			schExecuter = null;
		}
	}
}
