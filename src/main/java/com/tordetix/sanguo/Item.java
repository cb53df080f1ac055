package com.tordetix.sanguo;

/**
 * One item of the game panel drawn by {@link BattleScene}. The meaning of
 * most fields depends on {@link #kind} (one of the BattleScene KIND_* values).
 */
public class Item {
    /** Item id; -1 for a sequence template. */
    public int id;
    /** One of the BattleScene KIND_* values. */
    public byte kind;
    /** Sort key and draw filter. */
    public int layer;
    /** Sprite index, colour, hero id or mode, depending on the kind. */
    public int index;
    /** Frame index, bar fill (x10000), tick interval or row mode, depending on the kind. */
    public int frame;
    public short x, y, width, height;
    /** Draw transform passed to the sprite. */
    public byte anchorX;
    /** Graphics anchor bits. */
    public byte anchorY;
    /** String, int[], Vector of row lines or Integer timer id, depending on the kind. */
    public Object content;
    /** Integer, int[] or Vector of colours, depending on the kind. */
    public Object extra;
    /** int[3] icon data or Font, depending on the kind. */
    public Object aux;
    /** Per-kind animation step or row background. */
    public int state;
    /** Tick of the last animation step. */
    public int lastTick;
    public boolean visible;
    /** Id of the sequence this item was spawned from. */
    public int sequenceId;
    /** Sequence template this item was spawned from, or null. */
    public Item template;

    public Item(int id, byte kind) {
        this.id = id;
        this.kind = kind;
    }
}
