/*
 * Fetches the player's attendant pouch and talisman shop from the server as JSON and shows them on
 * a full-screen MIDP canvas as one scrollable list of cards, with a header, notice and status
 * lines, a soft-key footer and an option menu. reload() does a blocking HTTP GET, splits the
 * response into parallel arrays and repaints. When sendCommand() succeeds it starts a PouchLoader,
 * which waits 500 ms and then calls reload() on its own thread, so these fields are written by
 * that thread and read by paint and the input handlers. paint() stores the list geometry that
 * pointerPressed() later uses to work out which row was touched. Keys and touches go to the open
 * menu first, and any choice it returns is passed back into keyPressed() as a key code.
 */
package com.ixtefen.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Màn "Túi tùy tùng": danh sách tùy tùng trong túi + các lệnh điều khiển. */
final class PouchCanvas extends Canvas {
    private static final int colorBackground = 0xF3E3C0;
    private static final int colorFrame = 0x8B5A2B;
    private static final int colorCard = 0xFBF1DC;
    private static final int colorCardSelected = 0xF6D68A;
    private static final int colorText = 0x3B2410;
    private static final int colorTextGray = 0x7A5C3A;
    private static final int colorTextGreen = 0x2E7D32;
    private static final int colorFrameSelected = 0xC8102E;
    /**
     * These colours are indexed by rarity, which covers 0 through 9. Any other rarity falls back
     * to colorText when drawn.
     */
    private static final int[] rarityColors = {0x7A5C3A, 0x6B6B6B, 0x2E7D32, 0x1565C0, 0x6A1B9A, 0xC8102E,
                                               0xD2691E, 0xB8860B, 0xAD1457, 0xAD1457};

    /**
     * Set once, to true when the canvas is narrower than 400 px. It picks smaller fonts and
     * margins and shorter text lines everywhere in paint and drawChrome.
     */
    private final boolean compactLayout;
    private final Font titleFont;
    private final Font bodyFont;
    private final Font smallFont;
    /**
     * Each label is paired with the key code at the same position. A menu choice is passed to
     * keyPressed as a key code, so each code here must match a branch there: 5 deploy, 8 recall, 4
     * equip, 7 feed, 6 train, 9 discard and 0 exit.
     */
    private final OptionMenu actionMenu = new OptionMenu("THAO TÁC", new String[]{"Gọi ra trận", "Cho về túi", "Trang bị",
            "Cho ăn", "Luyện cấp", "Bỏ hẳn", "Thoát"}, new int[]{Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM4,
            Canvas.KEY_NUM7, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM0});
    /**
     * Shown when the selection is on a shop entry. Key 5 buys through sendCommand and key 0 leaves
     * the screen.
     */
    private final OptionMenu shopMenu = new OptionMenu("QUẦY BÁN", new String[]{"Mua bùa triệu hồi", "Thoát"},
            new int[]{Canvas.KEY_NUM5, Canvas.KEY_NUM0});
    private final SoftKeyBar footerBar = new SoftKeyBar("MENU", "Trở về");
    /**
     * Holds the notice version seen at construction. drawChrome shows VipUtil.notice only after
     * that version has changed.
     */
    private final int launchStamp;

