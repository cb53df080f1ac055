/*
 * Keeps the game's world state in static tables: the sprite list with two lookup tables, HeroCard
 * and Prop effects, sprites waiting for removal, dying sprites, and the current map with its
 * SceneMap view. Each constructed instance becomes instance, registers the "game_world" script
 * environment, binds ConfigDef to its VM and starts a new BattleScene; its WorldBridge methods
 * mostly forward to these statics, ConfigDef or SceneMap. Each frame, updateWorld first removes
 * queued sprites whose animations are done, then updates view, sprites, effects and the scene, and
 * drawWorld renders once gameView exists. A map change is set by setPendingMap and carried out by
 * loadMap, while processPacket routes incoming packets by opcode.
 */
package com.tordetix.sanguo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ixtefen.ui.VipUtil;
import com.tordetix.cache.AsyncLoader;
import com.tordetix.cache2.DebugLog;
import com.tordetix.cache2.IndexedCache;
import com.tordetix.net.DataReader;
import com.tordetix.engine.AnimationCache;
import com.tordetix.engine.MapData;
import com.tordetix.engine.MapLoader;
import com.tordetix.engine.WorldBridge;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.ConfigDef;
import com.tordetix.vm.Environment;
import com.tordetix.vm.ScriptVm;

public class GameWorld implements WorldBridge {

    /**
     * These hold the view's top-left corner in map pixels. centerView sets them, and drawWorld and
     * updateWorld pass them to the SceneMap.
     */
    public static int viewX;
    public static int viewY;
    public static GameWorld instance;
    public static BattleScene sceneManager;
    public static byte[] cachedBytes;
    public static IndexedCache resourceCache;
    public static boolean paused;
    public static boolean active;
    /**
     * This holds named values per instance through getAttribute, setAttribute and removeAttribute,
     * unlike the static tables.
     */
    private Hashtable attributes;
    /**
     * processPacket appends packets with opcodes 193 to 195 here.
     */
    public static Vector packetQueue;
    public ScriptVm vm;
    /**
     * HeroCards are keyed by getId, filled by createEffect and createEffectAt, updated each frame,
     * and cleared by clearMapSprites and reset.
     */
    public static Hashtable effectsById;
    public static Vector effects;
    public static Vector sprites;
    /**
     * These sprites wait here until allAnimationsDone. flushPending replaces this Vector with a
     * new one on each call.
     */
    public static Vector pendingRemoval;
    /**
     * Removed sprites that came through the death handler stay here and keep updating until their
     * animations finish; then they are disposed.
     */
    public static Vector deadSprites;
    /**
     * This is keyed by GameUtil.pack(type, id). spritesById is keyed by getBaseGroup, not
     * getSpriteId. addSprite fills both tables and sprites, and removeSprite drops the sprite from
     * all three.
     */
    public static Hashtable spritesByKey;
    public static Hashtable spritesById;
    /**
     * getBoundary builds these from currentMap on its first call, and loadMap sets the field back
     * to null so the next call rebuilds them for the new map size.
     */
    public static int[][] boundaries;
    public static MapLoader mapLoader;
    public static MapData currentMap;
    public static int mapId;
    public static SceneMap gameView;
    /**
     * These are read by loadMap, which uses only the low 4 bits of pendingMapId.
     */
    public static int pendingMapId;
    public static int pendingSpawn;
    public static int pendingX;
    public static int pendingY;
    public static MapObject player;

    /**
     * The sprite is looked up by its packed type and id. The result is null when no sprite matches
     * or when HeroCard.create gives null, and only a non-null card is stored. A card with an id
     * already present replaces the earlier one in effectsById.
     */
    public HeroCard createEffectAt(int type, int id, int slot) {
        GameSprite gameSprite = (GameSprite)spritesByKey.get(GameUtil.pack(type, id));
        if(gameSprite != null) {
            HeroCard heroCard = HeroCard.create(gameSprite, slot);
            if(heroCard != null)
                effectsById.put(new Integer(heroCard.getId()), heroCard);
            return heroCard;
        } else {
            return null;
        }
    }

