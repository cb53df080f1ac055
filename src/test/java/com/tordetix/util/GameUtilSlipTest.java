package com.tordetix.util;

import static org.junit.Assert.assertEquals;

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
}
