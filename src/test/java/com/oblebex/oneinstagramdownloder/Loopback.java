package com.oblebex.oneinstagramdownloder;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test support: answers the hosts that the app spells out (country lookup, report endpoint, post
 * pages in the history dialogs) on loopback, so no request leaves the machine, and runs the main
 * looper until asynchronous work has come back.
 */
public final class Loopback {

    private Loopback() {
    }

    /**
     * Routes every http and https URL opened through URLConnection (Volley's HurlStack) to
     * 127.0.0.1 on the port mapped for its host. The factory can be set once per JVM, so the
     * mapping lives in system properties that every Robolectric sandbox sees; an unmapped host is
     * refused.
     */
    public static void route(String host, int port) throws IOException {
        System.setProperty("loopback.port." + host, String.valueOf(port));
        if (System.getProperty("loopback.installed") == null) {
            final URL jdkHttp = new URL("http://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String port = System.getProperty("loopback.port." + u.getHost());
                    if (port == null) {
                        throw new IOException("no loopback route for " + u.getHost());
                    }
                    return new URL(jdkHttp, "http://127.0.0.1:" + port + u.getFile()).openConnection();
                }
            });
            System.setProperty("loopback.installed", "true");
        }
    }

    /** Starts a server on 127.0.0.1 that answers the given host's requests with the handler. */
    public static HttpServer serve(String host, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        route(host, server.getAddress().getPort());
        return server;
    }

    /**
     * Opens a socket on 127.0.0.1 that adds the first bytes of each connection to {@code received}
     * and closes it, so a test sees whether a link was fetched in plain text ("GET") or over TLS
     * (0x16, a handshake record). Returns its port.
     */
    public static int record(StringBuffer received) throws IOException {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = server.accept()) {
                    byte[] bytes = new byte[8];
                    int count = client.getInputStream().read(bytes);
                    received.append(new String(bytes, 0, Math.max(count, 0), StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** Idles the main looper with short real sleeps until the condition holds or 10 s pass. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
