package com.tordetix.cache2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimerRegistrySlipTest {

    /** S9: a wall-clock timer (negative duration) given its start counts down from its duration. */
    @Test
    public void wallClockTimerWithStartHasTimeLeft() {
        int id = TimerRegistry.registerWithStart((int) System.currentTimeMillis(), -60000);
        assertTrue(TimerRegistry.remaining(id) > 50000);
        TimerRegistry.remove(id);
    }
}
