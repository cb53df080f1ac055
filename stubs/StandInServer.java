// Stand-in for the game's server, for running and trying the client on this machine. It is not
// the real server: it speaks the client's packet framing (short opcode, int length, payload) on
// TCP, logs every packet it reads, sends the resources and the world entry of a small world it
// builds itself (placeholder single-colour art), and runs a few monsters that walk and leave.
// Run: java stubs/StandInServer.java [gamePort]
// Console: "map N" moves every connected player to map N (0 or 1) of the map file.
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

public class StandInServer {

    static final int TILE = 16;
    /** Map index -> {columns, rows}. */
    static final int[][] MAP_SIZES = { { 40, 30 }, { 30, 30 } };
    static final String[] MAP_NAMES = { "Field|town", "Forest|wild" };
    static final Vector<Session> sessions = new Vector<>();
    static int connections;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 28000;
        ServerSocket server = new ServerSocket(port);
        log("game server listening on port " + port);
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

    /** One connected client. */
    static class Session {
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
                    handle(opcode, new DataInputStream(new java.io.ByteArrayInputStream(payload)));
                }
            } catch (IOException e) {
                log(name + " gone: " + e);
            } finally {
                generation++;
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
            }
        }

        Monster find(int id) {
            for (Monster m : monsters)
                if (m.id == id)
                    return m;
            return null;
        }

        /** A few monsters near the player, each walking for a while and then leaving. */
        void startMonsters() {
            int gen = ++generation;
            monsters.clear();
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
            monsters.remove(m);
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
