/*
 * Runs the screen's loadVipInfo on its own thread, away from the UI thread.
 */
package com.ixtefen.ui;

final class VipScreenRunner implements Runnable {
    private final VipScreen screen;

    VipScreenRunner(VipScreen screen) {
        this.screen = screen;
    }

    public void run() {
        screen.loadVipInfo();
    }
}
