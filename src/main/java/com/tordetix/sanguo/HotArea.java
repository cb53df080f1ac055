package com.tordetix.sanguo;

/**
 * A clickable rectangle of the game panel, hit-tested by
 * {@link BattleScene#pickSprite}.
 */
class HotArea {
    /** Id reported when the area is hit. */
    public int ownerId;
    /** True when the area moves with the player and enemy rows. */
    public boolean relative;
    public boolean enabled;
    /** Value reported with a hit. */
    public int tag;
    public int x;
    public int y;
    public int width;
    public int height;
}
