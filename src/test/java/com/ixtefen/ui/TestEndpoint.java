package com.ixtefen.ui;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

/**
 * The add-on's HTTP endpoint for tests: answers each action with the JSON a test gave for it and
 * records every request's query. The add-on and the top-up screen reach it through the
 * minhchau.qrhost and acme.qrhost properties.
 */
public final class TestEndpoint {

    private static HttpServer server;
    private static final Hashtable answers = new Hashtable();
    /** Queries received, in order. */
    public static final Vector requests = new Vector();

    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/qrnap", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.addElement(query);
            String action = query.replaceAll("^.*action=([a-z]+).*$", "$1");
            Object answer = answers.get(action);
            byte[] body = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        String host = "127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("minhchau.qrhost", host);
        System.setProperty("acme.qrhost", host);
    }

    /** What the endpoint answers to an action from now on (a String of JSON, or bytes). */
    public static void answer(String action, Object body) {
        answers.put(action, body);
    }

    /** How many times the endpoint has received this query. */
    public static int count(String query) {
        int n = 0;
        for (int i = 0; i < requests.size(); i++)
            if (requests.elementAt(i).equals(query))
                n++;
        return n;
    }

    /** The port the endpoint listens on. */
    public static int port() {
        return server.getAddress().getPort();
    }

    private TestEndpoint() {
    }
}
