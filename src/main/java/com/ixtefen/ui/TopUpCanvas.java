/*
 * A full-screen top-up screen with two states, chosen by whether a QR image is set: a grid of
 * amount cards with currency tabs, or a payment view. The payment view shows the QR, transfer
 * content, converted amount and a countdown or final status. Each paint recomputes sizes and
 * fonts, then the drawing methods store the hit rectangles that pointerPressed tests, zeroing the
 * ones not shown. Confirming sets busy and hands off to OrderRequestTask, which fills the payment
 * fields through the static accessors and starts an OrderStatusPoller. The seq counter is the
 * token that retires older pollers.
 */
package com.ixtefen.ui;

import com.tordetix.util.GameUtil;
import com.tordetix.vm.Environment;
import com.tordetix.vm.ScriptVm;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Màn hình nạp nguyên bảo/xu bằng chuyển khoản: chọn mệnh giá, tạo đơn,
 * hiện mã QR cùng nội dung chuyển khoản rồi theo dõi trạng thái đơn.
 * Tab nguyên bảo/xu đổi bằng phím #; * mở cửa hàng; 0 hoặc phím mềm phải
 * đóng màn hình.
 */
public final class TopUpCanvas extends Canvas {
    private static final int BG = 0xF3E3C0;
    private static final int LINE = 0x8B5A2B;
    private static final int LINE_SEL = 0xC8102E;
    private static final int PANEL = 0xFBF1DC;
    private static final int PANEL_SEL = 0xF6D68A;
    private static final int TEXT = 0x3B2410;
    private static final int MUTED = 0x7A5C3A;
    private static final int HEADER = 0xD2691E;
    private static final int BUTTON = 0xE8B84B;

    private final Form parentForm;
    private final String[] tabs = {"Nguyên bảo", "Xu"};
    /**
     * Amount per card; prices[tab][i] gives the converted value for card i, so both price arrays
     * need at least as many entries as cards shown.
     */
    private int[] amounts;
    private int[][] prices;
    /**
     * 0 for nguyên bảo, 1 for xu; also picks the currency sent with the order.
     */
    private int tab;
    private int selected;

    /**
     * True while an order request runs; blocks further starts until OrderRequestTask clears it.
     */
    private boolean busy;
    /**
     * Shown in place of the hint line on the package screen.
     */
    private String error;
    /**
     * Non-null switches paint to the payment view.
     */
    private Image qr;
    private String content;
    private int amountVnd;
    private int goldAmount;
    private String orderCode;
    /**
     * Absolute deadline in milliseconds; 0 means no open order, which hides the countdown and
     * stops the poller.
     */
    private long expiresAt;
    /**
     * Final status text; null while still waiting for payment.
     */
    private String poll;
    /**
     * Incremented by startPolling and cancelTransfer; a poller runs only while its id equals this
     * value.
     */
    private int seq;

    /**
     * At most 12 cards get hit rectangles; each rectangle is x, y, width, height, and a zero width
     * disables it.
     */
    private final int[][] itemRects = new int[12][4];
    /**
     * Cards drawn on the last paint; limits taps and digit keys to visible cards.
     */
    private int listItemCount;
    private final int[] nbTabRect = new int[4];
    private final int[] xuTabRect = new int[4];
    private final int[] confirmRect = new int[4];
    private final int[] contactRect = new int[4];
    private final int[] backRect = new int[4];
    private final int[] changeAmountRect = new int[4];
    private final int[] leftSoftRect = new int[4];
    private final int[] rightSoftRect = new int[4];
    private boolean compact;
    private int headerHeight;
    private int controlHeight;
    private Font fontBold;
    private Font fontPlain;
    private Font fontSmall;

    /** Cập nhật danh sách mệnh giá và giá quy đổi. */
    void updateAmounts(int[] newAmounts, int[] nbPrices, int[] xuPrices) {
        // Null or empty lists are ignored so the grid keeps its amounts; the selection falls back
        // to the first card if it would be out of range.
        if (newAmounts == null || newAmounts.length <= 0) return;
        amounts = newAmounts;
        prices = new int[][]{nbPrices, xuPrices};
        if (selected >= amounts.length) selected = 0;
        repaint();
    }

