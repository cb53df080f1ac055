package com.tordetix.sanguo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.microemu.app.Headless;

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

    private Emulator() {
    }
}
