package com.tordetix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tordetix.graphics.Sprite;
import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.WorldFixture;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.Environment;
import com.tordetix.vm.ScriptVm;

/**
 * A scripted layer (10, 20, 120 x 100) holding a Label, a TextList and an ImageStrip, built as
 * the scripts build one: widgets made with an environment and attribute arrays, nested through
 * the parent's child list and the child's parent link. Widgets draw into Fonts.screen, which the
 * game's paint sets every frame; they are drawn here into an Image of their own from the display's
 * event thread (Display.callSerially), which is also the thread that paints, so no paint can
 * switch Fonts.screen in the middle.
 */
public class LayerTest {

    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;
    private static final int GREEN = 0x00FF00;
    private static final int BLACK = 0x000000;
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    private Environment env;
    private Layer layer;

    @Before
    public void buildLayer() throws Exception {
        // the environment's VM stand-in reads its ETF through the game's resource manager
        Emulator.start();
        Environment.create("layer_test", (byte) 0, true);
        env = Environment.find("layer_test");
        layer = new Layer(env, 0, new int[36], false, "layer");
        layer.setBounds(10, 20, 120, 100);
    }

    @After
    public void disposeEnvironment() {
        env.dispose();
    }

    @Test
    public void layerLaysOutAndDrawsItsWidgets() throws Exception {
        Label label = add(layer, new Label(env, 0, new int[36], "label"));
        // a script callback for its bounds (slot 26)
        label.attrs[26] = 901;
        label.setBounds(5, 5, 100, 20);
        label.configure("Hello", false, RED, 0, TOP_LEFT);
        TextList list = add(layer, new TextList(env, 0, new int[36], "list"));
        list.setTextStyle("one\ntwo\nthree", BLUE, false);
        list.setBounds(5, 30, 100, 2 * Fonts.defaultFont.getHeight());
        ImageStrip strip = add(layer, new ImageStrip(env, 0, new int[36], "strip"));
        strip.setBounds(5, 70, 40, 20);
        strip.setFrames(new int[] { GREEN, BLACK }, null, 0);

        int[] px = draw(label, list, strip);
        // positions add up from the layer: label at (15, 25), list at (15, 50), strip at (15, 90)
        int[] text = box(px, RED);
        assertTrue(text[0] >= 15 && text[0] <= 17 && text[1] >= 25 && text[3] < 25 + Fonts.defaultFont.getHeight());
        int[] lines = box(px, BLUE);
        assertTrue(lines[0] >= 15 && lines[1] >= 51 && lines[3] < 51 + 2 * Fonts.defaultFont.getHeight());
        assertEquals(2, list.visibleLines);
        assertEquals(BLACK, at(px, 15, 90));
        assertEquals(BLACK, at(px, 54, 109));
        assertEquals(GREEN, at(px, 16, 91));
        assertEquals(0xFFFFFF, at(px, 55, 91));

        ScriptVm vm = env.getVm();
        assertArrayEquals(new int[] { label.attrs[33], 5, 5, 100, 20 }, (int[]) vm.lastArgs("901"));
        assertSame(label.attrs, vm.handleToObject(label.attrs[33]));
    }

    @Test
    public void blockingContainerClipsItsWidgetsToItsBounds() throws Exception {
        // both reach 40 px past the layer's right edge at 130
        Label label = add(layer, new Label(env, 0, new int[36], "label"));
        label.setBounds(100, 5, 60, 20);
        label.configure("WWWWWWWWWW", false, RED, 0, TOP_LEFT);
        ImageStrip strip = add(layer, new ImageStrip(env, 0, new int[36], "strip"));
        strip.setBounds(100, 70, 60, 20);
        strip.setFrames(new int[] { GREEN }, null, 0);

        int[] free = draw(label, strip);
        assertTrue(box(free, RED)[2] > 130);
        assertTrue(box(free, GREEN)[2] > 130);
        layer.blocking = true;
        int[] clipped = draw(label, strip);
        assertTrue(box(clipped, RED)[2] > 120 && box(clipped, RED)[2] < 130);
        assertEquals(129, box(clipped, GREEN)[2]);
    }

    @Test
    public void overflowingLabelScrollsInsideItsBox() throws Exception {
        String text = "Scrolling along";
        Label label = add(layer, new Label(env, 0, new int[36], "label"));
        label.configure(text, false, RED, 0, TOP_LEFT);
        label.setBounds(5, 5, 40, 20);
        label.setActive(true);
        int[] before = draw(label);
        // the text is wider than the box and cut at its right edge (15 + 40)
        assertTrue(box(before, RED)[2] < 55);
        label.release();
        int[] after = draw(label);
        for (int y = 25; y < 45; y++)
            for (int x = 15; x < 52; x++)
                assertEquals(at(before, x + 3, y), at(after, x, y));
        // once fully out on the left it comes back in from the right edge
        int textWidth = Fonts.defaultFont.stringWidth(text);
        for (int i = 1; i < textWidth / 3 + 1; i++)
            label.release();
        assertNull(box(draw(label), RED));
        label.release();
        int[] entering = box(draw(label), RED);
        assertTrue(entering[0] >= 52 && entering[2] < 55);
    }

