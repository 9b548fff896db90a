// Backend stand-in for local runs and tests (not the real service): Bible translation documents
// (shaped as the app's parser reads them, blanked keys included), MyBible modules, passages,
// reading plan, search, previews and the user's module library.
package stubs.backend;

import static stubs.backend.BackendStub.*;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubs.backend.Data.BBook;
import stubs.backend.Data.Module;

/**
 * Registers HTTP routes on the BackendStub that answer from the in-memory Data: translation
 * documents, MyBible module lists, passages with optional material, commentary, dictionary and
 * cross-reference sections, reading-plan days, verse search, reference previews, and upload and
 * deletion of a user's modules. Every book holds only chapter 1, so any other chapter gives a 404
 * or an error entry. An upload is checked only by its file extension and leading bytes; the module
 * records its name, kind and size, and the file bytes are not kept.
 */
final class Bible {
    static final Map<String, String> TRANSLATIONS = Map.of("st_text", "Синодальный перевод",
        "nrt", "Новый русский перевод (стенд: пересказ)", "csya_old", "Церковнославянский");
    static final List<String> CODES = List.of("st_text", "nrt", "csya_old");
    static final Pattern REF = Pattern.compile("^\\s*(.+?)\\.?\\s*(\\d+)(?::(\\d+)(?:\\s*[-–—]\\s*(\\d+))?)?\\s*$");

    private Bible() {}

    static void register(BackendStub s) {
        s.on("GET", "/api/app/v1/bible/translations/([a-z_]+)/document", (r, m) -> {
            if (!CODES.contains(m.group(1))) throw new Fail(404, "Перевод не найден.");
            return etagged(r, document(r.d, m.group(1)));
        });
        s.on("GET", "/bible-reader/api/modules/", Bible::choices);
        s.on("GET", "/bible-reader/api/modules/passage/", Bible::passage);
        s.on("GET", "/api/bible/modules/(\\d+)/chapter/(\\d+)/(\\d+)/", (r, m) -> {
            r.user();
            Module mod = r.d.module(m.group(1));
            if (mod == null || !mod.type().equals("bible")) throw new Fail(404, "Модуль Библии не найден.");
            BBook b = r.d.bbook(Integer.parseInt(m.group(2)));
            if (b == null || !m.group(3).equals("1")) throw new Fail(404, "Глава отсутствует в модуле.");
            String[] text = b.text().get(mod.translation());
            List<Object> verses = new ArrayList<>();
            for (int v = 1; v <= text.length; v++) verses.add(m("verse", v, "text", text[v - 1]));
            return m("verses", verses, "stories", l(m("verse", 1, "title", b.story())));
        });
        s.on("GET", "/bible-reader/api/modules/reading-plan/", Bible::plan);
        s.on("GET", "/bible-reader/api/search/", Bible::search);
        s.on("GET", "/bible-reader/api/preview/", Bible::preview);
        s.on("GET", "/api/bible/modules/", (r, m) -> {
            Data.User u = r.needUser();
            List<Object> list = new ArrayList<>();
            for (Module x : r.d.modules)
                list.add(m("userModuleId", x.id(), "displayName", x.title(), "moduleKind", x.type(), "status", "ready", "isPermanent", true));
            list.addAll(u.bibleModules);
            return m("userModules", list);
        });
        s.on("POST", "/api/bible/modules/upload/", Bible::upload);
        s.on("DELETE", "/api/bible/modules/(\\d+)/", (r, m) -> {
            Data.User u = r.needUser();
            if (r.d.module(m.group(1)) != null) throw new Fail(403, "Встроенный модуль нельзя удалить.");
            if (!u.bibleModules.removeIf(x -> m.group(1).equals(x.get("userModuleId")))) throw new Fail(404, "Модуль не найден.");
            return m("ok", true, "deleted", m.group(1));
        });
    }

    static String[] text(BBook b, String code) { return b.text().get(CODES.contains(code) ? code : "st_text"); }

    static Map<String, Object> document(Data d, String code) {
        List<Object> books = new ArrayList<>();
        for (BBook b : d.bible) {
            List<Object> verses = new ArrayList<>();
            String[] text = b.text().get(code);
            // The app's parser reads the verse id under a blanked key (getInt("")) and accepts only a
            // version matching its blanked Regex(""), so the document carries "" for both.
            for (int v = 1; v <= text.length; v++) verses.add(m("number", v, "", b.number() * 100_000 + 1000 + v, "text", text[v - 1]));
            books.add(m("slug", b.slug(), "title", b.title(), "shortTitle", b.shortTitle(), "testament", b.testament(),
                "moduleBookNumber", b.number(), "chapters", l(m("number", 1, "verses", verses))));
        }
        return m("data", m("schemaVersion", 1, "translation", code, "version", "", "books", books));
    }

