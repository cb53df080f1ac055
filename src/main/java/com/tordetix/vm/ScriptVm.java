/*
 * Stand-in for the game's script VM: it runs no script bytecode. It keeps the handle table that
 * the engine shares with scripts, records every export and function call (count and last
 * arguments per name), and acts on only two calls: a GameWorldAddGameEvent opens the event's
 * environment, and GameCommand 15010 from a loading BattleScene sets that scene running.
 */
package com.tordetix.vm;

import com.tordetix.sanguo.BattleScene;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Handle table plus call recorder standing in for one script VM instance.
 */
public class ScriptVm {
    /** Handle -> object, shared by every VM. AttendantBagUi writes its own ids from HANDLE_LIMIT. */
    public static Hashtable objectTable = new Hashtable();

    /** registerObject and cloneHandle hand out handles from 1 up to, not including, this. */
    private static final int HANDLE_LIMIT = 0x00F00000;

    /** System.identityHashCode(object) -> handle registerObject gave it, so repeats reuse it. */
    private static Hashtable handles = new Hashtable();

    private static int nextHandle = 1;

    /** Name -> Integer number of calls. */
    private Hashtable callCounts = new Hashtable();
    /** Name -> arguments of the last call (int[] or Object[]). */
    private Hashtable lastArgs = new Hashtable();

    /**
     * Constant 4, so both version-gated paths of BattleScene (above 3, at least 2) are on.
     */
    public static int getVersion() {
        return 4;
    }

    /**
     * Returns the object's handle: 0 for null, the old handle if the object is registered
     * already, else a new one.
     */
    public int registerObject(Object obj) {
        if (obj == null) {
            return 0;
        }

        synchronized (objectTable) {
            Integer id = new Integer(System.identityHashCode(obj));
            Integer old = (Integer) handles.get(id);

            if (old != null && objectTable.get(old) == obj) {
                return old.intValue();
            }

            int handle = newHandle(obj);
            handles.put(id, new Integer(handle));
            return handle;
        }
    }

    public Object handleToObject(int handle) {
        return objectTable.get(new Integer(handle));
    }

    public void releaseHandle(int handle) {
        synchronized (objectTable) {
            Integer key = new Integer(handle);
            Object obj = objectTable.remove(key);

            if (obj != null) {
                Integer id = new Integer(System.identityHashCode(obj));

                if (key.equals(handles.get(id))) {
                    handles.remove(id);
                }
            }
        }
    }

    /**
     * Returns a second, new handle for the object behind the given handle.
     */
    public int cloneHandle(int handle) {
        synchronized (objectTable) {
            return newHandle(handleToObject(handle));
        }
    }

    /**
     * Registers the array itself (not a copy) and returns its handle.
     */
    public int restoreFrame(int[] frame) {
        return registerObject(frame);
    }

    /**
     * Registers the string's UTF-8 bytes and returns their handle.
     */
    public int toUtf8Bytes(String s) {
        try {
            return registerObject(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Records the call. GameWorldAddGameEvent {name, 0, params or 0} opens the named environment
     * and then releases both string handles; GameCommand 15010 sent by a BattleScene sets it
     * running (the panel script's job once it has loaded). Every GameCommand's payload handle
     * args[2] is released afterwards.
     */
    public void callExport(String export, int[] args) {
        record(export, args);

        if ("GameWorldAddGameEvent".equals(export)) {
            String name = utf8String(args[0]);
            String params = args[2] == 0 ? null : utf8String(args[2]);
            Environment.open(name, params);
            releaseHandle(args[0]);
            releaseHandle(args[2]);
        } else if ("GameCommand".equals(export)) {
            if (args[1] == 15010) {
                Object sender = handleToObject(args[0]);

                if (sender instanceof BattleScene) {
                    ((BattleScene) sender).setState(BattleScene.RUNNING);
                }
            }

            releaseHandle(args[2]);
        }
    }

    /**
     * Records the call only, under the function id in decimal (export names are never numeric).
     */
    public void callFuncReentrant(int func, int[] args) {
        record(String.valueOf(func), args);
    }

    /**
     * How many times the export (or decimal function id) was called on this VM.
     */
    public int callCount(String name) {
        Integer count = (Integer) callCounts.get(name);
        return count == null ? 0 : count.intValue();
    }

    /**
     * Arguments of the last call of the export (or decimal function id), or null if none.
     */
    public Object lastArgs(String name) {
        return lastArgs.get(name);
    }

    /**
     * Counts the call and keeps its arguments as the last ones for that name.
     */
    synchronized void record(String name, Object args) {
        callCounts.put(name, new Integer(callCount(name) + 1));
        lastArgs.put(name, args);
    }

    /**
     * Puts the object under the next free handle below HANDLE_LIMIT; the caller holds the
     * objectTable lock.
     */
    private static int newHandle(Object obj) {
        Integer key;

        do {
            key = new Integer(nextHandle);
            nextHandle = nextHandle + 1 < HANDLE_LIMIT ? nextHandle + 1 : 1;
        } while (objectTable.containsKey(key));

        objectTable.put(key, obj);
        return key.intValue();
    }

    private String utf8String(int handle) {
        try {
            return new String((byte[]) handleToObject(handle), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
