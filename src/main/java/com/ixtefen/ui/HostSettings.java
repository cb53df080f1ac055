package com.ixtefen.ui;

import com.tordetix.sanguo.GameMain;

import java.io.ByteArrayOutputStream;

/**
 * Thiết lập host: tốc độ game và camera xa/gần. Thêm 2 dòng vào menu thiết lập (ui_system_option); bấm dòng để đổi
 * giá trị. Lưu vào RecordStore để lần sau tự đọc lại.
 */
public final class HostSettings {

    /**
     * Only this menu alias gets the extra rows and the script patch; rowCount, refreshRowLabel and
     * patchEtf all compare against it.
     */
    private static final String OPTION_MENU_KEY = "ui_system_option";
    /** Số dòng thêm vào menu: TốcĐộGame + CameraXa/Gần. */
    private static final int EXTRA_ROWS = 2;

    /** Các mức tốc độ game (ms/tick). Vòng qua khi bấm. */
    private static final int[] TICK_OPTIONS = {1, 5, 10, 15, 20, 25, 30, 35, 40};
    /** Các mức zoom; mở lại game mới có hiệu lực. Vòng qua khi bấm. */
    private static final float[] ZOOM_OPTIONS = {0.6f, 0.8f, 1.0f, 1.25f, 1.5f, 2.0f};

    /** Thiết lập đang dùng, đọc trong loadSettings. */
    private static int tick = 40;
    private static float zoom = 1.0f;
    /**
     * Set before the read is attempted, so a failed or bad read is never retried and the defaults
     * stay in use.
     */
    private static boolean loaded;
    /** Zoom đã áp lúc khởi động (-1 = chưa). Khác zoom = chưa hiệu lực → báo mở lại game. */
    private static float appliedZoom = -1f;

    /**
     * Stays -1 until rowCount sees the option menu. Until then relativeRow gives -1, rowLabel
     * gives "" and rowClick returns false.
     */
    private static int menuRow = -1; // chỉ số dòng host đầu trong menu ui_system_option
    private static boolean pointerDown; // con trỏ đang được giữ
    private static boolean prevPointerDown; // chống bấm lặp khi giữ
    private static long lastClickMillis;

    private HostSettings() {
    }

