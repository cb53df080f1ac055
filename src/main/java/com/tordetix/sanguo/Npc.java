package com.tordetix.sanguo;

import javax.microedition.lcdui.Graphics;

/**
 * Another player or unit in the world (type 1), created from unit packets.
 */
public class Npc extends WorldSprite {
    /** Set by SceneMap while the unit is in another zone; a hidden unit draws nothing. */
    public boolean hidden;
    /** Kept across map changes (flagged orphaned instead of removed). */
    public boolean persistent;
    /** Sort key of GameWorld.sortSprites; higher comes first. */
    public int priority;
    /** True for a player unit, whose appearance and removal go to the world script. */
    public boolean isPlayer;
    /** Time of the last unit update packet, in ms. */
    public long lastUpdateTime;

    private Npc(int key, int id) {
        super(1, key, id);
    }

    public static Npc create(int key, int id) {
        return new Npc(key, id);
    }

    public void paint(Graphics g, int x, int y) {
        if (this.hidden) {
            return;
        }
        super.paint(g, x, y);
    }
}
