package com.ixtefen.ui;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.GameMain;
import com.tordetix.util.Fonts;

/**
 * Sends fusion commands as game packets. Results are read back only through the HTTP list reload.
 */
public final class FusionNetwork {
    static final int CMD_FUSE = 2319;
    static final int CMD_CONFIRM = 2321;

    // Số nguyên bảo để giữ lại thú phụ; máy chủ có thể gửi giá khác.
    static int keepCost = 10;

    /**
     * Static helpers only.
     */
    private FusionNetwork() {
    }

    /**
     * The canvas is shown before any data exists. The first load runs on its own thread so the
     * HTTP call does not hold up the display.
     */
    static void openFusionScreen() {
        try {
            FusionCanvas screen = new FusionCanvas();
            GameMain.display.setCurrent(screen);
            new Thread(new FusionOpenTask(screen)).start();
        } catch (Throwable error) {
            System.out.println("[nangthu] khong mo duoc man: " + error);
        }
    }

    // Hai int: id thú giữ lại rồi id thú nguyên liệu.
    static boolean sendFuse(int keepId, int consumeId) {
        try {
            DataReader packet = new DataReader(CMD_FUSE, true);
            packet.writeInt(keepId);
            packet.writeInt(consumeId);
            packet.finish();
            Fonts.send(packet);
            // true only means the packet was handed over without an exception, not that the server
            // accepted it.
            return true;
        } catch (Throwable error) {
            System.out.println("[nangthu] khong gui duoc: " + error);
            return false;
        }
    }

    // Một byte quyết định rồi int id thú đang còn treo, dùng cho cả giữ lẫn bỏ thú phụ.
    static boolean sendConfirm(int decision, int horseId) {
        try {
            DataReader packet = new DataReader(CMD_CONFIRM, true);
            packet.writeByte((byte) decision);
            packet.writeInt(horseId);
            packet.finish();
            Fonts.send(packet);
            return true;
        } catch (Throwable error) {
            System.out.println("[nangthu] khong gui duoc xac nhan: " + error);
            return false;
        }
    }
}
