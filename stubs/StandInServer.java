// Stand-in for the game's server and for its add-on HTTP endpoint, for running and trying the
// client on this machine. It is neither the real server nor the real endpoint: it speaks the
// client's packet framing (short opcode, int length, payload) on TCP, logs every packet it reads,
// sends the resources and the world entry of a small world it builds itself (placeholder
// single-colour art), runs a few monsters that walk, leave and can be attacked, and answers the
// add-on's command packets from a per-player state it makes up on first use and keeps in memory
// only. On a second port it serves the add-on's HTTP endpoint /qrnap from that same state.
// It is also a billing stand-in that always answers unpaid: top-up orders are made up, `check`
// never reports a payment, nothing is ever credited, and the order image is a placeholder block
// pattern with the transfer text written in it, not a QR code.
// Run: java stubs/StandInServer.java [gamePort [httpPort]]   (defaults 28000 and 28006)
// Console: "map N" moves every connected player to map N (0 or 1) of the map file.
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

    static final int TILE = 16;
    /** Map index -> {columns, rows}. */
    static final int[][] MAP_SIZES = { { 40, 30 }, { 30, 30 } };
    static final String[] MAP_NAMES = { "Field|town", "Forest|wild" };
    static final Vector<Session> sessions = new Vector<>();
    static int connections;
    static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 28000;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 28006;
        ServerSocket server = new ServerSocket(port);
        log("game server listening on port " + port);
        serveHttp(httpPort);
        new Thread(StandInServer::console).start();
        while (true) {
            Socket socket = server.accept();
            Session session = new Session(socket, "Player" + (++connections));
            new Thread(session::serve).start();
        }
    }

    static void log(String s) {
        System.out.println("[stand-in] " + s);
    }

    static void console() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                String[] w = line.trim().split("\\s+");
                if (w.length == 2 && w[0].equals("map")) {
                    for (Session s : sessions)
                        s.moveTo(Integer.parseInt(w[1]) % MAP_SIZES.length);
                }
            }
        } catch (IOException e) {
            log("console: " + e);
        }
    }

    /** A packet payload in the client's encodings. */
    static class Packet {
        final int opcode;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Packet(int opcode) {
            this.opcode = opcode;
        }

        Packet b(int v) throws IOException { out.writeByte(v); return this; }
        Packet s(int v) throws IOException { out.writeShort(v); return this; }
        Packet i(int v) throws IOException { out.writeInt(v); return this; }

        /** Count of UTF-16 units (one byte below 0x80, else two with the top bit set), then the units. */
        Packet str(String v) throws IOException {
            if (v.length() < 0x80) {
                out.writeByte(v.length());
            } else {
                out.writeByte(0x80 | v.length() >> 8);
                out.writeByte(v.length() & 0xFF);
            }
            out.writeChars(v);
            return this;
        }

        Packet bytes(byte[] v) throws IOException { out.writeInt(v.length); out.write(v); return this; }

        Packet ints(int[] v) throws IOException {
            out.writeInt(v.length);
            for (int x : v)
                out.writeInt(x);
            return this;
        }
    }

    /** The files of the world: placeholder images, the layer-sprite bank and the map file. */
    static List<Object[]> resources() throws IOException {
        List<Object[]> files = new ArrayList<>();
        files.add(new Object[] { "tile.png", png(TILE, TILE, new Color(0x3C8C3C)) });
        files.add(new Object[] { "rock.png", png(TILE, TILE, new Color(0x7A5A3A)) });
        files.add(new Object[] { "bank", bank() });
        files.add(new Object[] { "map0", mapFile() });
        return files;
    }

    static byte[] png(int w, int h, Color c) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** AnimateSet: one part (image slot 0, frame 0), one frame of it lasting one tick, image rock.png. */
    static byte[] bank() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeByte(1);
        out.writeInt(0);
        out.writeByte(1);
        out.writeByte(1);
        out.writeInt(1);
        out.writeByte(1);
        out.writeUTF("rock.png");
        return bytes.toByteArray();
    }

    /** File 0, format 0: free tiles of tile.png, rocks of the bank on a grid, two maps. */
    static byte[] mapFile() throws IOException {
        Packet f = new Packet(0);
        f.s(0).b(0).s(TILE).s(TILE).str("tile.png");
        f.s(1).b(0).b(1 << 1);
        f.str("bank").s(1).b(1).i(0).i(TILE << 16 | TILE);
        f.b(MAP_SIZES.length);
        for (int m = 0; m < MAP_SIZES.length; m++) {
            int cols = MAP_SIZES[m][0], rows = MAP_SIZES[m][1];
            f.i(m).str(MAP_NAMES[m]).s(cols).s(rows);
            for (int n = 0; n < cols * rows; n++)
                f.b(0);
            List<int[]> rocks = new ArrayList<>();
            for (int y = 48; y < rows * TILE; y += 112 + 16 * m)
                for (int x = 48; x < cols * TILE; x += 128)
                    rocks.add(new int[] { x, y });
            f.s(rocks.size());
            for (int[] r : rocks)
                f.s(0).s(r[0]).s(r[1]);
            f.s(0).s(0).s(0);
        }
        return f.bytes.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Per-player state, shared by the add-on's HTTP actions and its command packets
    // ---------------------------------------------------------------------------------------------

    /** VIP level n needs VIP_POINTS[n] top-up points; the last index is the top level. */
    static final int[] VIP_POINTS = { 0, 100, 300, 600, 1000, 2000, 3500, 5000, 8000, 12000, 20000, 30000, 50000 };
    static final int MAX_VIP = VIP_POINTS.length - 1;

    /** Meridian: 8 huyệt make a mạch, 8 mạch fill a tầng, a breakthrough opens the next tầng. */
    static final int HUYET_PER_MACH = 8, MACH_PER_TANG = 8, MAX_TANG = 5, MAX_CAP_HUYET = 10;
    static final int MERIDIAN_OPEN_LV = 30, EXP_PER_TURN_COST = 50_000, NB_PER_TURN = 10, NB_100 = 900;

    /** Blessing: silver and pearls per wish, NB per prayer turn, tree watering. */
    static final int WISH_SILVER = 5000, WISH_PEARLS = 2, PRAYER_NB = 10, WATER_MAX = 5, WATER_EXP = 20_000, WATER_MIN_LV = 20;

    /** Mount fusion. */
    static final int FUSE_MIN_LV = 30, FUSE_MAX = 10, FUSE_MERIT = 100, FUSE_KEEP_NB = 50;

    /** Attendants: bag size, the owner's own attack, the top level. */
    static final int ATTENDANT_SLOTS = 5, OWNER_VC = 320, OWNER_PC = 280, ATTENDANT_MAX_LV = 10;

    /** Bag and warehouse: base slots and price steps (slot n costs n x step NB). */
    static final int BAG_BASE = 30, BAG_STEP = 20, WAREHOUSE_BASE = 24, WAREHOUSE_STEP = 30, WAREHOUSE_LV = 20;

    /** The talisman shop of the attendant screen; a talisman not on sale is sent with "bua":-1. */
    static final Talisman[] SHOP = {
            new Talisman(801, "Bùa Tiểu Hồ Ly", 3, 20000, true),
            new Talisman(802, "Bùa Thạch Quy", 2, 12000, true),
            new Talisman(803, "Bùa Kim Điêu", 4, 35000, true),
            new Talisman(804, "Bùa Thần Long", 7, 150000, false),
    };

    static class Talisman {
        final int id, pham, gia;
        final String ten;
        final boolean onSale;

        Talisman(int id, String ten, int pham, int gia, boolean onSale) {
            this.id = id;
            this.ten = ten;
            this.pham = pham;
            this.gia = gia;
            this.onSale = onSale;
        }
    }

    static class Mount {
        final int id, img;
        int lv, sao, lan;

        Mount(int id, int lv, int sao, int img, int lan) {
            this.id = id;
            this.lv = lv;
            this.sao = sao;
            this.img = img;
            this.lan = lan;
        }
    }

    static class Attendant {
        final int id, loai, pham;
        final String ten;
        int cap, hp, mp, cong, phep, giap, exp, tt;

        Attendant(int id, String ten, int loai, int pham, int cap, int hp, int mp, int cong, int phep, int giap, int exp, int tt) {
            this.id = id;
            this.ten = ten;
            this.loai = loai;
            this.pham = pham;
            this.cap = cap;
            this.hp = hp;
            this.mp = mp;
            this.cong = cong;
            this.phep = phep;
            this.giap = giap;
            this.exp = exp;
            this.tt = tt;
        }

        /** Food cost in silver: what loyalty lacks of 100; 0 = full ("no đủ"). */
        int gia() { return tt < 100 ? (100 - tt) * 50 : 0; }
        /** Training cost in silver; 0 = top level ("đã kịch cấp"). */
        int gialuyen() { return cap < ATTENDANT_MAX_LV ? cap * 4000 : 0; }
        /** Aura given to the owner, from level 2. */
        int bvc() { return cap >= 2 ? (cap - 1) * (pham + 1) * 3 : 0; }
        int bpc() { return cap >= 2 ? (cap - 1) * (pham + 1) * 2 : 0; }
    }

    /** What the stand-in remembers of one player, keyed by role name; starting values are made up. */
    static class State {
        final String name;
        String day = "";
        // character and currencies
        int level = 45;
        long exp = 2_000_000;       // character EXP
        int nb = 8000;              // nguyên bảo
        int silver = 200_000;       // bạc
        long merit = 3000;          // chiến công
        int pearls = 6;             // Trân châu (wish item)
        int breakPills = 1;         // Trùng Thiên Hoàn (meridian breakthrough item)
        int vipPoints = 350;        // top-up points; the billing stand-in never adds any
        // meridian: tầng, mạch, huyệt, cấp huyệt, exp toward the next huyệt, stored exp, turns left
        int tang = 1, mach = 6, huyet = 5, capHuyet = 6, kmExp = 120, rest, luot;
        // blessing: wishes and waterings today
        int daUoc, daTuoi;
        // mounts and the consumed mount of a failed fusion (-1 none)
        final List<Mount> mounts = new ArrayList<>();
        int pendingMount = -1;
        // attendants, the deployed one (-1 none), talismans owned per shop entry
        final List<Attendant> attendants = new ArrayList<>();
        int deployed = -1;
        final int[] talismans = new int[SHOP.length];
        // bag and warehouse slots bought
        int bagBought = 2, warehouseBought, warehouseOpen = 1;

        State(String name) {
            this.name = name;
            mounts.add(new Mount(301, 45, 2, 3, 1));
            mounts.add(new Mount(302, 35, 1, 5, 0));
            mounts.add(new Mount(303, 32, 0, 5, 0));
            mounts.add(new Mount(304, 20, 0, 7, 0));
            mounts.add(new Mount(305, 40, 3, 2, 2));
            attendants.add(new Attendant(7001, "Tiểu Hồ Ly", 2, 3, 1, 420, 260, 38, 52, 20, 0, 80));
            attendants.add(new Attendant(7002, "Thạch Quy", 5, 2, 3, 760, 120, 30, 18, 64, 340, 100));
            attendants.add(new Attendant(7003, "Hỏa Kỳ Lân", 8, 5, 2, 610, 380, 72, 66, 35, 120, 15));
            newDay();
        }

        /** Daily counters start again on a new calendar day. */
        void newDay() {
            String today = LocalDate.now().toString();
            if (!today.equals(day)) {
                day = today;
                luot = luotMax();
                daUoc = 0;
                daTuoi = 0;
            }
        }

        int vipLevel() {
            int l = 0;
            while (l < MAX_VIP && vipPoints >= VIP_POINTS[l + 1])
                l++;
            return l;
        }

        int vipBag() { return vipLevel() * 2; }
        int luotMax() { return 10 + (vipLevel() >= 1 ? 1 : 0); }
        int wishesPerDay() { return 3 + (vipLevel() >= 3 ? 1 : 0); }

        int kmNeed() { return 300 + 100 * (tang - 1) + 40 * mach; }
        int kmPerTurn() { return 50 + 10 * (tang - 1); }
        int restMax() { return 5000 * tang; }
        boolean meridianFull() { return mach >= MACH_PER_TANG; }
        int readyToBreak() { return meridianFull() && tang < MAX_TANG ? 1 : 0; }
        /** 1 once the last tầng is full: every breakthrough has been made. */
        int allBroken() { return meridianFull() && tang >= MAX_TANG ? 1 : 0; }
        int huyetOpened() { return ((tang - 1) * MACH_PER_TANG + mach) * HUYET_PER_MACH + huyet; }

        Mount mount(int id) {
            for (Mount m : mounts)
                if (m.id == id)
                    return m;
            return null;
        }

        Attendant attendant(int index) {
            return index >= 0 && index < attendants.size() ? attendants.get(index) : null;
        }

        int auraVc() { return deployed >= 0 ? attendants.get(deployed).bvc() : 0; }
        int auraPc() { return deployed >= 0 ? attendants.get(deployed).bpc() : 0; }
        int bagPrice() { return (bagBought + 1) * BAG_STEP; }
        int warehousePrice() { return (warehouseBought + 1) * WAREHOUSE_STEP; }
    }

    static final Map<String, State> players = new HashMap<>();

    static synchronized State state(String name) {
        State st = players.get(name);
        if (st == null) {
            st = new State(name);
            players.put(name, st);
            log("new player state for " + name);
        }
        return st;
    }

    /** Wishing and watering are allowed on the town map (0) only; a player not connected counts as in town. */
    static int blessingMapAllowed(String name) {
        for (Session s : sessions)
            if (s.name.equals(name))
                return s.mapIndex == 0 ? 1 : 0;
        return 1;
    }

    // ---------------------------------------------------------------------------------------------
    // JSON in the shape the add-on's naive readers accept
    // ---------------------------------------------------------------------------------------------

    /** Compact flat JSON: scalars are always written before arrays; arrays hold flat objects. */
    static class Json {
        final StringBuilder scalars = new StringBuilder();
        final StringBuilder arrays = new StringBuilder();

        Json num(String key, long value) {
            key(scalars, key).append(value);
            return this;
        }

        /** Strings go out raw (UTF-8, no escapes); characters the readers cannot take are blanked. */
        Json str(String key, String value) {
            key(scalars, key).append('"').append(clean(value)).append('"');
            return this;
        }

        Json array(String key, List<Json> items) {
            key(arrays, key).append('[');
            for (int n = 0; n < items.size(); n++)
                arrays.append(n > 0 ? "," : "").append(items.get(n));
            arrays.append(']');
            return this;
        }

        static StringBuilder key(StringBuilder to, String key) {
            if (to.length() > 0)
                to.append(',');
            return to.append('"').append(key).append("\":");
        }

        static String clean(String s) {
            StringBuilder b = new StringBuilder();
            for (char c : (s == null ? "" : s).toCharArray())
                b.append(c < ' ' || "\"\\{}[]".indexOf(c) >= 0 ? ' ' : c);
            return b.toString();
        }

        public String toString() {
            return "{" + scalars + (scalars.length() > 0 && arrays.length() > 0 ? "," : "") + arrays + "}";
        }
    }

    static String error(String message) {
        return new Json().num("ok", 0).str("err", message).toString();
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP endpoint /qrnap
    // ---------------------------------------------------------------------------------------------

    static void serveHttp(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/qrnap", StandInServer::qrnap);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        log("add-on HTTP endpoint listening on port " + port + " (/qrnap)");
    }

    static void qrnap(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String action = q.getOrDefault("action", "");
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty())
                host = ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
            if (action.equals("qr")) {
                Order order = orders.get(q.getOrDefault("transId", ""));
                log("http " + ex.getRequestURI() + " -> " + (order == null ? "no such order" : "image"));
                if (order == null)
                    reply(ex, 404, "text/plain; charset=utf-8", "Không có đơn này.".getBytes(StandardCharsets.UTF_8));
                else
                    reply(ex, 200, "image/png", orderImage(order.noiDung));
                return;
            }
            String body = answer(action, q, host);
            log("http " + ex.getRequestURI() + " -> " + body);
            reply(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log("http " + ex.getRequestURI() + " failed: " + e);
            reply(ex, 500, "application/json; charset=utf-8", error("Lỗi máy chủ thay thế.").getBytes(StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        return q;
    }

    static String answer(String action, Map<String, String> q, String host) {
        switch (action) {
            case "rates":
                return ratesJson();
            case "create":
                return createOrder(q.getOrDefault("cur", ""), q.getOrDefault("amount", ""), q.getOrDefault("player", ""), host);
            case "check":
                return checkOrder(q.getOrDefault("transId", ""));
            case "vip": case "kinhmach": case "cauphuc": case "thu": case "tuytung": case "oluutru":
                break;
            default:
                return error("Máy chủ không có chức năng '" + action + "'.");
        }
        String player = q.getOrDefault("player", "").trim();
        if (player.isEmpty())
            return error("Thiếu tên nhân vật.");
        State st = state(player);
        synchronized (st) {
            st.newDay();
            switch (action) {
                case "vip": return vipJson(st);
                case "kinhmach": return meridianJson(st);
                case "cauphuc": return blessingJson(st);
                case "thu": return mountsJson(st);
                case "tuytung": return attendantsJson(st, "1".equals(q.get("kho")));
                default: return storageJson(st);
            }
        }
    }

    /** vip: level, points, next threshold, VIP bag slots, privilege rows (lv, on, t) by level. */
    static String vipJson(State st) {
        int level = st.vipLevel();
        Json j = new Json().num("ok", 1).str("player", st.name).num("level", level).num("charge", st.vipPoints)
                .num("next", VIP_POINTS[Math.min(level + 1, MAX_VIP)]).num("nextLevel", Math.min(level + 1, MAX_VIP))
                .num("maxLevel", MAX_VIP).num("bag", st.vipBag());
        List<Json> rows = new ArrayList<>();
        for (int lv = 1; lv <= MAX_VIP; lv++) {
            rows.add(new Json().num("lv", lv).num("on", 1).str("t", "Mở " + lv * 2 + " ô túi VIP"));
            if (lv == 1)
                rows.add(new Json().num("lv", lv).num("on", 1).str("t", "Thêm 1 lượt tu kinh mạch bằng kinh nghiệm mỗi ngày"));
            if (lv == 2)
                rows.add(new Json().num("lv", lv).num("on", 0).str("t", "Tự động nhặt vật phẩm"));
            if (lv == 3)
                rows.add(new Json().num("lv", lv).num("on", 1).str("t", "Thêm 1 lượt ước nguyện mỗi ngày"));
            if (lv == 5)
                rows.add(new Json().num("lv", lv).num("on", 0).str("t", "Hiệu VIP trên tên nhân vật"));
        }
        return j.array("dq", rows).toString();
    }

    /** kinhmach: progress, turns, costs, breakthrough state and the bonuses it gives. */
    static String meridianJson(State st) {
        int opened = st.huyetOpened();
        return new Json().num("ok", 1).str("player", st.name).num("lv", st.level).num("openLv", MERIDIAN_OPEN_LV)
                .num("open", st.level >= MERIDIAN_OPEN_LV ? 1 : 0).num("tang", st.tang).num("mach", st.mach)
                .num("huyet", st.huyet).num("capHuyet", st.capHuyet).num("exp", st.kmExp).num("need", st.kmNeed())
                .num("rest", st.rest).num("restMax", st.restMax()).num("luot", st.luot).num("luotMax", st.luotMax())
                .num("expMoiLan", st.kmPerTurn()).num("tonExpNV", EXP_PER_TURN_COST).num("expNV", st.exp)
                .num("nbMoiLan", NB_PER_TURN).num("nb100", NB_100).num("daBreak", st.allBroken())
                .num("sanSangBreak", st.readyToBreak()).num("soItemBreak", st.breakPills)
                .num("congKich", opened * 3 + st.capHuyet * 10).num("phapCong", opened * 3 + st.capHuyet * 10)
                .num("sinhLuc", opened * 4).num("phongNgu", opened * 2).num("khangPhap", opened * 2)
                .num("ngoc", (st.tang - 1) * 2500 + st.capHuyet * 500).toString();
    }

    /** cauphuc: daily wish and watering counters and limits, costs, whether this map allows it. */
    static String blessingJson(State st) {
        return new Json().num("ok", 1).str("player", st.name).num("mo", 1).num("lv", st.level)
                .num("perDay", st.wishesPerDay()).num("daUoc", st.daUoc).num("daTuoi", st.daTuoi)
                .num("maxTuoi", WATER_MAX).num("expTuoi", WATER_EXP).num("minLv", WATER_MIN_LV)
                .num("bac", WISH_SILVER).num("soItemUoc", WISH_PEARLS).num("coItemUoc", st.pearls)
                .num("nbMoiLuot", PRAYER_NB).num("dungMap", blessingMapAllowed(st.name)).toString();
    }

    /** thu: merit, fusion limits and costs, pending confirmation, the mounts. */
    static String mountsJson(State st) {
        List<Json> ds = new ArrayList<>();
        for (Mount m : st.mounts)
            ds.add(new Json().num("id", m.id).num("lv", m.lv).num("sao", m.sao).num("img", m.img).num("lan", m.lan));
        return new Json().num("ok", 1).str("player", st.name).num("chienCong", st.merit).num("lvToiThieu", FUSE_MIN_LV)
                .num("lanToiDa", FUSE_MAX).num("giaMoiLan", FUSE_MERIT).num("giaGiuNB", FUSE_KEEP_NB).num("dangCuoi", 0)
                .num("choXacNhan", st.pendingMount >= 0 ? 1 : 0).array("ds", ds).toString();
    }

    /** tuytung: bag size, deployed index, owner attack and aura, attendants, and with kho=1 the talisman shop. */
    static String attendantsJson(State st, boolean shop) {
        List<Json> ds = new ArrayList<>();
        for (Attendant a : st.attendants)
            ds.add(new Json().num("loai", a.loai).str("ten", a.ten).num("pham", a.pham).num("hp", a.hp).num("mp", a.mp)
                    .num("cong", a.cong).num("phep", a.phep).num("giap", a.giap).num("exp", a.exp).num("tt", a.tt)
                    .num("gia", a.gia()).num("cap", a.cap).num("bvc", a.bvc()).num("bpc", a.bpc()).num("gialuyen", a.gialuyen()));
        Json j = new Json().num("ok", 1).str("player", st.name).num("o", ATTENDANT_SLOTS).num("theo", st.deployed)
                .num("vc", OWNER_VC + st.auraVc()).num("pc", OWNER_PC + st.auraPc()).num("hqvc", st.auraVc())
                .num("hqpc", st.auraPc()).array("ds", ds);
        if (shop) {
            List<Json> kho = new ArrayList<>();
            for (int n = 0; n < SHOP.length; n++)
                kho.add(new Json().num("bua", SHOP[n].onSale ? st.talismans[n] : -1).num("id", SHOP[n].id)
                        .str("ten", SHOP[n].ten).num("pham", SHOP[n].pham).num("gia", SHOP[n].gia));
            j.array("kho", kho);
        }
        return j.toString();
    }

    /** oluutru: NB, bag and warehouse slots, slots bought, next prices and unit prices. */
    static String storageJson(State st) {
        return new Json().num("ok", 1).str("player", st.name).num("lv", st.level).num("nb", st.nb)
                .num("tuiO", BAG_BASE + st.bagBought).num("tuiMua", st.bagBought).num("tuiGia", st.bagPrice())
                .num("tuiKhoa", 0).num("donGiaTui", BAG_STEP).num("khoMo", st.warehouseOpen).num("khoCap", WAREHOUSE_LV)
                .num("khoO", WAREHOUSE_BASE + st.warehouseBought).num("khoMua", st.warehouseBought)
                .num("khoGia", st.warehousePrice()).num("khoKhoa", 0).num("donGiaKho", WAREHOUSE_STEP).toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Top-up stand-in: rates, made-up orders, never paid
    // ---------------------------------------------------------------------------------------------

    /** {VND, NB, xu} per card. */
    static final int[][] RATES = { { 10000, 500, 40000 }, { 20000, 1000, 80000 }, { 50000, 2600, 200000 },
            { 100000, 5300, 400000 }, { 200000, 11000, 800000 }, { 500000, 28000, 2000000 } };
    static final int ORDER_SECONDS = 120;

    static class Order {
        final String transId, player, cur, noiDung;
        final int amount, reward;

        Order(String transId, String player, String cur, int amount, int reward, String noiDung) {
            this.transId = transId;
            this.player = player;
            this.cur = cur;
            this.amount = amount;
            this.reward = reward;
            this.noiDung = noiDung;
        }
    }

    static final Map<String, Order> orders = new ConcurrentHashMap<>();
    static int orderCount;

    static String ratesJson() {
        List<Json> rows = new ArrayList<>();
        for (int[] r : RATES)
            rows.add(new Json().num("vnd", r[0]).num("nb", r[1]).num("xu", r[2]));
        return new Json().num("ok", 1).array("rates", rows).toString();
    }

    /** create: an order for a card of the rates; anything else answers an empty transfer text. */
    static String createOrder(String cur, String amountText, String player, String host) {
        int amount;
        try {
            amount = Integer.parseInt(amountText.trim());
        } catch (NumberFormatException e) {
            amount = -1;
        }
        int[] rate = null;
        for (int[] r : RATES)
            if (r[0] == amount)
                rate = r;
        if (!cur.equals("nb") && !cur.equals("xu"))
            return new Json().num("ok", 0).str("err", "Loại tiền không hợp lệ.").str("noiDung", "").toString();
        if (rate == null)
            return new Json().num("ok", 0).str("err", "Mệnh giá " + amountText + " không có trong bảng giá.").str("noiDung", "").toString();
        String transId;
        synchronized (orders) {
            transId = String.format("SI%05d%03d", ++orderCount, random.nextInt(1000));
        }
        String who = Normalizer.normalize(player.replace('đ', 'd').replace('Đ', 'D'), Normalizer.Form.NFD)
                .replaceAll("[^A-Za-z0-9]", "");
        who = who.isEmpty() ? "KHACH" : who.substring(0, Math.min(12, who.length()));
        int reward = cur.equals("nb") ? rate[1] : rate[2];
        Order order = new Order(transId, player, cur, amount, reward, "NAP " + who + " " + transId);
        orders.put(transId, order);
        return new Json().num("ok", 1).str("transId", transId).str("noiDung", order.noiDung).num("reward", reward)
                .str("cur", cur).num("amount", amount).num("expiresIn", ORDER_SECONDS)
                .str("qrImage", "http://" + host + "/qrnap?action=qr&transId=" + transId).toString();
    }

    /** check: billing stand-in, always unpaid. */
    static String checkOrder(String transId) {
        log("check " + transId + (orders.containsKey(transId) ? "" : " (unknown order)") + ": answered unpaid");
        return new Json().num("ok", 1).num("status", 0).toString();
    }

    /** A placeholder picture of an order: blocks from a hash of the transfer text, and the text itself. */
    static byte[] orderImage(String text) throws Exception {
        int cells = 21, cell = 8, margin = 12, textHeight = 34;
        int w = cells * cell + margin * 2, h = w + textHeight;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] bits = new byte[0];
        for (int round = 0; bits.length * 8 < cells * cells; round++) {
            sha.update(text.getBytes(StandardCharsets.UTF_8));
            sha.update((byte) round);
            byte[] more = sha.digest();
            byte[] joined = java.util.Arrays.copyOf(bits, bits.length + more.length);
            System.arraycopy(more, 0, joined, bits.length, more.length);
            bits = joined;
        }
        for (int n = 0; n < cells * cells; n++)
            if ((bits[n / 8] >> (n % 8) & 1) == 1)
                g.fillRect(margin + n % cells * cell, margin + n / cells * cell, cell, cell);
        g.drawRect(margin - 4, margin - 4, cells * cell + 7, cells * cell + 7);
        try {
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
            g.drawString(text, 4, w + 8);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
            g.drawString("anh thay the, khong phai ma QR", 4, w + 24);
        } catch (Throwable t) {
            log("no font for the order picture: " + t);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // The add-on's commands (TCP): each changes the state and returns the text of its -1 answer
    // ---------------------------------------------------------------------------------------------

    static String notEnoughNb(int need, int have) {
        return "Không đủ nguyên bảo: cần " + need + ", đang có " + have + ".";
    }

    static String notEnoughSilver(int need, int have) {
        return "Không đủ bạc: cần " + need + ", đang có " + have + ".";
    }

    /** Adds meridian exp: fills huyệt, mạch and cấp huyệt; a full tầng keeps exp in storage until the breakthrough. */
    static String gainMeridian(State st, int amount) {
        if (st.meridianFull()) {
            int before = st.rest;
            st.rest = Math.min(st.restMax(), st.rest + amount);
            return "+" + (st.rest - before) + " exp vào lưu trữ (" + (st.allBroken() == 1 ? "đã viên mãn" : "chờ đột phá") + ")";
        }
        st.kmExp += amount;
        int opened = 0;
        while (!st.meridianFull() && st.kmExp >= st.kmNeed()) {
            st.kmExp -= st.kmNeed();
            opened++;
            if (++st.huyet == HUYET_PER_MACH) {
                st.huyet = 0;
                st.mach++;
                st.capHuyet = Math.min(MAX_CAP_HUYET, st.capHuyet + 1);
            }
        }
        String s = "+" + amount + " exp kinh mạch" + (opened > 0 ? ", mở " + opened + " huyệt" : "");
        if (st.meridianFull()) {
            st.rest = Math.min(st.restMax(), st.rest + st.kmExp);
            st.kmExp = 0;
            s += st.allBroken() == 1 ? ", kinh mạch viên mãn" : ", đủ " + MACH_PER_TANG + " mạch: có thể đột phá";
        }
        return s;
    }

    /** 2487 (way 0: character EXP, uses a daily turn), 2491 (way 1: NB), 2489 (way 2: 100 turns for NB). */
    static String cultivate(State st, int way) {
        if (st.level < MERIDIAN_OPEN_LV)
            return "Chưa mở kinh mạch: cần cấp " + MERIDIAN_OPEN_LV + " (đang cấp " + st.level + ").";
        int per = st.kmPerTurn();
        if (way == 0) {
            if (st.luot <= 0)
                return "Hết lượt tu bằng kinh nghiệm hôm nay (" + st.luotMax() + "/" + st.luotMax() + ").";
            if (st.exp < EXP_PER_TURN_COST)
                return "Không đủ kinh nghiệm nhân vật: cần " + EXP_PER_TURN_COST + ", có " + st.exp + ".";
            st.exp -= EXP_PER_TURN_COST;
            st.luot--;
            return "Tu thành công: " + gainMeridian(st, per) + ". Còn " + st.luot + " lượt, -" + EXP_PER_TURN_COST + " exp nhân vật.";
        }
        int cost = way == 1 ? NB_PER_TURN : NB_100;
        if (st.nb < cost)
            return notEnoughNb(cost, st.nb);
        st.nb -= cost;
        return (way == 1 ? "Tu thành công: " : "Tu 100 lần: ") + gainMeridian(st, way == 1 ? per : per * 100)
                + ". -" + cost + " NB, còn " + st.nb + " NB.";
    }

    /** 2493: needs a full tầng (sanSangBreak), no finished meridian (daBreak) and a Trùng Thiên Hoàn. */
    static String breakThrough(State st) {
        if (st.level < MERIDIAN_OPEN_LV)
            return "Chưa mở kinh mạch: cần cấp " + MERIDIAN_OPEN_LV + ".";
        if (st.allBroken() == 1)
            return "Kinh mạch đã viên mãn, không còn tầng để đột phá.";
        if (st.readyToBreak() == 0)
            return "Chưa đột phá được: cần đủ " + MACH_PER_TANG + " mạch (đang " + st.mach + ").";
        if (st.breakPills <= 0)
            return "Thiếu Trùng Thiên Hoàn, không đột phá được.";
        st.breakPills--;
        st.tang++;
        st.mach = 0;
        st.huyet = 0;
        int stored = st.rest;
        st.rest = 0;
        String gained = stored > 0 ? " " + gainMeridian(st, stored) + " từ lưu trữ." : "";
        return "Đột phá thành công: lên tầng " + st.tang + "." + gained;
    }

    /** 2239: type 0 wish, 1 prayer (count turns), 2 watering. */
    static String blessing(State st, int type, int count, int mapAllowed) {
        if (type == 0) {
            if (mapAllowed == 0)
                return "Bản đồ này không ước nguyện được.";
            if (st.daUoc >= st.wishesPerDay())
                return "Hết lượt ước nguyện hôm nay (" + st.daUoc + "/" + st.wishesPerDay() + ").";
            if (st.pearls < WISH_PEARLS)
                return "Thiếu Trân châu: cần " + WISH_PEARLS + ", có " + st.pearls + ".";
            if (st.silver < WISH_SILVER)
                return notEnoughSilver(WISH_SILVER, st.silver);
            st.silver -= WISH_SILVER;
            st.pearls -= WISH_PEARLS;
            st.daUoc++;
            int roll = random.nextInt(100);
            String gift;
            if (roll < 40) {
                st.exp += 30000;
                gift = "30000 exp nhân vật";
            } else if (roll < 70) {
                st.merit += 80;
                gift = "80 chiến công";
            } else if (roll < 90) {
                st.silver += 8000;
                gift = "8000 bạc";
            } else {
                st.breakPills++;
                gift = "1 Trùng Thiên Hoàn";
            }
            return "Ước nguyện thành công: nhận " + gift + ". (" + st.daUoc + "/" + st.wishesPerDay() + ")";
        }
        if (type == 1) {
            if (count <= 0)
                return "Số lượt cầu phúc không hợp lệ.";
            int cost = count * PRAYER_NB;
            if (st.nb < cost)
                return notEnoughNb(cost, st.nb);
            st.nb -= cost;
            int silver = 0, pearls = 0, merit = 0;
            for (int n = 0; n < count; n++) {
                int roll = random.nextInt(100);
                if (roll < 50)
                    silver += 1500;
                else if (roll < 80)
                    pearls++;
                else
                    merit += 20;
            }
            st.silver += silver;
            st.pearls += pearls;
            st.merit += merit;
            String gifts = (pearls > 0 ? ", +" + pearls + " Trân châu" : "") + (silver > 0 ? ", +" + silver + " bạc" : "")
                    + (merit > 0 ? ", +" + merit + " chiến công" : "");
            return "Cầu phúc " + count + " lượt" + gifts + ". -" + cost + " NB, còn " + st.nb + " NB.";
        }
        if (type == 2) {
            if (mapAllowed == 0)
                return "Bản đồ này không tưới cây được.";
            if (st.level < WATER_MIN_LV)
                return "Cần cấp " + WATER_MIN_LV + " để tưới cây (đang " + st.level + ").";
            if (st.daTuoi >= WATER_MAX)
                return "Hết lượt tưới cây hôm nay (" + st.daTuoi + "/" + WATER_MAX + ").";
            st.daTuoi++;
            st.exp += WATER_EXP;
            return "Tưới cây thành công: +" + WATER_EXP + " exp nhân vật. (" + st.daTuoi + "/" + WATER_MAX + ")";
        }
        return "Lệnh cầu phúc không rõ (loại " + type + ").";
    }

    /** The fusion screen's own table (FusionCanvas.successRate): rate from the two mounts' fusion counts. */
    static final float[] SUCCESS_RATES = { 1, 2, 3.15F, 4.66F, 6.66F, 9.69F, 13.69F, 18.96F, 27.29F, 52.28F, 98F,
            148F, 248F, 373F, 523F, 708F, 1174F, 1827F, 2712F, 4179F, 6462F };

    static int successRate(int keepCount, int consumeCount) {
        int current = Math.min(Math.max(keepCount, 0), 15);
        int sacrifice = Math.min(Math.max(consumeCount, 0), SUCCESS_RATES.length - 1);
        float gain = SUCCESS_RATES[sacrifice] / (SUCCESS_RATES[current + 1] - SUCCESS_RATES[current]);
        return Math.max(0, Math.min(100, (int) (gain * 100 + 0.5F)));
    }

    /** 2319: costs (keep's fusions + 1) x giaMoiLan merit; success adds a fusion and a star, failure leaves the consumed mount pending. */
    static String fuse(State st, int keepId, int consumeId) {
        if (st.pendingMount >= 0)
            return "Lần hợp thành thất bại trước chưa xác nhận, tính năng đang khoá.";
        Mount keep = st.mount(keepId), consume = st.mount(consumeId);
        if (keep == null || consume == null || keepId == consumeId)
            return "Chọn thú giữ lại và thú nguyên liệu khác nhau trong túi.";
        if (keep.lv < FUSE_MIN_LV || consume.lv < FUSE_MIN_LV)
            return "Thú phải từ cấp " + FUSE_MIN_LV + " (#" + keep.id + " cấp " + keep.lv + ", #" + consume.id + " cấp " + consume.lv + ").";
        if (keep.lan >= FUSE_MAX)
            return "Thú #" + keep.id + " đã hợp thành tối đa " + FUSE_MAX + " lần.";
        int cost = (keep.lan + 1) * FUSE_MERIT;
        if (st.merit < cost)
            return "Không đủ chiến công: cần " + cost + ", đang có " + st.merit + ".";
        st.merit -= cost;
        int rate = successRate(keep.lan, consume.lan);
        if (random.nextInt(100) < rate) {
            keep.lan++;
            keep.sao++;
            st.mounts.remove(consume);
            return "Hợp thành thành công (" + rate + "%): #" + keep.id + " " + keep.sao + " sao, đã hợp " + keep.lan
                    + " lần. -" + cost + " chiến công.";
        }
        st.pendingMount = consume.id;
        return "Hợp thành thất bại (" + rate + "%). Thú phụ #" + consume.id + " chờ quyết định: giữ (" + FUSE_KEEP_NB
                + " NB) hoặc bỏ.";
    }

    /** 2321: decides a failed fusion's consumed mount; a wrong pick loses that mount (0) or the NB (1) and stays locked. */
    static String confirmFusion(State st, int decision, int mountId) {
        if (st.pendingMount < 0)
            return "Không có lần hợp thành nào chờ xác nhận.";
        Mount m = st.mount(mountId);
        if (m == null)
            return "Không có thú #" + mountId + " trong túi.";
        boolean right = mountId == st.pendingMount;
        if (decision == 1) {
            if (st.nb < FUSE_KEEP_NB) {
                if (!right)
                    return notEnoughNb(FUSE_KEEP_NB, st.nb) + " Vẫn đang khoá.";
                st.mounts.remove(m);
                st.pendingMount = -1;
                return "Không đủ " + FUSE_KEEP_NB + " nguyên bảo: thú phụ #" + mountId + " đã mất.";
            }
            st.nb -= FUSE_KEEP_NB;
            if (!right)
                return "Đã trừ " + FUSE_KEEP_NB + " NB nhưng #" + mountId + " không phải thú phụ: vẫn đang khoá.";
            st.pendingMount = -1;
            return "Đã giữ lại thú phụ #" + mountId + ", -" + FUSE_KEEP_NB + " NB.";
        }
        st.mounts.remove(m);
        if (!right)
            return "Đã bỏ thú #" + mountId + " nhưng đó không phải thú phụ: vẫn đang khoá.";
        st.pendingMount = -1;
        return "Đã bỏ thú phụ #" + mountId + ". Hợp thành mở lại.";
    }

    static String noAttendant(int index) {
        return "Không có tùy tùng ở vị trí " + (index + 1) + ".";
    }

    /** 2054: deploy; a hungry attendant (loyalty 20 or less) refuses. */
    static String deploy(State st, int index) {
        Attendant a = st.attendant(index);
        if (a == null)
            return noAttendant(index);
        if (st.deployed == index)
            return a.ten + " đang ra trận rồi.";
        if (a.tt <= 20)
            return a.ten + " đói, trung thành " + a.tt + ": cho ăn rồi mới gọi ra được.";
        String back = st.deployed >= 0 ? " " + st.attendants.get(st.deployed).ten + " về túi." : "";
        st.deployed = index;
        return "Đã gọi " + a.ten + " ra trận." + back;
    }

    /** 2056: recall the deployed attendant. */
    static String recall(State st, int index) {
        Attendant a = st.attendant(index);
        if (a == null)
            return noAttendant(index);
        if (st.deployed != index)
            return a.ten + " không ra trận.";
        st.deployed = -1;
        return "Đã cho " + a.ten + " về túi.";
    }

    /** 2062: discard for good; a deployed attendant must come back first. */
    static String discard(State st, int index) {
        Attendant a = st.attendant(index);
        if (a == null)
            return noAttendant(index);
        if (st.deployed == index)
            return a.ten + " đang ra trận: cho về túi trước khi bỏ.";
        st.attendants.remove(index);
        if (st.deployed > index)
            st.deployed--;
        return "Đã bỏ hẳn " + a.ten + ".";
    }

    /** 2077: feeding costs gia silver and brings loyalty back to 100. */
    static String feed(State st, int index) {
        Attendant a = st.attendant(index);
        if (a == null)
            return noAttendant(index);
        int cost = a.gia();
        if (cost == 0)
            return a.ten + " đang no, chưa cần ăn.";
        if (st.silver < cost)
            return notEnoughSilver(cost, st.silver);
        st.silver -= cost;
        a.tt = 100;
        return "Đã cho " + a.ten + " ăn: trung thành 100. -" + cost + " bạc, còn " + st.silver + " bạc.";
    }

    /** 2443: training costs gialuyen silver and adds a level (stats grow with rarity; aura from level 2). */
    static String train(State st, int index) {
        Attendant a = st.attendant(index);
        if (a == null)
            return noAttendant(index);
        int cost = a.gialuyen();
        if (cost == 0)
            return a.ten + " đã kịch cấp " + ATTENDANT_MAX_LV + ".";
        if (st.silver < cost)
            return notEnoughSilver(cost, st.silver);
        st.silver -= cost;
        a.cap++;
        a.hp += 40 + a.pham * 10;
        a.mp += 20 + a.pham * 5;
        a.cong += 5 + a.pham;
        a.phep += 5 + a.pham;
        a.giap += 3 + a.pham;
        return a.ten + " lên cấp " + a.cap + (a.cap == 2 ? ", có hào quang cho chủ" : "") + ". -" + cost
                + " bạc, còn " + st.silver + " bạc.";
    }

    /** 2078: buy a talisman of the shop by id; it goes to the inventory. */
    static String buyTalisman(State st, int id) {
        for (int n = 0; n < SHOP.length; n++) {
            Talisman t = SHOP[n];
            if (t.id != id)
                continue;
            if (!t.onSale)
                return t.ten + " chưa mở bán.";
            if (st.silver < t.gia)
                return notEnoughSilver(t.gia, st.silver);
            st.silver -= t.gia;
            st.talismans[n]++;
            return "Đã mua " + t.ten + " (có " + st.talismans[n] + "). Mở hành trang để dùng bùa. Còn " + st.silver + " bạc.";
        }
        return "Quầy không bán bùa #" + id + ".";
    }

    /** 2012: one more bag slot for (bought + 1) x step NB. */
    static String addBagSlot(State st) {
        int cost = st.bagPrice();
        if (st.nb < cost)
            return notEnoughNb(cost, st.nb);
        st.nb -= cost;
        st.bagBought++;
        return "Đã mở thêm 1 ô túi đồ: " + (BAG_BASE + st.bagBought) + " ô. -" + cost + " NB, còn " + st.nb + " NB.";
    }

    /** 2016: one more warehouse slot; a warehouse not opened yet refuses. */
    static String addWarehouseSlot(State st) {
        if (st.warehouseOpen == 0)
            return "Chưa mở kho — hãy tới gặp NPC quản gia trong thành để mở kho trước.";
        int cost = st.warehousePrice();
        if (st.nb < cost)
            return notEnoughNb(cost, st.nb);
        st.nb -= cost;
        st.warehouseBought++;
        return "Đã mở thêm 1 ô kho: " + (WAREHOUSE_BASE + st.warehouseBought) + " ô. -" + cost + " NB, còn " + st.nb + " NB.";
    }

    /** A monster killed by the player: character EXP and merit; the deployed attendant gains exp and gets hungrier. */
    static String killReward(State st) {
        st.exp += 800;
        st.merit += 5;
        String s = "+800 exp, +5 chiến công";
        if (st.deployed >= 0) {
            Attendant a = st.attendants.get(st.deployed);
            a.exp += 20;
            a.tt = Math.max(0, a.tt - 5);
            s += ", " + a.ten + " trung thành " + a.tt;
        }
        return s;
    }

    /** One connected client. */
    static class Session {
        static final int ATTACK_PERIOD_MS = 1000;

        final Socket socket;
        final String name;
        final int playerId;
        DataOutputStream out;
        int mapIndex;
        int playerX = 160, playerY = 160;
        /** Bumped on each map entry, so the monsters of an earlier map stop. */
        volatile int generation;
        final Vector<Monster> monsters = new Vector<>();
        final Random random = new Random();
        /** The monster under attack (185 until it dies, 314 or a map change), hit once a second. */
        volatile Monster attackTarget;
        Thread attacker;

        Session(Socket socket, String name) {
            this.socket = socket;
            this.name = name;
            this.playerId = 1000 + connections;
        }

        synchronized void send(Packet p) throws IOException {
            byte[] payload = p.bytes.toByteArray();
            out.writeShort(p.opcode);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }

        void serve() {
            log("client connected from " + socket.getRemoteSocketAddress() + " as " + name);
            sessions.add(this);
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                out = new DataOutputStream(s.getOutputStream());
                enterWorld();
                while (true) {
                    int opcode = in.readShort();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    log(name + ": packet " + opcode + " (" + payload.length + " bytes)");
                    try {
                        handle(opcode, new DataInputStream(new java.io.ByteArrayInputStream(payload)));
                    } catch (EOFException e) {
                        log(name + ": packet " + opcode + " is shorter than its layout, ignored");
                    }
                }
            } catch (IOException e) {
                log(name + " gone: " + e);
            } finally {
                generation++;
                attackTarget = null;
                sessions.remove(this);
            }
        }

        /** Resources (189 manifest, 192 chunks, 190), then palette 193, role 194 and position 195. */
        void enterWorld() throws IOException {
            List<Object[]> files = resources();
            Packet manifest = new Packet(189).i(files.size());
            for (Object[] f : files)
                manifest.str((String) f[0]).i(((byte[]) f[1]).length);
            send(manifest);
            for (Object[] f : files) {
                byte[] data = (byte[]) f[1];
                for (int off = 0; off < data.length; off += 1024) {
                    byte[] chunk = java.util.Arrays.copyOfRange(data, off, Math.min(data.length, off + 1024));
                    send(new Packet(192).str((String) f[0]).i(data.length).bytes(chunk));
                }
            }
            send(new Packet(190));
            int[] colors = new int[32];
            for (int i = 0; i < colors.length; i++)
                colors[i] = 0x3C8C3C + i * 0x040404;
            int[] style = { 0xFF000000, 10, 2, 3, 0xFFFFFF, 0x808080, 0x00000100, 100, 0, 0, 0, 0, 0, 0, 0, 2, 0x00FF00, 0xFF0000 };
            send(new Packet(193).ints(colors).ints(style));
            send(new Packet(194).i(playerId).str(name).b(0).i(playerX).i(playerY).i(0).i(1));
            send(position());
        }

        Packet position() throws IOException {
            return new Packet(195).i(mapIndex).i(2).i(playerX).i(playerY);
        }

        void moveTo(int index) {
            mapIndex = index;
            generation++;
            attackTarget = null;
            try {
                send(position());
                log(name + " moved to map " + index);
            } catch (IOException e) {
                log(name + ": " + e);
            }
        }

        void handle(int opcode, DataInputStream in) throws IOException {
            switch (opcode) {
                case 133:
                    startMonsters();
                    break;
                case 196: {
                    int id = in.readInt();
                    Monster m = find(id);
                    if (m != null)
                        send(new Packet(134).b(0x80 | 0x20 | 3).i(id).s(mapIndex).s(m.x).s(m.y).b(m.hp).b(0));
                    break;
                }
                case 185:
                    attack(in);
                    break;
                case 314:
                    in.readInt();
                    log(name + ": cancel attack" + (attackTarget != null ? " on monster " + attackTarget.id : ""));
                    attackTarget = null;
                    break;
                case 2052:
                    sendAttendantBag(in);
                    break;
                case 2487: case 2491: case 2489: case 2493: case 2239: case 2319: case 2321:
                case 2054: case 2056: case 2062: case 2077: case 2443: case 2078: case 2012: case 2016:
                    command(opcode, in);
                    break;
            }
        }

        /** An add-on command: [pid] and its fields; the player's state changes and a -1 packet tells the outcome. */
        void command(int opcode, DataInputStream in) throws IOException {
            int pid = in.readInt();
            if (pid != playerId)
                log(name + ": command " + opcode + " names player id " + pid + ", this session is " + playerId);
            State st = state(name);
            String what, answer;
            synchronized (st) {
                st.newDay();
                switch (opcode) {
                    case 2487: what = "tu bằng kinh nghiệm"; answer = cultivate(st, 0); break;
                    case 2491: what = "tu bằng nguyên bảo"; answer = cultivate(st, 1); break;
                    case 2489: what = "tu 100 lần"; answer = cultivate(st, 2); break;
                    case 2493: what = "đột phá"; answer = breakThrough(st); break;
                    case 2239: {
                        int type = in.readByte(), count = in.readByte();
                        what = "cầu phúc loại " + type + " x" + count;
                        answer = blessing(st, type, count, mapIndex == 0 ? 1 : 0);
                        break;
                    }
                    case 2319: {
                        int keep = in.readInt(), consume = in.readInt();
                        what = "hợp thành giữ #" + keep + " ăn #" + consume;
                        answer = fuse(st, keep, consume);
                        break;
                    }
                    case 2321: {
                        int decision = in.readByte(), mount = in.readInt();
                        what = "xác nhận " + (decision == 1 ? "giữ" : "bỏ") + " #" + mount;
                        answer = confirmFusion(st, decision, mount);
                        break;
                    }
                    case 2054: { int i = in.readInt(); what = "gọi tùy tùng " + i; answer = deploy(st, i); break; }
                    case 2056: { int i = in.readInt(); what = "cho về tùy tùng " + i; answer = recall(st, i); break; }
                    case 2062: { int i = in.readInt(); what = "bỏ tùy tùng " + i; answer = discard(st, i); break; }
                    case 2077: { int i = in.readInt(); what = "cho ăn tùy tùng " + i; answer = feed(st, i); break; }
                    case 2443: { int i = in.readInt(); what = "luyện tùy tùng " + i; answer = train(st, i); break; }
                    case 2078: { int id = in.readInt(); what = "mua bùa " + id; answer = buyTalisman(st, id); break; }
                    case 2012: what = "mở ô túi"; answer = addBagSlot(st); break;
                    default: what = "mở ô kho"; answer = addWarehouseSlot(st); break;
                }
            }
            log(name + ": " + opcode + " " + what + " -> " + answer);
            notice(answer);
        }

        /** The -1 text packet: int, short, message (the add-on screens show it as their notice). */
        void notice(String message) throws IOException {
            send(new Packet(-1).i(0).s(0).str(message));
        }

        /** 185: int pid, short x, short y, byte dir, int targetId, int mode; starts hitting that monster. */
        void attack(DataInputStream in) throws IOException {
            in.readInt();
            int x = in.readShort(), y = in.readShort(), dir = in.readByte(), target = in.readInt(), mode = in.readInt();
            playerX = x;
            playerY = y;
            Monster m = find(target);
            if (m == null) {
                log(name + ": attack (mode " + mode + ") on " + target + ": no such monster here");
                return;
            }
            log(name + ": attacks monster " + target + " from " + x + "," + y + " dir " + dir + " mode " + mode
                    + " (distance " + (int) Math.hypot(m.x - x, m.y - y) + ", hp " + m.hp + ")");
            attackTarget = m;
            synchronized (this) {
                if (attacker == null) {
                    attacker = new Thread(this::attackLoop);
                    attacker.start();
                }
            }
        }

        void attackLoop() {
            try {
                while (sessions.contains(this)) {
                    Thread.sleep(ATTACK_PERIOD_MS);
                    Monster m = attackTarget;
                    if (m != null)
                        hit(m);
                }
            } catch (Exception e) {
                log(name + " attacks stopped: " + e);
            }
        }

        /** One blow: lowers the monster's HP, sends it as 134 numbers (u8 hp, u8 mp); at 0 the monster is removed. */
        void hit(Monster m) throws IOException {
            if (!monsters.contains(m)) {
                attackTarget = null;
                return;
            }
            m.hp = Math.max(0, m.hp - (20 + random.nextInt(31)));
            send(new Packet(134).b(0x20 | 3).i(m.id).b(m.hp).b(0));
            if (m.hp > 0)
                return;
            attackTarget = null;
            if (monsters.remove(m)) {
                send(new Packet(114).b(0x80 | 3).i(mapIndex << 12 | m.id % 4096).i(m.id));
                State st = state(name);
                String reward;
                synchronized (st) {
                    reward = killReward(st);
                }
                log(name + " killed monster " + m.id + ": " + reward);
            }
        }

        /** 2052: [pid], int attendantIndex; answered with 2053 built from the player's attendants. */
        void sendAttendantBag(DataInputStream in) throws IOException {
            in.readInt();
            int index = in.readInt();
            State st = state(name);
            Packet p = new Packet(2053);
            int count;
            synchronized (st) {
                count = st.attendants.size();
                p.i(playerId).b(count);
                for (int n = 0; n < count; n++)
                    attendantEntry(p, st.attendants.get(n), n == st.deployed);
            }
            send(p);
            log(name + ": 2052 attendant " + index + " -> 2053 with " + count + " attendants");
            if (index < 0 || index >= count)
                notice(noAttendant(index));
        }

        /**
         * One 2053 entry in AttendantBagUi.readBagPacket's read order (slot of the int[34] in brackets):
         * id [0], name [2], type [6], level [7], rarity [4], loyalty [5], hp [8,9], mp [10,11],
         * attack, magic, armour, exp, aura vc, aura pc [15..20], deployed [26], food cost [21],
         * training cost [22]; then 10 equipment slots.
         */
        void attendantEntry(Packet p, Attendant a, boolean deployed) throws IOException {
            p.i(a.id).str(a.ten).i(a.loai).i(a.cap).i(a.pham).i(a.tt).i(a.hp).i(a.mp);
            p.i(a.cong).i(a.phep).i(a.giap).i(a.exp).i(a.bvc()).i(a.bpc());
            p.i(deployed ? 1 : 0).i(a.gia()).i(a.gialuyen());
            // equipment: slot 0 claws and slot 3 collar; present byte, item id, kind, level, quality, refine, name
            for (int slot = 0; slot < 10; slot++) {
                if (slot == 0)
                    p.b(1).i(a.id * 10).i(1).i(a.cap).i(a.pham).i(0).str("Vuốt thú");
                else if (slot == 3)
                    p.b(1).i(a.id * 10 + 3).i(4).i(a.cap).i(a.pham).i(0).str("Vòng cổ da");
                else
                    p.b(0);
            }
        }

        Monster find(int id) {
            for (Monster m : monsters)
                if (m.id == id)
                    return m;
            return null;
        }

        /** A few monsters near the player, each walking for a while and then leaving (not while under attack). */
        void startMonsters() {
            int gen = ++generation;
            monsters.clear();
            attackTarget = null;
            new Thread(() -> {
                int next = 0;
                try {
                    while (gen == generation) {
                        while (monsters.size() < 4)
                            appear(5000 + mapIndex * 1000 + next++ % 1000);
                        Thread.sleep(1500);
                        for (Monster m : new ArrayList<>(monsters)) {
                            if (gen != generation)
                                break;
                            if (m == attackTarget)
                                continue;
                            if (--m.life <= 0)
                                leave(m);
                            else
                                walk(m);
                        }
                    }
                } catch (Exception e) {
                    log(name + " monsters stopped: " + e);
                }
            }).start();
        }

        void appear(int id) throws IOException {
            Monster m = new Monster();
            m.id = id;
            m.x = clampX(playerX - 96 + random.nextInt(192));
            m.y = clampY(playerY - 96 + random.nextInt(192));
            m.life = 10 + random.nextInt(20);
            monsters.add(m);
            send(new Packet(114).b(3).i(mapIndex << 12 | id % 4096).i(id).s(random.nextInt(4)));
        }

        void walk(Monster m) throws IOException {
            int tx = clampX(m.x - 48 + random.nextInt(97));
            int ty = clampY(m.y - 48 + random.nextInt(97));
            int angle = (int) Math.toDegrees(Math.atan2(ty - m.y, tx - m.x));
            if (angle < 0)
                angle += 360;
            // the position is where the unit is going: the client walks it there from where it is
            send(new Packet(134).b(0x80 | 0x40 | 0x10 | 3).i(m.id).s(mapIndex).s(tx).s(ty)
                    .b(angle / 2).i((int) System.currentTimeMillis()).b(40).i(tx << 16 | ty).s(0));
            m.x = tx;
            m.y = ty;
        }

        void leave(Monster m) throws IOException {
            if (monsters.remove(m))
                send(new Packet(114).b(0x80 | 3).i(mapIndex << 12 | m.id % 4096).i(m.id));
        }

        int clampX(int x) {
            return Math.max(TILE, Math.min(MAP_SIZES[mapIndex][0] * TILE - TILE, x));
        }

        int clampY(int y) {
            return Math.max(TILE, Math.min(MAP_SIZES[mapIndex][1] * TILE - TILE, y));
        }
    }

    static class Monster {
        int id, x, y, life, hp = 200;
    }
}
