package com.tordetix.cache;

import com.tordetix.graphics.Sprite;
import com.tordetix.net.DataReader;
import com.tordetix.util.GameUtil;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Front of the resource store: files sent by the server are assembled from their chunks and kept
 * in the record-store cache, tagged with their total length; anything not cached is read from the
 * jar.
 */
public class ResourceManager
{
    private RecordResourceCache cache;
    /**
     * Sprites made by loadImage, by resource name.
     */
    private Hashtable images;
    /**
     * Chunks received so far, one ByteArrayOutputStream per resource name.
     */
    private Hashtable partial;
    /**
     * Set by packet 190 once the server has sent its resources.
     */
    private boolean ready;

    public ResourceManager()
    {
        cache = new RecordResourceCache((byte)4, 1048576, "res", false);
        images = new Hashtable();
        partial = new Hashtable();
        cache.load();
    }

    /**
     * The cached copy, else the jar resource, else null.
     */
    public byte[] readBytes(String name)
    {
        byte data[] = cache.get(name);
        if(data == null)
            data = GameUtil.readResourceBytes(name);
        return data;
    }

    /**
     * The alpha flag is not used: the image decoders always keep alpha.
     */
    public Sprite loadImage(String name, boolean alpha)
    {
        Sprite sprite = new Sprite(name);
        images.put(name, sprite);
        return sprite;
    }

    public void unloadImage(String name)
    {
        images.remove(name);
    }

    public void flushCache(boolean close)
    {
        cache.save(close);
    }

    /**
     * Appends one chunk of a resource (packets 192/2382). Once totalLength bytes are in, the whole
     * file is stored under name with totalLength as its tag.
     */
    public void save(String name, int totalLength, byte chunk[])
    {
        ByteArrayOutputStream buffer = (ByteArrayOutputStream)partial.get(name);
        if(buffer == null)
        {
            buffer = new ByteArrayOutputStream(totalLength);
            partial.put(name, buffer);
        }
        buffer.write(chunk, 0, chunk.length);
        if(buffer.size() >= totalLength)
        {
            partial.remove(name);
            cache.put(name, buffer.toByteArray(), totalLength);
        }
    }

    /**
     * Resource manifest (packet 189): int count, then count pairs of name and total length. A
     * cached file whose tag differs from its listed length is marked stale.
     */
    public void handlePacket(DataReader reader)
    {
        int count = reader.readInt();
        for(int i = 0; i < count; i++)
        {
            String name = reader.readString();
            int totalLength = reader.readInt();
            if(cache.getTag(name) != totalLength)
                cache.markStale(name);
        }

    }

    public void setReady(boolean ready)
    {
        this.ready = ready;
    }
}
