// Backend stand-in for local runs and tests (not the real service): a small HTTP server on the
// loopback address that answers every call the app makes, from its own small data set.
package stubs.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStub {
    interface H { Object handle(Req r, Matcher m) throws Exception; }

    private record Route(String method, Pattern pattern, H handler) {}

    /** An error answer: {"error":{"message":...}} with the given status. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** A non-default answer: any status, content type, body and headers. */
    record Resp(int status, String type, byte[] body, Map<String, String> headers) {}

    final Data data = new Data();
    final Files files = new Files(data);
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService pool;

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Catalog.register(this);
        Fund.register(this);
        Bible.register(this);
        Account.register(this);
        server.createContext("/", this::serve);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
    }

    /** Starts the stand-in on the loopback address; port 0 takes a free port. */
    public static BackendStub start(int port) {
        try {
            return new BackendStub(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(stub.baseUrl());
        Thread.currentThread().join();
    }

    void on(String method, String regex, H handler) { routes.add(new Route(method, Pattern.compile(regex), handler)); }

    private void serve(HttpExchange ex) throws IOException {
        Object out;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            Req r = new Req(this, method, path, query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders(), body,
                host == null || host.isBlank() ? baseUrl() : "http://" + host);
            Route found = null;
            Matcher matcher = null;
            boolean known = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) continue;
                known = true;
                if (route.method.equals(method) || route.method.equals("GET") && method.equals("HEAD")) {
                    found = route;
                    matcher = m;
                    break;
                }
            }
            if (found == null) throw new Fail(known ? 405 : 404, known ? "Метод не поддерживается." : "Не найдено.");
            synchronized (data) {
                out = found.handler.handle(r, matcher);
            }
        } catch (Fail f) {
            out = new Resp(f.status, null, null, Map.of("message", f.getMessage()));
        } catch (IllegalArgumentException | ClassCastException | IndexOutOfBoundsException e) {
            out = new Resp(400, null, null, Map.of("message", "Некорректный запрос: " + e.getMessage()));
        } catch (Exception e) {
            out = new Resp(500, null, null, Map.of("message", "Ошибка стенда: " + e));
        }
        send(ex, out);
    }

    private static void send(HttpExchange ex, Object out) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        Map<String, String> headers = Map.of();
        if (out instanceof Resp resp) {
            status = resp.status;
            if (resp.body == null && resp.type == null && resp.headers.containsKey("message")) {
                body = Json.write(m("error", m("message", resp.headers.get("message")))).getBytes(StandardCharsets.UTF_8);
            } else {
                body = resp.body;
                if (resp.type != null) type = resp.type;
                headers = resp.headers;
            }
        } else {
            body = Json.write(out).getBytes(StandardCharsets.UTF_8);
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Cache-Control", "no-store");
        headers.forEach(h::set);
        boolean empty = body == null || status == 304 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            q.putIfAbsent(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** One request, with helpers for its query, JSON body and bearer token. */
    static final class Req {
        final BackendStub stub;
        final Data d;
        final String method, path, base;
        final Map<String, String> q;
        final Headers headers;
        final byte[] body;

        Req(BackendStub stub, String method, String path, Map<String, String> q, Headers headers, byte[] body, String base) {
            this.stub = stub; this.d = stub.data; this.method = method; this.path = path; this.q = q; this.headers = headers;
            this.body = body; this.base = base;
        }

        /** Trimmed query value, or null when missing or blank. */
        String q(String k) {
            String v = q.get(k);
            return v == null || v.isBlank() ? null : v.trim();
        }

        String q(String k, String def, String... allowed) {
            String v = q(k);
            if (v == null) return def;
            if (allowed.length > 0 && !List.of(allowed).contains(v)) throw new Fail(400, "Недопустимое значение " + k + ": " + v);
            return v;
        }

        int qi(String k, int def, int min, int max) {
            String v = q(k);
            if (v == null) return def;
            try {
                return Math.max(min, Math.min(max, Integer.parseInt(v)));
            } catch (NumberFormatException e) {
                throw new Fail(400, "Параметр " + k + " должен быть числом.");
            }
        }

        String header(String k) { return headers.getFirst(k); }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            try {
                Object v = Json.parse(new String(body, StandardCharsets.UTF_8));
                if (v instanceof Map) return (Map<String, Object>) v;
            } catch (RuntimeException ignored) {
                // answered below
            }
            throw new Fail(400, "Ожидался JSON-объект.");
        }

        String bearer() {
            String a = header("Authorization");
            return a != null && a.startsWith("Bearer ") && !a.substring(7).isBlank() ? a.substring(7).trim() : null;
        }

        /** The signed-in user; a sent but unknown or revoked token answers 401. */
        Data.User user() {
            String t = bearer();
            if (t == null) return null;
            String id = d.tokens.get(t);
            if (id == null) throw new Fail(401, "Сессия истекла. Войдите снова.");
            return d.users.get(id);
        }

        Data.User needUser() {
            Data.User u = user();
            if (u == null) throw new Fail(401, "Требуется вход.");
            return u;
        }

        String img(String name) { return base + "/files/img/" + name + ".png"; }
    }

    /** A JSON object from key/value pairs; null values are left out, Json.NULL is written as null. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static List<Object> l(Object... items) { return new ArrayList<>(List.of(items)); }

    static <T> List<T> page(List<T> all, int offset, int limit) {
        return offset >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + limit)));
    }

    /** {nextOffset (only while more remain), total}. */
    static Map<String, Object> pagination(int total, int offset, int limit) {
        return m("nextOffset", offset + limit < total ? offset + limit : null, "total", total, "hasMore", offset + limit < total);
    }

    static String sha(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha(String s) { return sha(s.getBytes(StandardCharsets.UTF_8)); }

    static String iso(Instant t) { return t.toString(); }

    static String str(Object o) { return o == null ? null : o instanceof String s ? s : String.valueOf(o); }

    static boolean bool(Object o) { return Boolean.TRUE.equals(o); }

    static long num(Object o, long def) {
        if (o instanceof Number n) return n.longValue();
        if (o instanceof String s) try { return Long.parseLong(s.trim()); } catch (NumberFormatException ignored) { return def; }
        return def;
    }

    /** Answers a JSON document with an ETag; 304 when If-None-Match carries the same tag. */
    static Object etagged(Req r, Object doc) {
        byte[] body = Json.write(doc).getBytes(StandardCharsets.UTF_8);
        String tag = "\"" + sha(body).substring(0, 24) + "\"";
        if (tag.equals(r.header("If-None-Match"))) return new Resp(304, null, new byte[0], Map.of("ETag", tag));
        return new Resp(200, "application/json; charset=utf-8", body, Map.of("ETag", tag));
    }

    static boolean contains(Collection<?> c, Object o) { return c != null && c.contains(o); }
}