    /**
     * Becomes true after the first successful reload and is never cleared. Once it is set, paint
     * keeps drawing the old list during later reloads instead of the loading text.
     */
    private boolean loaded;
    /**
     * Starts true, so the loading text shows until the first reload finishes. While it is true,
     * keyPressed ignores navigation and commands, but the exit keys still work.
     */
    private boolean loading = true;
    private String errorMessage;
    private String statusMessage;
    private String playerName = "";
    private int maxSlots = 5;
    /**
     * Pouch index of the attendant drawn with the "[ra] " prefix. The initial -1 matches no row.
     */
    private int deployedIndex = -1;
    private int attackPhysical;
    private int attackMagic;
    private int auraPhysicalTotal;
    private int auraMagicTotal;
    /**
     * Parallel arrays: entry i of every item* array describes the same attendant. parseItems
     * replaces all of them together with arrays of one common length.
     */
    private int[] itemTypes = new int[0];
    private String[] itemNames = new String[0];
    private int[] itemRarity = new int[0];
    private int[] itemHp = new int[0];
    private int[] itemMp = new int[0];
    private int[] itemAttack = new int[0];
    private int[] itemMagic = new int[0];
    private int[] itemArmor = new int[0];
    private int[] itemExp = new int[0];
    private int[] itemLoyalty = new int[0];
    private int[] itemFoodCost = new int[0];
    private int[] itemLevel = new int[0];
    private int[] itemAuraPhysical = new int[0];
    private int[] itemAuraMagic = new int[0];
    private int[] itemTrainCost = new int[0];
    /**
     * Parallel arrays for shop talismans, holding only entries whose "bua" value is not negative.
     */
    private int[] shopIds = new int[0];
    private String[] shopNames = new String[0];
    private int[] shopRarity = new int[0];
    private int[] shopPrice = new int[0];
    /**
     * Index into the combined list: pouch items come first, then shop entries. With 3 items and 2
     * shop entries, 0–2 select items, and 3 and 4 select shopIds[0] and shopIds[1].
     */
    private int selectedIndex;
    /**
     * First card index drawn. paint adjusts it to keep the selection visible.
     */
    private int scrollTop;
    /**
     * listTop through visibleRows are recorded by paint for pointerPressed. rowStride stays 0 when
     * paint returns before the list, and that turns off row hit-testing.
     */
    private int listTop;
    private int rowHeight;
    private int rowStride;
    private int firstVisible;
    private int visibleRows;

    PouchCanvas() {
        try {
            // Any failure here is ignored so construction still completes. The width is read after
            // this call, so compactLayout reflects the full-screen size when the call worked.
            setFullScreenMode(true);
        } catch (Throwable ignored) {
        }
        compactLayout = getWidth() < 400;
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, compactLayout ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, compactLayout ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        launchStamp = VipUtil.noticeVersion;
    }

    /**
     * Blocking network call, made from the PouchLoader thread. On failure only errorMessage
     * changes, so the previously parsed arrays stay as they were. Both menus are hidden in every
     * case, loaded is set only on success, and loading is cleared either way.
     */
    void reload() {
        String response = null;
        try {
            response = VipUtil.httpGet(VipUtil.buildQrUrl() + "?action=tuytung&kho=1&player="
                    + VipUtil.urlEncode(VipUtil.getRoleName()));
        } catch (Throwable ex) {
            System.out.println("[tuytung] loi goi server: " + ex);
        }
        // Success requires the "ok" field to equal 1. Otherwise the message comes from "err", or
        // from a fixed text when there is no response or "err" is empty.
        if (response == null || VipUtil.parseJsonLong(response, "ok") != 1L) {
            errorMessage = response == null ? "Không gọi được máy chủ." : VipUtil.parseJsonString(response, "err");
            if (errorMessage == null || errorMessage.length() == 0) {
                errorMessage = "Máy chủ không trả túi tùy tùng.";
            }
        } else {
            errorMessage = null;
            playerName = VipUtil.parseJsonString(response, "player");
            // The server's long values are narrowed to int by a plain cast.
            maxSlots = (int) VipUtil.parseJsonLong(response, "o");
            deployedIndex = (int) VipUtil.parseJsonLong(response, "theo");
            attackPhysical = (int) VipUtil.parseJsonLong(response, "vc");
            attackMagic = (int) VipUtil.parseJsonLong(response, "pc");
            auraPhysicalTotal = (int) VipUtil.parseJsonLong(response, "hqvc");
            auraMagicTotal = (int) VipUtil.parseJsonLong(response, "hqpc");
            parseItems(response);
            parseShop(response);
        }
        // Closes any open menu so that it can't act on a selection that no longer matches the
        // refreshed data.
        actionMenu.hide();
        shopMenu.hide();
        if (errorMessage == null) {
            loaded = true;
        }
        loading = false;
        repaint();
    }

