package com.tordetix.sanguo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.tordetix.sanguo.Emulator.count;
import static com.tordetix.sanguo.Emulator.rgb;
import static com.tordetix.sanguo.Emulator.screen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.InputMethodImpl;

import com.tordetix.net.DataReader;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.Environment;

/**
 * The battle HUD. The world's running scene is used for what the test can touch beside the loop:
 * its state and status line, its text rows (drawn from the scene's row fields) and its hot areas.
 * Item drawing rules use a scene of their own, drawn here into an Image: the loop re-sorts the
 * world scene's item list, and an item added from another thread at that moment would be lost.
 */
public class BattleSceneTest {

    private static final int WHITE = 0xFFFFFF;
    private static final int BLUE = 0x0000FF;
    private static final int MAGENTA = 0xFF00FF;
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    @Before
    public void enterWorld() throws Exception {
        WorldFixture.enter();
    }

    @Test
    public void sceneRunsOnceLoadedAndItsStatusLineShowsMapAndTile() throws Exception {
        BattleScene scene = GameWorld.sceneManager;
        assertTrue(Emulator.await(() -> scene.state == BattleScene.RUNNING));
        // while loading it asked the panel script (15010), which set it running
        assertEquals(15010, ((int[]) Environment.find("game_panel").getVm().lastArgs("GameCommand"))[1]);
        MapObject p = GameWorld.player;
        String status = "Field(" + p.body.getPosX() / WorldFixture.TILE + "," + p.body.getPosY() / WorldFixture.TILE + ")";
        // the same text drawn here, black with its black stroke, marks where the screen must be black
        int w = Fonts.defaultFont.stringWidth(status) + 2;
        int h = Fonts.lineHeight + 2;
        Image ref = Image.createImage(w, h);
        GameUtil.drawString3D(ref.getGraphics(), status, 1, 1, 0, 0, TOP_LEFT);
        int[] expected = new int[w * h];
        ref.getRGB(expected, 0, w, 0, 0, w, h);
        assertTrue(Emulator.await(() -> {
            BufferedImage s = screen();
            for (int i = 0; i < expected.length; i++)
                if (((expected[i] & 0xFFFFFF) == 0) != (rgb(s, 5 + i % w, 57 + i / w) == 0))
                    return false;
            return true;
        }));
    }

    @Test
    public void frameBarAndDigitItemsDrawOnlyWhileTheSceneRuns() throws Exception {
        BattleScene scene = new BattleScene();
        int sheet = scene.addSprite(hudSheet());
        scene.addFrameItem(0, sheet, 3, 10, 10, 0, TOP_LEFT);
        int bar = scene.addBarItem(0, BLUE, 10, 30, 40, 4);
        scene.setBarValue(bar, 1, 4);
        // above the maximum: ignored
        scene.setBarValue(bar, 5, 4);
        // digits from frame 0 of the sheet, 1 px apart
        scene.addTextItem(0, sheet, 0, 10, 50, 1, TOP_LEFT, 42);
        int[] idle = draw(scene, WHITE);
        for (int i = 0; i < idle.length; i++)
            assertEquals(WHITE, idle[i] & 0xFFFFFF);
        scene.setState(BattleScene.RUNNING);
        int[] running = draw(scene, WHITE);
        assertEquals(shade(3), at(running, 10, 10));
        assertEquals(BLUE, at(running, 19, 30));
        assertEquals(WHITE, at(running, 20, 30));
        assertEquals(shade(4), at(running, 10, 50));
        assertEquals(shade(2), at(running, 15, 50));
    }

