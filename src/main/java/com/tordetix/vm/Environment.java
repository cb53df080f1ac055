/*
 * Stand-in for the game's script VM: it runs no script bytecode. An Environment only loads its
 * ETF bytes (through the add-on's patch) and keeps them uninterpreted, keeps the widgets and
 * layers added to it and owns one ScriptVm stand-in that records the calls made into it. Opening a
 * game event's UI hands the add-on's menu and the charge form to the add-on.
 */
package com.tordetix.vm;

import com.ixtefen.ui.HostSettings;
import com.ixtefen.ui.QrPayments;
import com.ixtefen.ui.VipUtil;
import com.tordetix.sanguo.GameMain;
import com.tordetix.ui.Layer;
import com.tordetix.ui.Widget;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A named environment (one ETF or UI) with its own ScriptVm, kept in a static registry by name.
 */
public class Environment {
    public static final String GAME_WORLD = "game_world";

    /** Live environments, name -> Environment. */
    private static Hashtable environments = new Hashtable();

    /** Number of ETF files loaded so far; the next load gets this index. */
    private static int loadCount;

    /** Same object for every caller; they lock on it around their calls. */
    public ScriptVm vm = new ScriptVm();

    private String name;
    private byte mode;
    private boolean flag;
    /** The params given to open(), kept only. */
    private Object params;
    /** The ETF bytes as read, never interpreted. */
    private byte[] etf;
    private Vector widgets = new Vector();
    private Vector layers = new Vector();
    private boolean closed;

    private Environment(String name, byte mode, boolean flag) {
        this.name = name;
        this.mode = mode;
        this.flag = flag;
    }

    /**
     * Returns the live environment of that name, or null (also after its dispose()).
     */
    public static Environment find(String name) {
        return (Environment) environments.get(name);
    }

    /**
     * Makes the environment, replacing any one of that name, with a new VM and loads its ETF.
     * mode and flag are stored only.
     */
    public static void create(String name, byte mode, boolean flag) {
        make(name, mode, flag);
    }

    /**
     * Opens the UI a game event names: the add-on's menu, the charge form, else the event's
     * environment, created with params kept.
     */
    public static void open(String name, Object params) {
        if (VipUtil.openVipManager(name)) {
            return;
        }
        if ("ui_charge".equals(name)) {
            openChargeForm();
            return;
        }
        make(name, (byte) 0, true).params = params;
    }

    /**
     * Stands in for the server's charge UI: a form titled "Nạp QR" whose back command returns to
     * the game; the add-on replaces it by its top-up screen.
     */
    private static void openChargeForm() {
        Form form = new Form("Nạp QR");
        Command back = new Command("Quay lại", Command.BACK, 1);
        CommandListener listener = new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                GameMain.display.setCurrent(GameMain.instance);
            }
        };
        form.setCommandListener(listener);
        QrPayments.registerForm(form, listener);
        form.addCommand(back);
        QrPayments.addCommand(form, back);
        if (!QrPayments.openQrScreen(form)) {
            GameMain.display.setCurrent(form);
        }
    }

    /**
     * Loads the ETF into the environment of that name, creating it first if there is none.
     * Returns the load-order index, or -1 if the resource is missing.
     */
    public static int loadEtfFile(String name, byte mode, boolean flag) {
        Environment env = find(name);

        if (env == null) {
            env = new Environment(name, mode, flag);
            environments.put(name, env);
        }

        return env.loadEtf();
    }

    /**
     * True once the game world environment exists; the argument is not used.
     */
    public static boolean isLoaded(boolean flag) {
        return find(GAME_WORLD) != null;
    }

    private static Environment make(String name, byte mode, boolean flag) {
        Environment env = new Environment(name, mode, flag);
        env.loadEtf();
        environments.put(name, env);
        return env;
    }

    private static synchronized int nextLoadIndex() {
        return loadCount++;
    }

    /**
     * Reads "name.etf" and keeps the bytes; returns the load-order index, or -1 if missing.
     */
    private int loadEtf() {
        byte[] bytes = GameMain.resourceManager.readBytes(name + ".etf");

        if (bytes == null) {
            return -1;
        }

        etf = HostSettings.patchEtf(name, bytes);
        return nextLoadIndex();
    }

    public ScriptVm getVm() {
        return vm;
    }

    /**
     * Called by every Widget constructor; a Layer also goes into the layer list.
     */
    public void addWidget(Widget widget) {
        widgets.addElement(widget);

        if (widget instanceof Layer) {
            layers.addElement(widget);
        }
    }

    public Vector getLayers() {
        return layers;
    }

    public boolean isClosed() {
        return closed;
    }

    public void hide() {
        closed = true;
    }

    /**
     * Closes the environment and removes it from the registry if it is still the one registered.
     */
    public void dispose() {
        closed = true;

        if (environments.get(name) == this) {
            environments.remove(name);
        }
    }

    /**
     * Records the call on this environment's VM; no script runs, so the result is null.
     */
    public Object invoke(String export, Object[] args) {
        vm.record(export, args);
        return null;
    }
}
