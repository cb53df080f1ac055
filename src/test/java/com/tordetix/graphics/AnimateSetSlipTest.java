package com.tordetix.graphics;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.WorldFixture;

public class AnimateSetSlipTest {

    /** S14: a block drawn turned by 90 degrees (transform 5) covers h x w. */
    @Test
    public void turnedBlockBoundsAreTransposed() throws Exception {
        Emulator.start();
        Sprite block = new Sprite(WorldFixture.png(8, 4, Color.BLUE));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);       // one part (format 0)
        out.writeByte(1);        // of one block:
        out.writeInt(5 << 18);   // image 0, frame 0, transform 5, at (0, 0)
        out.writeByte(1);        // one frame
        out.writeByte(1);        // of one part:
        out.writeInt(0);         // part 0 at (0, 0)
        out.writeByte(1);
        out.writeUTF("block.png");
        AnimateSet set = new AnimateSet(new Sprite[] { block }, bytes.toByteArray());

        assertArrayEquals(new int[] { 0, 0, 4, 8 }, set.computeBounds(0));
    }
}
