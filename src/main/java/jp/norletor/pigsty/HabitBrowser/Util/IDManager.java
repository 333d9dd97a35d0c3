/*
 * Hands out IDs taken from the wall clock in milliseconds, each one differing from the ID returned
 * just before it.
 */
package jp.norletor.pigsty.HabitBrowser.Util;

import android.util.Log;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;

public class IDManager {

    private static long currentId = 0;

    /**
     * synchronized so that concurrent callers cannot get the same millisecond; on a repeat it
     * sleeps 1 ms and then spins until the clock value changes.
     */
    public static synchronized long newId() {
        long temp = System.currentTimeMillis();
        if (temp == currentId) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
                Log.d(App.getAppName(), "Thread#sleep", e);
            }
            temp = System.currentTimeMillis();
            while (temp == currentId) {
                temp = System.currentTimeMillis();
            }
        }
        currentId = temp;
        return currentId;
    }
}
