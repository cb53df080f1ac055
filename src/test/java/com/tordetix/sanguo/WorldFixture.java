package com.tordetix.sanguo;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.tordetix.net.DataReader;

/**
 * The server's side of world entry, built in the test: a small map file in the own format with its
 * tile image and layer bank, sent as 192 chunks, then palette (193), role (194) and position (195).
 */
public final class WorldFixture {

    public static final int PLAYER_ID = 1001;
    public static final String PLAYER_NAME = "Tester";
    /** Map 0 of file 0: 20 x 20 tiles of 16 px; column 10 is blocked from row 0 to 14. */
    public static final int TILE = 16;
    public static final int BLOCKED_COLUMN = 10;
    private static boolean entered;

    /** Enters the world once per test run, at (80, 80) on map 0. */
    public static synchronized void enter() throws Exception {
        Emulator.start();
        if (entered)
            return;
        sendResources(0);
        send(palette());
        send(role(PLAYER_ID, PLAYER_NAME, 80, 80));
        send(position(0, 80, 80));
        Emulator.receive(133);
        assertTrue(Emulator.await(() -> GameWorld.gameView != null && !GameMain.initializing));
        entered = true;
    }

    public static void sendResources(int fileId) throws IOException {
        sendFile("tile.png", png(TILE, TILE, Color.GREEN));
        sendFile("bank.png", png(TILE, TILE, Color.RED));
        sendFile("bank", bank());
        sendFile("map" + fileId, mapFile(fileId));
    }

    /** A file as 192 chunks of at most 100 bytes. */
    public static void sendFile(String name, byte[] bytes) throws IOException {
        for (int off = 0; off < bytes.length; off += 100) {
            DataReader p = new DataReader(192);
            p.writeString(name);
            p.writeInt(bytes.length);
            byte[] chunk = new byte[Math.min(100, bytes.length - off)];
            System.arraycopy(bytes, off, chunk, 0, chunk.length);
            p.writeBytes(chunk);
            send(p);
        }
    }

    public static void send(DataReader p) throws IOException {
        Emulator.send(p);
    }

    public static DataReader palette() throws IOException {
        DataReader p = new DataReader(193);
        p.writeInt(32);
        for (int i = 0; i < 32; i++)
            p.writeInt(i * 0x080808);
        int[] style = { 0xFF000000, 10, 2, 3, 0xFFFFFF, 0x808080, 0x00000100, 100, 0, 0, 0, 0, 0, 0, 0, 2, 0x00FF00, 0xFF0000 };
        p.writeInt(style.length);
        for (int i = 0; i < style.length; i++)
            p.writeInt(style[i]);
        return p;
    }

    public static DataReader role(int id, String name, int x, int y) throws IOException {
        DataReader p = new DataReader(194);
        p.writeInt(id);
        p.writeString(name);
        p.writeByte(0);
        p.writeInt(x);
        p.writeInt(y);
        p.writeInt(0);
        p.writeInt(7);
        return p;
    }

    public static DataReader position(int mapId, int x, int y) throws IOException {
        DataReader p = new DataReader(195);
        p.writeInt(mapId);
        p.writeInt(2);
        p.writeInt(x);
        p.writeInt(y);
        return p;
    }

    public static byte[] png(int w, int h, Color c) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** AnimateSet: one part (image slot 0, frame 0), one frame of that part lasting 1 tick, one image. */
    public static byte[] bank() throws IOException {
        return animateSet(new int[][] { { 0 } }, new int[][] { { 1 } }, "bank.png");
    }

    /**
     * AnimateSet bytes in format 0: the parts, each its blocks (image slot, frame, transform, offset);
     * the frames, each its entries (part, offset, ticks); then the image names.
     */
    public static byte[] animateSet(int[][] parts, int[][] frames, String... images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(parts.length);
        writeGroups(out, parts);
        out.writeByte(frames.length);
        writeGroups(out, frames);
        out.writeByte(images.length);
        for (int i = 0; i < images.length; i++)
            out.writeUTF(images[i]);
        return bytes.toByteArray();
    }

    private static void writeGroups(DataOutputStream out, int[][] groups) throws IOException {
        for (int i = 0; i < groups.length; i++) {
            out.writeByte(groups[i].length);
            for (int j = 0; j < groups[i].length; j++)
                out.writeInt(groups[i][j]);
        }
    }

    /**
     * Format 0, 16 px tiles of tile.png (value 0 free, value 1 blocked), bank "bank" with one hit box,
     * one 20 x 20 map named "Field|test" with a bank sprite at (48, 48) in the back layer and a prop
     * at (120, 40).
     */
    public static byte[] mapFile(int fileId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(fileId);
        out.writeByte(0);
        out.writeShort(TILE);
        out.writeShort(TILE);
        writeString(out, "tile.png");
        out.writeShort(2);
        out.write(new byte[] { 0, 0 });
        out.write(new byte[] { 0, 1 | 2 << 1 });
        writeString(out, "bank");
        out.writeShort(1);
        out.writeByte(1);
        out.writeInt(0);
        out.writeInt(TILE << 16 | TILE);
        out.writeByte(1);
        out.writeInt(fileId << 4);
        writeString(out, "Field|test");
        out.writeShort(20);
        out.writeShort(20);
        for (int r = 0; r < 20; r++)
            for (int c = 0; c < 20; c++)
                out.writeByte(c == BLOCKED_COLUMN && r < 15 ? 1 : 0);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(48);
        out.writeShort(48);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeInt(1);
        out.writeInt(1);
        out.writeInt(120);
        out.writeInt(40);
        return bytes.toByteArray();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeByte(s.length());
        out.writeChars(s);
    }

    private WorldFixture() {
    }
}
