/*
 * Runs FusionCanvas.loadData on its own thread once the fusion screen is shown.
 */
package com.ixtefen.ui;

final class FusionOpenTask implements Runnable {
    private final FusionCanvas screen;

    FusionOpenTask(FusionCanvas screen) {
        this.screen = screen;
    }

    public void run() {
        screen.loadData();
    }
}
