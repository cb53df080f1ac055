package com.tordetix.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.tordetix.net.DataReader;
import com.tordetix.sanguo.GameWorld;

/**
 * The text font with the Graphics the widgets draw into, and the connection to the game server:
 * frames are a short opcode, an int payload length and the payload, both ways.
 */
public class Fonts implements Runnable {

    public static Font defaultFont = Font.getDefaultFont();
    public static Graphics screen;
    public static int lineHeight = defaultFont.getHeight();
    /** Baseline correction of every drawn string. */
    public static int textOffsetY;

    /** Received packets, in arrival order, until the game loop takes them. */
    public static Vector pendingPackets = new Vector();
    private static StreamConnection connection;
    private static DataOutputStream out;
    private static final Object sendLock = new Object();

    /** Opens the connection and starts the thread that reads its frames. */
    public static void connect(String url) throws IOException {
        StreamConnection c = (StreamConnection) Connector.open(url);
        DataInputStream in = c.openDataInputStream();
        synchronized (sendLock) {
            connection = c;
            out = c.openDataOutputStream();
        }
        new Thread(new Fonts(in)).start();
    }

    public static void close() {
        synchronized (sendLock) {
            try {
                if (connection != null)
                    connection.close();
            } catch (IOException e) {
            }
            connection = null;
            out = null;
        }
    }

    public static boolean isConnected() {
        return out != null;
    }

    public static void send(DataReader packet) {
        packet.finish();
        synchronized (sendLock) {
            if (out == null)
                return;
            try {
                out.writeShort(packet.opcode);
                out.writeInt(packet.data.length);
                out.write(packet.data);
                out.flush();
            } catch (IOException e) {
                System.out.println(new StringBuffer().append("send ").append(packet.opcode).append(": ").append(e).toString());
                out = null;
            }
        }
    }

    /** The player's id, 0 until the player is known. */
    public static int getPlayerId() {
        return GameWorld.player == null ? 0 : GameWorld.player.getBaseGroup();
    }

    /** Millisecond clock shared with the time stamps of unit updates. */
    public static int getTime() {
        return (int) System.currentTimeMillis();
    }

    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0)
            bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    private final DataInputStream in;

    private Fonts(DataInputStream in) {
        this.in = in;
    }

    /** Reader thread: every frame becomes a DataReader on pendingPackets. */
    public void run() {
        try {
            while (true) {
                int opcode = in.readShort();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                pendingPackets.addElement(new DataReader(opcode, payload));
            }
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("connection closed: ").append(e).toString());
            close();
        }
    }
}
