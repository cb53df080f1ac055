package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldEntryTest {

    @Test
    public void entrySequenceBuildsMapAndPlayerAsSent() throws Exception {
        WorldFixture.enter();
        assertEquals(0, GameWorld.currentMap.mapId);
        assertEquals("Field", GameWorld.instance.getMapName());
        assertEquals(20 * WorldFixture.TILE, GameWorld.currentMap.pixelWidth);
        assertNotNull(GameWorld.player);
        assertEquals(WorldFixture.PLAYER_NAME, GameWorld.player.getName());
        assertEquals(WorldFixture.PLAYER_ID, com.tordetix.util.Fonts.getPlayerId());
        assertEquals(80, GameWorld.player.body.getPosX());
        assertTrue(GameWorld.resourceCache != null);
    }
}
