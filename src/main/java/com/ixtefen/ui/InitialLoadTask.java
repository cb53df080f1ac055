/*
 * Performs the first data load for a newly shown canvas on a separate thread.
 */
package com.ixtefen.ui;

final class InitialLoadTask implements Runnable {
    private final WarehouseCanvas screen;
    InitialLoadTask(WarehouseCanvas screen) { this.screen = screen; }
    public void run() {
        screen.loadWarehouseData();
    }
}
