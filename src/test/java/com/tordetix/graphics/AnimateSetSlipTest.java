package com.tordetix.graphics;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Color;

import org.junit.Test;

import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.WorldFixture;

public class AnimateSetSlipTest {

    /** S14: a block drawn turned by 90 degrees (transform 5) covers h x w. */
    @Test
    public void turnedBlockBoundsAreTransposed() throws Exception {
        Emulator.start();
        Sprite block = new Sprite(WorldFixture.png(8, 4, Color.BLUE));
        // one part of one block: image 0, frame 0, transform 5, at (0, 0); one frame: part 0 at (0, 0)
        byte[] data = WorldFixture.animateSet(new int[][] { { 5 << 18 } }, new int[][] { { 0 } }, "block.png");
        AnimateSet set = new AnimateSet(new Sprite[] { block }, data);

        assertArrayEquals(new int[] { 0, 0, 4, 8 }, set.computeBounds(0));
    }
}
