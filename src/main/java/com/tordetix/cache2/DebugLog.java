package com.tordetix.cache2;

import java.util.Hashtable;

public class DebugLog {
    public static boolean enabled = true;

    private static final Hashtable seenKeys = new Hashtable();
    private static int messageCount = 0;

    public static synchronized void log(String message) {
        if (!enabled) {
            return;
        }

        // Only printed messages are numbered, because disabled calls return before this line.
        messageCount++;
        System.out.println("[DBG] [" + messageCount + "] " + message);
    }

    // logs the message only the first time the key is seen
    public static synchronized void logOnce(String key, String message) {
        if (!enabled) {
            return;
        }

        if (seenKeys.get(key) == null) {
            seenKeys.put(key, key);
            log("[once:" + key + "] " + message);
        }
    }

    // logs the message on every n-th call for the key, counting from the first call
    public static synchronized void logEvery(String key, int every, String message) {
        if (!enabled) {
            return;
        }

        // A key first seen by logOnce holds a string, and counts from 0 like a new key.
        Object seenCount = seenKeys.get(key);
        int currentCount = (seenCount instanceof Integer) ? ((Integer)seenCount).intValue() : 0;

        // every must be non-zero or the modulo throws. With every 3 the message prints at counts
        // 0, 3 and 6, so on the 1st, 4th and 7th call.
        if (currentCount % every == 0) {
            log("[" + key + "#" + currentCount + "] " + message);
        }

        seenKeys.put(key, new Integer(currentCount + 1));
    }

    public static synchronized String describe(Throwable t) {
        return String.valueOf(t);
    }
}
