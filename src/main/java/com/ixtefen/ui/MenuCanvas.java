/*
 * Draws a scrolling, numbered list and turns a digit key, select key, soft key or tap into one
 * call to activate, which calls a launcher method, flips auto-attack or changes a feature flag.
 * paint lays out the rows and saves listTop, rowHeight, rowStride, scrollOffset and visibleRows.
 * pointerPressed reads those saved values to map a tap to a row, so taps before the first paint
 * hit nothing. The selected index is shared by key handling, tap handling and painting.
 */
package com.ixtefen.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen "new features" menu listing the extra screens, the auto-attack
 * toggle and, when enabled, the orientation toggle.
 */
final class MenuCanvas extends Canvas {
    private static final int BG_COLOR = 0xF3E3C0;
    private static final int HEADER_COLOR = 0x8B5A2B;
    private static final int ITEM_COLOR = 0xFBF1DC;
    private static final int TEXT_COLOR = 0x3B2410;

    /**
     * True when the screen is under 400 pixels wide; this picks smaller fonts and margins and
     * hides the long hint in the soft-key bar.
     */
    private final boolean narrow;
    private final Font titleFont;
    private final Font smallFont;
    private final SoftKeyBar softKeys = new SoftKeyBar("Mở", "Trở về");

    /**
     * Labels by row index. The empty strings at index 7 and, when the flag is on, index 8 are
     * placeholders whose text itemLabel builds from live state.
     */
    private final String[] items;
    private final int autoFightIndex;   // auto-attack toggle row
    private final int displayIndex;     // toggles portrait/landscape, or -1 when off

    /** Row label; the auto-attack row shows its current on/off state. */
    private String itemLabel(int idx) {
        if (idx == autoFightIndex) {
            return "Auto đánh: " + (AutoAttack.isEnabled() ? "ĐANG BẬT (bấm để tắt)" : "Tắt (bấm để bật)");
        }
        if (idx == displayIndex) {
            return "Giao diện: " + (FeatureFlags.isChargeEnabled() ? "Dọc" : "Ngang") + " (đổi)";
        }
        return items[idx];
    }

    /**
     * Highlighted row index, kept within 0..items.length-1 by the wrapping arithmetic in
     * keyPressed.
     */
    private int selected;
    /** Transient feedback about the last toggled action. */
    private String message;
    /**
     * listTop, rowStride and rowHeight are written by paint and read by pointerPressed for hit
     * testing; they stay 0 until the first paint.
     */
    private int listTop;
    private int rowStride;
    private int rowHeight;
    private int scrollOffset;   // first visible item index (list scrolling)
    /**
     * Number of rows that fit on screen, capped by paint to the range 1..items.length.
     */
    private int visibleRows;

