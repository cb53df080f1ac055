package com.ixtefen.ui;

import javax.microedition.lcdui.Image;

/** Một đơn nạp do máy chủ tạo (action=create). */
final class QrPayment {
    /** Nội dung chuyển khoản; rỗng là máy chủ không tạo được đơn. */
    final String transferContent;
    /** Số NB hoặc xu nhận được. */
    final int receiveAmount;
    /** Ảnh QR, có thể null. */
    final Image qrImage;
    /** Mã giao dịch, dùng để hỏi trạng thái. */
    final String orderCode;
    /** Số giây đến khi đơn hết hạn. */
    final int expirySeconds;

    QrPayment(String transferContent, int receiveAmount, Image qrImage, String orderCode, int expirySeconds) {
        this.transferContent = transferContent;
        this.receiveAmount = receiveAmount;
        this.qrImage = qrImage;
        this.orderCode = orderCode;
        this.expirySeconds = expirySeconds;
    }
}
