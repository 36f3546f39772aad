/*
 * Stand-in for the sync service (args: port, token). Takes POST /sync with the token as a bearer token,
 * else answers 401; prints each event, result and error it gets as a JSON line, and answers with the
 * tasks typed on its input (one JSON object a line; an id is added when it has none). Once a token task
 * is handed out, the new token is the one accepted.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class StandInService {

    private final HttpServer server;
    private final Consumer<String> out;
    private final Queue<JsonObject> tasks = new ConcurrentLinkedQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile String token;

    public StandInService(int port, String token, Consumer<String> out) throws IOException {
        this.token = token;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sync", this::sync);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Queues a task, given as one JSON object, for the next sync. */
    public void offer(String line) {
        JsonObject task = JsonParser.parseString(line).getAsJsonObject();
        if (!task.has("id")) {
            task.addProperty("id", ids.incrementAndGet());
        }
        tasks.add(task);
    }

    public void stop() {
        server.stop(0);
    }

    private void sync(HttpExchange exchange) throws IOException {
        int status = 401;
        JsonObject answer = new JsonObject();
        if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            JsonObject body = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (String key : List.of("events", "results", "errors")) {
                body.getAsJsonArray(key).forEach(item -> out.accept(item.toString()));
            }
            JsonArray handed = new JsonArray();
            for (JsonObject task; (task = tasks.poll()) != null; ) {
                handed.add(task);
                if ("token".equals(task.get("type").getAsString())) {
                    token = task.get("token").getAsString();
                }
            }
            answer.add("tasks", handed);
            status = 200;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        StandInService service = new StandInService(Integer.parseInt(args[0]), args[1], System.out::println);
        System.out.println("Sync service stand-in at http://localhost:" + service.port()
                + "/sync; type tasks, one JSON object a line.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank()) {
                    service.offer(line);
                }
            } catch (RuntimeException e) {
                System.out.println("Not a JSON object: " + e.getMessage());
            }
        }
    }
}
