/*
 * Drives MeridianCanvas against two sources: the test HTTP endpoint, which answers its "kinhmach"
 * loads, and the emulated server connection, which receives its commands. Each digit key should
 * send one opcode from 2487 to 2493 whose payload is only the player id; after that the screen
 * reloads and shows the server's notice in red. Tests set the next load answer before pressing a
 * key, so the reload that follows can be recognised by its exp value.
 */
package com.ixtefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ixtefen.ui.ScreenProbe.NOTICE_RED;
import static com.ixtefen.ui.ScreenProbe.field;
import static com.ixtefen.ui.ScreenProbe.loading;
import static com.ixtefen.ui.ScreenProbe.notice;
import static com.ixtefen.ui.ScreenProbe.opened;
import static com.ixtefen.ui.ScreenProbe.shows;

import java.io.IOException;

import org.junit.Test;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.WorldFixture;

public class MeridianCanvasTest extends ScreenTestBase {

    /**
     * A successful load answer in which only exp varies, so a test can tell which answer the
     * screen loaded last.
     */
    private static String panel(int exp) {
        return "{\"ok\":1,\"player\":\"Tester\",\"lv\":60,\"openLv\":50,\"open\":1,\"tang\":2,\"mach\":3,"
                + "\"huyet\":4,\"capHuyet\":5,\"exp\":" + exp + ",\"need\":1000,"
                + "\"rest\":0,\"restMax\":100,\"luot\":5,\"luotMax\":10,"
                + "\"expMoiLan\":50,\"tonExpNV\":1000,\"expNV\":999999,\"nbMoiLan\":10,\"nb100\":900,\"daBreak\":0,"
                + "\"sanSangBreak\":1,\"soItemBreak\":1,\"congKich\":45,\"phapCong\":0,\"sinhLuc\":0,\"phongNgu\":0,"
                + "\"khangPhap\":0,\"ngoc\":12345}";
    }

    /**
     * The number of load requests so far; a rise shows that a reload happened.
     */
    private static int loads() {
        return TestEndpoint.count("action=kinhmach&player=Tester");
    }

    /** Opens the screen as menu row 2 does and waits for its load. */
    private static MeridianCanvas open() throws Exception {
        // Repainted at once so the loaded state is drawn before any check.
        MeridianCanvas screen = opened(MeridianCanvas.class, MeridianLauncher::openScreen);
        screen.repaint();
        screen.serviceRepaints();
        return screen;
    }

    /** The next meridian command the game sends; returns its opcode after checking the player id. */
    private static int nextCommand() throws IOException {
        Emulator.server.setSoTimeout(5000);
        // Skips any other traffic until a meridian command arrives.
        while (true) {
            int op = Emulator.fromClient.readShort();
            byte[] payload = new byte[Emulator.fromClient.readInt()];
            Emulator.fromClient.readFully(payload);
            if (op >= 2487 && op <= 2493) {
                DataReader p = new DataReader(op, payload);
                assertEquals(WorldFixture.PLAYER_ID, p.readInt());
                // The payload holds only the 4-byte player id.
                assertEquals(4, payload.length);
                return op;
            }
        }
    }

    @Test
    public void eachCommandGoesOutThenTheScreenReloadsAndShowsTheServersAnswer() throws Exception {
        TestEndpoint.answer("kinhmach", panel(100));
        MeridianCanvas screen = open();
        assertEquals(100, field(screen, "exp"));
        assertFalse(shows(NOTICE_RED));

        char[] keys = { '1', '2', '3', '4' };
        // Key 1 sends 2487, key 2 sends 2491, key 3 sends 2489 and key 4 sends 2493.
        int[] ops = { 2487, 2491, 2489, 2493 };
        for (int i = 0; i < keys.length; i++) {
            int before = loads();
            TestEndpoint.answer("kinhmach", panel(200 + i));
            screen.keyPressed(keys[i]);
            assertEquals(ops[i], nextCommand());
            String message = "Lệnh " + ops[i] + " xong";
            Emulator.send(notice(message));
            // Waits for both a new request and the end of loading, since the request count can
            // rise before the answer is applied.
            assertTrue(Emulator.await(() -> loads() > before && !loading(screen)));
            assertEquals(200 + i, field(screen, "exp"));
            assertEquals(message, VipUtil.notice);
            assertTrue(Emulator.await(() -> shows(NOTICE_RED)));
        }
    }

    @Test
    public void keysWaitForTheReloadBeforeTheNextCommand() throws Exception {
        TestEndpoint.answer("kinhmach", panel(100));
        MeridianCanvas screen = open();
        screen.keyPressed('1');
        // Pressed while the reload after key 1 is still running; if it had sent 2491, the second
        // nextCommand would return that instead of 2493.
        screen.keyPressed('2');
        assertEquals(2487, nextCommand());
        assertTrue(Emulator.await(() -> !loading(screen)));
        screen.keyPressed('4');
        assertEquals(2493, nextCommand());
        assertTrue(Emulator.await(() -> !loading(screen)));
    }

    @Test
    public void keyTwoSendsItsCommandWhereTwoIsAlsoUp() throws Exception {
        TestEndpoint.answer("kinhmach", panel(100));
        MeridianCanvas screen = open();
        // Even with key 2 mapped to up, the digit still sends its command.
        ScreenProbe.whereTwoIsUp(() -> screen.keyPressed('2'));
        assertEquals(2491, nextCommand());
        assertTrue(Emulator.await(() -> !loading(screen)));
    }

    @Test
    public void refusedOrEmptyLoadShowsTheServersErrorOrTheFallback() throws Exception {
        // A refused load shows the server's err text.
        TestEndpoint.answer("kinhmach", "{\"ok\":0,\"err\":\"Chưa đủ cấp mở kinh mạch\"}");
        assertEquals("Chưa đủ cấp mở kinh mạch", field(open(), "errorText"));
        // An empty answer shows the screen's own fallback text.
        TestEndpoint.answer("kinhmach", "");
        assertEquals("Máy chủ không trả dữ liệu kinh mạch.", field(open(), "errorText"));
    }
}
