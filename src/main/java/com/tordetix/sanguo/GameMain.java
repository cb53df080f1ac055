package com.tordetix.sanguo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ixtefen.ui.AttendantBagUi;
import com.ixtefen.ui.AutoAttack;
import com.ixtefen.ui.HostSettings;
import com.tordetix.cache.AsyncLoader;
import com.tordetix.cache.ResourceManager;
import com.tordetix.cache2.IndexedCache;
import com.tordetix.cache2.TimerRegistry;
import com.tordetix.engine.WeatherParticles;
import com.tordetix.net.DataReader;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.Environment;
import com.tordetix.vm.ScriptVm;

/**
 * The game canvas. Its own thread runs the game loop: one pass every MILLIS_PRE_UPDATE ms, each
 * pass dispatching the received packets, entering the world, updating it and repainting.
 */
public class GameMain extends Canvas implements Runnable {

    public static Display display;
    public static GameMain instance;
    public static GameWorld world;
    public static ResourceManager resourceManager;
    public static AsyncLoader resourceAsynLoader;
    /** Camera zoom for the whole run: the view is the canvas size divided by it. */
    public static double zoom = 1.0;
    public static int viewWidth;
    public static int viewHeight;
    /** Loop passes so far. */
    public static int tick;
    /** Milliseconds per loop pass; re-read every pass. */
    public static int MILLIS_PRE_UPDATE = 40;
    /** Running average of the measured pass time in ms, at least 1. */
    public static int averageMillis = MILLIS_PRE_UPDATE;
    public static boolean clientMoving;
    /** True while the loop is inside update and paint. */
    public static boolean inCycle;
    /** True until the first map is shown. */
    public static boolean initializing = true;
    /** Text stroke: 0 eight neighbours, 1 four, 2 one shadow, other none. */
    public static int draw3DStringLevel;
    /** Digit glyph sheet of rich text and flying numbers; nothing loads one. */
    public static com.tordetix.graphics.Sprite numberImage;
    public static int numberImageIndex;
    public static int flyNumberIndex;
    public static int flyNumberBlockCount;
    /** Pixel limits: auto targets and prop names, select lists, name tags. */
    public static int autoSelectDistance = 200;
    public static int forceSelectDistance = 300;
    public static int netplayerShowNameDistance = 100;
    /** Most type-1 sprites drawn. */
    public static int netplayerShowMaxCount = 50;
    /** Movement prediction in pixels. */
    public static int keepGoingDistance;
    public static int COLLISION_MAX_STEP = 3;
    public static int COLLISION_STEP_ADD = 1;
    /** Ticks before a flying text starts. */
    public static int spriteFlyingStringDelay;
    /** Longest life of a flying text in ms. */
    public static long dropflyingStringTime = 3000;
    /** 1 clears the AnimationCache on each map load. */
    public static int animateCacheType = 1;
    /** Idle frames before a sprite reports itself idle. */
    public static int animatePendingTick = 40;
    public static short[][] path;
    public static int drawTimes;
    public static int makeTimes;
    public static WeatherParticles weather;

    /** The packet being dispatched to the world. */
    public DataReader nextPacket;
    /** Loader request that shows the map, until the server is told the map is loaded. */
    private int mapRequest = -1;
    /** The frame drawn at view size when the zoom is not 1. */
    private Image frame;

    public GameMain() {
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
    }

    public static int clampTick(int millis) {
        return Math.max(1, Math.min(200, millis));
    }

    public static String getUIModel() {
        return "Default";
    }

