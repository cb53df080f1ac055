/*
 * Drives the world's unit packets through the emulator and checks what the client does. A 114
 * entry creates a sprite and makes the client ask for it with 196. 134 updates place it, move it
 * or set its numbers; 115 batches add or drop structures; action packets become GameCommand calls
 * in the game_world script; a map load drops the structures keyed to the map that was left. The
 * helpers at the bottom write each packet field by field, and every check waits with
 * Emulator.await until the world shows the packet's effect.
 */
package com.tordetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.GameSprite;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.sanguo.Npc;
import com.tordetix.sanguo.Structure;
import com.tordetix.sanguo.WorldFixture;
import com.tordetix.vm.Environment;
import com.tordetix.vm.ScriptVm;

public class UnitPacketsTest {

    /**
     * Flag bits of an update's mark byte, above the low bits that carry the unit kind; the fields
     * for each set flag follow the unit id.
     */
    private static final int POS = 0x80, ROUTE = 0x40, NUMBERS = 0x20, POSE4 = 0x10;

    @Test
    public void unitAppearsIsPlacedAndIsRemoved() throws Exception {
        WorldFixture.enter();
        Emulator.send(appear(1, 5001, 5001, -1));
        // assertRequested skips any 196 for other ids until the one for 5001 arrives.
        assertRequested(5001);
        assertTrue(Emulator.await(() -> GameWorld.findSpriteById(5001) instanceof Npc));
        GameSprite npc = GameWorld.findSpriteById(5001);

        DataReader p = update(POS | NUMBERS | 1, 5001);
        pos(p, 100, 120);
        // NUMBERS adds two bytes: the first lands in atk (50) and the second in def (30), so
        // awaiting def also covers atk.
        p.writeByte(50);
        p.writeByte(30);
        Emulator.send(p);
        assertTrue(Emulator.await(() -> npc.body.getPosX() == 100 && npc.body.getPosY() == 120 && npc.def == 30));
        assertEquals(50, npc.atk);
        // the unit has no name yet: the client asks for it
        assertEquals(5001, Emulator.receive(348).readInt());

        // A 136 holding only the id removes the unit from both the id lookup and the sprite list.
        p = new DataReader(136);
        p.writeInt(5001);
        Emulator.send(p);
        assertTrue(Emulator.await(() -> GameWorld.findSpriteById(5001) == null && !GameWorld.sprites.contains(npc)));
    }

    @Test
    public void placedUnitWalksOnlyOnAFullUpdate() throws Exception {
        WorldFixture.enter();
        // an update for an unknown unit of kind 1 creates it and asks for its info
        DataReader p = update(POS | 1, 5002);
        pos(p, 100, 140);
        Emulator.send(p);
        assertRequested(5002);
        // The unit has no name yet, so a 348 with its id follows the 196.
        assertEquals(5002, Emulator.receive(348).readInt());
        assertTrue(Emulator.await(() -> GameWorld.findSpriteById(5002) != null
                && GameWorld.findSpriteById(5002).body.getPosX() == 100));
        GameSprite npc = GameWorld.findSpriteById(5002);

        // a position alone does not move a placed unit (the numbers that follow mark it handled)
        p = update(POS | NUMBERS | 1, 5002);
        pos(p, 140, 140);
        // atk becoming 9 shows the packet was handled, while x stays at 100.
        p.writeByte(9);
        p.writeByte(9);
        Emulator.send(p);
        assertTrue(Emulator.await(() -> npc.atk == 9));
        assertEquals(100, npc.body.getPosX());

        ScriptVm vm = worldVm();
        // The count is taken first so that only the call caused by this update is checked.
        int forth = vm.callCount("UnitMoveForthChanged");
        p = update(POS | ROUTE | POSE4 | 1, 5002);
        pos(p, 140, 140);
        route(p, 40);
        // Pose short 2, which comes back as args[4] of the script call.
        p.writeShort(2);
        Emulator.send(p);
        assertTrue(Emulator.await(() -> npc.body.getPosX() == 140 && npc.body.getPosY() == 140));
        assertEquals(forth + 1, vm.callCount("UnitMoveForthChanged"));
        int[] args = (int[]) vm.lastArgs("UnitMoveForthChanged");
        // args[2] matches the kind 1, args[3] the unit id, and args[4] the pose written above.
        assertEquals(1, args[2]);
        assertEquals(5002, args[3]);
        assertEquals(2, args[4]);
        assertEquals(0, args[5]);

        Emulator.send(removed(1, 5002, 5002));
        assertTrue(Emulator.await(() -> GameWorld.findSpriteById(5002) == null && !GameWorld.sprites.contains(npc)));
        // the name was asked once: no other 348 for it before the 196 of a new unit
        Emulator.send(appear(1, 5003, 5003, -1));
        // Reads frames up to the 196 for 5003; a second 348 for 5002 would make this count
        // nonzero.
        assertEquals(0, nameRequestsUpTo196(5002));
        Emulator.send(removed(1, 5003, 5003));
        assertTrue(Emulator.await(() -> GameWorld.findSpriteById(5003) == null));
    }

