package com.tordetix.cache2;

import org.junit.Test;

public class DebugLogTest {

    /** A key logged once and then counted by logEvery logs instead of throwing. */
    @Test
    public void keyUsedByLogOnceThenByLogEvery() {
        DebugLog.logOnce("debuglogtest", "first");
        DebugLog.logEvery("debuglogtest", 2, "counted");
        DebugLog.logEvery("debuglogtest", 2, "counted");
    }
}
