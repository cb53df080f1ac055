package com.ixtefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ixtefen.ui.ScreenProbe.field;
import static com.ixtefen.ui.ScreenProbe.loading;
import static com.ixtefen.ui.ScreenProbe.notice;
import static com.ixtefen.ui.ScreenProbe.shows;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.WorldFixture;

public class FusionCanvasTest {

    /** The device's DOWN key. */
    private static final int DOWN = -2;
    private static final int PID = WorldFixture.PLAYER_ID;

    @Before
    public void enter() throws Exception {
        TestEndpoint.start();
        WorldFixture.enter();
    }

    @After
    public void backToGame() throws InterruptedException {
        // setCurrent only queues the switch; the next test must not find this screen still current.
        GameMain.display.setCurrent(GameMain.instance);
        assertTrue(Emulator.await(() -> GameMain.display.getCurrent() == GameMain.instance));
    }

    @Test
    public void marksKeepAndConsumeFusesAndReloads() throws Exception {
        TestEndpoint.answer("thu", thu(0, 11, 22, 33));
        FusionCanvas screen = open();
        screen.keyPressed(DOWN);
        screen.keyPressed('5');
        screen.keyPressed(DOWN);
        screen.keyPressed('5');

        TestEndpoint.answer("thu", thu(0, 11, 22));
        screen.keyPressed('9');
        DataReader fuse = Emulator.receive(2319);
        assertEquals(12, fuse.data.length);
        assertEquals(PID, fuse.readInt());
        assertEquals(22, fuse.readInt());
        assertEquals(33, fuse.readInt());
        assertTrue(Emulator.await(() -> ((int[]) field(screen, "petIds")).length == 2 && !loading(screen)));
        assertTrue(((String) TestEndpoint.requests.lastElement()).endsWith("action=thu&player=Tester"));

        screen.keyPressed('0');
        assertTrue(Emulator.await(() -> GameMain.display.getCurrent() == GameMain.instance));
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
        assertTrue(Emulator.await(() -> (Integer) field(screen, "confirmPending") == 1 && !loading(screen)));
        assertEquals(22, field(screen, "pendingFusionId"));

        screen.keyPressed('1');
        assertConfirm(1, 22);
        assertTrue(Emulator.await(() -> !loading(screen)));
        TestEndpoint.answer("thu", thu(0, 11));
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
        screen.keyPressed('5');
        assertEquals(-1, field(screen, "keepIndex"));

        screen.keyPressed(DOWN);
        TestEndpoint.answer("thu", thu(0, 11, 33));
        screen.keyPressed('1');
        assertConfirm(1, 22);
        assertTrue(Emulator.await(() -> (Integer) field(screen, "confirmPending") == 0 && !loading(screen)));
    }

    @Test
    public void incompleteMarksRefusedServerNoticeAndErrShown() throws Exception {
        TestEndpoint.answer("thu", thu(0, 11, 22));
        FusionCanvas screen = open();
        screen.keyPressed('5');
        screen.keyPressed('9');
        assertEquals("Chọn thú giữ lại rồi chọn thú nguyên liệu.", field(screen, "statusMessage"));
        assertFalse(loading(screen));

        screen.keyPressed(DOWN);
        screen.keyPressed('5');
        TestEndpoint.answer("thu", "{\"ok\":0,\"err\":\"Bảo trì\"}");
        screen.keyPressed('9');
        Emulator.receive(2319);
        Emulator.send(notice("Không đủ chiến công"));
        assertTrue(Emulator.await(() -> "Bảo trì".equals(field(screen, "errorMessage")) && !loading(screen)));
        // The notice is drawn in red in the two lines above the status line.
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int statusY = screen.getHeight() - (small.getHeight() + 6) - (small.getHeight() * 3 + 4) + 1;
        assertTrue(Emulator.await(() -> shows(0xc8102e, statusY, statusY + small.getHeight() * 2)));
    }

    private static FusionCanvas open() throws InterruptedException {
        Object before = GameMain.display.getCurrent();
        FusionNetwork.openFusionScreen();
        assertTrue(Emulator.await(() -> GameMain.display.getCurrent() instanceof FusionCanvas
                && GameMain.display.getCurrent() != before));
        FusionCanvas screen = (FusionCanvas) GameMain.display.getCurrent();
        assertTrue(Emulator.await(() -> !loading(screen)));
        return screen;
    }

    private static void assertConfirm(int decision, int mountId) throws Exception {
        DataReader confirm = Emulator.receive(2321);
        assertEquals(9, confirm.data.length);
        assertEquals(PID, confirm.readInt());
        assertEquals(decision, confirm.readByte());
        assertEquals(mountId, confirm.readInt());
    }

    /** The "thu" answer with the given pending flag and one mount per id (level 40, fused once). */
    private static String thu(int pending, int... ids) {
        StringBuffer json = new StringBuffer("{\"ok\":1,\"player\":\"Tester\",\"chienCong\":500,\"lvToiThieu\":30,"
                + "\"lanToiDa\":10,\"giaMoiLan\":5,\"giaGiuNB\":12,\"dangCuoi\":0,\"choXacNhan\":" + pending + ",\"ds\":[");
        for (int i = 0; i < ids.length; i++)
            json.append(i > 0 ? "," : "").append("{\"id\":" + ids[i] + ",\"lv\":40,\"sao\":2,\"img\":3,\"lan\":1}");
        return json.append("]}").toString();
    }
}
