package com.tordetix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.tordetix.sanguo.Emulator.count;
import static com.tordetix.sanguo.Emulator.rgb;
import static com.tordetix.sanguo.Emulator.screen;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import com.tordetix.cache2.IndexedCache;
import com.tordetix.graphics.AnimateSet;
import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.GameSprite;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.sanguo.MapObject;
import com.tordetix.sanguo.Structure;
import com.tordetix.sanguo.WorldFixture;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.ScriptVm;

/**
 * What a sprite's body draws in the running world: name label, flying texts, chat bubble, HP/MP
 * bars and animation nodes. Units come from the server's packets; the calls the scripts would make
 * on a sprite are made from the test thread, and each only sets fields or adds to the synchronized
 * vectors and tables the loop reads. Rules that need exact frames use sprites outside the world.
 */
public class SpriteDrawTest {

    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;
    private static final int MAGENTA = 0xFF00FF;
    private static final int WHITE = 0xFFFFFF;
    /** Outline colour of GameUtil.drawTooltip, the chat bubble. */
    private static final int BUBBLE_BORDER = 0x4F0900;

    @Before
    public void enterWorld() throws Exception {
        WorldFixture.enter();
    }

    @Test
    public void nameLabelDrawsOverTheBodyOnlyWhileLabelsAreEnabled() throws Exception {
        MapObject p = GameWorld.player;
        // "Tester" in white, centred on the body, its bottom on the body position
        int w = Fonts.defaultFont.stringWidth(WorldFixture.PLAYER_NAME);
        IntSupplier labelPixels = () -> count(screen(), screenX(p) - w / 2 - 1, screenY(p) - Fonts.lineHeight - 1,
                w + 2, Fonts.lineHeight + 2, WHITE);
        assertTrue(Emulator.await(() -> labelPixels.getAsInt() > 10));
        p.body.setLabelsEnabled(false);
        try {
            assertTrue(Emulator.await(() -> labelPixels.getAsInt() == 0));
        } finally {
            p.body.setLabelsEnabled(true);
        }
    }

    @Test
    public void flyingTextsRiseOverTheBodyThenEnd() throws Exception {
        MapObject p = GameWorld.player;
        // as AutoAttack's tip: text (kind 2), 60 px rise over 25 frames, mode 1 (drawn with the body)
        p.addFlyingText(2, "Up", 0, BLUE, 60, 25, 1, 0);
        // mode 0: drawn from the map view's message list; no rise
        p.addFlyingText(2, "In", 0, MAGENTA, 0, 25, 0, 0);
        assertTrue(Emulator.await(() -> box(screen(), BLUE) != null && box(screen(), MAGENTA) != null));
        int firstBottom = box(screen(), BLUE)[3];
        int[] still = box(screen(), MAGENTA);
        assertTrue(still[3] <= screenY(p) && still[1] >= screenY(p) - Fonts.lineHeight - 2);
        assertTrue(Emulator.await(() -> {
            int[] b = box(screen(), BLUE);
            return b != null && b[3] < firstBottom - 10;
        }));
        assertTrue(Emulator.await(() -> !p.body.isBusy() && box(screen(), BLUE) == null && box(screen(), MAGENTA) == null));
    }

    @Test
    public void arcFlyingTextRisesSidewaysHoldsThenClimbsOn() throws Exception {
        // a sprite outside the world, updated and drawn here frame by frame
        Structure s = new Structure(3, 0, 0);
        s.setBodyEnabled(true);
        s.body.setPosition(60, 150);
        // text in blue, sideways +1, rise 4 frames at 3 px, hold 2 frames, then 4 frames at 2 px; mode 1
        s.addArcFlyingText(2, "A", 0, BLUE, 1, 4, 3, 2, 4, 2, 1, 0);
        s.update();
        int[][] at = new int[9][];
        for (int frame = 0; frame < 9; frame++) {
            at[frame] = drawnBox(s, BLUE);
            s.update();
        }
        assertNotNull(at[0]);
        assertEquals(12, at[4][0] - at[0][0]);
        assertEquals(-12, at[4][1] - at[0][1]);
        assertEquals(at[4][1], at[5][1]);
        assertEquals(at[4][1], at[6][1]);
        assertEquals(at[4][0], at[8][0]);
        assertEquals(-4, at[8][1] - at[6][1]);
    }

