/*
 * Tests the mount fusion screen against the emulated server and the "thu" answer that TestEndpoint
 * serves. On the screen, '5' marks first the mount to keep and then the material, '9' sends fusion
 * packet 2319 and reloads the list, '1' and '2' answer a pending result with packet 2321, and '0'
 * returns to the game. Each test sets the next "thu" answer before any key that triggers a reload.
 * It reads the screen's private state through ScreenProbe.field to check marks, the pending flag
 * and messages.
 */
package com.ixtefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

public class FusionCanvasTest extends ScreenTestBase {

    /** The device's DOWN key. */
    private static final int DOWN = -2;
    private static final int PID = WorldFixture.PLAYER_ID;

    @Test
    public void marksKeepAndConsumeFusesAndReloads() throws Exception {
        TestEndpoint.answer("thu", thu(0, 11, 22, 33));
        FusionCanvas screen = open();
        // Row 0 stays unmarked; the first '5', on row 1, keeps 22, and the second, on row 2, makes
        // 33 the material.
        screen.keyPressed(DOWN);
        screen.keyPressed('5');
        screen.keyPressed(DOWN);
        screen.keyPressed('5');

        // Set before '9' so the reload after fusing lists the two mounts left; the request count
        // taken first proves a reload happened.
        TestEndpoint.answer("thu", thu(0, 11, 22));
        int reloads = TestEndpoint.count("action=thu&player=Tester");
        screen.keyPressed('9');
        DataReader fuse = Emulator.receive(2319);
        // Three ints: the player id, the kept id and the material id.
        assertEquals(12, fuse.data.length);
        assertEquals(PID, fuse.readInt());
        assertEquals(22, fuse.readInt());
        assertEquals(33, fuse.readInt());
        assertTrue(Emulator.await(() -> ((int[]) field(screen, "petIds")).length == 2 && !loading(screen)));
        assertTrue(TestEndpoint.count("action=thu&player=Tester") > reloads);

        screen.keyPressed('0');
        awaitGame();
    }

    @Test
    public void failedFusionKeepsThenDropsThePendingMount() throws Exception {
        TestEndpoint.answer("thu", thu(0, 11, 22, 33));
        FusionCanvas screen = open();
        screen.keyPressed('5');
        screen.keyPressed(DOWN);
        screen.keyPressed('5');
        TestEndpoint.answer("thu", thu(1, 11, 22, 33));
        screen.keyPressed('9');
        Emulator.receive(2319);
        // choXacNhan 1 in the reload leaves the screen waiting for a decision on the material, 22.
        assertTrue(Emulator.await(() -> (Integer) field(screen, "confirmPending") == 1 && !loading(screen)));
        assertEquals(22, field(screen, "pendingFusionId"));

        // '1' sends decision 1 for 22; the answer still has choXacNhan 1, so the screen stays
        // pending.
        screen.keyPressed('1');
        assertConfirm(1, 22);
        assertTrue(Emulator.await(() -> !loading(screen)));
        TestEndpoint.answer("thu", thu(0, 11));
        // '2' sends decision 0, and the reload with choXacNhan 0 clears the pending id back to -1.
        screen.keyPressed('2');
        assertConfirm(0, 22);
        assertTrue(Emulator.await(() -> (Integer) field(screen, "confirmPending") == 0 && !loading(screen)));
        assertEquals(-1, field(screen, "pendingFusionId"));
    }

    @Test
    public void lockedScreenIgnoresMarksAndDecidesForTheSelectedRow() throws Exception {
        // Pending failure from an earlier session: the screen does not know which mount it is.
        TestEndpoint.answer("thu", thu(1, 11, 22, 33));
        FusionCanvas screen = open();
        // While a decision is pending, '5' marks nothing, so keepIndex stays -1.
        screen.keyPressed('5');
        assertEquals(-1, field(screen, "keepIndex"));

        screen.keyPressed(DOWN);
        TestEndpoint.answer("thu", thu(0, 11, 33));
        // With no pending id known, '1' decides for the selected row, row 1, whose id is 22.
        screen.keyPressed('1');
        assertConfirm(1, 22);
        assertTrue(Emulator.await(() -> (Integer) field(screen, "confirmPending") == 0 && !loading(screen)));
    }

    @Test
    public void incompleteMarksRefusedServerNoticeAndErrShown() throws Exception {
        TestEndpoint.answer("thu", thu(0, 11, 22));
        FusionCanvas screen = open();
        screen.keyPressed('5');
        // Only the kept mount is marked, so '9' sets the hint, sends nothing and starts no reload.
        screen.keyPressed('9');
        assertEquals("Chọn thú giữ lại rồi chọn thú nguyên liệu.", field(screen, "statusMessage"));
        assertFalse(loading(screen));

        screen.keyPressed(DOWN);
        screen.keyPressed('5');
        TestEndpoint.answer("thu", "{\"ok\":0,\"err\":\"Bảo trì\"}");
        // The answer now fails, so the reload after the fusion packet shows its err, while the
        // server sends a notice.
        screen.keyPressed('9');
        Emulator.receive(2319);
        Emulator.send(notice("Không đủ chiến công"));
        // The reload shows the err; the notice is drawn in red in the two lines above the status line.
        awaitErrAndNotice(screen, "Bảo trì", 3);
    }

    private static FusionCanvas open() throws InterruptedException {
        return opened(FusionCanvas.class, FusionNetwork::openFusionScreen);
    }

    private static void assertConfirm(int decision, int mountId) throws Exception {
        // Nine bytes: the player id as an int, the decision as one byte and the mount id as an
        // int.
        DataReader confirm = Emulator.receive(2321);
        assertEquals(9, confirm.data.length);
        assertEquals(PID, confirm.readInt());
        assertEquals(decision, confirm.readByte());
        assertEquals(mountId, confirm.readInt());
    }

    /** The "thu" answer with the given pending flag and one mount per id (level 40, fused once). */
    private static String thu(int pending, int... ids) {
        // Only the pending flag and the ids vary; every mount gets the same lv, sao, img and lan.
        StringBuffer json = new StringBuffer("{\"ok\":1,\"player\":\"Tester\",\"chienCong\":500,\"lvToiThieu\":30,"
                + "\"lanToiDa\":10,\"giaMoiLan\":5,\"giaGiuNB\":12,\"dangCuoi\":0,\"choXacNhan\":" + pending + ",\"ds\":[");
        for (int i = 0; i < ids.length; i++)
            json.append(i > 0 ? "," : "").append("{\"id\":" + ids[i] + ",\"lv\":40,\"sao\":2,\"img\":3,\"lan\":1}");
        return json.append("]}").toString();
    }
}
