/*
 * Stores cache segments and the info blob through GameUtil record-store helpers. Each segment name
 * is a store, offsets are the record ids from addRecord, and the info blob is a tagged record
 * under tag 0. clearSegments deletes the whole store for a segment.
 */
package com.tordetix.cache;

import com.tordetix.util.GameUtil;

public class RecordResourceCache extends ResourceCache
{

    public RecordResourceCache(byte segmentCount, int segmentCapacity, String prefix, boolean deleteOnReplace)
    {
        super(segmentCount, segmentCapacity, prefix, deleteOnReplace);
    }

    protected void deleteSegment(String segment, int offset)
    {
        GameUtil.deleteRecord(segment, offset);
    }

    protected void clearSegments(String segment)
    {
        GameUtil.deleteRecordStore(segment);
    }

    protected byte[] readSegment(String segment, int offset)
    {
        return GameUtil.getRecord(segment, offset);
    }

    /**
     * The returned id becomes the entry offset; a negative return makes put drop the key from the
     * index.
     */
    protected int writeSegment(String segment, byte data[])
    {
        return GameUtil.addRecord(segment, data);
    }

    protected byte[] readBlob(String key)
    {
        return GameUtil.getTaggedRecord(key, (byte)0);
    }

    protected void writeBlob(String key, byte data[])
    {
        GameUtil.putTaggedRecord(key, data, (byte)0);
    }

    protected void open()
    {
    }

    protected void close()
    {
    }
}
