/*
 * Shows a meridian panel fetched as JSON from the server and lets the player scroll it. The four
 * cultivation and breakthrough commands are sent by keypad digit, by the pop-up operation menu, or
 * by tapping an enabled action row. loadMeridians fills the fields and clears loading. paint lays
 * out the panel in scrolled coordinates and records each action row's hit-box, which
 * pointerReleased later reads. startCommand marks the panel as loading and starts a
 * MeridianReloadTask, which calls loadMeridians again after a short delay; the loading, loaded and
 * errorText flags decide whether paint shows a loading line, an error or the full panel.
 */
package com.ixtefen.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the player's meridian (kinh mạch) panel and sends the four meridian
 * actions (op 2487 / 2489 / 2491 / 2493) through
 * {@link MeridianLauncher#sendOpcode(int)}.
 */
final class MeridianCanvas extends Canvas {
    private static final int BG_COLOR = 0xF3E3C0;
    private static final int HEADER_COLOR = 0x8B5A2B;
    private static final int BAR_BG_COLOR = 0xFBF1DC;
    private static final int TEXT_COLOR = 0x3B2410;
    private static final int DIM_COLOR = 0x7A5C3A;
    private static final int BAR_FILL_COLOR = 0xE8B84B;
    private static final int STATUS_COLOR = 0x2E7D32;
    private static final int HINT_COLOR = 0xC8102E;

    /**
     * True when the screen is under 400 pixels wide; this selects smaller fonts, tighter spacing
     * and the shorter row texts.
     */
    private final boolean narrow;
    private final Font titleFont;
    private final Font headingFont;
    private final Font smallFont;

    private final OptionMenu operationMenu = new OptionMenu("THAO TÁC",
            new String[] {"Tu bằng kinh nghiệm", "Tu bằng nguyên bảo", "Tu 100 lần", "Đột phá", "Thoát"},
            new int[] {'1', '2', '3', '4', '0'});

    private final SoftKeyBar softKeys = new SoftKeyBar("MENU", "Trở về");

    // Tappable rows, recorded while painting: hotkey char, top y, bottom y.
    private final char[] hotkeys = new char[8];
    /**
     * Parallel arrays indexed by rowCount. drawRow fills at most 8 entries per paint, and a hotkey
     * of 0 marks a dimmed row that taps skip.
     */
    private final int[] rowTops = new int[8];
    private final int[] rowBottoms = new int[8];
    /**
     * Reset to 0 at the start of each paint, so only rows from the latest frame can be tapped.
     * Loading and error frames leave it at 0.
     */
    private int rowCount;

    /**
     * pointerY is the last pointer position, used for drag deltas, and pointerDownY is the press
     * position. dragMoved turns true once a drag passes 6 pixels and then stops the release from
     * running a row.
     */
    private int pointerY;
    private int pointerDownY;
    private boolean dragMoved;
    /**
     * Notice version captured at construction; drawFrame shows the server notice only after
     * VipUtil.noticeVersion differs from this value.
     */
    private final int startStamp;

    /** Vertical scroll offset in pixels (0 = top), plus the laid-out height. */
    private int scrollY;
    /**
     * Height of the scrolled content measured by the last full paint. maxScroll reads it, so
     * scrolling is 0 until the panel has been drawn once.
     */
    private int contentHeight;

    /**
     * loaded turns true after the first successful fetch and is never reset, so later reloads keep
     * the panel visible. loading starts true, so the first paint shows the loading line.
     */
    private boolean loaded;
    private boolean loading = true;
    /**
     * Non-null after a failed fetch; paint then shows only this message, even if an earlier fetch
     * succeeded.
     */
    private String errorText;
    /**
     * Result line for the last command. It is drawn both under the action rows and in the frame
     * above the soft-key bar, and nothing here clears it.
     */
    private String statusText;

    private String playerName = "";
    private int level;
    private int requiredLevel;
    private int unlocked;
    private int stage;
    private int meridianCount;      // mạch
    private int acupointCount;      // huyệt
    private int acupointTier;       // cấp huyệt
    private int exp;
    private int expNeeded;
    private int rest;
    private int restMax;
    private int turns;
    private int turnsMax;
    private int expPerTurn;
    private int npcExpCost;
    private int nbPerTurn;
    private int nb100;
    /**
     * Character exp is kept as a long; row 1 is enabled only when this covers npcExpCost and turns
     * remain.
     */
    private long npcExp;
    private int breakDone;
    private int breakReady;
    private int breakItems;
    private int attackBonus;
    private int spellBonus;
    private int vitalityBonus;
    private int defenseBonus;
    private int resistBonus;
    private int jade;

    MeridianCanvas() {
        try {
            setFullScreenMode(true);
        } catch (Throwable ignored) {
        }
        startStamp = VipUtil.noticeVersion;
        narrow = getWidth() < 400;
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, narrow ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, narrow ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /** Fetches the meridian panel from the server and updates the view. */
    void loadMeridians() {
        // The request runs on the calling thread; MeridianReloadTask calls this method from its
        // own worker thread.
        String response = null;
        try {
            response = VipUtil.httpGet(VipUtil.buildQrUrl() + "?action=kinhmach&player="
                    + VipUtil.urlEncode(VipUtil.getRoleName()));
        } catch (Throwable e) {
            System.out.println("[kinhmach] loi goi server: " + e);
        }
        // A missing response, or an ok field other than 1, counts as failure. The server's err
        // text is shown when present, and a generic message otherwise.
        if (response == null || VipUtil.parseJsonLong(response, "ok") != 1) {
            errorText = response == null
                    ? "Không gọi được máy chủ."
                    : VipUtil.parseJsonString(response, "err");
            if (errorText == null || errorText.length() == 0) {
                errorText = "Máy chủ không trả dữ liệu kinh mạch.";
            }
        } else {
            // Each value is read by its JSON key and narrowed to int, except the character exp,
            // which stays a long.
            errorText = null;
            playerName = VipUtil.parseJsonString(response, "player");
            level = (int) VipUtil.parseJsonLong(response, "lv");
            requiredLevel = (int) VipUtil.parseJsonLong(response, "openLv");
            unlocked = (int) VipUtil.parseJsonLong(response, "open");
            stage = (int) VipUtil.parseJsonLong(response, "tang");
            meridianCount = (int) VipUtil.parseJsonLong(response, "mach");
            acupointCount = (int) VipUtil.parseJsonLong(response, "huyet");
            acupointTier = (int) VipUtil.parseJsonLong(response, "capHuyet");
            exp = (int) VipUtil.parseJsonLong(response, "exp");
            expNeeded = (int) VipUtil.parseJsonLong(response, "need");
            rest = (int) VipUtil.parseJsonLong(response, "rest");
            restMax = (int) VipUtil.parseJsonLong(response, "restMax");
            turns = (int) VipUtil.parseJsonLong(response, "luot");
            turnsMax = (int) VipUtil.parseJsonLong(response, "luotMax");
            expPerTurn = (int) VipUtil.parseJsonLong(response, "expMoiLan");
            npcExpCost = (int) VipUtil.parseJsonLong(response, "tonExpNV");
            npcExp = VipUtil.parseJsonLong(response, "expNV");
            nbPerTurn = (int) VipUtil.parseJsonLong(response, "nbMoiLan");
            nb100 = (int) VipUtil.parseJsonLong(response, "nb100");
            breakDone = (int) VipUtil.parseJsonLong(response, "daBreak");
            breakReady = (int) VipUtil.parseJsonLong(response, "sanSangBreak");
            breakItems = (int) VipUtil.parseJsonLong(response, "soItemBreak");
            attackBonus = (int) VipUtil.parseJsonLong(response, "congKich");
            spellBonus = (int) VipUtil.parseJsonLong(response, "phapCong");
            vitalityBonus = (int) VipUtil.parseJsonLong(response, "sinhLuc");
            defenseBonus = (int) VipUtil.parseJsonLong(response, "phongNgu");
            resistBonus = (int) VipUtil.parseJsonLong(response, "khangPhap");
            jade = (int) VipUtil.parseJsonLong(response, "ngoc");
        }
        // errorText is null only after the success branch, so only a good response sets loaded.
        // loading is cleared either way so that commands can be sent again.
        if (errorText == null) {
            loaded = true;
        }
        loading = false;
        repaint();
    }

    /** Sends one meridian opcode, then reloads the panel shortly after. */
    private void startCommand(int opcode, String what) {
        // When the send fails, the panel is left as it is and no reload is started.
        if (!MeridianLauncher.sendOpcode(opcode)) {
            statusText = "Không gửi được lệnh.";
            repaint();
            return;
        }
        statusText = "Đã gửi: " + what + "...";
        // While loading is set, keyPressed ignores digits 1 to 4, including those coming from
        // taps, until loadMeridians clears it.
        loading = true;
        repaint();
        new Thread(new MeridianReloadTask(this)).start();
    }

    public void paint(Graphics g) {
        rowCount = 0;
        int w = getWidth();
        int h = getHeight();
        g.setColor(BG_COLOR);
        g.fillRect(0, 0, w, h);

        int topHeader = titleFont.getHeight() + (narrow ? 6 : 12);
        int bottomHeader = smallFont.getHeight() + 6;
        int margin = narrow ? 6 : 16;

        // The content below the header scrolls; the header itself stays fixed.
        int scrollTop = topHeader + (narrow ? 4 : 10);
        // Content is drawn at scrollTop minus scrollY, so the hit-boxes drawRow records are
        // already in screen coordinates and compare directly with pointer y.
        int y = scrollTop - scrollY;

        // Both early exits still call drawFrame so the header, soft keys and menu stay usable.
        // They return before any row is recorded.
        if (loading && !loaded) {
            g.setColor(TEXT_COLOR);
            g.setFont(headingFont);
            g.drawString("Đang tải...", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
            drawFrame(g, w, h, bottomHeader);
            return;
        }
        if (errorText != null) {
            g.setColor(TEXT_COLOR);
            g.setFont(headingFont);
            g.drawString(errorText, w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
            drawFrame(g, w, h, bottomHeader);
            return;
        }

        int contentWidth = w - margin * 2;

        // Big title: current stage and mạch count.
        g.setFont(titleFont);
        g.setColor(HEADER_COLOR);
        String big = "Tầng " + stage + " - Mạch " + meridianCount;
        g.drawString(big, margin, y, Graphics.LEFT | Graphics.TOP);
        // Player name, right-aligned.
        g.setFont(smallFont);
        g.setColor(DIM_COLOR);
        // Bottom-aligns the small name with the big title line by offsetting it by the difference
        // between the two font heights.
        g.drawString(playerName, w - margin, y + titleFont.getHeight() - smallFont.getHeight(),
                Graphics.RIGHT | Graphics.TOP);
        y += titleFont.getHeight() + (narrow ? 3 : 6);

        g.setFont(smallFont);
        // When unlocked is 0, a hint with the required and current level is wrapped across the
        // content width.
        if (unlocked == 0) {
            g.setColor(HINT_COLOR);
            y = drawWrapped(g, "Chưa mở: cần cấp " + requiredLevel + " (đang cấp " + level + ")",
                    margin, y, contentWidth) + 3;
        }

        g.setColor(TEXT_COLOR);
        y = drawLabelValue(g, "Huyệt", acupointCount + "/8", margin, y, w);
        y = drawLabelValue(g, "Cấp huyệt", acupointTier + "/10", margin, y, w);
        y = drawLabelValue(g, "Kinh mạch exp", exp + " / " + expNeeded, margin, y, w);

        // Progress bar for the current tầng.
        int barWidth = w - margin * 2;
        int barHeight = narrow ? 8 : 12;
        g.setColor(BAR_BG_COLOR);
        g.fillRect(margin, y, barWidth, barHeight);
        // The product is computed as a long so exp times barWidth can't overflow an int; for
        // example, exp 750, expNeeded 1000 and barWidth 228 give 171 pixels. A zero expNeeded
        // gives an empty bar, and exp above expNeeded is clamped to a full bar.
        int filled = expNeeded > 0 ? (int) ((long) exp * barWidth / expNeeded) : 0;
        if (filled > barWidth) {
            filled = barWidth;
        }
        if (filled > 0) {
            g.setColor(BAR_FILL_COLOR);
            g.fillRect(margin, y, filled, barHeight);
        }
        g.setColor(HEADER_COLOR);
        g.drawRect(margin, y, barWidth, barHeight);
        y += barHeight + (narrow ? 5 : 9);

        y = drawLabelValue(g, "Lưu trữ", rest + " / " + restMax, margin, y, w);
        y = drawLabelValue(g, "Lượt hôm nay", turns + "/" + turnsMax, margin, y, w);
        y += narrow ? 3 : 7;
        y = drawSection(g, "Thuộc tính cộng thêm", margin, y, w);
        y = drawLabelValue(g, "Công kích", "+" + tenths(attackBonus) + "%", margin, y, w);
        y = drawLabelValue(g, "Pháp công", "+" + tenths(spellBonus) + "%", margin, y, w);
        y = drawLabelValue(g, "Sinh lực", "+" + tenths(vitalityBonus) + "%", margin, y, w);
        y = drawLabelValue(g, "Phòng ngự", "+" + tenths(defenseBonus) + "%", margin, y, w);
        y = drawLabelValue(g, "Kháng pháp", "+" + tenths(resistBonus) + "%", margin, y, w);
        y = drawLabelValue(g, "Khảm ngọc", "+" + thousandths(jade) + "%", margin, y, w);
        y += narrow ? 3 : 7;
        y = drawSection(g, "Thao tác", margin, y, w);
        // Action rows; a disabled row is dimmed and cannot be tapped.
        y = drawRow(g, margin, y, w, "1",
                narrow ? "Tu bằng exp NV (-" + npcExpCost + " exp, +" + expPerTurn + ")"
                        : "Tu bằng kinh nghiệm nhân vật (tốn " + npcExpCost + " exp, +" + expPerTurn + " kinh mạch)",
                turns > 0 && npcExp >= npcExpCost);
        // Rows 2 and 3 are always enabled. The enabled flags only dim rows and gate taps;
        // keyPressed sends the digit commands regardless.
        y = drawRow(g, margin, y, w, "2",
                "Tu bằng nguyên bảo (" + nbPerTurn + " NB/lần)", true);
        y = drawRow(g, margin, y, w, "3",
                "Tu 100 lần (" + nb100 + " NB)", true);
        // Breakthrough is tappable only when it is not yet done, the server marks it ready, and at
        // least one item is held.
        y = drawRow(g, margin, y, w, "4",
                narrow ? "Đột phá Trùng Thiên (có " + breakItems + " Hoàn)"
                        : "Đột phá Trùng Thiên (cần Trùng Thiên Hoàn, có " + breakItems + ")",
                breakDone == 0 && breakReady == 1 && breakItems > 0);

        if (statusText != null) {
            g.setColor(STATUS_COLOR);
            y = drawWrapped(g, statusText, margin, y + 2, w - margin * 2);
        }

        // Undoes the scroll shift to get the full content height; for example, scrollTop 40,
        // scrollY 100 and a final y of 560 give 620.
        contentHeight = (y + scrollY) - scrollTop;
        // The frame is drawn after the content, so the fixed header covers any content scrolled up
        // under it.
        drawFrame(g, w, h, bottomHeader);
    }

    /** Draws a highlighted action row and records its hit-box for tapping. */
    private int drawRow(Graphics g, int margin, int top, int w, String key, String text, boolean enabled) {
        // A fixed left column holds the [key] label and the text wraps in the remaining width. The
        // height is one font line per wrapped line plus 6 pixels of padding.
        int labelWidth = narrow ? 24 : 40;
        String[] lines = VipUtil.wrapText(smallFont, text, w - margin - margin - labelWidth);
        int height = smallFont.getHeight() * lines.length + 6;
        // Hit-boxes beyond the eighth row are not recorded; such a row would be drawn but would
        // not respond to taps.
        if (rowCount < hotkeys.length) {
            hotkeys[rowCount] = enabled ? key.charAt(0) : 0;
            rowTops[rowCount] = top;
            rowBottoms[rowCount] = top + height;
            rowCount++;
        }
        g.setColor(BAR_BG_COLOR);
        g.fillRect(margin, top, w - margin * 2, height);
        g.setColor(enabled ? HEADER_COLOR : DIM_COLOR);
        g.drawString("[" + key + "]", margin + 3, top + 3, Graphics.LEFT | Graphics.TOP);
        g.setColor(enabled ? TEXT_COLOR : DIM_COLOR);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], margin + labelWidth, top + 3 + i * smallFont.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
        }
        // A 2-pixel gap separates consecutive rows and lies outside the recorded hit-box.
        return top + height + 2;
    }

    /** Draws a label on the left and a right-aligned value on the same line. */
    private int drawLabelValue(Graphics g, String label, String value, int margin, int y, int w) {
        g.setColor(DIM_COLOR);
        g.drawString(label, margin, y, Graphics.LEFT | Graphics.TOP);
        g.setColor(TEXT_COLOR);
        g.drawString(value, w - margin, y, Graphics.RIGHT | Graphics.TOP);
        return y + smallFont.getHeight() + 2;
    }

    /** Draws an underlined section heading. */
    private int drawSection(Graphics g, String title, int margin, int y, int w) {
        // Switches to the heading font and back to the small font before returning, so callers
        // keep drawing in small text.
        g.setFont(headingFont);
        g.setColor(HEADER_COLOR);
        g.drawString(title, margin, y, Graphics.LEFT | Graphics.TOP);
        y += headingFont.getHeight() + 1;
        g.drawLine(margin, y, w - margin, y);
        g.setFont(smallFont);
        return y + 3;
    }

    /** Draws wrapped small text, returning the y after it. */
    private int drawWrapped(Graphics g, String text, int x, int y, int wrapWidth) {
        String[] lines = VipUtil.wrapText(smallFont, text, wrapWidth);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y, Graphics.LEFT | Graphics.TOP);
            y += smallFont.getHeight();
        }
        return y;
    }

    /** "45" -> "4.5", "1000" -> "100.0" — bonus values are percent × 10. */
    private static String tenths(int value) {
        return (value / 10) + "." + (value % 10);
    }

    /** Jade percent is ×1000. */
    private static String thousandths(int value) {
        // Keeps one decimal digit and drops the rest: 12345 gives 12 and (123 % 10) = 3, so
        // "12.3".
        return (value / 1000) + "." + ((value / 100) % 10);
    }

    private void drawFrame(Graphics g, int w, int h, int bottomHeader) {
        // Uses the same formula as paint so the frame's header band matches the content's header.
        int topHeader = titleFont.getHeight() + (narrow ? 6 : 12);
        g.setColor(HEADER_COLOR);
        g.fillRect(0, 0, w, topHeader);
        g.setColor(0xFFFFFF);
        g.setFont(titleFont);
        g.drawString("KINH MẠCH", w / 2, (topHeader - titleFont.getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP);

        // Server notice above the soft-key bar, shown only when it changed since this screen opened.
        g.setFont(smallFont);
        // The notice and status lines sit in the two small-font lines just above the soft-key bar;
        // only the first wrapped line of the notice is drawn.
        int noticeY = h - bottomHeader - smallFont.getHeight() * 2 - 2;
        if (VipUtil.noticeVersion != startStamp && VipUtil.notice != null) {
            g.setColor(HINT_COLOR);
            g.drawString(VipUtil.wrapText(smallFont, VipUtil.notice, w - 8)[0], 4, noticeY,
                    Graphics.LEFT | Graphics.TOP);
        }
        if (statusText != null) {
            g.setColor(STATUS_COLOR);
            g.drawString(statusText, 4, noticeY + smallFont.getHeight(), Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(HEADER_COLOR);
        g.fillRect(0, h - bottomHeader, w, bottomHeader);
        g.setColor(0xFFFFFF);
        g.setFont(smallFont);
        softKeys.draw(g, w, h, bottomHeader, smallFont, narrow ? null : "OK: menu    0: thoát");
        // Painted last so that the operation menu, when shown, sits over everything else.
        operationMenu.paint(g, w, h, smallFont);
    }

    public void keyPressed(int keyCode) {
        int action;
        try {
            // getGameAction throws for invalid key codes; action 0 then lets the raw key code
            // decide.
            action = getGameAction(keyCode);
        } catch (Throwable ignored) {
            action = 0;
        }

        // While the menu is open it takes all keys. A positive result is fed back through
        // keyPressed as a key code, the same path the keypad digits take.
        if (operationMenu.isVisible()) {
            int choice = operationMenu.handleKey(keyCode, action);
            repaint();
            if (choice > 0) {
                keyPressed(choice);
            }
            return;
        }

        // '0' and the raw codes -7 and -11 leave the screen. This is checked before the digit
        // branch, so '0' never reaches it.
        if (keyCode == '0' || keyCode == -7 || keyCode == -11) {
            VipUtil.returnToGame();
            return;
        }
        // Number keys fire the matching row directly while the menu is closed.
        if (OptionMenu.isDigit(keyCode) || (action != Canvas.FIRE && keyCode != -5 && keyCode != -6)) {
            // The digit test makes a keypad digit that the device also maps to UP send its command
            // rather than scroll.
            if (action == Canvas.UP && !OptionMenu.isDigit(keyCode)) {
                scrollY = Math.max(0, scrollY - lineHeightGuess());
                repaint();
            } else if (action == Canvas.DOWN) {
                // Steps two small-font lines at a time, clamped by maxScroll from the last painted
                // content height.
                scrollY = Math.min(maxScroll(), scrollY + lineHeightGuess());
                repaint();
            } else if (!loading) {
                if (keyCode == '1') {
                    startCommand(MeridianLauncher.OP_CULTIVATE_EXP, "tu bằng kinh nghiệm");
                } else if (keyCode == '2') {
                    startCommand(MeridianLauncher.OP_CULTIVATE_NB, "tu bằng nguyên bảo");
                } else if (keyCode == '3') {
                    startCommand(MeridianLauncher.OP_CULTIVATE_100, "tu 100 lần");
                } else if (keyCode == '4') {
                    startCommand(MeridianLauncher.OP_BREAKTHROUGH, "đột phá");
                }
            }
            return;
        }

        operationMenu.show();
        repaint();
    }

    public void pointerPressed(int x, int y) {
        // Every press resets the drag tracking so that pointerReleased can tell a tap from a drag.
        pointerY = y;
        pointerDownY = y;
        dragMoved = false;
        if (operationMenu.isVisible()) {
            int choice = operationMenu.handlePointer(x, y);
            repaint();
            if (choice > 0) {
                keyPressed(choice);
            }
            return;
        }
        int hit = softKeys.hitTest(x, y);
        if (hit == SoftKeyBar.RIGHT_KEY) {
            VipUtil.returnToGame();
            return;
        }
        // Taps in the bottom bar band outside the right key open the menu; taps on rows are
        // handled on release instead.
        if (hit == SoftKeyBar.LEFT_KEY || y > getHeight() - (smallFont.getHeight() + 6)) {
            operationMenu.show();
            repaint();
        }
    }

    /** Touch/mouse support: a drag scrolls the panel. */
    public void pointerDragged(int x, int y) {
        if (operationMenu.isVisible()) {
            return;
        }
        // Moving the finger up gives a positive delta and scrolls down; for example, moving from y
        // 200 to 180 adds 20 to scrollY, clamped by scrollBy.
        int delta = pointerY - y;
        if (delta != 0) {
            scrollBy(delta);
            pointerY = y;
            // Measured from the press point rather than the last move, so slow drags still count
            // once they pass 6 pixels.
            if (Math.abs(y - pointerDownY) > 6) {
                dragMoved = true;
            }
            repaint();
        }
    }

    private void scrollBy(int delta) {
        scrollY = Math.max(0, Math.min(maxScroll(), scrollY + delta));
    }

    /** Maximum scroll: how much of the content doesn't fit in the body area. */
    private int maxScroll() {
        // Treats the title plus three small-font lines as the fixed top and bottom area. For
        // example, content 600 high on a 320-pixel screen with fonts 20 and 16 gives top 68 and a
        // maximum of 600-252 = 348.
        int top = titleFont.getHeight() + smallFont.getHeight() * 3;
        return Math.max(0, contentHeight - (getHeight() - top));
    }

    /** Scroll step for the keys. */
    private int lineHeightGuess() {
        return smallFont.getHeight() * 2;
    }

    /** A tap (without dragging) on an enabled action row runs it. */
    public void pointerReleased(int x, int y) {
        if (operationMenu.isVisible() || dragMoved) {
            return;
        }
        if (y > getHeight() - (smallFont.getHeight() + 6)) {
            return;   // soft-key bar taps are handled on press
        }
        for (int i = 0; i < rowCount; i++) {
            // A hotkey of 0 marks a disabled row. A match calls keyPressed with the row's digit,
            // so the tap goes through the same loading check as the keypad.
            if (hotkeys[i] != 0 && y >= rowTops[i] && y <= rowBottoms[i]) {
                keyPressed(hotkeys[i]);
                return;
            }
        }
    }
}
