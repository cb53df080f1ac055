/*
 * Keeps cache segments in memory instead of storage. Each segment name maps to a table from offset
 * to bytes, and offsets come from one id source shared by all segments. The info blob is held in a
 * single field whatever key is passed. Nothing is written out, so open and close have no work.
 */
package com.tordetix.cache;

import com.tordetix.util.GameUtil;

import java.util.Hashtable;

public class FileResourceCache extends ResourceCache
{
    private GameUtil store;
    private Hashtable segmentsByKey;
    private byte blob[];
    private static final String DB_PATH = "file:///sanguo_res.db";

    /**
     * One table per segment name is made up front. segmentKey builds and caches the names on its
     * first call, so the UI model is read here.
     */
    public FileResourceCache(byte segmentCount, int segmentCapacity, String prefix, boolean deleteOnReplace)
    {
        super(segmentCount, segmentCapacity, prefix, deleteOnReplace);
        store = new GameUtil();
        segmentsByKey = new Hashtable();
        for(int i = 0; i < segmentCount; i++)
        {
            String key = segmentKey(i);
            segmentsByKey.put(key, new Hashtable());
        }

    }

    protected void deleteSegment(String key, int offset)
    {
        Hashtable ht = (Hashtable)segmentsByKey.get(key);
        ht.remove(new Integer(offset));
    }

    protected void clearSegments(String key)
    {
        Hashtable ht = (Hashtable)segmentsByKey.get(key);
        ht.clear();
    }

    protected byte[] readSegment(String key, int offset)
    {
        Hashtable ht = (Hashtable)segmentsByKey.get(key);
        return (byte[])ht.get(new Integer(offset));
    }

    /**
     * The new id becomes the entry offset; ids are unique across all segments, not per segment.
     */
    protected int writeSegment(String key, byte data[])
    {
        int offset = store.nextId();
        Hashtable ht = (Hashtable)segmentsByKey.get(key);
        ht.put(new Integer(offset), data);
        return offset;
    }

    protected byte[] readBlob(String key)
    {
        return blob;
    }

    protected void writeBlob(String key, byte data[])
    {
        blob = data;
    }

    protected void open()
    {
    }

    protected void close()
    {
    }
}