    @Test
    public void chatBubbleShowsAboveTheBodyUntilItsTimeIsUp() throws Exception {
        // the tooltip sheet the scripts store as "VarUIRes" (frames 13 and 14 frame the bubble)
        WorldFixture.sendFile("tip.png", WorldFixture.png(15 * 4, 4, Color.ORANGE));
        assertTrue(Emulator.await(() -> GameMain.resourceManager.readBytes("tip.png") != null));
        GameUtil.putStoredObject("VarUIRes", new com.tordetix.graphics.Sprite("tip.png", 1, 15));
        MapObject p = GameWorld.player;
        p.body.setText("Hi\nthere", 500);
        assertTrue(Emulator.await(() -> box(screen(), BUBBLE_BORDER) != null));
        int[] b = box(screen(), BUBBLE_BORDER);
        // two lines high, over the body and above its name label
        assertTrue(b[3] - b[1] >= 2 * Fonts.defaultFont.getHeight() - 1);
        assertTrue(b[0] < screenX(p) && b[2] > screenX(p) && b[3] < screenY(p) - Fonts.lineHeight);
        assertTrue(Emulator.await(() -> p.body.textLines == null && box(screen(), BUBBLE_BORDER) == null));
    }

    @Test
    public void attendantInTheBagShowsHpAndMpBarsAboveItsBody() throws Exception {
        IndexedCache bag = new IndexedCache();
        bag.put(new Integer(6001), new int[34]);
        GameWorld.instance.setAttribute("vmDataAttendantBag", bag);
        try {
            Structure in = spawn(6, 6001, 40, 190);
            Structure out = spawn(6, 6002, 130, 190);
            // numbers as the attendant script keeps them; the unit packet gave 200 of 200 HP
            in.curHp = 100;
            in.mp = 25;
            in.maxMp = 100;
            in.setBodyEnabled(true);
            out.setBodyEnabled(true);
            assertTrue(Emulator.await(() -> {
                BufferedImage s = screen();
                int left = screenX(in) - 10;
                int top = screenY(in) - Fonts.lineHeight - 10;
                return s.getRGB(left, top) == (0xFF000000 | 0x222222)
                        && count(s, left + 1, top + 1, 10, 1, 0xFF4200) == 10 && rgb(s, left + 11, top + 1) == WHITE
                        && count(s, left + 1, top + 6, 5, 1, 0x00CCFF) == 5 && rgb(s, left + 6, top + 6) == WHITE
                        && count(s, screenX(out) - 10, screenY(out) - Fonts.lineHeight - 10, 21, 9, WHITE) == 0;
            }));
        } finally {
            remove(6, 6001);
            remove(6, 6002);
            GameWorld.instance.removeAttribute("vmDataAttendantBag");
        }
    }

    @Test
    public void nodeAnimationLoadedFromItsResourcePlaysOnTheBodyThenEnds() throws Exception {
        Structure u = spawn(3, 5001, 140, 170);
        try {
            ScriptVm vm = GameWorld.instance.vm;
            int commands = vm.callCount("GameCommand");
            // node script stand-in: builds the AnimateSet "bank" and tells the sprite's script (10020)
            u.playScript("bank");
            assertEquals(commands + 1, vm.callCount("GameCommand"));
            assertEquals(10020, ((int[]) vm.lastArgs("GameCommand"))[1]);
            // the script attaches the ready node to the body and plays its one-tick frame 20 times
            u.attachAnimation("bank");
            u.playEffect("bank", 0, 0, 20);
            assertTrue(Emulator.await(() -> !u.allAnimationsDone()));
            assertTrue(Emulator.await(() -> count(screen(), screenX(u) + 2, screenY(u) + 2, 12, 12, RED) == 144));
            assertTrue(Emulator.await(u::allAnimationsDone));
        } finally {
            remove(3, 5001);
        }
    }

