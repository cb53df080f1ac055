/*
 * Checks that start-up leaves the game canvas current with a positive view size and its loop
 * advancing tick. It then checks that zoom 2.0, applied through sizeChanged, halves the view width
 * and draws the bank sprite at double size.
 */
package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheGameCanvasAndRunsTheLoop() throws Exception {
        Emulator.start();
        assertSame(GameMain.instance, GameMain.display.getCurrent());
        assertTrue(GameMain.viewWidth > 0 && GameMain.viewHeight > 0);
        int before = GameMain.tick;
        // Sleeps for 25 loop periods. The accepted 12 to 30 passes leave room for thread
        // scheduling.
        Thread.sleep(25L * GameMain.MILLIS_PRE_UPDATE);
        int passes = GameMain.tick - before;
        // about 25 passes at the configured period
        assertTrue("passes " + passes, passes >= 12 && passes <= 30);
    }

    @Test
    public void zoomDrawsTheViewScaledToTheCanvas() throws Exception {
        WorldFixture.enter();
        GameMain canvas = GameMain.instance;
        try {
            GameMain.zoom = 2.0;
            // sizeChanged with the unchanged canvas size makes the game compute its view size
            // again from the new zoom.
            canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
            assertEquals(canvas.getWidth() / 2, GameMain.viewWidth);
            // the 16 px bank sprite at (48, 48) of the map covers 32 px of the canvas
            boolean scaled = false;
            // Drawing happens on the game loop, so the screen is polled every 40 ms for up to 5 s.
            for (long end = System.currentTimeMillis() + 5000; !scaled && System.currentTimeMillis() < end; Thread.sleep(40)) {
                BufferedImage s = Emulator.screen();
                // A map point lands at (map - view) * 2 on the canvas. The 16 px sprite spans x to
                // x+31, so x+1 and x+30 are red and x+34 is not.
                int x = (48 - GameWorld.viewX) * 2;
                int y = (48 - GameWorld.viewY) * 2;
                scaled = red(s, x + 1, y + 1) && red(s, x + 30, y + 30) && !red(s, x + 34, y + 16);
            }
            assertTrue(scaled);
        } finally {
            // Set back in finally so later tests in the same run see the unzoomed view.
            GameMain.zoom = 1.0;
            canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
        }
    }

    private static boolean red(BufferedImage s, int x, int y) {
        return (s.getRGB(x, y) & 0xFFFFFF) == 0xFF0000;
    }
}
