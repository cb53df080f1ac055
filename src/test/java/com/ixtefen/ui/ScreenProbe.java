package com.ixtefen.ui;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.impl.ButtonDetaultDeviceKeyCodes;
import org.microemu.device.impl.ButtonName;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.WorldFixture;
import com.tordetix.vm.Environment;

/**
 * The add-on's screens in tests: entering the world, opening a screen and going back to the game,
 * reading a screen's private state, what it draws and the display, and building the server's text
 * packet.
 */
final class ScreenProbe {

    /** The colour the server's text answers are drawn in. */
    static final int NOTICE_RED = 0xC8102E;

    /** Starts the test endpoint and enters the world (each once per test run). */
    static void enter() throws Exception {
        TestEndpoint.start();
        WorldFixture.enter();
    }

    /** Waits until the game canvas is the current screen. */
    static void awaitGame() throws InterruptedException {
        assertTrue(Emulator.await(() -> GameMain.display.getCurrent() == GameMain.instance));
    }

    /** Shows the game canvas again; setCurrent only queues the switch, so this waits for it. */
    static void backToGame() throws InterruptedException {
        GameMain.display.setCurrent(GameMain.instance);
        awaitGame();
    }

    /** Runs the launcher and waits until it has made a new screen of that type current. */
    static <T> T shown(Class<T> type, Runnable launcher) throws InterruptedException {
        Object before = GameMain.display.getCurrent();
        launcher.run();
        assertTrue(Emulator.await(() -> type.isInstance(GameMain.display.getCurrent())
                && GameMain.display.getCurrent() != before));
        return type.cast(GameMain.display.getCurrent());
    }

    /** As shown, then waits for the screen's load to end. */
    static <T> T opened(Class<T> type, Runnable launcher) throws InterruptedException {
        T screen = shown(type, launcher);
        assertTrue(Emulator.await(() -> !loading(screen)));
        return screen;
    }

    /** A field declared in the object's own class, private or not. */
    static Object field(Object obj, String name) {
        return field(obj.getClass(), obj, name);
    }

    /** A field declared in that class, of the object. */
    static Object field(Class type, Object obj, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(obj);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean loading(Object screen) {
        return (Boolean) field(screen, "loading");
    }

    /** The params the environment was opened with. */
    static Object params(Environment env) {
        return field(Environment.class, env, "params");
    }

    /**
     * Waits until the screen's reload has failed with the endpoint's err, then until the server's
     * notice is drawn in red in its two lines: the first two of the three small-font lines that end
     * gap px above the soft-key bar (a small-font line and 6 px high).
     */
    static void awaitErrAndNotice(Canvas screen, String err, int gap) throws InterruptedException {
        assertTrue(Emulator.await(() -> err.equals(field(screen, "errorMessage")) && !loading(screen)));
        int line = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        int top = screen.getHeight() - (line + 6) - line * 3 - gap;
        assertTrue(Emulator.await(() -> shows(NOTICE_RED, top, top + line * 2)));
    }

    /** The server's −1 text answer to a command. */
    static DataReader notice(String message) throws IOException {
        DataReader p = new DataReader(-1);
        p.writeInt(0);
        p.writeShort(0);
        p.writeString(message);
        return p;
    }

    /** Whether the display shows this colour anywhere. */
    static boolean shows(int rgb) {
        BufferedImage img = Emulator.screen();
        return shows(img, rgb, 0, img.getHeight());
    }

    /** Whether the display shows this colour somewhere in rows y0..y1. */
    static boolean shows(int rgb, int y0, int y1) {
        return shows(Emulator.screen(), rgb, y0, y1);
    }

    private static boolean shows(BufferedImage img, int rgb, int y0, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = 0; x < img.getWidth(); x++)
                if (Emulator.rgb(img, x, y) == rgb)
                    return true;
        return false;
    }

    /** The strings the screen draws, in order, each followed by '|'. */
    static String texts(Canvas c) {
        final StringBuffer texts = new StringBuffer();
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                texts.append(s).append('|');
            }

            public void setColor(int rgb) {
            }

            public void setFont(Font font) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void drawImage(Image img, int x, int y, int anchor) {
            }
        };
        try {
            Method paint = c.getClass().getDeclaredMethod("paint", Graphics.class);
            paint.setAccessible(true);
            paint.invoke(c, g);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return texts.toString();
    }

    /** Runs the key press on a keypad whose key 2 is also the UP game action, as many phones map it. */
    static void whereTwoIsUp(Runnable press) {
        Map actions = (Map) field(ButtonDetaultDeviceKeyCodes.class, null, "gameActions");
        Object before = actions.put(ButtonName.KEY_NUM2, new Integer(Canvas.UP));
        try {
            press.run();
        } finally {
            if (before == null)
                actions.remove(ButtonName.KEY_NUM2);
            else
                actions.put(ButtonName.KEY_NUM2, before);
        }
    }

    private ScreenProbe() {
    }
}