    @Test
    public void titleAndInfoBubblesShowInTurnAtTheRightEdge() throws Exception {
        BattleScene scene = new BattleScene();
        scene.setState(BattleScene.RUNNING);
        int sheet = scene.addSprite(hudSheet());
        // the bubbles stand on the rows' edge: the empty enemy row ends at the bottom of the view
        scene.addEnemyRow(0, 200, GameMain.viewWidth, GameMain.viewHeight - 200, 0, 0, 0xFF000000 | MAGENTA);
        scene.addTitle(sheet, 5, WHITE, "One", 0);
        scene.addTitle(sheet, 6, WHITE, "Two", 0);
        // frame 7, then the sign frame (10) and the digits "9" of the value
        scene.addInfoRowItem(sheet, 7, sheet, 0, 9, 0);
        int titleX = GameMain.viewWidth - 4 - Fonts.defaultFont.stringWidth("One");
        int titleBottom = GameMain.viewHeight - Fonts.lineHeight - 2 - 1;
        int infoX = GameMain.viewWidth - 12;
        int bottom = GameMain.viewHeight - 1;
        scene.tick();
        // the first two ticks show a white block in place of the content
        assertEquals(WHITE, at(draw(scene, 0), titleX, titleBottom));
        scene.tick();
        scene.tick();
        int[] shown = draw(scene, 0);
        assertEquals(shade(5), at(shown, titleX, titleBottom));
        assertEquals(shade(7), at(shown, infoX, bottom));
        assertEquals(shade(10), at(shown, infoX + 4, bottom));
        assertEquals(shade(9), at(shown, infoX + 8, bottom));
        // the info bubble stays 31 ticks; the title holds as long, then slides out 3 px a tick
        for (int i = 3; i < 33; i++)
            scene.tick();
        int[] later = draw(scene, 0);
        assertEquals(0, at(later, infoX, bottom));
        assertEquals(shade(5), at(later, titleX + 6, titleBottom));
        int ticks = 33;
        int[] frame;
        while (!contains(frame = draw(scene, 0), shade(6)) && ticks < 200) {
            scene.tick();
            ticks++;
        }
        // the second title shows only once the first has slid out
        assertFalse(contains(frame, shade(5)));
        assertTrue(ticks >= 31 + (GameMain.viewWidth - titleX) / 3 + 3 && ticks < 200);
    }

    @Test
    public void textRowsShowTheirLinesStackedThenDropThem() throws Exception {
        BattleScene scene = GameWorld.sceneManager;
        int enemyRow = scene.addEnemyRow(0, 190, 176, 30, 0, 0, 0xFF000000 | MAGENTA);
        int playerRow = scene.addPlayerRowText(0, 170, 176, 20, 0, 0, 0xFF000000 | BLUE);
        try {
            scene.addRowText(playerRow, "Hi", WHITE, 5);
            // alone, the player row rests on the enemy row's bottom edge
            assertTrue(Emulator.await(() -> {
                BufferedImage s = screen();
                return count(s, 0, 200, 176, 20, BLUE) > 176 * 10 && count(s, 0, 170, 176, 50, MAGENTA) == 0;
            }));
            scene.addEnemyRowText(enemyRow, "Yo", WHITE, 5);
            // with a line of its own the enemy row shows, and the player row moves on top of it
            assertTrue(Emulator.await(() -> {
                BufferedImage s = screen();
                return count(s, 0, 190, 176, 30, MAGENTA) > 176 * 15 && count(s, 0, 170, 176, 20, BLUE) > 176 * 10;
            }));
            // each line goes once shown, and a row without lines is not drawn
            assertTrue(Emulator.await(() -> {
                BufferedImage s = screen();
                return count(s, 0, 170, 176, 50, MAGENTA) == 0 && count(s, 0, 170, 176, 50, BLUE) == 0;
            }));
        } finally {
            scene.deleteItem(enemyRow);
            scene.deleteItem(playerRow);
            scene.playerLabel = null;
            scene.enemyLabel = null;
        }
    }

    @Test
    public void pickSpriteGivesTheNewestEnabledHotAreaUnderThePoint() throws Exception {
        BattleScene scene = GameWorld.sceneManager;
        // centred on (100, 150): 90..110 x 145..155
        scene.addHotArea(77, 100, 150, 20, 10, false, 5, Graphics.HCENTER | Graphics.VCENTER);
        try {
            assertArrayEquals(new int[] { -1, 77, 90, 145, 20, 10, 5 }, BattleScene.pickSprite(110, 155));
            assertArrayEquals(new int[] { -1, -1, 0, 0, 0, 0, 0 }, BattleScene.pickSprite(111, 150));
            // a later area over it wins until disabled
            scene.addHotArea(78, 95, 140, 20, 10, false, 6, TOP_LEFT);
            assertEquals(78, BattleScene.pickSprite(100, 148)[1]);
            scene.setHotAreaEnabled(78, false);
            assertEquals(77, BattleScene.pickSprite(100, 148)[1]);
        } finally {
            scene.removeHotAreasFor(77);
            scene.removeHotAreasFor(78);
        }
    }

