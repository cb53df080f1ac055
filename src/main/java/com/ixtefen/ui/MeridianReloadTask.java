/*
 * On its own thread, sleeps half a second, ignoring interruption, then calls loadMeridians on the
 * given canvas.
 */
package com.ixtefen.ui;

/** Waits briefly, then reloads the meridian panel. */
class MeridianReloadTask implements Runnable {
    private final MeridianCanvas owner;

    MeridianReloadTask(MeridianCanvas owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            Thread.sleep(500L);
        } catch (Throwable ignored) {
        }
        owner.loadMeridians();
    }
}
