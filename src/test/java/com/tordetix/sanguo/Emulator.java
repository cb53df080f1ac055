package com.tordetix.sanguo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import com.tordetix.net.DataReader;

/**
 * Brings up MicroEmulator's headless device once per test run and starts the game in it, connected
 * to a socket the tests hold as the server's side.
 */
public final class Emulator {

    public static Socket server;
    public static DataInputStream fromClient;
    public static DataOutputStream toClient;

    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        System.setProperty("java.awt.headless", "true");
        ServerSocket listener = new ServerSocket(0);
        System.setProperty("game.server", "socket://localhost:" + listener.getLocalPort());
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", SanguoMIDlet.class.getName() });
        listener.setSoTimeout(10000);
        server = listener.accept();
        listener.close();
        fromClient = new DataInputStream(server.getInputStream());
        toClient = new DataOutputStream(server.getOutputStream());
    }

    /** Sends the frozen packet to the game as the server would. */
    public static void send(DataReader packet) throws IOException {
        packet.finish();
        synchronized (toClient) {
            toClient.writeShort(packet.opcode);
            toClient.writeInt(packet.data.length);
            toClient.write(packet.data);
            toClient.flush();
        }
    }

    /** Reads the game's packets until one with this opcode arrives (20 s at most). */
    public static DataReader receive(int opcode) throws IOException {
        server.setSoTimeout(20000);
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // other packets arriving all the time must not stretch the wait
            if (System.currentTimeMillis() > end)
                throw new SocketTimeoutException("no packet " + opcode + " within 20 s");
            int op = fromClient.readShort();
            byte[] payload = new byte[fromClient.readInt()];
            fromClient.readFully(payload);
            if (op == opcode)
                return new DataReader(op, payload);
        }
    }

    /** Waits up to 20 s for the condition, which the game loop makes true. */
    public static boolean await(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(10);
        }
        return true;
    }

    /** A copy of what the game last drew on the device's display. */
    public static BufferedImage screen() {
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        EmulatorContext context;
        try {
            Field f = display.getClass().getDeclaredField("context");
            f.setAccessible(true);
            context = (EmulatorContext) f.get(display);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        synchronized (GameMain.instance) {
            java.awt.Image img = ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
            BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(img, 0, 0, null);
            return copy;
        }
    }

    /** The colour of a pixel, without its alpha. */
    public static int rgb(BufferedImage img, int x, int y) {
        return img.getRGB(x, y) & 0xFFFFFF;
    }

    /** How many pixels of the w x h area at (x0, y0) have that colour; what lies off the image counts none. */
    public static int count(BufferedImage img, int x0, int y0, int w, int h, int colour) {
        int n = 0;
        for (int y = Math.max(0, y0); y < Math.min(img.getHeight(), y0 + h); y++)
            for (int x = Math.max(0, x0); x < Math.min(img.getWidth(), x0 + w); x++)
                if (rgb(img, x, y) == colour)
                    n++;
        return n;
    }

    public interface Condition {
        boolean holds();
    }

    private Emulator() {
    }
}
