package com.tordetix.sanguo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheGameCanvasAndRunsTheLoop() throws Exception {
        Emulator.start();
        assertSame(GameMain.instance, GameMain.display.getCurrent());
        assertTrue(GameMain.viewWidth > 0 && GameMain.viewHeight > 0);
        int before = GameMain.tick;
        Thread.sleep(25L * GameMain.MILLIS_PRE_UPDATE);
        int passes = GameMain.tick - before;
        // about 25 passes at the configured period
        assertTrue("passes " + passes, passes >= 12 && passes <= 30);
    }
}
