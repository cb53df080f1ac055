package com.ixtefen.ui;

import com.tordetix.sanguo.GameMain;

/** Chờ màn game hiện lại (tối đa 2 giây) rồi phát sự kiện đang chờ. */
class GameReturnTask implements Runnable {

    public void run() {
        for (int i = 0; i < 40 && GameMain.display.getCurrent() != GameMain.instance; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        if (GameMain.display.getCurrent() == GameMain.instance) {
            VipUtil.dispatchPendingEvent();
        }
    }
}
