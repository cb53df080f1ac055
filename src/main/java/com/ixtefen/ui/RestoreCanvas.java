/*
 * Full-screen canvas for the wish and blessing activity. A background thread calls fetchData,
 * which reads flat JSON from the server into the fields and repaints. paint then draws a loading,
 * error, disabled or stats-and-options view, and it rebuilds the touch hit regions that
 * pointerReleased later matches. Keys, soft keys and taps open the OptionMenu, scroll, return to
 * the game, or send a command through RestoreController. After a successful send, RestoreDelayTask
 * refetches so the screen shows the server's new counts.
 */
package com.ixtefen.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class RestoreCanvas extends Canvas {
    private static final int BG_COLOR = 0xf3e3c0;
    private static final int HEADER_COLOR = 0x8b5a2b;
    private static final int BOX_COLOR = 0xfbf1dc;
    private static final int TEXT_COLOR = 0x3b2410;
    private static final int DIM_COLOR = 0x7a5c3a;
    private static final int STATUS_COLOR = 0x2e7d32;
    private static final int ALERT_COLOR = 0xc8102e;

    /**
     * Set once from the width at construction; under 400 px it picks smaller fonts, tighter
     * padding and hides the player name.
     */
    private final boolean narrowScreen;
    private final Font titleFont;
    private final Font mediumFont;
    private final Font smallFont;
    private final SoftKeyBar softKeys = new SoftKeyBar("MENU", "Trở về");
    /**
     * Parallel arrays holding up to 8 hit regions, refilled on every paint; a key code of 0 marks
     * a region that taps ignore.
     */
    private final char[] keyCodes = new char[8];
    private final int[] regionTops = new int[8];
    private final int[] regionBottoms = new int[8];
    private int regionCount;

    /**
     * Drag tracking: dragged turns true once the finger moves more than 6 px from the press, so
     * the release is not treated as a tap.
     */
    private int lastPointerY;
    private int pressY;
    private boolean dragged;

    /**
     * Each menu entry maps to a key code; the code handleKey returns is fed back into keyPressed,
     * so the menu and the digit keys share one path.
     */
    private final OptionMenu menu = new OptionMenu("THAO TÁC",
            new String[]{"Ước nguyện", "Cầu phúc 1 lượt",
                "Cầu phúc 10 lượt", "Tưới cây", "Thoát"},
            new int[]{'1', '2', '3', '4', '0'});

    // Phien ban thong bao luc mo man; thong bao moi hon se hien phia tren soft key bar.
    private final int noticeSeen = VipUtil.noticeVersion;

    // Noi dung co the dai hon man hinh: phan giua cuon duoc.
    private int scrollY;
    /**
     * Total height of the scrollable body, measured during paint and used to clamp scrollY.
     */
    private int contentHeight;

    // Trang thai tai du lieu.
    private boolean loaded;
    /**
     * Starts true so the first paint shows the loading text until fetchData finishes.
     */
    private boolean loading = true;
    /**
     * Non-null after a failed fetch; paint then shows only this message.
     */
    private String errorText;
    /**
     * Result of the last command, drawn both in the body and just above the footer.
     */
    private String statusText;

    // Du lieu cau phuc doc tu server.
    private String playerName = "";
    /**
     * 0 means the activity is off on the server and paint shows only a notice.
     */
    private int unlocked;
    private int level;
    private int dailyLimit;
    private int usedToday;
    private int treeWatered;
    private int maxWater;
    private int expPerWater;
    private int minLevel;
    private int silverCost;
    private int itemsNeeded;
    private int charmsOwned;
    private int nbPerTurn;
    /**
     * 0 means the current map disallows wishing and watering, and a warning is drawn above the
     * options.
     */
    private int mapFlag;

    RestoreCanvas() {
        try {
            // Inside try because some devices do not support full screen; drawing still works at
            // the normal size.
            setFullScreenMode(true);
        } catch (Throwable ignore) {
            // Mot so may khong ho tro full screen.
        }
        narrowScreen = getWidth() < 400;
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                narrowScreen ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                narrowScreen ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /** Goi server lay thong tin cau phuc hien tai (chay o thread rieng). */
    void fetchData() {
        // Stays null when httpGet returns null or the call throws, which takes the error branch
        // below.
        String json = null;
        try {
            // The player name is URL-encoded because it can hold non-ASCII bytes.
            String url = VipUtil.buildQrUrl() + "?action=cauphuc"
                    + "&player=" + VipUtil.urlEncode(VipUtil.getRoleName());
            json = VipUtil.httpGet(url);
        } catch (Throwable e) {
            System.out.println("[cauphuc] loi goi server: " + e);
        }
        // A missing "ok" key parses as 0, so a reply without ok:1 counts as a failure.
        if (json == null || VipUtil.parseJsonLong(json, "ok") != 1) {
            // parseJsonString returns "" when "err" is absent, so the length check below replaces
            // it with a generic message.
            errorText = (json == null) ? "Không gọi được máy chủ."
                    : VipUtil.parseJsonString(json, "err");
            if (errorText == null || errorText.length() == 0) {
                errorText = "Máy chủ không trả dữ liệu cầu phúc.";
            }
        } else {
            errorText = null;
            playerName = VipUtil.parseJsonString(json, "player");
            // Absent numeric keys become 0, which for mo means the disabled view.
            unlocked = (int) VipUtil.parseJsonLong(json, "mo");
            level = (int) VipUtil.parseJsonLong(json, "lv");
            dailyLimit = (int) VipUtil.parseJsonLong(json, "perDay");
            usedToday = (int) VipUtil.parseJsonLong(json, "daUoc");
            treeWatered = (int) VipUtil.parseJsonLong(json, "daTuoi");
            maxWater = (int) VipUtil.parseJsonLong(json, "maxTuoi");
            expPerWater = (int) VipUtil.parseJsonLong(json, "expTuoi");
            minLevel = (int) VipUtil.parseJsonLong(json, "minLv");
            silverCost = (int) VipUtil.parseJsonLong(json, "bac");
            itemsNeeded = (int) VipUtil.parseJsonLong(json, "soItemUoc");
            charmsOwned = (int) VipUtil.parseJsonLong(json, "coItemUoc");
            nbPerTurn = (int) VipUtil.parseJsonLong(json, "nbMoiLuot");
            mapFlag = (int) VipUtil.parseJsonLong(json, "dungMap");
        }
        // loaded is never reset, so after one success a later failed refresh still skips the
        // loading view, and paint shows errorText instead.
        if (errorText == null) {
            loaded = true;
        }
        loading = false;
        repaint();
    }

    /**
     * Gui mot lenh roi tai lai du lieu tu server sau mot khoang tre ngan.
     */
    private void sendCommand(int type, int count, String label) {
        // On a send failure, loading stays false and nothing is refetched, so the old data stays
        // on screen.
        if (!RestoreController.sendRestoreCommand(type, count)) {
            statusText = "Không gửi được lệnh.";
            repaint();
            return;
        }
        statusText = "Đã gửi: " + label + "...";
        // Blocks further digit commands in keyPressed until fetchData clears it; because loaded is
        // already true, paint keeps drawing the stats.
        loading = true;
        repaint();
        new Thread(new RestoreDelayTask(this)).start();
    }

    /**
     * Ve thong tin cau phuc tu du lieu da tai.
     */
    public void paint(Graphics g) {
        // Reset so the hit regions describe only what this paint draws.
        regionCount = 0;
        int w = getWidth();
        int h = getHeight();
        g.setColor(BG_COLOR);
        g.fillRect(0, 0, w, h);

        int headerH = titleFont.getHeight() + (narrowScreen ? 6 : 12);
        int noticeH = smallFont.getHeight() + 6;
        int pad = narrowScreen ? 6 : 16;
        // Content starts below the header and shifts up by scrollY; the header is drawn last and
        // covers rows scrolled under it.
        int y = headerH + (narrowScreen ? 6 : 12) - scrollY;

        // Only the first load shows this; refetches after a command keep showing the previous
        // data.
        if (loading && !loaded) {
            g.setColor(TEXT_COLOR);
            g.setFont(mediumFont);
            g.drawString("Đang tải...", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            drawHeaderAndFooter(g, w, h, noticeH);
            return;
        }
        if (errorText != null) {
            g.setColor(TEXT_COLOR);
            g.setFont(mediumFont);
            g.drawString(errorText, w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            drawHeaderAndFooter(g, w, h, noticeH);
            return;
        }
        if (unlocked == 0) {
            g.setColor(ALERT_COLOR);
            g.setFont(mediumFont);
            String[] lines = VipUtil.wrapText(mediumFont,
                    "Hoạt động cầu phúc chưa được bật trên máy chủ.", w - pad * 2);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], w / 2, h / 2 + i * mediumFont.getHeight(),
                        Graphics.TOP | Graphics.HCENTER);
            }
            drawHeaderAndFooter(g, w, h, noticeH);
            return;
        }

        int innerW = w - pad * 2;
        g.setFont(smallFont);
        if (!narrowScreen) {
            g.setColor(DIM_COLOR);
            g.drawString(playerName, w - pad, y, Graphics.TOP | Graphics.RIGHT);
            y += smallFont.getHeight() + 2;
        }

        g.setColor(TEXT_COLOR);
        y = drawStatRow(g, "Ước nguyện hôm nay", usedToday + "/" + dailyLimit, pad, y, w);
        y = drawStatRow(g, "Tưới cây", treeWatered + "/" + maxWater, pad, y, w);
        y = drawStatRow(g, "Mỗi lần tưới", "+" + expPerWater + " exp", pad, y, w);
        y = drawStatRow(g, "Trân châu đang có", String.valueOf(charmsOwned), pad, y, w);
        y += narrowScreen ? 4 : 9;

        if (mapFlag == 0) {
            g.setColor(ALERT_COLOR);
            y = drawWrappedText(g, "Bản đồ này không ước nguyện/tưới cây được.",
                    pad, y, innerW);
            y += 3;
            g.setColor(TEXT_COLOR);
        }

        y = drawSectionHeader(g, "Thao tác", pad, y, w);
        // Enabled only with wishes left and enough charms: e.g. 2/3 used with 5 owned and 5 needed
        // is enabled, while 3/3 used is disabled.
        y = drawOption(g, pad, y, w, "1", "Ước nguyện (" + silverCost + " bạc + "
                + itemsNeeded + " Trân châu)",
                usedToday < dailyLimit && charmsOwned >= itemsNeeded);
        // Options 2 and 3 are always enabled; 10 turns cost ten times one turn, e.g. 20 NB becomes
        // 200 NB.
        y = drawOption(g, pad, y, w, "2", "Cầu phúc 1 lượt (" + nbPerTurn + " NB)", true);
        y = drawOption(g, pad, y, w, "3", "Cầu phúc 10 lượt (" + (nbPerTurn * 10) + " NB)", true);
        // Enabled only at or above the minimum level and while waterings remain.
        y = drawOption(g, pad, y, w, "4", "Tưới cây (cần cấp " + minLevel + ", đang " + level + ")",
                level >= minLevel && treeWatered < maxWater);

        // Ket qua lenh gan nhat.
        if (statusText != null) {
            g.setColor(STATUS_COLOR);
            y = drawWrappedText(g, statusText, pad, y + 2, w - pad * 2);
        }

        // Adding scrollY back and subtracting the start offset gives the unscrolled body height:
        // e.g. start 42, scrollY 20 and final y 300 give 278.
        contentHeight = y + scrollY - (headerH + (narrowScreen ? 6 : 12));
        drawHeaderAndFooter(g, w, h, noticeH);
    }

    private int drawStatRow(Graphics g, String label, String value, int x, int y, int w) {
        g.setColor(DIM_COLOR);
        g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(TEXT_COLOR);
        g.drawString(value, w - x, y, Graphics.TOP | Graphics.RIGHT);
        // Returns the next row's y: one small line plus a 2 px gap.
        return y + smallFont.getHeight() + 2;
    }

    private int drawSectionHeader(Graphics g, String title, int x, int y, int w) {
        g.setFont(mediumFont);
        g.setColor(HEADER_COLOR);
        g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
        int lineY = y + mediumFont.getHeight() + 1;
        g.drawLine(x, lineY, w - x, lineY);
        g.setFont(smallFont);
        // Leaves smallFont selected, so the option rows that follow draw with it.
        return lineY + 3;
    }

    private int drawWrappedText(Graphics g, String text, int x, int y, int width) {
        String[] lines = VipUtil.wrapText(smallFont, text, width);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += smallFont.getHeight();
        }
        return y;
    }

    /** Ve mot option cham duoc va tra ve diem y ke tiep. */
    private int drawOption(Graphics g, int x, int y, int w, String key, String text,
            boolean enabled) {
        // The text column leaves room for the "[key]" label; the wrap width is the box width minus
        // that indent.
        int textX = x + (narrowScreen ? 24 : 40);
        String[] lines = VipUtil.wrapText(smallFont, text, w - x - textX);
        // The box grows with the wrapped lines plus 3 px padding above and below, and the hit
        // region matches it.
        int itemH = smallFont.getHeight() * lines.length + 6;
        // Beyond 8 options the extra ones are still drawn but get no hit region.
        if (regionCount < keyCodes.length) {
            // Option da tat khong gan phim, tranh bam nham.
            keyCodes[regionCount] = enabled ? key.charAt(0) : 0;
            regionTops[regionCount] = y;
            regionBottoms[regionCount] = y + itemH;
            regionCount++;
        }
        g.setColor(BOX_COLOR);
        g.fillRect(x, y, w - x * 2, itemH);
        // Option da tat ve mau nhat.
        g.setColor(enabled ? HEADER_COLOR : DIM_COLOR);
        g.drawString("[" + key + "]", x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
        g.setColor(enabled ? TEXT_COLOR : DIM_COLOR);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], textX, y + 3 + i * smallFont.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
        // Adds a 2 px gap between option boxes.
        return y + itemH + 2;
    }

    /**
     * Drawn after the body so the header and footer cover any content scrolled behind them.
     */
    private void drawHeaderAndFooter(Graphics g, int w, int h, int noticeH) {
        int headerH = titleFont.getHeight() + (narrowScreen ? 6 : 12);
        g.setColor(HEADER_COLOR);
        g.fillRect(0, 0, w, headerH);
        g.setColor(0xffffff);
        g.setFont(titleFont);
        g.drawString("CẦU PHÚC", w / 2, (headerH - titleFont.getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);

        g.setFont(smallFont);
        // Reserves two small lines above the footer bar: the notice line, then the status line.
        int noticeY = h - noticeH - smallFont.getHeight() * 2 - 2;
        // Only a notice that arrived after this canvas opened is shown, and only its first wrapped
        // line.
        if (VipUtil.noticeVersion != noticeSeen && VipUtil.notice != null) {
            g.setColor(ALERT_COLOR);
            g.drawString(VipUtil.wrapText(smallFont, VipUtil.notice, w - 8)[0],
                    4, noticeY, Graphics.TOP | Graphics.LEFT);
        }
        if (statusText != null) {
            g.setColor(STATUS_COLOR);
            g.drawString(statusText, 4, noticeY + smallFont.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(HEADER_COLOR);
        g.fillRect(0, h - noticeH, w, noticeH);
        g.setColor(0xffffff);
        g.setFont(smallFont);
        String hint = narrowScreen ? null : "OK: menu    0: thoát";
        softKeys.draw(g, w, h, noticeH, smallFont, hint);
        // The menu is painted last so it overlays the header, body and footer.
        menu.paint(g, w, h, smallFont);
    }

    /**
     * Order matters: an open menu takes every key, then the exit keys, then the menu key, then
     * scrolling, and commands come last and only when not loading.
     */
    public void keyPressed(int keyCode) {
        int action = 0;
        try {
            // getGameAction can throw for some key codes; action then stays 0 and the raw code
            // alone decides.
            action = getGameAction(keyCode);
        } catch (Throwable ignore) { }
        if (menu.isVisible()) {
            int result = menu.handleKey(keyCode, action);
            repaint();
            // A menu choice is replayed as a key press, e.g. choosing watering returns '4', which
            // sends the water command.
            if (result > 0) keyPressed(result);
            return;
        }
        if (keyCode == '0' || keyCode == -7 || keyCode == -11) {
            VipUtil.returnToGame();
            return;
        }
        // Digit keys are excluded because devices can map them to game actions, which would
        // otherwise open the menu instead of running a command.
        if (!OptionMenu.isDigit(keyCode) && (action == Canvas.FIRE
                || keyCode == -5 || keyCode == -6)) {
            menu.show();
            repaint();
            return;
        }

        if (action == Canvas.UP && !OptionMenu.isDigit(keyCode)) {
            // Scrolls up two small lines per press and stops at 0.
            scrollY = Math.max(0, scrollY - smallFont.getHeight() * 2);
            repaint();
            return;
        } else if (action == Canvas.DOWN) {
            // Approximate visible body height; scrolling stops when the body's end reaches it, and
            // scrollY never goes below 0.
            int visibleH = getHeight() - titleFont.getHeight() - smallFont.getHeight() * 3;
            scrollY = Math.min(Math.max(0, contentHeight - visibleH),
                    scrollY + smallFont.getHeight() * 2);
            repaint();
            return;
        }
        // Ignores commands while a fetch is pending so a second command is not sent before the
        // counts refresh.
        if (loading) return;

        if (keyCode == '1') {
            sendCommand(RestoreController.TYPE_WISH, 1, "ước nguyện");
        } else if (keyCode == '2') {
            sendCommand(RestoreController.TYPE_RESTORE, 1, "cầu phúc 1 lượt");
        } else if (keyCode == '3') {
            sendCommand(RestoreController.TYPE_RESTORE, 10, "cầu phúc 10 lượt");
        } else if (keyCode == '4') {
            sendCommand(RestoreController.TYPE_WATER, 1, "tưới cây");
        }
    }

    /**
     * Records the press point for drag detection before anything else, so a later release can tell
     * a tap from a drag.
     */
    public void pointerPressed(int x, int y) {
        lastPointerY = y;
        pressY = y;
        dragged = false;
        if (menu.isVisible()) {
            int key = menu.handlePointer(x, y);
            repaint();
            if (key > 0) keyPressed(key);
            return;
        }
        int soft = softKeys.hitTest(x, y);
        if (soft == SoftKeyBar.RIGHT_KEY) {
            VipUtil.returnToGame();
            return;
        }
        // Besides the left soft key, a tap anywhere in the footer strip also opens the menu.
        if (soft == SoftKeyBar.LEFT_KEY || y > getHeight() - (smallFont.getHeight() + 6)) {
            menu.show();
            repaint();
        }
    }

    /**
     * Clamps scrollY between 0 and the body height minus the visible height.
     */
    private void scrollBy(int delta) {
        int visibleH = getHeight() - titleFont.getHeight() - smallFont.getHeight() * 3;
        scrollY = Math.max(0, Math.min(Math.max(0, contentHeight - visibleH),
                scrollY + delta));
    }

    public void pointerDragged(int x, int y) {
        if (menu.isVisible()) return;
        // Moving the finger up gives a positive delta and scrolls the content down.
        int delta = lastPointerY - y;
        if (delta != 0) {
            scrollBy(delta);
            lastPointerY = y;
            if (Math.abs(y - pressY) > 6) dragged = true;
            repaint();
        }
    }

    /**
     * A release counts as a tap only with the menu hidden, no drag and outside the footer; the
     * first enabled region containing y, bounds inclusive, wins.
     */
    public void pointerReleased(int x, int y) {
        if (menu.isVisible() || dragged) return;
        if (y > getHeight() - (smallFont.getHeight() + 6)) return;
        for (int i = 0; i < regionCount; i++) {
            if (keyCodes[i] != 0 && y >= regionTops[i] && y <= regionBottoms[i]) {
                keyPressed(keyCodes[i]);
                return;
            }
        }
    }
}