    public void applyBuffer(ConfigDef def, int values[]) {
        def.apply(values);
    }

    public HeroCard createEffect(GameSprite gameSprite, int slot) {
        if(gameSprite != null) {
            HeroCard heroCard = HeroCard.create(gameSprite, slot);
            if(heroCard != null)
                effectsById.put(new Integer(heroCard.getId()), heroCard);
            return heroCard;
        } else {
            return null;
        }
    }

    /**
     * gameView is marked dirty so the change shows on its next pass.
     */
    public void setAnimateSprites(boolean flag) {
        SceneMap.animateSprites = flag;
        if(gameView != null)
            gameView.dirty = true;
    }

    public void setDraw3DLevel(int level) {
        GameMain.draw3DStringLevel = level;
    }

    /**
     * The reader is rewound and its data reloaded so loadPalette reads from the start of the
     * packet.
     */
    public void dispatchPacket(DataReader dataReader) {
        dataReader.rewind();
        dataReader.loadData();
        SceneMap.loadPalette(dataReader);
    }

    public void setShowMinimap(boolean flag) {
        SceneMap.showMinimap = flag;
    }

    /**
     * Only index 0 of uiStyle is set; the minimap is rebuilt when a view exists.
     */
    public void setUiState(int style) {
        SceneMap.uiStyle[0] = style;
        if(gameView != null)
            gameView.buildMinimap();
    }

    /**
     * This returns a new Vector with only the type 1 sprites, which clearMapSprites and
     * sortSprites treat as Npc.
     */
    public Vector getDynamicSprites() {
        Vector vector = new Vector();
        for(int i = 0; i < sprites.size(); i++) {
            GameSprite gameSprite = (GameSprite)sprites.elementAt(i);
            if(gameSprite.getSpriteType() == 1)
                vector.addElement(gameSprite);
        }

        return vector;
    }

    /**
     * The result is -1 with no target; player itself must be non-null.
     */
    public int getPlayerDistance() {
        if(player.target == null)
            return -1;
        else
            return Math.abs(GameUtil.distance(player.body.getPosX(), player.body.getPosY(), player.target.body.getPosX(), player.target.body.getPosY()));
    }

    public void requestMap(int mapId, int spawn, int x, int y) {
        setPendingMap(mapId, spawn, x, y);
    }

    /**
     * b becomes a child of a, and only when both base groups are found in spritesById.
     */
    public void linkSprites(int a, int b) {
        GameSprite srcA = findSpriteById(a);
        GameSprite srcB = findSpriteById(b);
        if(srcA != null && srcB != null)
            srcA.addChild(srcB);
    }

    public void detachFromPlayer() {
        GameSprite gameSprite = player.parent;
        if(gameSprite != null)
            gameSprite.removeChild(player);
    }

    public boolean isTargetAlive() {
        if(player.target != null && player.target.isAlive() == true)
            return true;
        else
            return false;
    }

    /**
     * The shared sprites Vector itself is returned, so changes made to it change the world's list.
     */
    public Vector getSprites() {
        return sprites;
    }

    public int getMapId() {
        if(currentMap != null)
            return currentMap.mapId;
        else
            return -1;
    }

    public void saveSpriteState(GameSprite gameSprite) {
        ConfigDef.saveState(gameSprite.getSpriteId(), gameSprite.getBaseGroup());
    }

    public void queueRemoval(GameSprite gameSprite) {
        queuePending(gameSprite);
    }

    /**
     * The name is cut at the first '|', so "Town|x" gives "Town". With no map the result is "".
     */
    public String getMapName() {
        String s;
        if(currentMap != null) {
            s = currentMap.name;
            int i = s.indexOf('|');
            if(i >= 0)
                s = s.substring(0, i);
        } else {
            s = "";
        }
        return s;
    }

    /**
     * The count is the size of the scene's player label content; it is 0 with no scene or no
     * content.
     */
    public int getPlayerRowCount() {
        if(sceneManager != null) {
            Vector vector = (Vector)sceneManager.playerLabel.content;
            if(vector == null)
                return 0;
            else
                return vector.size();
        } else {
            return 0;
        }
    }

