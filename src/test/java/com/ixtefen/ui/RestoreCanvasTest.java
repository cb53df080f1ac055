/*
 * Checks RestoreCanvas: it loads "cauphuc" answers from the test endpoint and sends opcode 2239
 * with the player id, a type byte and a count byte. After each command it reloads and shows the
 * server's notice in red. The answer queued before a key press sets daTuoi, so the reloaded
 * treeWatered value shows which answer arrived. A row that the loaded state dims sends nothing
 * when tapped.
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

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.junit.Test;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.WorldFixture;

public class RestoreCanvasTest extends ScreenTestBase {

    /**
     * lv, daUoc and daTuoi vary; perDay is 3, so daUoc 3 uses every wish of the day.
     */
    private static String state(int lv, int wished, int watered) {
        return "{\"ok\":1,\"player\":\"Tester\",\"mo\":1,\"lv\":" + lv + ",\"perDay\":3,\"daUoc\":" + wished
                + ",\"daTuoi\":" + watered + ",\"maxTuoi\":5,\"expTuoi\":100,\"minLv\":30,\"bac\":1000,"
                + "\"soItemUoc\":1,\"coItemUoc\":5,\"nbMoiLuot\":20,\"dungMap\":1}";
    }

    private static int loads() {
        return TestEndpoint.count("action=cauphuc&player=Tester");
    }

    /** Opens the screen as menu row 3 does and waits for its load. */
    private static RestoreCanvas open() throws Exception {
        return opened(RestoreCanvas.class, RestoreController::openRestoreScreen);
    }

    /** The next 2239 the game sends, as {type, count} after checking the player id. */
    private static int[] nextCommand() throws IOException {
        DataReader p = Emulator.receive(2239);
        // 6 bytes: the 4-byte player id, then the type byte and the count byte.
        assertEquals(6, p.data.length);
        assertEquals(WorldFixture.PLAYER_ID, p.readInt());
        return new int[] { p.readByte(), p.readByte() };
    }

    private static void awaitReload(RestoreCanvas screen, int before) throws InterruptedException {
        // A rise in the request count alone could come before the answer is applied, so the end of
        // loading is also awaited.
        assertTrue(Emulator.await(() -> loads() > before && !loading(screen)));
    }

    @Test
    public void wishPrayAndWaterGoOutThenTheScreenReloadsAndShowsTheServersAnswer() throws Exception {
        TestEndpoint.answer("cauphuc", state(40, 0, 0));
        RestoreCanvas screen = open();
        assertFalse(shows(NOTICE_RED));

        char[] keys = { '1', '2', '3', '4' };
        // Key 1 sends type 0 count 1, key 2 type 1 count 1, key 3 type 1 count 10, and key 4 type
        // 2 count 1.
        int[][] sent = { { 0, 1 }, { 1, 1 }, { 1, 10 }, { 2, 1 } };
        for (int i = 0; i < keys.length; i++) {
            int before = loads();
            // daTuoi = i, so treeWatered reads i after the reload.
            TestEndpoint.answer("cauphuc", state(40, 1, i));
            screen.keyPressed(keys[i]);
            int[] command = nextCommand();
            assertEquals(sent[i][0], command[0]);
            assertEquals(sent[i][1], command[1]);
            String message = "Cầu phúc " + i + " xong";
            Emulator.send(notice(message));
            awaitReload(screen, before);
            assertEquals(i, field(screen, "treeWatered"));
            assertEquals(message, VipUtil.notice);
            assertTrue(Emulator.await(() -> shows(NOTICE_RED)));
        }
    }

    @Test
    public void keyTwoPraysOnceWhereTwoIsAlsoUp() throws Exception {
        TestEndpoint.answer("cauphuc", state(40, 0, 0));
        RestoreCanvas screen = open();
        int before = loads();
        ScreenProbe.whereTwoIsUp(() -> screen.keyPressed('2'));
        int[] command = nextCommand();
        assertEquals(1, command[0]);
        assertEquals(1, command[1]);
        awaitReload(screen, before);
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
        // A box top is a pixel of the box colour whose pixel above has another colour; the first
        // two tops found are kept.
        for (int y = 1, n = 0; y < img.getHeight() && n < 2; y++)
            if ((img.getRGB(7, y) & 0xFFFFFF) == 0xFBF1DC && (img.getRGB(7, y - 1) & 0xFFFFFF) != 0xFBF1DC)
                tops[n++] = y;
        int before = loads();
        // Both boxes are tapped; the dimmed wish box sends nothing, so the first 2239 received
        // must be the prayer, type 1 count 1.
        for (int top : tops) {
            screen.pointerPressed(60, top + 4);
            screen.pointerReleased(60, top + 4);
        }
        int[] command = nextCommand();
        assertEquals(1, command[0]);
        assertEquals(1, command[1]);
        Emulator.send(notice("Không đủ nguyên bảo"));
        awaitReload(screen, before);
        // The reload keeps daUoc 3 as usedToday.
        assertEquals(3, field(screen, "usedToday"));
        assertEquals("Không đủ nguyên bảo", VipUtil.notice);
        assertTrue(Emulator.await(() -> shows(NOTICE_RED)));
    }
}
