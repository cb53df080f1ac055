package com.tordetix.sanguo;

/**
 * A map prop, held in GameWorld.effects; sprite type 9, the prop kind of SceneMap's draw list.
 */
public class Prop extends WorldSprite {
    /** True while the player touches the prop, so command 10140 is sent once per touch. */
    public boolean touching;

    private Prop(int type, int index) {
        super(9, type, index);
    }

    /**
     * Creates a prop of the map's prop type at (x, y); index is its position in the map's prop
     * list.
     */
    public static Prop create(int type, int x, int y, int index) {
        Prop prop = new Prop(type, index);
        prop.body.setPosition(x, y);
        return prop;
    }
}