    static Map<String, Object> module(Module x) { return m("id", x.id(), "title", x.title(), "abbreviation", x.abbreviation()); }

    static Object choices(Req r, Matcher m) {
        Data.User u = r.user();
        Map<String, Object> choices = m("bible", l(), "commentary", l(), "dictionary", l(), "crossReference", l(), "readingPlan", l());
        for (Module x : r.d.modules) {
            List<Object> books = new ArrayList<>();
            if (!x.type().equals("readingPlan") && !x.type().equals("dictionary")) for (BBook b : r.d.bible)
                books.add(m("readerSlug", b.slug(), "title", b.title(), "shortTitle", b.shortTitle(), "bookNumber", b.number(),
                    "readerBookOrder", b.order(), "chapterCount", 1));
            Map<String, Object> item = m("userModuleId", x.id(), "title", x.title(), "isDefault", x.id().equals("1"), "books", books);
            if (x.type().equals("readingPlan")) {
                List<Object> days = new ArrayList<>();
                for (int i = 1; i <= r.d.plan.size(); i++) days.add(i);
                item.putAll(m("readingPlanDays", days, "readingPlanDayCount", days.size(), "readingPlanMinDay", 1, "readingPlanMaxDay", days.size()));
            }
            @SuppressWarnings("unchecked") List<Object> bucket = (List<Object>) choices.get(x.type());
            bucket.add(item);
        }
        return m("isGuest", u == null, "choices", choices);
    }

    static List<Module> ids(Req r, String param, String type, List<String> missing) {
        List<Module> out = new ArrayList<>();
        if (r.q(param) == null) return out;
        for (String id : r.q(param).split(",")) {
            Module x = r.d.module(id.trim());
            if (x != null && x.type().equals(type)) out.add(x);
            else missing.add(id.trim());
        }
        return out;
    }

    static Object passage(Req r, Matcher m) {
        r.user();
        BBook b = r.d.bbook(r.qi("bookNumber", 0, 0, 9999));
        int chapter = r.qi("chapter", 0, 0, 200);
        if (b == null || chapter != 1) {
            String error = "Глава отсутствует в модуле.";
            return m("bible", m("error", error));
        }
        int count = b.text().get("st_text").length;
        int from = r.qi("from", 1, 1, count), to = r.qi("to", count, from, count);
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        Module main = r.d.module(r.q("bibleModuleId") == null ? "1" : r.q("bibleModuleId"));
        out.put("bible", main == null || !main.type().equals("bible") ? m("error", "Модуль Библии не найден.")
            : m("data", m("module", module(main), "verses", verses(b, main.translation(), from, to))));
        List<String> missing = new ArrayList<>();
        if (r.q("bibleMaterialsModuleIds") != null) {
            List<Object> mods = new ArrayList<>();
            for (Module x : ids(r, "bibleMaterialsModuleIds", "bible", missing))
                mods.add(m("module", module(x), "verses", verses(b, x.translation(), from, to)));
            out.put("bibleMaterials", section(m("modules", mods), missing));
        }
        if (r.q("commentaryModuleIds") != null) {
            List<Object> items = new ArrayList<>();
            for (Module x : ids(r, "commentaryModuleIds", "commentary", missing))
                for (Data.Comment c : r.d.comments) if (c.book() == b.number() && c.chapter() == 1 && c.from() <= to && c.to() >= from)
                    items.add(m("module", module(x), "text", c.text(), "verseFrom", c.from(), "verseTo", c.to(), "chapterFrom", 1, "chapterTo", 1));
            out.put("commentaries", section(m("items", items), missing));
        }
        if (r.q("dictionaryModuleIds") != null) {
            List<Object> entries = new ArrayList<>(), found = new ArrayList<>();
            String word = r.q("word");
            for (Module x : ids(r, "dictionaryModuleIds", "dictionary", missing)) {
                r.d.dictionary.forEach((topic, def) -> {
                    for (int v = from; v <= to; v++) if (stems(b.text().get("st_text")[v - 1]).contains(stem(topic))) {
                        entries.add(m("topic", topic, "module", module(x), "definitionPlain", def, "verse", v));
                        break;
                    }
                    if (word != null && Catalog.norm(topic).startsWith(Catalog.norm(word)))
                        found.add(m("topic", topic, "module", module(x), "definitionPlain", def));
                });
            }
            out.put("dictionary", section(m("entries", entries, "search", m("results", found)), missing));
        }
        if (r.q("crossReferenceModuleIds") != null) {
            List<Object> mods = new ArrayList<>();
            for (Module x : ids(r, "crossReferenceModuleIds", "crossReference", missing)) {
                List<Object> vs = new ArrayList<>();
                for (int v = from; v <= to; v++) {
                    List<Object> refs = new ArrayList<>();
                    for (Data.Ref ref : r.d.refs) if (ref.book() == b.number() && ref.chapter() == 1 && ref.verse() == v)
                        refs.add(m("displayLabel", ref.label(), "href", ref.href()));
                    if (!refs.isEmpty()) vs.add(m("verse", v, "references", refs));
                }
                mods.add(m("module", module(x), "verses", vs));
            }
            out.put("crossReferences", section(m("modules", mods), missing));
        }
        return out;
    }

