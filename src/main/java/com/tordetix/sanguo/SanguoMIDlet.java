package com.tordetix.sanguo;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.ixtefen.ui.HostSettings;
import com.ixtefen.ui.VipUtil;
import com.tordetix.cache.AsyncLoader;
import com.tordetix.cache.ResourceManager;
import com.tordetix.util.Fonts;

/**
 * The program's start: shows the game canvas, connects to the game server and starts the loop.
 */
public class SanguoMIDlet extends MIDlet {

    public static SanguoMIDlet instance;
    /** The loop and the loader threads run while this is set. */
    public static boolean isRun;
    private GameMain canvas;

    protected void startApp() {
        if (canvas != null) {
            GameMain.display.setCurrent(canvas);
            return;
        }
        instance = this;
        isRun = true;
        GameMain.display = Display.getDisplay(this);
        GameMain.MILLIS_PRE_UPDATE = HostSettings.savedTick();
        GameMain.zoom = HostSettings.savedZoom();
        HostSettings.setAppliedZoom(GameMain.zoom);
        canvas = new GameMain();
        GameMain.instance = canvas;
        GameMain.resourceManager = new ResourceManager();
        GameMain.resourceAsynLoader = new AsyncLoader();
        GameMain.display.setCurrent(canvas);
        String url = getServerUrl();
        VipUtil.setQrHostFromUrl(url);
        try {
            Fonts.connect(url);
            GameMain.resourceAsynLoader.enqueue(AsyncLoader.TYPE_WORLD, "world", null);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("connect ").append(url).append(": ").append(e).toString());
        }
        new Thread(canvas).start();
    }

    /** The game server: app property Game-Server, else system property game.server, else this machine. */
    private String getServerUrl() {
        String url = getAppProperty("Game-Server");
        if (url == null || url.length() == 0)
            url = System.getProperty("game.server");
        if (url == null || url.length() == 0)
            url = "socket://127.0.0.1:28000";
        return url;
    }

    /** The loop and the connection keep running while other screens are shown. */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        isRun = false;
        Fonts.close();
        GameMain.resourceManager.flushCache(true);
    }
}
