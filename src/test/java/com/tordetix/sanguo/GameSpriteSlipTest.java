package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class GameSpriteSlipTest {

    /** S4: on reaching a waypoint the body heads for the next one in the same frame. */
    @Test
    public void reachedWaypointStartsTheNextAtOnce() throws Exception {
        Emulator.start();
        GameSprite walker = new GameSprite(1, 900020, 900020) {
            public void paint(Graphics g, int x, int y) {
            }

            public boolean isAlive() {
                return true;
            }
        };
        walker.body.setPosition(40, 40);
        walker.setWaypoints(false, 45, 0, 0, new int[] { 40, 40, 70, 40 });

        walker.stepWaypoints();

        assertEquals(70, walker.body.state.endX);
        assertEquals(40, walker.body.state.endY);
    }
}
