package com.tordetix.engine;

import com.tordetix.cache2.DebugLog;
import com.tordetix.graphics.AnimateSet;
import com.tordetix.sanguo.GameSprite;

/**
 * Stand-in for the node scripts: those are VM code, and no script bytecode runs in this client.
 * Loading a node script here only loads the animation set of the same name.
 */
public class ScriptRunner {
    /**
     * Gets the animation set name (AnimationCache) and, when all its images are assigned, hands it
     * to owner.loadAnimation, which tells the sprite's script (command 10020). A missing resource,
     * or a set still waiting for images, does nothing. The flag is not used by the stand-in.
     */
    public static void loadScript(GameSprite owner, String name, boolean flag) {
        AnimateSet set = AnimationCache.get(name);
        if (set != null && set.isLoaded()) {
            owner.loadAnimation(name, set);
        }
    }

    /**
     * Records the script in the debug log; nothing runs it.
     */
    public static void runScript(GameSprite owner, String script) {
        DebugLog.log("SCRIPT-RUN type=" + owner.getSpriteType() + " id=" + owner.getSpriteId() + " script=" + script);
    }
}
