/*
 * Serves an in-memory copy of the app's API on a loopback port that the system picks; host()
 * reports that port, and close() stops the server. Each request is logged, its form body is parsed
 * into a map, and handle routes it by path and method. Accepted records go into the public devices
 * map, keyed by dev_uuid, and the services map, keyed by token, where a second PUT with the same
 * token replaces the first.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the fulong v3 API service the app talks to (com.galsario.api.request builds its
 * requests): HTTP on 127.0.0.1 with its own store of devices and codes.
 *   POST   /api/fulong/v3/device            registers a device (dev_uuid, name, platform, macaddr)
 *   PUT    /api/fulong/v3/service           stores a code's record (token, kind, status, name, desc,
 *                                            start_time, duration)
 *   GET    /api/fulong/v3/service/CODE      the stored record as data.info, or result 40400
 *   DELETE /api/fulong/v3/service/CODE      removes it
 * Every answer is {"result":N,"data":{"info":{...}}}; 20200 is success. The service paths want the
 * Basic Authorization of the account the server is given (401, result 40100, without it).
 */
public class ApiServer implements AutoCloseable {

    public static final String BASE = "/api/fulong/v3/";
    /** The service account the app signs in with (AssistantDialog's user and password). */
    public static final String SERVICE_USER = "service@mail.example";
    public static final String SERVICE_PASSWORD = "SERVICE_PASSWORD_PLACEHOLDER";
    public static final int OK = 20200;
    public static final int BAD_REQUEST = 40000;
    public static final int UNAUTHORIZED = 40100;
    public static final int NOT_FOUND = 40400;

    private static final String[] DEVICE_FIELDS = {"dev_uuid", "name", "platform", "macaddr"};
    private static final String[] SERVICE_FIELDS = {"token", "kind", "status", "name", "desc", "start_time", "duration"};

    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> services = new ConcurrentHashMap<>();
    /** "METHOD path?query" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final String authorization;
    private final HttpServer server;

    /** Serves on 127.0.0.1 at a free port for the service account. */
    public ApiServer() throws IOException {
        authorization = basic(SERVICE_USER, SERVICE_PASSWORD);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    /** The value for AppInfoUtils' host setting (m360.api.host). */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        try {
            if (path.equals("device") && method.equals("POST")) {
                if (!hasAll(form, DEVICE_FIELDS)) {
                    answer(exchange, 400, BAD_REQUEST, null);
                    return;
                }
                devices.put(form.get("dev_uuid"), form);
                answer(exchange, 200, OK, form);
                return;
            }
            if (!path.equals("service") && !path.startsWith("service/")) {
                answer(exchange, 404, NOT_FOUND, null);
                return;
            }
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, UNAUTHORIZED, null);
                return;
            }
            String code = path.startsWith("service/") ? URLDecoder.decode(path.substring(8), "UTF-8") : null;
            if (code == null && method.equals("PUT")) {
                if (!hasAll(form, SERVICE_FIELDS)) {
                    answer(exchange, 400, BAD_REQUEST, null);
                    return;
                }
                services.put(form.get("token"), form);
                answer(exchange, 200, OK, form);
            } else if (code != null && method.equals("GET")) {
                Map<String, String> record = services.get(code);
                answer(exchange, 200, record == null ? NOT_FOUND : OK, record);
            } else if (code != null && method.equals("DELETE")) {
                Map<String, String> record = services.remove(code);
                answer(exchange, 200, record == null ? NOT_FOUND : OK, record);
            } else {
                answer(exchange, 405, BAD_REQUEST, null);
            }
        } finally {
            exchange.close();
        }
    }

    static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean hasAll(Map<String, String> form, String[] fields) {
        for (String field : fields) {
            if (!form.containsKey(field)) {
                return false;
            }
        }
        return true;
    }

    private static void answer(HttpExchange exchange, int status, int result, Map<String, String> info) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("result", result);
            body.put("data", new JSONObject().put("info", new JSONObject(info == null ? Map.of() : info)));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
