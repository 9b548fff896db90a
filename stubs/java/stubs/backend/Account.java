// Backend stand-in for local runs and tests (not the real service): status, sign-in with tokens it
// issues, the Yandex start URL (a plain stand-in for that sign-in service), push installations
// and the per-user account state sync (/profile/api/localstorage).
package stubs.backend;

import static stubs.backend.BackendStub.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

final class Account {
    static final Set<String> OBJECT_KEYS = Set.of("dorvolia_file_positions", "dorvolia_book_progress", "dorvolia_work_ratings",
        "dorvolia_pdf_progress", "dorvolia_saved_items");
    static final Set<String> SHELVES = Set.of("media_favorites", "media_watch_later", "media_author_favorites", "dorvolia_favorites",
        "dorvolia_watch_later", "dorvolia_campaign_favorites", "dorvolia_campaign_later", "dorvolia_article_favorites",
        "dorvolia_article_later");
    static final String UUID = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Account() {}

    static void register(BackendStub s) {
        s.on("GET", "/api/app/v1/status", (r, m) -> m("ok", true, "apiVersion", 1));
        s.on("POST", "/api/app/v1/auth/login", Account::login);
        s.on("GET", "/api/app/v1/auth/me", (r, m) -> user(r, r.needUser()));
        s.on("POST", "/api/app/v1/auth/logout", (r, m) -> {
            r.needUser();
            r.d.tokens.remove(r.bearer());
            return m("ok", true);
        });
        s.on("POST", "/api/app/v1/auth/logout-all", (r, m) -> {
            Data.User u = r.needUser();
            int before = r.d.tokens.size();
            r.d.tokens.values().removeIf(u.id::equals);
            return m("ok", true, "revoked", before - r.d.tokens.size());
        });
        s.on("GET", "/api/app/v1/auth/oauth/yandex/start", (r, m) -> {
            String location = "dorvolia://auth/callback?access_token=" + URLEncoder.encode(issue(r.d, "u3"), StandardCharsets.UTF_8);
            return new Resp(302, "application/json; charset=utf-8",
                Json.write(m("redirect", location)).getBytes(StandardCharsets.UTF_8), Map.of("Location", location));
        });
        s.on("POST", "/api/app/v1/push/installations/(" + UUID + ")", Account::install);
        s.on("GET", "/api/app/v1/push/installations/(" + UUID + ")/messages", Account::messages);
        s.on("POST", "/api/app/v1/push/installations/(" + UUID + ")/receipts", (r, m) -> {
            Data.Installation i = installation(r, m.group(1));
            Map<String, Object> body = r.json();
            int received = mark(r.d, i.received, body.get("received")), opened = mark(r.d, i.opened, body.get("opened"));
            return m("ok", true, "received", received, "opened", opened);
        });
        s.on("GET", "/profile/api/localstorage", Account::pull);
        s.on("PUT", "/profile/api/localstorage", Account::push);
    }

    static String issue(Data d, String userId) {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        d.tokens.put(token, userId);
        return token;
    }

    static Map<String, Object> user(Req r, Data.User u) {
        return m("id", u.id, "email", u.email, "firstName", u.first, "lastName", u.last, "displayName", u.first + " " + u.last,
            "avatarUrl", r.stub.files.bytes("/files/img/user-" + u.id + ".png") != null ? r.img("user-" + u.id) : null,
            "emailVerified", u.verified, "roles", u.roles);
    }

    static Object login(Req r, Matcher m) {
        Map<String, Object> body = r.json();
        String email = str(body.get("email")), password = str(body.get("password"));
        if (email == null || email.isBlank() || password == null || password.isEmpty()) throw new Fail(400, "Укажите почту и пароль.");
        for (Data.User u : r.d.users.values())
            if (u.email.equalsIgnoreCase(email.trim()) && password.equals(u.password))
                return m("accessToken", issue(r.d, u.id), "user", user(r, u));
        throw new Fail(401, "Неверная почта или пароль.");
    }

    // ---- push ----