    /**
     * Any failure becomes null, which loadSettings treats as "nothing saved".
     */
    private static String readStoreText() {
        try {
            return com.ixtefen.ui.HostStoreFile.doc();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * saveSettings ignores the result. On failure the value stays in memory but is not stored.
     */
    private static boolean writeStoreText(String text) {
        try {
            return Boolean.TRUE.equals(com.ixtefen.ui.HostStoreFile.ghi(text));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Stored format is "tick zoom", e.g. "40 1.25" gives tick 40 and zoom 1.25. Tick is clamped to
     * 1..200 and zoom to 0.6..2.0. Text with no space sets only tick. Tick is parsed first, so a
     * bad zoom still keeps the parsed tick.
     */
    private static synchronized void loadSettings() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            String text = readStoreText();
            if (text == null) {
                return;
            }
            // sep is an index into the trimmed text, so every substring is also taken from the
            // trimmed text.
            int sep = text.trim().indexOf(' ');
            tick = Math.max(1, Math
                    .min(200, Integer.parseInt(sep < 0 ? text.trim() : text.trim().substring(0, sep))));
            if (sep >= 0) {
                zoom = Math.max(0.6f, Math.min(2.0f, Float.parseFloat(text.trim().substring(sep + 1).trim())));
            }
        } catch (Throwable e) {
        }
    }

    private static void saveSettings() {
        // Writes the same "tick zoom" format that loadSettings parses.
        writeStoreText(tick + " " + formatZoom(zoom));
    }

    /** Tốc độ game đã lưu (ms/tick). */
    public static int savedTick() {
        loadSettings();
        return tick;
    }

    /** Camera xa/gần đã lưu. */
    public static double savedZoom() {
        loadSettings();
        return zoom;
    }

    /** Ghi zoom đã áp lúc khởi động, để so với zoom hiện tại xem đã có hiệu lực chưa. */
    public static void setAppliedZoom(double z) {
        appliedZoom = (float) z;
    }

    /** Trạng thái đang giữ con trỏ, dùng để chống bấm lặp. */
    public static void setPointerDown(boolean down) {
        pointerDown = down;
        // A release ends the hold, so the next hold's first click counts again.
        if (!down) {
            prevPointerDown = false;
        }
    }

    public static void setTick(int value) {
        loadSettings();
        tick = GameMain.clampTick(value);
        // Tick changes the running update interval at once. Zoom only changes at the next start.
        GameMain.MILLIS_PRE_UPDATE = tick;
        saveSettings();
    }

    /** Menu ui_system_option có thêm 2 dòng (TốcĐộGame, CameraXa/Gần); ghi lại chỉ số dòng host đầu. */
    public static int rowCount(String alias, int base) {
        if (!OPTION_MENU_KEY.equals(alias)) {
            return base;
        }
        // Host rows are appended after the base rows, so the first host row index equals the base
        // count.
        menuRow = base;
        return base + EXTRA_ROWS;
    }

    /** Chuỗi hiện cho dòng host. */
    public static String rowLabel(int idx) {
        loadSettings();
        switch (relativeRow(idx)) {
            case 0:
                return "T\u1ed1c \u0111\u1ed9 game(" + tick + "ms)";
            case 1: {
                // Khác zoom đã áp = chưa hiệu lực (mở lại game mới có hiệu lực).
                boolean needRestart = appliedZoom > 0 && Math.abs(zoom - appliedZoom) > 0.001f;
                return "Camera xa/g\u1ea7n(" + formatZoom(zoom) + "x" + (needRestart ? " - m\u1edf l\u1ea1i game" : "") + ")";
            }
            default:
                return "";
        }
    }

    /** Bấm dòng host: đổi giá trị. Trả true nếu là dòng host. */
    public static boolean rowClick(int idx) {
        loadSettings();
        int rel = relativeRow(idx);
        if (rel < 0 || rel > 1) {
            return false;
        }
        // chống bấm lặp: mỗi lần giữ chỉ tính một lần, và cách nhau ít nhất 350ms.
        boolean down = pointerDown;
        // While the pointer stays down after a handled click, further calls are swallowed. They
        // still return true, so the caller treats the row as handled.
        if (down && prevPointerDown) {
            return true;
        }
        prevPointerDown = down;
        long now = System.currentTimeMillis();
        // Accepted clicks must be at least 350 ms apart.
        if (now - lastClickMillis < 350) {
            return true;
        }
        lastClickMillis = now;

        if (rel == 0) {
            setTick(nextTickOption(TICK_OPTIONS, tick));
            // Options keep tick at least 1, e.g. 40 ms gives 25 ticks per second.
            System.out.println("[toc do] " + tick + "ms/tick = " + (1000 / tick) + " tick/giay");
        } else {
            // Zoom is only saved here. The label shows the restart hint until the next start
            // applies it.
            zoom = nextZoomOption(ZOOM_OPTIONS, zoom);
            saveSettings();
            System.out.println("[camera] zoom=" + formatZoom(zoom) + " (co hieu luc lan khoi dong sau)");
        }
        // The menu is already drawn, so its label is rewritten in place.
        refreshRowLabel(idx);
        return true;
    }

    /** Cập nhật nhãn dòng đang hiện trên màn ui_system_option. */
    private static void refreshRowLabel(int idx) {
        try {
            com.tordetix.vm.Environment scene = com.tordetix.vm.Environment.find(OPTION_MENU_KEY);
            Object[] layers = scene == null ? null : scene.getLayers().toArray();
            // Layers are searched from last to first, stopping at the first match. Any error
            // leaves the label unchanged.
            for (int i = (layers == null ? -1 : layers.length - 1); i >= 0; i--) {
                com.tordetix.ui.Layer layer = (com.tordetix.ui.Layer) layers[i];
                com.tordetix.ui.Label label = findRowItem(layer, idx);
                if (label != null) {
                    label.setText(rowLabel(idx));
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // Tìm đệ quy widget có đúng menuRow + EXTRA_ROWS con (menu thiết lập), trả phần tử ở dòng idx.
    private static com.tordetix.ui.Label findRowItem(com.tordetix.ui.ClippedWidget w, int idx) {
        // The menu container is recognised only by its exact child count. The search is
        // depth-first and returns the first hit.
        if (w.children.size() == menuRow + EXTRA_ROWS && w.getChild(idx) instanceof com.tordetix.ui.Label) {
            return (com.tordetix.ui.Label) w.getChild(idx);
        }
        for (int i = 0; i < w.children.size(); i++) {
            if (w.getChild(i) instanceof com.tordetix.ui.ClippedWidget) {
                com.tordetix.ui.Label label = findRowItem((com.tordetix.ui.ClippedWidget) w.getChild(i), idx);
                if (label != null) {
                    return label;
                }
            }
        }
        return null;
    }

    /** Chỉ số dòng tính từ dòng host đầu; -1 nếu chưa biết dòng host. */
    private static int relativeRow(int idx) {
        return menuRow < 0 ? -1 : idx - menuRow;
    }

    /** Mục kế tiếp lớn hơn giá trị hiện tại, hết thì vòng về đầu. Zoom so có sai số vì kiểu float. */
    private static int nextTickOption(int[] arr, int cur) {
        // Strictly greater, so the current value always advances. A value not in the list (e.g.
        // 12) moves to the next larger one (15). Past 40 it wraps to 1.
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] > cur) {
                return arr[i];
            }
        }
        return arr[0];
    }

    private static float nextZoomOption(float[] arr, float cur) {
        for (int i = 0; i < arr.length; i++) {
            // The 0.001 margin keeps a float equal to cur from being returned again.
            if (arr[i] > cur + 0.001f) {
                return arr[i];
            }
        }
        return arr[0];
    }

    private static String formatZoom(float z) {
        // Rounds to hundredths and keeps at least one decimal: 1.25 gives "1.25", 0.6 gives "0.6",
        // 2.0 gives "2.0".
        int whole = (int) (z * 100f + 0.5f);
        String s = (whole / 100) + "." + ((whole / 10) % 10);
        return whole % 10 == 0 ? s : s + (whole % 10);
    }

    // --------------------------------------------------------------------------------
    // Vá script ui_system_option: nối thêm mã vào hai đoạn trong khối CT để menu có thêm 2 dòng.
    // --------------------------------------------------------------------------------

    /** Các bộ thông số vá, nhận theo độ dài hai đoạn trong khối CT. */
    private static final PatchPreset[] PATCH_PRESETS = new PatchPreset[]{
        new PatchPreset(25, 27, 525, 1758, 61, 15, 975, 100, 234, 30, 37, 524, 1077, 46, 47, 4192),
        new PatchPreset(8, 10, 326, 1363, 61, 12, 710, -1, 0, 30, 37, 325, 806, 26, 27, 4183),};

    /**
     * 16-bit values are written big-endian. Bits above 16 are dropped.
     */
    private static byte highByte(int v) {
        return (byte) (v >> 8);
    }

    private static byte lowByte(int v) {
        return (byte) v;
    }

    private static byte[] buildPatchA(PatchPreset preset) {
        return new byte[]{
            0x1B, 0, 0, 0, 0, 39, 87, (byte) 0x90, 1, 1, 36, 1,
            highByte(preset.callArgument), lowByte(preset.callArgument),
            28, 0, 0, 0, 2, 33,
            highByte(preset.returnOffset), lowByte(preset.returnOffset)
        };
    }

    /**
     * hookEntryLength + 16 is the offset of the 7 bytes at byte 16 of patch B, which equal patch
     * C.
     */
    private static byte[] buildPatchB(PatchPreset preset) {
        return new byte[]{
            61, 0, 0, 0, (byte) preset.firstPushValue, 39, 87, (byte) 0x91, 1, 1, 35,
            highByte(preset.hookEntryLength + 16), lowByte(preset.hookEntryLength + 16),
            33,
            highByte(preset.exitOffset), lowByte(preset.exitOffset),
            61, 0, 0, 0, (byte) preset.hookPushValue, 53, 0,
            33,
            highByte(preset.resumeOffset), lowByte(preset.resumeOffset)
        };
    }

    /**
     * These 7 bytes must already be at hookOffset, where they are later replaced by a 3-byte jump
     * and 4 filler bytes. Patch B carries the same bytes.
     */
    private static byte[] buildPatchC(PatchPreset preset) {
        return new byte[]{
            61, 0, 0, 0, (byte) preset.hookPushValue, 53, 0
        };
    }

    /** Vá file ui_system_option; lỗi hoặc không khớp thì trả nguyên byte. */
    public static byte[] patchEtf(String fileName, byte[] script) {
        // Other files and null pass through untouched. Any failure also returns the input bytes.
        if (!OPTION_MENU_KEY.equals(fileName) || script == null) {
            return script;
        }
        try {
            byte[] result = patchScript(script);
            System.out.println("[thiet lap] da noi " + EXTRA_ROWS + " muc vao " + OPTION_MENU_KEY + " (" + script.length + " -> " + result.length + " byte)");
            return result;
        } catch (Throwable e) {
            // Lỗi thì giữ nguyên script.
            System.out.println("[thiet lap] khong va duoc " + OPTION_MENU_KEY + ", giu nguyen: " + e);
            return script;
        }
    }

    /**
     * Đọc khối CT, chọn preset khớp, nối mã vá vào hai đoạn, sửa các bước nhảy và độ dài, trả byte mới. Không khớp thì
     * ném IllegalStateException.
     */
    private static byte[] patchScript(byte[] script) {
        // Two length-prefixed strings are skipped from offset 16. Next come a 4-byte total length
        // and a 16-bit tag.
        int pos = skipEntry(script, skipEntry(script, 16));
        int totalLengthPos = pos;
        pos += 4;
        int tag = readU16(script, pos);
        pos += 2;
        // An optional section before CT is skipped: 2 bytes, then a 16-bit length and that many
        // bytes.
        if (tag == 21332) {
            // bỏ qua đoạn ST
            pos += 2;
            pos += 2 + readU16(script, pos);
            tag = readU16(script, pos);
            pos += 2;
        }
        if (tag != 17236) {
            throw new IllegalStateException("khong thay doan CT");
        }
        int count = readU16(script, pos);
        pos += 2;
        int ctLengthPos = pos;
        int ctLength = readI32(script, pos);
        pos += 4;
        int[] entryStart = new int[count];
        int[] bodyStart = new int[count];
        int[] bodyLength = new int[count];
        int p = pos;
        for (int n = 0; n < count; n++) {
            entryStart[n] = p;
            // Each entry is a 1-byte count n, then n + 2 bytes, then a 4-byte body length, then
            // the body.
            int q = p + (1 + (script[p] & 0xFF) + 2);
            bodyLength[n] = readI32(script, q);
            q += 4;
            bodyStart[n] = q;
            p = q + bodyLength[n];
        }
        int ctEnd = p;
        // The entries must add up exactly to the declared CT length. Otherwise it throws before
        // anything is built.
        if (ctEnd - pos != ctLength) {
            throw new IllegalStateException("doan CT khong khop");
        }
        PatchPreset preset = null;
        for (int n = 0; n < PATCH_PRESETS.length; n++) {
            PatchPreset candidate = PATCH_PRESETS[n];
            if (count > candidate.jumpEntry && bodyLength[candidate.hookEntry] == candidate.hookEntryLength
                    && bodyLength[candidate.jumpEntry] == candidate.jumpEntryLength) {
                preset = candidate;
                break;
            }
        }
        // Nothing is changed unless both jump targets and the hook bytes hold their expected
        // values. Otherwise it falls through to the throw.
        if (preset != null
                && readU16(script, bodyStart[preset.jumpEntry] + preset.jumpOffset + 1) == preset.jumpTarget
                && (preset.secondJumpOffset < 0
                        || readU16(script, bodyStart[preset.jumpEntry] + preset.secondJumpOffset) == preset.secondJumpTarget)
                && matchesBytesAt(script, bodyStart[preset.hookEntry] + preset.hookOffset, buildPatchC(preset))) {
            int hookEntry = preset.hookEntry;
            int jumpEntry = preset.jumpEntry;

            // Đoạn nhảy: nối mã A vào cuối, cho các bước nhảy trỏ tới đó.
            byte[] patchA = buildPatchA(preset);
            byte[] newJumpBody = new byte[preset.jumpEntryLength + patchA.length];
            System.arraycopy(script, bodyStart[jumpEntry], newJumpBody, 0, preset.jumpEntryLength);
            System.arraycopy(patchA, 0, newJumpBody, preset.jumpEntryLength, patchA.length);
            // The old jump is retargeted to patch A, which is appended right after the original
            // body.
            int jump = preset.jumpEntryLength - preset.jumpOffset - preset.jumpBase;
            newJumpBody[preset.jumpOffset + 1] = highByte(jump);
            newJumpBody[preset.jumpOffset + 2] = lowByte(jump);
            if (preset.secondJumpOffset >= 0) {
                newJumpBody[preset.secondJumpOffset] = highByte(jump);
                newJumpBody[preset.secondJumpOffset + 1] = lowByte(jump);
            }

            // Đoạn móc: nối mã B vào cuối, thay chỗ móc bằng lệnh nhảy tới đó rồi lấp phần còn lại.
            byte[] patchB = buildPatchB(preset);
            byte[] newHookBody = new byte[preset.hookEntryLength + patchB.length];
            System.arraycopy(script, bodyStart[hookEntry], newHookBody, 0, preset.hookEntryLength);
            System.arraycopy(patchB, 0, newHookBody, preset.hookEntryLength, patchB.length);
            // The jump goes to hookEntryLength, the start of patch B. Filler bytes keep the
            // replaced span at 7 bytes, so no other offset in the body moves.
            newHookBody[preset.hookOffset] = 33;
            newHookBody[preset.hookOffset + 1] = highByte(preset.hookEntryLength);
            newHookBody[preset.hookOffset + 2] = lowByte(preset.hookEntryLength);
            for (int n = 3; n < 7; n++) {
                newHookBody[preset.hookOffset + n] = 37;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream(script.length + 64);
            out.write(script, 0, pos);
            for (int n = 0; n < count; n++) {
                byte[] body = n == hookEntry ? newHookBody : n == jumpEntry ? newJumpBody : null;
                int headerLength = bodyStart[n] - entryStart[n];
                byte[] header = new byte[headerLength];
                System.arraycopy(script, entryStart[n], header, 0, headerLength);
                if (body != null) {
                    // The last 4 header bytes hold the body length, so only patched entries get a
                    // new length.
                    writeI32(header, headerLength - 4, body.length);
                    out.write(header, 0, headerLength);
                    out.write(body, 0, body.length);
                } else {
                    out.write(header, 0, headerLength);
                    out.write(script, bodyStart[n], bodyLength[n]);
                }
            }
            // Data after CT is copied unchanged.
            out.write(script, ctEnd, script.length - ctEnd);
            byte[] result = out.toByteArray();
            // The growth is patch A plus patch B, 22 + 26 = 48 bytes. Both the CT length and the
            // total length are raised by it.
            int grow = result.length - script.length;
            writeI32(result, ctLengthPos, ctLength + grow);
            writeI32(result, totalLengthPos, readI32(script, totalLengthPos) + grow);
            return result;
        }
        throw new IllegalStateException("ma script khac ban mong doi");
    }

    /** So khớp từng byte của expected tại vị trí off. */
    private static boolean matchesBytesAt(byte[] s, int off, byte[] expected) {
        // No bounds check. An index out of range throws, and patchEtf catches it.
        for (int i = 0; i < expected.length; i++) if (s[off + i] != expected[i]) {
            return false;
        }
        return true;
    }

    /**
     * Length prefix is 1 byte, or 2 bytes when the high bit is set (15-bit length). Each character
     * takes 2 bytes, e.g. 0x81 0x02 gives length 258, skipping 2 + 516 bytes.
     */
    private static int skipEntry(byte[] et, int p) {
        int len = et[p];
        if ((len & 0x80) != 0) {
            len = ((len & 0x7F) << 8) + (et[p + 1] & 0xFF);
            p += 2;
        } else {
            p++;
        }
        return p + (len << 1); // chuỗi 2 byte mỗi ký tự
    }

    private static int readU16(byte[] buf, int p) {
        return ((buf[p] & 0xFF) << 8) | (buf[p + 1] & 0xFF);
    }

    /**
     * Big-endian and signed.
     */
    private static int readI32(byte[] buf, int p) {
        return ((buf[p] & 0xFF) << 24) | ((buf[p + 1] & 0xFF) << 16) | ((buf[p + 2] & 0xFF) << 8) | (buf[p + 3] & 0xFF);
    }

    private static void writeI32(byte[] buf, int p, int v) {
        buf[p] = (byte) (v >> 24);
        buf[p + 1] = (byte) (v >> 16);
        buf[p + 2] = (byte) (v >> 8);
        buf[p + 3] = (byte) v;
    }
}
