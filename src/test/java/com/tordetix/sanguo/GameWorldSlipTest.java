package com.tordetix.sanguo;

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

    /** A sprite whose death animation runs until the test ends it. */
    static class Dying extends GameSprite {
        volatile boolean animating = true;

        Dying() {
            super(1, 900030, 900030);
            commandHandler = GameWorld.instance.netChannel;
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
