package com.ixtefen.ui;

/** Task nền của màn Túi tùy tùng: delay ngắn rồi tải lại dữ liệu từ server. */
class PouchLoader implements Runnable {
    private final PouchCanvas owner;

    PouchLoader(PouchCanvas owner) {
        this.owner = owner;
    }

    /**
     * This waits half a second before reloading, and an interruption only shortens the wait.
     */
    public void run() {
        try {
            Thread.sleep(500);
        } catch (Throwable ignored) {
        }
        owner.reload();
    }
}
