package com.tordetix.sanguo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class GameWorldSlipTest {

    /** S5: a sprite removed by the death handler stays in the world until its animations end. */
    @Test
    public void deathRemovalKeepsSpriteUntilItsAnimationsEnd() throws Exception {
        WorldFixture.enter();
        Dying dying = new Dying();

        GameWorld.removeSprite(dying, true, false);

        try {
            assertTrue(GameWorld.deadSprites.contains(dying));
        } finally {
            dying.animating = false;
        }
        assertTrue(Emulator.await(() -> !GameWorld.deadSprites.contains(dying)));
    }

    /** Flushed sprites leave the key index: a shared key passes to the sprite that stays. */
    @Test
    public void flushedSpritesLeaveTheKeyIndex() throws Exception {
        WorldFixture.enter();
        GameSprite older = new Still(900041, 900041);
        GameSprite newer = new Still(900041, 900042);
        GameSprite single = new Still(900043, 900043);
        GameWorld.addSprite(older);
        GameWorld.addSprite(newer);
        GameWorld.addSprite(single);

        GameWorld.queuePending(newer);
        GameWorld.queuePending(single);

        try {
            assertTrue(Emulator.await(() -> !GameWorld.sprites.contains(newer) && !GameWorld.sprites.contains(single)));
            assertSame(older, GameWorld.findSprite(9, 900041));
            assertNull(GameWorld.findSprite(9, 900043));
        } finally {
            GameWorld.queuePending(older);
        }
    }

    /** A sprite of a type the map view leaves alone. */
    static class Still extends GameSprite {
        Still(int key, int id) {
            super(9, key, id);
        }

        public void paint(Graphics g, int x, int y) {
        }

        public boolean isAlive() {
            return true;
        }
    }

    /** A sprite whose death animation runs until the test ends it. */
    static class Dying extends GameSprite {
        volatile boolean animating = true;

        Dying() {
            super(1, 900030, 900030);
            commandHandler = GameWorld.instance.vm;
        }

        public boolean allAnimationsDone() {
            return !animating;
        }

        public void paint(Graphics g, int x, int y) {
        }

        public boolean isAlive() {
            return false;
        }
    }
}