    // Tách mảng "ds" trong JSON thành các mảng thuộc tính của từng tùy tùng
    private void parseItems(String json) {
        // Finds the first "ds" key, then the first '[' after it and the first ']' after that. The
        // entries therefore must not contain ']' characters. If any of the three is missing, the
        // list is empty and every array gets length 0.
        int keyIndex = json.indexOf("\"ds\"");
        int openBracket = keyIndex < 0 ? -1 : json.indexOf('[', keyIndex);
        int closeBracket = openBracket < 0 ? -1 : json.indexOf(']', openBracket);
        String list = openBracket >= 0 && closeBracket >= 0 ? json.substring(openBracket + 1, closeBracket) : "";
        // Counts '{' characters to size the arrays. For example, "{...},{...}" gives 2. Entries
        // are assumed to hold no nested braces.
        int count = 0;
        for (int charIndex = 0; charIndex < list.length(); charIndex++) {
            if (list.charAt(charIndex) == '{') {
                count++;
            }
        }
        itemTypes = new int[count];
        itemNames = new String[count];
        itemRarity = new int[count];
        itemHp = new int[count];
        itemMp = new int[count];
        itemAttack = new int[count];
        itemMagic = new int[count];
        itemArmor = new int[count];
        itemExp = new int[count];
        itemLoyalty = new int[count];
        itemFoodCost = new int[count];
        itemLevel = new int[count];
        itemAuraPhysical = new int[count];
        itemAuraMagic = new int[count];
        itemTrainCost = new int[count];
        int cursor = 0;
        // Each entry runs from the next '{' to the first '}' after it. If the search fails early,
        // the loop stops and the remaining slots keep their defaults: 0 for numbers and null for
        // names.
        for (int itemIndex = 0; itemIndex < count; itemIndex++) {
            int start = list.indexOf('{', cursor);
            int end = list.indexOf('}', start);
            if (start < 0 || end < 0) {
                break;
            }
            String entry = list.substring(start, end + 1);
            itemTypes[itemIndex] = (int) VipUtil.parseJsonLong(entry, "loai");
            itemNames[itemIndex] = VipUtil.parseJsonString(entry, "ten");
            itemRarity[itemIndex] = (int) VipUtil.parseJsonLong(entry, "pham");
            itemHp[itemIndex] = (int) VipUtil.parseJsonLong(entry, "hp");
            itemMp[itemIndex] = (int) VipUtil.parseJsonLong(entry, "mp");
            itemAttack[itemIndex] = (int) VipUtil.parseJsonLong(entry, "cong");
            itemMagic[itemIndex] = (int) VipUtil.parseJsonLong(entry, "phep");
            itemArmor[itemIndex] = (int) VipUtil.parseJsonLong(entry, "giap");
            itemExp[itemIndex] = (int) VipUtil.parseJsonLong(entry, "exp");
            itemLoyalty[itemIndex] = (int) VipUtil.parseJsonLong(entry, "tt");
            itemFoodCost[itemIndex] = (int) VipUtil.parseJsonLong(entry, "gia");
            itemLevel[itemIndex] = (int) VipUtil.parseJsonLong(entry, "cap");
            itemAuraPhysical[itemIndex] = (int) VipUtil.parseJsonLong(entry, "bvc");
            itemAuraMagic[itemIndex] = (int) VipUtil.parseJsonLong(entry, "bpc");
            itemTrainCost[itemIndex] = (int) VipUtil.parseJsonLong(entry, "gialuyen");
            cursor = end + 1;
        }
        // Clamps against pouch items only. With 4 items and a selection of 6, the selection
        // becomes 3, and with no items it becomes 0. Because of this, a selection on a shop entry
        // moves to the last pouch item on every reload, before parseShop runs.
        if (selectedIndex >= count) {
            selectedIndex = count == 0 ? 0 : count - 1;
        }
    }

