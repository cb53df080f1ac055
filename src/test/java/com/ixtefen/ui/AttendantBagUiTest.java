/*
 * Drives the attendant bag flow end to end through the emulated server. Key 4 on a pouch row sends
 * request 2052. The 2053 reply is parsed into a bag cache kept as a game world attribute, with
 * names, level texts and equipment put into ScriptVm's shared handle table from H up. The first
 * test checks the parsed arrays field by field and the Structure handed to the equip screen's
 * environment. The second checks that a cut-off reply changes nothing. bagReply builds the reply
 * in wire order, and attendant() places those values where the bag's int[34] keeps them.
 */
package com.ixtefen.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tordetix.cache2.IndexedCache;
import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.sanguo.Structure;
import com.tordetix.sanguo.WorldFixture;
import com.tordetix.vm.Environment;
import com.tordetix.vm.ScriptVm;

public class AttendantBagUiTest {

    private static final String BAG = "vmDataAttendantBag";
    private static final String UI = "ui_attendant_equip";
    /**
     * Equals ScriptVm's HANDLE_LIMIT, which registerObject and cloneHandle never reach, so the
     * bag's handles sit above every VM-issued one.
     */
    private static final int H = 0x00F00000;

    @Before
    public void setUp() throws Exception {
        ScreenProbe.enter();
    }

    @After
    public void tearDown() {
        // dispose() takes the environment out of Environment's registry, so the next test's
        // find(UI) starts out null; both tests assert on that.
        Environment ui = Environment.find(UI);
        if (ui != null)
            ui.dispose();
    }

    @Test
    public void key4OnAnAttendantRequestsItsBagAndTheReplyOpensItsEquipScreen() throws Exception {
        TestEndpoint.answer("tuytung", "{\"ok\":1,\"player\":\"Tester\",\"o\":5,\"theo\":-1,"
                + "\"ds\":[{\"loai\":1,\"ten\":\"Linh\",\"cap\":3},{\"loai\":2,\"ten\":\"Tuong\",\"cap\":5}],\"kho\":[]}");
        PouchLauncher.openPouchScreen();
        // The pouch fills its rows from the "tuytung" answer, so keys are pressed only once the
        // second name, Tuong, is among the canvas's texts.
        assertTrue(Emulator.await(() -> GameMain.display.getCurrent() instanceof PouchCanvas
                && ScreenProbe.texts((Canvas) GameMain.display.getCurrent()).contains("Tuong")));
        PouchCanvas pouch = (PouchCanvas) GameMain.display.getCurrent();
        // DOWN selects the second row, Tuong; key 4 then requests that attendant's bag as packet
        // 2052, carrying the player id and then 1.
        pouch.keyPressed(pouch.getKeyCode(Canvas.DOWN));
        pouch.keyPressed(Canvas.KEY_NUM4);
        DataReader request = Emulator.receive(2052);
        assertEquals(WorldFixture.PLAYER_ID, request.readInt());
        assertEquals(1, request.readInt());
        ScreenProbe.awaitGame();

        Emulator.send(bagReply());
        // The equip environment appears only after the reply has been handled, so once it exists
        // the bag attribute is filled.
        assertTrue(Emulator.await(() -> Environment.find(UI) != null));
        IndexedCache bag = (IndexedCache) GameWorld.instance.getAttribute(BAG);
        assertEquals(2, bag.size());
        // handles count from H per reply: Linh, "Cấp 3", its empty equipment, Tuong, "Cấp 5", "Giap", "Mu", equipment
        assertArrayEquals(attendant(502, H + 3, 21, H + 4, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, H + 7),
                (int[]) bag.get(new Integer(502)));
        // Name and level are separate handles: H + 3 holds Tuong's name and H + 4 the level text
        // "Cấp 5", not the wire value 5.
        assertEquals("Tuong", object(H + 3));
        assertEquals("Cấp 5", object(H + 4));
        // Only the full slots 0 and 2 become keys; the eight empty slots leave no entry.
        IndexedCache equipment = (IndexedCache) object(H + 7);
        assertEquals(Arrays.asList(new Integer(0), new Integer(2)), Arrays.asList(equipment.keys()));
        // A piece is an int[77]: wire values 41 to 45 go to fixed indices (45 twice, at 58 and
        // 59), constant 1 to indices 0, 5 and 27, and the piece name's handle to index 4.
        int[] piece = new int[77];
        piece[0] = piece[5] = piece[27] = 1;
        piece[1] = 41;
        piece[2] = 42;
        piece[6] = 43;
        piece[9] = 44;
        piece[58] = piece[59] = 45;
        piece[4] = H + 5;
        assertArrayEquals(piece, (int[]) equipment.get(new Integer(0)));
        assertEquals("Giap", object(H + 5));
        // H + 2 is Linh's equipment: all ten of Linh's slots are empty on the wire, yet Linh still
        // gets an empty cache with its own handle.
        assertEquals(0, ((IndexedCache) object(H + 2)).size());

        // The equip environment is opened with an Object[] whose first element is a Structure for
        // the chosen attendant, carrying its wire name.
        Object[] params = (Object[]) ScreenProbe.params(Environment.find(UI));
        Structure proc = (Structure) params[0];
        assertEquals(6, proc.getSpriteType());
        assertEquals(0x40000001, proc.getBaseGroup());
        assertEquals("Tuong", proc.getName());
    }

