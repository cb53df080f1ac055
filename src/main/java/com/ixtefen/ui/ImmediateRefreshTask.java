/*
 * Reloads the canvas data at once on a separate thread for a manual refresh.
 */
package com.ixtefen.ui;

class ImmediateRefreshTask implements Runnable {
    private final WarehouseCanvas screen;
    ImmediateRefreshTask(WarehouseCanvas screen) { this.screen = screen; }
    public void run() {
        screen.loadWarehouseData();
    }
}
