package com.tordetix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
        assertEquals(2239, Emulator.fromClient.readShort());
        assertEquals(2, Emulator.fromClient.readInt());
        assertEquals(1, Emulator.fromClient.readByte());
        assertEquals(10, Emulator.fromClient.readByte());
    }

    @Test
    public void aFrameFromTheServerArrivesAsADataReader() throws Exception {
        Emulator.start();
        // a palette packet (193): two int arrays, which the loop hands to the map view
        Emulator.toClient.writeShort(193);
        Emulator.toClient.writeInt(20);
        Emulator.toClient.write(new byte[] { 0, 0, 0, 1, 0, 0, 0, 7, 0, 0, 0, 2, 0, 0, 0, 8, 0, 0, 0, 9 });
        Emulator.toClient.flush();
        long end = System.currentTimeMillis() + 5000;
        while (!Arrays.equals(new int[] { 8, 9 }, SceneMap.uiStyle) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertArrayEquals(new int[] { 8, 9 }, SceneMap.uiStyle);
        // the world's palette back: a map loaded later needs the full style
        WorldFixture.send(WorldFixture.palette());
        assertTrue(Emulator.await(() -> SceneMap.uiStyle.length == 18));
    }
}
