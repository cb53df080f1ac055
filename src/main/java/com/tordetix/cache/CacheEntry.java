package com.tordetix.cache;

/**
 * Index record for one cached block, stored in segment number segment at offset.
 */
class CacheEntry
{
    String key;
    int offset;
    /**
     * The tag passed to put.
     */
    int tag;
    byte segment;
    boolean stale;
}
