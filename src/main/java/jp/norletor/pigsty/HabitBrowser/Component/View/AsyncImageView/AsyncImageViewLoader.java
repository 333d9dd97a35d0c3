/*
 * Loads bitmaps for ImageViews on a shared low-priority thread pool and applies them through a
 * Handler. Each view is keyed by its hashCode in taskMap, so starting a load cancels that view's
 * previous task. A task's cancel flag is checked before loading, after loading and again before
 * the image is set.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Process;
import android.util.SparseArray;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class AsyncImageViewLoader {
	/**
	 * スレッドの数
	 */
	final static int LOADING_THREADS = (Runtime.getRuntime().availableProcessors() > 0 ? Runtime.getRuntime().availableProcessors() : 1);
	/**
	 * スレッドプール
	 */
	static ExecutorService threadPool = new ThreadPoolExecutor(LOADING_THREADS + 2, (LOADING_THREADS + 2) * 2, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory());
	/**
	 * タスクの配列
	 */
	final static SparseArray<IImageLoadTask> taskMap = new SparseArray<IImageLoadTask>();

	/**
	 * すべてのタスクのキャンセル
	 */
	public static void cancelAllTask(){
		synchronized (taskMap) {
			for (int i=0; i<taskMap.size(); i++){
				IImageLoadTask task = taskMap.valueAt(i);
				task.cancel();
			}
			taskMap.clear();
		}
	}

	/**
	 * タスクのキャンセル
	 * @param imageView ImageView
	 */
	public static void cancelTask(ImageView imageView){
		int hash = imageView.hashCode();
		IImageLoadTask currentTask = taskMap.get(hash);
		if (currentTask != null){
			taskMap.remove(hash);
			currentTask.cancel();
		}
	}

	/**
	 * 画像の読み込み
	 * @param mHandler Handler
	 * @param imageView 画像のセット先
	 * @param task ImageLoadTask
	 */
	public static void loadImage(final Handler mHandler, final ImageView imageView, final IImageLoadTask task){
		final int hash = imageView.hashCode();
		// Cancelling first ensures a reused view does not receive the bitmap of an earlier
		// request.
		cancelTask(imageView);
		taskMap.put(hash, task);
		AsyncImageViewLoader.threadPool.execute(new Runnable(){
			@Override
			public void run() {
				if (!task.isCancel()){
					try{
						final Bitmap bitmap = task.loadImage();
						if ((bitmap != null) && !task.isCancel()){
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									if (!task.isCancel()){
										try{
											// The map entry is removed here, on the handler's
											// thread, when the bitmap is actually applied.
											taskMap.remove(hash);
											imageView.setImageBitmap(bitmap);
										}catch(Exception ex){
											Util.LogError(ex);
										}
									}
								}
							});
						}
					}catch(Exception ex){
						Util.LogError(ex);
					}
				}
			}
		});
	}

	/**
	 * スレッドの優先度を下げるスレッドファクトリ
	 */
	private static class PriorityThreadFactory implements ThreadFactory{

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r){
				@Override
				public void run() {
					// Both the Android thread priority and the Java priority are lowered inside
					// run, so they apply to the worker thread itself.
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					super.run();
				}
			};
		}
	}
}