    public int getEnemyRowCount() {
        if(sceneManager != null) {
            Vector vector = (Vector)sceneManager.enemyLabel.content;
            if(vector == null)
                return 0;
            else
                return vector.size();
        } else {
            return 0;
        }
    }

    /**
     * The result is -1 if either sprite is null, otherwise the absolute GameUtil.distance between
     * their body positions.
     */
    public int getSpriteDistance(GameSprite first, GameSprite second) {
        if(first == null || second == null)
            return -1;
        else
            return Math.abs(GameUtil.distance(first.body.getPosX(), first.body.getPosY(), second.body.getPosX(), second.body.getPosY()));
    }

    /**
     * id is looked up in spritesById, so it is a base group. When nothing matches, removeSprite
     * gets null and returns at once.
     */
    public void removeSpriteById(int i, int id, boolean fromDeathHandler) {
        GameSprite gameSprite = findSpriteById(id);
        // The sprite is found by id and removed at once instead of going through the pending queue.
        removeSprite(gameSprite, fromDeathHandler, false);
    }

    public void setPaused(boolean flag) {
        paused = flag;
    }

    public void setActive(boolean flag) {
        active = flag;
    }

    /**
     * Without a view the origin is {0, 0}.
     */
    public int[] getCameraPos() {
        int ai[] = null;
        if(gameView != null)
            ai = gameView.getViewOrigin();
        else
            ai = new int[] { 0, 0 };
        return ai;
    }

    /**
     * This needs resourceCache to be non-null, and reset sets it to null.
     */
    public boolean hasResource(int id) {
        return resourceCache.get(new Integer(id)) != null;
    }

    /**
     * The result is 1 on success and -1 when ConfigDef throws any Exception; writeBytes below
     * follows the same rule.
     */
    public int writeBlock(int key, int a, int b, int c, byte bytes[]) {
        int result;
        try {
            ConfigDef.writeBlock(key, a, b, c, bytes);
            result = 1;
        }
        catch(Exception _ex) {
            result = -1;
        }
        return result;
    }

    public void storeRecord(int key, int a, int b, int c) {
        ConfigDef.storeRecord(key, a, b, c);
    }

    public void storeTriple(int key, int a, int b) {
        ConfigDef.storeTriple(key, a, b);
    }

    public int writeBytes(int key, byte bytes[]) {
        int result;
        try {
            ConfigDef.writeBytes(key, bytes);
            result = 1;
        }
        catch(Exception _ex) {
            result = -1;
        }
        return result;
    }

    public void storeIntTriple(int key, int a, int b) {
        ConfigDef.storeIntTriple(key, a, b);
    }

    public String readString(int key, String fallback) {
        return ConfigDef.readString(key, fallback);
    }

    public void setRecordByte(int id, int value) {
        // Nothing happens when no record is found. The cast keeps the low 8 bits, so 300 is stored
        // as 44.
        ConfigDef def = ConfigDef.find(id, true);
        if(def != null)
            def.setByte((byte)value);
    }

    public int getRecordValue(int id) {
        int value;
        ConfigDef def = ConfigDef.find(id, true);
        if(def != null)
            value = def.getValue();
        else
            value = -1;
        return value;
    }

    public void flushStore() {
        ConfigDef.flush();
    }

    public static Object sendEvent(int event, Object arg, String channels, String callback) {
        // Each line of channels names one Environment. Each found one gets callback with (Integer
        // event, arg), and unknown names are skipped.
        String names[] = GameUtil.splitLines(channels);
        return broadcastEvent(event, arg, names, callback);
    }

    /**
     * Each callback's return value is dropped, and this method always returns null.
     */
    public static Object broadcastEvent(int event, Object arg, String channels[], String callback) {
        for(int j = 0; j < channels.length; j++) {
            String s = channels[j];
            Environment channel = Environment.find(s);
            if(channel != null)
                channel.invoke(callback, new Object[] {
                    new Integer(event), arg
                });
        }

        return null;
    }

