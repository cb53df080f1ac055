package com.ixtefen.ui;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.GameMain;
import com.tordetix.util.Fonts;

public final class RestoreController {
    /**
     * Ma giao thuc gui lenh cau phuc; body gom 2 byte.
     */
    static final int PROTOCOL_ID = 2239;

    /** Loai lenh: 0 uoc nguyen, 1 cau phuc, 2 tuoi cay. */
    static final int TYPE_WISH = 0;
    /**
     * Used with a count of 1 or 10 turns.
     */
    static final int TYPE_RESTORE = 1;
    static final int TYPE_WATER = 2;

    private RestoreController() {
    }

    static void openRestoreScreen() {
        try {
            RestoreCanvas canvas = new RestoreCanvas();
            GameMain.display.setCurrent(canvas);
            // The first fetch runs on its own thread so the screen shows "Đang tải..." meanwhile.
            new Thread(new RestoreRunner(canvas)).start();
        } catch (Throwable e) {
            System.out.println("[cauphuc] khong mo duoc man: " + e);
        }
    }

    /**
     * Gui lenh: byte loai lenh, byte so luot. Tra ve false neu gui loi.
     */
    static boolean sendRestoreCommand(int optType, int count) {
        try {
            DataReader protocol = new DataReader(PROTOCOL_ID, true);
            // Both values are cast to byte, so only the low 8 bits are sent: 10 fits, and 300
            // would go out as 44.
            protocol.writeByte((byte) optType);
            protocol.writeByte((byte) count);
            // finish is called before send.
            protocol.finish();
            Fonts.send(protocol);
            return true;
        } catch (Throwable e) {
            System.out.println("[cauphuc] khong gui duoc type " + optType + ": " + e);
            return false;
        }
    }
}
