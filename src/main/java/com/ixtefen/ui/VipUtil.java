package com.ixtefen.ui;

import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.sanguo.MapObject;
import com.tordetix.sanguo.SanguoMIDlet;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.Environment;
import com.tordetix.vm.ScriptVm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;

/**
 * Tien ich dung chung: luu thong bao, gui su kien, goi server (HTTP),
 * ma hoa url, ngat dong va doc JSON (so, chuoi).
 */
public final class VipUtil {
    /** Key event mo man tinh nang moi. */
    private static final String vipManagerKey = "ui_vip_manager";
    /** Key event mo man nap tien. */
    private static final String chargeKey  = "ui_charge";

    /** Thong bao moi nhat. */
    public static String notice;
    /** Tang moi khi co thong bao moi, de biet da hien hay chua. */
    public static int noticeVersion;

    /** Luu thong bao moi (bo qua chuoi rong). */
    public static void setNotice(String message) {
        // Null or empty text leaves both notice and noticeVersion unchanged, so a version bump
        // always comes with a non-empty notice.
        if (message == null || message.length() == 0) return;
        notice = message;
        noticeVersion++;
    }

    /** "Nap tien": quay ra game roi mo man nap. */
    static void requestChargeScreen() {
        // The event is stored before leaving this screen, so it is already pending once the game
        // screen is current again.
        pendingEvent = chargeKey;
        returnToGame();
    }

    /** Su kien cho phat qua GameWorldAddGameEvent. */
    private static String pendingEvent;

    /** Phat event dang cho neu co. */
    public static void dispatchPendingEvent() {
        // The event is read and cleared before invoking, so each one fires at most once; a failed
        // or dropped event is not queued again.
        String event = pendingEvent;
        if (event == null) return;
        pendingEvent = null;
        try {
            Environment env = Environment.find(Environment.GAME_WORLD);
            // With no game world environment the event is lost, not kept for a later call.
            if (env == null) {
                System.out.println("[vip] chua co game_world, bo qua " + event);
                return;
            }
            ScriptVm vm = env.getVm();
            // Holds the vm lock for the call, so it runs one at a time with any other code that
            // locks the same vm.
            synchronized (vm) { // event khoa, khong dong thoi
                vm.callExport("GameWorldAddGameEvent",
                        new int[]{ vm.toUtf8Bytes(event), 0, 0 });
            }
        } catch (Throwable ex) {
            System.out.println("[vip] khong mo duoc " + event + ": " + ex);
        }
    }

    /** Mo man tinh nang moi khi key khop. */
    public static boolean openVipManager(String msgKey) {
        // The key is trimmed before comparing, so " ui_vip_manager " also matches; null returns
        // false.
        if (msgKey == null || !vipManagerKey.equals(msgKey.trim())) return false;
        try {
            MenuCanvas canvas = new MenuCanvas();
            GameMain.display.setCurrent(canvas);
            return true;
        } catch (Throwable ex) {
            System.out.println("[vip] khong mo duoc man tinh nang moi: " + ex);
            return false;
        }
    }

    /** Mo man VIP. */
    static void openVipScreen() {
        try {
            VipScreen screen = new VipScreen();
            GameMain.display.setCurrent(screen);
            // VIP data is loaded on its own thread so the screen is shown before the network call
            // ends.
            new Thread(new VipScreenRunner(screen)).start();
        } catch (Throwable ex) {
            System.out.println("[vip] khong mo duoc man VIP: " + ex);
        }
    }

    /** Quay ra man game roi chay tac vu tiep theo o thread rieng. */
    static void returnToGame() {
        try {
            GameMain.display.setCurrent(GameMain.instance);
        } catch (Throwable ex) {
            System.out.println("[vip] thoat: " + ex);
        }
        // The follow-up task starts even when switching the display failed.
        new Thread(new GameReturnTask()).start();
    }

    /** Host nap lay tu url; dung voi cong 28006 neu khong set rieng. */
    private static String qrHost;

    public static void setQrHostFromUrl(String url) {
        try {
            if (url == null) return;
            int i = url.indexOf("://");   // trich host
            String h = (i >= 0) ? url.substring(i + 3) : url;
            int s = h.indexOf('#');
            if (s >= 0) h = h.substring(0, s);
            int c = h.indexOf(':');
            // c > 0 so a leading colon does not cut the host to empty.
            if (c > 0) h = h.substring(0, c);
            if (h.length() > 0) qrHost = h;
        } catch (Throwable t) {
            // khong cap nhat duoc host nap thi giu gia tri cu
        }
    }

    static String buildQrUrl() {
        /**
         * Thu tu lay host:
         * 1 jvm property
         * 2 jad (MIDlet property)
         * 3 host lay tu url, cong 28006
         * 4 "127.0.0.1:28006"
         */
        String host = null;
        try { host = System.getProperty("minhchau.qrhost"); } catch (Throwable t) { }
        try {   // doc tu jad
            if ((host == null || host.length() == 0) && SanguoMIDlet.instance != null) {
                host = SanguoMIDlet.instance.getAppProperty("MinhChau-Server");
            }
        } catch (Throwable t) { }
        // neu ko co host tu cau hinh thi dung host lay tu url
        if ((host == null || host.trim().length() == 0) && qrHost != null) {
            host = qrHost + ":28006";
        }
        // 127.0.0.1:28006
        if (host == null || host.trim().length() == 0) {
            host = "127.0.0.1:28006";
        }
        // A configured host is used as given, so it may carry its own port.
        host = host.trim();
        return "http://" + host + "/qrnap";
    }

