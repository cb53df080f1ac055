package com.ixtefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.WorldFixture;

public class RestoreCanvasTest {

    @Before
    public void enter() throws Exception {
        WorldFixture.enter();
        TestEndpoint.start();
    }

    @After
    public void backToGame() throws Exception {
        GameMain.display.setCurrent(GameMain.instance);
        assertTrue(Emulator.await(() -> GameMain.display.getCurrent() == GameMain.instance));
    }

    private static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String state(int lv, int wished, int watered) {
        return "{\"ok\":1,\"player\":\"Tester\",\"mo\":1,\"lv\":" + lv + ",\"perDay\":3,\"daUoc\":" + wished
                + ",\"daTuoi\":" + watered + ",\"maxTuoi\":5,\"expTuoi\":100,\"minLv\":30,\"bac\":1000,"
                + "\"soItemUoc\":1,\"coItemUoc\":5,\"nbMoiLuot\":20,\"dungMap\":1}";
    }

    private static int loads() {
        int n = 0;
        for (int i = 0; i < TestEndpoint.requests.size(); i++)
            if (TestEndpoint.requests.elementAt(i).equals("action=cauphuc&player=Tester"))
                n++;
        return n;
    }

    /** Opens the screen as menu row 3 does and waits for its load. */
    private static RestoreCanvas open() throws Exception {
        Object before = GameMain.display.getCurrent();
        RestoreController.openRestoreScreen();
        assertTrue(Emulator.await(() -> GameMain.display.getCurrent() instanceof RestoreCanvas
                && GameMain.display.getCurrent() != before));
        RestoreCanvas screen = (RestoreCanvas) GameMain.display.getCurrent();
        assertTrue(Emulator.await(() -> !(Boolean) get(screen, "loading")));
        return screen;
    }

    /** The next 2239 the game sends, as {type, count} after checking the player id. */
    private static int[] nextCommand() throws IOException {
        DataReader p = Emulator.receive(2239);
        assertEquals(6, p.data.length);
        assertEquals(WorldFixture.PLAYER_ID, p.readInt());
        return new int[] { p.readByte(), p.readByte() };
    }

    private static void sendNotice(String message) throws IOException {
        DataReader p = new DataReader(-1);
        p.writeInt(0);
        p.writeShort(0);
        p.writeString(message);
        Emulator.send(p);
    }

    /** True when the notice colour (0xC8102E) is on the display. */
    private static boolean noticeShown() {
        try {
            BufferedImage img = Emulator.screen();
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++)
                    if ((img.getRGB(x, y) & 0xFFFFFF) == 0xC8102E)
                        return true;
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void awaitReload(RestoreCanvas screen, int before) throws InterruptedException {
        assertTrue(Emulator.await(() -> loads() > before && !(Boolean) get(screen, "loading")));
    }

    @Test
    public void wishPrayAndWaterGoOutThenTheScreenReloadsAndShowsTheServersAnswer() throws Exception {
        TestEndpoint.answer("cauphuc", state(40, 0, 0));
        RestoreCanvas screen = open();
        assertFalse(noticeShown());

        char[] keys = { '1', '2', '3', '4' };
        int[][] sent = { { 0, 1 }, { 1, 1 }, { 1, 10 }, { 2, 1 } };
        for (int i = 0; i < keys.length; i++) {
            int before = loads();
            TestEndpoint.answer("cauphuc", state(40, 1, i));
            screen.keyPressed(keys[i]);
            int[] command = nextCommand();
            assertEquals(sent[i][0], command[0]);
            assertEquals(sent[i][1], command[1]);
            String message = "Cầu phúc " + i + " xong";
            sendNotice(message);
            awaitReload(screen, before);
            assertEquals(i, get(screen, "treeWatered"));
            assertEquals(message, VipUtil.notice);
            assertTrue(Emulator.await(RestoreCanvasTest::noticeShown));
        }
    }

    @Test
    public void aDimmedRowSendsNothingAndTheServersRefusalShows() throws Exception {
        // All wishes used today: the wish row is dimmed.
        TestEndpoint.answer("cauphuc", state(40, 3, 0));
        RestoreCanvas screen = open();
        screen.repaint();
        screen.serviceRepaints();
        BufferedImage img = Emulator.screen();
        // Option boxes are the runs of the box colour at x = 7: the wish, then the prayer.
        int[] tops = new int[2];
        for (int y = 1, n = 0; y < img.getHeight() && n < 2; y++)
            if ((img.getRGB(7, y) & 0xFFFFFF) == 0xFBF1DC && (img.getRGB(7, y - 1) & 0xFFFFFF) != 0xFBF1DC)
                tops[n++] = y;
        int before = loads();
        for (int top : tops) {
            screen.pointerPressed(60, top + 4);
            screen.pointerReleased(60, top + 4);
        }
        int[] command = nextCommand();
        assertEquals(1, command[0]);
        assertEquals(1, command[1]);
        sendNotice("Không đủ nguyên bảo");
        awaitReload(screen, before);
        assertEquals(3, get(screen, "usedToday"));
        assertEquals("Không đủ nguyên bảo", VipUtil.notice);
        assertTrue(Emulator.await(RestoreCanvasTest::noticeShown));
    }
}
