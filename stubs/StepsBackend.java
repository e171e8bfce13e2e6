/*
 * Stand-in for the app's backend, which can't be had here: it serves only the daily steps upload
 * that BackendClient sends (POST /v1/steps/sync with {"day": "yyyy-MM-dd", "steps": n}), keeping
 * each day's latest count in memory. JDK only; start it with `java stubs/StepsBackend.java [port]`
 * (port 8080 by default, the app's backend_url).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StepsBackend {
    private static final Pattern DAY = Pattern.compile("\"day\"\\s*:\\s*\"(\\d{4}-\\d{2}-\\d{2})\"");
    private static final Pattern STEPS = Pattern.compile("\"steps\"\\s*:\\s*(\\d{1,9})\\s*[,}]");
    private static final Map<String, Integer> STEPS_BY_DAY = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/steps/sync", StepsBackend::sync);
        server.start();
        System.out.println("Steps backend stand-in on http://localhost:" + port);
    }

    private static void sync(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher day = DAY.matcher(body);
        Matcher steps = STEPS.matcher(body);
        if (!day.find() || !steps.find() || !isDate(day.group(1))) {
            answer(exchange, 400, "{\"error\":\"needs a yyyy-MM-dd day and a whole-number steps\"}");
            return;
        }
        int count = Integer.parseInt(steps.group(1));
        // A later count for the same day replaces the earlier one.
        STEPS_BY_DAY.put(day.group(1), count);
        System.out.println("Stored " + day.group(1) + ": " + count + " steps");
        answer(exchange, 200, "{\"day\":\"" + day.group(1) + "\",\"steps\":" + count + "}");
    }

    private static boolean isDate(String day) {
        try {
            LocalDate.parse(day);
            return true;
        } catch (DateTimeParseException error) {
            return false;
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