    MenuCanvas() {
        items = FeatureFlags.isNewFeatureOn()
                ? new String[] {"Đặc quyền VIP", "Kinh mạch", "Cầu phúc", "Hợp thành thú cưỡi", "Tùy tùng",
                        "Nạp nguyên bảo", "Mở rộng túi / kho", "", ""}
                : new String[] {"Đặc quyền VIP", "Kinh mạch", "Cầu phúc", "Hợp thành thú cưỡi", "Tùy tùng",
                        "Nạp nguyên bảo", "Mở rộng túi / kho", ""};
        autoFightIndex = 7;
        // With the flag on, the last row (index 8) is the orientation row. Otherwise -1 never
        // equals a row index, so that branch in activate can't be taken.
        displayIndex = FeatureFlags.isNewFeatureOn() ? items.length - 1 : -1;
        // A failure to enter full-screen mode is ignored so the menu still opens. The width is
        // read after the switch, so narrow reflects the final screen size.
        try {
            setFullScreenMode(true);
        } catch (Throwable ignored) {
        }

        narrow = getWidth() < 400;
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, narrow ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(BG_COLOR);
        g.fillRect(0, 0, w, h);

        int titleHeight = titleFont.getHeight() + (narrow ? 6 : 12);
        int listMargin = narrow ? 6 : 16;
        int listTopPx = titleHeight + (narrow ? 8 : 16);
        int bottomBar = smallFont.getHeight() + 6;
        g.setFont(smallFont);

        // Saved for pointerPressed, which must use the same geometry as the rows drawn here.
        listTop = listTopPx;
        rowHeight = smallFont.getHeight() + 10;
        rowStride = rowHeight + 4;

        // Rows fill the space between the list top and the soft-key bar; for example, a viewHeight
        // of 200 with rowStride 30 gives 6 visible rows.
        int viewHeight = h - listTopPx - bottomBar - 8;
        visibleRows = viewHeight / rowStride;
        if (visibleRows < 1) {
            visibleRows = 1;
        }
        if (visibleRows > items.length) {
            visibleRows = items.length;
        }
        // Keeps the selection on screen: with 9 items, 6 visible rows and selected 8, scrollOffset
        // becomes 8-6+1=3, showing rows 3 to 8. The next two clamps stop the window from running
        // past the last item or above the first.
        if (selected < scrollOffset) {
            scrollOffset = selected;
        } else if (selected >= scrollOffset + visibleRows) {
            scrollOffset = selected - visibleRows + 1;
        }
        if (scrollOffset > items.length - visibleRows) {
            scrollOffset = items.length - visibleRows;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        for (int visible = 0; visible < visibleRows; visible++) {
            int i = scrollOffset + visible;
            // i stays below items.length because scrollOffset was clamped to items.length -
            // visibleRows above.
            g.setColor(i == selected ? 0xF6D68A : ITEM_COLOR);
            g.fillRect(listMargin, listTopPx, w - listMargin * 2, rowHeight);
            g.setColor(HEADER_COLOR);
            g.drawRect(listMargin, listTopPx, w - listMargin * 2, rowHeight);
            g.setColor(TEXT_COLOR);
            // Numbers are 1-based to match the digit shortcuts in keyPressed.
            g.drawString((i + 1) + ". " + itemLabel(i), listMargin + 8, listTopPx + 5, Graphics.LEFT | Graphics.TOP);
            listTopPx += rowStride;
        }

        // Feedback from the last toggle, shown just under the list.
        if (message != null) {
            g.setColor(0xA0301C);
            g.drawString(message, listMargin, listTopPx + 4, Graphics.LEFT | Graphics.TOP);
        }

        // Header
        g.setColor(HEADER_COLOR);
        // The header and bottom bar are painted after the list and the message, so they cover
        // anything that spills into their bands.
        g.fillRect(0, 0, w, titleHeight);
        g.setColor(0xFFFFFF);
        g.setFont(titleFont);
        g.drawString("TÍNH NĂNG MỚI", w / 2, (titleHeight - titleFont.getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP);

        // Bottom soft-key bar
        g.setColor(HEADER_COLOR);
        g.fillRect(0, h - bottomBar, w, bottomBar);
        g.setColor(0xFFFFFF);
        g.setFont(smallFont);
        softKeys.draw(g, w, h, bottomBar, smallFont,
                narrow ? null : "Chạm thẳng vào mục để mở, hoặc số 1-" + items.length);
    }

    /** Opens/toggles the highlighted item. */
    private void activate(int index) {
        // Checked first because displayIndex, when enabled, is 8 and must not fall into the
        // fixed-index branches. message is never cleared, so it stays under the list on later
        // paints.
        if (index == displayIndex) {
            // Toggle the orientation setting and report whether it applies now or after a restart.
            FeatureFlags.setNewFeatureOn(!FeatureFlags.isChargeEnabled());
            message = FeatureFlags.isRestoreEnabled()
                    ? "Đang mở lại…"
                    : "Đã lưu. Thoát rồi mở lại game để áp dụng.";
            repaint();
        } else if (index == 0) {
            VipUtil.openVipScreen();
        } else if (index == 1) {
            MeridianLauncher.openScreen();
        } else if (index == 2) {
            RestoreController.openRestoreScreen();
        } else if (index == 3) {
            FusionNetwork.openFusionScreen();
        } else if (index == 4) {
            PouchLauncher.openPouchScreen();
        } else if (index == 5) {
            VipUtil.requestChargeScreen();
        } else if (index == 6) {
            WarehouseLauncher.launchWarehouse();
        } else if (index == autoFightIndex) {
            // Flip auto-attack and jump straight back to the game.
            AutoAttack.start();
            VipUtil.returnToGame();
        }
    }

    public void keyPressed(int keyCode) {
        int action;
        try {
            // getGameAction throws for invalid key codes. Such keys get action 0 and can still
            // match the raw codes below.
            action = getGameAction(keyCode);
        } catch (Throwable ignored) {
            action = 0;
        }
        // '0' and the raw codes -7 and -11 leave the menu. This check comes before the digit
        // shortcut, so '0' never activates a row.
        if (keyCode == '0' || keyCode == -7 || keyCode == -11) {
            VipUtil.returnToGame();
            return;
        }
        // Numeric shortcut to anything in the list, even below the visible rows.
        if (keyCode >= '1' && keyCode < '1' + items.length) {
            // With 9 items, '1' to '9' map to indices 0 to 8; with 8 items, '9' falls through to
            // the game-action checks.
            activate(keyCode - '1');
            return;
        }
        if (action == Canvas.UP) {
            // Adding items.length before subtracting keeps the modulus non-negative, so UP from
            // row 0 wraps to the last row.
            selected = (selected + items.length - 1) % items.length;
            repaint();
        } else if (action == Canvas.DOWN) {
            selected = (selected + 1) % items.length;
            repaint();
        } else if (action == Canvas.FIRE || keyCode == '\n' || keyCode == -5 || keyCode == -6) {
            activate(selected);
        }
    }

    public void pointerPressed(int x, int y) {
        int hit = softKeys.hitTest(x, y);
        if (hit == SoftKeyBar.LEFT_KEY) {
            activate(selected);
            return;
        }
        // The second test uses the same bar height as paint (small font height + 6). Any tap in
        // the bar band therefore returns to the game, not only a tap on the right key.
        if (hit == SoftKeyBar.RIGHT_KEY || y > getHeight() - (smallFont.getHeight() + 6)) {
            VipUtil.returnToGame();
            return;
        }
        // Tap a visible row to select AND activate it.
        if (rowStride > 0 && y >= listTop) {
            int index = scrollOffset + ((y - listTop) / rowStride);
            // The index bound stops taps below the last visible row from reaching hidden items.
            // The remainder test ignores the 4-pixel gap between rows: with rowStride 30 and
            // rowHeight 26, a tap 57 px below listTop is row 1 with remainder 27 and does nothing.
            if (index >= 0 && index < scrollOffset + visibleRows
                    && ((y - listTop) % rowStride) <= rowHeight) {
                selected = index;
                repaint();
                activate(index);
            }
        }
    }
}
