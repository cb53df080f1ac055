/*
 * Tests the cache that keeps server-sent files in record stores: chunks land in the resD_ stores,
 * a flush writes an info record a new ResourceManager reads back, and a manifest giving a file
 * another length hides the cached copy until a new one arrives. RecordResourceCache wipes its
 * stores when the info record's version or length is off. AsyncLoader is checked too: a failed map
 * build is retried with the next bytes, and clear() neither rereads nor rewrites callbacks being
 * written. Tests needing the world enter it; the rest only start the emulator.
 */
package com.tordetix.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.sanguo.WorldFixture;
import com.tordetix.util.GameUtil;

public class ResourceCacheTest {

    @Test
    public void chunksSentByTheServerAreStoredInTheRecordStores() throws Exception {
        WorldFixture.enter();
        // Each test uses its own name and seed, so files from other tests can't satisfy its
        // checks.
        byte[] file = bytes(250, 1);
        WorldFixture.sendFile("cachetest-a.bin", file);
        assertTrue(Emulator.await(() -> Arrays.equals(file, GameMain.resourceManager.readBytes("cachetest-a.bin"))));
        // inRecordStores matches whole records, so the 250 bytes must sit as one record in resD_1
        // to resD_4.
        assertTrue(inRecordStores(file));
    }

    @Test
    public void flushedCacheIsReadBackByANewManager() throws Exception {
        WorldFixture.enter();
        byte[] file = bytes(130, 2);
        WorldFixture.sendFile("cachetest-b.bin", file);
        assertTrue(Emulator.await(() -> GameMain.resourceManager.readBytes("cachetest-b.bin") != null));
        // Writes the cache out, so the info record and data exist in the stores for the checks
        // below.
        GameMain.resourceManager.flushCache(true);
        // the info record starts with its own length, then the client version
        byte[] info = GameUtil.getTaggedRecord("resD_info", (byte) 0);
        // The 4-byte length at offset 0 must equal the record's own size.
        assertEquals(info.length, DataReader.readLength(info, 0, 4));
        assertEquals(GameMain.getClientVersion(), new DataInputStream(new ByteArrayInputStream(info, 4, info.length - 4)).readUTF());
        // A new manager holds nothing in memory, so this read can only come from the stores.
        assertArrayEquals(file, new ResourceManager().readBytes("cachetest-b.bin"));
    }

    @Test
    public void manifestWithAnotherLengthMarksTheCachedCopyStale() throws Exception {
        WorldFixture.enter();
        byte[] same = bytes(100, 3);
        WorldFixture.sendFile("cachetest-c.bin", same);
        WorldFixture.sendFile("cachetest-d.bin", bytes(100, 4));
        assertTrue(Emulator.await(() -> GameMain.resourceManager.readBytes("cachetest-c.bin") != null
                && GameMain.resourceManager.readBytes("cachetest-d.bin") != null));
        // Two name and length pairs: c's 100 matches its cached copy, d's 101 does not.
        DataReader manifest = new DataReader(189);
        manifest.writeInt(2);
        manifest.writeString("cachetest-c.bin");
        manifest.writeInt(100);
        manifest.writeString("cachetest-d.bin");
        manifest.writeInt(101);
        Emulator.send(manifest);
        // d now reads as null, while c keeps its bytes.
        assertTrue(Emulator.await(() -> GameMain.resourceManager.readBytes("cachetest-d.bin") == null));
        assertArrayEquals(same, GameMain.resourceManager.readBytes("cachetest-c.bin"));
        // the new version sent afterwards replaces the stale copy
        byte[] fresh = bytes(101, 5);
        WorldFixture.sendFile("cachetest-d.bin", fresh);
        assertTrue(Emulator.await(() -> Arrays.equals(fresh, GameMain.resourceManager.readBytes("cachetest-d.bin"))));
    }

    /** On own stores ("tst"), so the world's resources in "res" stay. */
    @Test
    public void anotherClientVersionOrABadInfoLengthWipesTheStores() throws Exception {
        Emulator.start();
        byte[] file = bytes(40, 6);
        // The "tst" prefix gives this cache its own stores, tstD_1 and tstD_info.
        RecordResourceCache cache = new RecordResourceCache((byte) 2, 1000, "tst", false);
        cache.load();
        cache.put("x", file, 40);
        cache.save(false);
        // Rebuilds the info record with "0.1-old" in place of the client version and the rest
        // copied as is; the length is written as 0 and filled in once the size is known.
        byte[] info = GameUtil.getTaggedRecord("tstD_info", (byte) 0);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(info, 4, info.length - 4));
        in.readUTF();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeUTF("0.1-old");
        while (in.available() > 0)
            out.write(in.read());
        byte[] oldInfo = bytes.toByteArray();
        DataReader.writeLength(oldInfo.length, oldInfo, 0, 4);
        GameUtil.putTaggedRecord("tstD_info", oldInfo, (byte) 0);

