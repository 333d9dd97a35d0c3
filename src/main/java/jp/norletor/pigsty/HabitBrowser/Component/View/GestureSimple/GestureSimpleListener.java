/*
 * Turns raw touch events into a multi-finger gesture command. onTouchEvent drives everything: a
 * down or pointer-down resets the shared GestureSimpleInfo, the digit buffer and the previous
 * flag, then starts analyser tracking. Each move that GestureAnalyser reports as a gesture appends
 * its direction flag to the digit string copied into that info, and lifting a finger hands the
 * info to the registered listener. The static flags are global switches read on every event. The
 * listener must be set before events arrive, because cancel, end and, with showMenuName, add call
 * it directly.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.GestureSimple;

import android.view.MotionEvent;

import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Model.GestureSimpleInfo;

public class GestureSimpleListener {
    /** 複数指のジェスチャーメニューを有効にするか */
    public static boolean enable = false;
    /** ピンチアウトの処理を無効にする */
    public static boolean disableZoom = false;
    /** ジェスチャーコマンドの名前を表示するかどうか */
    public static boolean showMenuName = false;
    /** 同じ方向で処理を繰り返す */
    public static boolean enableDuplicateDuration = false;

    /** ピンチを監視しているか */
    protected boolean[] tracking = {
            false, false, false, false, false};

    private OnMultiFingerGestureListener onMultiFingerGestureListener;
    /**
     * Flag of the last gesture step seen, with 0 before any step, so the first nonzero flag is
     * never taken for a repeat.
     */
    private int beforeDuration = 0;
    private GestureSimpleInfo info = new GestureSimpleInfo();
    /**
     * Holds the flags appended so far; for example, flags 2 then 4 give "24", and the whole string
     * is copied into info after every append.
     */
    private StringBuilder sb = new StringBuilder();
    /**
     * Set by startTracking and cleared by executeEnd and stopTracking, so onEndGesture fires at
     * most once per session.
     */
    private boolean istracking = false;

    private GestureAnalyser ga = new GestureAnalyser();

    /**
     * コンストラクタ
     */
    public GestureSimpleListener() {
    }

    /**
     * イベントの終了処理
     * @return
     */
    private synchronized boolean executeEnd() {
        boolean isconsume = false;
        // After ACTION_POINTER_UP has ended the session, the final ACTION_UP finds this false and
        // returns false without calling the listener.
        if (istracking) {
            istracking = false;
            isconsume = onMultiFingerGestureListener.onEndGesture(info);
        }
        return isconsume;
    }

    /**
     * ジェスチャーの追加処理
     * @param event
     */
    private void moveTracking(MotionEvent event) {
        // Any down marks slot 0, so this passes from the first down until stopTracking clears the
        // slots.
        if (tracking[0] || tracking[1]) {
            if (ga.isGesture(event)) {
                GestureAnalyser.GestureType gt = ga.getGesture(event);
                if (gt.gestureFlag != 0) {
                    {
                        boolean isAdd = true;

                        // A repeat of the previous direction is skipped unless
                        // enableDuplicateDuration is set; for example, flags 3, 3, 1 give "31" by
                        // default and "331" when it is set, while beforeDuration is updated either
                        // way.
                        if (beforeDuration == gt.gestureFlag) {
                            isAdd = enableDuplicateDuration;
                        }

                        if (isAdd) {
                            info.setPointer(gt.gesturePointer);
                            sb.append(String.valueOf(gt.gestureFlag));
                            info.setDirection(sb.toString());

                            if (showMenuName) {
                                onMultiFingerGestureListener.onAddGesture(info);
                            }
                        }
                    }

                    beforeDuration = gt.gestureFlag;
                }
                // Tracking is restarted from this event, so the next flag is measured from the
                // current position.
                ga.untrackGesture();
                ga.trackGesture(event);
            }
        }
    }

    /**
     * ピンチの追跡開始
     * @param pointerIndex
     */
    private void startTracking(int pointerIndex) {
        istracking = true;
        if (sb.length() > 0) {
            sb.delete(0, sb.length());
        }
        info.setDirection("");
        info.setPointer(0);
        beforeDuration = 0;
        // Marks slots 0 through pointerIndex, clamped to the five slots; a third finger
        // (pointerCount 3) marks slots 0 to 2.
        for (int i = 0; i <= pointerIndex; i++) {
            if (i < tracking.length) {
                tracking[i] = true;
            }
        }
    }

    /**
     * マルチタッチイベントの発生
     * @param event
     * @return
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false with no state change, leaving the event unconsumed.
        if (!enable || disableZoom) return false;
        if (MainController.getInstance().getConfigrationStatus().isShowKeyboard) return false;
        if (MainController.getInstance().getConfigrationStatus().isShowSystemBar) return false;

        boolean isconsume = false;
        final int pointerCount = event.getPointerCount();
        // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startTracking(0);
                ga.trackGesture(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // pointerCount already includes the new finger, and startTracking also empties the
                // direction string, so adding a finger starts a fresh command.
                startTracking(pointerCount - 1);
                ga.trackGesture(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                isconsume = executeEnd();
                stopTracking(0);
                ga.untrackGesture();
                break;
            case MotionEvent.ACTION_MOVE:
                moveTracking(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel goes to onCancel only; onEndGesture is not called.
                onMultiFingerGestureListener.onCancel();
                stopTracking(0);
                ga.untrackGesture();
                break;
            case MotionEvent.ACTION_UP:
                isconsume = executeEnd();
                stopTracking(0);
                ga.untrackGesture();
                break;
        }
        return isconsume;
    }

    public void setOnMultiFingerGestureListener(
            OnMultiFingerGestureListener onMultiFingerGestureListener) {
        this.onMultiFingerGestureListener = onMultiFingerGestureListener;
    }

    /**
     * ピンチの終了
     */
    public void stopTracking(int pointerIndex) {
        // Every caller here passes 0, which clears all five slots.
        istracking = false;
        for (int i = pointerIndex; i < tracking.length; i++) {
            tracking[i] = false;
        }
    }

    /**
     * ジェスチャーコマンドのイベントリスナ
     */
    public interface OnMultiFingerGestureListener {
        /**
         * ジェスチャーコマンドの追加
         * @param info
         */
        public void onAddGesture(GestureSimpleInfo info);
        /**
         * ジェスチャーコマンドの終了
         * @param info
         * @return
         */
        public boolean onEndGesture(GestureSimpleInfo info);

        /**
         * キャンセル処理
         */
        public void onCancel();
    }
}
