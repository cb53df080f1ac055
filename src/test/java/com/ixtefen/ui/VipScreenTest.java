/*
 * Checks the VIP screen against the endpoint's vip answers: the level, next level, bag count and
 * per-level privileges it parses, the width of the drawn progress bar, key scrolling with its
 * limits at both ends, and the error text for a refused or empty answer. ScreenTestBase enters the
 * world before each test and returns to the game after it.
 */
package com.ixtefen.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ixtefen.ui.ScreenProbe.field;
import static com.ixtefen.ui.ScreenProbe.opened;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.Painting;

public class VipScreenTest extends ScreenTestBase {

    /** Opens the screen as menu row 1 does and waits for its load to end. */
    private static VipScreen open() throws Exception {
        // Counting vip requests before opening proves the screen asked again instead of showing an
        // earlier answer.
        int asked = TestEndpoint.count("action=vip&player=Tester");
        VipScreen screen = opened(VipScreen.class, VipUtil::openVipScreen);
        assertTrue(TestEndpoint.count("action=vip&player=Tester") > asked);
        // Forces a paint of the loaded state so the screen capture read below shows the bar.
        screen.repaint();
        screen.serviceRepaints();
        return screen;
    }

    @Test
    public void showsLevelProgressAndPrivilegesAndScrolls() throws Exception {
        StringBuffer dq = new StringBuffer();
        // Twelve privilege rows with level 2 switched off, so levelEnabled starts 1, 0, 1.
        for (int lv = 1; lv <= 12; lv++)
            dq.append(lv > 1 ? "," : "").append("{\"lv\":" + lv + ",\"on\":" + (lv == 2 ? 0 : 1)
                    + ",\"t\":\"Quyền VIP " + lv + "\"}");
        TestEndpoint.answer("vip", "{\"ok\":1,\"player\":\"Tester\",\"level\":3,\"charge\":500,\"next\":1000,"
                + "\"nextLevel\":4,\"maxLevel\":12,\"bag\":2,\"dq\":[" + dq + "]}");
        VipScreen screen = open();
        assertEquals(3, field(screen, "vipLevel"));
        assertEquals(4, field(screen, "nextLevel"));
        assertEquals(2, field(screen, "bagCount"));
        String[] texts = (String[]) field(screen, "levelTexts");
        assertEquals(12, texts.length);
        assertEquals("Quyền VIP 12", texts[11]);
        assertArrayEquals(new int[] { 1, 0, 1 }, Arrays.copyOf((int[]) field(screen, "levelEnabled"), 3));

        // 500 of 1000: the 164 px bar is filled 82 px, the first of them under the frame.
        BufferedImage img = Emulator.screen();
        // For each row, counts pixels of the fill colour with alpha masked off and keeps the
        // widest row.
        int widest = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            int n = 0;
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == 0xE8B84B)
                    n++;
            widest = Math.max(widest, n);
        }
        assertEquals(81, widest);

        // keys and paints one after the other, as on the device: no paint between two keys
        synchronized (Painting.lock()) {
            // '8' scrolls down one step; how far it moved is taken as the step for the checks
            // below.
            screen.keyPressed('8');
            int step = (Integer) field(screen, "scrollY");
            assertTrue(step > 0);
            // Forty presses overshoot the content, so the scroll stops at an end short of
            // contentHeight.
            for (int i = 0; i < 40; i++)
                screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
            int end = (Integer) field(screen, "scrollY");
            assertTrue(end > step && end < (Integer) field(screen, "contentHeight"));
            // '2' scrolls back exactly one step from that end.
            screen.keyPressed('2');
            assertEquals(end - step, field(screen, "scrollY"));
            // Forty UP presses overshoot the top, which holds at 0.
            for (int i = 0; i < 40; i++)
                screen.keyPressed(screen.getKeyCode(Canvas.UP));
            assertEquals(0, field(screen, "scrollY"));
        }
    }

    @Test
    public void refusedOrEmptyAnswerShowsTheServersErrorOrTheFallback() throws Exception {
        TestEndpoint.answer("vip", "{\"ok\":0,\"err\":\"Không tìm thấy nhân vật\"}");
        assertEquals("Không tìm thấy nhân vật", field(open(), "errorText"));
        // An empty body carries no err, so the screen falls back to its own message.
        TestEndpoint.answer("vip", "");
        assertEquals("Máy chủ không trả dữ liệu VIP.", field(open(), "errorText"));
    }
}
