package com.ixtefen.ui;

import com.tordetix.sanguo.GameMain;

// Mở màn mở rộng túi đồ/kho và gửi lệnh mở thêm ô.
public final class WarehouseLauncher {

    // Opcode mở thêm ô túi / ô kho.
	static final int OP_ADD_BAG_SLOT = 2012;
    static final int OP_ADD_WAREHOUSE_SLOT = 2016;
    
    private WarehouseLauncher() {
    }

    /**
     * The screen becomes current before loading starts, so its loading text shows during the HTTP
     * call. Failures are only logged.
     */
    static void launchWarehouse() {
    	try { 
            final WarehouseCanvas screen = new WarehouseCanvas(); 
            GameMain.display.setCurrent(screen);
            new Thread(new InitialLoadTask(screen)).start();
        } catch (Throwable failure) {
        	System.out.println("[morong] khong mo duoc man: " + failure);
        }
    }

    // Gửi một gói mang opcode qua đường gửi của game; trả false nếu lỗi.
    static boolean sendOpcode(int opcode) {
        // Any throwable while building or sending the packet yields false, which the screen
        // reports as a send failure.
        try {
            com.tordetix.net.DataReader packet = new com.tordetix.net.DataReader(opcode, true);
            packet.finish();
            com.tordetix.util.Fonts.send(packet);
            return true;
        } catch (Throwable failure) {
            System.out.println("[morong] khong gui duoc opcode " + opcode + ": " + failure);
            return false;
        }
    }
}
