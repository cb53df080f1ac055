package com.tordetix.engine;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import com.tordetix.sanguo.Emulator;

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
        body.playNode("box", 0, 0, -1, null, false);
        body.setPosition(100, 100);
        body.setDirection(1);

        assertArrayEquals(new int[] { 1, 116, 100 }, body.getDirectedPosition(1));
    }
}
