/*
 * Progress bar that, with smoothing on, moves toward each requested value one point at a time
 * instead of jumping. setProgress posts the target to a Handler. The handler stores it as
 * maxProgress, picks a delay so that the remaining distance takes about 250 ms, and starts a
 * self-rescheduling increment message if none is running. isProgressIncrementing stops a second
 * chain from starting. A chain ends when it reaches the target or finds the bar not visible.
 * setSuperProgress skips all of this and sets the value directly.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.ProgressBar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SmoothProgressBar extends ProgressBar {

    //--------------------------------------------------------------------------
    // Local Field
    //--------------------------------------------------------------------------
    public boolean isUseSmoothProgress = true;

    // プログレス倍率
    private static final int Magnification = 1;
    /**
     * Target duration in ms for reaching a new value; dividing it by the remaining gap gives the
     * delay between steps.
     */
    private static final double progressCompleteTime = 250.0;

    // 目標プログレス値
    private int maxProgress = 0;
    // 間隔mSec値
    private int intervalProgress = 0;

    // ハンドル定数
    private static final int MSG_SETPROGRESS = 1;
    private static final int MSG_INCREMENTPROGRESS = 2;
    // プログレス増加中フラグ
    private boolean isProgressIncrementing = false;

    //--------------------------------------------------------------------------
    // Local Class Instance
    //--------------------------------------------------------------------------
    /**
     * UIスレッドと同期をとるハンドル
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                // プログレス設定
                case MSG_SETPROGRESS: {
                    // A new target replaces the old one even in the middle of an animation, and a
                    // running chain uses it on its next step.
                    maxProgress = m.arg1;
                    int nowProgress = getProgress();

                    // プログレス設定値が現在値より大きい時
                    if (maxProgress > nowProgress) {
                        // 更新間隔を算出する
                        intervalProgress = (int) Math.max(Magnification, Math.ceil(progressCompleteTime / (maxProgress - nowProgress)));
                        // インクリメントを開始する
                        if (!isProgressIncrementing) {
                            // The delay is ceil(250 / gap) ms, at least Magnification. From 20 to
                            // 70 that gives 5 ms per one-point step, about 250 ms in all. If a
                            // chain is already running, it takes the new target and interval and
                            // is not restarted.
                            isProgressIncrementing = true;
                            handler.sendEmptyMessageDelayed(MSG_INCREMENTPROGRESS, intervalProgress);
                        }
                    }
                    // A target at or below the current value schedules nothing; setProgress has
                    // already reset the bar to 0 for lower values, so the bar climbs from 0 to the
                    // new target.
                    break;
                }

                // プログレス加算
                case MSG_INCREMENTPROGRESS: {
                    // 非表示のときはインクリメントを中断する
                    if (getVisibility() != VISIBLE) {
                        // Clearing the flag lets the next MSG_SETPROGRESS start a fresh chain.
                        isProgressIncrementing = false;
                        break;
                    }

                    // プログレス加算
                    int nowProgress = getProgress();
                    if (nowProgress < maxProgress) {
                        // Each step adds Magnification and is clamped so that it never passes the
                        // target.
                        nowProgress = Math.min(nowProgress + Magnification, maxProgress);
                        // The superclass setter is used so that each step does not re-enter the
                        // smoothing in setProgress.
                        setSuperProgress(nowProgress);
                        // 最大値と同値になったら終了する
                        if (nowProgress >= maxProgress) {
                            isProgressIncrementing = false;
                        } else {
                            // 次の実行
                            handler.sendEmptyMessageDelayed(MSG_INCREMENTPROGRESS, intervalProgress);
                        }
                    } else {
                        // フラグを戻す
                        isProgressIncrementing = false;
                    }
                    break;
                }
            }
        }
    };

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------
    public SmoothProgressBar(Context context) {
        super(context);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //--------------------------------------------------------------------------
    // Override Method
    //--------------------------------------------------------------------------
    @Override
    public void setProgress(int progress) {
        // スムース設定を見る
        if (isUseSmoothProgress && handler != null) {

            // 完了が来たときはすぐ適用する
            if (progress >= 100) {
                // Completion skips the animation, so the bar reaches 100 at once and
                // ProgressBarView can hide it right away.
                setSuperProgress(progress);
            } else {
                // 新しい値が今の値より小さいときはリセットする
                if (getProgress() > progress) {
                    // A lower value, for example 30 after 80, drops the bar to 0 first and then
                    // animates it up to 30.
                    setSuperProgress(0);
                }
                // ハンドルへ通知する
                handler.sendMessage(Message.obtain(null, MSG_SETPROGRESS, progress, 0));
            }
        } else {
            // The null check covers calls made while the superclass constructor runs, before field
            // initialisers have set the handler; those calls land here.
            setSuperProgress(progress);
        }
    }

    /**
     * スーパークラスのsetProgressを実行する<br>
     *
     * @param progress
     */
    public void setSuperProgress(int progress) {
        // Public so that ProgressBarView can force an immediate value without the animation.
        super.setProgress(progress);
    }

}
