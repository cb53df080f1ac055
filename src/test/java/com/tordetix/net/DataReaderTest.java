/*
 * Checks that DataReader, used both to write packets and to read them, reads back each value type
 * it writes. It also checks that the player id is written first when asked for, and that a unit id
 * can be overwritten after writing ends. readBack calls finish on the writer before wrapping its
 * opcode and data in a new reader, so a writer's bytes are read only once it has been finished.
 */
package com.tordetix.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.tordetix.sanguo.Emulator;

public class DataReaderTest {

    /**
     * finish runs before data is taken; the new reader starts at the first written byte, as the
     * first read of -3 shows.
     */
    private static DataReader readBack(DataReader w) {
        w.finish();
        DataReader r = new DataReader(w.opcode, w.data);
        return r;
    }

    @Test
    public void readsBackEveryTypeItWrites() throws Exception {
        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 300; i++)
            longText.append((char) ('a' + i % 26));
        longText.append("\u1ec7");
        DataReader w = new DataReader(42);
        w.writeByte(-3);
        w.writeByte(200);
        w.writeShort(-2);
        w.writeShort(65000);
        w.writeInt(-123456789);
        w.writeString("Cấp");
        w.writeString(longText.toString());
        // A null string reads back as the empty string.
        w.writeString(null);
        w.writeBytes(new byte[] { 1, 2, 3 });
        // The count 2 goes as an int ahead of the two values, the layout readIntArray reads back
        // as {7, -8}.
        w.writeInt(2);
        w.writeInt(7);
        w.writeInt(-8);
        w.writeByte(5);
        DataReader r = readBack(w);
        assertEquals(42, r.opcode);
        assertEquals(-3, r.readByte());
        assertEquals(200, r.readUnsignedByte());
        assertEquals(-2, r.readShort());
        assertEquals(65000, r.readUnsignedShort());
        assertEquals(-123456789, r.readInt());
        assertEquals("Cấp", r.readString());
        assertEquals(longText.toString(), r.readString());
        assertEquals("", r.readString());
        assertArrayEquals(new byte[] { 1, 2, 3 }, r.readBytes());
        assertArrayEquals(new int[] { 7, -8 }, r.readIntArray());
        assertEquals(5, r.readFlag());
        // a count of 301 units takes two bytes: 0x80|1, 45
        assertEquals((byte) 0x81, w.data[17]);
        assertEquals(45, w.data[18]);
        // rewind puts the read position back at the start, so the first byte reads again as -3.
        r.rewind();
        assertEquals(-3, r.readByte());
    }

    @Test
    public void withPlayerIdWritesTheIdFirst() throws Exception {
        Emulator.start();
        DataReader w = new DataReader(2052, true);
        w.writeInt(3);
        DataReader r = readBack(w);
        // 8 bytes: the player id the true flag writes, then the int 3.
        assertEquals(8, r.data.length);
        assertEquals(com.tordetix.util.Fonts.getPlayerId(), r.readInt());
        assertEquals(3, r.readInt());
        // With no flag and nothing written, finish leaves an empty data array.
        DataReader plain = new DataReader(2052, false);
        plain.finish();
        assertEquals(0, plain.data.length);
    }

    @Test
    public void setUnitIdOverwritesTheIntAfterTheMark() throws Exception {
        DataReader w = new DataReader(134);
        w.writeByte(0x81);
        w.writeInt(5);
        w.finish();
        // Called after finish, setUnitId writes over the int that follows the 0x81 mark byte, as
        // the rewound read shows.
        w.setUnitId(0x01020304);
        w.rewind();
        assertEquals(0x81, w.readUnsignedByte());
        assertEquals(0x01020304, w.readInt());
    }
}
