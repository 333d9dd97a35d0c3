/*
 * Stopwatch logging. The static timers S/E and Sg/Eg measure nanoTime spans in milliseconds and
 * restart themselves after each log, while each instance keeps its own wall-clock start through s
 * and e.
 */
package jp.norletor.pigsty.HabitBrowser.Util;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;

public class SW {

    /**
     * While this is true, S, E, Sg and Eg do nothing; Em and the instance methods run regardless.
     */
    private static boolean release = true;

    private long instanceStart = 0;
    private static long globalStart = 0;
    private static long start = 0;

    public SW() {

    }

    public static void E() {
        if (!release) E(null);
    }

    public static void E(String msg) {
        if (!release) {
            if (msg == null) msg = "";
            long end = System.nanoTime();
            Log.d(App.getAppName(), "SW:" + TimeUnit.MILLISECONDS.convert(end - start, TimeUnit.NANOSECONDS) + "ms, " + msg);
            S();
        }
    }


    public static void Eg(String msg) {
        if (!release) {
            if (msg == null) msg = "";
            long end = System.nanoTime();
            Log.d(App.getAppName(), "SW:" + TimeUnit.MILLISECONDS.convert(end - globalStart, TimeUnit.NANOSECONDS) + "ms, " + msg);
            Sg();
        }
    }


    /**
     * Logs the microseconds since start and resets start directly rather than through S, so it
     * works even when release is true.
     */
    public static void Em(String msg) {
        if (msg == null) msg = "";
        long end = System.nanoTime();
        Log.d(App.getAppName(), TimeUnit.MICROSECONDS.convert(end - start, TimeUnit.NANOSECONDS) + "microms, " + msg);
        start = System.nanoTime();
    }

    /**
     * Logs the milliseconds since the last s() on this instance and then restarts it, so
     * successive calls to e measure consecutive laps.
     */
    public void e(String msg) {
        long curr = System.currentTimeMillis();
        Util.Log("SW:" + (curr - instanceStart) + "ms: " + msg);
        s();
    }

    public static void S() {
        if (!release) start = System.nanoTime();
    }

    public static void Sg() {
        if (!release) globalStart = System.nanoTime();
    }

    public void s() {
        instanceStart = System.currentTimeMillis();
    }
}