    // Tách mảng "kho" trong JSON, chỉ giữ các mục có "bua" >= 0 làm hàng bán bùa
    private void parseShop(String json) {
        int keyIndex = json.indexOf("\"kho\"");
        int openBracket = keyIndex < 0 ? -1 : json.indexOf('[', keyIndex);
        int closeBracket = openBracket < 0 ? -1 : json.indexOf(']', openBracket);
        String list = openBracket >= 0 && closeBracket >= 0 ? json.substring(openBracket + 1, closeBracket) : "";
        int count = 0;
        for (int charIndex = 0; charIndex < list.length(); charIndex++) {
            if (list.charAt(charIndex) == '{') {
                count++;
            }
        }
        // Temporary arrays are sized for every entry and then trimmed to validCount with
        // arraycopy, so the shop arrays hold no skipped slots.
        int[] ids = new int[count];
        String[] names = new String[count];
        int[] rarities = new int[count];
        int[] prices = new int[count];
        int validCount = 0;
        int cursor = 0;
        for (int entryIndex = 0; entryIndex < count; entryIndex++) {
            int start = list.indexOf('{', cursor);
            int end = list.indexOf('}', start);
            if (start < 0 || end < 0) {
                break;
            }
            String entry = list.substring(start, end + 1);
            cursor = end + 1;
            // The cursor has already moved past this entry, so skipping it still lets the next
            // search continue after it.
            if ((int) VipUtil.parseJsonLong(entry, "bua") < 0) {
                continue;
            }
            ids[validCount] = (int) VipUtil.parseJsonLong(entry, "id");
            names[validCount] = VipUtil.parseJsonString(entry, "ten");
            rarities[validCount] = (int) VipUtil.parseJsonLong(entry, "pham");
            prices[validCount] = (int) VipUtil.parseJsonLong(entry, "gia");
            validCount++;
        }
        shopIds = new int[validCount];
        shopNames = new String[validCount];
        shopRarity = new int[validCount];
        shopPrice = new int[validCount];
        System.arraycopy(ids, 0, shopIds, 0, validCount);
        System.arraycopy(names, 0, shopNames, 0, validCount);
        System.arraycopy(rarities, 0, shopRarity, 0, validCount);
        System.arraycopy(prices, 0, shopPrice, 0, validCount);
        // Clamps against the combined list. With 2 items and 1 shop entry, a selection of 5
        // becomes 2. When both lists are empty it becomes 0.
        if (selectedIndex >= itemTypes.length + validCount) {
            selectedIndex = Math.max(0, itemTypes.length + validCount - 1);
        }
    }

    // Gửi lệnh lên server; nếu là mua bùa thì gửi id bùa đang chọn thay cho chỉ số
    private void sendCommand(int opcode, String message) {
        // A buy sends the selected talisman's id from shopIds. Every other opcode sends the pouch
        // index itself.
        boolean shop = opcode == PouchLauncher.OP_BUY_TALISMAN;
        // Kiểm tra phạm vi chọn
        if (shop ? selectedIndex < itemTypes.length || selectedIndex - itemTypes.length >= shopIds.length
                : selectedIndex >= itemTypes.length) {
            return;
        }
        // When the send fails, only the status line changes and no reload is started.
        if (!PouchLauncher.sendRequest(opcode, shop ? shopIds[selectedIndex - itemTypes.length] : selectedIndex)) {
            statusMessage = "Không gửi được lệnh.";
            repaint();
            return;
        }
        // After a successful send, loading blocks further input and a PouchLoader refreshes the
        // data about 500 ms later. loaded stays true, so the old list stays on screen meanwhile.
        statusMessage = message;
        loading = true;
        repaint();
        new Thread(new PouchLoader(this)).start();
    }

