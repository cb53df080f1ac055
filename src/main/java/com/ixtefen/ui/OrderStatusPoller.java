/*
 * A background loop that wakes once per second and first checks that its request is still current
 * and the order is still open. It queries the order status every eighth tick and marks the order
 * expired once the deadline passes. It exits as soon as the canvas token changes, a status text is
 * set, or the expiry time is zero, which is how cancelling a transfer stops it.
 */
package com.ixtefen.ui;

/** Một worker gắn theo token chuyển khoản để request cũ không hỏi trạng thái. */
class OrderStatusPoller implements Runnable {
    private final TopUpCanvas canvas;
    private final int requestId;

    OrderStatusPoller(TopUpCanvas canvas, int requestId) {
        this.canvas = canvas;
        this.requestId = requestId;
    }

    public void run() {
        int count = 0;
        while (requestId == TopUpCanvas.getRequestToken(canvas)
                && TopUpCanvas.getStatusText(canvas) == null
                && TopUpCanvas.getExpiryTime(canvas) > 0L) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignore) {
                return;
            }
            count++;
            // Only every 8th one-second tick, about every 8 seconds, asks the server; status 1 and
            // -1 end the loop through the status text, other values keep waiting.
            if (count % 8 == 0 && TopUpCanvas.getOrderCode(canvas) != null
                    && TopUpCanvas.getOrderCode(canvas).length() > 0) {
                int status = QrPayments.checkStatus(TopUpCanvas.getOrderCode(canvas));
                // The token is checked again after the blocking call, so a result for a cancelled
                // order is dropped.
                if (requestId != TopUpCanvas.getRequestToken(canvas)) return;
                if (status == 1) {
                    TopUpCanvas.setStatusText(canvas, "NẠP THÀNH CÔNG! Đã cộng vào tài khoản.");
                } else if (status == -1) {
                    TopUpCanvas.setStatusText(canvas, "Đơn lỗi hoặc không tìm thấy.");
                }
            }
            if (TopUpCanvas.getStatusText(canvas) == null
                    && System.currentTimeMillis() >= TopUpCanvas.getExpiryTime(canvas)) {
                TopUpCanvas.setStatusText(canvas, "Hết hạn, tạo đơn mới.");
            }
            canvas.repaint();
        }
    }
}
