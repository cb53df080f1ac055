package com.ixtefen.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;

/** Reads an add-on screen's private state and the display, and builds the server's text packet. */
final class ScreenProbe {

    static Object field(Object screen, String name) {
        try {
            Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean loading(Object screen) {
        return (Boolean) field(screen, "loading");
    }

    /** The server's −1 text answer to a command. */
    static DataReader notice(String message) throws Exception {
        DataReader p = new DataReader(-1);
        p.writeInt(0);
        p.writeShort(0);
        p.writeString(message);
        return p;
    }

    /** Whether the display shows this colour somewhere in rows y0..y1. */
    static boolean shows(int rgb, int y0, int y1) {
        try {
            BufferedImage img = Emulator.screen();
            for (int y = y0; y < y1; y++)
                for (int x = 0; x < img.getWidth(); x++)
                    if ((img.getRGB(x, y) & 0xffffff) == rgb)
                        return true;
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private ScreenProbe() {
    }
}
