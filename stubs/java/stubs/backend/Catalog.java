// Backend stand-in for local runs and tests (not the real service): home, feed, calendar, search,
// media catalogue, works, reader documents, content pages, app updates and the files it serves.
package stubs.backend;

import static stubs.backend.BackendStub.*;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import stubs.backend.Data.Article;
import stubs.backend.Data.Author;
import stubs.backend.Data.Book;
import stubs.backend.Data.Cat;
import stubs.backend.Data.Topic;
import stubs.backend.Data.Track;
import stubs.backend.Data.Work;

/**
 * Registers HTTP routes on the BackendStub that answer from the in-memory Data: served files with
 * a single byte range, the app update list, home blocks, slides and a feed paged by a base64
 * cursor, and calendar days. Only dates within three days of Data.today get readings and saints.
 * The other routes cover search suggestions, ranked 2 for a title match and 1 for a text match,
 * media listings with filter, sort and pagination, works, recommendations, FB2 reader documents,
 * and content pages and articles.
 */
final class Catalog {
    static final String SITE = "https://portal.example";
    static final Collator RU = Collator.getInstance(Locale.forLanguageTag("ru"));
    static final String[] MONTHS = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября",
        "октября", "ноября", "декабря"};
    static final String[] DAYS = {"понедельник", "вторник", "среда", "четверг", "пятница", "суббота", "воскресенье"};
    static final String[] SAINTS = {"Святитель Николай Чудотворец", "Преподобный Сергий Радонежский", "Мученица Татиана"};

    private Catalog() {}

    static void register(BackendStub s) {
        s.on("GET", "/files/.+", Catalog::file);
        s.on("GET", "/api/app/v1/updates", Catalog::updates);
        s.on("GET", "/api/app/v1/home", (r, m) -> m("data", m("blocks", blocks(r), "partial", false)));
        s.on("GET", "/api/app/v1/home/slides", (r, m) -> m("data", m("slides", slides(r))));
        s.on("GET", "/api/app/v1/home/feed", Catalog::feed);
        s.on("GET", "/api/app/v1/home/calendar", Catalog::calendarDay);
        s.on("GET", "/api/app/v1/search/suggest", Catalog::suggest);
        s.on("GET", "/api/app/v1/search/examples", Catalog::examples);
        s.on("GET", "/api/app/v1/media/home", Catalog::mediaHome);
        s.on("GET", "/api/app/v1/media/continue", (r, m) -> {
            List<Object[]> all = continued(r.d, r.needUser());
            int offset = r.qi("offset", 0, 0, 1_000_000), limit = r.qi("limit", 24, 1, 100);
            List<Object> items = new ArrayList<>();
            for (Object[] x : page(all, offset, limit)) items.add(continueCard(r, x));
            return m("data", m("items", items, "pagination", pagination(all.size(), offset, limit)));
        });
        s.on("GET", "/api/app/v1/media/catalog", (r, m) -> m("data", m("categories",
            r.d.cats.stream().filter(c -> c.parent() == 0).map(c -> (Object) category(r, c)).toList())));
        s.on("GET", "/api/app/v1/media/categories/resolve", (r, m) -> m("data", category(r, r.d.cats.stream()
            .filter(c -> c.slug().equals(r.q("slug"))).findFirst().orElseThrow(() -> new Fail(404, "Раздел не найден.")))));
        s.on("GET", "/api/app/v1/media/items", (r, m) -> listing(r, w -> true, Map.of()));
        s.on("GET", "/api/app/v1/media/categories/(\\d+)", (r, m) -> {
            Cat c = r.d.cat(Long.parseLong(m.group(1)));
            if (c == null) throw new Fail(404, "Раздел не найден.");
            List<Object> path = new ArrayList<>();
            for (Cat x = c; x != null; x = r.d.cat(x.parent())) path.add(0, m("id", x.id(), "title", x.title()));
            return listing(r, w -> r.d.inCategory(w, c.id()), m("category", category(r, c), "children",
                r.d.cats.stream().filter(x -> x.parent() == c.id()).map(x -> (Object) category(r, x)).toList(), "path", path));
        });
        s.on("GET", "/api/app/v1/media/authors", Catalog::authors);
        s.on("GET", "/api/app/v1/media/authors/resolve", (r, m) -> {
            Author a = r.d.authors.stream().filter(x -> x.slug().equals(r.q("slug"))).findFirst()
                .orElseThrow(() -> new Fail(404, "Автор не найден."));
            return m("data", m("id", a.id(), "name", a.name()));
        });
        s.on("GET", "/api/app/v1/media/authors/(\\d+)", (r, m) -> {
            Author a = r.d.author(Long.parseLong(m.group(1)));
            if (a == null) throw new Fail(404, "Автор не найден.");
            return listing(r, w -> byAuthor(w, a.id()), m("author", author(r, a)));
        });
        s.on("GET", "/api/app/v1/media/topics", (r, m) -> m("data", m("topics",
            r.d.topics.stream().filter(t -> t.parent() == 0).map(t -> (Object) topic(r, t)).toList())));
        s.on("GET", "/api/app/v1/media/topics/(\\d+)", Catalog::topicDetail);
        s.on("GET", "/api/app/v1/media/cards", Catalog::cards);
        s.on("GET", "/api/app/v1/works/resolve", (r, m) -> workDoc(r, resolveWork(r)));
        s.on("GET", "/api/app/v1/works/(\\d+)", (r, m) -> workDoc(r, needWork(r, m.group(1))));
        s.on("GET", "/api/app/v1/works/(\\d+)/recommendations", Catalog::recommendations);
        s.on("GET", "/api/app/v1/media/books/(\\d+)/reader/document", (r, m) -> {
            long id = Long.parseLong(m.group(1));
            Book b = r.d.book(id);
            if (b == null || !b.fb2()) throw new Fail(404, "Книга недоступна для чтения в приложении.");
            return etagged(r, readerDoc(r, r.d.workOfFile(id), b));
        });
        s.on("GET", "/api/app/v1/content/resolve", (r, m) -> m("data", resolveContent(r, false)));
        s.on("GET", "/api/app/v1/content/pages/resolve", (r, m) -> m("data", resolveContent(r, true)));
        s.on("GET", "/api/app/v1/content/catalog/([a-z_]+)/taxonomy", Catalog::taxonomy);
        s.on("GET", "/api/app/v1/content/catalog/([a-z_]+)", Catalog::publications);
        s.on("GET", "/api/app/v1/content/(blog|bible|fond_news|fond_reports)/(\\d+)", (r, m) -> m("data", articlePage(r,
            r.d.articles.stream().filter(a -> a.kind().equals(m.group(1)) && a.id() == Long.parseLong(m.group(2))).findFirst()
                .orElseThrow(() -> new Fail(404, "Статья не найдена.")))));
    }

    // ---- files and updates ----

    static Object file(Req r, Matcher m) {
        Object[] f = r.stub.files.files.get(r.path);
        if (f == null) throw new Fail(404, "Файл не найден.");
        byte[] b = (byte[]) f[1];
        Map<String, String> h = new HashMap<>(Map.of("Accept-Ranges", "bytes"));
        String range = r.header("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] p = range.substring(6).split("-", 2);
            int start = Integer.parseInt(p[0]), end = p[1].isEmpty() ? b.length - 1 : Math.min(b.length - 1, Integer.parseInt(p[1]));
            if (start >= b.length || start > end) return new Resp(416, "text/plain", new byte[0], Map.of("Content-Range", "bytes */" + b.length));
            h.put("Content-Range", "bytes " + start + "-" + end + "/" + b.length);
            return new Resp(206, (String) f[0], Arrays.copyOfRange(b, start, end + 1), h);
        }
        return new Resp(200, (String) f[0], b, h);
    }

    static Object updates(Req r, Matcher m) {
        int current = r.qi("versionCode", 0, 0, Integer.MAX_VALUE);
        List<Object> newer = new ArrayList<>();
        for (Data.Release x : r.d.releases) if (x.code() > current) {
            byte[] apk = r.stub.files.bytes("/files/app/" + x.name() + ".apk");
            newer.add(0, m("versionCode", x.code(), "versionName", x.name(), "notes", x.notes(), "required", x.required(),
                "apkUrl", r.base + "/files/app/" + x.name() + ".apk", "sha256", sha(apk), "size", apk.length));
        }
        return m("data", m("latest", newer.isEmpty() ? Json.NULL : newer.get(0), "releases", newer, "upToDate", newer.isEmpty()));
    }

    // ---- shared shapes ----

    static String authorName(Data d, Work w) { return d.author(w.author()).name(); }

    static boolean has(Work w, String kind) {
        return kind.equals("book") ? !w.books().isEmpty() : w.tracks().stream().anyMatch(t -> t.kind().equals(kind));
    }

    static boolean byAuthor(Work w, long author) { return w.author() == author || Data.has(w.coauthors(), author); }

    static String type(Work w) {
        if (has(w, "video")) return "video";
        if ("music".equals(w.material())) return "music";
        if ("lectures".equals(w.material())) return "lecture";
        return has(w, "audio") ? "audio" : "book";
    }

    static Map<String, Object> card(Req r, Work w) {
        return m("id", w.id(), "title", w.title(), "subtitle", authorName(r.d, w), "imageUrl", r.img("work-" + w.id()),
            "content", m("hasAudio", has(w, "audio"), "hasVideo", has(w, "video"), "hasBooks", has(w, "book")));
    }

    static Map<String, Object> continueCard(Req r, Object[] used) {
        Map<String, Object> c = card(r, (Work) used[0]);
        c.put("progress", m("clientUpdatedAt", iso(Instant.ofEpochMilli((Long) used[1]))));
        return c;
    }

    static Map<String, Object> workItem(Req r, Work w) {
        return m("id", "media:" + w.id(), "section", "media", "title", w.title(), "subtitle", authorName(r.d, w),
            "description", w.annotation(), "imageUrl", r.img("work-" + w.id()), "webUrl", "/work/" + w.id() + "/", "date", w.date(),
            "type", type(w), "data", m("hasAudio", has(w, "audio"), "hasVideo", has(w, "video"), "hasBook", has(w, "book")),
            "cardSettings", m("textPosition", "bottom"));
    }

    static String prefix(Article a) { return a.kind().startsWith("fond") ? "fond" : a.kind(); }

    static String url(Article a) {
        return a.kind().startsWith("fond") ? "/fond/blago/blog/post/" + a.id() + "/" : "/" + a.kind() + "/" + a.slug() + "/";
    }

    static String plain(String s) {
        StringBuilder b = new StringBuilder();
        for (String[] run : Files.runs(s.replaceFirst("^(## |> |- )", ""))) if (!run[0].equals("n")) b.append(run[1]);
        return b.toString();
    }

    static Map<String, Object> articleItem(Req r, Article a) {
        return m("id", prefix(a) + ":" + a.id(), "section", a.kind().startsWith("fond") ? "fond_news" : a.kind(), "title", a.title(),
            "subtitle", a.writerName(), "description", plain(a.body()[0]), "imageUrl", r.img("article-" + a.id()), "webUrl", url(a),
            "date", a.date(), "type", "article", "cardSettings", m("textPosition", "left"));
    }

    static Map<String, Object> category(Req r, Cat c) {
        return m("id", c.id(), "title", c.title(), "description", c.description(), "imageUrl", r.img("category-" + c.id()),
            "href", SITE + "/catalog/" + c.slug() + "/",
            "children", r.d.cats.stream().filter(x -> x.parent() == c.id()).map(x -> (Object) category(r, x)).toList());
    }

    static Map<String, Object> author(Req r, Author a) {
        return m("id", a.id(), "name", a.name(), "shortBiography", a.bio(), "biography", a.bio(), "imageUrl", r.img("author-" + a.id()),
            "worksCount", r.d.works.stream().filter(w -> byAuthor(w, a.id())).count(), "href", SITE + "/authors/" + a.id() + "/");
    }

    static Map<String, Object> topic(Req r, Topic t) {
        return m("id", t.id(), "title", t.title(), "summary", t.summary(), "imageUrl", r.img("topic-" + t.id()),
            "href", SITE + "/tema/" + t.slug() + "/",
            "children", r.d.topics.stream().filter(x -> x.parent() == t.id()).map(x -> (Object) topic(r, x)).toList());
    }

    static List<Object> runs(String s) {
        List<Object> out = new ArrayList<>();
        for (String[] run : Files.runs(s)) {
            out.add(switch (run[0]) {
                case "b" -> m("text", run[1], "bold", true);
                case "n" -> m("text", run[1], "script", "super", "footnoteId", run[1]);
                default -> m("text", run[1]);
            });
        }
        return out;
    }

    static List<Object> blocks(Req r, String[] body, String image, String caption) {
        List<Object> out = new ArrayList<>();
        for (String line : body) {
            if (line.equals("[img]")) out.add(m("type", "image", "url", r.img(image), "caption", caption));
            else if (line.startsWith("## ")) out.add(m("type", "heading", "level", 2, "runs", runs(line.substring(3))));
            else if (line.startsWith("> ")) out.add(m("type", "quote", "runs", runs(line.substring(2))));
            else if (line.startsWith("- ")) out.add(m("type", "list_item", "marker", "•", "runs", runs(line.substring(2))));
            else out.add(m("type", "paragraph", "runs", runs(line)));
        }
        return out;
    }

    // ---- home ----

    static List<Object> feedItems(Req r, String section) {
        List<Map<String, Object>> items = new ArrayList<>();
        if (section.equals("all") || section.equals("media")) for (Work w : r.d.works) items.add(workItem(r, w));
        for (Article a : r.d.articles)
            if (a.kind().equals(section) || section.equals("all") && !a.kind().equals("fond_reports"))
                items.add(articleItem(r, a));
        items.sort(Comparator.comparing((Map<String, Object> x) -> (String) x.get("date")).reversed());
        return new ArrayList<>(items);
    }

    static Object feed(Req r, Matcher m) {
        String section = r.q("section", "all", "all", "media", "blog", "bible", "fond_news");
        int limit = r.qi("limit", 12, 1, 50), offset = r.qi("offset", 0, 0, 1_000_000);
        String cursor = r.q("cursor");
        if (cursor != null) {
            String raw = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
            if (!raw.matches("feed:" + section + ":\\d+")) throw new Fail(400, "Неверный курсор ленты.");
            offset = Integer.parseInt(raw.substring(raw.lastIndexOf(':') + 1));
        }
        List<Object> all = feedItems(r, section);
        boolean more = offset + limit < all.size();
        String next = Base64.getUrlEncoder().withoutPadding().encodeToString(("feed:" + section + ":" + (offset + limit)).getBytes(StandardCharsets.UTF_8));
        return m("items", page(all, offset, limit), "hasMore", more, "nextOffset", more ? offset + limit : Json.NULL,
            "nextCursor", more ? next : null, "partial", false);
    }

    static List<Object> blocks(Req r) {
        Data d = r.d;
        List<Object> latest = page(feedItems(r, "all"), 0, 4);
        List<Object> media = feedItems(r, "media");
        List<Object> vlog = new ArrayList<>();
        for (Work w : d.works) for (Track t : w.tracks()) if (t.kind().equals("video"))
            vlog.add(m("fileId", t.fileId(), "workId", w.id(), "title", t.title(), "src", r.base + "/files/video/" + t.fileId() + ".wav",
                "posterUrl", r.img("work-" + w.id()), "dateLabel", label(LocalDate.parse(w.date().substring(0, 10))), "duration", "0:01"));
        List<Object> fund = new ArrayList<>();
        for (Data.Campaign c : d.campaigns) if (c.kind().equals("person") && c.status().equals("active"))
            fund.add(m("id", "fond-recipient:" + c.id(), "section", "fond", "title", c.title(), "subtitle", c.subtitle(),
                "description", c.summary(), "imageUrl", r.img("campaign-" + c.id()), "webUrl", SITE + "/fond/blago/" + c.id() + "/",
                "badge", c.urgent() ? "Срочно" : null));
        List<Object> mailings = new ArrayList<>();
        for (Object[] x : d.mailings)
            mailings.add(m("id", "mailing:" + x[0], "title", x[1], "description", x[2], "webUrl", SITE + "/mailings/"));
        return l(
            m("id", "calendar_today", "kind", "calendar_day", "title", "Календарь", "state", "ready", "data", calendar(r, d.today, true),
                "actions", l(m("title", "Весь календарь", "target", m("path", "/calendar")))),
            block("latest", "Новое", latest, false),
            m("id", "media", "kind", "item_list", "title", "Медиатека", "state", "ready", "data",
                m("items", page(media, 0, 4), "hasMore", media.size() > 4, "webUrl", "/media"),
                "actions", l(m("title", "Вся медиатека", "target", m("path", "/media")))),
            m("id", "vlog", "kind", "video_list", "title", "Жизнь Предания", "state", vlog.isEmpty() ? "empty" : "ready", "data", m("items", vlog)),
            block("fund", "Фонд «Предание»", fund, false),
            block("bible", "Библия", feedItems(r, "bible"), false),
            block("blog", "Блог", feedItems(r, "blog"), false),
            m("id", "mailings", "kind", "item_list", "title", "Рассылки", "state", "ready",
                "data", m("description", "Подпишитесь на письма в профиле.", "items", mailings),
                "actions", l(m("title", "Настроить подписку", "target", m("url", SITE + "/mailings/")))));
    }

    static Map<String, Object> block(String id, String title, List<Object> items, boolean more) {
        return m("id", id, "kind", "item_list", "title", title, "state", items.isEmpty() ? "empty" : "ready",
            "data", m("items", items, "hasMore", more));
    }

    static List<Object> slides(Req r) {
        Data d = r.d;
        Work first = d.work(1), newest = d.works.stream().max(Comparator.comparing(Work::date)).orElseThrow();
        List<Data.Campaign> active = d.campaigns.stream().filter(c -> c.kind().equals("person") && c.status().equals("active")).toList();
        Data.Campaign c = active.get(d.today.getDayOfYear() % active.size());
        return l(
            m("id", 1, "type", "featured", "name", "Беседы", "source", "manual_work", "kicker", "Медиатека", "kickerRight", authorName(d, first),
                "titleLines", l("Беседы", "о молитве"), "underlinedWords", l("молитве"), "body", first.annotation(),
                "actions", l(m("label", "Слушать", "url", "/work/1/", "targetWorkId", 1)), "backgroundColor", "#F4EFE6",
                "accentColor", "#8A5A2B", "textColor", "#1F1A14", "darkColors", m("background", "#1C1814", "accent", "#D9A66B", "text", "#F3EDE4"),
                "imageUrl", r.img("slide-1"), "animation", "parallax", "mediaKind", "audio", "workId", 1),
            m("id", 2, "type", "editorial", "name", "Евангелие", "source", "static", "kicker", "Блог", "titleLines", l("Евангелие", "каждый день"),
                "body", "Одна глава в день — и через месяц вы удивитесь, как много прочитали.", "footer", "Ирина Климова",
                "actions", l(m("label", "Читать", "url", "/blog/kak-chitat-evangelie/")), "imageUrl", r.img("slide-2"), "imageFit", "crop",
                "freeJson1", "{\"linkTarget\":\"app\"}"),
            m("id", 3, "type", "latest_media", "name", "Новое", "source", "latest_media", "kicker", "Новое в медиатеке",
                "titleLines", l(newest.title()), "actions", l(m("label", "Открыть", "url", "/work/" + newest.id() + "/", "targetWorkId", newest.id())),
                "imageUrl", r.img("slide-3"), "mediaKind", type(newest), "latestRank", 1, "workId", newest.id(),
                "item", m("id", "media:" + newest.id(), "title", newest.title(), "section", "media", "subtitle", authorName(d, newest),
                    "imageUrl", r.img("work-" + newest.id()), "webUrl", "/work/" + newest.id() + "/",
                    "hasAudio", has(newest, "audio"), "hasVideo", has(newest, "video"), "hasBook", has(newest, "book"))),
            m("id", 4, "type", "fund", "name", "Фонд", "source", "random_fund", "kicker", "Фонд «Предание»", "titleLines", l(c.title()),
                "body", c.summary(), "footer", "Собрано " + c.collected() + " из " + c.need() + " ₽", "imageUrl", r.img("campaign-" + c.id()),
                "actions", l(m("label", "Помочь", "url", SITE + "/fond/blago/" + c.id() + "/")), "linkTarget", "app"));
    }

    static String label(LocalDate date) { return date.getDayOfMonth() + " " + MONTHS[date.getMonthValue() - 1] + " " + date.getYear() + " г."; }

    static Map<String, Object> calendar(Req r, LocalDate date, boolean held) {
        String dow = DAYS[date.getDayOfWeek().getValue() - 1];
        Map<String, Object> cal = m("date", date.toString(),
            "title", Character.toUpperCase(dow.charAt(0)) + dow.substring(1) + ", " + date.getDayOfMonth() + " " + MONTHS[date.getMonthValue() - 1],
            "displayDate", label(date) + ", " + dow, "webUrl", SITE + "/calendar/" + date + "/");
        if (!held) {
            cal.put("sections", l());
            return cal;
        }
        int k = (int) Math.floorMod(date.toEpochDay(), 3L);
        Data.BBook apostle = r.d.bible.get(k), gospel = r.d.bbook("jn"), morning = r.d.bbook("ps");
        String saint = SAINTS[k];
        boolean fast = date.getDayOfWeek() == DayOfWeek.WEDNESDAY || date.getDayOfWeek() == DayOfWeek.FRIDAY;
        List<Object> readingEntries = l(
            m("title", "Апостол · " + ref(apostle), "webUrl", href(apostle)),
            m("title", "Евангелие · " + ref(gospel), "webUrl", href(gospel)),
            m("title", "Утреннее чтение · " + ref(morning), "webUrl", href(morning)));
        List<Object> events = new ArrayList<>();
        for (Work w : r.d.works) if (w.date().startsWith(date.toString())) events.add(m("title", "Вышло в медиатеке: " + w.title(), "webUrl", "/work/" + w.id() + "/"));
        cal.putAll(m("readings", m("apostle", ref(apostle), "gospel", ref(gospel), "morning", ref(morning)),
            "readingLinks", m("apostle", l(m("webUrl", href(apostle))), "gospel", l(m("webUrl", href(gospel))), "morning", l(m("webUrl", href(morning)))),
            "events", l(m("name", saint, "imageUrl", r.img("feast"), "links", l(m("webUrl", SITE + "/calendar/" + date + "/")))),
            "sections", l(
                m("title", "День", "entries", l(m("title", fast ? "Постный день" : "Поста нет"),
                    m("title", date.get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR) + "-я неделя года"))),
                m("title", "Чтения", "entries", readingEntries),
                m("title", "Святые", "entries", l(m("title", saint, "description", "Память дня (данные стенда).", "imageUrl", r.img("feast"),
                    "links", l(m("title", "Житие", "webUrl", SITE + "/calendar/" + date + "/"))))),
                m("title", "События", "entries", events))));
        return cal;
    }

    static String ref(Data.BBook b) { return b.shortTitle() + " 1:1–" + b.text().get("st_text").length; }

    static String href(Data.BBook b) { return "/bible-reader/" + b.slug() + "/1/1-" + b.text().get("st_text").length + "/"; }

    static Object calendarDay(Req r, Matcher m) {
        LocalDate date;
        try {
            date = LocalDate.parse(r.q("date") == null ? "" : r.q("date"));
        } catch (RuntimeException e) {
            throw new Fail(400, "Дата должна быть в виде ГГГГ-ММ-ДД.");
        }
        boolean held = Math.abs(date.toEpochDay() - r.d.today.toEpochDay()) <= 3;
        return m("data", m("calendar", calendar(r, date, held)));
    }

    // ---- search ----

    static String norm(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT).replace('ё', 'е'); }

    static Object suggest(Req r, Matcher m) {
        String q = r.q("q");
        if (q == null) throw new Fail(400, "Пустой запрос.");
        String scope = r.q("scope", "all", "all", "media", "files", "authors", "articles", "fund", "categories");
        int limit = r.qi("limit", 25, 1, 150);
        String n = norm(q);
        List<Object[]> hits = new ArrayList<>();
        Data d = r.d;
        boolean all = scope.equals("all");
        if (all || scope.equals("media")) for (Work w : d.works)
            add(hits, n, w.title(), w.annotation() + " " + authorName(d, w), () -> m("id", "work:" + w.id(), "type", "work", "title", w.title(),
                "description", w.annotation(), "thumbUrl", r.img("work-" + w.id()), "author", authorName(d, w), "webUrl", "/work/" + w.id() + "/",
                "hasAudio", has(w, "audio"), "hasVideo", has(w, "video"), "hasBook", has(w, "book")));
        if (all || scope.equals("files")) for (Work w : d.works) for (Track t : w.tracks())
            add(hits, n, t.title(), w.title(), () -> m("id", "file:" + t.fileId(), "type", t.kind(), "title", t.title(), "description", w.title(),
                "thumbUrl", r.img("work-" + w.id()), "author", authorName(d, w),
                "target", m("kind", "file", "mediaKind", t.kind(), "fileId", t.fileId(), "workId", w.id())));
        if (all || scope.equals("authors")) for (Author a : d.authors)
            add(hits, n, a.name(), a.bio(), () -> m("id", "author:" + a.id(), "type", "author", "title", a.name(), "description", a.bio(),
                "thumbUrl", r.img("author-" + a.id()), "webUrl", SITE + "/authors/" + a.id() + "/"));
        for (Article a : d.articles) if (all || scope.equals(a.kind().startsWith("fond") ? "fund" : "articles"))
            add(hits, n, a.title(), String.join(" ", a.body()), () -> m("id", prefix(a) + ":" + a.id(), "type", a.kind().startsWith("fond") ? "fond_news" : a.kind() + "_post", "title", a.title(),
                "description", plain(a.body()[0]), "thumbUrl", r.img("article-" + a.id()), "author", a.writerName(), "webUrl", url(a)));
        if (all || scope.equals("fund")) for (Data.Campaign c : d.campaigns)
            add(hits, n, c.title(), c.subtitle() + " " + c.summary(), () -> m("id", "campaign:" + c.id(), "type", "recipient", "title", c.title(),
                "description", c.summary(), "thumbUrl", r.img("campaign-" + c.id()), "webUrl", SITE + "/fond/blago/" + c.id() + "/"));
        if (all || scope.equals("categories")) for (Cat c : d.cats)
            add(hits, n, c.title(), c.description(), () -> m("id", "category:" + c.id(), "type", "category", "title", c.title(),
                "description", c.description(), "thumbUrl", r.img("category-" + c.id()), "webUrl", SITE + "/catalog/" + c.slug() + "/"));
        hits.sort(Comparator.comparingInt(x -> -(Integer) x[0]));
        boolean more = hits.size() > limit;
        return m("data", m("results", hits.stream().limit(limit).map(x -> x[1]).toList(), "partial", false, "hasMore", more, "limited", more));
    }

    private static void add(List<Object[]> hits, String needle, String title, String text, java.util.function.Supplier<Map<String, Object>> item) {
        int score = norm(title).contains(needle) ? 2 : norm(text).contains(needle) ? 1 : 0;
        if (score > 0) hits.add(new Object[]{score, item.get()});
    }

    static Object examples(Req r, Matcher m) {
        List<String> out = new ArrayList<>();
        r.d.works.stream().sorted(Comparator.comparingInt(Work::views).reversed()).limit(3).forEach(w -> out.add(w.title()));
        r.d.authors.stream().limit(2).forEach(a -> out.add(a.name()));
        r.d.topics.stream().filter(t -> t.parent() == 0).forEach(t -> out.add(t.title()));
        return m("data", m("examples", out));
    }

    // ---- media ----

    static Object mediaHome(Req r, Matcher m) {
        Data.User u = r.user();
        List<Object> rails = new ArrayList<>();
        if (u != null) {
            List<Object> cont = continued(r.d, u).stream().map(x -> (Object) continueCard(r, x)).toList();
            if (!cont.isEmpty()) rails.add(m("id", "continue", "title", "Продолжить", "items", cont));
        }
        rails.add(m("id", "new", "title", "Новое", "items", sorted(r, "new").stream().map(w -> (Object) card(r, w)).toList()));
        rails.add(m("id", "popular", "title", "Популярное", "items", sorted(r, "popular").stream().map(w -> (Object) card(r, w)).toList()));
        rails.add(m("id", "recommended", "title", "Рекомендуем", "items", sorted(r, "recommended").stream().map(w -> (Object) card(r, w)).toList()));
        return m("data", m("rails", rails));
    }

    static List<Work> sorted(Req r, String sort) {
        Comparator<Work> c = switch (sort) {
            case "popular" -> Comparator.comparingInt(Work::views).reversed();
            case "recommended" -> Comparator.comparingInt(Work::rating).reversed();
            case "title" -> Comparator.comparing(Work::title, RU);
            default -> Comparator.comparing(Work::date).reversed();
        };
        List<Work> ws = new ArrayList<>(r.d.works);
        ws.sort(c);
        return ws;
    }

    static Object listing(Req r, Predicate<Work> filter, Map<String, Object> extra) {
        String type = r.q("type", "all", "all", "audio", "video", "book");
        String material = r.q("material", "all", "all", "music", "lectures", "audiobooks");
        String sort = r.q("sort", "new", "new", "popular", "recommended", "title");
        int offset = r.qi("offset", 0, 0, 1_000_000), limit = r.qi("limit", 24, 1, 100);
        List<Work> ws = sorted(r, sort).stream().filter(filter).filter(w -> type.equals("all") || has(w, type))
            .filter(w -> material.equals("all") || material.equals(w.material())).toList();
        Map<String, Object> data = m("items", page(ws, offset, limit).stream().map(w -> (Object) card(r, w)).toList(),
            "pagination", pagination(ws.size(), offset, limit));
        data.putAll(extra);
        return m("data", data);
    }

    static Object authors(Req r, Matcher m) {
        String sort = r.q("sort", "popular", "new", "name", "popular");
        int offset = r.qi("offset", 0, 0, 1_000_000), limit = r.qi("limit", 30, 1, 100);
        List<Author> as = new ArrayList<>(r.d.authors);
        Map<Long, Integer> views = new HashMap<>();
        Map<Long, String> latest = new HashMap<>();
        for (Work w : r.d.works) {
            views.merge(w.author(), w.views(), Integer::sum);
            latest.merge(w.author(), w.date(), (a, b) -> a.compareTo(b) > 0 ? a : b);
        }
        as.sort(switch (sort) {
            case "name" -> Comparator.comparing(Author::name, RU);
            case "new" -> Comparator.comparing((Author a) -> latest.getOrDefault(a.id(), "")).reversed();
            default -> Comparator.comparingInt((Author a) -> views.getOrDefault(a.id(), 0)).reversed();
        });
        return m("data", m("authors", page(as, offset, limit).stream().map(a -> (Object) author(r, a)).toList(),
            "pagination", pagination(as.size(), offset, limit)));
    }

    static Object topicDetail(Req r, Matcher m) {
        Topic t = r.d.topic(Long.parseLong(m.group(1)));
        if (t == null) throw new Fail(404, "Тема не найдена.");
        List<Work> ws = r.d.works.stream().filter(w -> Arrays.stream(w.topics()).anyMatch(x -> x == t.id()
            || r.d.topic(x) != null && r.d.topic(x).parent() == t.id())).toList();
        String[] ref = t.bibleRef().split("/");
        Data.BBook b = r.d.bbook(ref[0]);
        String[] range = ref[2].split("-");
        int from = Integer.parseInt(range[0]), to = Integer.parseInt(range[range.length - 1]);
        List<Object> bibleBlocks = new ArrayList<>();
        for (int v = from; v <= to; v++) bibleBlocks.add(m("type", "paragraph", "runs", l(m("text", v + " ", "bold", true), m("text", b.text().get("st_text")[v - 1]))));
        Work video = ws.stream().filter(w -> has(w, "video")).findFirst().orElse(null);
        return m("data", m("topic", topic(r, t), "articleTitle", "О теме", "article", t.article(),
            "works", ws.stream().map(w -> (Object) card(r, w)).toList(),
            "relatedTopics", r.d.topics.stream().filter(x -> x.id() != t.id()).map(x -> (Object) topic(r, x)).toList(),
            "summaryBlocks", blocks(r, new String[]{t.summary()}, null, null), "articleBlocks", blocks(r, new String[]{t.article()}, null, null),
            "quoteSections", l(m("id", "quotes-" + t.id(), "title", "Цитаты", "quotes", l(m("id", t.id() * 10 + 1, "title", t.title(),
                "text", t.quote(), "imageUrl", r.img("topic-" + t.id()), "link", SITE + "/tema/" + t.slug() + "/",
                "textBlocks", blocks(r, new String[]{t.quote()}, null, null))))),
            "bibleTitle", "Писание", "bibleCitation", b.shortTitle() + " 1:" + from + "–" + to, "bibleBlocks", bibleBlocks,
            "video", video == null ? null : m("id", video.id(), "title", video.title(), "description", video.annotation(),
                "descriptionBlocks", blocks(r, new String[]{video.annotation()}, null, null)),
            "worksTitle", "Материалы по теме", "relatedTitle", "Другие темы"));
    }

    static Object cards(Req r, Matcher m) {
        String raw = r.q("ids");
        if (raw == null) throw new Fail(400, "Не указаны произведения.");
        List<Long> ids = Arrays.stream(raw.split(",")).map(String::trim).map(Long::parseLong).distinct().toList();
        if (ids.size() > 100 || ids.stream().anyMatch(x -> x <= 0)) throw new Fail(400, "Некорректный список произведений.");
        List<Object> items = new ArrayList<>(), missing = new ArrayList<>();
        for (long id : ids) {
            Work w = r.d.work(id);
            if (w == null) missing.add(id);
            else items.add(card(r, w));
        }
        return m("data", m("items", items, "unavailableIds", missing));
    }

    /** Works the user has positions or reading progress for, newest first: {Work, updatedAt ms}. */
    static List<Object[]> continued(Data d, Data.User u) {
        Map<Long, Long> at = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : Account.object(u.storage.get("dorvolia_file_positions")).entrySet()) {
            if (!(e.getValue() instanceof Map<?, ?> v)) continue;
            long work = num(v.get("workId"), 0);
            Work w = work > 0 ? d.work(work) : d.workOfFile(num(e.getKey(), 0));
            if (w != null) at.merge(w.id(), Account.time(v.get("updatedAt")), Math::max);
        }
        for (Map.Entry<String, Object> e : Account.object(u.storage.get("dorvolia_book_progress")).entrySet()) {
            if (!(e.getValue() instanceof Map<?, ?> v)) continue;
            Work w = d.workOfFile(num(e.getKey(), 0));
            Object t = v.get("updatedAt") != null ? v.get("updatedAt") : v.get("timestamp");
            if (w != null) at.merge(w.id(), Account.time(t), Math::max);
        }
        List<Object[]> out = new ArrayList<>();
        at.forEach((id, t) -> out.add(new Object[]{d.work(id), t}));
        out.sort(Comparator.comparingLong(x -> -(Long) x[1]));
        return out;
    }

    // ---- works ----

    static Work needWork(Req r, String id) {
        Work w = r.d.work(Long.parseLong(id));
        if (w == null) throw new Fail(404, "Произведение не найдено.");
        return w;
    }

    static Work resolveWork(Req r) {
        String href = r.q("href");
        if (href == null) throw new Fail(400, "Не указана ссылка.");
        String path;
        try {
            path = URI.create(href.trim()).getPath();
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "Некорректная ссылка.");
        }
        List<String> s = Arrays.stream(path == null ? new String[0] : path.split("/")).filter(x -> !x.isEmpty()).toList();
        Work w = null;
        for (int i = 0; i + 1 < s.size() && w == null; i++) {
            String head = s.get(i);
            long id = num(s.get(i + 1).split("-")[0], 0);
            if (id <= 0) continue;
            if (head.equals("work")) w = r.d.work(id);
            else if (List.of("audio", "video", "book", "books").contains(head)) w = r.d.workOfFile(id) != null ? r.d.workOfFile(id) : r.d.work(id);
        }
        for (Work x : r.d.works) if (w == null && s.contains(x.slug())) w = x;
        if (w == null) throw new Fail(404, "Произведение по ссылке не найдено.");
        return w;
    }

    static Map<String, Object> person(Req r, Author a) {
        return m("id", a.id(), "name", a.name(), "href", SITE + "/authors/" + a.id() + "/");
    }

    static Object workDoc(Req r, Work w) {
        Data d = r.d;
        String name = authorName(d, w), cover = r.img("work-" + w.id());
        Map<String, Object> playlists = new LinkedHashMap<>();
        for (String kind : List.of("audio", "video")) {
            List<Object> tracks = new ArrayList<>();
            for (Track t : w.tracks()) if (t.kind().equals(kind)) {
                String src = r.base + "/files/" + kind + "/" + t.fileId() + ".wav";
                tracks.add(m("id", kind + ":" + t.fileId(), "fileId", t.fileId(), "src", src, "title", t.title(), "artist", name,
                    "cover", cover, "durationSeconds", 1, "downloadUrl", src));
            }
            if (!tracks.isEmpty()) playlists.put(kind, m("id", "work:" + w.id() + ":" + kind, "title", w.title(), "tracks", tracks));
        }
        List<Object> books = new ArrayList<>();
        for (Book b : w.books()) {
            List<Object> formats = new ArrayList<>();
            if (b.fb2()) formats.add(m("key", "fb2", "label", "FB2", "url", r.base + "/files/book/" + b.fileId() + ".fb2", "readable", true));
            if (b.pdf()) formats.add(m("key", "pdf", "label", "PDF", "url", r.base + "/files/book/" + b.fileId() + ".pdf", "readable", true));
            books.add(m("fileId", b.fileId(), "title", b.title(), "notReadable", formats.isEmpty(), "formats", formats));
        }
        return m("work", m("id", w.id(), "title", w.title(), "description", m("annotationText", w.annotation(), "fullText", w.text()),
                "bigImageUrl", cover, "imageUrl", cover, "webUrl", SITE + "/work/" + w.id() + "/", "hasVideo", has(w, "video")),
            "author", person(r, d.author(w.author())),
            "coauthors", Arrays.stream(w.coauthors()).mapToObj(id -> (Object) person(r, d.author(id))).toList(),
            "playlists", playlists, "media", m("books", books),
            "categories", Arrays.stream(w.cats()).mapToObj(id -> (Object) m("id", id, "name", d.cat(id).title(),
                "href", SITE + "/catalog/" + d.cat(id).slug() + "/")).toList(),
            "related", m("authorOtherWorks", d.works.stream().filter(x -> x != w && byAuthor(x, w.author())).map(x -> (Object) card(r, x)).toList()));
    }

    static Object recommendations(Req r, Matcher m) {
        Work w = needWork(r, m.group(1));
        List<Work> others = new ArrayList<>(r.d.works.stream().filter(x -> x != w).toList());
        Map<Long, Integer> score = new HashMap<>();
        for (Work x : others) {
            int s = x.author() == w.author() ? 2 : 0;
            for (long c : x.cats()) if (Data.has(w.cats(), c)) s += 3;
            for (long t : x.topics()) if (Data.has(w.topics(), t)) s += 2;
            score.put(x.id(), s);
        }
        others.sort(Comparator.comparingInt((Work x) -> -score.get(x.id())).thenComparing(Comparator.comparingInt(Work::views).reversed()));
        return m("data", m("items", others.stream().limit(10).map(x -> (Object) card(r, x)).toList()));
    }

    static Map<String, Object> readerDoc(Req r, Work w, Book b) {
        String image = "/book-image/" + b.fileId() + "/cover.png";
        List<Object> toc = new ArrayList<>(), chapters = new ArrayList<>();
        for (int i = 0; i < b.chapters().size(); i++) {
            String[] ch = b.chapters().get(i);
            List<Object> paragraphs = new ArrayList<>();
            for (int j = 1; j < ch.length; j++) {
                if (ch[j].equals("[img]")) {
                    paragraphs.add(m("text", "", "spans", l(), "block", "normal", "imagePath", image));
                    continue;
                }
                List<Object> spans = new ArrayList<>();
                StringBuilder text = new StringBuilder();
                for (String[] run : Files.runs(ch[j])) {
                    Map<String, Object> span = switch (run[0]) {
                        case "b" -> m("text", run[1], "bold", true);
                        case "n" -> m("text", "[" + run[1] + "]", "footnoteText", b.notes()[Integer.parseInt(run[1]) - 1], "script", "super");
                        default -> m("text", run[1]);
                    };
                    text.append(span.get("text"));
                    spans.add(span);
                }
                paragraphs.add(m("text", text.toString(), "spans", spans, "block", "normal"));
            }
            chapters.add(m("index", i, "id", "ch" + (i + 1), "title", ch[0], "richParagraphs", paragraphs));
            toc.add(m("id", "ch" + (i + 1), "title", ch[0], "index", i));
        }
        return m("data", m("schemaVersion", 1,
            "book", m("id", b.fileId(), "workId", w.id(), "title", b.title(), "author", authorName(r.d, w),
                "contentVersion", "v1-" + sha(Json.write(chapters)).substring(0, 12), "totalChapters", chapters.size()),
            "toc", toc, "chapters", chapters,
            "assets", m(image, m("contentType", "image/png", "data", Base64.getEncoder().encodeToString(Files.png("work-" + w.id(), 64))))));
    }

    // ---- content ----

    static Map<String, Object> articlePage(Req r, Article a) {
        List<Object> notes = new ArrayList<>();
        for (int i = 0; i < a.notes().length; i++)
            notes.add(m("id", String.valueOf(i + 1), "blocks", blocks(r, new String[]{a.notes()[i]}, null, null)));
        return m("title", a.title(), "author", a.writerName(), "date", a.date(), "imageUrl", r.img("article-" + a.id()),
            "webUrl", SITE + url(a), "kind", a.kind(), "blocks", blocks(r, a.body(), "article-" + a.id(), a.title()), "footnotes", notes);
    }

    static Map<String, Object> resolveContent(Req r, boolean staticPage) {
        String href = r.q("href");
        if (href == null) throw new Fail(400, "Не указана ссылка.");
        String path;
        try {
            path = URI.create(href.trim()).getPath();
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "Некорректная ссылка.");
        }
        if (path == null || path.isEmpty()) path = "/";
        if (!path.endsWith("/")) path += "/";
        for (Data.Page p : r.d.pages)
            if (p.path().equals(path)) return m("title", p.title(), "webUrl", SITE + p.path(), "kind", "page",
                "blocks", blocks(r, p.body(), null, null), "footnotes", l());
        if (!staticPage) for (Article a : r.d.articles) {
            String[] s = path.split("/");
            if (url(a).equals(path) || s.length > 0 && s[s.length - 1].equals(a.slug())) return articlePage(r, a);
        }
        throw new Fail(404, staticPage ? "Страница не найдена." : "Статья не найдена.");
    }

    static List<Article> kind(Req r, String kind) {
        if (!List.of("blog", "bible", "fond_news", "fond_reports").contains(kind)) throw new Fail(404, "Неизвестный раздел.");
        return r.d.articles.stream().filter(a -> a.kind().equals(kind)).sorted(Comparator.comparing(Article::date).reversed()).toList();
    }

    static Object taxonomy(Req r, Matcher m) {
        Map<String, Object> cats = new LinkedHashMap<>(), tags = new LinkedHashMap<>(), writers = new LinkedHashMap<>();
        for (Article a : kind(r, m.group(1))) {
            for (String[] c : a.cats()) cats.putIfAbsent(c[0], m("slug", c[0], "title", c[1]));
            for (String[] t : a.tags()) tags.putIfAbsent(t[0], m("slug", t[0], "title", t[1]));
            if (a.writer() != null) writers.putIfAbsent(a.writer(), m("slug", a.writer(), "title", a.writerName()));
        }
        return m("data", m("categories", new ArrayList<>(cats.values()), "tags", new ArrayList<>(tags.values()),
            "authors", new ArrayList<>(writers.values())));
    }

    static Object publications(Req r, Matcher m) {
        List<Article> as = kind(r, m.group(1));
        String taxonomy = r.q("taxonomy", null, "category", "post_tag", "writer"), slug = r.q("slug");
        if (taxonomy != null && slug != null) as = as.stream().filter(a -> switch (taxonomy) {
            case "category" -> Arrays.stream(a.cats()).anyMatch(c -> c[0].equals(slug));
            case "post_tag" -> Arrays.stream(a.tags()).anyMatch(c -> c[0].equals(slug));
            default -> slug.equals(a.writer());
        }).toList();
        int offset = r.qi("offset", 0, 0, 1_000_000), limit = r.qi("limit", 12, 1, 50);
        boolean more = offset + limit < as.size();
        return m("data", m("items", page(as, offset, limit).stream().map(a -> (Object) articleItem(r, a)).toList(),
            "hasMore", more, "nextOffset", more ? offset + limit : Json.NULL, "partial", false));
    }
}
