package com.tordetix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;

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
        int before = Fonts.pendingPackets.size();
        Emulator.toClient.writeShort(-1);
        Emulator.toClient.writeInt(3);
        Emulator.toClient.write(new byte[] { 9, 8, 7 });
        Emulator.toClient.flush();
        long end = System.currentTimeMillis() + 5000;
        while (Fonts.pendingPackets.size() == before && System.currentTimeMillis() < end)
            Thread.sleep(10);
        DataReader r = (DataReader) Fonts.pendingPackets.lastElement();
        assertEquals(-1, r.opcode);
        assertArrayEquals(new byte[] { 9, 8, 7 }, r.data);
    }
}
