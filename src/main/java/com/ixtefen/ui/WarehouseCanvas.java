/*
 * Full-screen view that shows a player's gold balance, bag slots and storage slots fetched from a
 * server, and lets the player buy one more slot after a confirmation step. Loads run on worker
 * threads through loadWarehouseData, which fills the fields and requests a repaint. paint then
 * picks one of four views: loading, error, confirmation or the main list. pendingAction carries
 * the state between the main view and the confirmation view, and the key and pointer handlers
 * route every choice through keyPressed. Each paint also rebuilds the tap regions that
 * pointerReleased maps back to shortcut keys.
 */
package com.ixtefen.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class WarehouseCanvas extends Canvas {

    private static final int COLOR_BACKGROUND = 0xF3E3C0;
    private static final int COLOR_TITLE = 0x8B5A2B;
    private static final int COLOR_BOX = 0xFBF1DC;
    private static final int COLOR_TEXT = 0x3B2410;
    private static final int COLOR_MUTED = 0x7A5C3A;
    private static final int COLOR_STATUS = 0x2E7D32;
    private static final int COLOR_ALERT = 0xC8102E;

    /**
     * Set once from the screen width after full-screen mode. Under 400 pixels it picks smaller
     * fonts and tighter padding, and it hides the optional text rows.
     */
    private final boolean smallScreen;
    private final Font titleFont;
    private final Font headingFont;
    private final Font bodyFont;
    private final SoftKeyBar softKeys = new SoftKeyBar("MENU", "Trở về");

    /**
     * Tap regions rebuilt by each paint, one per option box in drawing order: the shortcut key (0
     * when disabled) and its top and bottom y. Only the first eight boxes are kept, and hitCount
     * says how many entries are valid.
     */
    private final char[] shortcutKeys = new char[8];
    private final int[] slotTops = new int[8];
    private final int[] slotBottoms = new int[8];
    private int hitCount;

    /**
     * lastPointerY is the last y seen while dragging and pressStartY is where the press began.
     * dragged turns a press into a scroll so that the release does not count as a tap.
     */
    private int lastPointerY;
    private int pressStartY;
    private boolean dragged;

    // Menu chính (màn xem chính).
    private final OptionMenu mainMenu = new OptionMenu("THAO TÁC",
            new String[] {"Mở thêm 1 ô túi đồ", "Mở thêm 1 ô kho", "Làm mới", "Thoát"},
            new int[] {'2', '3', '9', '0'});

    // Menu màn xác nhận trừ nguyên bảo.
    private final OptionMenu tradeMenu = new OptionMenu("XÁC NHẬN",
            new String[] {"Đồng ý mua", "Huỷ"},
            new int[] {'5', '8'});

    /**
     * Snapshot of the shared notice counter taken when the canvas is built; the footer shows
     * VipUtil.notice only once that counter differs from this value.
     */
    private final int noticeVersion = VipUtil.noticeVersion;
    /**
     * scrollOffset shifts all content up by that many pixels. contentHeight is the total content
     * height from the last paint, and scrollBy uses it to cap the offset.
     */
    private int scrollOffset;
    private int contentHeight;

    /**
     * loaded becomes true after the first good response and stays true, so later reloads keep the
     * old numbers on screen. loading starts true, so the first paint shows the loading text and
     * the action keys wait.
     */
    private boolean loaded;
    private boolean loading = true;
    /**
     * When errorMessage is non-null it replaces the whole body; statusMessage is a single line in
     * the footer.
     */
    private String errorMessage;
    private String statusMessage;

    // 0 = xem chính, 1 = màn xác nhận mở túi, 2 = màn xác nhận mở kho.
    private int pendingAction;

    private String playerName = "";
    /**
     * A negative gold value is treated as unknown: it is shown as "?" and skips the balance check
     * in tryExpand.
     */
    private long gold;
    private int level;

    /**
     * Bag and storage figures as last reported by the server. A locked value of 1 disables that
     * option and makes tryExpand refuse. warehouseOpened 0 means storage is not yet opened, which
     * hides its slot figures.
     */
    private int bagSlots;
    private int bagBought;
    private int bagPrice;
    private int bagLocked;
    private int bagUnitPrice;

    private int warehouseOpened;
    private int warehouseLevelNeeded;
    private int warehouseSlots;
    private int warehouseBought;
    private int warehousePrice;
    private int warehouseLocked;
    private int warehouseUnitPrice;

    /**
     * Requests full-screen mode before reading the width, so the width test below uses the
     * full-screen size when the request works; a failure is ignored.
     */
    WarehouseCanvas() {
        try {
            setFullScreenMode(true);
        } catch (Throwable ignored) {
        }
        smallScreen = getWidth() < 400;
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                smallScreen ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                smallScreen ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
    }

    /**
     * Blocking fetch meant for worker threads. It builds a query URL with the role name and issues
     * the GET; on a response whose ok field is 1 it copies every figure into the fields. Otherwise
     * it sets errorMessage from the err field or a fallback text, and on either path loading ends
     * and a repaint is requested.
     */
    void loadWarehouseData() {
        String response = null;
        try {
            final String url = VipUtil.buildQrUrl()
                    + "?action=oluutru&player=" + VipUtil.urlEncode(VipUtil.getRoleName());
            response = VipUtil.httpGet(url);
        } catch (Throwable failure) {
            System.out.println("[morong] loi goi server: " + failure);
        }

        if (response != null && VipUtil.parseJsonLong(response, "ok") == 1L) {
            errorMessage = null;
            playerName = VipUtil.parseJsonString(response, "player");
            // Numeric values are read as long and narrowed to int, except gold, which stays long.
            level = (int) VipUtil.parseJsonLong(response, "lv");
            gold = VipUtil.parseJsonLong(response, "nb");

            bagSlots = (int) VipUtil.parseJsonLong(response, "tuiO");
            bagBought = (int) VipUtil.parseJsonLong(response, "tuiMua");
            bagPrice = (int) VipUtil.parseJsonLong(response, "tuiGia");
            bagLocked = (int) VipUtil.parseJsonLong(response, "tuiKhoa");
            bagUnitPrice = (int) VipUtil.parseJsonLong(response, "donGiaTui");

            warehouseOpened = (int) VipUtil.parseJsonLong(response, "khoMo");
            warehouseLevelNeeded = (int) VipUtil.parseJsonLong(response, "khoCap");
            warehouseSlots = (int) VipUtil.parseJsonLong(response, "khoO");
            warehouseBought = (int) VipUtil.parseJsonLong(response, "khoMua");
            warehousePrice = (int) VipUtil.parseJsonLong(response, "khoGia");
            warehouseLocked = (int) VipUtil.parseJsonLong(response, "khoKhoa");
            warehouseUnitPrice = (int) VipUtil.parseJsonLong(response, "donGiaKho");

            loaded = true;
        } else {
            // Only the error text changes here. If data was loaded before, the old figures remain,
            // but paint shows the error because errorMessage takes priority over the data view.
            errorMessage = (response == null)
                    ? "Không gọi được máy chủ."
                    : VipUtil.parseJsonString(response, "err");
            if (errorMessage == null || errorMessage.length() == 0) {
                errorMessage = "Máy chủ không trả số ô túi/kho.";
            }
        }

        // loading is cleared on both paths, so action keys are accepted again after a failed load
        // too.
        loading = false;
        repaint();
    }

    // Đợi khoảng 1.5s rồi tải lại số ô túi/kho.
    private void scheduleRefresh() {
        // Runs on a new thread so the wait does not block the UI event thread.
        new Thread(new DelayedRefreshTask(this)).start();
    }

    /**
     * Checks whether buying a slot is allowed: which == 1 means the bag, any other value means
     * storage. It either explains the refusal in statusMessage or switches to the confirmation
     * view by setting pendingAction. Example: gold 50 with bagPrice 80 gives the shortage message,
     * while gold -1 skips that test.
     */
    private void tryExpand(int which) {
        if (which == 1) {
            if (bagLocked == 1) {
                statusMessage = "Túi đang khoá vì một lệnh mở ô trước chưa xong. Thử lại sau vài giây.";
            } else if (gold >= 0 && gold < bagPrice) {
                statusMessage = "Không đủ nguyên bảo: cần " + bagPrice + ", đang có " + gold + ".";
            } else {
                pendingAction = 1;
                // The confirmation view starts at the top, so the scroll position is reset.
                scrollOffset = 0;
                statusMessage = null;
            }
        } else {
            if (warehouseOpened == 0) {
                statusMessage = "Chưa mở kho — hãy tới gặp NPC quản gia trong thành để mở kho trước.";
            } else if (warehouseLocked == 1) {
                statusMessage = "Kho đang khoá vì một lệnh mở ô trước chưa xong. Thử lại sau vài giây.";
            } else if (gold >= 0 && gold < warehousePrice) {
                statusMessage = "Không đủ nguyên bảo: cần " + warehousePrice + ", đang có " + gold + ".";
            } else {
                pendingAction = 2;
                scrollOffset = 0;
                statusMessage = null;
            }
        }
        repaint();
    }

    /**
     * Sends the chosen purchase opcode and returns to the main view. pendingAction is cleared
     * first, so the main view shows the outcome. On success, loading blocks further actions until
     * the delayed reload finishes.
     */
    private void sendExpandRequest() {
        final int action = pendingAction;
        pendingAction = 0;

        boolean sent = WarehouseLauncher.sendOpcode(
                action == 1 ? WarehouseLauncher.OP_ADD_BAG_SLOT
                        : WarehouseLauncher.OP_ADD_WAREHOUSE_SLOT);

        // On a failed send no reload is scheduled and loading stays as it was.
        if (!sent) {
            statusMessage = "Không gửi được lệnh.";
            repaint();
            return;
        }

        statusMessage = action == 1 ? "Đã gửi lệnh mở thêm ô túi..."
                : "Đã gửi lệnh mở thêm ô kho...";
        loading = true;
        repaint();
        scheduleRefresh();
    }

    /**
     * Draws one of four views in priority order: loading (only before the first success), error,
     * confirmation, then the main list. Content is drawn scrolled under the header first.
     * drawHeaderAndFooter runs last so that the fixed bars, footer text and menu cover it.
     */
    public void paint(Graphics graphics) {
        // Tap regions are rebuilt during this paint, so a tap matches the boxes last drawn.
        hitCount = 0;
        final int width = getWidth();
        final int height = getHeight();
        graphics.setColor(COLOR_BACKGROUND);
        graphics.fillRect(0, 0, width, height);

        // Content begins just below the header bar and moves up by scrollOffset.
        final int headerHeight = titleFont.getHeight() + (smallScreen ? 6 : 12);
        final int rowHeight = bodyFont.getHeight() + 6;
        final int padding = smallScreen ? 6 : 16;
        final int contentWidth = width - padding * 2;
        int y = headerHeight + (smallScreen ? 6 : 12) - scrollOffset;

        // After the first success, reloads keep showing the old data instead of this text.
        if (loading && !loaded) {
            graphics.setColor(COLOR_TEXT);
            graphics.setFont(headingFont);
            graphics.drawString("Đang tải...", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
            drawHeaderAndFooter(graphics, width, height, rowHeight);
            return;
        }

        if (errorMessage != null) {
            graphics.setColor(COLOR_TEXT);
            graphics.setFont(headingFont);
            String[] errorLines = VipUtil.wrapText(headingFont, errorMessage, contentWidth);
            for (int i = 0; i < errorLines.length; i++) {
                graphics.drawString(errorLines[i], width / 2,
                        height / 2 + i * headingFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            drawHeaderAndFooter(graphics, width, height, rowHeight);
            return;
        }

        if (pendingAction != 0) {
            // Màn xác nhận trừ bảo.
            y = drawExpandPanel(graphics, padding, y, width, contentWidth);
            // y began at the content start minus scrollOffset, so this gives the total content
            // height. Example: start 32, offset 10 and final y 400 give 378.
            contentHeight = y + scrollOffset - (headerHeight + (smallScreen ? 6 : 12));
            drawHeaderAndFooter(graphics, width, height, rowHeight);
            return;
        }

        graphics.setFont(bodyFont);

        // On wide screens only, the player name is drawn right-aligned above the figures.
        if (!smallScreen) {
            graphics.setColor(COLOR_MUTED);
            graphics.drawString(playerName, width - padding, y, Graphics.TOP | Graphics.RIGHT);
            y += bodyFont.getHeight() + 2;
        }

        graphics.setColor(COLOR_TEXT);
        y = drawValueRow(graphics, "Nguyên bảo",
                gold < 0 ? "?" : String.valueOf(gold), padding, y, width);
        y = drawHeaderRule(graphics, "Túi đồ", padding,
                y + (smallScreen ? 3 : 6), width);
        y = drawValueRow(graphics, "Số ô hiện có", String.valueOf(bagSlots),
                padding, y, width);
        y = drawValueRow(graphics, "Đã mua thêm",
                bagBought + " ô", padding, y, width);
        y = drawValueRow(graphics, "Giá ô tiếp theo", bagPrice + " NB",
                padding, y, width);

        if (!smallScreen) {
            graphics.setColor(COLOR_MUTED);
            // The hint shows (bought + 1) times the unit price; for example, 2 bought at 100 reads
            // "3 x 100".
            y = drawWrappedText(graphics,
                    "(" + (bagBought + 1) + " x " + bagUnitPrice
                    + " NB — ô sau đắt hơn ô trước)",
                    padding, y, contentWidth);
            graphics.setColor(COLOR_TEXT);
        }

        y = drawHeaderRule(graphics, "Kho", padding,
                y + (smallScreen ? 3 : 6), width);

        // When storage is not yet opened, the required level and the current level are shown
        // instead of the slot figures.
        if (warehouseOpened == 0) {
            graphics.setColor(COLOR_ALERT);
            y = drawWrappedText(graphics, "Chưa mở kho.",
                    padding, y, contentWidth);
            graphics.setColor(COLOR_MUTED);
            y = drawWrappedText(graphics,
                    "Tới gặp NPC quản gia trong thành để mở kho (cần cấp "
                    + warehouseLevelNeeded + ", đang cấp " + level
                    + "). Mở xong quay lại đây mở rộng được ngay.",
                    padding, y, contentWidth);
            graphics.setColor(COLOR_TEXT);
        } else {
            y = drawValueRow(graphics, "Số ô hiện có",
                    String.valueOf(warehouseSlots), padding, y, width);
            y = drawValueRow(graphics, "Đã mua thêm",
                    warehouseBought + " ô", padding, y, width);
            y = drawValueRow(graphics, "Giá ô tiếp theo",
                    warehousePrice + " NB", padding, y, width);
            if (!smallScreen) {
                graphics.setColor(COLOR_MUTED);
                y = drawWrappedText(graphics,
                        "(" + (warehouseBought + 1) + " x " + warehouseUnitPrice
                        + " NB)",
                        padding, y, contentWidth);
                graphics.setColor(COLOR_TEXT);
            }
        }

        y = drawHeaderRule(graphics, "Thao tác", padding,
                y + (smallScreen ? 3 : 6), width);
        // Option boxes also register tap regions; a disabled box registers key 0, so taps on it do
        // nothing. The storage option needs storage to be opened and unlocked.
        y = drawOptionBox(graphics, padding, y, width, "2",
                "Mở thêm 1 ô túi đồ (" + bagPrice + " NB)",
                bagLocked == 0);
        y = drawOptionBox(graphics, padding, y, width, "3",
                warehouseOpened == 0
                        ? "Mở thêm 1 ô kho (chưa mở kho)"
                        : "Mở thêm 1 ô kho (" + warehousePrice + " NB)",
                warehouseOpened == 1 && warehouseLocked == 0);
        y = drawOptionBox(graphics, padding, y, width, "9", "Làm mới", true);

        contentHeight = y + scrollOffset - (headerHeight + (smallScreen ? 6 : 12));
        drawHeaderAndFooter(graphics, width, height, rowHeight);
    }

    /**
     * Draws the confirmation view for pendingAction: 1 shows the bag figures and any other value
     * shows the storage ones. It lists the count now and after purchase, the cost, the balance and
     * the balance minus cost, then the confirm ('5') and cancel ('8') boxes, and returns the next
     * y. Example: gold 500 and cost 120 show 380 remaining.
     */
    private int drawExpandPanel(Graphics graphics, int padding, int y, int width, int contentWidth) {
        final int which = pendingAction == 1 ? 1 : 0;
        final int cost = which == 1 ? bagPrice : warehousePrice;

        graphics.setFont(headingFont);
        graphics.setColor(COLOR_TITLE);
        graphics.drawString(which == 1 ? "MỞ THÊM 1 Ô TÚI ĐỒ" : "MỞ THÊM 1 Ô KHO",
                padding, y, Graphics.TOP | Graphics.LEFT);
        y += headingFont.getHeight() + (smallScreen ? 3 : 6);
        graphics.setFont(bodyFont);

        graphics.setColor(COLOR_TEXT);
        y = drawValueRow(graphics, "Số ô hiện có",
                String.valueOf(which == 1 ? bagSlots : warehouseSlots), padding, y, width);
        y = drawValueRow(graphics, "Sau khi mua",
                String.valueOf((which == 1 ? bagSlots : warehouseSlots) + 1), padding, y, width);
        y = drawColoredRow(graphics, "Trừ", cost + " NB", COLOR_ALERT, padding, y, width);
        y = drawValueRow(graphics, "Nguyên bảo đang có",
                gold < 0 ? "?" : String.valueOf(gold), padding, y, width);
        y = drawValueRow(graphics, "Còn lại",
                gold < 0 ? "?" : String.valueOf(gold - cost), padding, y, width);

        y += smallScreen ? 3 : 7;
        graphics.setColor(COLOR_MUTED);
        y = drawWrappedText(graphics,
                "Ô sau sẽ đắt hơn ô này. Máy chủ không giới hạn số ô nên bấm bao nhiêu lần là trừ bấy nhiêu lần.",
                padding, y, contentWidth);
        y += smallScreen ? 3 : 6;

        graphics.setColor(COLOR_TEXT);
        y = drawOptionBox(graphics, padding, y, width, "5",
                "Đồng ý, trừ " + cost + " NB", true);
        y = drawOptionBox(graphics, padding, y, width, "8",
                "Huỷ, không mua", true);
        return y;
    }

    // Mỗi dòng "nhãn ... giá trị", giá trị canh lề phải.
    private int drawValueRow(Graphics graphics, String label, String value,
                             int padding, int y, int width) {
        return drawColoredRow(graphics, label, value, COLOR_TEXT, padding, y, width);
    }

    /**
     * Draws the label in the muted color at the left padding and the value right-aligned at width
     * minus padding in the given color. Returns y advanced by one body line plus 2 pixels.
     */
    private int drawColoredRow(Graphics graphics, String label, String value,
                               int color, int padding, int y, int width) {
        graphics.setColor(COLOR_MUTED);
        graphics.drawString(label, padding, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(value, width - padding, y, Graphics.TOP | Graphics.RIGHT);
        return y + bodyFont.getHeight() + 2;
    }

    /**
     * Draws a section heading with a rule under it across the content width. It then restores the
     * body font and text color so the following rows draw correctly, and returns y 3 pixels below
     * the rule.
     */
    private int drawHeaderRule(Graphics graphics, String label, int x, int y, int width) {
        graphics.setFont(headingFont);
        graphics.setColor(COLOR_TITLE);
        graphics.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
        int lineY = y + headingFont.getHeight() + 1;
        graphics.drawLine(x, lineY, width - x, lineY);
        graphics.setFont(bodyFont);
        graphics.setColor(COLOR_TEXT);
        return lineY + 3;
    }

    /**
     * Wraps the text to the width with the body font and draws one line per body-font height.
     * Returns y below the last line, or y unchanged if the wrap yields no lines.
     */
    private int drawWrappedText(Graphics graphics, String text, int x, int y, int width) {
        String[] lines = VipUtil.wrapText(bodyFont, text, width);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += bodyFont.getHeight();
        }
        return y;
    }

    /**
     * Draws a filled box with the [key] label and the text wrapped beside it, and records its
     * vertical span as a tap region. Example: on a small screen of width 240 with padding 6, the
     * text starts at x 30 and wraps to 204 pixels; two lines of height 16 give a box 38 high.
     */
    private int drawOptionBox(Graphics graphics, int padding, int y, int width, String key,
                              String text, boolean enabled) {
        int textX = padding + (smallScreen ? 24 : 40);
        String[] lines = VipUtil.wrapText(bodyFont, text, width - padding - textX);
        int boxHeight = bodyFont.getHeight() * lines.length + 6;

        // Boxes beyond the eighth are drawn but get no tap region.
        if (hitCount < shortcutKeys.length) {
            // Only the first character of key is stored; pointerReleased passes it on as a key
            // code.
            shortcutKeys[hitCount] = enabled ? key.charAt(0) : 0;
            slotTops[hitCount] = y;
            slotBottoms[hitCount] = y + boxHeight;
            hitCount++;
        }

        graphics.setColor(COLOR_BOX);
        graphics.fillRect(padding, y, width - padding * 2, boxHeight);

        graphics.setColor(enabled ? COLOR_TITLE : COLOR_MUTED);
        graphics.drawString("[" + key + "]", padding + 3, y + 3, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(enabled ? COLOR_TEXT : COLOR_MUTED);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], textX, y + 3 + i * bodyFont.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
        return y + boxHeight + 2;
    }

    /**
     * Draws the fixed parts over the scrolled content: the title bar, up to two notice lines, one
     * status line and the soft key bar. It then asks the active menu to paint itself.
     */
    private void drawHeaderAndFooter(Graphics graphics, int width, int height, int rowHeight) {
        final int headerHeight = titleFont.getHeight() + (smallScreen ? 6 : 12);
        graphics.setColor(COLOR_TITLE);
        graphics.fillRect(0, 0, width, headerHeight);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(titleFont);
        graphics.drawString(smallScreen ? "MỞ RỘNG TÚI/KHO" : "MỞ RỘNG TÚI ĐỒ / KHO",
                width / 2, (headerHeight - titleFont.getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);

        graphics.setFont(bodyFont);

        // The info area sits three body lines above the bottom bar, with the notice on the first
        // two lines and the status on the third. Example: height 320, body 16 and rowHeight 22
        // give infoTop 248.
        int infoTop = height - rowHeight - bodyFont.getHeight() * 3 - 2;
        if (VipUtil.noticeVersion != noticeVersion && VipUtil.notice != null) {
            graphics.setColor(COLOR_ALERT);
            String[] noticeLines = VipUtil.wrapText(bodyFont, VipUtil.notice, width - 8);
            for (int i = 0; i < noticeLines.length && i < 2; i++) {
                graphics.drawString(noticeLines[i], 4, infoTop + i * bodyFont.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        if (statusMessage != null) {
            graphics.setColor(COLOR_STATUS);
            // Only the first wrapped line of the status is drawn.
            graphics.drawString(VipUtil.wrapText(bodyFont, statusMessage, width - 8)[0],
                    4, infoTop + bodyFont.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setColor(COLOR_TITLE);
        graphics.fillRect(0, height - rowHeight, width, rowHeight);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(bodyFont);
        softKeys.draw(graphics, width, height, rowHeight, bodyFont, smallScreen ? null : "OK: menu    0: thoát");

        activeMenu().paint(graphics, width, height, bodyFont);
    }

    /**
     * The confirmation view has its own menu; the main view uses mainMenu.
     */
    private OptionMenu activeMenu() {
        return pendingAction != 0 ? tradeMenu : mainMenu;
    }

    /**
     * Handles keys in a fixed order: an open menu takes every key, then exit or back, opening the
     * menu, scrolling, and, only when no load is running, the digit actions. Menu picks come back
     * as key codes and are fed into this method again.
     */
    public void keyPressed(int keyCode) {
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Throwable ignored) {
            gameAction = 0;
        }

        // The menu returns a positive key code for a chosen item, which is then handled as if that
        // key were pressed. The menus' key codes match the digits handled below.
        if (activeMenu().isVisible()) {
            int picked = activeMenu().handleKey(keyCode, gameAction);
            repaint();
            if (picked > 0) {
                keyPressed(picked);
            }
            return;
        }

        // In the confirmation view these keys cancel it; in the main view they leave the screen.
        if (keyCode == '0' || keyCode == -7 || keyCode == -11) {
            if (pendingAction != 0) {
                pendingAction = 0;
                repaint();
            } else {
                VipUtil.returnToGame();
            }
            return;
        }

        // Digit keys are excluded because a phone may map a digit to FIRE or UP as a game action,
        // and those digits have their own meanings here.
        if (!OptionMenu.isDigit(keyCode)
                && (gameAction == Canvas.FIRE || keyCode == -5 || keyCode == -6)) {
            activeMenu().show();
            repaint();
            return;
        }

        if (gameAction == Canvas.UP && !OptionMenu.isDigit(keyCode)) {
            scrollOffset = Math.max(0, scrollOffset - bodyFont.getHeight() * 2);
            repaint();
            return;
        }
        if (gameAction == Canvas.DOWN) {
            scrollBy(bodyFont.getHeight() * 2);
            repaint();
            return;
        }
        // While loading, only the menu, exit, back and scroll keys work; the purchase, confirm and
        // refresh keys are dropped.
        if (loading) {
            return;
        }

        // In the confirmation view '5' sends the purchase and '8' cancels; other keys are ignored.
        if (pendingAction != 0) {
            if (keyCode == '5') {
                sendExpandRequest();
            } else if (keyCode == '8') {
                pendingAction = 0;
                repaint();
            }
            return;
        }

        if (keyCode == '2') {
            tryExpand(1);
        } else if (keyCode == '3') {
            tryExpand(2);
        } else if (keyCode == '9') {
            // Refresh keeps the current figures visible because loaded stays true, and it reloads
            // at once on a new thread.
            loading = true;
            statusMessage = null;
            repaint();
            new Thread(new ImmediateRefreshTask(this)).start();
        }
    }

    /**
     * Records the press position for drag detection, then gives the press to an open menu or to
     * the soft keys. Content taps are handled on release so that a drag can cancel them.
     */
    public void pointerPressed(int px, int py) {
        lastPointerY = py;
        pressStartY = py;
        dragged = false;

        if (activeMenu().isVisible()) {
            int picked = activeMenu().handlePointer(px, py);
            repaint();
            if (picked > 0) {
                keyPressed(picked);
            }
            return;
        }

        // 1 = nút MENU, 2 = nút Trở về.
        int softKey = softKeys.hitTest(px, py);
        if (softKey == SoftKeyBar.RIGHT_KEY) {
            if (pendingAction != 0) {
                pendingAction = 0;
                repaint();
            } else {
                VipUtil.returnToGame();
            }
            return;
        }
        // The left soft key, or any press within the bottom bar height, opens the menu.
        if (softKey == SoftKeyBar.LEFT_KEY || py > getHeight() - (bodyFont.getHeight() + 6)) {
            activeMenu().show();
            repaint();
        }
    }

    private void scrollBy(int deltaY) {
        // The visible area is approximated as screen height minus the title and four body lines.
        // Example: height 640, title 20 and body 16 leave 556, so a contentHeight of 700 allows an
        // offset up to 144.
        int limit = Math.max(0, contentHeight - (getHeight() - titleFont.getHeight()
                - bodyFont.getHeight() * 4));
        scrollOffset = Math.max(0, Math.min(limit, scrollOffset + deltaY));
    }

    /**
     * Scrolls by the finger movement since the last event: moving the finger up from y 300 to 280
     * scrolls the content down by 20. Moving more than 6 pixels from the press start marks the
     * gesture as a drag.
     */
    public void pointerDragged(int px, int py) {
        if (activeMenu().isVisible()) {
            return;
        }
        int delta = lastPointerY - py;
        if (delta != 0) {
            scrollBy(delta);
            lastPointerY = py;
            if (Math.abs(py - pressStartY) > 6) {
                dragged = true;
            }
            repaint();
        }
    }

    /**
     * A tap on content fires the shortcut of the first registered box whose span holds the release
     * y; only the y coordinate is tested. Drags, open menus and releases in the bottom bar are
     * ignored.
     */
    public void pointerReleased(int px, int py) {
        if (activeMenu().isVisible() || dragged
                || py > getHeight() - (bodyFont.getHeight() + 6)) {
            return;
        }
        for (int i = 0; i < hitCount; i++) {
            // Regions hold content y after scrolling, as drawn in the last paint, so they match
            // what is on screen.
            if (shortcutKeys[i] != 0 && py >= slotTops[i] && py <= slotBottoms[i]) {
                keyPressed(shortcutKeys[i]);
                return;
            }
        }
    }
}
