/*
 * Runs the canvas's first data fetch away from the UI thread.
 */
package com.ixtefen.ui;

final class RestoreRunner implements Runnable {
    private final RestoreCanvas canvas;

    RestoreRunner(RestoreCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.fetchData();
    }
}
