/*
 * Runs off the UI thread to create a transfer order for the selected amount and currency. It
 * stores the returned transfer details and a scaled QR image on the canvas, then starts status
 * polling. It talks to the canvas only through the canvas's static accessors. Whatever happens,
 * the finally block clears the busy flag and repaints, so the confirm action becomes usable again.
 */
package com.ixtefen.ui;

import javax.microedition.lcdui.Image;

/** Luồng nền: tạo đơn chuyển khoản, lấy QR rồi bắt đầu theo dõi trạng thái đơn. */
class OrderRequestTask implements Runnable {
    private final TopUpCanvas canvas;

    OrderRequestTask(TopUpCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try {
            // Tab 1 maps to the "xu" currency and any other tab to "nb"; the amount is the one
            // under the current selection.
            QrPayment payment = QrPayments.createPayment(
                    TopUpCanvas.getCurrencyIndex(canvas) == 1 ? "xu" : "nb",
                    TopUpCanvas.getAmounts(canvas)[TopUpCanvas.getSelectedIndex(canvas)]);
            // A missing payment or empty transfer content counts as a server failure: the message
            // shows on the package screen and no QR is set, so the view does not switch.
            if (payment == null || payment.transferContent.length() == 0) {
                TopUpCanvas.setInfoMessage(canvas, "Không gọi được máy chủ nạp, thử lại sau.");
                return;
            }
            TopUpCanvas.setTransferContent(canvas, payment.transferContent);
            TopUpCanvas.setPayAmount(canvas,
                    TopUpCanvas.getAmounts(canvas)[TopUpCanvas.getSelectedIndex(canvas)]);
            TopUpCanvas.setReceiveAmount(canvas, payment.receiveAmount);
            // Layout is refreshed first so the font and size getters below are filled even if the
            // canvas has not been painted yet.
            TopUpCanvas.refreshLayout(canvas);
            // Height kept for the text and button under the QR; e.g. with font heights 16, 20 and
            // 14 on a narrow screen and 24-pixel buttons: 32 + 20 + 14 + 24 + 40 = 130.
            int labelReserve = TopUpCanvas.getTextFont(canvas).getHeight() * 2
                    + TopUpCanvas.getTitleFont(canvas).getHeight()
                    + TopUpCanvas.getSmallFont(canvas).getHeight()
                    * (TopUpCanvas.isNarrowScreen(canvas) ? 1 : 2)
                    + TopUpCanvas.getButtonHeight(canvas) + 40;
            // Thu nhỏ QR cho vừa phần màn hình còn lại sau chữ và nút.
            TopUpCanvas.setQrImage(canvas, TopUpCanvas.scaleQrImage(payment.qrImage,
                    canvas.getWidth() - (TopUpCanvas.isNarrowScreen(canvas) ? 8 : 40),
                    canvas.getHeight() - TopUpCanvas.getHeaderHeight(canvas) - labelReserve));
            // A 1x1 placeholder keeps qr non-null, since a non-null image is what switches the
            // canvas to the payment view.
            if (TopUpCanvas.getQrImage(canvas) == null) {
                TopUpCanvas.setQrImage(canvas, Image.createImage(1, 1));
            }
            TopUpCanvas.setOrderCode(canvas, payment.orderCode);
            // Expiry seconds from the server become an absolute deadline in milliseconds, which
            // the poller and the countdown compare against.
            TopUpCanvas.setExpiryTime(canvas,
                    System.currentTimeMillis() + payment.expirySeconds * 1000L);
            // Clearing the status text lets the new poller's loop run and makes the payment view
            // show the countdown.
            TopUpCanvas.setStatusText(canvas, null);
            TopUpCanvas.pollStatus(canvas);
        } catch (Throwable e) {
            TopUpCanvas.setInfoMessage(canvas, "Lỗi: " + e);
        } finally {
            TopUpCanvas.setRequesting(canvas, false);
            canvas.repaint();
        }
    }
}
