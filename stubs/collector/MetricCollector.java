/*
 * Stub: stands in for the metric server, which can't be had here. It listens on 127.0.0.1, takes
 * POST /api/metric/batchpostevent/v1 as MetricAgent sends it, prints one line per event and keeps
 * each accepted batch where a test can read it.
 */
package collector;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetricCollector {
    public final List<JsonObject> batches = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public MetricCollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        String answer = "{}";
        if ("/api/metric/batchpostevent/v1".equals(exchange.getRequestURI().getPath())) {
            JsonObject batch = null;
            try {
                batch = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException ex) {
                // Not a JSON object: answered 400 below.
            }
            status = 400;
            if (batch != null && batch.has("appId") && batch.has("appKey") && batch.has("events")) {
                for (JsonElement event : batch.getAsJsonArray("events")) {
                    JsonObject e = event.getAsJsonObject();
                    System.out.println("appId=" + batch.get("appId").getAsString() + " eventId=" + e.get("eventId")
                            + " tags=" + e.get("tagMap") + " fields=" + e.get("fieldMap"));
                }
                batches.add(batch);
                status = 200;
                answer = "{\"accepted\":" + batch.getAsJsonArray("events").size() + "}";
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        MetricCollector collector = new MetricCollector(Integer.parseInt(args[0]));
        System.out.println("Stub metric collector listening on " + collector.url());
    }
}
