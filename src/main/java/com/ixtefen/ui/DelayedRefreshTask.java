/*
 * Waits about 1.5 seconds on its own thread, then reloads the canvas data even if the sleep fails.
 */
package com.ixtefen.ui;

class DelayedRefreshTask implements Runnable {
    private final WarehouseCanvas screen;
    DelayedRefreshTask(WarehouseCanvas screen) { this.screen = screen; }
    public void run() {
        try { Thread.sleep(1500L); } catch (Throwable ignored) { }
        screen.loadWarehouseData();
    }
}
