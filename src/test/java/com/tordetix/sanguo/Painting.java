package com.tordetix.sanguo;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.device.ui.EventDispatcher;

/**
 * MicroEmulator paints every frame under its event dispatcher's serviceRepaintsLock; a test that
 * holds this lock keeps the game from painting, e.g. while it points Fonts.screen at its own image
 * or fills the view's message lists.
 */
public final class Painting {

    public static Object lock() throws Exception {
        Emulator.start();
        Display display = Display.getDisplay(SanguoMIDlet.instance);
        Field f = Display.class.getDeclaredField("eventDispatcher");
        f.setAccessible(true);
        Object dispatcher = f.get(display);
        Field lock = EventDispatcher.class.getDeclaredField("serviceRepaintsLock");
        lock.setAccessible(true);
        return lock.get(dispatcher);
    }

    private Painting() {
    }
}