    private static Map<String, Object> section(Map<String, Object> data, List<String> missing) {
        if (missing.isEmpty()) return m("data", data);
        Map<String, Object> out = m("error", "Модуль не найден: " + String.join(", ", missing));
        missing.clear();
        return out;
    }

    static List<Object> verses(BBook b, String code, int from, int to) {
        List<Object> out = new ArrayList<>();
        String[] text = text(b, code);
        for (int v = from; v <= to && v <= text.length; v++) out.add(m("verse", v, "text", text[v - 1]));
        return out;
    }

    static String stem(String word) {
        String w = Catalog.norm(word);
        return w.length() <= 4 ? w : w.substring(0, Math.max(4, w.length() - 2));
    }

    static List<String> stems(String text) {
        List<String> out = new ArrayList<>();
        for (String w : Catalog.norm(text).split("[^\\p{L}]+")) if (!w.isEmpty()) out.add(w);
        return out.stream().map(Bible::stem).toList();
    }

    static String label(BBook b, int from, int to) { return b.shortTitle() + " 1:" + from + (to > from ? "–" + to : ""); }

    static String path(BBook b, int from, int to) { return "/bible-reader/" + b.slug() + "/1/" + from + (to > from ? "-" + to : "") + "/"; }

    static Object plan(Req r, Matcher m) {
        Data.User u = r.user();
        if (u == null) return m("authenticated", false);
        Module mod = r.d.module(r.q("moduleId") == null ? "" : r.q("moduleId"));
        if (mod == null || !mod.type().equals("readingPlan")) throw new Fail(404, "План чтения не найден.");
        int day = r.qi("day", 1, 1, 100_000);
        if (day > r.d.plan.size()) throw new Fail(404, "В плане нет дня " + day + ".");
        Module main = r.q("bibleModuleId") == null ? null : r.d.module(r.q("bibleModuleId"));
        String code = main != null && main.translation() != null ? main.translation() : r.q("translation", "st_text");
        Object[] p = r.d.plan.get(day - 1);
        BBook b = r.d.bbook((String) p[0]);
        int from = (Integer) p[1], to = (Integer) p[2];
        String[] text = text(b, code);
        return m("authenticated", true, "dayNumber", day, "prevDayNumber", day > 1 ? day - 1 : null,
            "nextDayNumber", day < r.d.plan.size() ? day + 1 : null,
            "items", l(m("displayLabel", label(b, from, to), "passageText", String.join(" ", Arrays.copyOfRange(text, from - 1, to)),
                "href", path(b, from, to))));
    }

    static Object search(Req r, Matcher m) {
        r.user();
        String q = r.q("q");
        if (q == null) throw new Fail(400, "Пустой запрос.");
        boolean exact = "true".equals(r.q("exact"));
        Module main = r.q("bibleModuleId") == null ? null : r.d.module(r.q("bibleModuleId"));
        String code = main != null && main.translation() != null ? main.translation() : r.q("translation", "st_text");
        String book = r.q("book");
        List<String> words = stems(q);
        List<Object> results = new ArrayList<>();
        for (BBook b : r.d.bible) {
            if (book != null && !book.equals(b.slug())) continue;
            String[] text = text(b, code);
            for (int v = 1; v <= text.length; v++) {
                boolean hit = exact ? Catalog.norm(text[v - 1]).contains(Catalog.norm(q)) : !words.isEmpty() && stems(text[v - 1]).containsAll(words);
                if (hit) results.add(m("title", label(b, v, v), "description", text[v - 1], "path", path(b, v, v), "type", "verse"));
            }
        }
        return m("results", results.stream().limit(100).toList());
    }