    /** Ten nhan vat lay truc tiep tu player hien tai. */
    static String getRoleName() {
        // The live player name wins, then the stored "rolename", then "unknown". Only the live
        // name is trimmed.
        try {
            MapObject player = GameWorld.player;
            if (player != null && player.getName() != null && player.getName().trim().length() > 0) {
                return player.getName().trim();
            }
        } catch (Throwable t) { }
        try {
            Object o = GameUtil.getStoredObject("rolename");
            if (o != null && o.toString().length() > 0) return o.toString();
        } catch (Throwable e) { }
        return "unknown";
    }
    
    /** GET 1 URL, tra noi dung phan hoi (hoac null neu loi). */
    static String httpGet(String url) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            // Read-only connection with timeouts requested (third argument true).
            c = (HttpConnection) Connector.open(url, Connector.READ, true);
            c.setRequestMethod(HttpConnection.GET);
            in = c.openInputStream();
            
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            // The body is always decoded as UTF-8, whatever the response headers say.
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Throwable e) {
            System.out.println("[vip] loi goi " + url + ": " + e);
            return null;
        } finally {
            // The stream is closed before the connection; a close error is ignored and never
            // replaces the result.
            try { if (in != null) in.close(); } catch (Throwable ignore) { }
            try { if (c != null) c.close(); } catch (Throwable ignore) { }
        }
    }
    
    /** URL-encode toi gian (UTF-8 byte). */
    static String urlEncode(String s) {
        // Keeps a-z, A-Z, 0-9, '-', '_' and '.'; every other UTF-8 byte becomes %XX, so "a b"
        // gives "a%20b" and "é" gives "%C3%A9". Null gives "".
        if (s == null) return "";
        StringBuffer out = new StringBuffer();
        try {
            byte[] bytes = s.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int v = bytes[i] & 0xFF;
                if ((v >= 'a' && v <= 'z') || (v >= 'A' && v <= 'Z')
                        || (v >= '0' && v <= '9') || v == '-' || v == '_' || v == '.') {
                    out.append((char) v);
                } else {
                    out.append('%');
                    String hex = Integer.toHexString(v).toUpperCase();
                    // Pads one-digit bytes: 0x0A gives "%0A".
                    if (hex.length() < 2) out.append('0');
                    out.append(hex);
                }
            }
        } catch (Exception e) {
            // If encoding fails the input comes back unencoded.
            return s;
        }
        return out.toString();
    }

    /** Doc so "key":<so> tu json phang. */
    static long parseJsonLong(String json, String key) {
        // Matches only "key": with no space after the colon, first occurrence. A missing key or
        // unparsable value gives 0, the same as a real 0; {"ok":1} gives 1.
        if (json == null) return 0;
        int i = json.indexOf('"' + key + "\":");
        if (i < 0) return 0;
        // Skips the two quotes and the colon around the key.
        i += key.length() + 3;
        int j = i;
        while (j < json.length() && (Character.isDigit(json.charAt(j)) || json.charAt(j) == '-')) j++;
        try { return Long.parseLong(json.substring(i, j)); } catch (Exception e) { return 0; }
    }

    /** Ngat chuoi theo width MIDP (khong co StringBuilder tren CLDC 1.1). */
    static String[] wrapText(Font font, String text, int maxWidth) {
        // Splits only at single spaces and never inside a word, so a word wider than maxWidth gets
        // a line of its own. The result always has at least one element.
        if (text == null) return new String[]{ "" };
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        while (i <= text.length()) {
            int space = text.indexOf(' ', i);
            String word = (space < 0) ? text.substring(i) : text.substring(i, space);
            String candidate = (line.length() == 0) ? word
                    : line.toString() + " " + word;
            // Requiring a non-empty line makes the first word always placed, even if it is too
            // wide.
            if (font.stringWidth(candidate) > maxWidth && line.length() > 0) {
                lines.addElement(line.toString());
                line = new StringBuffer(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
            if (space < 0) break;
            i = space + 1;
        }
        if (line.length() > 0) lines.addElement(line.toString());
        if (lines.size() == 0) return new String[]{ "" };
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Reads "key":"value" up to the next quote, with no escape handling, so a value holding \" is
     * cut there. Missing key or null json gives "".
     */
    static String parseJsonString(String json, String key) {
        if (json == null) return "";
        int i = json.indexOf('"' + key + "\":\"");
        if (i < 0) return "";
        i += key.length() + 4;
        int j = json.indexOf('"', i);
        return (j < 0) ? "" : json.substring(i, j);
    }

    private VipUtil() { }
}