    TopUpCanvas(Form parentForm, int[] defaultAmounts, int[] nbPrices, int[] xuPrices) {
        this.parentForm = parentForm;
        amounts = defaultAmounts;
        prices = new int[][]{nbPrices, xuPrices};
        // Full-screen mode lets the canvas draw its own header and bottom bar over the whole
        // display.
        setFullScreenMode(true);
    }

    private void layout() {
        // Widths under 400 pixels use the compact layout: smaller header, controls and fonts, and
        // the soft-key bar instead of the back button.
        compact = getWidth() < 400;
        headerHeight = compact ? 22 : 34;
        controlHeight = compact ? 24 : 34;
        fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, compact ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        fontPlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, compact ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    protected void paint(Graphics g) {
        // Layout is recomputed on every paint, so a size change takes effect on the next repaint.
        layout();
        int w = getWidth();
        int h = getHeight();
        g.setColor(BG);
        g.fillRect(0, 0, w, h);

        g.setColor(HEADER);
        g.fillRect(0, 0, w, headerHeight);
        g.setColor(0xFFFFFF);
        g.setFont(fontBold);
        g.drawString("NẠP NGUYÊN BẢO", w / 2, (headerHeight - fontBold.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

        // The back button is placed at the bottom right on each paint; in compact mode
        // drawSoftKeyBar zeroes it, so only the soft keys close the screen there.
        setRect(backRect, w - (compact ? 78 : 110), h - controlHeight - (compact ? 4 : 10),
                compact ? 72 : 100, controlHeight);
        if (qr != null) {
            drawPayment(g, w, h);
        } else {
            drawPackages(g, w, h);
        }
        if (compact) drawSoftKeyBar(g, w, h);
        else drawButton(g, backRect, "0 Quay lại");
    }

    private void drawSoftKeyBar(Graphics g, int w, int h) {
        // Bar height is the font height plus 3 pixels above and below the text.
        int barHeight = fontPlain.getHeight() + 6;
        g.setColor(HEADER);
        g.fillRect(0, h - barHeight, w, barHeight);
        g.setColor(0xFFFFFF);
        g.setFont(fontPlain);
        // The left label follows what the left soft key does in keyPressed: cancel the transfer
        // while a QR is shown, otherwise start an order.
        String left = qr != null ? "Mệnh giá khác" : (busy ? "Đang tạo..." : "Xác nhận");
        g.drawString(left, 4, h - barHeight + 3, Graphics.TOP | Graphics.LEFT);
        g.drawString("0 Quay lại", w - 4, h - barHeight + 3, Graphics.TOP | Graphics.RIGHT);

        // Touches are split by screen halves, wider than the drawn labels, so any tap on the left
        // half acts as the left soft key.
        int half = w / 2;
        setRect(leftSoftRect, 0, h - barHeight, half, barHeight);
        setRect(rightSoftRect, half, h - barHeight, w - half, barHeight);
        setRect(backRect, 0, 0, 0, 0);

        if (qr == null) {
            g.setColor(MUTED);
            g.setFont(fontSmall);
            g.drawString("Phím ◄►▲▼ chọn, 5 xác nhận, * shop",
                    w / 2, h - barHeight - fontSmall.getHeight() - 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawPackages(Graphics g, int w, int h) {
        int pad = compact ? 4 : 10;
        int y = headerHeight + pad;
        // Tabs share the width left after three paddings, capped at 150 pixels each.
        int tabWidth = Math.min(150, (w - pad * 3) / 2);
        setRect(nbTabRect, pad, y, tabWidth, controlHeight);
        setRect(xuTabRect, pad * 2 + tabWidth, y, tabWidth, controlHeight);
        drawTab(g, nbTabRect, "# " + tabs[0], tab == 0);
        drawTab(g, xuTabRect, "# " + tabs[1], tab == 1);

        // Three columns from 600 pixels wide, else two; keyPressed uses the same rule for arrow
        // navigation.
        int columns = w >= 600 ? 3 : 2;
        int gap = compact ? 4 : 8;
        int cardW = (w - pad * 2 - gap * (columns - 1)) / columns;
        int cardH = compact ? 34 : 54;
        int gridY = y + controlHeight + (compact ? 6 : 10);

        listItemCount = Math.min(amounts.length, itemRects.length);
        // Rows that fit above the action buttons, at least one; e.g. compact at 240x320: gridY =
        // 22 + 4 + 24 + 6 = 56, and (320 - 56 - 48 - 30) / 38 = 4 rows, so at most 8 cards.
        int maxRows = Math.max(1, (h - gridY - controlHeight * 2 - 30) / (cardH + gap));
        if (listItemCount > maxRows * columns) listItemCount = maxRows * columns;
        // Keeps the selection on a visible card after the grid shrinks.
        if (selected >= listItemCount) selected = listItemCount - 1;

        for (int i = 0; i < listItemCount; i++) {
            int col = i % columns;
            int row = i / columns;
            int x = pad + col * (cardW + gap);
            int cardY = gridY + row * (cardH + gap);
            setRect(itemRects[i], x, cardY, cardW, cardH);
            boolean active = i == selected;
            g.setColor(active ? PANEL_SEL : PANEL);
            g.fillRect(x, cardY, cardW, cardH);
            g.setColor(active ? LINE_SEL : LINE);
            g.drawRect(x, cardY, cardW - 1, cardH - 1);
            if (active) g.drawRect(x + 1, cardY + 1, cardW - 3, cardH - 3);
            g.setColor(TEXT);
            g.setFont(fontPlain);
            // Only the first nine cards get a number, matching the digit keys 1 to 9.
            String no = i < 9 ? ((i + 1) + ". ") : "";
            g.drawString(no + QrPayments.formatMoney(amounts[i]) + "đ", x + cardW / 2, cardY + 3,
                    Graphics.TOP | Graphics.HCENTER);
            g.setColor(MUTED);
            g.setFont(fontSmall);
            String price = QrPayments.formatMoney(prices[tab][i]) + (tab == 0 ? " NB" : " xu");
            g.drawString(price, x + cardW / 2, cardY + 3 + fontPlain.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }

        // Rows are rounded up so a half-filled last row still pushes the buttons below it.
        int rows = (listItemCount + columns - 1) / columns;
        int actionY = gridY + rows * (cardH + gap) + (compact ? 4 : 6);
        int btnW = Math.min(200, (w - pad * 3) / 2);
        setRect(confirmRect, pad, actionY, btnW, controlHeight);
        drawButton(g, confirmRect, busy ? "Đang tạo..." : "5 Xác nhận");
        setRect(contactRect, pad * 2 + btnW, actionY, Math.min(260, w - pad * 3 - btnW), controlHeight);
        drawButton(g, contactRect, compact ? "* Thương điếm" : "* Nguyên bảo thương điếm");

        g.setColor(error == null ? MUTED : 0xB00020);
        g.setFont(fontSmall);
        String t = error == null
                ? (compact ? "Bấm số 1-9 để nạp, # đổi loại tiền, 0 quay lại."
                : "Bấm số 1-9 để nạp mệnh giá đó, # đổi loại tiền, * thương điếm, 0 quay lại.")
                : error;
        g.drawString(t, pad, actionY + controlHeight + 4, Graphics.TOP | Graphics.LEFT);
        // The payment-only button is disabled so a tap on its old area does nothing here.
        setRect(changeAmountRect, 0, 0, 0, 0);
    }

    private void drawPayment(Graphics g, int w, int h) {
        int pad = compact ? 4 : 10;
        int y = headerHeight + pad;
        if (qr != null) {
            g.drawImage(qr, w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += qr.getHeight() + (compact ? 4 : 8);
        }
        g.setColor(TEXT);
        g.setFont(fontPlain);
        g.drawString("Nội dung chuyển khoản", w / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += fontPlain.getHeight() + 2;
        g.setFont(fontBold);
        g.setColor(LINE_SEL);
        g.drawString(content, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += fontBold.getHeight() + 4;

        g.setColor(MUTED);
        g.setFont(fontSmall);
        g.drawString(QrPayments.formatMoney(amountVnd) + "đ -> "
                        + QrPayments.formatMoney(goldAmount) + (tab == 0 ? " nguyên bảo" : " xu"),
                w / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += fontSmall.getHeight() + 2;
        if (!compact) {
            g.drawString("Chuyển đúng nội dung trên, tiền vào trong 1–2 phút.",
                    w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += fontSmall.getHeight() + 4;
        }
        g.setFont(fontPlain);
        if (poll != null) {
            // Green for the success text, which starts with "NẠP", red for the error or expiry
            // text.
            g.setColor(poll.startsWith("NẠP") ? 0x0A7A2F : 0xB00020);
            g.drawString(poll, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        } else if (expiresAt > 0L) {
            // Remaining time as m:ss, clamped at zero; e.g. 125 seconds left shows "Còn 2:05".
            long sec = Math.max(0L, (expiresAt - System.currentTimeMillis()) / 1000L);
            g.setColor(TEXT);
            g.drawString("Còn " + (sec / 60) + ":" + ((sec % 60) < 10 ? "0" : "") + (sec % 60),
                    w / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        // The change-amount button takes the left side and leaves room for the back button on the
        // right, capped at 200 pixels.
        int actionWidth = Math.min(200, w - pad * 2 - (compact ? 78 : 110));
        setRect(changeAmountRect, pad, h - controlHeight - (compact ? 4 : 10), actionWidth, controlHeight);
        drawButton(g, changeAmountRect, compact ? "Mệnh giá khác" : "Chọn mệnh giá khác");
        // Package-screen controls are disabled and the card count set to 0, so taps and digit keys
        // cannot select or order from the hidden grid.
        setRect(confirmRect, 0, 0, 0, 0);
        setRect(contactRect, 0, 0, 0, 0);
        listItemCount = 0;
    }

    private void drawTab(Graphics g, int[] rect, String label, boolean active) {
        g.setColor(active ? BUTTON : PANEL);
        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        g.setColor(active ? LINE_SEL : LINE);
        g.drawRect(rect[0], rect[1], rect[2] - 1, rect[3] - 1);
        g.setColor(TEXT);
        g.setFont(fontPlain);
        g.drawString(label, rect[0] + rect[2] / 2, rect[1] + (rect[3] - fontPlain.getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
    }

    private void drawButton(Graphics g, int[] rect, String label) {
        // A zero-width rectangle means the button is disabled for this layout, so nothing is
        // drawn.
        if (rect[2] == 0) return;
        g.setColor(BUTTON);
        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        g.setColor(LINE);
        g.drawRect(rect[0], rect[1], rect[2] - 1, rect[3] - 1);
        g.setColor(TEXT);
        g.setFont(fontPlain);
        g.drawString(label, rect[0] + rect[2] / 2, rect[1] + (rect[3] - fontPlain.getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Thu nhỏ ảnh bằng lấy mẫu gần nhất (nearest-neighbour) qua getRGB/
     * createRGBImage. Chỉ thu nhỏ khi cần, không bao giờ phóng to; nếu kích
     * thước đích nhỏ hơn 1 điểm ảnh thì trả nguyên ảnh.
     */
    private static Image scaleImage(Image src, int maxW, int maxH) {
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= maxW && h <= maxH) return src;
        int dw = w;
        int dh = h;
        // Width is fitted first, then height, keeping the aspect ratio with integer division; e.g.
        // 200x400 into 232x150: the width fits, so dw = 200 * 150 / 400 = 75 and dh = 150.
        if (dw > maxW) {
            dh = (dh * maxW) / dw;
            dw = maxW;
        }
        if (dh > maxH) {
            dw = (dw * maxH) / dh;
            dh = maxH;
        }
        if (dw < 1 || dh < 1) return src;
        int[] in = new int[w * h];
        src.getRGB(in, 0, w, 0, 0, w, h);
        int[] out = new int[dw * dh];
        // Each target pixel takes the source pixel at the proportional position, rounded down, so
        // no pixels are blended.
        for (int y = 0; y < dh; y++) {
            int sy = (y * h) / dh;
            for (int x = 0; x < dw; x++) {
                out[y * dw + x] = in[sy * w + (x * w) / dw];
            }
        }
        // Passing true keeps the alpha channel read by getRGB.
        return Image.createRGBImage(out, dw, dh, true);
    }

    private static void setRect(int[] rect, int x, int y, int w, int h) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
    }

    private static boolean inside(int[] rect, int x, int y) {
        // Half-open ranges: the right and bottom edges are outside, and a zero width never
        // matches.
        return rect[2] > 0 && x >= rect[0] && x < rect[0] + rect[2]
                && y >= rect[1] && y < rect[1] + rect[3];
    }

    protected void pointerPressed(int x, int y) {
        // Checks go in a fixed order: closing, then the left soft key, then the payment view's
        // single button, then tabs, cards and the package view's action buttons.
        if (inside(backRect, x, y) || inside(rightSoftRect, x, y)) {
            QrPayments.closeForm(parentForm);
        } else if (inside(leftSoftRect, x, y)) {
            // A tap on the left half behaves exactly like pressing the left soft key.
            keyPressed(-6);
        } else if (qr != null) {
            if (inside(changeAmountRect, x, y)) cancelTransfer();
        } else if (inside(nbTabRect, x, y)) {
            tab = 0;
            repaint();
        } else if (inside(xuTabRect, x, y)) {
            tab = 1;
            repaint();
        } else {
            for (int i = 0; i < listItemCount; i++) {
                // Tapping a card only selects it; the order starts from the confirm button, 5,
                // fire or the left soft key.
                if (inside(itemRects[i], x, y)) {
                    selected = i;
                    repaint();
                    return;
                }
            }
            if (inside(confirmRect, x, y) && !busy) {
                startOrder();
            } else if (inside(contactRect, x, y)) {
                openIMoneyShop();
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Phím mềm trái
        if (keyCode == -6 || keyCode == -21) {
            // -6 and -21 both map here; with a QR shown this goes back to the grid, otherwise it
            // orders unless a request is running.
            if (qr != null) cancelTransfer();
            else if (!busy) startOrder();
            return;
        }
        // Phím mềm phải, phím quay lại hoặc số 0
        if (keyCode == -7 || keyCode == -22
                || keyCode == -11 || keyCode == Canvas.KEY_NUM0) {
            // These codes close the form from either view.
            QrPayments.closeForm(parentForm);
            return;
        }
        if (keyCode == Canvas.KEY_STAR) {
            openIMoneyShop();
            return;
        }
        // # switches currency only on the package screen; the payment view keeps the currency the
        // order was made in.
        if (qr == null && keyCode == Canvas.KEY_POUND) {
            tab = 1 - tab;
            repaint();
            return;
        }
        // Digits 1 to 9 select a visible card and order it at once; digits past the card count
        // fall through to the navigation below.
        if (qr == null && keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9
                && keyCode - Canvas.KEY_NUM1 < listItemCount) {
            selected = keyCode - Canvas.KEY_NUM1;
            repaint();
            if (!busy) startOrder();
            return;
        }

        int action = 0;
        try {
            // getGameAction can throw for key codes the device does not map; the action then stays
            // 0 and only the digit keys apply.
            action = getGameAction(keyCode);
        } catch (Throwable ignore) {
        }
        // In the payment view only fire or 5 has an effect, returning to the grid.
        if (qr != null) {
            if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) cancelTransfer();
            return;
        }

        int columns = getWidth() >= 600 ? 3 : 2;
        if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            // Moving left from the first column, or right from the last column or last card,
            // switches the currency tab instead.
            if (selected % columns > 0) selected--;
            else tab = 1 - tab;
        } else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            if (selected % columns < columns - 1 && selected + 1 < listItemCount) selected++;
            else tab = 1 - tab;
        } else if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            if (selected - columns >= 0) selected -= columns;
        } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            // Down moves only if a card exists in the same column of the next row.
            if (selected + columns < listItemCount) selected += columns;
        } else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            if (!busy) startOrder();
            return;
        } else {
            return;
        }
        // Only handled navigation reaches the repaint; other keys returned earlier.
        repaint();
    }

    private void cancelTransfer() {
        // Clearing qr returns paint to the grid; expiresAt 0 and the seq increment both end the
        // running poller's loop.
        qr = null;
        content = null;
        expiresAt = 0L;
        poll = null;
        seq++;
        repaint();
    }

    /** Đóng màn hình nạp và mở cửa hàng iMoney (ui_shop4i). */
    private void openIMoneyShop() {
        QrPayments.closeForm(parentForm);
        GameUtil.putStoredInt("CurrentShopIsIMoney", 1);
        sendGameEvent("ui_shop4i", "21,18,19,20,17,69,-2010");
    }

    private void startPolling() {
        // Pre-increment makes the new poller's id equal the current token, so any earlier poller
        // sees a mismatch and stops.
        int key = ++seq;
        new Thread(new OrderStatusPoller(this, key)).start();
    }

    private void startOrder() {
        // busy is set on the UI thread before the worker starts, so further confirm presses are
        // ignored until the worker's finally block clears it.
        busy = true;
        error = null;
        repaint();
        new Thread(new OrderRequestTask(this)).start();
    }

    private static void sendGameEvent(String entry, String params) {
        try {
            Environment gw = Environment.find(Environment.GAME_WORLD);
            // Without a game-world environment the event is dropped.
            if (gw == null) return;
            ScriptVm vm = gw.getVm();
            // Locking the vm keeps this call from interleaving with other code that synchronizes
            // on the same vm.
            synchronized (vm) {
                vm.callExport("GameWorldAddGameEvent", new int[]{vm.toUtf8Bytes(entry), 0, vm.toUtf8Bytes(params)});
            }
        } catch (Throwable e) {
            System.out.println("[nap qr] moUi: " + e);
        }
    }

    /**
     * Package-level static accessors let OrderRequestTask and OrderStatusPoller read and write
     * this private state; the setters return the value they store.
     */
    static int getRequestToken(TopUpCanvas canvas) { return canvas.seq; }
    static String getStatusText(TopUpCanvas canvas) { return canvas.poll; }
    static long getExpiryTime(TopUpCanvas canvas) { return canvas.expiresAt; }
    static String getOrderCode(TopUpCanvas canvas) { return canvas.orderCode; }
    static String setStatusText(TopUpCanvas canvas, String statusText) {
        canvas.poll = statusText;
        return statusText;
    }
    static int getCurrencyIndex(TopUpCanvas canvas) { return canvas.tab; }
    static int[] getAmounts(TopUpCanvas canvas) { return canvas.amounts; }
    static int getSelectedIndex(TopUpCanvas canvas) { return canvas.selected; }
    /**
     * Lets the worker compute fonts and sizes before the first paint.
     */
    static void refreshLayout(TopUpCanvas canvas) { canvas.layout(); }
    static Font getTextFont(TopUpCanvas canvas) { return canvas.fontPlain; }
    static Font getTitleFont(TopUpCanvas canvas) { return canvas.fontBold; }
    static Font getSmallFont(TopUpCanvas canvas) { return canvas.fontSmall; }
    static boolean isNarrowScreen(TopUpCanvas canvas) { return canvas.compact; }
    static int getButtonHeight(TopUpCanvas canvas) { return canvas.controlHeight; }
    static int getHeaderHeight(TopUpCanvas canvas) { return canvas.headerHeight; }
    static Image setQrImage(TopUpCanvas canvas, Image image) {
        canvas.qr = image;
        return image;
    }
    static Image getQrImage(TopUpCanvas canvas) { return canvas.qr; }
    /**
     * Exposes scaleImage to the worker thread.
     */
    static Image scaleQrImage(Image image, int maxWidth, int maxHeight) {
        return scaleImage(image, maxWidth, maxHeight);
    }
    static String setOrderCode(TopUpCanvas canvas, String value) {
        canvas.orderCode = value;
        return value;
    }
    /**
     * Starts a new poller with a fresh token.
     */
    static void pollStatus(TopUpCanvas canvas) { canvas.startPolling(); }
    static boolean setRequesting(TopUpCanvas canvas, boolean value) {
        canvas.busy = value;
        return value;
    }
    static int setPayAmount(TopUpCanvas canvas, int value) {
        canvas.amountVnd = value;
        return value;
    }
    static long setExpiryTime(TopUpCanvas canvas, long value) {
        canvas.expiresAt = value;
        return value;
    }
    static String setInfoMessage(TopUpCanvas canvas, String value) {
        canvas.error = value;
        return value;
    }
    static int setReceiveAmount(TopUpCanvas canvas, int value) {
        canvas.goldAmount = value;
        return value;
    }
    static String setTransferContent(TopUpCanvas canvas, String value) {
        canvas.content = value;
        return value;
    }
}
