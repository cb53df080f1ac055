/*
 * Checks the state the fixture's entry sequence leaves and then plays the server's side. A 114
 * packet is answered with 196 packets, and a 134 packet places a Structure with id 6001. A
 * position packet for a map whose file has not arrived is held until that file is sent. Each move
 * is answered with a 133 packet, and moving back to map 0 leaves the world where the fixture put
 * it.
 */
package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.tordetix.net.DataReader;
import com.tordetix.util.Fonts;

public class WorldEntryTest {

    @Test
    public void entrySequenceEndsWithMapPlayerAndUnitsAsSent() throws Exception {
        WorldFixture.enter();
        assertEquals(0, GameWorld.currentMap.mapId);
        assertEquals("Field", GameWorld.instance.getMapName());
        assertEquals(WorldFixture.PLAYER_NAME, GameWorld.player.getName());
        assertEquals(WorldFixture.PLAYER_ID, Fonts.getPlayerId());
        assertEquals(80, GameWorld.player.body.getPosX());

        DataReader appear = new DataReader(114);
        appear.writeByte(3);
        appear.writeInt(5);
        appear.writeInt(6001);
        appear.writeShort(1);
        Emulator.send(appear);
        // Packets with opcode 196 are read until one's first int is 6001; any with other ids are
        // skipped.
        while (Emulator.receive(196).readInt() != 6001)
            ;
        DataReader info = new DataReader(134);
        // The packet carries id 6001 and the shorts 0, 200 and 150, which give the position (200,
        // 150) checked below.
        info.writeByte(0x80 | 3);
        info.writeInt(6001);
        info.writeShort(0);
        info.writeShort(200);
        info.writeShort(150);
        Emulator.send(info);
        // The packet is handled asynchronously, so the test polls until the sprite exists and has
        // its x.
        assertTrue(Emulator.await(() -> GameWorld.findSpriteById(6001) != null
                && GameWorld.findSpriteById(6001).body.getPosX() == 200));
        assertTrue(GameWorld.findSpriteById(6001) instanceof Structure);
        assertEquals(150, GameWorld.findSpriteById(6001).body.getPosY());
    }

    @Test
    public void positionWaitsForItsMapFileAndASecondOneReloadsTheView() throws Exception {
        WorldFixture.enter();
        SceneMap first = GameWorld.gameView;
        // Map id 1 << 4 = 16 is the map inside file 1, which mapFile writes as fileId << 4. That
        // file has not been sent yet, so 300 ms later the map is still 0.
        WorldFixture.send(WorldFixture.position(1 << 4, 64, 64));
        Thread.sleep(300);
        assertEquals(0, GameWorld.currentMap.mapId);

        // Sending file 1 lets the held position proceed; the game then answers with a 133 packet.
        WorldFixture.sendFile("map1", WorldFixture.mapFile(1));
        Emulator.receive(133);
        assertTrue(Emulator.await(() -> GameWorld.currentMap.mapId == 1 << 4));
        assertEquals(64, GameWorld.player.body.getPosX());
        // Loading the new map built a new SceneMap.
        assertTrue(GameWorld.gameView != first);

        WorldFixture.send(WorldFixture.position(0, 80, 80));
        Emulator.receive(133);
        assertTrue(Emulator.await(() -> GameWorld.currentMap.mapId == 0));
    }
}
