package com.tordetix.cache;

/**
 * Index record for one cached block, stored in segment number segment at offset.
 */
class CacheEntry
{
    String key;
    int offset;
    /**
     * Holds the tag passed to put, not a byte count.
     */
    int size;
    byte segment;
    boolean stale;
}
