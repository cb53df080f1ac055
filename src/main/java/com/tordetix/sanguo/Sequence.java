package com.tordetix.sanguo;

/**
 * A list of item templates that {@link BattleScene} instantiates together.
 */
class Sequence {
    public int id;
    /** Templates in the order they were appended. */
    public Item[] items = new Item[0];
}
