/*
 * Shows a full-screen menu for fusing two riding pets: one pet is kept and one is used up.
 * loadData runs on a worker thread. It fetches a JSON summary over HTTP, fills the fields and the
 * per-pet arrays, and ends with repaint. drawScreen picks one view: first-load text, an error, the
 * pending-confirmation panel, or stats plus the pet list. Input from keyPressed and pointerPressed
 * marks rows or sends fuse and confirm packets through FusionNetwork, and each send triggers a
 * delayed reload. drawScreen saves the list geometry on each paint, and pointerPressed reads it,
 * so taps match the last drawn frame.
 */
package com.ixtefen.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class FusionCanvas extends Canvas {
    private static final int BG_COLOR = 0xf3e3c0;
    private static final int BORDER_COLOR = 0x8b5a2b;
    private static final int ROW_COLOR = 0xfbf1dc;
    private static final int ROW_SELECTED_COLOR = 0xf6d68a;
    private static final int TEXT_COLOR = 0x3b2410;
    private static final int MUTED_TEXT_COLOR = 0x7a5c3a;
    private static final int SUCCESS_COLOR = 0x2e7d32;
    private static final int ALERT_COLOR = 0xc8102e;

    /**
     * True when the screen is under 400 px wide; it picks smaller fonts and margins and shorter
     * texts. It is fixed at construction.
     */
    private final boolean compactScreen;
    private final Font titleFont;
    private final Font headerFont;
    private final Font bodyFont;
    /**
     * Key codes pair with the labels by position. When an item is chosen, its code is fed back
     * into keyPressed: '5' marks, '9' fuses, '8' clears and '0' exits.
     */
    private final OptionMenu mainMenu = new OptionMenu("THAO TÁC",
            new String[] {"Đánh dấu con đang chọn", "Hợp thành", "Bỏ chọn", "Thoát"},
            new int[] {'5', '9', '8', '0'});
    /**
     * Used instead of mainMenu while confirmPending is 1. '1' keeps the extra pet through
     * submitConfirm(1), '2' discards it through submitConfirm(0), and '0' exits.
     */
    private final OptionMenu confirmMenu = new OptionMenu("XÁC NHẬN",
            new String[] {"Giữ lại thú phụ", "Bỏ thú phụ", "Thoát"},
            new int[] {'1', '2', '0'});
    private final SoftKeyBar bottomBar = new SoftKeyBar("MENU", "Trở về");

    /**
     * drawScreen writes the list geometry on each paint and pointerPressed reads it. A rowStride
     * of 0 means no list was drawn, which disables row taps.
     */
    private int listTop;
    private int rowStride;
    private int rowHeight;
    private int firstVisible;
    private int visibleCount;

    /**
     * Becomes true after the first successful load and is never reset. Later reloads therefore
     * keep showing the old data instead of the loading text.
     */
    private boolean loaded;
    private boolean loading = true;
    private String errorMessage;
    private String statusMessage;

    private String playerName = "";
    private long merit;
    private int minLevel;
    private int maxAttempts;
    private int pricePerAttempt;
    private int isRiding;
    private int confirmPending;

    /**
     * Filled together by parseList and indexed by list position. Drawing and input bound every
     * index by petIds.length.
     */
    private int[] petIds = new int[0];
    private int[] petLevels = new int[0];
    private int[] petStars = new int[0];
    private int[] petImages = new int[0];
    private int[] petSuccessCounts = new int[0];

    private int scrollOffset;
    private int selectedIndex;
    /**
     * keepIndex and consumeIndex hold list positions, not pet ids; -1 means unmarked.
     */
    private int keepIndex = -1;
    private int consumeIndex = -1;
    // Id thú phụ còn treo sau lần hợp thành chưa được xác nhận (-1 nếu không có).
    private static int pendingFusionId = -1;
    /**
     * Snapshot of VipUtil.noticeVersion when the screen opens. drawBottomBar shows VipUtil.notice
     * only once that version has changed.
     */
    private final int initialVersion;

    FusionCanvas() {
        try {
            // Full-screen mode is requested before getWidth is read, so the compact check sees the
            // full-screen width. A failure here only leaves the normal mode.
            setFullScreenMode(true);
        } catch (Throwable ignored) {
        }
        compactScreen = getWidth() < 400;
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, compactScreen ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, compactScreen ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        initialVersion = VipUtil.noticeVersion;
    }

    /**
     * Runs on a worker thread started by FusionOpenTask or FusionReloadTask. It sends action=thu
     * with the URL-encoded role name. Only a response whose "ok" is 1 counts as success; otherwise
     * it sets an error message.
     */
    void loadData() {
        String responseText = null;
        try {
            String url = VipUtil.buildQrUrl()
                    + "?action=thu&player=" + VipUtil.urlEncode(VipUtil.getRoleName());
            responseText = VipUtil.httpGet(url);
        } catch (Throwable error) {
            System.out.println("[nangthu] loi goi server: " + error);
        }
        if (responseText != null && VipUtil.parseJsonLong(responseText, "ok") == 1) {
            errorMessage = null;
            playerName = VipUtil.parseJsonString(responseText, "player");
            merit = VipUtil.parseJsonLong(responseText, "chienCong");
            minLevel = (int) VipUtil.parseJsonLong(responseText, "lvToiThieu");
            maxAttempts = (int) VipUtil.parseJsonLong(responseText, "lanToiDa");
            pricePerAttempt = (int) VipUtil.parseJsonLong(responseText, "giaMoiLan");
            // Giá giữ thú phụ do máy chủ gửi; chỉ ghi đè khi lớn hơn 0.
            int keepPrice = (int) VipUtil.parseJsonLong(responseText, "giaGiuNB");
            if (keepPrice > 0) {
                FusionNetwork.keepCost = keepPrice;
            }
            isRiding = (int) VipUtil.parseJsonLong(responseText, "dangCuoi");
            confirmPending = (int) VipUtil.parseJsonLong(responseText, "choXacNhan");
            parseList(responseText);
            // Keeps the remembered pet id only while the server still reports a pending
            // confirmation and that id is still in the new list. With confirmPending 1 but no
            // known id, the player must pick the pet from the list instead.
            if (confirmPending != 1 || !containsId(pendingFusionId)) {
                pendingFusionId = -1;
            }
        } else {
            // A null response means the HTTP call failed. Otherwise the server's "err" text is
            // used, with a fixed fallback when it is empty.
            errorMessage = responseText == null
                    ? "Không gọi được máy chủ."
                    : VipUtil.parseJsonString(responseText, "err");
            if (errorMessage == null || errorMessage.length() == 0) {
                errorMessage = "Máy chủ không trả danh sách thú cưỡi.";
            }
        }
        // Both menus are closed after every load. activeMenu may now return a different menu,
        // because confirmPending was just updated.
        mainMenu.hide();
        confirmMenu.hide();
        if (errorMessage == null) {
            loaded = true;
        }
        loading = false;
        repaint();
    }

    /**
     * Takes the text between the first '[' after "ds" and the next ']', sizes the arrays by
     * counting '{', then reads each {...} slice. For example,
     * "ds":[{"id":7,"lv":30},{"id":9,"lv":12}] gives two rows. Entries must be flat objects, since
     * each slice ends at the first '}'.
     */
    private void parseList(String responseText) {
        this.petIds = new int[0];
        int keyPos = responseText.indexOf("\"ds\"");
        if (keyPos < 0) {
            return;
        }
        int open = responseText.indexOf('[', keyPos);
        int close = responseText.indexOf(']', open);
        if (open < 0 || close < 0) {
            return;
        }
        String arraySection = responseText.substring(open + 1, close);
        int count = 0;
        for (int index = 0; index < arraySection.length(); index++) {
            if (arraySection.charAt(index) == '{') {
                count++;
            }
        }
        petIds = new int[count];
        petLevels = new int[count];
        petStars = new int[count];
        petImages = new int[count];
        petSuccessCounts = new int[count];
        int cursor = 0;
        // If the braces run out early, the loop stops and the remaining slots stay 0.
        for (int entry = 0; entry < count; entry++) {
            int openBrace = arraySection.indexOf('{', cursor);
            int closeBrace = arraySection.indexOf('}', openBrace);
            if (openBrace < 0 || closeBrace < 0) {
                break;
            }
            String item = arraySection.substring(openBrace, closeBrace + 1);
            petIds[entry] = (int) VipUtil.parseJsonLong(item, "id");
            petLevels[entry] = (int) VipUtil.parseJsonLong(item, "lv");
            petStars[entry] = (int) VipUtil.parseJsonLong(item, "sao");
            petImages[entry] = (int) VipUtil.parseJsonLong(item, "img");
            petSuccessCounts[entry] = (int) VipUtil.parseJsonLong(item, "lan");
            cursor = closeBrace + 1;
        }
        // Only marks past the new length are cleared. Marks still in range stay on the same
        // positions.
        if (keepIndex >= petIds.length) {
            keepIndex = -1;
        }
        if (consumeIndex >= petIds.length) {
            consumeIndex = -1;
        }
        if (selectedIndex >= petIds.length) {
            selectedIndex = 0;
        }
    }

    private boolean containsId(int candidate) {
        for (int index = 0; index < petIds.length; index++) {
            if (petIds[index] == candidate) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs two different marked rows. After a successful send, the used-up pet's id is
     * remembered, so that if the server then reports a pending confirmation, the panel can name
     * it. The marks are cleared and a reload is scheduled.
     */
    private void submitFusion() {
        if (keepIndex < 0 || consumeIndex < 0 || keepIndex == consumeIndex) {
            statusMessage = "Chọn thú giữ lại rồi chọn thú nguyên liệu.";
            repaint();
            return;
        }
        if (!FusionNetwork.sendFuse(petIds[keepIndex], petIds[consumeIndex])) {
            statusMessage = "Không gửi được lệnh.";
            repaint();
            return;
        }
        pendingFusionId = petIds[consumeIndex];
        statusMessage = "Đã gửi lệnh hợp thành...";
        keepIndex = -1;
        consumeIndex = -1;
        loading = true;
        repaint();
        reloadLater();
    }

    /**
     * Targets the remembered pet id if there is one, otherwise the pet under the cursor. A value
     * of 1 keeps the pet and 0 discards it.
     */
    private void submitConfirm(int value) {
        int targetId = pendingFusionId >= 0
                ? pendingFusionId
                : (selectedIndex >= 0 && selectedIndex < petIds.length ? petIds[selectedIndex] : -1);
        if (targetId < 0) {
            statusMessage = "Hãy chọn con thú phụ trong danh sách trước.";
            repaint();
            return;
        }
        if (!FusionNetwork.sendConfirm(value, targetId)) {
            statusMessage = "Không gửi được lệnh.";
            repaint();
            return;
        }
        statusMessage = value == 1
                ? "Đã gửi lệnh giữ thú #" + targetId + "..."
                : "Đã gửi lệnh bỏ thú #" + targetId + "...";
        loading = true;
        repaint();
        reloadLater();
    }

    private void reloadLater() {
        // Each call starts a new thread that reloads after a delay. Several quick sends mean
        // several reloads.
        new Thread(new FusionReloadTask(this)).start();
    }

    public void paint(Graphics g) {
        drawScreen(g);
        // The menu is painted after the screen, so it overlays it.
        activeMenu().paint(g, getWidth(), getHeight(), bodyFont);
    }

    private void drawScreen(Graphics g) {
        // Reset on every paint, so row taps work only when this paint actually draws the list.
        rowStride = 0;
        int screenW = getWidth();
        int screenH = getHeight();
        g.setColor(BG_COLOR);
        g.fillRect(0, 0, screenW, screenH);

        // Must equal barHeight in drawBottomBar, which paints the title bar over this space.
        int titleBarHeight = titleFont.getHeight() + (compactScreen ? 6 : 12);
        int softKeyH = bodyFont.getHeight() + 6;
        // Three body lines: up to two notice lines and then the status line, matching
        // drawBottomBar.
        int statusH = bodyFont.getHeight() * 3 + 4;
        int margin = compactScreen ? 6 : 16;
        int contentW = screenW - margin * 2;

        // The loading text appears only before the first success. During reloads the old data
        // stays on screen.
        if (loading && !loaded) {
            g.setColor(TEXT_COLOR);
            g.setFont(headerFont);
            g.drawString("Đang tải...", screenW / 2, screenH / 2, Graphics.HCENTER | Graphics.TOP);
            drawBottomBar(g, screenW, screenH, softKeyH, statusH);
            return;
        }
        if (errorMessage != null) {
            g.setColor(TEXT_COLOR);
            g.setFont(headerFont);
            g.drawString(errorMessage, screenW / 2, screenH / 2, Graphics.HCENTER | Graphics.TOP);
            drawBottomBar(g, screenW, screenH, softKeyH, statusH);
            return;
        }

        // Checked before the stats, so a known pending pet hides the list and marks entirely.
        if (confirmPending == 1 && pendingFusionId >= 0) {
            // Đã biết thú phụ còn treo: chỉ hiện bảng xác nhận.
            drawFailurePanel(g, margin, titleBarHeight + (compactScreen ? 4 : 10), contentW);
            drawBottomBar(g, screenW, screenH, softKeyH, statusH);
            return;
        }

        int y = titleBarHeight + (compactScreen ? 4 : 10);
        g.setFont(bodyFont);
        if (!compactScreen) {
            g.setColor(MUTED_TEXT_COLOR);
            g.drawString(playerName, screenW - margin, y, Graphics.RIGHT | Graphics.TOP);
            y += bodyFont.getHeight() + 2;
        }

        g.setColor(TEXT_COLOR);
        y = drawLabelRow(g, "Chiến công", String.valueOf(merit), margin, y, screenW);
        y = drawLabelRow(g, "Cấp tối thiểu", String.valueOf(minLevel), margin, y, screenW);
        y = drawLabelRow(g, "Tối đa", maxAttempts + " lần", margin, y, screenW);
        if (!compactScreen) {
            y = drawLabelRow(g, "Phí mỗi lần", "(số lần+1) x " + pricePerAttempt + " chiến công", margin, y, screenW);
        }
        // Shown once a keep row is marked. Until a consume row is marked, its success count is
        // taken as 0.
        if (keepIndex >= 0 && keepIndex < petSuccessCounts.length) {
            int consumeCount = (consumeIndex >= 0 && consumeIndex < petSuccessCounts.length)
                    ? petSuccessCounts[consumeIndex] : 0;
            g.setColor(SUCCESS_COLOR);
            y = drawLabelRow(g, "Tỉ lệ thành công",
                    successRate(petSuccessCounts[keepIndex], consumeCount) + "%"
                            + (consumeIndex < 0 ? " (chưa chọn thú phụ)" : ""),
                    margin, y, screenW);
        }

        if (isRiding == 1) {
            g.setColor(ALERT_COLOR);
            y = drawWrappedText(g, "Đang cưỡi thú - hãy xuống trước.", margin, y, contentW) + 1;
        }
        // Pending state with no known pet id: warnings replace the keep and consume rows, and
        // keyPressed still allows moving the cursor.
        if (confirmPending == 1) {
            g.setColor(ALERT_COLOR);
            y = drawWrappedText(g,
                    "Lần hợp thành thất bại trước chưa xác nhận nên tính năng đang bị khoá.",
                    margin, y, contentW);
            y = drawWrappedText(g,
                    "Không rõ con nào là thú phụ. Hãy chọn đúng con thú phụ rồi bấm 1 để giữ ("
                            + FusionNetwork.keepCost + " nguyên bảo) hoặc 2 để bỏ.",
                    margin, y, contentW);
            y = drawWrappedText(g,
                    "Chọn nhầm thì mất con thú đó, hoặc mất nguyên bảo mà vẫn bị khoá.",
                    margin, y, contentW) + 1;
        } else {
            g.setColor(TEXT_COLOR);
            y = drawLabelRow(g, "Giữ lại", idLabel(keepIndex), margin, y, screenW);
            y = drawLabelRow(g, "Nguyên liệu", idLabel(consumeIndex), margin, y, screenW);
        }
        y += compactScreen ? 3 : 7;

        if (petIds.length == 0) {
            g.setColor(MUTED_TEXT_COLOR);
            g.drawString("Túi thú cưỡi đang trống.", margin, y, Graphics.LEFT | Graphics.TOP);
            drawBottomBar(g, screenW, screenH, softKeyH, statusH);
            return;
        }

        int rowH = bodyFont.getHeight() + 6;
        // Rows that fit between y and the status area. For example, with screenH 320, y 150,
        // softKeyH 20, statusH 46 and rowH 20, (320-150-20-46)/22 gives 4; the minimum is 1.
        int maxRows = (screenH - y - softKeyH - statusH) / (rowH + 2);
        if (maxRows < 1) {
            maxRows = 1;
        }
        // Scrolls just enough to keep the cursor visible, then clamps so the last page is full.
        // For example, with 10 pets, 4 rows and the cursor on 9, scrollOffset is 6 and rows 6 to 9
        // are shown.
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        } else if (selectedIndex >= scrollOffset + maxRows) {
            scrollOffset = selectedIndex - maxRows + 1;
        }
        if (scrollOffset > petIds.length - maxRows) {
            scrollOffset = Math.max(0, petIds.length - maxRows);
        }
        // Saved for pointerPressed hit testing.
        listTop = y;
        rowHeight = rowH;
        rowStride = rowH + 2;
        firstVisible = scrollOffset;
        visibleCount = Math.min(petIds.length - scrollOffset, maxRows);

        for (int row = scrollOffset; row < petIds.length && row < scrollOffset + maxRows; row++) {
            // A marked row gets a highlight fill and a [G] or [N] tag for keep or consume. The
            // cursor row gets an alert-coloured border.
            boolean highlighted = row == keepIndex || row == consumeIndex;
            g.setColor(highlighted ? ROW_SELECTED_COLOR : ROW_COLOR);
            g.fillRect(margin, y, screenW - margin * 2, rowH);
            g.setColor(row == selectedIndex ? ALERT_COLOR : BORDER_COLOR);
            g.drawRect(margin, y, screenW - margin * 2, rowH);
            g.setColor(TEXT_COLOR);
            String marker = row == keepIndex ? "[G]" : row == consumeIndex ? "[N]" : "   ";
            String rowText = compactScreen
                    ? marker + " #" + petIds[row]
                    + " c" + petLevels[row]
                    + " sao" + petStars[row]
                    + " (" + petSuccessCounts[row] + "/" + maxAttempts + ")"
                    : marker + " #" + petIds[row]
                    + "  cấp " + petLevels[row]
                    + "  sao " + petStars[row]
                    + "  loại " + petImages[row]
                    + "  đã hợp " + petSuccessCounts[row] + "/" + maxAttempts;
            g.drawString(rowText, margin + 3, y + 3, Graphics.LEFT | Graphics.TOP);
            y += rowH + 2;
        }

        drawBottomBar(g, screenW, screenH, softKeyH, statusH);
    }

    private static final float[] SUCCESS_RATES = {
            1, 2, 3.15F, 4.66F, 6.66F, 9.69F, 13.69F, 18.96F,
            27.29F, 52.28F, 98F, 148F, 248F, 373F, 523F, 708F,
            1174F, 1827F, 2712F, 4179F, 6462F
    };

    /**
     * Clamps the kept pet's count to 0..15, so index currentLevel+1 stays within the table, and
     * the other count to the table's range. The result is table[consume] / (table[keep+1] -
     * table[keep]) as a rounded percentage, capped to 0..100. For example, keep 10 and consume 3
     * give 4.66/(148-98) = 0.0932, so 9%; keep 0 and consume 0 give 1/(2-1), so 100%.
     */
    static int successRate(int keepSuccessCount, int consumeSuccessCount) {
        int currentLevel = Math.min(Math.max(keepSuccessCount, 0), 15);
        int sacrificeLevel = Math.min(Math.max(consumeSuccessCount, 0), SUCCESS_RATES.length - 1);
        float successFraction = SUCCESS_RATES[sacrificeLevel]
                / (SUCCESS_RATES[currentLevel + 1] - SUCCESS_RATES[currentLevel]);
        return Math.max(0, Math.min(100, (int) (successFraction * 100 + 0.5F)));
    }

    /**
     * The key hints 1, 2 and 0 match confirmMenu and the confirm branch of keyPressed.
     */
    private void drawFailurePanel(Graphics g, int x, int startY, int width) {
        g.setFont(headerFont);
        g.setColor(ALERT_COLOR);
        g.drawString("HỢP THÀNH THẤT BẠI", x, startY, Graphics.LEFT | Graphics.TOP);
        int lineY = startY + headerFont.getHeight() + (compactScreen ? 3 : 6);
        g.setFont(bodyFont);
        g.setColor(TEXT_COLOR);
        lineY = drawWrappedText(g, "Thú phụ #" + pendingFusionId + " vẫn còn đó, chờ bạn quyết định.",
                x, lineY, width);
        lineY = drawWrappedText(g, "Chưa quyết định thì chưa hợp thành tiếp được.",
                x, lineY, width) + (compactScreen ? 3 : 7);

        g.setColor(SUCCESS_COLOR);
        lineY = drawWrappedText(g, "1 - Giữ lại thú phụ, tốn " + FusionNetwork.keepCost + " nguyên bảo.",
                x, lineY, width);
        g.setColor(MUTED_TEXT_COLOR);
        lineY = drawWrappedText(g, "     Không đủ nguyên bảo thì thú phụ vẫn mất.",
                x, lineY, width) + (compactScreen ? 2 : 5);

        g.setColor(ALERT_COLOR);
        lineY = drawWrappedText(g, "2 - Bỏ thú phụ, nó biến mất, không mất nguyên bảo.",
                x, lineY, width) + (compactScreen ? 2 : 5);
        g.setColor(MUTED_TEXT_COLOR);
        drawWrappedText(g, "0 - Thoát, lần sau mở màn này vẫn hỏi lại.", x, lineY, width);
    }

    /**
     * Draws the label on the left at x and the value right-aligned at screenW - x. Returns the y
     * for the next row.
     */
    private int drawLabelRow(Graphics g, String label, String value, int x, int y, int screenW) {
        g.setColor(MUTED_TEXT_COLOR);
        g.drawString(label, x, y, Graphics.LEFT | Graphics.TOP);
        g.setColor(TEXT_COLOR);
        g.drawString(value, screenW - x, y, Graphics.RIGHT | Graphics.TOP);
        return y + bodyFont.getHeight() + 2;
    }

    /**
     * Wraps with bodyFont but draws with the current font and colour, so the caller must set
     * bodyFont first. Returns the y below the last line.
     */
    private int drawWrappedText(Graphics g, String text, int x, int y, int width) {
        String[] lines = VipUtil.wrapText(bodyFont, text, width);
        for (int index = 0; index < lines.length; index++) {
            g.drawString(lines[index], x, y, Graphics.LEFT | Graphics.TOP);
            y += bodyFont.getHeight();
        }
        return y;
    }

    private String idLabel(int index) {
        return index >= 0 && index < petIds.length ? "#" + petIds[index] : "(chưa chọn)";
    }

    /**
     * Also paints the title bar over the top edge. The status area is laid out with up to two
     * notice lines and a status message on the third line. The help text depends on the
     * confirmation state and is left out on compact screens.
     */
    private void drawBottomBar(Graphics g, int screenW, int screenH, int softKeyH, int statusH) {
        int barHeight = titleFont.getHeight() + (compactScreen ? 6 : 12);
        g.setColor(BORDER_COLOR);
        g.fillRect(0, 0, screenW, barHeight);
        g.setColor(0xffffff);
        g.setFont(titleFont);
        g.drawString("HỢP THÀNH THÚ CƯỠI", screenW / 2, (barHeight - titleFont.getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP);

        g.setFont(bodyFont);
        int statusY = screenH - softKeyH - statusH + 1;
        if (VipUtil.noticeVersion != initialVersion && VipUtil.notice != null) {
            g.setColor(ALERT_COLOR);
            String[] noticeLines = VipUtil.wrapText(bodyFont, VipUtil.notice, screenW - 8);
            for (int index = 0; index < noticeLines.length && index < 2; index++) {
                g.drawString(noticeLines[index], 4, statusY + index * bodyFont.getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        if (statusMessage != null) {
            g.setColor(SUCCESS_COLOR);
            g.drawString(statusMessage, 4, statusY + bodyFont.getHeight() * 2,
                    Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(BORDER_COLOR);
        g.fillRect(0, screenH - softKeyH, screenW, softKeyH);
        g.setColor(0xffffff);
        String helpText;
        if (confirmPending == 1 && pendingFusionId >= 0) {
            helpText = compactScreen
                    ? "Chạm/OK: menu, 0 thoát"
                    : "Chạm vào đây hoặc bấm OK để mở menu xác nhận — 0 thoát";
        } else if (confirmPending == 1) {
            helpText = compactScreen
                    ? "Lên/Xuống chọn, chạm/OK: menu"
                    : "Lên/Xuống chọn đúng thú phụ, chạm vào đây hoặc bấm OK để mở menu";
        } else {
            helpText = compactScreen
                    ? "Lên/Xuống chọn, chạm/OK: menu"
                    : "Lên/Xuống chọn thú, chạm vào đây hoặc bấm OK để mở menu thao tác";
        }
        bottomBar.draw(g, screenW, screenH, softKeyH, bodyFont, compactScreen ? null : helpText);
    }

    /**
     * paint and both input handlers call this, so the menu switches whenever loadData changes
     * confirmPending.
     */
    private OptionMenu activeMenu() {
        return confirmPending == 1 ? confirmMenu : mainMenu;
    }

    public void keyPressed(int keyCode) {
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Throwable error) {
            gameAction = 0;
        }

        // While a menu is open it takes all input. A chosen item's key code is handled by a
        // recursive call.
        if (activeMenu().isVisible()) {
            int chosen = activeMenu().handleKey(keyCode, gameAction);
            repaint();
            // Mục menu đã chọn được xử lý như phím tương ứng.
            if (chosen > 0) {
                keyPressed(chosen);
            }
            return;
        }

        // Exit works even while loading, because it is checked before the loading guard.
        if (keyCode == '0' || keyCode == -7 || keyCode == -11) {
            VipUtil.returnToGame();
            return;
        }
        if (loading) {
            return;
        }
        // Digit keys can map to game actions. Skipping digits here keeps '5' as the mark key
        // instead of opening the menu.
        if (!OptionMenu.isDigit(keyCode) && (gameAction == Canvas.FIRE
                || keyCode == -5 || keyCode == -6)) {
            activeMenu().show();
            repaint();
            return;
        }

        // In confirm mode only '1' and '2' act. The cursor moves only when no pending pet id is
        // known.
        if (confirmPending == 1) {
            if (keyCode == '1') {
                submitConfirm(1);
            } else if (keyCode == '2') {
                submitConfirm(0);
            } else if (pendingFusionId < 0 && petIds.length > 0) {
                if (gameAction == Canvas.UP) {
                    selectedIndex = Math.max(0, selectedIndex - 1);
                    repaint();
                } else if (gameAction == Canvas.DOWN) {
                    selectedIndex = Math.min(petIds.length - 1, selectedIndex + 1);
                    repaint();
                }
            }
            return;
        }

        if (petIds.length == 0) {
            return;
        }
        if (gameAction == Canvas.UP) {
            selectedIndex = Math.max(0, selectedIndex - 1);
            repaint();
        } else if (gameAction == Canvas.DOWN && !OptionMenu.isDigit(keyCode)) {
            selectedIndex = Math.min(petIds.length - 1, selectedIndex + 1);
            repaint();
        } else if (keyCode == '5') { // đánh dấu: trước là thú giữ lại, sau là thú nguyên liệu
            // With keep on row 2, pressing '5' on row 4 sets consume to 4. Pressing it on row 2
            // re-marks keep, and if that was also the consume row, consume is cleared. To move
            // keep elsewhere, clear with '8' first.
            if (keepIndex >= 0 && keepIndex != selectedIndex) {
                consumeIndex = selectedIndex;
            } else {
                keepIndex = selectedIndex;
                if (consumeIndex == keepIndex) {
                    consumeIndex = -1;
                }
            }
            repaint();
        } else if (keyCode == '8') { // bỏ chọn
            keepIndex = -1;
            consumeIndex = -1;
            repaint();
        } else if (keyCode == '9') { // hợp thành
            submitFusion();
        }
    }

    /**
     * Order matters: an open menu takes the tap first, then the soft keys, then the bottom help
     * strip, then the list.
     */
    public void pointerPressed(int pointerX, int pointerY) {
        if (activeMenu().isVisible()) {
            int chosen = activeMenu().handlePointer(pointerX, pointerY);
            repaint();
            // Mục menu đã chọn được xử lý như phím tương ứng.
            if (chosen > 0) {
                keyPressed(chosen);
            }
            return;
        }
        int softKey = bottomBar.hitTest(pointerX, pointerY);
        if (softKey == SoftKeyBar.RIGHT_KEY) {
            VipUtil.returnToGame();
            return;
        }
        if (softKey == SoftKeyBar.LEFT_KEY || pointerY > getHeight() - (bodyFont.getHeight() + 6)) {
            activeMenu().show();
            repaint();
            return;
        }
        if (rowStride > 0 && pointerY >= listTop) {
            // For example, with listTop 150, rowStride 22 and rowHeight 20, a tap at y 196 gives
            // view row 2 (remainder 2, inside the row). A tap at y 193 leaves remainder 21, which
            // falls in the gap and is ignored.
            int viewRow = (pointerY - listTop) / rowStride;
            int absoluteRow = firstVisible + viewRow;
            // Bỏ qua chạm vào khe 2 px giữa các dòng.
            if (absoluteRow >= firstVisible && absoluteRow < firstVisible + visibleCount
                    && (pointerY - listTop) % rowStride <= rowHeight) {
                selectedIndex = absoluteRow;
                activeMenu().show();
                repaint();
            }
        }
    }
}
