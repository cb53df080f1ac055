/*
 * Full-screen canvas for the VIP privileges view. loadVipInfo does a blocking HTTP GET for the
 * current role. It parses the JSON reply into level, charge and progress fields plus three
 * parallel arrays from the "dq" list, then clears the loading flag and repaints. paint draws a
 * loading, error or data state, and every state ends with drawFooter. drawFooter paints the title
 * bar and soft-key bar over the scrolled body. Up/Down keys, keys 2 and 8 and pointer drags change
 * scrollY through scrollBy, which clamps it against the contentHeight recorded by the last data
 * paint.
 */
package com.ixtefen.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * VIP privileges screen ("Đặc quyền VIP"). Loads the VIP data from the
 * server and shows the current level, progress to the next level, opened
 * VIP bag slots and the privilege list, with a title bar and a bottom
 * soft-key bar around a scrolling body. Back returns to the game.
 */
final class VipScreen extends Canvas {

    private static final int COLOR_BACKGROUND = 0xF3E3C0;
    private static final int COLOR_BORDER = 0x8B5A2B;
    private static final int COLOR_PANEL = 0xFBF1DC;
    private static final int COLOR_TEXT_DARK = 0x3B2410;
    private static final int COLOR_TEXT_MUTED = 0x7A5C3A;
    private static final int COLOR_TEXT_LIGHT = 0xD2691E;
    private static final int COLOR_ACCENT = 0xE8B84B;
    private static final int COLOR_HIGHLIGHT = 0x2E7D32;

    /**
     * True when the width is below 400 px; this shrinks fonts, padding and bar sizes and hides the
     * scroll hint in the footer.
     */
    private final boolean compact;
    private final Font titleFont;
    private final Font bodyFont;
    private final Font smallFont;
    private final SoftKeyBar backButton = new SoftKeyBar(null, "Trở về");

    /**
     * Non-null means the last load failed; paint then shows this text instead of the data.
     */
    private String errorText;
    /**
     * Stays true until loadVipInfo finishes, whether the load succeeded or failed.
     */
    private boolean loading = true;

    private String playerName = "";
    private int vipLevel;
    private int charge;
    private int nextCharge;
    private int nextLevel;
    /**
     * Defaults to 12 until a reply sets it; when vipLevel is at or above it, the progress line
     * shows the max-level text.
     */
    private int maxLevel = 12;
    private int bagCount;

    // Parallel arrays for the privileges table.
    private int[] levelThresholds = new int[0];
    /**
     * An entry whose value here is 0 is drawn as switched off.
     */
    private int[] levelEnabled = new int[0];
    private String[] levelTexts = new String[0];

    /**
     * Pixels the body is scrolled up, kept by scrollBy between 0 and contentHeight minus the
     * visible body height.
     */
    private int scrollY;
    /**
     * Pointer y from the previous press or drag event, used to turn drags into scroll deltas.
     */
    private int lastPointerY;
    /**
     * Body height measured by the last data paint; it is 0 until one happens, so scrolling stays
     * at 0 before that.
     */
    private int contentHeight;

