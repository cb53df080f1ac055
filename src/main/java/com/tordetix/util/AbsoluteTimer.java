package com.tordetix.util;

/**
 * Clock for TimerRegistry's monotonic timers: milliseconds since this class was loaded.
 */
public class AbsoluteTimer {
    private static final long START = System.currentTimeMillis();

    public static long now() {
        return System.currentTimeMillis() - START;
    }
}
