package jp.norletor.pigsty.HabitBrowser.Component.View.GestureSimple;

import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * Reads the direction of a swipe made with one or more fingers. trackGesture anchors the fingers
 * of an event; once their average travel from that anchor passes a threshold, getGesture names
 * the direction with the codes GestureSimpleEditActivity shows: 1 up, 2 down, 3 left, 4 right.
 */
public class GestureAnalyser {
    /** 上 */
    public static final int GESTURE_UP = 1;
    /** 下 */
    public static final int GESTURE_DOWN = 2;
    /** 左 */
    public static final int GESTURE_LEFT = 3;
    /** 右 */
    public static final int GESTURE_RIGHT = 4;

    /** GestureSimpleListener follows five fingers at most. */
    private static final int MAX_POINTER = 5;
    /** Travel in dp before a movement counts as a direction. */
    private static final float THRESHOLD_DP = 30F;

    private final float threshold = THRESHOLD_DP * Resources.getSystem().getDisplayMetrics().density;
    private final float[] startX = new float[MAX_POINTER];
    private final float[] startY = new float[MAX_POINTER];
    /** 追跡中の指の数(0:追跡なし) */
    private int trackedCount = 0;

    /**
     * コンストラクタ
     */
    public GestureAnalyser() {
    }

    /**
     * Anchors the fingers of this event. A later call, for example on ACTION_POINTER_DOWN,
     * replaces the anchor.
     * @param event
     */
    public void trackGesture(MotionEvent event) {
        trackedCount = Math.min(event.getPointerCount(), MAX_POINTER);
        for (int i = 0; i < trackedCount; i++) {
            startX[i] = event.getX(i);
            startY[i] = event.getY(i);
        }
    }

    /**
     * 追跡の終了
     */
    public void untrackGesture() {
        trackedCount = 0;
    }

    /**
     * Whether the fingers moved past the threshold since the anchor.
     * @param event
     * @return
     */
    public boolean isGesture(MotionEvent event) {
        if (trackedCount == 0) {
            return false;
        }
        float[] move = averageMove(event);
        return Math.max(Math.abs(move[0]), Math.abs(move[1])) >= threshold;
    }

    /**
     * Direction and finger count of the movement since the anchor. gestureFlag stays 0 while the
     * movement is below the threshold; the larger of the two axes decides the direction.
     * @param event
     * @return
     */
    public GestureType getGesture(MotionEvent event) {
        GestureType type = new GestureType();
        type.gesturePointer = event.getPointerCount();
        if (isGesture(event)) {
            float[] move = averageMove(event);
            if (Math.abs(move[0]) > Math.abs(move[1])) {
                type.gestureFlag = move[0] < 0 ? GESTURE_LEFT : GESTURE_RIGHT;
            } else {
                type.gestureFlag = move[1] < 0 ? GESTURE_UP : GESTURE_DOWN;
            }
        }
        return type;
    }

    /**
     * Average travel {dx, dy} of the fingers present both at the anchor and in this event.
     */
    private float[] averageMove(MotionEvent event) {
        int count = Math.min(trackedCount, event.getPointerCount());
        float dx = 0;
        float dy = 0;
        for (int i = 0; i < count; i++) {
            dx += event.getX(i) - startX[i];
            dy += event.getY(i) - startY[i];
        }
        return new float[] {dx / count, dy / count};
    }

    /**
     * ジェスチャーの種類
     */
    public static class GestureType {
        /** 方向(0:なし 1:上 2:下 3:左 4:右) */
        public int gestureFlag = 0;
        /** 指の数 */
        public int gesturePointer = 0;
    }
}
