package com.tordetix.sanguo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.tordetix.util.Fonts;

/**
 * The game canvas. Its own thread runs the game loop: one pass every MILLIS_PRE_UPDATE ms, each
 * pass updating the world and repainting.
 */
public class GameMain extends Canvas implements Runnable {

    public static Display display;
    public static GameMain instance;
    public static int viewWidth;
    public static int viewHeight;
    /** Loop passes so far. */
    public static int tick;
    /** Milliseconds per loop pass; re-read every pass. */
    public static int MILLIS_PRE_UPDATE = 40;
    /** Running average of the measured pass time in ms, at least 1. */
    public static int averageMillis = MILLIS_PRE_UPDATE;
    public static boolean clientMoving;
    /** True while the loop is inside update and paint. */
    public static boolean inCycle;
    /** True until the first map is shown. */
    public static boolean initializing = true;
    /** Text stroke: 0 eight neighbours, 1 four, 2 one shadow, other none. */
    public static int draw3DStringLevel;

    public GameMain() {
        setFullScreenMode(true);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    public static int clampTick(int millis) {
        return Math.max(1, Math.min(200, millis));
    }

    public static String getUIModel() {
        return "Default";
    }

    public static String getClientVersion() {
        String v = SanguoMIDlet.instance == null ? null : SanguoMIDlet.instance.getAppProperty("MIDlet-Version");
        return v == null ? "1.0" : v;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (SanguoMIDlet.isRun) {
            long start = System.currentTimeMillis();
            averageMillis = Math.max(1, (averageMillis * 3 + (int) (start - last)) / 4);
            last = start;
            inCycle = true;
            repaint();
            serviceRepaints();
            tick++;
            inCycle = false;
            int spent = (int) (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(1, MILLIS_PRE_UPDATE - spent));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    protected void paint(Graphics g) {
        Fonts.screen = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
