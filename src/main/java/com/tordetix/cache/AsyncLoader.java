/*
 * Runs a background worker thread that serves load requests queued by game code. The requests read
 * resource bytes, load images and sprites, run script files, build the world, the player role and
 * the map, or write bytes into a ResourceCache. Callers add requests to pendingRequests through
 * enqueue or enqueueCallback. On each pass, run moves them with flushPending into loadQueue, or
 * into callbackQueue for cache writes, and registers them in requestsById. The worker handles only
 * the head of loadQueue per pass, and writes all queued cache writes together in processCallbacks,
 * but only while GameWorld.paused is set. Callers poll isDone with the id from enqueue, then
 * collect bytes or images with takeResult; each pass also hands at most one packet from
 * segmentQueue to GameUtil.storeResource.
 */
package com.tordetix.cache;

import com.tordetix.cache2.DebugLog;
import com.tordetix.net.DataReader;
import com.tordetix.engine.MapLoader;
import com.tordetix.engine.SpriteRegistry;
import com.tordetix.graphics.Sprite;
import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.sanguo.MapObject;
import com.tordetix.sanguo.SanguoMIDlet;
import com.tordetix.sanguo.SceneMap;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.Environment;
import com.tordetix.vm.ScriptVm;

import java.util.Hashtable;
import java.util.Vector;

