/*
 * Checks two behaviours of the engine's body sprite, each on a sprite built outside any world
 * after the emulator has been started. The first checks that the directed position lies ahead of
 * the body along the direction it walks. The second checks that a timed move slowed by a boost
 * puts the body at the expected fraction of its distance.
 */
package com.tordetix.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.GameSprite;
import com.tordetix.util.Fonts;

public class SpriteSlipTest {

    /** S13: the directed position lies ahead, where the body walks (direction 1 walks right). */
    @Test
    public void directedPositionIsAhead() throws Exception {
        Emulator.start();
        Sprite body = new Sprite(null);
        body.addNode(new BubbleSprite("box") {
            public boolean isVisible() {
                return true;
            }

            public int[] getBounds() {
                return new int[] { -8, -16, 16, 32 };
            }
        });
        // The box node's bounds start at x -8 and are 16 wide; it plays endlessly (-1), so the
        // body has a visible node whose bounds it can report.
        body.playNode("box", 0, 0, -1, null, false);
        body.setPosition(100, 100);
        body.setDirection(1);

        // The expected array is the direction followed by a point 16 px to the right of (100,
        // 100).
        assertArrayEquals(new int[] { 1, 116, 100 }, body.getDirectedPosition(1));
    }

    /** A timed move at boost -50 has covered a quarter of 100 px after 500 of its 2000 ms. */
    @Test
    public void timedMoveGoesAtTheBoostedSpeed() throws Exception {
        Emulator.start();
        GameSprite walker = new GameSprite(1, 900030, 900030) {
            public void paint(Graphics g, int x, int y) {
            }

            public boolean isAlive() {
                return true;
            }
        };
        walker.body.setBoost(-50);
        SpriteMover move = walker.body.state;
        move.endX = 100;
        move.totalDistance = 100;
        move.moveSpeed = 100;
        move.finished = true;
        // The move started 500 ms before now and ends 1500 ms after it, so 500 of its 2000 ms have
        // passed when update runs.
        move.startTick = Fonts.getTime() - 500;
        move.endTick = move.startTick + 2000;

        move.update();

        assertEquals(25, walker.body.getPosX());
    }
}