    public void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        // Reset on every paint so that the early-return paths below leave touch hit-testing on
        // rows turned off.
        rowStride = 0;
        graphics.setColor(colorBackground);
        graphics.fillRect(0, 0, width, height);
        // The header height must match the one drawChrome computes. The bottom bar holds three
        // small lines: two notice lines and one status line.
        int headerHeight = titleFont.getHeight() + (compactLayout ? 6 : 12);
        int hintHeight = smallFont.getHeight() + 6;
        int bottomBarHeight = smallFont.getHeight() * 3 + 4;
        int sideMargin = compactLayout ? 6 : 16;
        int contentWidth = width - sideMargin * 2;
        // The loading text appears only before the first successful load. Later reloads fall
        // through and redraw the current data.
        if (loading && !loaded) {
            graphics.setColor(colorText);
            graphics.setFont(bodyFont);
            graphics.drawString("Đang tải...", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
            drawChrome(graphics, width, height, hintHeight, bottomBarHeight);
            return;
        }
        // An error replaces the list even if earlier data was loaded, because a failed reload
        // leaves errorMessage set.
        if (errorMessage != null) {
            graphics.setColor(colorText);
            graphics.setFont(bodyFont);
            graphics.drawString(errorMessage, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
            drawChrome(graphics, width, height, hintHeight, bottomBarHeight);
            return;
        }
        int infoY = headerHeight + (compactLayout ? 4 : 10);
        graphics.setFont(smallFont);
        if (!compactLayout) {
            graphics.setColor(colorTextGray);
            graphics.drawString(playerName, width - sideMargin, infoY, Graphics.TOP | Graphics.RIGHT);
        }
        graphics.setColor(colorText);
        graphics.drawString("Túi tùy tùng: " + itemTypes.length + "/" + maxSlots, sideMargin, infoY, Graphics.TOP | Graphics.LEFT);
        int statsY = infoY + (smallFont.getHeight() + (compactLayout ? 1 : 3));
        graphics.setColor(auraPhysicalTotal > 0 || auraMagicTotal > 0 ? colorTextGreen : colorTextGray);
        graphics.drawString((compactLayout ? "Công " + attackPhysical + " Phép " + attackMagic
                : "Vật công " + attackPhysical + "   Pháp công " + attackMagic)
                + (auraPhysicalTotal > 0 || auraMagicTotal > 0 ? "   (hào quang +" + auraPhysicalTotal + "/+" + auraMagicTotal + ")"
                : "   (chưa có hào quang)"),
                sideMargin, statsY, Graphics.TOP | Graphics.LEFT);
        int listY = statsY + (smallFont.getHeight() + (compactLayout ? 3 : 6));
        int totalItems = itemTypes.length + shopIds.length;
        if (totalItems == 0) {
            graphics.setColor(colorTextGray);
            String[] lines = VipUtil.wrapText(smallFont,
                    "Túi tùy tùng đang trống và dữ liệu cũng chưa có bùa triệu hồi nào.", contentWidth);
            for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                graphics.drawString(lines[lineIndex], sideMargin, listY, Graphics.TOP | Graphics.LEFT);
                listY += smallFont.getHeight();
            }
            drawChrome(graphics, width, height, hintHeight, bottomBarHeight);
            return;
        }
        int cardHeight = smallFont.getHeight() * 3 + 8;
        // Number of whole cards that fit, each taking cardHeight plus a 2 px gap. For example,
        // with height 320, listY 80, hint 20, bar 46 and card 50, (320-80-20-46)/52 = 3.
        int cardsFit = (height - listY - hintHeight - bottomBarHeight) / (cardHeight + 2);
        if (cardsFit < 1) {
            cardsFit = 1;
        }
        // Scrolls just far enough to show the selection. With 3 fitting cards, scrollTop 0 and
        // selection 4, scrollTop becomes 2.
        if (selectedIndex < scrollTop) {
            scrollTop = selectedIndex;
        } else if (selectedIndex >= scrollTop + cardsFit) {
            scrollTop = selectedIndex - cardsFit + 1;
        }
        // Stops scrolling past the end. With 4 items and 3 fitting cards, a scrollTop of 3 becomes
        // 1, so the last card sits at the bottom.
        if (scrollTop > totalItems - cardsFit) {
            scrollTop = Math.max(0, totalItems - cardsFit);
        }
        listTop = listY;
        rowHeight = cardHeight;
        rowStride = cardHeight + 2;
        firstVisible = scrollTop;
        // Can be less than cardsFit near the end of the list. pointerPressed uses it to reject
        // touches below the last card.
        visibleRows = Math.min(totalItems - scrollTop, cardsFit);
        for (int index = scrollTop; index < totalItems && index < scrollTop + cardsFit; index++) {
            graphics.setColor(index == selectedIndex ? colorCardSelected : colorCard);
            graphics.fillRect(sideMargin, listY, contentWidth, cardHeight);
            graphics.setColor(index == selectedIndex ? colorFrameSelected : colorFrame);
            graphics.drawRect(sideMargin, listY, contentWidth, cardHeight);
            // Indices below itemTypes.length are pouch attendants, drawn on three lines. The rest
            // are shop talismans, drawn on two lines.
            if (index < itemTypes.length) {
                // A rarity outside the colour table falls back to colorText instead of indexing
                // out of range.
                graphics.setColor(itemRarity[index] >= 0 && itemRarity[index] < rarityColors.length
                        ? rarityColors[itemRarity[index]] : colorText);
                String prefix = index == deployedIndex ? "[ra] " : "";
                graphics.drawString(prefix + itemNames[index], sideMargin + 4, listY + 3, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(colorTextGray);
                graphics.drawString("phẩm " + itemRarity[index], width - sideMargin - 4, listY + 3, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(colorText);
                graphics.drawString(compactLayout
                        ? "HP" + itemHp[index] + " C" + itemAttack[index] + " G" + itemArmor[index] + " TT" + itemLoyalty[index]
                        : "Sinh lực " + itemHp[index] + "   Nội lực " + itemMp[index] + "   Công "
                                + itemAttack[index] + "   Phép " + itemMagic[index] + "   Giáp "
                                + itemArmor[index] + "   Trung thành " + itemLoyalty[index]
                                + (itemFoodCost[index] > 0 ? "   cho ăn " + itemFoodCost[index] + " bạc" : "   no đủ"),
                        sideMargin + 4, listY + 3 + smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                // The aura text is green when either aura bonus is positive. The level line also
                // shows the training cost, or in the wide layout "đã kịch cấp" when the cost is 0.
                boolean hasAura = itemAuraPhysical[index] > 0 || itemAuraMagic[index] > 0;
                graphics.setColor(hasAura ? colorTextGreen : colorTextGray);
                graphics.drawString("Cấp " + itemLevel[index] + (hasAura
                        ? compactLayout ? " · +" + itemAuraPhysical[index] + "/+" + itemAuraMagic[index] + " cho chủ"
                                : " · hào quang cho chủ +" + itemAuraPhysical[index] + " vật công, +"
                                        + itemAuraMagic[index] + " pháp công"
                        : compactLayout ? " · chưa có hào quang" : " · chưa có hào quang (phải lên cấp 2)")
                        + (itemTrainCost[index] > 0 ? compactLayout ? " · luyện " + itemTrainCost[index]
                                : "   luyện cấp: " + itemTrainCost[index] + " bạc"
                        : compactLayout ? "" : "   đã kịch cấp"),
                        sideMargin + 4, listY + 3 + smallFont.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
            } else {
                // Position in the shop arrays. For example, index 5 with 3 pouch items gives
                // shopIds[2].
                int shopIndex = index - itemTypes.length;
                graphics.setColor(shopRarity[shopIndex] >= 0 && shopRarity[shopIndex] < rarityColors.length
                        ? rarityColors[shopRarity[shopIndex]] : colorText);
                graphics.drawString("Mua bùa: " + shopNames[shopIndex], sideMargin + 4, listY + 3, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(colorTextGray);
                graphics.drawString("phẩm " + shopRarity[shopIndex], width - sideMargin - 4, listY + 3, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(colorTextGreen);
                graphics.drawString(compactLayout ? shopPrice[shopIndex] + " bạc - bấm 5 mua"
                        : shopPrice[shopIndex] + " bạc - bấm 5 mua, rồi mở hành trang dùng bùa",
                        sideMargin + 4, listY + 3 + smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            // Advances by the same stride that was stored in rowStride, so touch rows line up with
            // the drawn cards.
            listY += cardHeight + 2;
        }
        drawChrome(graphics, width, height, hintHeight, bottomBarHeight);
    }

    /**
     * Called last on every paint path, so the header, messages, footer and menu are drawn over
     * whatever was drawn before them.
     */
    private void drawChrome(Graphics graphics, int width, int height, int hintHeight, int bottomBarHeight) {
        int headerH = titleFont.getHeight() + (compactLayout ? 6 : 12);
        graphics.setColor(colorFrame);
        graphics.fillRect(0, 0, width, headerH);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(titleFont);
        graphics.drawString("TÙY TÙNG", width / 2, (headerH - titleFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        graphics.setFont(smallFont);
        int hintY = height - hintHeight - bottomBarHeight + 1;
        // The notice appears only when its version differs from launchStamp, and it is cut to two
        // wrapped lines.
        if (VipUtil.noticeVersion != launchStamp && VipUtil.notice != null) {
            graphics.setColor(colorFrameSelected);
            String[] lines = VipUtil.wrapText(smallFont, VipUtil.notice, width - 8);
            for (int index = 0; index < lines.length && index < 2; index++) {
                graphics.drawString(lines[index], 4, hintY + index * smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        if (statusMessage != null) {
            graphics.setColor(colorTextGreen);
            graphics.drawString(statusMessage, 4, hintY + smallFont.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(colorFrame);
        graphics.fillRect(0, height - hintHeight, width, hintHeight);
        graphics.setColor(0xFFFFFF);
        footerBar.draw(graphics, width, height, hintHeight, smallFont,
                compactLayout ? null : "Lên/Xuống chọn, chạm vào một dòng là hiện menu");
        // Drawn after everything else so the menu overlays the list when it is visible.
        activeMenu().paint(graphics, width, height, smallFont);
    }

    /**
     * The menu is picked by where the selection is: past the pouch items it is the shop menu. The
     * selection changes only while no menu is visible, so the menu that answers matches the one
     * that was opened.
     */
    private OptionMenu activeMenu() {
        return itemTypes != null && selectedIndex >= itemTypes.length ? shopMenu : actionMenu;
    }

    /**
     * Handling order: open menu first, then exit keys, then the loading lock, then an empty-list
     * check, then navigation and commands.
     */
    public void keyPressed(int keyCode) {
        int gameAction;
        try {
            // A key with no game-action mapping is treated as action 0, so only the key-code
            // checks below apply to it.
            gameAction = getGameAction(keyCode);
        } catch (Throwable ignored) {
            gameAction = 0;
        }
        // While a menu is visible, every key goes to it. A positive choice is fed back in as a key
        // code, and it reaches the branches below only if the menu is no longer visible on that
        // call.
        if (activeMenu().isVisible()) {
            int choice = activeMenu().handleKey(keyCode, gameAction);
            repaint();
            if (choice > 0) {
                keyPressed(choice);
            }
            return;
        }
        // Phím 0 hoặc phím mềm/quay lại thì trở về game
        if (keyCode == Canvas.KEY_NUM0 || keyCode == -7 || keyCode == -11) {
            VipUtil.returnToGame();
            return;
        }
        if (loading) {
            return;
        }
        int itemCount = itemTypes.length + shopIds.length;
        if (itemCount == 0) {
            return;
        }
        boolean shopSelected = selectedIndex >= itemTypes.length;
        // Digit keys are excluded so that a digit which getGameAction maps to FIRE or DOWN runs
        // its numbered command instead of opening the menu or moving down.
        if (!OptionMenu.isDigit(keyCode)
                && (gameAction == Canvas.FIRE || keyCode == -5 || keyCode == -6)) {
            activeMenu().show();
            repaint();
        } else if (gameAction == Canvas.UP) {
            selectedIndex = Math.max(0, selectedIndex - 1);
            repaint();
        } else if (gameAction == Canvas.DOWN && !OptionMenu.isDigit(keyCode)) {
            selectedIndex = Math.min(itemCount - 1, selectedIndex + 1);
            repaint();
        } else if (keyCode == Canvas.KEY_NUM5) {
            if (shopSelected) {
                sendCommand(PouchLauncher.OP_BUY_TALISMAN, "Đang mua bùa...");
            } else {
                sendCommand(PouchLauncher.OP_DEPLOY, "Đang gọi tùy tùng ra...");
            }
        } else if (!shopSelected) {
            if (keyCode == Canvas.KEY_NUM8) {
                sendCommand(PouchLauncher.OP_RECALL, "Đang cho tùy tùng về...");
            } else if (keyCode == Canvas.KEY_NUM9) {
                sendCommand(PouchLauncher.OP_DISCARD, "Đang bỏ tùy tùng...");
            } else if (keyCode == Canvas.KEY_NUM7) {
                sendCommand(PouchLauncher.OP_FEED, "Đang cho tùy tùng ăn...");
            } else if (keyCode == Canvas.KEY_NUM4) {
                // Equipping sends its own open request for this pouch index and goes straight back
                // to the game, without a status message or a reload.
                AttendantBagUi.sendOpenRequest(selectedIndex);
                VipUtil.returnToGame();
            } else if (keyCode == Canvas.KEY_NUM6) {
                sendCommand(PouchLauncher.OP_TRAIN, "Đang luyện cấp tùy tùng...");
            }
        }
    }

    /**
     * Touch follows the same order as keys: an open menu takes the touch first, then the footer
     * soft keys, then the list rows.
     */
    public void pointerPressed(int x, int y) {
        if (activeMenu().isVisible()) {
            int choice = activeMenu().handlePointer(x, y);
            repaint();
            if (choice > 0) {
                keyPressed(choice);
            }
            return;
        }
        int hit = footerBar.hitTest(x, y);
        if (hit == SoftKeyBar.RIGHT_KEY) {
            VipUtil.returnToGame();
            return;
        }
        // Besides the left soft key, any touch in the bottom footer strip also opens the menu.
        if (hit == SoftKeyBar.LEFT_KEY || y > getHeight() - (smallFont.getHeight() + 6)) {
            activeMenu().show();
            repaint();
            return;
        }
        // Uses the geometry stored by the last paint. It is skipped while rowStride is 0, that is,
        // when no list was drawn.
        if (rowStride > 0 && y >= listTop) {
            // Example: with listTop 80, stride 52, height 50 and firstVisible 2, a touch at y=190
            // gives offset 110, so row 2 and index 4, and 110%52=6 counts as a hit. At y=131 the
            // offset is 51, which falls in the 2 px gap and is ignored.
            int index = firstVisible + (y - listTop) / rowStride;
            if (index >= firstVisible && index < firstVisible + visibleRows && (y - listTop) % rowStride <= rowHeight) {
                selectedIndex = index;
                activeMenu().show();
                repaint();
            }
        }
    }
}
