package com.ixtefen.ui;

import com.tordetix.util.Fonts;
import com.tordetix.net.DataReader;
import com.tordetix.sanguo.GameMain;

/**
 * Opens the pouch screen and sends simple opcode requests.
 */
public final class VipScreenLauncher {

    static final int OP_VIP_OPEN = 2054;
    static final int OP_VIP_CHARGE = 2056;
    static final int OP_VIP_BAG = 2062;
    static final int OP_VIP_REWARD = 2077;
    static final int OP_VIP_STATUS = 2443;
    static final int OP_VIP_LIST = 2078;

    private VipScreenLauncher() {
    }

    /**
     * The canvas becomes current before loading starts, so it is visible while the data loads.
     */
    static void openVipScreen() {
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
    static boolean sendRequest(int op, int consumed) {
        // Frame layout: opcode, one int, finish, then send. Any exception is logged and reported
        // as false.
        try {
            DataReader reply = new DataReader(op, true);
            reply.writeInt(consumed);
            reply.finish();
            Fonts.send(reply);
            return true;
        } catch (Throwable t) {
            System.out.println("[tuytung] khong gui duoc op " + op + ": " + t);
            return false;
        }
    }
}