    @Test
    public void structuresComeInABatchAndLeaveByTheRemovedMark() throws Exception {
        WorldFixture.enter();
        ScriptVm vm = worldVm();
        int commands = vm.callCount("GameCommand");
        // kind 2 is skipped without a direction; kinds 3 and 6 carry one
        DataReader p = new DataReader(115);
        p.writeByte(3);
        // A kind 2 entry written with no direction short, so the next entry starts straight after
        // its id.
        entry(p, 2, 1, 6000, -1);
        // Key 7 with map 0 in the bits from 12 up; direction 2 is read back below.
        entry(p, 3, 0 << 12 | 7, 6001, 2);
        entry(p, 6, 8, 6002, 1);
        Emulator.send(p);
        assertRequested(6001);
        assertRequested(6002);
        // the attendant alone tells its script it was created
        assertTrue(Emulator.await(() -> vm.callCount("GameCommand") == commands + 1));
        Structure monster = (Structure) GameWorld.findSpriteById(6001);
        Structure attendant = (Structure) GameWorld.findSpriteById(6002);
        assertNull(GameWorld.findSpriteById(6000));
        assertEquals(3, monster.getSpriteType());
        assertEquals(2, monster.body.getDirection());
        assertEquals(6, attendant.getSpriteType());
        assertEquals(1, attendant.body.getDirection());
        int[] args = (int[]) vm.lastArgs("GameCommand");
        // The attendant's creation arrives as command 10010, and args[0] is a handle the VM maps
        // back to that sprite.
        assertEquals(10010, args[1]);
        assertSame(attendant, vm.handleToObject(args[0]));

        // parked at first, then walking to the packed target rather than to the sent position
        p = update(POS | ROUTE | POSE4 | 3, 6001);
        pos(p, 200, 250);
        route(p, 40);
        // Target -1: the unit stays parked at the sent position.
        p.writeInt(-1);
        p.writeShort(0);
        Emulator.send(p);
        p = update(POS | ROUTE | POSE4 | 3, 6001);
        pos(p, 210, 250);
        route(p, 40);
        // Target packed as x << 16 | y, here 230 * 65536 + 250 = 15073530; the unit ends at (230,
        // 250), not at the sent 210.
        p.writeInt(230 << 16 | 250);
        p.writeShort(0);
        Emulator.send(p);
        assertTrue(Emulator.await(() -> monster.body.getPosX() == 230 && monster.body.getPosY() == 250));
        // an update for an unknown structure creates nothing
        p = update(POS | 3, 6003);
        pos(p, 10, 10);
        // Not awaited on its own: the null check for 6003 at the end runs only after the later
        // batch has been handled.
        Emulator.send(p);

        p = new DataReader(115);
        p.writeByte(2);
        // 0x80 on an entry's mark is the removed mark, so this batch drops both structures, and no
        // direction is written.
        entry(p, 0x80 | 3, 7, 6001, -1);
        entry(p, 0x80 | 6, 8, 6002, -1);
        Emulator.send(p);
        assertTrue(Emulator.await(() -> !GameWorld.sprites.contains(monster) && !GameWorld.sprites.contains(attendant)));
        assertNull(GameWorld.findSpriteById(6001));
        assertNull(GameWorld.findSpriteById(6003));
    }

    @Test
    public void actionPacketsReachTheScriptOfTheAddressedUnit() throws Exception {
        WorldFixture.enter();
        Emulator.send(appear(1, 5004, 5004, -1));
        assertRequested(5004);
        assertTrue(Emulator.await(() -> GameWorld.findSpriteById(5004) != null));
        GameSprite npc = GameWorld.findSpriteById(5004);
        ScriptVm vm = worldVm();
        int commands = vm.callCount("GameCommand");

        DataReader p = new DataReader(186);
        // Unit 9999 is not in the world; since this packet goes out first, a command for it would
        // push the count at the next check past one.
        p.writeInt(9999);
        p.writeInt(7);
        p.writeInt(3);
        Emulator.send(p);
        assertCommand(vm, 10060, npc, action(186, 5004));
        assertEquals("the unknown unit 9999 got no command", commands + 1, vm.callCount("GameCommand"));
        // 297 carries the same body as 186 and maps to command 10061.
        assertCommand(vm, 10061, npc, action(297, 5004));

        // 187 extends the action body with two bytes and two ints.
        p = action(187, 5004);
        p.writeByte(1);
        p.writeByte(2);
        p.writeInt(3);
        p.writeInt(4);
        assertCommand(vm, 10070, npc, p);

        // 336 addresses the unit named first
        p = new DataReader(336);
        // The unit id comes first, ahead of the other fields.
        p.writeInt(5004);
        p.writeInt(1001);
        p.writeShort(5);
        p.writeShort(6);
        p.writeByte(7);
        p.writeShort(8);
        assertCommand(vm, 10150, npc, p);

        Emulator.send(removed(1, 5004, 5004));
        assertTrue(Emulator.await(() -> !GameWorld.sprites.contains(npc)));
    }

