package com.ixtefen.ui;

import static org.junit.Assert.assertEquals;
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

public class WarehouseCanvasTest {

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
    public void buysBagSlotThenWarehouseSlotAfterConfirming() throws Exception {
        TestEndpoint.answer("oluutru", slots(100, 20, 1, 30));
        WarehouseCanvas screen = open();
        screen.keyPressed('2');
        assertEquals(1, field(screen, "pendingAction"));
        TestEndpoint.answer("oluutru", slots(90, 21, 1, 30));
        screen.keyPressed('5');
        assertSlotCommand(2012);
        assertTrue(Emulator.await(() -> (Integer) field(screen, "bagSlots") == 21 && !loading(screen)));

        screen.keyPressed('3');
        screen.keyPressed('8');
        assertEquals(0, field(screen, "pendingAction"));
        screen.keyPressed('3');
        assertEquals(2, field(screen, "pendingAction"));
        TestEndpoint.answer("oluutru", slots(70, 21, 1, 31));
        screen.keyPressed('5');
        assertSlotCommand(2016);
        assertTrue(Emulator.await(() -> (Integer) field(screen, "warehouseSlots") == 31 && !loading(screen)));
        assertTrue(((String) TestEndpoint.requests.lastElement()).endsWith("action=oluutru&player=Tester"));

        screen.keyPressed('0');
        assertTrue(Emulator.await(() -> GameMain.display.getCurrent() == GameMain.instance));
    }

    @Test
    public void closedWarehouseAndShortGoldRefuseBeforeConfirming() throws Exception {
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
        TestEndpoint.answer("oluutru", "{\"ok\":0,\"err\":\"Bảo trì\"}");
        screen.keyPressed('5');
        assertSlotCommand(2012);
        Emulator.send(notice("Túi đang khoá"));
        assertTrue(Emulator.await(() -> "Bảo trì".equals(field(screen, "errorMessage")) && !loading(screen)));
        // The notice is drawn in red in the two lines above the status line.
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int infoTop = screen.getHeight() - (small.getHeight() + 6) - small.getHeight() * 3 - 2;
        assertTrue(Emulator.await(() -> shows(0xc8102e, infoTop, infoTop + small.getHeight() * 2)));
    }

    private static WarehouseCanvas open() throws InterruptedException {
        Object before = GameMain.display.getCurrent();
        WarehouseLauncher.launchWarehouse();
        assertTrue(Emulator.await(() -> GameMain.display.getCurrent() instanceof WarehouseCanvas
                && GameMain.display.getCurrent() != before));
        WarehouseCanvas screen = (WarehouseCanvas) GameMain.display.getCurrent();
        assertTrue(Emulator.await(() -> !loading(screen)));
        return screen;
    }

    private static void assertSlotCommand(int opcode) throws Exception {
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
