/*
 * Shows this process's memory use and the large memory class in a small overlay added straight
 * onto the activity window. The constructor inflates the layout, attaches the view to the decor
 * view, caches the two text views and the ActivityManager, and starts a polling thread. The poller
 * calls doInfo about once a second. doInfo posts a task to App.getHandler() that reads the process
 * PSS and writes both values as file sizes. Window focus changes stop the poller or replace it
 * with a new one through a shared volatile exit flag.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.System;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * メモリ使用量とか更新するやつ
 */
public class SystemInfoView extends FrameLayout {

	/**
	 * The activity supplies the window, the system service and the context for formatting sizes.
	 */
	private Activity activity = null;

	/**
	 * The poller now running, or null after onPause.
	 */
	private SystemInfoThread          thread = null;
	private SystemInfoView.ViewHolder holder = null;

	private ActivityManager manager = null;


	/**
	 * Building the view attaches it to the window right away, so the activity's window must
	 * already have a decor view.
	 */
	public SystemInfoView(Activity activity) {
		super(activity);

		this.activity = activity;

		this.init();
	}

	/**
	 * The layout is inflated and the holder filled before the thread starts, because the posted
	 * task reads the holder's views and the manager.
	 */
	private void init() {
		// レイアウトを読み込み
		this.addView((View)App.inflate(this.getContext(), R.layout.system_info_layout, null, false));

		// Window自体に登録
		((ViewGroup)this.activity.getWindow().getDecorView()).addView(this);

		// 持っとく
		this.holder = new SystemInfoView.ViewHolder();
		this.holder.memUseView = (TextView)this.findViewById(R.id.SystemInfoLayoutMemUsageView);
		this.holder.memMaxView = (TextView)this.findViewById(R.id.SystemInfoLayoutMemMaxView);

		// マネージャーを取得
		this.manager = (ActivityManager)this.activity.getSystemService(Context.ACTIVITY_SERVICE);

		// スレッド処理
		this.thread = new SystemInfoThread(this.infoListener);
		new Thread(this.thread).start();
	}


	/**
	 * Setting exit stops the poller when it next checks the flag, after up to about one second of
	 * sleep; dropping the reference does not interrupt it.
	 */
	public void onPause(){
		// 一時停止
		if(this.thread != null){
			// フラグ設定
			this.thread.exit = true;

			// 破棄
			this.thread = null;
		}
	}


	/**
	 * Any running poller is flagged first, so repeated focus gains still leave only one thread
	 * polling.
	 */
	public void onResume(){
		// フラグが用意されているなら立てる
		if(this.thread != null)
			this.thread.exit = true;

		// 再作成
		this.thread = new SystemInfoThread(this.infoListener);
		new Thread(this.thread).start();
	}


	/* (非 Javadoc)
	 * ウィンドウのフォーカス状態更新
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		// フォーカスを持ったらresume、持ってないならpause
		if(hasWindowFocus == true)
			onResume();
		else
			onPause();
	}


	/**
	 * システム情報取得スレッド
	 */
	private class SystemInfoThread implements Runnable{

		/**
		 * volatile so a write on another thread is seen by the loop in run.
		 */
		public volatile boolean exit = false;
		private SystemInfoView.OnSystemInfoThread listener = null;

		public SystemInfoThread(SystemInfoView.OnSystemInfoThread listener) {
			this.listener = listener;
		}

		/**
		 * Only the exit flag ends the loop; exceptions from sleep, including interrupts, are
		 * ignored.
		 */
		public void run() {
			// 終了フラグが立つまで1秒ごとに表示処理を行う
			while(this.exit == false){
				if(this.listener != null)
					this.listener.doInfo();

				try{
					Thread.sleep(1000);
				} catch(Exception e){

				}
			}
		}

	}


	/**
	 * 保持クラス
	 */
	private class ViewHolder {
		public TextView memUseView = null;
		public TextView memMaxView = null;
	}


	/**
	 * リスナーのInterface
	 */
	private interface OnSystemInfoThread {
		void doInfo();
	}


	/**
	 * システム情報スレッドのリスナー
	 */
	private OnSystemInfoThread infoListener = new OnSystemInfoThread(){

		// Called on the poller thread; the reading and the text updates are posted to
		// App.getHandler() rather than done here.
		public void doInfo() {
			App.getHandler().post(new Runnable(){
				public void run() {
					// メモリの数値を取得
					   Debug.MemoryInfo[] memoryInfoList = SystemInfoView.this.manager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
					   // Guards against a null or empty result, which leaves the texts unchanged.
					   if(memoryInfoList != null && memoryInfoList.length >= 1){
						   Debug.MemoryInfo memoryInfo = memoryInfoList[0];
						   // PSS comes in kilobytes and the memory class in megabytes; the long
						   // literals keep both products in long, e.g. 512 MB gives 536,870,912
						   // bytes.
						   long use = memoryInfo.getTotalPss() * 1024L;
						   long max = SystemInfoView.this.manager.getLargeMemoryClass() * 1024L * 1024L;

						   // 表示を修正
						   SystemInfoView.this.holder.memUseView.setText(Formatter.formatFileSize(SystemInfoView.this.activity, use));
						   SystemInfoView.this.holder.memMaxView.setText(Formatter.formatFileSize(SystemInfoView.this.activity, max));
					   }
				}
			});
		}
	};

}
