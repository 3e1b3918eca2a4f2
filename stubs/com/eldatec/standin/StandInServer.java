package com.eldatec.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the servers the libraries talk to (analytics, monitoring, receipt verification,
 * push), on this machine only. It records and prints every request it gets, and does each
 * server's plain work: it takes events, gives each push registration a token, serves the pictures
 * of the folder it is given, and answers a receipt verification as a billing stand-in does, never
 * with a valid receipt (FAILURE, or KEEP_TRYING where a test asks for it). pointLibrariesHere sets each client's server setting to it.
 */
public class StandInServer {

    /** The clients' server settings: Java system properties named after their packages. */
    public static final String[][] SERVER_SETTINGS = {
            {"com.eldatec.libs.analytics.server", "/analytics"},
            {"com.eldatec.libs.monitoring.server", "/monitoring"},
            {"com.eldatec.libs.billing.google.server", "/receipts"},
            {"com.eldatec.libs.notifications.server", "/push"},
            {"com.google.android.gms.gcm.server", "/push"},
    };

    private final HttpServer server;
    private final File pictures;
    public final List<Request> received = new CopyOnWriteArrayList<>();
    /** The receipt verifier's answer: FAILURE, or KEEP_TRYING where a test asks for it. */
    public volatile String receiptCode = "FAILURE";

    private StandInServer(HttpServer server, File pictures) {
        this.server = server;
        this.pictures = pictures;
    }

    public static StandInServer start() throws IOException {
        return start(null);
    }

    /**
     * Also serves the files of the pictures folder, at /pictures/NAME.
     */
    public static StandInServer start(File pictures) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StandInServer standIn = new StandInServer(http, pictures);
        http.createContext("/", standIn::handle);
        http.start();
        return standIn;
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void pointLibrariesHere() {
        for (String[] setting : SERVER_SETTINGS) {
            System.setProperty(setting[0], address() + setting[1]);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Waits up to timeoutMillis until count requests whose path holds pathPart have arrived, and
     * returns those that have.
     */
    public List<Request> await(String pathPart, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<Request> found = new CopyOnWriteArrayList<>();
        while (true) {
            found.clear();
            for (Request request : received) {
                if (request.path.contains(pathPart)) {
                    found.add(request);
                }
            }
            if (found.size() >= count || System.currentTimeMillis() > end) {
                return found;
            }
            Thread.sleep(20);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        received.add(request);
        System.out.println("[stand-in server] " + request);

        File picture = pictures == null || !request.path.startsWith("/pictures/") ? null
                : new File(pictures, request.path.substring("/pictures/".length()));
        byte[] answer;
        if (picture != null) {
            answer = picture.isFile() ? Files.readAllBytes(picture.toPath()) : new byte[0];
            exchange.sendResponseHeaders(picture.isFile() ? 200 : 404, answer.length == 0 ? -1 : answer.length);
        } else {
            String text = "{}";
            if (request.path.endsWith("/google_receipt") || request.path.endsWith("/bazaar_receipt")) {
                text = "{\"code\":\"" + receiptCode + "\"}";
            } else if (request.path.endsWith("/push/register")) {
                text = "{\"token\":\"push-" + UUID.randomUUID() + "\"}";
            }
            answer = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static final class Request {
        /** Headers every request carries, left out when printing. */
        private static final Set<String> PLAIN_HEADERS = Set.of("Accept", "Connection", "Host", "User-agent", "Content-length");

        public final String method;
        public final String path;
        public final Headers headers;
        public final String body;

        Request(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            StringBuilder shown = new StringBuilder(method + " " + path);
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (!PLAIN_HEADERS.contains(header.getKey())) {
                    shown.append(' ').append(header.getKey()).append(": ").append(String.join(",", header.getValue()));
                }
            }
            return shown.append(' ').append(body).toString();
        }
    }
}