    static Object install(Req r, Matcher m) {
        String secret = r.bearer();
        if (secret == null) throw new Fail(401, "Нет ключа установки.");
        Data.Installation i = r.d.installations.get(m.group(1));
        if (i != null && !i.secret.equals(secret)) throw new Fail(409, "Установка уже зарегистрирована с другим ключом.");
        Map<String, Object> body = r.json();
        for (String k : List.of("enabled", "media", "fund", "announcements"))
            if (!(body.get(k) instanceof Boolean)) throw new Fail(400, "Поле " + k + " должно быть true или false.");
        if (i == null) r.d.installations.put(m.group(1), i = new Data.Installation(m.group(1), secret));
        i.fid = str(body.get("fid"));
        i.enabled = bool(body.get("enabled"));
        i.media = bool(body.get("media"));
        i.fund = bool(body.get("fund"));
        i.announcements = bool(body.get("announcements"));
        i.appVersion = str(body.get("app_version"));
        return m("ok", true, "data", m("installationId", i.id, "enabled", i.enabled, "categories", categories(i)));
    }

    static List<String> categories(Data.Installation i) {
        List<String> c = new ArrayList<>();
        if (i.media) c.add("media");
        if (i.fund) c.add("fund");
        if (i.announcements) c.add("announcements");
        return c;
    }

    static Data.Installation installation(Req r, String id) {
        Data.Installation i = r.d.installations.get(id);
        if (i == null) throw new Fail(404, "Установка не зарегистрирована.");
        if (!i.secret.equals(r.bearer())) throw new Fail(401, "Неверный ключ установки.");
        return i;
    }

    static Object messages(Req r, Matcher m) {
        Data.Installation i = installation(r, m.group(1));
        long before = r.q("before") == null ? Long.MAX_VALUE : num(r.q("before"), -1);
        if (before <= 0) throw new Fail(400, "Неверный курсор before.");
        List<Data.Msg> list = r.d.messages.stream().filter(x -> x.id() < before && categories(i).contains(x.category()))
            .sorted((a, b) -> Long.compare(b.id(), a.id())).toList();
        int size = 3;
        List<Object> items = new ArrayList<>();
        for (Data.Msg x : page(list, 0, size))
            items.add(m("id", x.id(), "title", x.title(), "body", x.body(), "url", x.url(), "image_url", null, "category", x.category(),
                "published_at", iso(x.published()), "expires_at", iso(x.published().plus(Duration.ofDays(30))),
                "received_at", i.received.containsKey(x.id()) ? iso(i.received.get(x.id())) : null));
        return m("data", m("items", items, "next", list.size() > size ? list.get(size - 1).id() : 0));
    }

    private static int mark(Data d, Map<Long, Instant> into, Object ids) {
        int n = 0;
        if (ids instanceof List<?> list) for (Object o : list) {
            long id = num(o, 0);
            if (d.messages.stream().anyMatch(x -> x.id() == id)) {
                into.putIfAbsent(id, Instant.now());
                n++;
            }
        }
        return n;
    }

    // ---- account state sync ----

    static String etag(Data.User u) { return "\"ls-" + u.id + "-" + u.storageVersion + "\""; }

    static Object pull(Req r, Matcher m) {
        Data.User u = r.needUser();
        String tag = etag(u);
        if (tag.equals(r.header("If-None-Match"))) return new Resp(304, null, new byte[0], Map.of("ETag", tag));
        return new Resp(200, "application/json; charset=utf-8",
            Json.write(m("data", u.storage, "keyMeta", u.keyMeta, "removals", u.removals)).getBytes(StandardCharsets.UTF_8), Map.of("ETag", tag));
    }