    @Test
    public void nodePlaysEachEntryForItsTicksLoopsThenHoldsTheLast() throws Exception {
        BubbleSprite n = new BubbleSprite("n");
        n.setAnimateSet(redThenBlue());
        n.play(0, 0, 2, null);
        assertEquals("RRBRRBbb", playOut(n, 8));
        // endless: loops on without counting as playing, so it never holds its sprite back
        n.play(0, 0, -1, null);
        assertEquals("rrbrrb", playOut(n, 6));
        // deactivated: time stands still
        n.setActivated(false);
        assertEquals("rrr", playOut(n, 3));
    }

    /** Colours drawn before each of count updates: R/B while playing, r/b otherwise. */
    private static String playOut(BubbleSprite n, int count) {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < count; i++) {
            Image img = Image.createImage(4, 4);
            n.draw(img.getGraphics(), 0, 0);
            int[] px = new int[1];
            img.getRGB(px, 0, 1, 1, 1, 1, 1);
            char c = (px[0] & 0xFFFFFF) == RED ? 'R' : (px[0] & 0xFFFFFF) == BLUE ? 'B' : '?';
            seen.append(n.isPlaying() ? c : Character.toLowerCase(c));
            n.update();
        }
        return seen.toString();
    }

    /** One frame of two entries: a red part for 2 ticks, then a blue part for 1 tick. */
    private static AnimateSet redThenBlue() throws IOException {
        // parts: image 0, image 1; one frame: part 0 for 2 ticks, then part 1 for 1 tick
        byte[] data = WorldFixture.animateSet(new int[][] { { 0 }, { 1 << 29 } }, new int[][] { { 2, 1 << 24 | 1 } },
                "r.png", "b.png");
        com.tordetix.graphics.Sprite[] images = {
            new com.tordetix.graphics.Sprite(WorldFixture.png(4, 4, Color.RED)),
            new com.tordetix.graphics.Sprite(WorldFixture.png(4, 4, Color.BLUE)) };
        return new AnimateSet(images, data);
    }

    /** A unit of that kind appears (114) and is placed with its numbers (134), as the server sends it. */
    private static Structure spawn(int kind, int id, int x, int y) throws Exception {
        DataReader appear = new DataReader(114);
        appear.writeByte(kind);
        appear.writeInt(1);
        appear.writeInt(id);
        appear.writeShort(0);
        Emulator.send(appear);
        DataReader place = new DataReader(134);
        place.writeByte(0x80 | 0x20 | kind);
        place.writeInt(id);
        place.writeShort(0);
        place.writeShort(x);
        place.writeShort(y);
        place.writeByte(1);
        place.writeByte(1);
        Emulator.send(place);
        assertTrue(Emulator.await(() -> {
            GameSprite s = GameWorld.findSpriteById(id);
            return s != null && s.body.getPosX() == x;
        }));
        return (Structure) GameWorld.findSpriteById(id);
    }

    private static void remove(int kind, int id) throws Exception {
        DataReader gone = new DataReader(114);
        gone.writeByte(0x80 | kind);
        gone.writeInt(1);
        gone.writeInt(id);
        Emulator.send(gone);
        assertTrue(Emulator.await(() -> GameWorld.findSpriteById(id) == null));
    }

    private static int[] drawnBox(GameSprite s, int colour) {
        Image img = Image.createImage(176, 220);
        s.body.draw(img.getGraphics(), 0, 0);
        int[] px = new int[176 * 220];
        img.getRGB(px, 0, 176, 0, 0, 176, 220);
        BufferedImage copy = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        copy.setRGB(0, 0, 176, 220, px, 0, 176);
        return box(copy, colour);
    }

    private static int screenX(GameSprite s) {
        return s.body.getPosX() - GameWorld.viewX;
    }

    private static int screenY(GameSprite s) {
        return s.body.getPosY() - GameWorld.viewY;
    }

    /** {left, top, right, bottom} of the pixels of that colour, or null if there are none. */
    private static int[] box(BufferedImage img, int colour) {
        int[] b = null;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if (rgb(img, x, y) == colour) {
                    if (b == null)
                        b = new int[] { x, y, x, y };
                    b[0] = Math.min(b[0], x);
                    b[1] = Math.min(b[1], y);
                    b[2] = Math.max(b[2], x);
                    b[3] = Math.max(b[3], y);
                }
        return b;
    }
}