    VipScreen() {
        try {
            // Full-screen mode is attempted, but a failure is ignored so the screen still builds.
            setFullScreenMode(true);
        } catch (Throwable ignored) {
        }
        compact = getWidth() < 400;
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                compact ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                compact ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /** Blocking: fetches the VIP data from the server and repaints. */
    void loadVipInfo() {
        String body = null;
        try {
            // The role name is URL-encoded into the query; a failing call leaves body null and
            // takes the error branch below.
            body = VipUtil.httpGet(VipUtil.buildQrUrl() + "?action=vip&player="
                    + VipUtil.urlEncode(VipUtil.getRoleName()));
        } catch (Throwable t) {
            System.out.println("[vip] loi goi server: " + t);
        }
        // Any reply whose "ok" field is not 1 counts as an error; the server's "err" string is
        // shown when present, otherwise a fallback message.
        if (body == null || VipUtil.parseJsonLong(body, "ok") != 1) {
            errorText = body == null ? "Không gọi được máy chủ."
                    : VipUtil.parseJsonString(body, "err");
            if (errorText == null || errorText.length() == 0) {
                errorText = "Máy chủ không trả dữ liệu VIP.";
            }
        } else {
            playerName = VipUtil.parseJsonString(body, "player");
            vipLevel = (int) VipUtil.parseJsonLong(body, "level");
            charge = (int) VipUtil.parseJsonLong(body, "charge");
            nextCharge = (int) VipUtil.parseJsonLong(body, "next");
            nextLevel = (int) VipUtil.parseJsonLong(body, "nextLevel");
            maxLevel = (int) VipUtil.parseJsonLong(body, "maxLevel");
            bagCount = (int) VipUtil.parseJsonLong(body, "bag");
            parseLevels(body);
        }
        // Set in both branches, so after this call paint shows either the data or the error
        // instead of the loading text.
        loading = false;
        repaint();
    }

    private void parseLevels(String body) {
        // Reads the "dq" array of privilege entries (lv, on, t).
        int start = body.indexOf("\"dq\"");
        if (start < 0) {
            return;
        }
        int open = body.indexOf('[', start);
        // The array text ends at the first ']' after its '['.
        int close = body.indexOf(']', open);
        if (open < 0 || close < 0) {
            return;
        }
        String array = body.substring(open + 1, close);
        // Count objects to size the parallel arrays.
        int count = 0;
        // The arrays are sized by counting every '{' in the array text, e.g. three entries give
        // count 3.
        for (int i = 0; i < array.length(); i++) {
            if (array.charAt(i) == '{') {
                count++;
            }
        }
        levelThresholds = new int[count];
        levelEnabled = new int[count];
        levelTexts = new String[count];
        int from = 0;
        for (int i = 0; i < count; i++) {
            int objOpen = array.indexOf('{', from);
            // Each object spans from a '{' to the next '}'; if a brace is missing the loop stops
            // and later rows keep their defaults of 0 or null.
            int objClose = array.indexOf('}', objOpen);
            if (objOpen < 0 || objClose < 0) {
                break;
            }
            String obj = array.substring(objOpen, objClose + 1);
            levelThresholds[i] = (int) VipUtil.parseJsonLong(obj, "lv");
            levelEnabled[i] = (int) VipUtil.parseJsonLong(obj, "on");
            levelTexts[i] = VipUtil.parseJsonString(obj, "t");
            // The next search starts just past this object's closing brace.
            from = objClose + 1;
        }
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(COLOR_BACKGROUND);
        g.fillRect(0, 0, w, h);

        // Title bar height; drawFooter computes the same value, so the two must change together.
        int titleH = titleFont.getHeight() + (compact ? 6 : 12);
        int barH = smallFont.getHeight() + 6;
        int pad = compact ? 6 : 16;
        // The body starts just under the title bar and moves up by scrollY.
        int y = titleH + (compact ? 4 : 10) - scrollY;

        if (loading) {
            g.setColor(COLOR_TEXT_DARK);
            g.setFont(bodyFont);
            g.drawString("Đang tải...", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
            drawFooter(g, w, h, barH);
            return;
        }
        if (errorText != null) {
            g.setColor(COLOR_TEXT_DARK);
            g.setFont(bodyFont);
            g.drawString(errorText, w / 2, h / 2 - bodyFont.getHeight(),
                    Graphics.HCENTER | Graphics.TOP);
            g.setFont(smallFont);
            g.setColor(COLOR_TEXT_MUTED);
            g.drawString("Nạp nguyên bảo để lên VIP.", w / 2, h / 2 + 4,
                    Graphics.HCENTER | Graphics.TOP);
            drawFooter(g, w, h, barH);
            return;
        }

        // --- VIP badge + name ---
        g.setFont(titleFont);
        // Level 0 draws the badge in the muted colour; higher levels use COLOR_TEXT_LIGHT.
        g.setColor(vipLevel > 0 ? COLOR_TEXT_LIGHT : COLOR_TEXT_MUTED);
        g.drawString("VIP " + vipLevel, pad, y, Graphics.LEFT | Graphics.TOP);
        g.setFont(smallFont);
        g.setColor(COLOR_TEXT_MUTED);
        // The player name is right-aligned and its bottom lines up with the larger VIP badge text.
        g.drawString(playerName, w - pad, y + titleFont.getHeight() - smallFont.getHeight(),
                Graphics.RIGHT | Graphics.TOP);
        y += titleFont.getHeight() + (compact ? 3 : 6);

        // --- progress toward the next level ---
        g.setFont(smallFont);
        g.setColor(COLOR_TEXT_DARK);
        if (vipLevel >= maxLevel) {
            g.drawString("Điểm nạp: " + charge + " (đã đạt cấp tối đa)", pad, y,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawString("Nạp " + charge + "/" + nextCharge + " -> VIP " + nextLevel,
                    pad, y, Graphics.LEFT | Graphics.TOP);
        }
        y += smallFont.getHeight() + 3;

        int barW = w - pad * 2;
        int barTrackH = compact ? 8 : 12;
        g.setColor(COLOR_PANEL);
        g.fillRect(pad, y, barW, barTrackH);
        // Fill is charge/nextCharge of the bar width, computed in long. E.g. charge 150,
        // nextCharge 600 and barW 200 give 50. A nextCharge of 0 or less fills the whole bar, and
        // values past the target are capped at barW.
        int filled = nextCharge > 0 ? (int) ((long) charge * barW / nextCharge) : barW;
        if (filled > barW) {
            filled = barW;
        }
        // A zero or negative width draws no fill.
        if (filled > 0) {
            g.setColor(COLOR_ACCENT);
            g.fillRect(pad, y, filled, barTrackH);
        }
        g.setColor(COLOR_BORDER);
        g.drawRect(pad, y, barW, barTrackH);
        y += barTrackH + (compact ? 5 : 9);

        g.setColor(COLOR_TEXT_DARK);
        g.drawString("Ô túi VIP đã mở: " + bagCount, pad, y,
                Graphics.LEFT | Graphics.TOP);
        y += smallFont.getHeight() + (compact ? 5 : 9);

        // --- privilege table: one row per entry ---
        g.setFont(bodyFont);
        g.setColor(COLOR_BORDER);
        g.drawString("Quyền lợi", pad, y, Graphics.LEFT | Graphics.TOP);
        y += bodyFont.getHeight() + 1;
        g.drawLine(pad, y, w - pad, y);
        y += 3;

        g.setFont(smallFont);
        // Text column width is the screen minus both paddings, the 6 px inset, room for the badge
        // text "VIP 12" and an 8 px gap.
        int textW = w - pad - (pad + 6 + smallFont.stringWidth("VIP 12") + 8);
        // A badge is drawn when a row's threshold differs from the row before, so equal thresholds
        // that are not adjacent each get a badge.
        int dqLevel = -1;
        for (int i = 0; i < levelTexts.length; i++) {
            // A privilege counts as reached once vipLevel is at least its threshold.
            boolean met = vipLevel >= levelThresholds[i];
            // The length check lets levelEnabled be shorter than levelTexts; rows without a flag
            // count as enabled.
            boolean disabled = levelEnabled.length > i && levelEnabled[i] == 0;
            String[] wrapped = VipUtil.wrapText(smallFont,
                    levelTexts[i] + (disabled ? " (chưa bật)" : ""), textW);
            // Row height grows with the wrapped line count plus 6 px, e.g. 2 lines of a 14 px font
            // give 34.
            int rowH = smallFont.getHeight() * wrapped.length + 6;
            g.setColor(COLOR_PANEL);
            g.fillRect(pad, y, w - pad * 2, rowH);
            if (levelThresholds[i] != dqLevel) {
                // Level badge on the first line of each VIP level.
                dqLevel = levelThresholds[i];
                g.setColor(met ? COLOR_HIGHLIGHT : COLOR_TEXT_MUTED);
                g.drawString("VIP " + levelThresholds[i], pad + 6, y + 3,
                        Graphics.LEFT | Graphics.TOP);
            }
            // Text is dark only for enabled rows already reached; disabled rows and rows not yet
            // reached are muted.
            g.setColor(disabled ? COLOR_TEXT_MUTED
                    : (met ? COLOR_TEXT_DARK : COLOR_TEXT_MUTED));
            for (int j = 0; j < wrapped.length; j++) {
                g.drawString(wrapped[j], pad + 6 + smallFont.stringWidth("VIP 12") + 8,
                        y + 3 + j * smallFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
            y += rowH + 2;
        }

        // Adds scrollY back and removes the top offset to get the unscrolled body height, which
        // scrollBy uses as its limit.
        contentHeight = y + scrollY - (titleH + (compact ? 4 : 10));
        drawFooter(g, w, h, barH);
    }

    /** Word-wraps text to the given width using the small font. */
    private String[] wrapLines(String text, int maxWidth) {
        if (text == null) {
            return new String[] { "" };
        }
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int space;
        for (int from = 0; from <= text.length(); from = space + 1) {
            space = text.indexOf(' ', from);
            String word = space < 0 ? text.substring(from) : text.substring(from, space);
            String candidate = line.length() == 0 ? word : line.toString() + " " + word;
            if (smallFont.stringWidth(candidate) > maxWidth && line.length() > 0) {
                lines.addElement(line.toString());
                line = new StringBuffer(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
            if (space < 0) {
                break;
            }
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size() == 0 ? 1 : lines.size()];
        if (lines.size() == 0) {
            result[0] = "";
        } else {
            lines.copyInto(result);
        }
        return result;
    }

    /**
     * Called last in every paint path, so the bars cover any body content scrolled under them.
     */
    private void drawFooter(Graphics g, int w, int h, int barH) {
        // Title bar.
        int titleH = titleFont.getHeight() + (compact ? 6 : 12);
        g.setColor(COLOR_BORDER);
        g.fillRect(0, 0, w, titleH);
        g.setColor(0xFFFFFF);
        g.setFont(titleFont);
        g.drawString("ĐẶC QUYỀN VIP", w / 2, (titleH - titleFont.getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP);

        // Bottom soft-key bar.
        g.setColor(COLOR_BORDER);
        g.fillRect(0, h - barH, w, barH);
        g.setColor(0xFFFFFF);
        g.setFont(smallFont);
        // Compact screens drop the centre scroll hint.
        String middle = compact ? null : "Kéo hoặc Lên/Xuống: cuộn";
        backButton.draw(g, w, h, barH, smallFont, middle);
    }

    public void keyPressed(int keyCode) {
        // Stays 0 if getGameAction throws, so only raw key codes can match then.
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Throwable ignored) {
        }
        // 0 or the soft keys (-7, -11) return to the game.
        if (keyCode == Canvas.KEY_NUM0
                || keyCode == -7
                || keyCode == -11) {
            VipUtil.returnToGame();
        } else if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            // Each Up or 2 press scrolls by two small-font lines; scrollBy does the clamping.
            scrollBy(-smallFont.getHeight() * 2);
            repaint();
        } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            scrollBy(smallFont.getHeight() * 2);
            repaint();
        }
    }

    private void scrollBy(int delta) {
        // Visible body height is estimated as the screen height minus one title-font line and
        // three small-font lines.
        int bodyH = getHeight() - titleFont.getHeight() - smallFont.getHeight() * 3;
        int max = Math.max(0, contentHeight - bodyH);
        // Clamps to the range 0 to max, e.g. contentHeight 900 and bodyH 500 give max 400, so
        // scrolling down 30 from 390 stops at 400.
        scrollY = Math.max(0, Math.min(max, scrollY + delta));
    }

    public void pointerPressed(int x, int y) {
        // Stored first so a drag that starts from this press has a reference point.
        lastPointerY = y;
        // Either a hit on the back key or any tap within the bottom bar's height leaves the
        // screen.
        if (backButton.hitTest(x, y) == SoftKeyBar.RIGHT_KEY
                || y > getHeight() - (smallFont.getHeight() + 6)) {
            VipUtil.returnToGame();
        }
    }

    public void pointerDragged(int x, int y) {
        // Dragging upward gives a positive delta and scrolls the body down by the same number of
        // pixels.
        int delta = lastPointerY - y;
        if (delta != 0) {
            scrollBy(delta);
            lastPointerY = y;
            repaint();
        }
    }
}
