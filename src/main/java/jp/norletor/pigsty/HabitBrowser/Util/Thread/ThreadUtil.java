/*
 * Runs background work on two lazily created thread pools whose worker threads lower their own
 * priority before running tasks. run submits to the main pool and runRowPriority to the second,
 * smaller pool. Both submit methods and init are synchronized on the class, so the pools are
 * created together on first use. A later init shuts down the current executors and builds new ones
 * over the same two bounded queues.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * スレッド管理.
 */
public class ThreadUtil {

    /**
     * Falls back to 1 when availableProcessors reports zero or less. For example, with 4
     * processors the main pool gets 6 core and 12 maximum threads, and the second pool gets 5 core
     * and 10 maximum threads.
     */
    private static final int CPU_COUNT = (Runtime.getRuntime().availableProcessors() > 0) ? Runtime.getRuntime().availableProcessors() : 1;
  
    //スレッドプール用キュー.
    private static final LinkedBlockingQueue<Runnable> threadPoolQueue = new LinkedBlockingQueue<Runnable>(64);
    /**
     * Each queue holds at most 64 tasks. ThreadPoolExecutor starts threads beyond the core size
     * only once its queue is full. When the queue is full and the maximum number of threads is
     * busy, execute throws RejectedExecutionException to the caller.
     */
    private static final LinkedBlockingQueue<Runnable> threadRowPoolQueue = new LinkedBlockingQueue<Runnable>(64);
    
    //メイン
    private static ExecutorService threadPool = null;

    private static ExecutorService rowThreadPool = null;

    /**
     * Shuts down any existing executors first, so tasks submitted to them afterwards are rejected,
     * then builds both pools; any exception during this is swallowed.
     */
    public synchronized static void init(){
        try{

            ExecutorService t;

            if (threadPool != null){
                t = threadPool;
                if (t != null && !t.isShutdown()){
                    t.shutdown();
                }
            }
            if (rowThreadPool != null){
                t = rowThreadPool;
                if (t != null && !t.isShutdown()){
                    t.shutdown();
                }
            }

            int i = CPU_COUNT + 1;

            // The 1-second keep-alive ends threads above the core count after they have been idle
            // that long; core threads stay alive.
            threadPool = new ThreadPoolExecutor(
                    CPU_COUNT + 2,
                    (CPU_COUNT + 2) * 2,
                    1, TimeUnit.SECONDS,
                    threadPoolQueue,
                    new PriorityThreadFactory());

            rowThreadPool = new ThreadPoolExecutor(
                    CPU_COUNT + 1,
                    ((CPU_COUNT + 1) * 2),
                    1, TimeUnit.SECONDS,
                    threadRowPoolQueue,
                    new PriorityThreadFactory());

        }catch(Exception ex){
        }
    }

    public synchronized static void run(Runnable runnable) {
        // Either pool being null rebuilds both, so the two pools are always created together.
        if (threadPool == null || rowThreadPool == null){
            init();
        }
        threadPool.execute(runnable);
    }

    public synchronized static void runRowPriority(Runnable runnable) {
        if (threadPool == null || rowThreadPool == null){
            init();
        }
        rowThreadPool.execute(runnable);
    }

    private static class PriorityThreadFactory implements ThreadFactory {

    	public Thread newThread(final Runnable r) {
    	    return new Thread(r) {
    	        @Override
    	        public void run() {
    	        	// Process.setThreadPriority with a single argument changes the calling thread.
    	        	// It therefore runs inside the worker's own run, and the Java-level priority
    	        	// is lowered as well.
    	        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    	            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    	            super.run();
    	        }
    	    };
    	}
    }

    /**
     * An interruption or other exception is logged, and the method returns before the full delay
     * has passed.
     */
    public static void sleep(long ms){
        try{
            Thread.sleep(ms);
        }catch(Exception ex){
            Util.LogError(ex);
        }
    }
}
