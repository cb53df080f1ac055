/*
 * Shows a MeridianCanvas on the game display, then starts a thread whose ScreenRunner calls
 * loadMeridians on it, so loading runs after the screen is current and off the caller's thread. It
 * also sends bare request packets that each carry only an opcode.
 */
package com.ixtefen.ui;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.GameMain;
import com.tordetix.util.Fonts;

/**
 * Opens the meridian screen and sends request opcodes.
 */
public final class MeridianLauncher {
    static final int OP_CULTIVATE_EXP = 2487;
    static final int OP_CULTIVATE_NB = 2491;
    static final int OP_CULTIVATE_100 = 2489;
    static final int OP_BREAKTHROUGH = 2493;

    private MeridianLauncher() {
    }

    static void openScreen() {
        try {
            MeridianCanvas screen = new MeridianCanvas();
            GameMain.display.setCurrent(screen);
            // The canvas is made current before the thread starts, so it can show while its data
            // is still loading.
            new Thread(new ScreenRunner(screen)).start();
        } catch (Throwable e) {
            System.out.println("[kinhmach] khong mo duoc man: " + e);
        }
    }

    /**
     * Nothing is written between construction and finish; any failure while building or sending is
     * logged and reported as false instead of thrown.
     */
    static boolean sendOpcode(int opcode) {
        try {
            DataReader reader = new DataReader(opcode, true);
            reader.finish();
            Fonts.send(reader);
            return true;
        } catch (Throwable e) {
            System.out.println("[kinhmach] khong gui duoc opcode " + opcode + ": " + e);
            return false;
        }
    }
}