        cache = new RecordResourceCache((byte) 2, 1000, "tst", false);
        // A version mismatch still loads, but drops the entry and deletes both stores.
        assertTrue(cache.load());
        assertFalse(cache.contains("x"));
        assertFalse(storeExists("tstD_1"));
        assertFalse(storeExists("tstD_info"));

        cache.put("x", file, 40);
        cache.save(false);
        byte[] good = GameUtil.getTaggedRecord("tstD_info", (byte) 0);
        // One extra byte makes the stored length disagree with the record size.
        GameUtil.putTaggedRecord("tstD_info", Arrays.copyOf(good, good.length + 1), (byte) 0);
        cache = new RecordResourceCache((byte) 2, 1000, "tst", false);
        // This time load reports false, and the entry and data store are gone again.
        assertFalse(cache.load());
        assertFalse(cache.contains("x"));
        assertFalse(storeExists("tstD_1"));
    }

    /** A map file that fails to build keeps its request, which builds the next bytes given. */
    @Test
    public void mapBuildFailureIsRetriedWithTheNextBytes() throws Exception {
        Emulator.start();
        AsyncLoader loader = new AsyncLoader();
        // One byte can't be built as a map, so the first attempt fails.
        GameWorld.cachedBytes = new byte[] { 0 };
        loader.enqueue(AsyncLoader.TYPE_MAP, "map", null);
        // Gives the loader time to fail before the valid file is put in place.
        Thread.sleep(300);
        GameWorld.cachedBytes = WorldFixture.mapFile(0);
        // cachedBytes going back to null is taken as the sign the kept request built the new
        // bytes.
        assertTrue(Emulator.await(() -> GameWorld.cachedBytes == null));
    }

    /**
     * While the worker writes queued callbacks, the bytes of one already written read as null, and
     * clear() waits for the worker instead of writing them again.
     */
    @Test
    public void callbacksBeingWrittenAreNeitherReadNorWrittenAgain() throws Exception {
        Emulator.start();
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger writes = new AtomicInteger();
        // Counts segment writes and holds the 2-byte callback's write until release, so the test
        // can act while it is in progress.
        RecordResourceCache cache = new RecordResourceCache((byte) 2, 1000, "tcb", false) {
            protected int writeSegment(String segment, byte[] data) {
                writes.incrementAndGet();
                if (data.length == 2) {
                    writing.countDown();
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                return super.writeSegment(segment, data);
            }
        };
        AsyncLoader loader = new AsyncLoader();
        // "a" has 1 byte and "b" 2, which is how the override tells them apart.
        loader.enqueueCallback(AsyncLoader.TYPE_CALLBACK, cache, "a", new byte[1], 1);
        loader.enqueueCallback(AsyncLoader.TYPE_CALLBACK, cache, "b", new byte[2], 2);
        Thread.sleep(300); // both flushed into the callback queue, which waits for a pause
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread clearer = new Thread(() -> {
            try {
                loader.clear();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        // The callback queue waits for a pause, so this starts the writes.
        GameWorld.paused = true;
        try {
            assertTrue(writing.await(5, TimeUnit.SECONDS));
            // "a" is already written, so its bytes read as null.
            assertNull(loader.getCachedBytes("a"));
            clearer.start();
            // Gives clear() time to reach the write still in progress.
            Thread.sleep(200);
        } finally {
            // In finally, so the held write and the clearer end even when an assertion fails.
            release.countDown();
            clearer.join(5000);
            GameWorld.paused = false;
        }
        assertNull(failure.get());
        // One write per callback: clear() wrote neither again.
        assertEquals(2, writes.get());
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 7 + seed);
        return b;
    }

    private static boolean storeExists(String name) {
        // listRecordStores gives null when no store exists, which counts as absent.
        String[] names = RecordStore.listRecordStores();
        return names != null && Arrays.asList(names).contains(name);
    }

    private static boolean inRecordStores(byte[] file) throws Exception {
        // Scans only resD_1 to resD_4, skipping missing stores and closing each opened one in
        // finally.
        for (int i = 1; i <= 4; i++) {
            if (!storeExists("resD_" + i))
                continue;
            RecordStore rs = RecordStore.openRecordStore("resD_" + i, false);
            try {
                RecordEnumeration e = rs.enumerateRecords(null, null, false);
                while (e.hasNextElement())
                    if (Arrays.equals(file, e.nextRecord()))
                        return true;
            } finally {
                rs.closeRecordStore();
            }
        }
        return false;
    }
}
