/*
 * Checks both directions of the game's connection through the emulator: a DataReader given to
 * Fonts.send reaches the server as one frame with the same opcode and bytes, and a palette frame
 * from the server ends up in SceneMap.uiStyle.
 */
package com.tordetix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.SceneMap;
import com.tordetix.sanguo.WorldFixture;

public class FontsTest {

    @Test
    public void sendWritesOneFrameToTheServer() throws Exception {
        Emulator.start();
        DataReader p = new DataReader(2239, false);
        p.writeByte(1);
        p.writeByte(10);
        Fonts.send(p);
        DataReader frame = Emulator.receive(2239);
        assertArrayEquals(new byte[] { 1, 10 }, frame.data);
    }

    @Test
    public void aFrameFromTheServerArrivesAsADataReader() throws Exception {
        Emulator.start();
        // a palette packet (193), which the loop hands to the map view
        DataReader palette = WorldFixture.palette();
        palette.finish();
        // Rewound after finish so the packet can be read back: the first int array is skipped, and
        // the second is the style the client should install.
        palette.rewind();
        palette.readIntArray();
        int[] style = palette.readIntArray();
        int[] before = SceneMap.uiStyle;
        Emulator.send(palette);
        // The reference check makes sure a new array was assigned, and the content check makes
        // sure it matches the sent one.
        assertTrue(Emulator.await(() -> SceneMap.uiStyle != before && Arrays.equals(style, SceneMap.uiStyle)));
    }
}
