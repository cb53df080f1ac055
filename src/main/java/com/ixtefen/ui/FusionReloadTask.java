/*
 * Waits 1.5 seconds, ignoring interruption, then reruns FusionCanvas.loadData; reloadLater starts
 * it after each fuse or confirm send.
 */
package com.ixtefen.ui;

class FusionReloadTask implements Runnable {
    private final FusionCanvas screen;

    FusionReloadTask(FusionCanvas screen) {
        this.screen = screen;
    }

    public void run() {
        try {
            Thread.sleep(1500);
        } catch (Throwable ignored) {
        }
        screen.loadData();
    }
}