    @Test
    public void tapTargetsTheNearestSpriteUnderIt() throws Exception {
        spawnWithBody(5101, 100, 150);
        GameSprite near = spawnWithBody(5102, 106, 150);
        try {
            // both 16 px bodies hold (110, 155); the second stands nearer to it
            int x = 110 - GameWorld.viewX;
            int y = 155 - GameWorld.viewY;
            assertEquals(5102, BattleScene.pickSprite(x, y)[0]);
            assertEquals(5101, BattleScene.pickSprite(x - 9, y - 4)[0]);
            // a tap on the device screen, which the emulator hands to the game canvas
            ((InputMethodImpl) DeviceFactory.getDevice().getInputMethod()).pointerPressed(x, y);
            assertTrue(Emulator.await(() -> GameWorld.player.target == near));
        } finally {
            GameWorld.player.clearTarget();
            remove(5101);
            remove(5102);
        }
    }

    /** A monster appears (114), is placed (134) and gets the 16 px body of the "bank" node. */
    private static GameSprite spawnWithBody(int id, int x, int y) throws Exception {
        DataReader appear = new DataReader(114);
        appear.writeByte(3);
        appear.writeInt(1);
        appear.writeInt(id);
        appear.writeShort(0);
        Emulator.send(appear);
        DataReader place = new DataReader(134);
        place.writeByte(0x80 | 3);
        place.writeInt(id);
        place.writeShort(0);
        place.writeShort(x);
        place.writeShort(y);
        Emulator.send(place);
        assertTrue(Emulator.await(() -> {
            GameSprite s = GameWorld.findSpriteById(id);
            return s != null && s.body.getPosX() == x;
        }));
        GameSprite s = GameWorld.findSpriteById(id);
        s.playScript("bank");
        s.attachAnimation("bank");
        s.playEffect("bank", 0, 0, 1);
        return s;
    }

    private static void remove(int id) throws Exception {
        DataReader gone = new DataReader(114);
        gone.writeByte(0x80 | 3);
        gone.writeInt(1);
        gone.writeInt(id);
        Emulator.send(gone);
        assertTrue(Emulator.await(() -> GameWorld.findSpriteById(id) == null));
    }

    /** 15 frames of 4 x 6 px in a row, frame i in shade(i); stored as a resource the way the server sends it. */
    private static com.tordetix.graphics.Sprite hudSheet() throws Exception {
        if (GameMain.resourceManager.readBytes("hud.png") == null) {
            BufferedImage img = new BufferedImage(60, 6, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < 60; x++)
                for (int y = 0; y < 6; y++)
                    img.setRGB(x, y, 0xFF000000 | shade(x / 4));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            WorldFixture.sendFile("hud.png", png.toByteArray());
            assertTrue(Emulator.await(() -> GameMain.resourceManager.readBytes("hud.png") != null));
        }
        return new com.tordetix.graphics.Sprite("hud.png", 1, 15);
    }

    private static int shade(int frame) {
        return 0x101010 * (frame + 1);
    }

    /** The scene drawn as the loop draws it, over a view filled with that colour. */
    private static int[] draw(BattleScene scene, int background) {
        int w = GameMain.viewWidth;
        int h = GameMain.viewHeight;
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        scene.drawScene(g, Integer.MIN_VALUE, Integer.MAX_VALUE);
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    private static int at(int[] px, int x, int y) {
        return px[y * GameMain.viewWidth + x] & 0xFFFFFF;
    }

    private static boolean contains(int[] px, int colour) {
        for (int i = 0; i < px.length; i++)
            if ((px[i] & 0xFFFFFF) == colour)
                return true;
        return false;
    }
}
