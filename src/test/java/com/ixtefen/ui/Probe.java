package com.ixtefen.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.tordetix.vm.Environment;

/** What the add-on's screens show and what an environment was opened with, read in tests. */
final class Probe {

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
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return texts.toString();
    }

    /** The params the environment was opened with. */
    static Object params(Environment env) throws Exception {
        Field f = Environment.class.getDeclaredField("params");
        f.setAccessible(true);
        return f.get(env);
    }

    private Probe() {
    }
}