    public static String getClientVersion() {
        String v = SanguoMIDlet.instance == null ? null : SanguoMIDlet.instance.getAppProperty("MIDlet-Version");
        return v == null ? "1.0" : v;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (SanguoMIDlet.isRun) {
            long start = System.currentTimeMillis();
            averageMillis = Math.max(1, (averageMillis * 3 + (int) (start - last)) / 4);
            last = start;
            if (world != null && !Fonts.isConnected()) {
                GameWorld.reset();
                resourceAsynLoader.clear();
                world = null;
            }
            inCycle = true;
            try {
                if (world != null) {
                    if (GameWorld.resourceCache == null)
                        GameWorld.resourceCache = new IndexedCache();
                    dispatchPackets();
                    enterWorld();
                    world.updateWorld();
                    GameWorld.centerView();
                    AutoAttack.tick();
                    TimerRegistry.purgeExpired();
                    if (weather != null)
                        weather.update();
                }
                repaint();
                serviceRepaints();
            } catch (Exception e) {
                // one failed pass, e.g. a malformed packet, must not end the loop
                e.printStackTrace();
            }
            tick++;
            inCycle = false;
            int spent = (int) (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(1, MILLIS_PRE_UPDATE - spent));
            } catch (InterruptedException e) {
            }
        }
    }

    /** Hands every received packet, in order, to the world. */
    private void dispatchPackets() {
        while (Fonts.pendingPackets.size() > 0) {
            DataReader r = (DataReader) Fonts.pendingPackets.elementAt(0);
            Fonts.pendingPackets.removeElementAt(0);
            r.rewind();
            if (r.opcode == 2053) {
                AttendantBagUi.readBagPacket(r);
                AttendantBagUi.showPendingBag();
            } else {
                nextPacket = r;
                world.processPacket();
            }
        }
    }

    /**
     * Stands in for the server's world script: palette (193), role (194) and position (195) are
     * taken in order; 195 waits until its map file is in the cache, then the loader builds and shows
     * the map and the server is told once it is loaded.
     */
    private void enterWorld() {
        while (GameWorld.packetQueue.size() > 0) {
            DataReader r = (DataReader) GameWorld.packetQueue.elementAt(0);
            r.rewind();
            if (r.opcode == 195) {
                byte[] map = resourceManager.readBytes("map" + (r.readInt() >> 4));
                r.rewind();
                if (map == null)
                    return;
                GameUtil.handleSetPos(r);
                GameWorld.cachedBytes = map;
                resourceAsynLoader.enqueue(AsyncLoader.TYPE_MAP, "map", null);
                mapRequest = resourceAsynLoader.enqueue(AsyncLoader.TYPE_WORLD_READY, "map", null);
            } else if (r.opcode == 194) {
                GameWorld.instance.setAttribute("game_role_create", r);
                resourceAsynLoader.enqueue(AsyncLoader.TYPE_ROLE, "role", null);
            } else {
                world.dispatchPacket(r);
            }
            GameWorld.packetQueue.removeElementAt(0);
        }
        if (mapRequest >= 0 && resourceAsynLoader.isDone(mapRequest)) {
            mapRequest = -1;
            initializing = false;
            GameUtil.sendLoadingFinish();
        }
    }

    protected void sizeChanged(int w, int h) {
        viewWidth = (int) (w / zoom);
        viewHeight = (int) (h / zoom);
        if (GameWorld.gameView != null) {
            GameWorld.gameView.createOffscreenCache();
            GameWorld.gameView.dirty = true;
        }
    }

    protected void paint(Graphics g) {
        if (zoom == 1.0) {
            drawFrame(g);
            return;
        }
        if (frame == null || frame.getWidth() != viewWidth || frame.getHeight() != viewHeight)
            frame = Image.createImage(viewWidth, viewHeight);
        drawFrame(frame.getGraphics());
        g.drawImage(GameUtil.scaleImage(frame, getWidth(), getHeight()), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void drawFrame(Graphics g) {
        Fonts.screen = g;
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if (world != null)
            world.drawWorld(g, Integer.MIN_VALUE, Integer.MAX_VALUE);
        WeatherParticles w = weather;
        if (w != null)
            w.draw(g);
    }

    /**
     * The left soft key raises the game event that opens the add-on's menu; any other key is
     * player input, which stops auto-attack.
     */
    protected void keyPressed(int key) {
        if (key != -6) {
            AutoAttack.onPlayerInput("key");
            return;
        }
        Environment env = Environment.find(Environment.GAME_WORLD);
        if (env != null) {
            ScriptVm vm = env.getVm();
            synchronized (vm) {
                vm.callExport("GameWorldAddGameEvent", new int[] { vm.toUtf8Bytes("ui_vip_manager"), 0, 0 });
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        HostSettings.setPointerDown(false);
    }

    protected void pointerPressed(int x, int y) {
        HostSettings.setPointerDown(true);
        AutoAttack.onPlayerInput("pointer");
        if (GameWorld.gameView == null)
            return;
        int[] hit = BattleScene.pickSprite((int) (x / zoom), (int) (y / zoom));
        if (hit[0] >= 0)
            GameWorld.player.setTarget(GameWorld.findSpriteById(hit[0]));
    }
}
