/*
 * Keeps a keyed byte cache spread over a fixed number of segments, each with a byte capacity;
 * subclasses supply the storage for segment records and one info blob. put places data in the
 * first segment with room. When none has room, put wipes the segment chosen by
 * findMostWastedSegment and evicts its entries. get reads the record back, falling back to bytes
 * still queued in the AsyncLoader. save persists the in-memory index and per-segment counters into
 * the info blob, with a length prefix and the client version. load restores them, wiping storage
 * on a length or version mismatch.
 */
package com.tordetix.cache;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.GameMain;
import com.tordetix.util.GameUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ResourceCache
{
    /**
     * A byte, so entry segment numbers fit CacheEntry.segment.
     */
    private byte segmentCount;
    /**
     * Largest size of one entry and of each segment's total; longer data is never stored.
     */
    private int segmentCapacity;
    /**
     * Key to CacheEntry; evictSegment replaces it with a new table.
     */
    private Hashtable index;
    /**
     * The same array as segmentKeys once segmentKey has built it, and null before that.
     */
    protected String segmentNames[];
    /**
     * put adds each write's length to both used and waste. Replacing a key without deleteOnReplace
     * subtracts the new length from waste only, so used minus waste grows by that length.
     */
    private int segmentUsed[];
    private int segmentWaste[];
    /**
     * When set, replacing a key deletes its old record and also subtracts the new length from
     * used.
     */
    private boolean deleteOnReplace;
    /**
     * Set by put and cleared by load and save; save writes nothing while it is false.
     */
    private boolean dirty;
    private final String prefix;
    /**
     * Built on the first segmentKey call and kept, so the UI model at that moment fixes every
     * segment name.
     */
    private String segmentKeys[];
    private String infoKey;

    public ResourceCache(byte segmentCount, int segmentCapacity, String prefix, boolean deleteOnReplace)
    {
        this.segmentCount = segmentCount;
        this.segmentCapacity = segmentCapacity;
        this.deleteOnReplace = deleteOnReplace;
        dirty = false;
        index = new Hashtable();
        this.prefix = prefix;
        segmentUsed = new int[segmentCount];
        segmentWaste = new int[segmentCount];
        for(int i = 0; i < segmentCount; i++)
        {
            segmentUsed[i] = 0;
            segmentWaste[i] = 0;
        }

    }

    /**
     * Returns the first letter of the UI model plus an underscore, or an empty string when the
     * model is null, empty or its lookup throws. For example, a model of Abc gives A_.
     */
    private String uiPrefix()
    {
        String model = null;
        try
        {
            model = GameMain.getUIModel();
        }
        catch(Throwable e) { }
        if(model == null || model.length() == 0)
            return "";
        return (new StringBuffer()).append(model.substring(0, 1)).append("_").toString();
    }

    /**
     * A name is prefix, UI prefix, then the 1-based segment number zero-padded to the digit count
     * of segmentCount. Example: prefix res, empty UI prefix, count 12 gives 2 digits. Index 0
     * builds 00001, keeps the last two characters 01 and gives res01; index 11 gives res12.
     */
    protected String segmentKey(int index)
    {
        if(segmentKeys == null)
        {
            String keys[] = new String[segmentCount];
            int digits = String.valueOf(segmentCount).length();
            String ui = uiPrefix();
            for(int i = 0; i < segmentCount; i++)
            {
                String num = (new StringBuffer()).append("0000").append(i + 1).toString();
                keys[i] = (new StringBuffer()).append(prefix).append(ui).append(num.substring(num.length() - digits)).toString();
            }

            segmentKeys = keys;
            segmentNames = keys;
        }
        return segmentKeys[index];
    }

    /**
     * Cached after its first build, like the segment names.
     */
    protected String infoKey()
    {
        if(infoKey == null)
            infoKey = (new StringBuffer()).append(prefix).append(uiPrefix()).append("info").toString();
        return infoKey;
    }

    /**
     * Deletes the info and segment stores through GameUtil directly, not through the subclass
     * hooks, and leaves the in-memory index as it is.
     */
    public synchronized void clearStorage()
    {
        GameUtil.deleteRecordStore(infoKey());
        for(int i = 0; i < segmentCount; i++)
            GameUtil.deleteRecordStore(segmentKey(i));

    }

    /**
     * Counters and index are reset first, so with no blob or a bad one the cache starts empty.
     * Returns true only when a version mismatch wiped storage; a length mismatch also wipes
     * storage but returns false.
     */
    public synchronized boolean load()
    {
        boolean bReset = false;
        index.clear();
        for(int j = 0; j < segmentCount; j++)
        {
            segmentUsed[j] = 0;
            segmentWaste[j] = 0;
        }

        open();
        byte blob[] = readBlob(infoKey());
        if(blob != null)
        {
            // The first four bytes hold the total length of the info blob.
            int len = (int)DataReader.readLength(blob, 0, 4);
            // A blob whose prefix disagrees with its real length is treated as corrupt, and all
            // storage is wiped.
            if(len != blob.length)
            {
                clearStorage();
            } else
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(blob, 4, blob.length - 4);
                DataInputStream dis = new DataInputStream(bais);
                try
                {
                    String clientVersion = GameUtil.readUtfLong(dis);
                    if(!GameMain.getClientVersion().equals(clientVersion))
                    {
                        GameUtil.deleteRecordStore(infoKey());
                        for(int j = 0; j < segmentCount; j++)
                            GameUtil.deleteRecordStore(segmentKey(j));

                        bReset = true;
                    } else
                    {
                        // Counter pairs come first, then the entries, in the order save writes
                        // them; a read error keeps the entries read before it.
                        for(int j = 0; j < segmentCount; j++)
                        {
                            segmentUsed[j] = dis.readInt();
                            segmentWaste[j] = dis.readInt();
                        }

                        int entrycount = dis.readInt();
                        for(int j = 0; j < entrycount; j++)
                        {
                            CacheEntry centry = new CacheEntry();
                            centry.key = GameUtil.readUtfLong(dis);
                            centry.segment = dis.readByte();
                            centry.offset = dis.readInt();
                            centry.tag = dis.readInt();
                            index.put(centry.key, centry);
                        }

                    }
                }
                catch(Exception ex) { }
                finally
                {
                    try
                    {
                        if(dis != null)
                            dis.close();
                    }
                    catch(Exception ex) { }
                }
            }
        }
        // Cleared even after a partial read, so the index is rewritten only after the next put.
        dirty = false;
        return bReset;
    }

    /**
     * Does nothing unless a put came after the last load or save. Writes the version, used and
     * waste for each segment, the entry count, then each entry's key, segment, offset and tag.
     * Stale marks are not written. close runs only when writing succeeds; a write exception is
     * swallowed, and dirty is cleared anyway.
     */
    public synchronized void save(boolean close)
    {
        if(!dirty)
            return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeUTF(GameMain.getClientVersion());
            for(int i = 0; i < segmentCount; i++)
            {
                dos.writeInt(segmentUsed[i]);
                dos.writeInt(segmentWaste[i]);
            }

            dos.writeInt(index.size());
            Enumeration e = index.elements();
            while(e.hasMoreElements())
            {
                CacheEntry centry = (CacheEntry)e.nextElement();
                dos.writeUTF(centry.key);
                dos.writeByte(centry.segment);
                dos.writeInt(centry.offset);
                dos.writeInt(centry.tag);
            }
            byte blob[] = baos.toByteArray();
            // Reserve four leading bytes for the length prefix.
            byte[] tmp = new byte[4 + blob.length];
            System.arraycopy(blob, 0, tmp, 4, blob.length);
            blob = tmp;
            // The stored length includes the four prefix bytes, which matches load's check against
            // blob.length. For example, 60 bytes of content give a 64-byte blob with 64 in its
            // prefix.
            DataReader.writeLength(blob.length, blob, 0, 4);
            writeBlob(infoKey(), blob);
            if(close)
                close();
        }
        catch(Exception ex) { }
        finally
        {
            try
            {
                if(dos != null)
                    dos.close();
            }
            catch(Exception ex) { }
        }
        dirty = false;
    }

    /**
     * Data longer than segmentCapacity is ignored, leaving any old entry for the key in place and
     * dirty unchanged.
     */
    public synchronized void put(String key, byte data[], int tag)
    {
        if(data.length > segmentCapacity)
            return;
        CacheEntry entry = (CacheEntry)index.get(key);
        if(entry != null)
        {
            segmentWaste[entry.segment] -= data.length;
            if(deleteOnReplace)
            {
                segmentUsed[entry.segment] -= data.length;
                deleteSegment(segmentKey(entry.segment), entry.offset);
            }
        } else
        {
            entry = new CacheEntry();
            entry.key = key;
        }
        // A replaced key reuses its entry object and may move to another segment. Without
        // deleteOnReplace, its old record stays in storage.
        entry.segment = findSegmentWithRoom(data.length);
        entry.tag = tag;
        entry.stale = false;
        // No segment has room, so one is wiped and its entries leave the index, possibly including
        // this key's earlier entry; the entry is put back below.
        if(entry.segment < 0)
        {
            entry.segment = findMostWastedSegment();
            clearSegments(segmentKey(entry.segment));
            evictSegment(entry.segment);
        }
        segmentUsed[entry.segment] += data.length;
        segmentWaste[entry.segment] += data.length;
        entry.offset = writeSegment(segmentKey(entry.segment), data);
        // A negative offset means the write failed. The key is then removed from the index, though
        // the counters keep the added length.
        if(entry.offset >= 0)
            index.put(key, entry);
        else
            index.remove(key);
        dirty = true;
    }

    /**
     * Falls back to AsyncLoader bytes when the entry is missing or stale, or its record reads as
     * null. This lets bytes queued through enqueueCallback be read before they are written.
     */
    public synchronized byte[] get(String key)
    {
        byte data[] = null;
        CacheEntry centry = (CacheEntry)index.get(key);
        if(centry != null && !centry.stale)
            data = readSegment(segmentKey(centry.segment), centry.offset);
        if(data == null)
            data = GameMain.resourceAsynLoader.getCachedBytes(key);
        return data;
    }

    /**
     * Copies the keys into a new Vector, so a caller can iterate over them while the cache
     * changes.
     */
    public Vector keys()
    {
        Vector v = new Vector();
        Enumeration e = index.keys();
        while(e.hasMoreElements())
            v.addElement(e.nextElement());
        return v;
    }

    /**
     * Returns 0 for an unknown key, which a caller cannot tell apart from a stored tag of 0.
     */
    public int getTag(String key)
    {
        CacheEntry centry = (CacheEntry)index.get(key);
        if(centry != null)
            return centry.tag;
        else
            return 0;
    }

    /**
     * Marks the entry only in memory until put rewrites the key; get skips it meanwhile.
     */
    public void markStale(String key)
    {
        CacheEntry centry = (CacheEntry)index.get(key);
        if(centry != null)
            centry.stale = true;
    }

    /**
     * True for stale entries too, unlike get.
     */
    public boolean contains(String key)
    {
        CacheEntry centry = (CacheEntry)index.get(key);
        return centry != null;
    }

    /**
     * First fit in segment order, returning -1 when no segment can take nbytes more. Example:
     * capacity 100, used 90 and 40, nbytes 20. Segment 0 fails at 110, and segment 1 fits at 60.
     */
    private byte findSegmentWithRoom(int nbytes)
    {
        byte segment = -1;
        for(int i = 0; i < segmentCount; i++)
            if(segmentUsed[i] + nbytes <= segmentCapacity)
            {
                segment = (byte)i;
                break;
            }

        return segment;
    }

    /**
     * Picks the largest used minus waste, the first segment on ties, and 0 when no difference is
     * above zero. Example: used 100 and 80, waste 100 and 20. The differences are 0 and 60, so
     * segment 1 is picked.
     */
    private byte findMostWastedSegment()
    {
        byte segment = 0;
        int most = 0;
        for(int i = 0; i < segmentCount; i++)
            if(segmentUsed[i] - segmentWaste[i] > most)
            {
                most = segmentUsed[i] - segmentWaste[i];
                segment = (byte)i;
            }

        return segment;
    }

    /**
     * Builds a new index without the segment's entries instead of removing them during
     * enumeration, then zeroes its counters.
     */
    private void evictSegment(int segment)
    {
        Hashtable ht = new Hashtable();
        Enumeration e = index.elements();
        while(e.hasMoreElements())
        {
            CacheEntry entry = (CacheEntry)e.nextElement();
            if(entry.segment != segment)
                ht.put(entry.key, entry);
        }
        index = ht;
        segmentUsed[segment] = 0;
        segmentWaste[segment] = 0;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    /**
     * Deletes the info and segment stores, then reloads from whatever readBlob still returns.
     */
    public void reset()
    {
        GameUtil.deleteRecordStore(infoKey());
        for(int i = 0; i < segmentCount; i++)
            GameUtil.deleteRecordStore(segmentKey(i));

        load();
    }

    /**
     * Storage hooks: one blob per key for the info record, and segment records addressed by the
     * offset that writeSegment returns.
     */
    protected abstract byte[] readBlob(String key);

    protected abstract void writeBlob(String key, byte data[]);

    protected abstract byte[] readSegment(String key, int offset);

    protected abstract int writeSegment(String key, byte data[]);

    protected abstract void deleteSegment(String key, int offset);

    protected abstract void clearSegments(String key);

    protected abstract void open();

    protected abstract void close();
}
