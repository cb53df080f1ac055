/*
 * Tests the warehouse screen's slot purchases: 2 or 3 picks a bag or warehouse slot, 5 confirms it
 * by sending the player's id in a command and reloading the oluutru answer, 8 drops the pick, and
 * 0 leaves. Purchases the screen can already see failing, a closed warehouse or too little gold,
 * are refused with a message and nothing pending, while a refusal from the server shows its notice
 * next to the failed reload's err. ScreenTestBase enters the world first and returns to the game
 * after.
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

public class WarehouseCanvasTest extends ScreenTestBase {

    @Test
    public void buysBagSlotThenWarehouseSlotAfterConfirming() throws Exception {
        // 100 gold covers both prices, 10 for a bag slot and 20 for a warehouse slot.
        TestEndpoint.answer("oluutru", slots(100, 20, 1, 30));
        WarehouseCanvas screen = open();
        screen.keyPressed('2');
        assertEquals(1, field(screen, "pendingAction"));
        // Changed before confirming, so the reload that follows the command sees the bought slot.
        TestEndpoint.answer("oluutru", slots(90, 21, 1, 30));
        screen.keyPressed('5');
        assertSlotCommand(2012);
        assertTrue(Emulator.await(() -> (Integer) field(screen, "bagSlots") == 21 && !loading(screen)));

        // 8 drops the pending warehouse pick; 3 sets it again.
        screen.keyPressed('3');
        screen.keyPressed('8');
        assertEquals(0, field(screen, "pendingAction"));
        screen.keyPressed('3');
        assertEquals(2, field(screen, "pendingAction"));
        TestEndpoint.answer("oluutru", slots(70, 21, 1, 31));
        // Counting reloads so far lets the test show confirming reloads again.
        int reloads = TestEndpoint.count("action=oluutru&player=Tester");
        screen.keyPressed('5');
        assertSlotCommand(2016);
        assertTrue(Emulator.await(() -> (Integer) field(screen, "warehouseSlots") == 31 && !loading(screen)));
        assertTrue(TestEndpoint.count("action=oluutru&player=Tester") > reloads);

        screen.keyPressed('0');
        awaitGame();
    }

    @Test
    public void closedWarehouseAndShortGoldRefuseBeforeConfirming() throws Exception {
        // 5 gold and a closed warehouse, so both picks are refused on the screen before any
        // command is sent.
        TestEndpoint.answer("oluutru", slots(5, 20, 0, 0));
        WarehouseCanvas screen = open();
        screen.keyPressed('3');
        assertEquals(0, field(screen, "pendingAction"));
        assertTrue(((String) field(screen, "statusMessage")).startsWith("Chưa mở kho"));
        screen.keyPressed('2');
        assertEquals(0, field(screen, "pendingAction"));
        assertEquals("Không đủ nguyên bảo: cần 10, đang có 5.", field(screen, "statusMessage"));
    }

    @Test
    public void refusedPurchaseShowsServerNoticeAndFailedReloadShowsErr() throws Exception {
        TestEndpoint.answer("oluutru", slots(100, 20, 1, 30));
        WarehouseCanvas screen = open();
        screen.keyPressed('2');
        // The reload after confirming fails with this err, while the notice sent below stands for
        // the server turning the command down.
        TestEndpoint.answer("oluutru", "{\"ok\":0,\"err\":\"Bảo trì\"}");
        screen.keyPressed('5');
        assertSlotCommand(2012);
        Emulator.send(notice("Túi đang khoá"));
        // The reload shows the err; the notice is drawn in red in the two lines above the status line.
        awaitErrAndNotice(screen, "Bảo trì", 2);
    }

    private static WarehouseCanvas open() throws InterruptedException {
        return opened(WarehouseCanvas.class, WarehouseLauncher::launchWarehouse);
    }

    private static void assertSlotCommand(int opcode) throws Exception {
        // Takes the client's command with this opcode from the emulator; its body must be only the
        // 4-byte player id.
        DataReader command = Emulator.receive(opcode);
        assertEquals(4, command.data.length);
        assertEquals(WorldFixture.PLAYER_ID, command.readInt());
    }

    /** The "oluutru" answer: gold, bag slots (next costs 10), warehouse opened flag and slots (next costs 20). */
    private static String slots(int gold, int bagSlots, int warehouseOpen, int warehouseSlots) {
        return "{\"ok\":1,\"player\":\"Tester\",\"lv\":40,\"nb\":" + gold + ",\"tuiO\":" + bagSlots
                + ",\"tuiMua\":0,\"tuiGia\":10,\"tuiKhoa\":0,\"donGiaTui\":10,\"khoMo\":" + warehouseOpen
                + ",\"khoCap\":20,\"khoO\":" + warehouseSlots + ",\"khoMua\":0,\"khoGia\":20,\"khoKhoa\":0,\"donGiaKho\":20}";
    }
}
