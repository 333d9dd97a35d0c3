/*
 * Listens for connectivity broadcasts while the browser is in the foreground and, on each one,
 * asks MainController to apply its network-dependent browser settings again. onResume registers
 * the receiver on the application context and onPause unregisters it. The isRegistered flag makes
 * repeated calls to either method do nothing.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * 通信状態の変化を監視し、リンク先読みの設定（Wi-Fi時のみ等）を反映するクラス
 *
 */
@SuppressWarnings("deprecation")
public class NetworkStateHandler {

	/** 監視中か */
	private boolean isRegistered = false;

	/** 通信状態の変化の受信 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast that arrives when no MainController instance exists is ignored.
			if (MainController.existsInstance()) {
				MainController.getInstance().setBrowserNetwork();
			}
		}
	};

	/**
	 * 監視を止める
	 */
	public void onPause() {
		if (isRegistered) {
			try {
				App.getContext().unregisterReceiver(receiver);
			} catch (Exception ex) {
				Util.LogError(ex);
			}
			// The flag is cleared even if unregistering failed, so the next onResume registers
			// again.
			isRegistered = false;
		}
	}

	/**
	 * 監視を始める（登録時に現在の状態も反映される）
	 */
	public void onResume() {
		if (!isRegistered) {
			App.getContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			isRegistered = true;
		}
	}
}
