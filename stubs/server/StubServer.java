/*
 * Stand-in for the servers the code talks to, which cannot be had here: the ad emitter, the hit
 * collector and the panel's JSON-RPC backend. JDK only, on 127.0.0.1:
 *
 *   java stubs/server/StubServer.java PORT DIR
 *
 * GET .../ad.js answers DIR/ad-<id>.json for the placement id=<id> when that file exists, else
 * DIR/ad.json; a JSON-RPC POST answers {"jsonrpc":"2.0","id":<id>,
 * "result":<DIR/<method>.json>} (a method without a file gets a "method not found" error); any
 * other request gets 200 with an empty body. Every response sets the cookie visit=<n>, and every
 * request is printed to stdout.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Pattern METHOD = Pattern.compile("\"method\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern PLACEMENT = Pattern.compile("(?:^|&)id=([\\w-]+)");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\"[^\"]*\"|-?\\d+)");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Path.of(args[1]);
        AtomicInteger visits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, dir, visits.incrementAndGet()));
        server.start();
        System.out.println("stub server on 127.0.0.1:" + port + " serving " + dir);
    }

    private static void answer(HttpExchange exchange, Path dir, int visit) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String headers = "";
        for (String name : new String[] {"User-Agent", "X-Gemius-Netpanel", "Cookie"}) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null) {
                headers += "\n  " + name + ": " + value;
            }
        }
        System.out.println("[stub] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + headers
                + (body.isEmpty() ? "" : "\n  body: " + body));

        String reply = "";
        if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/ad.js")) {
            Matcher placement = PLACEMENT.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            Path ad = placement.find() ? dir.resolve("ad-" + placement.group(1) + ".json") : null;
            reply = Files.readString(ad != null && Files.exists(ad) ? ad : dir.resolve("ad.json"));
        } else if ("POST".equals(exchange.getRequestMethod()) && body.contains("\"jsonrpc\"")) {
            Matcher method = METHOD.matcher(body);
            Matcher id = ID.matcher(body);
            String callId = id.find() ? id.group(1) : "null";
            Path result = method.find() ? dir.resolve(method.group(1) + ".json") : null;
            reply = "{\"jsonrpc\":\"2.0\",\"id\":" + callId + ","
                    + (result != null && Files.exists(result) ? "\"result\":" + Files.readString(result).trim()
                    : "\"error\":{\"code\":-32601,\"message\":\"Method not found\"}") + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Set-Cookie", "visit=" + visit + "; Domain=127.0.0.1; Path=/");
        exchange.getResponseHeaders().add("Content-Type", reply.isEmpty() ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
