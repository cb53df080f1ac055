package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MapViewTest {

    private static final int GREEN = 0x00FF00;
    private static final int RED = 0xFF0000;

    @Test
    public void smallMapIsDrawnWithItsTileLayerSpriteAndProp() throws Exception {
        WorldFixture.enter();
        // the bank sprite covers (48, 48)-(63, 63) of the map; the name labels lie lower
        assertTrue(Emulator.await(() -> at(52, 50) == RED));
        BufferedImage screen = Emulator.screen();
        int vx = GameWorld.viewX, vy = GameWorld.viewY;
        assertEquals(RED, rgb(screen, 61 - vx, 50 - vy));
        assertEquals(GREEN, rgb(screen, 47 - vx, 50 - vy));
        assertEquals(GREEN, rgb(screen, 64 - vx, 50 - vy));
        assertEquals(GREEN, rgb(screen, 56 - vx, 47 - vy));
        assertEquals(GREEN, rgb(screen, 100 - vx, 150 - vy));
        assertEquals(GREEN, rgb(screen, 168 - vx, 150 - vy));
        assertEquals(1, GameWorld.effects.size());
        Prop prop = (Prop) GameWorld.effects.elementAt(0);
        assertEquals(120, prop.body.getPosX());
        assertEquals(40, prop.body.getPosY());
    }

    @Test
    public void blockedColumnStopsMovesAndPathsGoBelowIt() throws Exception {
        WorldFixture.enter();
        // called from the test thread: nothing moves, so the draw list the loop rebuilds stays the same
        // an 8 x 8 box 12 px left of the wall (x 160) moving right (direction 1) by 20
        assertEquals(12, GameWorld.resolveHit(160, 100, 8, 8, 1, 20, 140, 100));
        // the same move below row 14 is free, and the map's right edge (x 319) stops it too
        assertEquals(20, GameWorld.resolveHit(160, 250, 8, 8, 1, 20, 140, 250));
        assertEquals(11, GameWorld.resolveHit(320, 250, 8, 8, 1, 20, 300, 250));

        // half-tile cells: the wall is cells x 20-21, y 0-29
        short[][] path = GameWorld.gameView.findPath(10, 10, 30, 10, 0);
        assertNotNull(path);
        assertEquals(30, path[path.length - 1][0]);
        assertEquals(10, path[path.length - 1][1]);
        int lowest = 0;
        for (int i = 0; i < path.length; i++)
            lowest = Math.max(lowest, path[i][1]);
        assertTrue("lowest cell " + lowest, lowest >= 30);
        assertNull(GameWorld.gameView.findPath(10, 10, 20, 5, 0));
    }

    private static int at(int x, int y) {
        try {
            return rgb(Emulator.screen(), x - GameWorld.viewX, y - GameWorld.viewY);
        } catch (Exception e) {
            return -1;
        }
    }

    private static int rgb(BufferedImage img, int x, int y) {
        return img.getRGB(x, y) & 0xFFFFFF;
    }
}
