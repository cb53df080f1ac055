/*
 * Tests automatic attacking against units that the emulated server announces with packets 114 and
 * 134. Each test adds units through appear(), which records kind and id so that tearDown can
 * announce their removal and wait until they are gone. tearDown also stops auto attack if it is
 * still on, reading the 314 packet that stop sends. It then restores the saved hp and attack and
 * puts the player back at (80, 80). The tests check which target is picked, walking into range
 * before packet 185 goes out, and what turns auto attack off.
 */
package com.ixtefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.tordetix.engine.ObjectMarker;
import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.GameSprite;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.sanguo.SanguoMIDlet;
import com.tordetix.sanguo.WorldFixture;

public class AutoAttackTest {

    /**
     * Each entry is {kind, id} of a unit appear() announced, for tearDown to remove.
     */
    private final Vector units = new Vector();
    private int hp;
    private int atk;

    @Before
    public void setUp() throws Exception {
        WorldFixture.enter();
        // Saved because the low-hp test overwrites curHp and atk.
        hp = GameWorld.player.curHp;
        atk = GameWorld.player.atk;
    }

    @After
    public void tearDown() throws Exception {
        // A test can end with auto attack still on; stopping it sends 314, which is read here
        // rather than left for the next test.
        if (AutoAttack.isEnabled()) {
            AutoAttack.stop(null);
            Emulator.receive(314);
        }
        for (int i = 0; i < units.size(); i++) {
            int[] u = (int[]) units.elementAt(i);
            DataReader p = new DataReader(114);
            // The kind with its top bit set, under the same ids appear() used, removes the unit,
            // as the wait below confirms.
            p.writeByte(0x80 | u[0]);
            p.writeInt(u[1] & 0xFFF);
            p.writeInt(u[1]);
            Emulator.send(p);
            assertTrue(Emulator.await(() -> GameWorld.findSpriteById(u[1]) == null));
        }
        GameWorld.player.curHp = hp;
        GameWorld.player.atk = atk;
        // Every test measures its distances from (80, 80).
        GameWorld.player.body.setPosition(80, 80);
    }

    @Test
    public void menuRowAttacksTheNearestLiveMonsterInRange() throws Exception {
        // nearer than the target: a locked item and a dead monster; farther: another monster
        appear(5, 7101, 80, 90).setLocked(true);
        appear(3, 7102, 80, 110).setIdle(true);
        // From (80, 80) the units lie 10, 30, 60 and 90 below; 7103 is the nearest that is neither
        // locked nor idle, so it is the one attacked.
        GameSprite near = appear(3, 7103, 80, 140);
        appear(3, 7104, 80, 170);
        // Key 8 on the menu starts auto attack; 7103 is already in range, so packet 185 follows
        // without the player walking.
        new MenuCanvas().keyPressed('8');

        DataReader p = Emulator.receive(185);
        assertEquals(WorldFixture.PLAYER_ID, p.readInt());
        assertEquals(GameWorld.player.body.getPosX(), p.readShort());
        assertEquals(GameWorld.player.body.getPosY(), p.readShort());
        assertEquals(GameWorld.player.body.getDirection(), p.readByte());
        assertEquals(7103, p.readInt());
        assertEquals(1, p.readInt());
        assertSame(near, GameWorld.player.target);
        ScreenProbe.awaitGame();
    }

    @Test
    public void walksToATargetOutOfRangeBeforeAttacking() throws Exception {
        // 160 below the player, out of range, so the player must walk first.
        appear(3, 7201, 80, 240);
        AutoAttack.start();
        assertTrue(Emulator.await(() -> GameWorld.player.body.getPosY() > 90));
        DataReader p = Emulator.receive(185);
        p.readInt();
        assertEquals(80, p.readShort());
        int y = p.readShort();
        // The attack leaves from at most 104 short of the target and before reaching it, so
        // walking stops once within that distance.
        assertTrue("sent from y " + y, y >= 240 - 104 && y < 240);
        p.readByte();
        assertEquals(7201, p.readInt());
    }

    @Test
    public void inputStopsItOnlyAfterTheFirstSecondAndLowHpStopsIt() throws Exception {
        ScreenProbe.awaitGame();
        AutoAttack.start();
        // Timed from start(): a key within the first second leaves auto attack on, and one after
        // it turns it off.
        long started = System.currentTimeMillis();
        pressOnGame(Canvas.KEY_NUM1);
        Thread.sleep(300);
        assertTrue(AutoAttack.isEnabled());
        // Sleeps the rest of 1100 ms counted from start(), so the second press falls after the
        // first second however long the earlier steps took.
        Thread.sleep(Math.max(0, 1100 - (System.currentTimeMillis() - started)));
        pressOnGame(Canvas.KEY_NUM1);
        assertTrue(Emulator.await(() -> !AutoAttack.isEnabled()));
        Emulator.receive(314);
        assertTrue(tips().contains("Đã tắt auto đánh"));

        AutoAttack.start();
        // With these values auto attack turns itself off and shows the low-hp tip checked below.
        GameWorld.player.curHp = 200;
        GameWorld.player.atk = 40;
        assertTrue(Emulator.await(() -> !AutoAttack.isEnabled()));
        Emulator.receive(314);
        assertTrue(tips().contains("Máu còn dưới 25%, tắt auto đánh cho an toàn"));
    }

    /** A unit of this kind appears at (x, y) on map 0, as the server announces it. */
    private GameSprite appear(int kind, int id, int x, int y) throws Exception {
        DataReader p = new DataReader(114);
        // Packet 114 with the plain kind announces the unit; the client answers with 196 carrying
        // its id.
        p.writeByte(kind);
        p.writeInt(id & 0xFFF);
        p.writeInt(id);
        p.writeShort(0);
        Emulator.send(p);
        assertEquals(id, Emulator.receive(196).readInt());
        units.addElement(new int[] { kind, id });
        // Packet 134 with the kind's top bit set places the unit; the wait ends once its y has
        // been applied.
        DataReader info = new DataReader(134);
        info.writeByte(0x80 | kind);
        info.writeInt(id);
        info.writeShort(0);
        info.writeShort(x);
        info.writeShort(y);
        Emulator.send(info);
        assertTrue(Emulator.await(() -> GameWorld.findSpriteById(id) != null
                && GameWorld.findSpriteById(id).body.getPosY() == y));
        return GameWorld.findSpriteById(id);
    }

    /** A key pressed on the device while the game canvas is shown. */
    private static void pressOnGame(int key) {
        // Goes through the device display, not a canvas object, so the key reaches whatever is
        // shown, as a real press would.
        MIDletBridge.getMIDletAccess(SanguoMIDlet.instance).getDisplayAccess().keyPressed(key);
    }

    /** The texts flying or waiting to fly over the player. */
    private static String tips() throws Exception {
        StringBuffer s = new StringBuffer();
        for (String name : new String[] { "pendingStrings", "flyingStrings" }) {
            // toArray takes a snapshot of the private lists the game keeps changing; an entry is a
            // marker or an Object[] holding one first.
            Object[] items = ((Vector) ScreenProbe.field(GameWorld.player.body, name)).toArray();
            for (Object o : items)
                s.append(((ObjectMarker) (o instanceof Object[] ? ((Object[]) o)[0] : o)).text).append('|');
        }
        return s.toString();
    }
}
