package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.tordetix.graphics.Sprite;
import com.tordetix.vm.ScriptVm;

public class BattleSceneSlipTest {

    /** S1: a countdown that reaches 0 removes itself while the items are drawn. */
    @Test
    public void expiredCountdownsAllDrawAndRemoveInOnePass() throws Exception {
        Emulator.start();
        BattleScene scene = new BattleScene();
        ScriptVm vm = new ScriptVm();
        Field messenger = BattleScene.class.getDeclaredField("messenger");
        messenger.setAccessible(true);
        messenger.set(scene, vm);
        int digits = scene.addSprite(new Sprite(WorldFixture.png(8, 8, Color.WHITE)));
        // timer key -1 is not registered, so both countdowns show 0 at once
        scene.addNumberItem(0, digits, 0, 10, 10, 0, -1, 0);
        scene.addNumberItem(0, digits, 0, 10, 30, 0, -1, 0);

        scene.drawItems(Image.createImage(GameMain.viewWidth, GameMain.viewHeight).getGraphics(), 0, 0, 0);

        assertEquals(2, vm.callCount("GameCommand"));
    }

    /** S2: a line for the enemy row leaves the player row where it is. */
    @Test
    public void enemyRowTextKeepsPlayerRow() throws Exception {
        WorldFixture.enter();
        BattleScene scene = new BattleScene();
        scene.addPlayerRowText(0, 100, 80, 10, 0, 0, 0);
        int enemyRow = scene.addEnemyRow(0, 150, 80, 20, 0, 0, 0);
        BattleScene live = GameWorld.sceneManager;
        // addRowText checks its max against the world's scene; this one stands in for it briefly
        synchronized (Painting.lock()) {
            GameWorld.sceneManager = scene;
            try {
                scene.addRowText(enemyRow, "Charge", 0xFFFFFF, 10);
            } finally {
                GameWorld.sceneManager = live;
            }
        }

        assertEquals(150, scene.enemyLabel.y);
        assertEquals(140, scene.playerLabel.y);
    }

    /** S3: among sprites equally near the point, an opponent is picked before the nearest. */
    @Test
    public void pickPrefersOpponentAmongEquallyNearSprites() throws Exception {
        WorldFixture.enter();
        Npc mate = Npc.create(900001, 900001);
        Npc opponent = Npc.create(900002, 900002);
        mate.direction = GameWorld.player.direction;
        opponent.direction = (byte) (GameWorld.player.direction + 1);
        mate.body.setPosition(150, 150);
        opponent.body.setPosition(150, 150);
        GameWorld.addSprite(mate);
        GameWorld.addSprite(opponent);
        try {
            int[] hit = BattleScene.pickSprite(150 - GameWorld.viewX, 150 - GameWorld.viewY);
            assertEquals(900002, hit[0]);
        } finally {
            GameWorld.queuePending(mate);
            GameWorld.queuePending(opponent);
        }
    }
}
