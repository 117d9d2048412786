/*
 * Starts a JDK HttpServer as soon as it is built, so a test can request files at once and must
 * call stop when done. A single handler on the root context maps the request path onto the
 * stubs/audio folder, and url builds the matching request address. A test can hold responses open
 * by setting hold to a latch and counting it down later.
 */
package com.solvivel.marathigane;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * Serves stubs/audio, as stubs/audio-server does, from inside the test JVM on a free loopback
 * port; a missing file is 404. While hold is set, each file's body waits for it.
 */
final class StubAudioServer {
    private final HttpServer server;
    volatile CountDownLatch hold;

    StubAudioServer() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 keeps the default queue length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs/audio" + exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Headers and the full length go out before the wait on hold, so a client sees the
                // response start while the body stays pending until the latch opens.
                exchange.sendResponseHeaders(200, file.length());
                try {
                    if (hold != null) hold.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, and the body is still copied after an
                    // interrupt.
                    Thread.currentThread().interrupt();
                }
                Files.copy(file.toPath(), exchange.getResponseBody());
            }
            exchange.close();
        });
        server.start();
    }

    /** The URL of a file of stubs/audio, or of a resource URL's file, on this server. */
    String url(String name) {
        // Only the part after the last slash is kept, so "stubs/audio/song1.mp3" and "song1.mp3"
        // both give "/song1.mp3". With no slash, lastIndexOf returns -1 and the whole name is
        // used.
        return "http://localhost:" + server.getAddress().getPort() + "/" + name.substring(name.lastIndexOf('/') + 1);
    }

    void stop() {
        server.stop(0);
    }
}
