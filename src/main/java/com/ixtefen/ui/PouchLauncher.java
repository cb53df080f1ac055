package com.ixtefen.ui;

import com.tordetix.util.Fonts;
import com.tordetix.net.DataReader;
import com.tordetix.sanguo.GameMain;

/**
 * Opens the pouch screen and sends simple opcode requests.
 */
public final class PouchLauncher {

    static final int OP_DEPLOY = 2054;
    static final int OP_RECALL = 2056;
    static final int OP_DISCARD = 2062;
    static final int OP_FEED = 2077;
    static final int OP_TRAIN = 2443;
    static final int OP_BUY_TALISMAN = 2078;

    private PouchLauncher() {
    }

    /**
     * The canvas becomes current before loading starts, so it is visible while the data loads.
     */
    static void openPouchScreen() {
        try {
            PouchCanvas canvas = new PouchCanvas();
            GameMain.display.setCurrent(canvas);
            // reload() runs on a worker thread.
            new Thread(new ScreenLoaderTask(canvas)).start();
        } catch (Throwable t) {
            System.out.println("[tuytung] khong mo duoc man: " + t);
        }
    }

    /** Sends a packet with opcode {@code op} and one int argument; returns false on failure. */
    static boolean sendRequest(int op, int argument) {
        // Frame layout: opcode, one int, finish, then send. Any exception is logged and reported
        // as false.
        try {
            DataReader request = new DataReader(op, true);
            request.writeInt(argument);
            request.finish();
            Fonts.send(request);
            return true;
        } catch (Throwable t) {
            System.out.println("[tuytung] khong gui duoc op " + op + ": " + t);
            return false;
        }
    }
}
