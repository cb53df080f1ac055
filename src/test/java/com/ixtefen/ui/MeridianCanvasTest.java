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

public class MeridianCanvasTest {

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

    private static String panel(int exp) {
        return "{\"ok\":1,\"player\":\"Tester\",\"lv\":60,\"openLv\":50,\"open\":1,\"tang\":2,\"mach\":3,"
                + "\"huyet\":4,\"capHuyet\":5,\"exp\":" + exp + ",\"need\":1000,"
                + "\"rest\":0,\"restMax\":100,\"luot\":5,\"luotMax\":10,"
                + "\"expMoiLan\":50,\"tonExpNV\":1000,\"expNV\":999999,\"nbMoiLan\":10,\"nb100\":900,\"daBreak\":0,"
                + "\"sanSangBreak\":1,\"soItemBreak\":1,\"congKich\":45,\"phapCong\":0,\"sinhLuc\":0,\"phongNgu\":0,"
                + "\"khangPhap\":0,\"ngoc\":12345}";
    }

    private static int loads() {
        int n = 0;
        for (int i = 0; i < TestEndpoint.requests.size(); i++)
            if (TestEndpoint.requests.elementAt(i).equals("action=kinhmach&player=Tester"))
                n++;
        return n;
    }

    /** Opens the screen as menu row 2 does and waits for its load. */
    private static MeridianCanvas open() throws Exception {
        Object before = GameMain.display.getCurrent();
        GameScreenLauncher.openScreen();
        assertTrue(Emulator.await(() -> GameMain.display.getCurrent() instanceof MeridianCanvas
                && GameMain.display.getCurrent() != before));
        MeridianCanvas screen = (MeridianCanvas) GameMain.display.getCurrent();
        assertTrue(Emulator.await(() -> !(Boolean) get(screen, "loading")));
        screen.repaint();
        screen.serviceRepaints();
        return screen;
    }

    /** The next meridian command the game sends; returns its opcode after checking the player id. */
    private static int nextCommand() throws IOException {
        Emulator.server.setSoTimeout(5000);
        while (true) {
            int op = Emulator.fromClient.readShort();
            byte[] payload = new byte[Emulator.fromClient.readInt()];
            Emulator.fromClient.readFully(payload);
            if (op >= 2487 && op <= 2493) {
                DataReader p = new DataReader(op, payload);
                assertEquals(WorldFixture.PLAYER_ID, p.readInt());
                assertEquals(4, payload.length);
                return op;
            }
        }
    }

    /** The server's text answer to a command (packet -1). */
    static void sendNotice(String message) throws IOException {
        DataReader p = new DataReader(-1);
        p.writeInt(0);
        p.writeShort(0);
        p.writeString(message);
        Emulator.send(p);
    }

    /** True when the notice colour (0xC8102E) is on the display. */
    static boolean noticeShown() {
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

    @Test
    public void eachCommandGoesOutThenTheScreenReloadsAndShowsTheServersAnswer() throws Exception {
        TestEndpoint.answer("kinhmach", panel(100));
        MeridianCanvas screen = open();
        assertEquals(100, get(screen, "exp"));
        assertFalse(noticeShown());

        char[] keys = { '1', '2', '3', '4' };
        int[] ops = { 2487, 2491, 2489, 2493 };
        for (int i = 0; i < keys.length; i++) {
            int before = loads();
            TestEndpoint.answer("kinhmach", panel(200 + i));
            screen.keyPressed(keys[i]);
            assertEquals(ops[i], nextCommand());
            String message = "Lệnh " + ops[i] + " xong";
            sendNotice(message);
            assertTrue(Emulator.await(() -> loads() > before && !(Boolean) get(screen, "loading")));
            assertEquals(200 + i, get(screen, "exp"));
            assertEquals(message, VipUtil.notice);
            assertTrue(Emulator.await(MeridianCanvasTest::noticeShown));
        }
    }

    @Test
    public void keysWaitForTheReloadBeforeTheNextCommand() throws Exception {
        TestEndpoint.answer("kinhmach", panel(100));
        MeridianCanvas screen = open();
        screen.keyPressed('1');
        screen.keyPressed('2');
        assertEquals(2487, nextCommand());
        assertTrue(Emulator.await(() -> !(Boolean) get(screen, "loading")));
        screen.keyPressed('4');
        assertEquals(2493, nextCommand());
        assertTrue(Emulator.await(() -> !(Boolean) get(screen, "loading")));
    }

    @Test
    public void refusedOrEmptyLoadShowsTheServersErrorOrTheFallback() throws Exception {
        TestEndpoint.answer("kinhmach", "{\"ok\":0,\"err\":\"Chưa đủ cấp mở kinh mạch\"}");
        assertEquals("Chưa đủ cấp mở kinh mạch", get(open(), "errorText"));
        TestEndpoint.answer("kinhmach", "");
        assertEquals("Máy chủ không trả dữ liệu kinh mạch.", get(open(), "errorText"));
    }
}
