/*
 * Checks PouchCanvas: it loads "tuytung" answers from the test endpoint and sends commands whose
 * 8-byte payload is the player id plus one argument. The argument is the selected attendant's
 * index or, in the talisman list, the talisman's id. After each command the screen reloads, and
 * tests tell the reloads apart by the slot count or the number of entries in the answer set just
 * before the key press.
 */
package com.ixtefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ixtefen.ui.ScreenProbe.awaitErrAndNotice;
import static com.ixtefen.ui.ScreenProbe.awaitGame;
import static com.ixtefen.ui.ScreenProbe.field;
import static com.ixtefen.ui.ScreenProbe.loading;
import static com.ixtefen.ui.ScreenProbe.notice;
import static com.ixtefen.ui.ScreenProbe.opened;

import org.junit.Test;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.WorldFixture;

public class PouchCanvasTest extends ScreenTestBase {

    /** The device's DOWN and FIRE keys. */
    private static final int DOWN = -2;
    private static final int FIRE = -5;

    @Test
    public void commandsGoOutWithTheAttendantIndexAndTheScreenReloads() throws Exception {
        TestEndpoint.answer("tuytung", pouch(5, "Lã Bố", "Điêu Thuyền"));
        PouchCanvas screen = open();
        // Selects the second attendant, so these commands carry index 1.
        screen.keyPressed(DOWN);
        // deploy, recall, feed, train; each reload answers another slot count
        int[][] commands = { { '5', 2054 }, { '8', 2056 }, { '7', 2077 }, { '6', 2443 } };
        for (int i = 0; i < commands.length; i++) {
            // Slot counts 6 to 9, one per command, mark which reload the screen shows.
            int slots = 6 + i;
            TestEndpoint.answer("tuytung", pouch(slots, "Lã Bố", "Điêu Thuyền"));
            screen.keyPressed(commands[i][0]);
            assertCommand(commands[i][1], 1);
            assertTrue(Emulator.await(() -> (Integer) field(screen, "maxSlots") == slots && !loading(screen)));
        }

        // After key 9 sends 2062, the answer lists one attendant, so an itemTypes length of 1
        // shows the reload was applied.
        TestEndpoint.answer("tuytung", pouch(9, "Lã Bố"));
        screen.keyPressed('9');
        assertCommand(2062, 1);
        assertTrue(Emulator.await(() -> ((int[]) field(screen, "itemTypes")).length == 1 && !loading(screen)));

        // Row 1 is now the first talisman kept from "kho" (the one with bua -1 is dropped).
        screen.keyPressed(DOWN);
        // Counts the "kho=1" loads so far, to detect the reload that follows the talisman command.
        int reloads = TestEndpoint.count("action=tuytung&kho=1&player=Tester");
        screen.keyPressed('5');
        // The argument is the talisman id 501, not its row index.
        assertCommand(2078, 501);
        assertTrue(Emulator.await(() -> !loading(screen)));
        assertTrue(TestEndpoint.count("action=tuytung&kho=1&player=Tester") > reloads);

        screen.keyPressed('0');
        awaitGame();
    }

    @Test
    public void menuEntryReplaysItsCommand() throws Exception {
        TestEndpoint.answer("tuytung", pouch(5, "Lã Bố"));
        PouchCanvas screen = open();
        // FIRE opens the entry menu; the selection stays on the first attendant, so the replayed
        // command carries index 0.
        screen.keyPressed(FIRE);
        for (int i = 0; i < 3; i++)
            screen.keyPressed(DOWN);
        screen.keyPressed(FIRE); // fourth entry, "Cho ăn"
        assertCommand(2077, 0);
        assertTrue(Emulator.await(() -> !loading(screen)));
    }

    @Test
    public void refusedCommandShowsServerNoticeAndFailedReloadShowsErr() throws Exception {
        TestEndpoint.answer("tuytung", pouch(5, "Lã Bố"));
        PouchCanvas screen = open();
        // Queued before the key, so the reload after the command gets this refusal.
        TestEndpoint.answer("tuytung", "{\"ok\":0,\"err\":\"Bảo trì\"}");
        screen.keyPressed('6');
        assertCommand(2443, 0);
        Emulator.send(notice("Không đủ bạc"));
        // The reload shows the err; the notice is drawn in red in the two lines above the status line.
        awaitErrAndNotice(screen, "Bảo trì", 3);
    }

    private static PouchCanvas open() throws InterruptedException {
        return opened(PouchCanvas.class, PouchLauncher::openPouchScreen);
    }

    private static void assertCommand(int opcode, int argument) throws Exception {
        DataReader command = Emulator.receive(opcode);
        // Two 4-byte ints.
        assertEquals(8, command.data.length);
        assertEquals(WorldFixture.PLAYER_ID, command.readInt());
        assertEquals(argument, command.readInt());
    }

    /** The "tuytung" answer: these attendants, and a shop of a dropped entry and talisman 501. */
    private static String pouch(int slots, String... names) {
        // "o" is the slot count; "ds" has one attendant per name, with loai 1, 2 and so on.
        StringBuffer json = new StringBuffer("{\"ok\":1,\"player\":\"Tester\",\"o\":" + slots
                + ",\"theo\":-1,\"vc\":10,\"pc\":8,\"hqvc\":0,\"hqpc\":0,\"ds\":[");
        for (int i = 0; i < names.length; i++)
            json.append(i > 0 ? "," : "").append("{\"loai\":" + (i + 1) + ",\"ten\":\"" + names[i]
                    + "\",\"pham\":2,\"hp\":100,\"mp\":50,\"cong\":20,\"phep\":10,\"giap\":5,\"exp\":0,"
                    + "\"tt\":80,\"gia\":30,\"cap\":1,\"bvc\":0,\"bpc\":0,\"gialuyen\":200}");
        return json.append("],\"kho\":[{\"bua\":-1,\"id\":400,\"ten\":\"Cũ\",\"pham\":1,\"gia\":50},"
                + "{\"bua\":1,\"id\":501,\"ten\":\"Bùa Lã Bố\",\"pham\":3,\"gia\":100}]}").toString();
    }
}