    @Test
    public void textListScrollsByLineAndByPage() throws Exception {
        String[] lines = { "ii", "iiiiiiiiii", "iiiiii", "iiiiiiiiiiiiii", "iiii" };
        TextList list = add(layer, new TextList(env, 0, new int[36], "list"));
        list.setTextStyle(String.join("\n", lines), BLUE, false);
        list.setBounds(5, 5, 100, 2 * Fonts.defaultFont.getHeight());
        // two of the five lines show, from the first
        assertEquals(lines[0], topLine(list, lines));
        list.scrollDown();
        assertEquals(lines[1], topLine(list, lines));
        // line scrolling stops with the last line at the bottom
        for (int i = 0; i < 5; i++)
            list.scrollDown();
        assertEquals(lines[3], topLine(list, lines));
        list.scrollUp();
        assertEquals(lines[2], topLine(list, lines));
        // a page is two lines; past the last page it wraps to the first
        list.pageDown();
        assertEquals(lines[4], topLine(list, lines));
        list.pageDown();
        assertEquals(lines[0], topLine(list, lines));
    }

    @Test
    public void copiedTextListKeepsItsImage() throws Exception {
        GameUtil.putStoredObject("list_corner", new Sprite(WorldFixture.png(4, 4, java.awt.Color.GREEN)));
        TextList list = add(layer, new TextList(env, 0, new int[36], "list"));
        list.setTextStyle("one", BLUE, false);
        list.setBounds(5, 5, 60, 30);
        list.setImage(null, "list_corner", 0);
        TextList copy = add(layer, (TextList) list.copyWith(env));
        // the corner image at the list's top left (15, 25), as the original draws it
        assertEquals(GREEN, at(draw(copy), 15, 25));
    }

    @Test
    public void fireEventCallsTheLayersExportWithItsHandle() throws Exception {
        layer.enterEvent = "onEnter";
        layer.paintEvent = "onPaint";
        layer.updateEvent = "onUpdate";
        layer.exitEvent = "onExit";
        ScriptVm vm = env.getVm();
        String[] exports = { "onEnter", "onPaint", "onUpdate", "onExit" };
        for (int event = 1; event <= 4; event++)
            layer.fireEvent(event, false);
        for (int i = 0; i < exports.length; i++) {
            assertEquals(1, vm.callCount(exports[i]));
            assertArrayEquals(new int[] { layer.attrs[33] }, (int[]) vm.lastArgs(exports[i]));
        }
        assertSame(layer.attrs, vm.handleToObject(layer.attrs[33]));
        // a checked update runs only when one is pending
        layer.fireEvent(3, true);
        assertEquals(1, vm.callCount("onUpdate"));
        layer.updatePending = true;
        layer.fireEvent(3, true);
        assertEquals(2, vm.callCount("onUpdate"));
        // a disabled layer takes no update or exit, but still enters and paints
        layer.enabled = false;
        for (int event = 1; event <= 4; event++)
            layer.fireEvent(event, false);
        assertEquals(2, vm.callCount("onEnter"));
        assertEquals(2, vm.callCount("onPaint"));
        assertEquals(2, vm.callCount("onUpdate"));
        assertEquals(1, vm.callCount("onExit"));
    }

    /** Nests the widget as the scripts do: in the parent's child list, with the parent link set. */
    private static <T extends Widget> T add(ClippedWidget parent, T child) {
        parent.children.addElement(child);
        child.parent = parent;
        return child;
    }

    /** The line drawn on the list's top row, told apart by its drawn width (the lines differ by 2 glyphs). */
    private static String topLine(TextList list, String[] lines) throws Exception {
        int[] px = draw(list);
        int rowTop = list.attrs[8] + 1;
        int[] row = null;
        for (int y = rowTop; y < rowTop + Fonts.defaultFont.getHeight(); y++)
            for (int x = 0; x < 176; x++)
                if (tinted(px[y * 176 + x], BLUE))
                    row = row == null ? new int[] { x, x } : new int[] { Math.min(row[0], x), Math.max(row[1], x) };
        assertNotNull(row);
        // the narrowest line whose advance covers the drawn extent
        String best = null;
        for (int i = 0; i < lines.length; i++)
            if (width(lines[i]) >= row[1] - row[0] && (best == null || width(lines[i]) < width(best)))
                best = lines[i];
        return best;
    }

    private static int width(String s) {
        return Fonts.defaultFont.stringWidth(s);
    }

    /** The widgets drawn in order into a white 176 x 220 image, on the thread that paints. */
    private static int[] draw(Updatable... widgets) throws Exception {
        Image img = Image.createImage(176, 220);
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] error = new Throwable[1];
        GameMain.display.callSerially(() -> {
            try {
                Fonts.screen = img.getGraphics();
                for (int i = 0; i < widgets.length; i++)
                    widgets[i].update();
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (error[0] != null)
            throw new AssertionError(error[0]);
        int[] px = new int[176 * 220];
        img.getRGB(px, 0, 176, 0, 0, 176, 220);
        return px;
    }

    private static int at(int[] px, int x, int y) {
        return px[y * 176 + x] & 0xFFFFFF;
    }

    /**
     * True for that colour or, as text is drawn smoothed, that colour blended with the white
     * background: full where the colour is full, equal elsewhere.
     */
    private static boolean tinted(int pixel, int colour) {
        int p = pixel & 0xFFFFFF;
        if (p == 0xFFFFFF)
            return false;
        int other = -1;
        for (int shift = 0; shift < 24; shift += 8) {
            int c = p >> shift & 0xFF;
            if ((colour >> shift & 0xFF) == 0xFF) {
                if (c != 0xFF)
                    return false;
            } else if (other == -1) {
                other = c;
            } else if (c != other) {
                return false;
            }
        }
        return true;
    }

    /** {left, top, right, bottom} of the pixels tinted with that colour, or null. */
    private static int[] box(int[] px, int colour) {
        int[] b = null;
        for (int i = 0; i < px.length; i++)
            if (tinted(px[i], colour)) {
                int x = i % 176;
                int y = i / 176;
                b = b == null ? new int[] { x, y, x, y }
                        : new int[] { Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y) };
            }
        return b;
    }
}
