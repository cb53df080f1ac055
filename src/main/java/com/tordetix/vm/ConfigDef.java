/*
 * Stand-in for the game's script VM: it runs no script bytecode. ConfigDef stands in for the
 * script-side config store: it keeps the values in memory only (nothing is persisted) and keeps
 * one ConfigDef per config id, whose kind byte is all the engine reads.
 */
package com.tordetix.vm;

import java.util.Hashtable;

/**
 * In-memory config store (static part) and one config definition (instance part).
 */
public class ConfigDef {
    /** Config id -> ConfigDef. */
    private static Hashtable defs = new Hashtable();
    /** First int argument -> the value stored with it last. */
    private static Hashtable values = new Hashtable();
    /** The VM the store was bound to; kept only. */
    private static ScriptVm vm;

    /** Type-5 targets whose config has kind 0 or 2 are rejected (SceneMap). */
    public byte kind;
    /** The array last given to apply(); kept only. */
    private int[] data;

    public static void bind(ScriptVm scriptVm) {
        vm = scriptVm;
    }

    /** Called every world pass; nothing to do without a script. */
    public static void update() {
    }

    /**
     * Returns the config of that id; an unknown id gives a new one if create is set, else null.
     */
    public static ConfigDef find(int id, boolean create) {
        Integer key = new Integer(id);
        ConfigDef def = (ConfigDef) defs.get(key);

        if (def == null && create) {
            def = new ConfigDef();
            defs.put(key, def);
        }

        return def;
    }

    public static void saveState(int key, int id) {
        values.put(new Integer(key), new Integer(id));
    }

    public static void writeBlock(int key, int a, int b, int c, byte[] bytes) {
        values.put(new Integer(key), new Object[] { new int[] { a, b, c }, bytes });
    }

    public static void storeRecord(int key, int a, int b, int c) {
        values.put(new Integer(key), new int[] { a, b, c });
    }

    public static void storeTriple(int key, int a, int b) {
        values.put(new Integer(key), new int[] { a, b });
    }

    public static void writeBytes(int key, byte[] bytes) {
        values.put(new Integer(key), bytes);
    }

    public static void storeIntTriple(int key, int a, int b) {
        values.put(new Integer(key), new int[] { a, b });
    }

    /**
     * Returns the string stored under key, or dflt if there is none.
     */
    public static String readString(int key, String dflt) {
        Object value = values.get(new Integer(key));
        return value instanceof String ? (String) value : dflt;
    }

    /** Nothing is persisted, so there is nothing to write out. */
    public static void flush() {
    }

    public void apply(int[] values) {
        data = values;
    }

    public void setByte(byte value) {
        kind = value;
    }

    public int getValue() {
        return kind;
    }
}
