/*
 * Runnable that calls reload on the given pouch canvas when its thread runs.
 */
package com.ixtefen.ui;

final class ScreenLoaderTask implements Runnable {
    private final PouchCanvas screen;

    ScreenLoaderTask(PouchCanvas screen) {
        this.screen = screen;
    }

    public void run() {
        screen.reload();
    }
}
