package com.zensator.mcbruninho.vocemeconquistou;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loopback server at the address that the screens' arrays name: the remote playlist, the
 * remote track, the live stream and its Shoutcast status page. A test may replace an answer.
 */
public final class TestServer {
    /**
     * The port must stay the same as the one the server binds below.
     */
    static final String BASE = "http://localhost:48080/";
    static final String REMOTE_TRACK = BASE + "remote.wav";
    static final String STREAM = BASE + "stream";

    /**
     * A concurrent map, because the server's thread reads answers that test threads write.
     */
    private static final Map<String, String[]> TEXTS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private TestServer() {
    }

    /** Starts the server once, and sets its answers back to the defaults. */
    static synchronized void start() throws IOException {
        // Clearing first means an answer one test replaced does not carry over to the next.
        TEXTS.clear();
        serve("/playlist.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:1,Remote track\nremote.wav\n#EXTINF:-1,Live stream\nstream\n");
        serve("/7.html", "text/html",
                "<html><body>3,1,10,100,2,128,Placeholder Song</body></html>");
        // This is 4096 NUL chars, and ISO-8859-1 turns each into one byte, giving a 4096-byte
        // body.
        serve("/remote.wav", "audio/wav", new String(new char[4096]));

        // The server is created once per JVM; later calls only reset the answers.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 48080), 0);
            server.createContext("/", exchange -> {
                String[] answer = TEXTS.get(exchange.getRequestURI().getPath());
                byte[] body = answer == null ? new byte[0] : answer[1].getBytes(StandardCharsets.ISO_8859_1);

                if (answer != null) {
                    exchange.getResponseHeaders().set("Content-Type", answer[0]);
                }
                // -1 means no body. 0 would mean a chunked body of unknown length.
                exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
    }

    static void serve(String path, String contentType, String body) {
        TEXTS.put(path, new String[] {contentType, body});
    }
}
