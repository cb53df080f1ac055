/*
 * Waits half a second, then refetches the canvas data so the server can apply the command first.
 */
package com.ixtefen.ui;

class RestoreDelayTask implements Runnable {
    private final RestoreCanvas canvas;

    RestoreDelayTask(RestoreCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try { Thread.sleep(500); } catch (Throwable ignore) { }
        canvas.fetchData();
    }
}