    @Test
    public void mapLoadDropsOnlyTheStructuresKeyedToTheMapLeft() throws Exception {
        WorldFixture.enter();
        DataReader p = new DataReader(115);
        p.writeByte(2);
        // Both keys hold 0x900 below bit 12 and differ only above it: 6011 is on map 0 and 6012 on
        // map 1.
        entry(p, 3, 0 << 12 | 0x900, 6011, 0);
        entry(p, 3, 1 << 12 | 0x900, 6012, 0);
        Emulator.send(p);
        assertRequested(6011);
        assertRequested(6012);
        assertTrue(Emulator.await(() -> GameWorld.findSpriteById(6012) != null));
        GameSprite other = GameWorld.findSpriteById(6012);

        // the server sends the player to map 0 again; the client answers 133 once it is shown
        WorldFixture.send(WorldFixture.position(0, 80, 80));
        // Takes the 133 the client sends once map 0 is shown; only then is the drop awaited.
        Emulator.receive(133);
        assertTrue(Emulator.await(() -> GameWorld.findSpriteById(6011) == null));
        assertSame(other, GameWorld.findSpriteById(6012));

        // Removal must repeat the entry's key, 1 << 12 | 0x900 = 4096 + 2304 = 6400.
        Emulator.send(removed(3, 1 << 12 | 0x900, 6012));
        assertTrue(Emulator.await(() -> !GameWorld.sprites.contains(other)));
    }

    private static ScriptVm worldVm() {
        return Environment.find("game_world").getVm();
    }

    /** Sends the packet and waits for exactly one more GameCommand, cmd from the sprite. */
    private static void assertCommand(ScriptVm vm, int cmd, GameSprite from, DataReader p) throws Exception {
        int before = vm.callCount("GameCommand");
        Emulator.send(p);
        // Waits for any rise, then requires exactly one, so a packet that caused two commands
        // fails.
        assertTrue(Emulator.await(() -> vm.callCount("GameCommand") > before));
        assertEquals(before + 1, vm.callCount("GameCommand"));
        int[] args = (int[]) vm.lastArgs("GameCommand");
        assertEquals(cmd, args[1]);
        assertSame(from, vm.handleToObject(args[0]));
    }

    /** Reads the client's packets until the 196 asking for this unit. */
    private static void assertRequested(int unitId) throws IOException {
        // Reads 196 packets until one carries this id.
        while (Emulator.receive(196).readInt() != unitId)
            ;
    }

    /** Reads the client's frames up to the next 196, counting the 348s for this unit. */
    private static int nameRequestsUpTo196(int unitId) throws IOException {
        int count = 0;
        while (true) {
            // Each client frame is a short opcode, an int length, then that many payload bytes.
            int op = Emulator.fromClient.readShort();
            byte[] payload = new byte[Emulator.fromClient.readInt()];
            Emulator.fromClient.readFully(payload);
            if (op == 196)
                return count;
            // The first int of a 348 payload is the unit id.
            if (op == 348 && new DataReader(op, payload).readInt() == unitId)
                count++;
        }
    }

    private static DataReader appear(int kind, int key, int id, int dir) throws IOException {
        // A 114 packet holding a single entry.
        DataReader p = new DataReader(114);
        entry(p, kind, key, id, dir);
        return p;
    }

    private static DataReader removed(int kind, int key, int id) throws IOException {
        // Removal is the kind with 0x80 set and no direction.
        return appear(0x80 | kind, key, id, -1);
    }

    private static void entry(DataReader p, int mark, int key, int id, int dir) throws IOException {
        p.writeByte(mark);
        p.writeInt(key);
        p.writeInt(id);
        // dir -1 leaves the direction out, as kind 2 entries and removals need.
        if (dir >= 0)
            p.writeShort(dir);
    }

    private static DataReader update(int mark, int unitId) throws IOException {
        // The 134 header: mark byte, then unit id.
        DataReader p = new DataReader(134);
        p.writeByte(mark);
        p.writeInt(unitId);
        return p;
    }

    /** Map 0, no zone. */
    private static void pos(DataReader p, int x, int y) throws IOException {
        // Then x and y as shorts.
        p.writeShort(0);
        p.writeShort(x);
        p.writeShort(y);
    }

    /** Angle 0, sent now, at this speed in px/s. */
    private static void route(DataReader p, int speed) throws IOException {
        p.writeByte(0);
        // The send time is the client clock from Fonts.getTime, so the route starts now.
        p.writeInt(Fonts.getTime());
        p.writeByte(speed);
    }

    private static DataReader action(int opcode, int unitId) throws IOException {
        // The body is the unit id followed by 7 and 3, the same ints the 9999 packet carries.
        DataReader p = new DataReader(opcode);
        p.writeInt(unitId);
        p.writeInt(7);
        p.writeInt(3);
        return p;
    }
}
