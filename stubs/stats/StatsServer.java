// Stand-in for the maker's stats server, which can't be had here. It serves the directives from
// directives.json and the promo picture pic.jpg of its data folder, and counts install reports.
// Start it from the repo root with: java stubs/stats/StatsServer.java [port] [dataDir]
package stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public final class StatsServer {
    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_DATA_DIR = "stubs/stats";

    private final HttpServer server;
    private final Path dataDir;
    private final AtomicInteger installs = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        start(port, dataDir);
        System.out.println("stats server on port " + port + ", data in " + dataDir.toAbsolutePath());
    }

    /** Starts a server on the loopback address; stop it with stop(). */
    public static StatsServer start(int port, Path dataDir) throws IOException {
        StatsServer stats = new StatsServer(port, dataDir);
        stats.server.start();
        return stats;
    }

    private StatsServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The files are read on each request, so a changed file is served as changed.
        server.createContext("/directives", exchange -> sendFile(exchange, "directives.json", "application/json"));
        server.createContext("/pic.jpg", exchange -> sendFile(exchange, "pic.jpg", "image/jpeg"));
        server.createContext("/install", this::install);
    }

    public void stop() {
        server.stop(0);
    }

    /** The number of install reports received so far. */
    public int installCount() {
        return installs.get();
    }

    private void install(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        // Counted once answered, so a caller that sees the count can stop the server safely.
        System.out.println("install reported: " + body + " (" + installs.incrementAndGet() + " so far)");
    }

    private void sendFile(HttpExchange exchange, String name, String type) throws IOException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(dataDir.resolve(name));
        } catch (IOException e) {
            send(exchange, 404, "text/plain", ("no " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, type, bytes);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