    static Object preview(Req r, Matcher m) {
        String ref = r.q("ref");
        if (ref == null || ref.length() < 3 || ref.length() > 160) throw new Fail(400, "Некорректная библейская ссылка.");
        Matcher g = REF.matcher(ref);
        if (!g.matches()) throw new Fail(400, "Некорректная библейская ссылка.");
        String name = Catalog.norm(g.group(1)).replace(".", "").replace(" ", "");
        BBook b = r.d.bible.stream().filter(y -> List.of(y.slug(), Catalog.norm(y.shortTitle()).replace(".", ""))
            .contains(name) || Catalog.norm(y.title()).replace(" ", "").startsWith(name)).findFirst().orElse(null);
        int chapter = Integer.parseInt(g.group(2)), from = g.group(3) == null ? 1 : Integer.parseInt(g.group(3));
        int to = g.group(4) != null ? Integer.parseInt(g.group(4)) : g.group(3) == null ? Integer.MAX_VALUE : from;
        if (b == null) throw new Fail(404, "Книга не найдена.");
        int count = b.text().get("st_text").length;
        if (chapter != 1 || from < 1 || from > count || to < from) throw new Fail(404, "Такого места нет в тексте стенда.");
        int end = Math.min(to, count);
        List<Object> translations = new ArrayList<>(), chapterItems = new ArrayList<>(), parallels = new ArrayList<>();
        for (String code : CODES) translations.add(m("code", code, "title", TRANSLATIONS.get(code), "items", items(b, code, from, end)));
        String[] st = b.text().get("st_text");
        for (int v = 1; v <= count; v++) chapterItems.add(m("label", String.valueOf(v), "text", st[v - 1], "isHighlighted", v >= from && v <= end));
        for (Data.Ref x : r.d.refs) if (x.book() == b.number() && x.verse() >= from && x.verse() <= end) {
            String[] s = x.href().split("/");
            BBook target = r.d.bbook(s[2]);
            String[] range = s[4].split("-");
            int a = Integer.parseInt(range[0]), z = Integer.parseInt(range[range.length - 1]);
            String text = target == null ? null : String.join(" ", Arrays.copyOfRange(target.text().get("st_text"), a - 1, z));
            parallels.add(m("reference", x.label(), "text", text, "canonicalPath", x.href()));
        }
        return m("reference", label(b, from, end), "canonicalPath", path(b, from, end), "items", items(b, "st_text", from, end),
            "translationTitle", TRANSLATIONS.get("st_text"), "defaultTranslationCode", "st_text", "translations", translations,
            "parallels", parallels, "chapter", m("reference", b.shortTitle() + " 1", "items", chapterItems), "truncated", false,
            "modulePassage", m("bookNumber", b.number(), "chapter", 1, "from", from, "to", end));
    }

    static List<Object> items(BBook b, String code, int from, int to) {
        List<Object> out = new ArrayList<>();
        String[] text = b.text().get(code);
        for (int v = from; v <= to; v++) out.add(m("label", String.valueOf(v), "text", text[v - 1], "isHighlighted", true));
        return out;
    }

    static Object upload(Req r, Matcher m) {
        Data.User u = r.needUser();
        byte[] body = r.body;
        int split = -1;
        for (int i = 0; i + 3 < body.length && i < 4096; i++)
            if (body[i] == '\r' && body[i + 1] == '\n' && body[i + 2] == '\r' && body[i + 3] == '\n') { split = i; break; }
        if (split < 0) throw new Fail(400, "Нет заголовка загрузки.");
        String head = new String(body, 0, split, StandardCharsets.UTF_8);
        Matcher star = Pattern.compile("filename\\*=UTF-8''([^;\\r\\n]+)").matcher(head), plain = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
        String name = star.find() ? URLDecoder.decode(star.group(1), StandardCharsets.UTF_8) : plain.find() ? plain.group(1) : null;
        if (name == null || name.isBlank()) throw new Fail(400, "Не указано имя файла.");
        byte[] file = Arrays.copyOfRange(body, split + 4, body.length);
        String lower = name.toLowerCase(Locale.ROOT), ext = lower.substring(lower.lastIndexOf('.') + 1);
        boolean sqlite = new String(file, 0, Math.min(16, file.length), StandardCharsets.ISO_8859_1).equals("SQLite format 3\0");
        boolean zip = file.length >= 4 && file[0] == 'P' && file[1] == 'K' && file[2] == 3 && file[3] == 4;
        if (!(ext.equals("zip") ? zip : (ext.equals("sqlite") || ext.equals("sqlite3")) && sqlite))
            throw new Fail(400, "Файл не похож на модуль MyBible (SQLite или ZIP).");
        if (u.bibleModules.size() >= 20) throw new Fail(409, "Достигнут предел в 20 модулей.");
        String kind = lower.contains("commentar") ? "commentary" : lower.contains("dict") ? "dictionary"
            : lower.contains("crossref") || lower.contains("xref") ? "crossReference" : lower.contains("plan") ? "readingPlan" : "bible";
        long id = 100;
        for (Map<String, Object> x : u.bibleModules) id = Math.max(id, num(x.get("userModuleId"), 0) + 1);
        Map<String, Object> module = m("userModuleId", String.valueOf(id), "displayName", name.replaceFirst("\\.[^.]+$", ""),
            "originalFileName", name, "moduleKind", kind, "status", "uploaded", "isPermanent", false, "size", file.length);
        u.bibleModules.add(module);
        return m("ok", true, "userModule", module);
    }
}
