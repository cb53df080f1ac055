/*
 * Builds a minimal PIP sheet in memory and parses it through a stream whose bulk read returns at
 * most one byte per call. The parser must go on reading until each header field and chunk is
 * complete; if it took the first short read as the whole field, the frame count and size would
 * come out wrong.
 */
package com.tordetix.graphics;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

import com.tordetix.sanguo.Emulator;

public class SpriteSheetTest {

    /** A PIP sheet (one palette, one 2 x 1 frame) read from a stream giving one byte per read. */
    @Test
    public void sheetIsReadFromAStreamGivingShortReads() throws Exception {
        Emulator.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("PIP");
        out.writeByte(1);
        out.writeInt(2);
        out.writeBytes("PLTE");
        out.writeInt(0xFFFF0000);
        out.writeInt(0xFF00FF00);
        out.writeByte(1);
        out.writeInt(2 + 6);
        out.writeBytes("DUNZ");
        out.write(new byte[] { 0, 0, 0, 2, 0, 1, 0, 0, 1 });
        // Capping len to 1 makes every multi-byte field arrive one byte at a time.
        SpriteSheet sheet = new SpriteSheet(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });

        assertEquals(1, sheet.getFrameCount());
        assertEquals(2, sheet.getFrameWidth(0));
        assertEquals(1, sheet.getFrameHeight(0));
    }
}
