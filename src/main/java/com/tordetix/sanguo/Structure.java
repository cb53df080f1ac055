package com.tordetix.sanguo;

/**
 * A world unit of type 3 (monster or NPC), 5 (item) or 6 (attendant).
 */
public class Structure extends WorldSprite {
    /**
     * ConfigDef id deciding whether the unit can be targeted: -2 never, -1 always, otherwise the
     * config entry decides.
     */
    public int configId = -1;
    /** True while the unit blocks movement. */
    public boolean blocking;

    public Structure(int type, int key, int id) {
        super(type, key, id);
    }

    /**
     * Creates a unit facing dir. In the full game the server's unit scripts give a type-3 unit its
     * "npc_data", lock it (attackable) and show its body with its name label; nothing else in this
     * client can, so it is done here (the map view shows the label when the unit is near).
     */
    public static Structure create(byte type, int key, int id, int dir) {
        Structure structure = new Structure(type, key, id);
        structure.body.setDirection(dir);
        if (type == 3) {
            structure.putUserData("npc_data", new int[]{0, 0});
            structure.setLocked(true);
            structure.setBodyEnabled(true);
            structure.showFloatingText(structure.getName(), 0xFFFF00, null, null);
        }
        return structure;
    }
}
