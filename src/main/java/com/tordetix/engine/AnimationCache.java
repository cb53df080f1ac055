package com.tordetix.engine;

import com.tordetix.graphics.AnimateSet;
import com.tordetix.graphics.Sprite;
import com.tordetix.sanguo.GameMain;
import com.tordetix.util.GameUtil;

import java.util.Hashtable;

/**
 * Animation sets by resource name, shared by every sprite whose node script loads the same set
 * (ScriptRunner). The table is also the lock that SpriteRegistry takes when it fills sets in.
 */
public class AnimationCache {
    /** Resource name -> AnimateSet. */
    static final Hashtable sets = new Hashtable();

    /**
     * Empties the table (GameWorld.loadMap with animateCacheType 1); sets already handed to nodes
     * stay with them.
     */
    public static void clear() {
        sets.clear();
    }

    /**
     * The set built from resource name, or null when the resource is missing. A new set takes each
     * image by name: one already registered, else one built from its resource and registered
     * (SpriteRegistry), which fills it in. An image whose resource is missing leaves the set
     * waiting until the loader registers it.
     */
    static AnimateSet get(String name) {
        synchronized (sets) {
            AnimateSet set = (AnimateSet)sets.get(name);
            if (set == null) {
                byte[] data = GameMain.resourceManager.readBytes(name);
                if (data == null) {
                    return null;
                }
                set = new AnimateSet(null, data);
                set.animName = name;
                sets.put(name, set);
                String[] images = set.getUnloadedNames();
                for (int i = 0; i < images.length; i++) {
                    Object image = GameUtil.getStoredObject(images[i]);
                    if (image instanceof Sprite) {
                        set.assignSpriteByName(images[i], (Sprite)image);
                    } else {
                        byte[] imageData = GameMain.resourceManager.readBytes(images[i]);
                        if (imageData != null) {
                            Sprite sprite = new Sprite(imageData);
                            sprite.resourceName = images[i];
                            SpriteRegistry.register(images[i], sprite);
                        }
                    }
                }
            }
            return set;
        }
    }
}
