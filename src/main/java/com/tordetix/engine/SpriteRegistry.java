package com.tordetix.engine;

import com.tordetix.graphics.AnimateSet;
import com.tordetix.graphics.Sprite;
import com.tordetix.util.GameUtil;

import java.util.Enumeration;

/**
 * Registers loaded images by name, so widgets find them as stored objects and cached animation
 * sets get the images they wait for.
 */
public class SpriteRegistry {
    /**
     * Stores the image under name and assigns it to every cached set that is still waiting for an
     * image.
     */
    public static void register(String name, Sprite s) {
        GameUtil.putStoredObject(name, s);
        synchronized (AnimationCache.sets) {
            Enumeration e = AnimationCache.sets.elements();
            while (e.hasMoreElements()) {
                AnimateSet set = (AnimateSet)e.nextElement();
                // A loaded set is skipped: assignSpriteByName would rebuild its bounds cache.
                if (!set.isLoaded()) {
                    set.assignSpriteByName(name, s);
                }
            }
        }
    }
}