    @Test
    public void aTruncatedReplyLeavesThePreviousBagAndOpensNothing() throws Exception {
        // No key 4 request comes first here, so the whole reply only fills the bag and no equip
        // screen opens.
        DataReader whole = bagReply();
        Emulator.send(whole);
        assertTrue(Emulator.await(() -> GameWorld.instance.getAttribute(BAG) != null
                && ((IndexedCache) GameWorld.instance.getAttribute(BAG)).get(new Integer(502)) != null));
        Object previous = GameWorld.instance.getAttribute(BAG);
        assertNull(Environment.find(UI));

        // Dropping the last 20 bytes cuts into the slot data of the last attendant, so the reply
        // ends before the bag is complete.
        Emulator.send(new DataReader(2053, Arrays.copyOf(whole.data, whole.data.length - 20)));
        // a text packet after it: once shown, the loop has been through the truncated reply
        int notices = VipUtil.noticeVersion;
        Emulator.send(ScreenProbe.notice("bag"));
        assertTrue(Emulator.await(() -> VipUtil.noticeVersion > notices));
        // assertSame rather than equals: the attribute must still be the very cache built from the
        // whole reply, so the failed parse did not replace it.
        assertSame(previous, GameWorld.instance.getAttribute(BAG));
        assertNull(Environment.find(UI));
    }

    /**
     * 2053 with attendant 501 "Linh" (level 3, no equipment) and 502 "Tuong" (level 5, pieces
     * "Giap" in slot 0 and "Mu" in slot 2).
     */
    private static DataReader bagReply() throws Exception {
        DataReader p = new DataReader(2053);
        // The reply opens with an int 0 and then the attendant count as one byte.
        p.writeInt(0);
        p.writeByte(2);
        for (int a = 0; a < 2; a++) {
            p.writeInt(501 + a);
            p.writeString(a == 0 ? "Linh" : "Tuong");
            // This int goes to index 6; the level after it becomes a level text handle in index 7.
            p.writeInt(a == 0 ? 11 : 21);
            p.writeInt(a == 0 ? 3 : 5);
            // Thirteen more ints, 12 to 24 for Linh and 22 to 34 for Tuong; attendant() takes them
            // in this order.
            for (int v = 0; v < 13; v++)
                p.writeInt((a == 0 ? 12 : 22) + v);
            // Ten slots, each led by a flag byte; only Tuong's slots 0 and 2 are full, each with
            // ints 41 to 45 and a piece name.
            for (int slot = 0; slot < 10; slot++) {
                boolean full = a == 1 && (slot == 0 || slot == 2);
                p.writeByte(full ? 1 : 0);
                if (full) {
                    for (int v = 41; v <= 45; v++)
                        p.writeInt(v);
                    p.writeString(slot == 0 ? "Giap" : "Mu");
                }
            }
        }
        return p;
    }

    /** The int[34] of an attendant, its values given in wire order. */
    private static int[] attendant(int id, int name, int i6, int level, int i4, int i5, int i8and9, int i10and11,
            int i15, int i16, int i17, int i18, int i19, int i20, int i26, int i21, int i22, int equipment) {
        // Wire order differs from array order: 6 comes before 7 and 4, 26 sits between 20 and 21,
        // and the values for 8 and 10 are copied into 9 and 11 too; every other index stays 0.
        int[] e = new int[34];
        e[0] = id;
        e[2] = name;
        e[6] = i6;
        e[7] = level;
        e[4] = i4;
        e[5] = i5;
        e[8] = e[9] = i8and9;
        e[10] = e[11] = i10and11;
        e[15] = i15;
        e[16] = i16;
        e[17] = i17;
        e[18] = i18;
        e[19] = i19;
        e[20] = i20;
        e[26] = i26;
        e[21] = i21;
        e[22] = i22;
        e[33] = equipment;
        return e;
    }

    private static Object object(int handle) {
        // Reads ScriptVm's shared handle table directly, with no VM instance.
        return ScriptVm.objectTable.get(new Integer(handle));
    }
}
