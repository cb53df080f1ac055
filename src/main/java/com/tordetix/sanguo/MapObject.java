package com.tordetix.sanguo;

import com.tordetix.util.GameUtil;

/**
 * The local player's sprite (type 0), created from the role packet and held in GameWorld.player.
 */
public class MapObject extends WorldSprite {
    /**
     * Pixels subtracted from a candidate's distance when SceneMap sorts its select and auto-select
     * lists, by kind of candidate; a larger bias makes that kind win at a greater distance.
     */
    public static int selectBiasNpcLocked;
    public static int autoBiasNpcLocked;
    public static int selectBiasNpc;
    public static int autoBiasNpc;
    public static int selectBiasPlayerLocked;
    public static int autoBiasPlayerLocked;
    public static int selectBiasPlayer;
    public static int autoBiasPlayer;
    public static int selectBiasKnown;
    public static int autoBiasKnown;

    /** Role flag from the role packet. */
    public byte flag;
    /** Role level from the role packet. */
    public int level;
    /** Current target, or null. */
    public GameSprite target;
    /** Sprite compared by identity with props in SceneMap; nothing assigns it, so it stays null. */
    public GameSprite playerSprite;

    private MapObject(int id) {
        super(0, id, id);
    }

    /**
     * Creates the player sprite with the role id as both key and id. In the full game the world
     * script then shows the body with its name label; nothing else in this client can, so it is
     * done here.
     */
    public static MapObject create(int id, String name) {
        MapObject player = new MapObject(id);
        player.setName(name);
        player.setBodyEnabled(true);
        player.setBodyLabelsEnabled(true);
        player.showFloatingText(player.getName(), 0xFFFFFF, null, null);
        return player;
    }

    public void setTarget(GameSprite target) {
        this.target = target;
    }

    public void clearTarget() {
        this.target = null;
    }

    /**
     * Ends an attack by dropping the target.
     */
    public void stopAttack() {
        this.clearTarget();
    }

    /**
     * Called on map load: clears the route.
     */
    public void resetState() {
        this.resetPath();
    }

    /**
     * Called before SceneMap scans for targets; the player has nothing to refresh.
     */
    public void refreshState() {
    }

    /**
     * Pixel coordinate to tile index; a tile is two view cells. Without a view the pixel value is
     * returned.
     */
    public static int toTileIndex(int px) {
        if (GameWorld.gameView == null) {
            return px;
        }
        return px / (2 * GameWorld.gameView.cellWidth);
    }

    /**
     * Low 16 bits of a packed coordinate, doubled on a large UI like the other packet coordinates.
     */
    public static int unpackCoord(int v) {
        int c = v & 0xFFFF;
        if (GameUtil.isLargeUi()) {
            c <<= 1;
        }
        return c;
    }

    /**
     * True would let target searches accept any candidate; no filter is switched off here.
     */
    public static boolean ignoreFilter() {
        return false;
    }

    /**
     * True would make target searches pass over the sprite; none is skipped here.
     */
    public static boolean shouldSkip(GameSprite sprite) {
        return false;
    }
}