public class AsyncLoader
    implements Runnable
{

    /**
     * Source of request ids through nextId; the ids also key requestsById and fill loadQueue and
     * callbackQueue.
     */
    private GameUtil idGenerator;
    /**
     * Requests added by callers and not yet seen by the worker. Guarded by its own lock, separate
     * from the loadQueue lock that the worker holds for a whole load step.
     */
    private Vector pendingRequests;
    /**
     * Ids of non-callback requests in arrival order; the worker handles only the first one on each
     * pass.
     */
    private Vector loadQueue;
    /**
     * Id to request for everything flushed or indexed early. Entries leave through takeResult,
     * TYPE_SPRITE and TYPE_RELEASE handling, processCallbacks or clear.
     */
    private Hashtable requestsById;
    /**
     * Ids of TYPE_CALLBACK and TYPE_FLAG_CALLBACK requests waiting for processCallbacks.
     */
    private Vector callbackQueue;
    /**
     * Cache key to the id of a TYPE_CALLBACK request not yet written, read by getCachedBytes. A
     * later write for the same key replaces the earlier id.
     */
    private Hashtable idByName;
    /**
     * Kinds 0 to 7 and 100 to 101 go through loadQueue and the worker's switch; 110 and 111 go to
     * callbackQueue and are handled by processCallbacks.
     */
    public static final byte TYPE_RAW_BYTES = 0;
    public static final byte TYPE_IMAGE_PLAIN = 1;
    public static final byte TYPE_IMAGE_ALPHA = 2;
    public static final byte TYPE_ETF = 3;
    public static final byte TYPE_WORLD = 4;
    public static final byte TYPE_ROLE = 5;
    public static final byte TYPE_MAP = 6;
    public static final byte TYPE_WORLD_READY = 7;
    public static final byte TYPE_SPRITE = 100;
    public static final byte TYPE_RELEASE = 101;
    public static final byte TYPE_CALLBACK = 110;
    public static final byte TYPE_FLAG_CALLBACK = 111;
    /**
     * Packets added from outside; each pass removes the head, and only opcodes 192 and 2382 are
     * passed on for storing, the rest are dropped.
     */
    public static Vector segmentQueue = new Vector();
    /**
     * Set while TYPE_MAP builds the map loader; TYPE_WORLD_READY does nothing while it is set.
     */
    boolean worldBuilding;

    /**
     * The thread is started last, after every field is set, because run reads the queues at once.
     */
    public AsyncLoader()
    {
        idGenerator = new GameUtil();
        pendingRequests = new Vector();
        loadQueue = new Vector();
        requestsById = new Hashtable();
        callbackQueue = new Vector();
        idByName = new Hashtable();
        worldBuilding = false;
        (new Thread(this)).start();
    }

    /**
     * Holding the loadQueue lock keeps the worker out of its flush and load step while the queues
     * are wiped. Queued cache writes are first written by processCallbacks so they are not lost.
     * Loaded but uncollected results in requestsById are dropped, so a later takeResult for them
     * returns null. Requests still in pendingRequests survive and are flushed on the next pass.
     */
    public void clear()
    {
        synchronized(loadQueue)
        {
            processCallbacks();
            loadQueue.removeAllElements();
            callbackQueue.removeAllElements();
            idByName.clear();
            requestsById.clear();
        }
    }

    /**
     * Returns the bytes of a TYPE_CALLBACK request whose write has not run yet, so readers see
     * data between enqueueCallback and the write. Returns null once processCallbacks has written
     * the request, which it removes before it clears idByName.
     */
    public byte[] getCachedBytes(String key)
    {
        // A name whose id no longer maps to a request, because it was already written and removed,
        // falls through to null.
        Integer loadId = (Integer)idByName.get(key);
        if(loadId != null)
        {
            LoadRequest loadRequest = (LoadRequest)requestsById.get(loadId);
            return loadRequest != null ? loadRequest.data : null;
        }
        else
        {
            return null;
        }
    }

    /**
     * For TYPE_CALLBACK the flag becomes the tag given to put. For TYPE_FLAG_CALLBACK a flag of 1
     * makes save close the storage.
     */
    public void enqueueCallback(byte requestType, ResourceCache cache, String key, byte[] data, int flag)
    {
        // TYPE_CALLBACK requests are indexed here at once, before the worker flushes them, so
        // getCachedBytes can return their bytes immediately.
        synchronized(pendingRequests)
        {
            LoadRequest request = new LoadRequest(this);
            request.id = idGenerator.nextId();
            request.kind = requestType;
            request.done = false;
            request.name = key;
            request.data = data;
            request.callback = cache;
            request.intArg = flag;
            pendingRequests.addElement(request);
            if(request.kind == TYPE_CALLBACK)
            {
                idByName.put(request.name, new Integer(request.id));
                requestsById.put(new Integer(request.id), request);
            }
        }
    }

    /**
     * Returns the id to poll with isDone. Only TYPE_SPRITE keeps the given bytes; every other kind
     * starts empty and gets its result from the worker. Until the worker's next flushPending, the
     * id is not in requestsById, so isDone reports false.
     */
    public int enqueue(byte requestType, String key, byte[] data)
    {
        synchronized(pendingRequests)
        {
            LoadRequest request = new LoadRequest(this);
            request.id = idGenerator.nextId();
            request.kind = requestType;
            request.done = false;
            request.name = key;
            request.data = null;
            request.image = null;
            request.callback = null;
            switch(requestType)
            {
            case TYPE_SPRITE:
                request.data = data;
                break;

            }
            pendingRequests.addElement(request);
            return request.id;
        }
    }

    /**
     * A non-negative id reports the request's done flag. An id that is not found reads as not
     * done: not flushed yet, already collected, or removed by the worker after a sprite or
     * release. The id -2 asks whether callbackQueue is empty, and any other negative id gives
     * false.
     */
    public boolean isDone(int requestId)
    {
        if(requestId >= 0)
        {
            LoadRequest request = (LoadRequest)requestsById.get(new Integer(requestId));
            if(request != null)
            {
                return request.done;
            }
            else
            {
                return false;
            }
        }
        if(requestId == -2)
            if(callbackQueue.size() > 0)
            {
                return false;
            }
            else
            {
                return true;
            }
        return false;
    }

    /**
     * Removes the request whatever its kind, so a second call with the same id returns null. Only
     * raw bytes and images come back; other kinds give null. It does not check done. If called
     * before the worker reaches the id, it returns null data, and the worker later finds no
     * request for that id and drops it.
     */
    public Object takeResult(int requestId)
    {
        LoadRequest request = (LoadRequest)requestsById.get(new Integer(requestId));
        if(request != null)
        {
            requestsById.remove(new Integer(requestId));
            switch(request.kind)
            {
            case TYPE_RAW_BYTES:
                return request.data;

            case TYPE_IMAGE_PLAIN:
            case TYPE_IMAGE_ALPHA:
                return request.image;

            }
        }
        return null;
    }

    /**
     * Called only by the worker, with the loadQueue lock held. It takes the pendingRequests lock
     * and moves every pending request to the queue for its kind, keeping arrival order. For
     * TYPE_CALLBACK it maps the name to the id again, so the newest write for a key is the one
     * getCachedBytes sees.
     */
    private void flushPending()
    {
        synchronized(pendingRequests)
        {
            int count = pendingRequests.size();
            if(count > 0)
            {
                for(int i = 0; i < count; i++)
                {
                    LoadRequest request = (LoadRequest)pendingRequests.elementAt(i);
                    switch(request.kind)
                    {
                    case TYPE_CALLBACK:
                    case TYPE_FLAG_CALLBACK:
                        callbackQueue.addElement(new Integer(request.id));
                        if(request.kind == TYPE_CALLBACK)
                            idByName.put(request.name, new Integer(request.id));
                        break;

                    default:
                        loadQueue.addElement(new Integer(request.id));
                        break;
                    }
                    requestsById.put(new Integer(request.id), request);
                }

                pendingRequests.removeAllElements();
            }
        }
    }

    /**
     * Loops until SanguoMIDlet.isRun is false. Each pass throttles, takes one packet, flushes and
     * runs the head load request, and writes cache callbacks if the game is paused. It then sleeps
     * 20 ms while loads remain, or 80 ms otherwise. An exception in a pass is logged and the loop
     * goes on.
     */
    public void run()
    {
        int skippedPasses = 0;
        do
        {
            if(!SanguoMIDlet.isRun)
                break;
            try
            {
                // While the game is in its cycle, only every third pass does any work.
                if(GameMain.inCycle)
                    if(skippedPasses < 2)
                    {
                        skippedPasses++;
                        // Skipped passes sleep 80 ms each and bypass the inner finally. With
                        // inCycle set, the pattern is sleep, sleep, then one working pass.
                        Thread.sleep(80L);
                        continue;
                    }
                    else
                    {
                        skippedPasses = 0;
                    }
                try
                {
                    // At most one packet per pass; Vector calls are synchronized, so producers may
                    // add while this removes the head.
                    if(segmentQueue.size() > 0)
                    {
                        DataReader packet = (DataReader)segmentQueue.elementAt(0);
                        segmentQueue.removeElementAt(0);
                        switch(packet.opcode)
                        {
                        case 192: 
                        case 2382: 
                            GameUtil.storeResource(packet);
                            break;
                        }
                    }
                    synchronized(loadQueue)
                    {
                        // The flush happens inside the loadQueue lock, so clear cannot run between
                        // the flush and the load step.
                        flushPending();
                        if(loadQueue.size() > 0)
                        {
                            Integer loadId = (Integer)loadQueue.firstElement();
                            // Only TYPE_MAP clears this, which keeps the request at the head for the
                            // next pass. Every other outcome drops it from loadQueue, including a
                            // done flag left false. A missing request is dropped as well.
                            boolean success = true;
                            LoadRequest request = (LoadRequest)requestsById.get(loadId);
                            if(request != null)
                            {
                                switch(request.kind)
                                {
                                case TYPE_RAW_BYTES:
                                    // The bytes stay in the request until takeResult removes it.
                                    request.data = GameMain.resourceManager.readBytes(request.name);
                                    request.done = true;
                                    break;

                                case TYPE_IMAGE_PLAIN:
                                    request.image = GameMain.resourceManager.loadImage(request.name, false);
                                    request.done = true;
                                    break;

                                // Differs from TYPE_IMAGE_PLAIN only in passing true to loadImage.
                                case TYPE_IMAGE_ALPHA:
                                    request.image = GameMain.resourceManager.loadImage(request.name, true);
                                    request.done = true;
                                    break;

                                case TYPE_ETF:
                                {
                                    // Loads the script file, then reports its name and index to
                                    // the LoadEtfEnd1 export when a game_world environment exists.
                                    // The VM is locked so the call does not interleave with other
                                    // users of it. The request is marked done even when no
                                    // environment is found.
                                    int etfIndex = Environment.loadEtfFile(request.name, (byte)0, true);
                                    Environment vm = Environment.find("game_world");
                                    if(vm != null)
                                    {
                                        ScriptVm sv = vm.getVm();
                                        synchronized(sv)
                                        {
                                            sv.callExport("LoadEtfEnd1", new int[] {
                                                sv.toUtf8Bytes(request.name), etfIndex
                                            });
                                        }
                                    }
                                    request.done = true;
                                    break;
                                }

                                case TYPE_WORLD:
                                    // Each TYPE_WORLD request replaces any previous world.
                                    GameMain.world = new GameWorld();
                                    request.done = true;
                                    break;

                                case TYPE_ROLE:
                                {
                                    // The attribute is removed before parsing, so the data is
                                    // consumed once. If it is missing, the failure is logged and
                                    // done stays false, but success is still true. The request
                                    // therefore leaves loadQueue, and isDone for it stays false.
                                    DataReader segment = (DataReader)GameWorld.instance.getAttribute("game_role_create");
                                    GameWorld.instance.removeAttribute("game_role_create");
                                    if(segment == null)
                                    {
                                        DebugLog.log("ROLE-CREATE FAILED: game_role_create segment is NULL (script never saved it)");
                                    } else
                                    {
                                        // Fields are read in a fixed order: id, name, flag, x, y,
                                        // state, then level. That order must match how the segment
                                        // was written.
                                        segment.skipHeader();
                                        int roleIndex = segment.readInt();
                                        String roleName = segment.readString();
                                        DebugLog.log((new StringBuffer()).append("ROLE-CREATE id=").append(roleIndex).append(" name=").append(roleName).toString());
                                        MapObject role = MapObject.create(roleIndex, roleName);
                                        role.flag = segment.readFlag();
                                        role.body.setPosition(segment.readInt(), segment.readInt());
                                        role.body.setState(segment.readInt());
                                        role.body.setDirection(role.body.getDirection());
                                        role.level = segment.readInt();
                                        DebugLog.log((new StringBuffer()).append("ROLE-CREATE done id=").append(roleIndex).append(" pos=").append(role.body.getPosX()).append(",").append(role.body.getPosY()).append(" dir=").append(role.body.getDirection()).append(" instanceId=").append(role.getBaseGroup()).toString());
                                        GameWorld.player = role;
                                        GameWorld.addSprite(GameWorld.player);
                                        DebugLog.log((new StringBuffer()).append("ROLE-CREATE added to world, gameSprites=").append(GameWorld.sprites.size()).toString());
                                        request.done = true;
                                    }
                                    break;
                                }

                                case TYPE_MAP:
                                    try
                                    {
                                        // With no bytes yet, success goes false, so each pass
                                        // retries this request at the head until
                                        // GameWorld.cachedBytes is set. Requests behind it wait
                                        // meanwhile.
                                        if(GameWorld.cachedBytes != null)
                                        {
                                            if(!worldBuilding)
                                            {
                                                worldBuilding = true;
                                                GameWorld.mapLoader = new MapLoader(GameWorld.cachedBytes);
                                                GameWorld.mapId = GameWorld.mapLoader.mapId;
                                                SceneMap.firstMapLoad = true;
                                                // Cleared so that a later TYPE_MAP request waits for
                                                // fresh bytes.
                                                GameWorld.cachedBytes = null;
                                                request.done = true;
                                                worldBuilding = false;
                                            }
                                        } else
                                        {
                                            success = false;
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                        // A failure while building also keeps the request queued
                                        // for retry, and lets the retry build again.
                                        worldBuilding = false;
                                        success = false;
                                    }
                                    break;

                                case TYPE_WORLD_READY:
                                    // Runs only after TYPE_MAP has built a loader. done is set
                                    // only once the view has a non-zero cell width. Either way the
                                    // request then leaves loadQueue, so a pass where the width is
                                    // still zero ends it undone.
                                    if(GameWorld.mapLoader != null && !worldBuilding)
                                    {
                                        GameWorld.loadMap();
                                        if(GameWorld.gameView != null && GameWorld.gameView.cellWidth != 0)
                                            request.done = true;
                                    }
                                    break;

                                case TYPE_SPRITE:
                                    // Builds the sprite from the bytes given to enqueue and
                                    // registers it under the request name. The request is then
                                    // removed from requestsById, so takeResult returns null for
                                    // it, and the sprite is reached through SpriteRegistry.
                                    request.image = new Sprite(request.data);
                                    request.image.resourceName = request.name;
                                    SpriteRegistry.register(request.name, request.image);
                                    requestsById.remove(loadId);
                                    request.done = true;
                                    break;

                                case TYPE_RELEASE:
                                    // Like TYPE_SPRITE, the request is removed at once, so its id
                                    // reads as not done afterwards.
                                    GameMain.resourceManager.unloadImage(request.name);
                                    requestsById.remove(loadId);
                                    request.done = true;
                                    break;

                                }
                            }
                            if(success)
                                loadQueue.removeElementAt(0);
                        }
                    }
                    // Cache writes run only while the game is paused. Until then they wait in
                    // callbackQueue, where getCachedBytes can still serve TYPE_CALLBACK bytes.
                    if(callbackQueue.size() > 0)
                    {
                        if(GameWorld.paused)
                            processCallbacks();
                    }
                } catch(Exception ex) {
                	DebugLog.log((new StringBuffer()).append("ASYNLOADER-EXC ").append(
                			DebugLog.describe(ex)).toString());

                }finally
                {
                    try
                    {
                        // Shorter sleep while loads remain, so queued work drains faster.
                        Thread.sleep(loadQueue.size() > 0 ? 20L : 80L);
                    }
                    catch(Exception ex) { }
                }
            }
            catch(Exception ex)
            {
                // Reached mainly from the throttle sleep, because the inner block catches its own
                // exceptions.
                continue;
            }
        } while(true);
    }

    /**
     * Writes every queued callback into its cache, then calls flushCache(true). Then it empties
     * callbackQueue and idByName, so their bytes must afterwards be read from the cache. The worker
     * and clear() run it one at a time, so no callback is written twice.
     */
    private synchronized void processCallbacks()
    {
        // count is read once, so ids appended during the loop are not written in this batch.
        int count = callbackQueue.size();
        for(int i = 0; i < count; i++)
        {
            Integer loadId = (Integer)callbackQueue.elementAt(i);
            LoadRequest request = (LoadRequest)requestsById.get(loadId);
            switch(request.kind)
            {
            case TYPE_CALLBACK:
                ((ResourceCache)request.callback).put(request.name, request.data, request.intArg);
                requestsById.remove(loadId);
                request.done = true;
                break;

            case TYPE_FLAG_CALLBACK:
                ((ResourceCache)request.callback).save(request.intArg == 1);
                requestsById.remove(loadId);
                request.done = true;
                break;

            }
        }

        // flushCache(true) runs once per batch, even when count is zero, as happens when clear
        // calls this with nothing queued.
        GameMain.resourceManager.flushCache(true);
        callbackQueue.removeAllElements();
        idByName.clear();
    }
}
