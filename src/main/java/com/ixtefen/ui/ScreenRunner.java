package com.ixtefen.ui;

/**
 * Runs the screen's loading on a background thread.
 */
final class ScreenRunner implements Runnable {
    private final MeridianCanvas screen;

    ScreenRunner(MeridianCanvas screen) {
        this.screen = screen;
    }

    /**
     * Runs on the thread started by openScreen, so loading never blocks the caller.
     */
    public void run() {
        screen.loadMeridians();
    }
}