    @SuppressWarnings("unchecked")
    static Object push(Req r, Matcher m) {
        Data.User u = r.needUser();
        Map<String, Object> body = r.json();
        if (!(body.get("data") instanceof Map<?, ?> data)) throw new Fail(400, "Нет объекта data.");
        Map<String, Object> removals = body.get("removals") instanceof Map<?, ?> x ? (Map<String, Object>) x : Map.of();
        for (Map.Entry<?, ?> e : data.entrySet()) {
            String key = (String) e.getKey();
            Object value = e.getValue();
            if (OBJECT_KEYS.contains(key)) {
                Map<String, Object> stored = object(u.storage.get(key)), incoming = parsed(value, Map.class, key);
                for (Map.Entry<String, Object> entry : incoming.entrySet()) {
                    Object old = stored.get(entry.getKey());
                    if (old == null || stamp(entry.getValue()) >= stamp(old)) stored.put(entry.getKey(), entry.getValue());
                }
                u.storage.put(key, Json.write(stored));
            } else if (SHELVES.contains(key)) {
                Map<String, Object> byId = new LinkedHashMap<>();
                for (Object item : array(u.storage.get(key))) byId.put(idOf(item), item);
                List<Object> incoming = parsed(value, List.class, key);
                List<String> added = new ArrayList<>();
                for (Object item : incoming) {
                    byId.put(idOf(item), item);
                    added.add(idOf(item));
                }
                if (removals.get(key) instanceof Map<?, ?> gone) for (Object id : gone.keySet()) if (!added.contains(id)) byId.remove(id);
                if (u.removals.get(key) instanceof Map<?, ?> kept) kept.keySet().removeAll(added);
                u.storage.put(key, Json.write(new ArrayList<>(byId.values())));
            } else {
                u.storage.put(key, value);
            }
        }
        for (Map.Entry<String, Object> e : removals.entrySet()) {
            if (!(e.getValue() instanceof Map<?, ?> gone)) continue;
            Map<String, Object> shelf = (Map<String, Object>) u.removals.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<String, Object>());
            gone.forEach((id, at) -> shelf.put((String) id, at));
            if (!data.containsKey(e.getKey()) && u.storage.containsKey(e.getKey())) {
                List<Object> left = new ArrayList<>(array(u.storage.get(e.getKey())));
                left.removeIf(item -> gone.containsKey(idOf(item)));
                u.storage.put(e.getKey(), Json.write(left));
            }
        }
        if (body.get("keyMeta") instanceof Map<?, ?> meta) meta.forEach((k, v) -> u.keyMeta.put((String) k, v));
        u.storageVersion++;
        return new Resp(200, "application/json; charset=utf-8", Json.write(m("ok", true)).getBytes(StandardCharsets.UTF_8),
            Map.of("ETag", etag(u)));
    }

    @SuppressWarnings("unchecked")
    private static <T> T parsed(Object value, Class<T> type, String key) {
        try {
            Object v = Json.parse(str(value));
            if (type.isInstance(v)) return (T) v;
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new Fail(400, "Значение " + key + " должно быть JSON-строкой.");
    }

    private static String idOf(Object item) {
        if (!(item instanceof Map<?, ?> map)) return String.valueOf(item);
        return str(map.get("key") != null ? map.get("key") : map.get("id"));
    }

    private static long stamp(Object entry) {
        if (!(entry instanceof Map<?, ?> map)) return 0;
        return time(map.get("updatedAt") != null ? map.get("updatedAt") : map.get("timestamp"));
    }

    /** A JSON string holding an object, parsed; empty when missing or not an object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object jsonString) {
        try {
            Object v = jsonString == null ? null : Json.parse(str(jsonString));
            if (v instanceof Map) return (Map<String, Object>) v;
        } catch (RuntimeException ignored) {
            // treated as empty
        }
        return new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> array(Object jsonString) {
        try {
            Object v = jsonString == null ? null : Json.parse(str(jsonString));
            if (v instanceof List) return (List<Object>) v;
        } catch (RuntimeException ignored) {
            // treated as empty
        }
        return new ArrayList<>();
    }

    /** Milliseconds from epoch milliseconds (number or digits) or an ISO instant; 0 otherwise. */
    static long time(Object v) {
        if (v instanceof Number n) return n.longValue();
        if (v instanceof String s) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                try {
                    return Instant.parse(s.trim()).toEpochMilli();
                } catch (RuntimeException ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }
}
