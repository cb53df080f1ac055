package com.tordetix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UTFDataFormatException;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import com.tordetix.sanguo.Emulator;

public class GameUtilSlipTest {

    /** S6: sinDeg is sin x 10000 for every degree of the first quadrant. */
    @Test
    public void sinDegFollowsSineOverFirstQuadrant() {
        for (int deg = 0; deg <= 90; deg++)
            assertEquals("sin " + deg, Math.round(Math.sin(Math.toRadians(deg)) * 10000), GameUtil.sinDeg(deg), 1);
    }

    /** S7: wrapping keeps a run's {d} (stroke on) mark. */
    @Test
    public void wrapLinesKeepsStrokeOnMark() throws Exception {
        Emulator.start();
        String[] lines = GameUtil.wrapLines("<cff0000>{d}Guard</c>", 1000, Font.getDefaultFont());
        assertEquals("<cff0000>{d}Guard</c>", lines[0]);
    }

    /** Text may end in '{' or '<', as a chat line can. */
    @Test
    public void wrapLinesTakesTrailingBraceAndLessThan() throws Exception {
        Emulator.start();
        assertEquals("a {", GameUtil.wrapLines("a {", 1000, Font.getDefaultFont())[0]);
        assertEquals("a <", GameUtil.wrapLines("a <", 1000, Font.getDefaultFont())[0]);
    }

    /** A mark moved down with the character before it counts once; one that cannot move just breaks. */
    @Test(timeout = 5000)
    public void wrapByCharMovesMarkOnce() throws Exception {
        Emulator.start();
        Font f = Font.getDefaultFont();
        int width = f.charWidth('a') + f.charWidth(',') + f.charWidth('c');
        assertArrayEquals(new String[] { "n", "a,c" }, GameUtil.wrapByChar("na,c", width, f));
        assertArrayEquals(new String[] { "a", "," }, GameUtil.wrapByChar("a,", f.charWidth('a'), f));
    }

    /** Modified UTF-8 has no four-byte form: such a lead byte is malformed, not a hang. */
    @Test(timeout = 5000, expected = UTFDataFormatException.class)
    public void readUtfLongRejectsFourByteLead() throws Exception {
        byte[] data = { 0, 4, (byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80 };
        GameUtil.readUtfLong(new DataInputStream(new ByteArrayInputStream(data)));
    }
}
