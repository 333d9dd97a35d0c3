/*
 * Keeps one inflated root view per fragment instance and reuses it when the framework asks for the
 * view again. createFragmentView returns the cached view after detaching it from its old parent
 * and sets isRecycled so subclasses can skip rebuilding it, while onDestroy detaches the view and
 * drops the cache. findViewByIdExt searches that cached view first, then the framework view, then
 * the activity. Messages go to the handler of a hosting AbstractFragmentActivity, and subclasses
 * must implement the two back-stack callbacks.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;

public abstract class AbstractFragment extends Fragment {
	// フラグメントViewが再利用されたか否か
	protected boolean isRecycled = false;

	/**
	 * Cached root view used by createFragmentView, findViewByIdExt and onDestroy; it is null
	 * before the first inflation and after onDestroy.
	 */
	private View fragmentView = null;

	protected View createFragmentView(LayoutInflater inflater, ViewGroup container, int layoutId) {
		// A view can have only one parent, so the cached view is removed from its previous
		// container before it is handed back for reattachment.
		if (fragmentView != null) {
			try {
				ViewGroup parentView = (ViewGroup) fragmentView.getParent();
				if (parentView != null) {
					parentView.removeView(fragmentView);
				}
				isRecycled = true;
				return fragmentView;
			} catch (Exception ex) {
				// If detaching fails, execution falls through to inflate a fresh view, so
				// isRecycled ends up false.
				Log.d(App.getAppName(), "createFragmentView", ex);
			}
		}
		isRecycled = false;
		// attachToRoot is false because the caller returns this view and the framework attaches it
		// to the container.
		fragmentView = inflater.inflate(layoutId, container, false);
		return fragmentView;
	}

	/**
	 * バックスタックから戻ってきた時に実行処理
	 */
	public abstract void onPopBackstack();

	/**
	 * 自身がバックスタックから消えた時に実行処理
	 */
	public abstract void onRemoveBackstack();

	/**
	 * キーが押されたイベント
	 * 
	 * @param keyCode
	 * @param isLongPress
	 * @return true:処理した false:していない
	 */
	public boolean doKeyPress(int keyCode, boolean isLongPress) {
		return false;
	}

	/**
	 * T型式でViewを取得
	 * @param id 対象ID
	 * @return id対象のView
	 */
	@SuppressWarnings("unchecked")
	protected <T> T findViewByIdExt(int id) {
		// Lookup order is the cached view, then getView(), then the whole activity; null is
		// returned only when all three are unavailable.
		View view = fragmentView;
		if (view == null) {
			view = getView();
		}
		if (view != null) {
			return (T) view.findViewById(id);
		}
		if (getActivity() != null) {
			return (T) getActivity().findViewById(id);
		}
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (fragmentView != null) {
			try {
				ViewParent parent = fragmentView.getParent();
				if (parent != null) {
					ViewGroup parentView = (ViewGroup) fragmentView.getParent();
					parentView.removeView(fragmentView);
				}
	
			} catch (Exception ex) {
				Log.d(App.getAppName(), "createFragmentView", ex);
			}
		}
		// Clearing the cache makes the next createFragmentView call inflate a fresh view.
		fragmentView = null;
	}
	
	/**
	 * メッセージをキューに追加
	 * 
	 * @param msg 送信メッセージ
	 */
	protected void sendMessageToActivity(Message msg) {
		sendMessageToActivity(msg, 0);
	}

	/**
	 * メッセージをキューに追加
	 * 
	 * @param msg 送信メッセージ
	 * @param delay 実行遅延(msec)
	 */
	protected void sendMessageToActivity(Message msg, int delay) {
		Activity activity = getActivity();
		// The message is dropped with no error when the fragment is detached, the host is another
		// activity type, or the handler is null.
		if (activity != null && activity instanceof AbstractFragmentActivity) {
			AbstractFragmentActivity fActivity = (AbstractFragmentActivity) activity;
			Handler handler = fActivity.getHandler();
			if (handler != null) {
				// A delay of zero or less sends at once; the one-argument overload passes 0.
				if (delay > 0) {
					handler.sendMessageDelayed(msg, delay);
				} else {
					handler.sendMessage(msg);
				}
			}
		}
	}
	
	protected void popBackStack() {
		getFragmentManager().popBackStack();
	}
	
}
