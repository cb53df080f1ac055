package com.ixtefen.ui;

/**
 * Immediate reload started by the '9' refresh key.
 */
class RefreshTask2 implements Runnable {
    private final WarehouseCanvas screen;
    RefreshTask2(WarehouseCanvas screen) { this.screen = screen; }
    public void run() {
        screen.loadWarehouseData();
    }
}
