// Replacement, on this machine, for the config host and the radio stream hosts that page1 reaches
// (neither can be had here). It serves the files under stubs/host/www (str8's address file, the
// station list, the settings, a .pls playlist) and, under /stream/, ICY streams of silence whose
// StreamTitle blocks take the lines of www/titles.txt in turn. Start: java stubs/host/radiohost/RadioHost.java
package radiohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioHost {
    /**
     * Bound on the loopback address only, so only clients on this machine can reach it.
     */
    public static final int PORT = 8642;
    /**
     * Bytes of audio between metadata blocks, announced to ICY clients in the icy-metaint header.
     */
    static final int METAINT = 1024;
    static final int BLOCKS = 240;            // a stream ends after 240 blocks (a minute)
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is how long main keeps the server up.
     */
    static final long RUN_MILLIS = 30 * 60 * 1000L;

    /** The folder served; a test may point it at a copy. */
    public static volatile Path root = Paths.get("stubs/host/www");
    /**
     * Shared by every stream, so titles keep cycling across listeners and reconnects instead of
     * restarting at the first line.
     */
    private static final AtomicInteger nextTitle = new AtomicInteger();
    private static HttpServer server;

    /**
     * Synchronized with the null check, so a second call returns without binding the port again.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        // HttpServer routes each request to the longest matching prefix, so paths under /stream/
        // go to serveStream and all others come here.
        server.createContext("/", RadioHost::serveFile);
        server.createContext("/stream/", RadioHost::serveStream);
        // Daemon threads keep open streams from holding the JVM alive once main stops the server.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Serving " + root.toAbsolutePath() + " at http://localhost:" + PORT + "/ for 30 minutes");
        Thread.sleep(RUN_MILLIS);
        server.stop(0);
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        // Dropping the leading slash makes the path relative to root, and normalize folds "..", so
        // "/../x" becomes a path outside root and the startsWith check turns it away.
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** METAINT bytes of silence, then, when the request asks for ICY metadata, a length byte (x16) and the padded title. */
    private static void serveStream(HttpExchange exchange) throws IOException {
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        // Read again for every request, so edits to titles.txt reach the next stream without a
        // restart.
        List<String> titles = Files.readAllLines(root.resolve("titles.txt"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (icy) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        // A length of 0 makes the body chunked and open-ended, so it runs until the loop ends or
        // the client leaves.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int block = 0; block < BLOCKS; block++) {
                out.write(new byte[METAINT]);
                if (icy) {
                    // The shared counter modulo the line count picks the title: with three lines,
                    // a counter of 4 gives index 1.
                    String title = titles.get(nextTitle.getAndIncrement() % titles.size());
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    // The length is counted in 16-byte units, rounded up: a 45-byte text gives (45
                    // + 15) / 16 = 3, and copyOf pads it to 48 with zero bytes.
                    int length = (text.length + 15) / 16;
                    out.write(length);
                    out.write(Arrays.copyOf(text, length * 16));
                }
                // Flushing each block paces delivery at 1024 bytes per 250 ms, so titles arrive at
                // a real rate.
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }
}