    public int[] scatterPoints(int x, int y, int min, int max, int count) {
        // The result holds count points as x,y pairs; with count of 0 it is empty.
        int ai[] = new int[count * 2];
        int i = max - min;
        for(int j = 0; j < count; j++) {
            // Each coordinate is the base plus min plus randomRange(0, max - min). With x 100, min
            // 10 and max 30, x is 110 plus a value from randomRange(0, 20).
            ai[j << 1] = GameUtil.randomRange(0, i) + min + x;
            ai[(j << 1) + 1] = GameUtil.randomRange(0, i) + min + y;
        }

        return ai;
    }

    /**
     * Ready means the environments are loaded and both a view and a player exist.
     */
    public boolean isReady() {
        return Environment.isLoaded(true) && gameView != null && player != null;
    }

    /**
     * this and arg are registered with the VM, and their handles are passed with command to the
     * exported "GameCommand". Holding both this and vm keeps two commands from interleaving their
     * registration and call.
     */
    public synchronized void sendCommand(int command, Object arg) {
        synchronized(vm) {
            int ai[] = new int[3];
            ai[0] = vm.registerObject(this);
            ai[1] = command;
            ai[2] = vm.registerObject(arg);
            vm.callExport("GameCommand", ai);
        }
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * The tables and map state are cleared. sceneManager, packetQueue, pendingRemoval, deadSprites
     * and boundaries are left as they are.
     */
    public static void reset() {
        resourceCache = null;
        mapLoader = null;
        mapId = -1;
        currentMap = null;
        gameView = null;
        player = null;
        spritesByKey.clear();
        spritesById.clear();
        sprites.removeAllElements();
        effectsById.clear();
        effects.removeAllElements();
        GameUtil.pendingByKey.clear();
        instance = null;
    }

    /**
     * The view is centered on the player and then clamped to 0 through map size minus screen size.
     * With a map 800 wide and a screen 240 wide, player x 100 gives -20, clamped to 0. Player x
     * 780 gives 660, clamped to 560.
     */
    public static void centerView() {
        if(player == null || currentMap == null) {
            DebugLog.logEvery("movemap-null", 100,
                    new StringBuffer().append("MOVEMAP skip player=").append(player)
                            .append(" map=").append(currentMap).toString());
            return;
        }
        // The short cast wraps any value outside 16 bits.
        viewX = (short)(player.body.getPosX() - GameMain.viewWidth / 2);
        viewY = (short)(player.body.getPosY() - GameMain.viewHeight / 2);
        if(viewX < 0)
            viewX = 0;
        if(viewY < 0)
            viewY = 0;
        short ashort[] = {
                (short)((currentMap.pixelWidth - GameMain.viewWidth) & 0xffff),
                (short)((currentMap.pixelHeight - GameMain.viewHeight) & 0xffff)
        };
        if(viewX > ashort[0])
            viewX = ashort[0];
        if(viewY > ashort[1])
            viewY = ashort[1];
        // When the map is smaller than the screen, these checks come last and override the clamps.
        // Half the negative difference centers the map; a map 200 wide on a screen 240 wide gives
        // view x -20.
        if(ashort[0] < 0)
            viewX = (short)(ashort[0] >> 1);
        if(ashort[1] < 0)
            viewY = (short)(ashort[1] >> 1);
        DebugLog.logEvery("movemap", 100,
                new StringBuffer().append("MOVEMAP playerPos=").append(player.body.getPosX())
                        .append(",").append(player.body.getPosY()).append(" -> view=").append(viewX)
                        .append(",").append(viewY).append(" map=").append(currentMap.pixelWidth)
                        .append("x").append(currentMap.pixelHeight).append(" screen=")
                        .append(GameMain.viewWidth).append("x").append(GameMain.viewHeight)
                        .toString());
    }

    /**
     * The environment must be created before find can return it, and ConfigDef is bound to that
     * VM. Each new instance replaces instance and sceneManager.
     */
    public GameWorld() {
        attributes = new Hashtable();
        instance = this;
        Environment.create("game_world", (byte)0, true);
        vm = Environment.find("game_world").getVm();
        ConfigDef.bind(vm);
        sceneManager = new BattleScene();
        sceneManager.init();
    }

    public void drawWorld(Graphics g, int x, int y) {
        DebugLog.logEvery("worlddraw", 120,
                new StringBuffer().append("WORLD draw view=").append(viewX).append(",").append(viewY)
                        .append(" gameView=").append(gameView != null)
                        .append(" player=").append(player != null)
                        .append(" sprites=").append(sprites.size())
                        .append(" initializing=").append(GameMain.initializing).toString());
        // The map is drawn at viewX and viewY, while x and y are passed only to the scene.
        if(gameView != null) {
            gameView.render(g, viewX, viewY);
            sceneManager.drawScene(g, x, y);
        }
    }

    public void updateWorld() {
        // Removal runs first, so sprites whose animations finished are gone before anything else
        // updates this frame.
        flushPending();
        // NPC priority order is rebuilt every 10th tick, not every frame.
        if(GameMain.tick % 10 == 0)
            sortSprites();
        if(gameView != null)
            gameView.update(viewX, viewY);
        for(int i = 0; i < sprites.size(); i++) {
            GameSprite gameSprite = (GameSprite) sprites.elementAt(i);
            gameSprite.update();
        }
        Enumeration enumElements = effectsById.elements();
        while(enumElements.hasMoreElements())
            ((HeroCard)enumElements.nextElement()).update();
        for(int j = 0; j < effects.size(); j++) {
            Prop prop = (Prop) effects.elementAt(j);
            prop.update();
        }
        // After a removal, k is decremented so the element that shifted into slot k is not
        // skipped.
        for(int k = 0; k < deadSprites.size(); k++) {
            GameSprite dead = (GameSprite) deadSprites.elementAt(k);
            dead.update();
            if(dead.allAnimationsDone()) {
                dead.dispose();
                deadSprites.removeElementAt(k);
                k--;
            }
        }
        ConfigDef.update();
        sceneManager.tick();
    }

    /**
     * The packet is taken from GameMain.instance.nextPacket. Opcodes not listed fall to the
     * default case and are ignored.
     */
    public void processPacket() {
        DataReader dataReader = GameMain.instance.nextPacket;
        switch(dataReader.opcode) {
            default:
                break;

            case 336:
            	GameUtil.handleUnitMove(dataReader);
                break;

            case 193:
            case 194:
            case 195:
            	packetQueue.addElement(dataReader);
                break;

            case 189:
            	GameMain.resourceManager.handlePacket(dataReader);
                break;

            case 297:
            	GameUtil.handleUnitAction(dataReader, true);
                break;

            case 114:
            	GameUtil.handlePacketGroup(dataReader);
                break;

            case 115:
            	GameUtil.handlePacketBatch(dataReader);
                break;

            case 134:
            	GameUtil.handleUnitUpdate(dataReader);
                break;

            // The error layout is an int and a short, which are skipped, then the message string,
            // which is printed and shown as a notice.
            case -1:
                dataReader.readInt();
                dataReader.readShort();
                String s = dataReader.readString();
                System.out.println(new StringBuffer().append("Unhandled Error found by GameWorld java: ").append(s).toString());
                VipUtil.setNotice(s);
                break;

            case 187:
            	GameUtil.handleUnitPlay(dataReader);
                break;

            case 136:
            	GameUtil.handleRemoveUnit(dataReader);
                break;

            case 186:
            	GameUtil.handleUnitAction(dataReader, false);
                break;

            case 190:
            	GameMain.resourceManager.setReady(true);
                break;

            // Both opcodes go to AsyncLoader's segment queue.
            case 2382:
            case 192:
            	AsyncLoader.segmentQueue.addElement(dataReader);
                break;

            // The whole payload is printed to the console as comma-separated hex bytes.
            case 104:
            	dataReader.loadData();
                System.out.println(new StringBuffer().append("length=").append(dataReader.data.length).toString());
                for(int i = 0; i < dataReader.data.length; i++) {
                    System.out.print(new StringBuffer().append("0x").append(Integer.toHexString(dataReader.data[i] & 0xff)).toString());
                    System.out.print(",");
                }

                System.out.println();
                break;
        }
    }

    /**
     * boundaryType 0 to 3 picks a region outside one map edge, and any other type starts from 0.
     * When edgeGap at the start point is 0 or less, the start value becomes edgeGap at the end
     * point; otherwise it stays at distance. The two gameView passes then each refine the previous
     * result.
     */
    public static int resolveHit(int x0, int y0, int width, int height, int boundaryType, int distance, int x1, int y1) {
        int i = distance;
        int ai[] = getBoundary(boundaryType);
        if(ai == null) {
            i = 0;
        } else {
            if(GameUtil.edgeGap(ai[0], ai[1], ai[2], ai[3], x0, y0, width, height, boundaryType) <= 0)
                i = GameUtil.edgeGap(ai[0], ai[1], ai[2], ai[3], x1, y1, width, height, boundaryType);
        }
        // The start value is clamped to 0..distance before rayCast and sweepHit refine it. This
        // needs gameView to be non-null.
        if(i > distance)
            i = distance;
        else
        if(i < 0)
            i = 0;
        i = gameView.rayCastDistance(x0, y0, width, height, boundaryType, distance, x1, y1, i);
        i = gameView.sweepHitDistance(x0, y0, width, height, boundaryType, distance, x1, y1, i);
        return i;
    }

    // 地图四边之外的区域，每项为 {x, y, 宽, 高}
    private static int[] getBoundary(int boundaryType) {
        // currentMap must be non-null on the first call, since the table is built from its size.
        // Type 0 lies below the map, 1 to the right, 2 to the left and 3 above. A type outside 0
        // to 3 gives null.
        int ai[] = null;
        if(boundaries == null) {
            boundaries = new int[4][];
            boundaries[0] = (new int[] {
                    0xe0000000, currentMap.pixelHeight - 1, 0x1fffffff, 0x1fffffff
            });
            boundaries[2] = (new int[] {
                    0xe0000000, 0xe0000000, 0, 0x1fffffff
            });
            boundaries[1] = (new int[] {
                    currentMap.pixelWidth - 1, 0xe0000000, 0x1fffffff, 0x1fffffff
            });
            boundaries[3] = (new int[] {
                    0xe0000000, 0xe0000000, 0x1fffffff, 0
            });
            // Each entry is written as a start corner and a far corner, and this loop turns the
            // far corner into width and height by subtracting the start.
            for(int i = 0; i < boundaries.length; i++) {
                boundaries[i][2] -= boundaries[i][0];
                boundaries[i][3] -= boundaries[i][1];
            }
        }
        switch(boundaryType) {

        case 0:
        case 1:
        case 2:
        case 3:
            ai = boundaries[boundaryType];
            break;
        }
        return ai;
    }

    /**
     * Persistent type 1 sprites stay but are marked orphaned, and other type 1 sprites are
     * removed. Types 3 and 5 are removed when id >> 12 equals the current map id, so id 0x3005
     * belongs to map 3. Sprites are gathered first because removeSprite edits sprites. player must
     * be non-null.
     */
    public static void clearMapSprites() {
        Vector vector = new Vector();
        for(int i = 0; i < sprites.size(); i++) {
            GameSprite gameSprite = (GameSprite) sprites.elementAt(i);
            byte type = gameSprite.getSpriteType();
            int id = gameSprite.getSpriteId();
            if(type == 1) {
                if(((Npc)gameSprite).persistent == true)
                    gameSprite.orphaned = true;
                else
                    vector.addElement(gameSprite);
            } else
            if((type == 3 || type == 5) && currentMap != null && currentMap.mapId == (id >> 12))
                vector.addElement(gameSprite);
        }

        for(int k = 0; k < vector.size(); k++) {
            GameSprite gameSprite = (GameSprite)vector.elementAt(k);
            removeSprite(gameSprite, false, false);
        }

        effects.removeAllElements();
        effectsById.clear();
        player.clearTarget();
    }

    /**
     * These casts throw ClassCastException when the stored sprite is another type. The ById
     * variants search spritesById, which is keyed by base group.
     */
    public static Structure getEntry(byte type, int id) {
        return (Structure)findSprite(type, id);
    }

    public static Npc getNpcById(int id) {
        return (Npc)findSprite(1, id);
    }

    public static Structure getItemById(int id) {
        return (Structure)findSpriteById(id);
    }

    public static Npc getObjectById(int id) {
        return (Npc)findSpriteById(id);
    }

    /**
     * The object is queued rather than removed, so it stays until its animations are done.
     */
    public static void removeObject(int id) {
        Npc npc = (Npc) findSpriteById(id);
        if(npc != null)
            queuePending(npc);
    }

    public static GameSprite findSprite(int type, int id) {
        return (GameSprite)spritesByKey.get(GameUtil.pack(type, id));
    }

    public static GameSprite findSpriteById(int spriteId) {
        return (GameSprite)spritesById.get(new Integer(spriteId));
    }

    /**
     * A null sprite is ignored.
     */
    public static void queuePending(GameSprite gameSprite) {
        if(gameSprite == null) {
            return;
        } else {
            pendingRemoval.addElement(gameSprite);
            return;
        }
    }

    /**
     * The sprite is detached from its host before onRemove, and it is disposed only after every
     * index has dropped it; from the death handler it goes to deadSprites instead, which
     * updateWorld disposes of once its animations are done.
     */
    public static void removeSprite(GameSprite gameSprite, boolean fromDeathHandler, boolean checkByKey) {
        if(gameSprite == null)
            return;
        if(gameSprite.parent != null)
            gameSprite.parent.removeChild(gameSprite);
        gameSprite.onRemove();
        // With checkByKey set, the key entry is dropped only when no other sprite in the list shares
        // both type and key with this one; else it stays, or passes to that other sprite where it
        // named this one.
        if(checkByKey) {
            int i = sprites.size();
            boolean dropKey = true;
            boolean found = false;
            for(int j = 0; j < i && !found; j++) {
                GameSprite first = (GameSprite)sprites.elementAt(j);
                for(int k = j + 1; k < i; k++) {
                    GameSprite second = (GameSprite)sprites.elementAt(k);
                    if((first == gameSprite || second == gameSprite) && first.getSpriteType() == second.getSpriteType() && first.getSpriteId() == second.getSpriteId()) {
                        // For example, if sprites A and B both have type 3 and id 7 and the key
                        // points to A, removing A makes the key point to B.
                        if(spritesByKey.get(GameUtil.pack(gameSprite.getSpriteType(), gameSprite.getSpriteId())) == gameSprite)
                            spritesByKey.put(GameUtil.pack(gameSprite.getSpriteType(), gameSprite.getSpriteId()), first == gameSprite ? second : first);
                        dropKey = false;
                        found = true;
                        break;
                    }
                }

            }

            if(dropKey)
                spritesByKey.remove(GameUtil.pack(gameSprite.getSpriteType(), gameSprite.getSpriteId()));
        } else {
            spritesByKey.remove(GameUtil.pack(gameSprite.getSpriteType(), gameSprite.getSpriteId()));
        }
        sprites.removeElement(gameSprite);
        // The spritesById entry is dropped by base group even when another sprite had replaced it
        // there.
        spritesById.remove(new Integer(gameSprite.getBaseGroup()));
        // player must be non-null here.
        if(player.target == gameSprite)
            player.clearTarget();
        if(fromDeathHandler) deadSprites.addElement(gameSprite); else gameSprite.dispose();
    }

    /**
     * Type 1 sprites are put in descending priority among the slots they already hold, and sprites
     * of other types keep their places. After a swap, npc tracks the new occupant of slot i. For
     * example, priorities 1, 3, 2 become 3, 1, 2 after the first pass and 3, 2, 1 after the
     * second.
     */
    public static void sortSprites() {
        for(int i = 0; i < sprites.size() - 1; i++) {
            GameSprite gameSprite = (GameSprite) sprites.elementAt(i);
            if(gameSprite.getSpriteType() != 1)
                continue;
            Npc npc = (Npc)gameSprite;
            for(int k = i + 1; k < sprites.size(); k++) {
                GameSprite other = (GameSprite) sprites.elementAt(k);
                if(other.getSpriteType() != 1)
                    continue;
                Npc otherNpc = (Npc)other;
                if(otherNpc.priority > npc.priority) {
                    sprites.setElementAt(otherNpc, i);
                    sprites.setElementAt(npc, k);
                    npc = otherNpc;
                }
            }

        }

    }

    /**
     * Sprites whose animations are done are removed with the shared-key check. The rest carry over
     * in a new Vector for the next frame.
     */
    public static void flushPending() {
        int i = pendingRemoval.size();
        Vector done = new Vector();
        Vector waiting = new Vector();
        for(int j = 0; j < i; j++) {
            GameSprite gameSprite = (GameSprite)pendingRemoval.elementAt(j);
            if(gameSprite.allAnimationsDone())
                done.addElement(gameSprite);
            else
                waiting.addElement(gameSprite);
        }

        int k = done.size();
        for(int l = 0; l < k; l++)
            removeSprite((GameSprite)done.elementAt(l), false, true);

        pendingRemoval = waiting;
    }

    /**
     * A sprite with a key or base group already present replaces the earlier table entry, but both
     * stay in sprites, which is why removeSprite can check for a shared key.
     */
    public static void addSprite(GameSprite gameSprite) {
        sprites.addElement(gameSprite);
        spritesByKey.put(GameUtil.pack(gameSprite.getSpriteType(), gameSprite.getSpriteId()), gameSprite);
        spritesById.put(new Integer(gameSprite.getBaseGroup()), gameSprite);
    }

    /**
     * The packet is rewound, reloaded and marked unhandled before it is appended to
     * Fonts.pendingPackets.
     */
    public static void queuePacket(DataReader dataReader) {
        dataReader.rewind();
        dataReader.loadData();
        dataReader.handled = false;
        Fonts.pendingPackets.addElement(dataReader);
    }

    /**
     * gameView is cleared first so drawWorld skips rendering while the map loads. The local mapId
     * is the low 4 bits of pendingMapId, so 0x23 gives 3, and it shadows the static field, which
     * is not updated here. mapLoader is dropped after use. Any Exception is printed and swallowed,
     * which can leave gameView null.
     */
    public static void loadMap() {
        try {
            gameView = null;
            clearMapSprites();
            if(GameMain.animateCacheType == 1)
                AnimationCache.clear();
            int mapId = pendingMapId & 0xf;
            currentMap = mapLoader.getMap(mapId);
            gameView = new SceneMap(currentMap);
            mapLoader = null;
            currentMap.tileSource = null;
            player.resetState();
            player.body.setMapId(currentMap.mapId);
            player.body.setDirection(pendingSpawn);
            player.clearTarget();
            player.body.setPosition(pendingX, pendingY);
            // Boundaries are cleared so getBoundary rebuilds them from the new map's size.
            boundaries = null;
            sceneManager.state = 1;
            sendEvent(20, null, "game_panel", "GameNotify");
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The values are only stored here; loadMap applies them.
     */
    public static void setPendingMap(int mapId, int spawn, int x, int y) {
        pendingMapId = mapId;
        pendingSpawn = spawn;
        pendingX = x;
        pendingY = y;
    }

    static {
        cachedBytes = null;
        paused = false;
        active = true;
        packetQueue = new Vector();
        effectsById = new Hashtable();
        effects = new Vector();
        sprites = new Vector();
        pendingRemoval = new Vector();
        deadSprites = new Vector();
        spritesByKey = new Hashtable();
        spritesById = new Hashtable();
        boundaries = null;
        mapId = -1;
        // mapId and pendingSpawn start at -1, the same value reset puts back into mapId.
        pendingSpawn = -1;
    }
}
