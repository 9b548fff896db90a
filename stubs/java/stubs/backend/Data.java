// Backend stand-in for local runs and tests (not the real service): its small data set and the
// state it keeps while running (users, tokens, stored account state, push installations).
package stubs.backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds an in-memory data set that the constructor builds once. Catalogue lists made with List.of
 * cannot be changed: authors, categories, topics, releases, modules, commentary, dictionary,
 * references, reading plan and mailings. Works, articles, pages, campaigns, payments, messages,
 * Bible books, users, tokens and installations are mutable lists and maps that the constructor
 * seeds. Payment and message timestamps are counted back from the instant the object was created,
 * so they shift with each run. The lookup helpers scan their list in order and return the first
 * match or null, and inCategory follows parent links until it reaches 0 or an unknown category.
 */
final class Data {
    record Author(long id, String slug, String name, String bio) {}
    record Cat(long id, String slug, String title, String description, long parent) {}
    record Topic(long id, String slug, String title, String summary, long parent, String article, String quote, String bibleRef) {}
    record Track(long fileId, String kind, String title, int freq) {}
    /** chapters: each array is {title, paragraph...}; "*x*" is bold, "[^n]" a note from notes. */
    record Book(long fileId, String title, boolean fb2, boolean pdf, List<String[]> chapters, String[] notes) {}
    record Work(long id, String slug, String title, long author, long[] coauthors, long[] cats, long[] topics, String material,
                String date, int views, int rating, String annotation, String text, List<Track> tracks, List<Book> books) {}
    record Article(long id, String kind, String slug, String title, String writer, String writerName, String date,
                   String[][] cats, String[][] tags, String[] body, String[] notes, long campaign) {}
    record Page(String path, String title, String[] body) {}
    record Campaign(long id, String kind, String status, String title, String subtitle, String summary, String region,
                    long need, long collected, long programme, boolean urgent, String begin, String end, int recurring) {}
    record Pay(long id, String type, String dir, long amount, String at, String payer, String desc, long recipient,
               long payerRecipient, String userId, boolean recurring, boolean separated) {}
    record Msg(long id, String category, String title, String body, String url, Instant published) {}
    record Release(int code, String name, String notes, boolean required) {}
    record BBook(String slug, String title, String shortTitle, String testament, int number, double order, String story,
                 Map<String, String[]> text) {}
    record Module(String id, String type, String title, String abbreviation, String translation) {}
    record Comment(int book, int chapter, int from, int to, String text) {}
    record Ref(int book, int chapter, int verse, String label, String href) {}

    static final class Sub {
        long id, recipient; long amount; String period; boolean active; Instant updatedAt;
        Sub(long id, long recipient, long amount, String period, boolean active) {
            this.id = id; this.recipient = recipient; this.amount = amount; this.period = period; this.active = active;
            this.updatedAt = Instant.now();
        }
    }

    static final class User {
        final String id, email, password, first, last;
        final boolean verified;
        final List<String> roles;
        final List<Sub> subs = new ArrayList<>();
        final Map<Long, boolean[]> mailings = new HashMap<>(); // {emailActive, emailPending, maxActive}
        boolean maxLinked, maxPending; String maxCode; List<String> maxTopics = new ArrayList<>();
        final Map<String, Object> storage = new LinkedHashMap<>(), keyMeta = new LinkedHashMap<>(), removals = new LinkedHashMap<>();
        int storageVersion = 1;
        final List<Map<String, Object>> bibleModules = new ArrayList<>();

        User(String id, String email, String password, String first, String last, boolean verified, String... roles) {
            this.id = id; this.email = email; this.password = password; this.first = first; this.last = last;
            this.verified = verified; this.roles = List.of(roles);
        }
    }

    static final class Installation {
        final String id, secret; String fid, appVersion; boolean enabled, media, fund, announcements;
        final Map<Long, Instant> received = new HashMap<>(), opened = new HashMap<>();
        Installation(String id, String secret) { this.id = id; this.secret = secret; }
    }

    final Instant started = Instant.now();
    final LocalDate today = LocalDate.now(ZoneOffset.UTC);

    final List<Author> authors = List.of(
        new Author(1, "ivan-petrov", "Иван Петров", "Священник, ведущий бесед о молитве и видеодневника «Жизнь Предания»."),
        new Author(2, "mariya-sokolova", "Мария Соколова", "Регент хора, собирает и записывает песнопения Великого поста."),
        new Author(3, "petr-lebedev", "Пётр Лебедев", "Историк, читает лекции по истории Церкви."),
        new Author(4, "anna-volkova", "Анна Волкова", "Писательница и чтец, автор сказаний для семейного чтения."));

    final List<Cat> cats = List.of(
        new Cat(1, "lekcii", "Лекции", "Курсы и отдельные лекции.", 0),
        new Cat(11, "bogoslovie", "Богословие", "Беседы о вере и молитве.", 1),
        new Cat(12, "istoriya", "История", "История Церкви и видеодневники.", 1),
        new Cat(2, "muzyka", "Музыка", "Церковные песнопения.", 0),
        new Cat(3, "knigi", "Книги", "Книги и аудиокниги.", 0));

    final List<Topic> topics = List.of(
        new Topic(1, "molitva", "Молитва", "Как молиться и зачем.", 0,
            "Молитва — разговор человека с Богом. В этой теме собраны беседы, книги и видео о том, как начать молиться и не бросить.",
            "Молитва начинается с внимания.", "jn/1/1-3"),
        new Topic(3, "utrennee-pravilo", "Утреннее правило", "С чего начать день.", 1,
            "Несколько минут утренней молитвы задают тон всему дню.", "Начните с малого.", "ps/1/1-2"),
        new Topic(2, "post", "Пост", "Время тишины и собранности.", 0,
            "Пост — не диета, а время, когда человек учится собранности и вниманию к ближним.", "Пост — время тишины.", "ps/1/1-3"));

    final List<Work> works = new ArrayList<>();
    final List<Article> articles = new ArrayList<>();
    final List<Page> pages = new ArrayList<>();
    final List<Campaign> campaigns = new ArrayList<>();
    final List<Pay> payments = new ArrayList<>();
    final List<Msg> messages = new ArrayList<>();
    final List<Release> releases = List.of(
        new Release(44, "0.1.3", "Первая версия для проверки.", false),
        new Release(45, "0.1.4", "Исправлены ошибки плеера и синхронизации.", false),
        new Release(50, "0.2.0", "Библия с модулями MyBible, новые виджеты.", false));
    final List<BBook> bible = new ArrayList<>();
    final List<Module> modules = List.of(
        new Module("1", "bible", "Синодальный перевод (MyBible)", "RST", "st_text"),
        new Module("6", "bible", "Церковнославянский (MyBible)", "ЦСЯ", "csya_old"),
        new Module("2", "commentary", "Толкования (стенд)", "ТЛК", null),
        new Module("3", "dictionary", "Словарь (стенд)", "СЛ", null),
        new Module("4", "crossReference", "Параллельные места", "ПМ", null),
        new Module("5", "readingPlan", "Неделя с Писанием", "ПЛ", null));
    final List<Comment> comments = List.of(
        new Comment(500, 1, 1, 1, "«Слово» здесь — имя Сына Божия: через Него Бог говорит с миром."),
        new Comment(500, 1, 4, 5, "Жизнь и свет — два образа, к которым евангелист вернётся ещё не раз."),
        new Comment(230, 1, 1, 3, "Псалом открывает Псалтирь и ставит рядом два пути человека."),
        new Comment(10, 1, 1, 1, "Первая строка Библии говорит о начале всего, что существует."));
    final Map<String, String> dictionary = new LinkedHashMap<>(Map.of(
        "Слово", "Имя Сына Божия у евангелиста Иоанна; также речь, обращённая к человеку.",
        "Свет", "Образ истины и жизни, противоположный тьме.",
        "Закон", "Откровение воли Божией, данное народу Израиля.",
        "Начало", "Исток всего, что существует; первое слово Книги Бытия и Евангелия от Иоанна.",
        "Бездна", "Глубина вод, образ неустроенного мира до творения."));
    final List<Ref> refs = List.of(
        new Ref(500, 1, 1, "Быт. 1:1", "/bible-reader/gn/1/1/"),
        new Ref(10, 1, 1, "Ин. 1:1–3", "/bible-reader/jn/1/1-3/"),
        new Ref(10, 1, 3, "Ин. 1:5", "/bible-reader/jn/1/5/"),
        new Ref(230, 1, 3, "Иер. 17:8", "/bible-reader/jer/17/8/"));
    /** Reading plan: day -> {book slug, from, to}. */
    final List<Object[]> plan = List.of(new Object[]{"gn", 1, 3}, new Object[]{"ps", 1, 3}, new Object[]{"jn", 1, 3},
        new Object[]{"jn", 4, 5}, new Object[]{"gn", 1, 2}, new Object[]{"ps", 1, 2});
    final List<Object[]> mailings = List.of(
        new Object[]{1L, "Новости фонда", "Раз в неделю о том, кому помогли.", 7, 52},
        new Object[]{2L, "Чтение на неделю", "Отрывок Писания и короткое толкование.", 7, 30},
        new Object[]{3L, "Новое в медиатеке", "Новые беседы, книги и выпуски.", 14, 12});
    final List<String[]> maxTopics = List.of(
        new String[]{"news", "Новости фонда", "Коротко о главном раз в неделю."},
        new String[]{"recipients", "Мои подопечные", "Новости сборов, которые вы поддержали."},
        new String[]{"media", "Медиатека", "Новые выпуски и книги."});

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Installation> installations = new HashMap<>();
    static final long GENERAL = 1000, FOUNDATION = 1001;

    Data() {
        works.add(new Work(1, "besedy-o-molitve", "Беседы о молитве", 1, new long[0], new long[]{11}, new long[]{1, 3}, "lectures",
            "2025-05-12T09:00:00Z", 1500, 9, "Две беседы о том, зачем молиться и как говорить с Богом своими словами.",
            "Две беседы о том, зачем молиться и как говорить с Богом своими словами. К беседам приложен текст в FB2 и PDF.",
            List.of(new Track(101, "audio", "Беседа первая. Зачем молиться", 440), new Track(102, "audio", "Беседа вторая. Своими словами", 494)),
            List.of(new Book(301, "Беседы о молитве (текст)", true, true, List.of(
                new String[]{"Беседа первая. Зачем молиться",
                    "Молитва начинается не со слов, а с *внимания*. Прежде чем говорить, человек учится слушать тишину в себе.",
                    "Многие откладывают молитву до лучших времён, когда станет спокойнее. Но спокойнее обычно становится именно после молитвы.[^1]",
                    "Начните с малого: несколько минут утром и вечером, без спешки и без подсчёта прочитанного."},
                new String[]{"Беседа вторая. Своими словами",
                    "Готовые молитвы дают язык, которым говорили поколения. Но рядом с ними всегда есть место для простых собственных слов.",
                    "Скажите о том, что тревожит, о тех, кого любите, и о том, за что *благодарны*.", "[img]"},
                new String[]{"Вместо заключения", "Молитва — не обязанность, которую нужно выполнить, а разговор, который хочется продолжить."}),
                new String[]{"Эту мысль часто повторяют опытные духовники."}))));
        works.add(new Work(2, "zhizn-predaniya-1", "Жизнь Предания. Выпуск 1", 1, new long[0], new long[]{12}, new long[]{2}, null,
            "2025-06-01T09:00:00Z", 800, 7, "Видеодневник: дорога к монастырю.", null,
            List.of(new Track(201, "video", "Выпуск 1. Дорога к монастырю", 523)), List.of()));
        works.add(new Work(3, "pesnopeniya-posta", "Песнопения Великого поста", 2, new long[0], new long[]{2}, new long[]{2}, "music",
            "2025-03-03T09:00:00Z", 2300, 8, "Записи хора: песнопения, которые звучат в храме Великим постом.", null,
            List.of(new Track(103, "audio", "Покаяния отверзи ми двери", 587), new Track(104, "audio", "На реках Вавилонских", 659)), List.of()));
        List<Track> course = new ArrayList<>(List.of(new Track(105, "audio", "Лекция 1. Апостольский век", 330)));
        for (int k = 2; k <= 30; k++) course.add(new Track(109 + k, "audio", "Лекция " + k, 330 + 10 * k));
        works.add(new Work(4, "istoriya-cerkvi-1", "История Церкви. Часть первая", 3, new long[]{2}, new long[]{12}, new long[0], "lectures",
            "2024-11-20T09:00:00Z", 950, 6, "Курс лекций: апостольский век.", null,
            course,
            List.of(new Book(302, "Конспект лекций", false, true, List.of(), new String[0]))));
        works.add(new Work(5, "skazanie-o-grade", "Сказание о тихом граде", 4, new long[0], new long[]{3}, new long[]{3}, "audiobooks",
            "2025-04-15T09:00:00Z", 600, 10, "Сказание для семейного чтения: книга и её чтение вслух.", null,
            List.of(new Track(106, "audio", "Глава первая (чтение)", 392)),
            List.of(new Book(303, "Сказание о тихом граде", true, true, List.of(
                new String[]{"Глава первая. Озеро",
                    "За дальними лесами лежало озеро, такое тихое, что в нём отражались даже самые робкие звёзды.",
                    "Старики говорили, что на дне его стоит город, и в ясные вечера оттуда слышен звон колоколов."},
                new String[]{"Глава вторая. Путник",
                    "Однажды к берегу пришёл путник. Он долго смотрел на воду, а потом снял шапку и *поклонился*.",
                    "— Не ищи город глазами, — сказал ему рыбак. — Его находят сердцем."}), new String[0]))));
        works.add(new Work(6, "zhizn-predaniya-2", "Жизнь Предания. Выпуск 2", 1, new long[0], new long[]{12}, new long[]{1}, null,
            "2025-06-20T09:00:00Z", 400, 5, "Видеодневник: разговор о молитве.", null,
            List.of(new Track(202, "video", "Выпуск 2. Разговор о молитве", 554)), List.of()));

        String[][] beginners = {{"nachalo", "Для начинающих"}}, life = {{"zhizn", "Жизнь"}}, news = {{"news", "Новости"}};
        articles.add(new Article(1, "blog", "kak-chitat-evangelie", "Как начать читать Евангелие", "irina-klimova", "Ирина Климова",
            "2025-06-18T08:00:00Z", beginners, new String[][]{{"evangelie", "Евангелие"}}, new String[]{
                "Многие открывают Евангелие и откладывают его через несколько страниц. Это нормально: *начать* всегда труднее всего.",
                "## С чего начать",
                "- Читайте по одной главе в день.",
                "- Начните с Евангелия от Марка: оно самое короткое.[^1]",
                "> Не торопитесь: лучше одна глава с вниманием, чем десять без него.",
                "Через месяц вы удивитесь, как много прочитали."}, new String[]{"В нём шестнадцать глав."}, 0));
        articles.add(new Article(2, "blog", "tishina-v-gorode", "Тишина в большом городе", "sergey-orlov", "Сергей Орлов",
            "2025-06-10T08:00:00Z", life, new String[][]{{"molitva", "Молитва"}}, new String[]{
                "Город почти не бывает тихим. Но тишина — это не только отсутствие шума.",
                "Несколько минут утром без телефона меняют весь день.",
                "[img]"}, new String[0], 0));
        articles.add(new Article(3, "bible", "prolog-ioanna", "Пролог Евангелия от Иоанна", "irina-klimova", "Ирина Климова",
            "2025-05-30T08:00:00Z", new String[][]{{"evangelie", "Евангелие"}}, new String[][]{{"ioann", "Иоанн"}}, new String[]{
                "Евангелие от Иоанна начинается не с рождения, а с вечности: «В начале было Слово».",
                "## Слово и свет",
                "Евангелист говорит о Слове, через Которое всё начало быть, и о свете, который светит во тьме."}, new String[0], 0));
        articles.add(new Article(4, "fond_news", "sobrali-dlya-mashi", "Собрали больше половины на операцию для Маши", null, "Фонд",
            "2025-06-15T08:00:00Z", news, new String[0][], new String[]{
                "Спасибо всем, кто откликнулся: на операцию для Маши собрано больше половины суммы.",
                "Операция назначена на июль. Мы расскажем, как она прошла."}, new String[0], 1));
        articles.add(new Article(6, "fond_reports", "otchet-may", "Отчёт о помощи за май", null, "Фонд",
            "2025-06-05T08:00:00Z", new String[][]{{"report", "Отчёты"}}, new String[0][], new String[]{
                "В мае фонд помог 14 подопечным.", "- Оплачено лекарств: 6 курсов.", "- Выездов службы: 38."}, new String[0], 0));
        String[] days = {"Утро", "Полдень", "Вечер"};
        for (int k = 0; k < days.length; k++)
            articles.add(new Article(7 + k, "blog", "zametki-" + (k + 1), days[k] + ": короткая заметка", "sergey-orlov", "Сергей Орлов",
                "2025-05-0" + (k + 1) + "T08:00:00Z", life, new String[0][], new String[]{days[k] + " — время помолчать перед делами."}, new String[0], 0));
        String[][] psalms = {{"psalmy", "Псалмы"}};
        for (int k = 1; k <= 13; k++)
            articles.add(new Article(20 + k, "bible", "psalom-" + k, "Псалом " + k + ": заметка на полях", "irina-klimova", "Ирина Климова",
                String.format("2024-01-%02dT08:00:00Z", k), psalms, new String[0][], new String[]{"Короткое размышление над псалмом " + k + "."}, new String[0], 0));
        pages.add(new Page("/about/", "О проекте", new String[]{"Медиатека, Библия и фонд помощи в одном приложении.",
            "Это страница стенда: её текст написан для проверки приложения."}));
        pages.add(new Page("/contacts/", "Контакты", new String[]{"Пишите нам: info@portal.example."}));
        pages.add(new Page("/crew/", "Команда", new String[]{"Редакция, волонтёры и сотрудники фонда."}));

        campaigns.add(new Campaign(1, "person", "active", "Маше нужна операция на сердце", "Маша, 7 лет",
            "Операция по квоте не покрывает расходников и реабилитации.", "Тверская область", 450000, 312000, 0, true, "2025-05-02", null, 12));
        campaigns.add(new Campaign(2, "person", "active", "Лекарства для Андрея Ивановича", "Андрей Иванович, 68 лет",
            "Нужен курс обезболивающих и перевязочных средств.", "Москва", 96000, 20500, 4, false, "2025-06-01", null, 3));
        campaigns.add(new Campaign(3, "person", "active", "Слуховые аппараты для Вари", "Варя, 11 лет",
            "Старые аппараты не справляются, Варе трудно учиться.", "Пермь", 180000, 171000, 0, false, "2025-03-15", null, 8));
        campaigns.add(new Campaign(4, "program", "active", "Выездная паллиативная служба", "Программа фонда",
            "Медсёстры и врачи приезжают к тяжелобольным домой.", "Москва и область", 1200000, 640000, 0, false, "2024-09-01", null, 40));
        campaigns.add(new Campaign(5, "fund", "active", "На работу фонда", "Фонд",
            "Зарплаты координаторов, связь и бухгалтерия.", null, 300000, 85000, 0, false, "2025-01-10", null, 20));
        campaigns.add(new Campaign(7, "person", "goal_reached", "Коляска для Димы", "Дима, 9 лет",
            "Коляска куплена, Дима ездит в школу.", "Казань", 150000, 150000, 4, false, "2024-02-10", "2024-04-01", 0));
        campaigns.add(new Campaign(9, "person", "memory", "Памяти Николая", "Николай, 1950–2022",
            "Мы помогали Николаю Петровичу два года.", "Рязань", 90000, 90000, 0, false, "2022-03-03", "2022-12-01", 0));

        Object[][] pays = {
            {1L, "donation", "incoming", 1500L, 0, "Анна С.", "На операцию", 1L, 0L, "u1", false},
            {2L, "donation", "incoming", 500L, 1, "Игорь", null, 1L, 0L, null, false},
            {3L, "donation", "incoming", 3000L, 3, "Анна С.", null, 3L, 0L, "u1", false},
            {4L, "donation", "incoming", 1000L, 10, "Анна С.", "Ежемесячное пожертвование", GENERAL, 0L, "u1", true},
            {5L, "transfer", "outgoing", 120000L, 5, null, "Оплата операции в клинику", 1L, GENERAL, null, false},
            {6L, "expense", "outgoing", 25000L, 12, null, "Бензин и расходные материалы", 4L, 0L, null, false},
            {7L, "donation", "incoming", 700L, 20, "Мария", null, 2L, 0L, null, false},
            {8L, "donation", "incoming", 2000L, 40, "Пётр", null, 4L, 0L, "u2", false},
            {9L, "donation", "incoming", 1000L, 40, "Анна С.", "Ежемесячное пожертвование", GENERAL, 0L, "u1", true},
            {10L, "donation", "incoming", 5000L, 400, "Коллектив завода", null, 7L, 0L, null, false},
            {11L, "donation", "incoming", 1000L, 70, "Анна С.", "Ежемесячное пожертвование", GENERAL, 0L, "u1", true},
            {12L, "donation", "incoming", 300L, 100, "Пётр", null, 5L, 0L, "u2", false}};
        for (Object[] p : pays) {
            String at = started.minusSeconds(86400L * (Integer) p[4] + 3600L * ((Long) p[0] % 5)).toString();
            payments.add(new Pay((Long) p[0], (String) p[1], (String) p[2], (Long) p[3], at, (String) p[5], (String) p[6],
                (Long) p[7], (Long) p[8], (String) p[9], (Boolean) p[10], (Long) p[0] == 3L));
        }

        Object[][] msgs = {
            {6L, "media", "Новый выпуск «Жизни Предания»", "Второй выпуск видеодневника уже в медиатеке.", "https://portal.example/work/6", 2},
            {5L, "fund", "Маше нужна помощь", "До цели осталось меньше трети суммы.", "https://portal.example/fond/blago/1/", 5},
            {4L, "announcements", "Обновление приложения", "Доступна версия 0.2.0 с модулями MyBible.", "https://portal.example/about/", 9},
            {3L, "media", "Беседы о молитве", "Вышла вторая беседа и текст в FB2.", "https://portal.example/work/1", 30},
            {2L, "fund", "Слуховые аппараты для Вари", "Сбор почти закрыт — спасибо!", "https://portal.example/fond/blago/3/", 50},
            {1L, "media", "Песнопения поста", "Записи хора к Великому посту.", "https://portal.example/work/3", 80}};
        for (Object[] m : msgs)
            messages.add(new Msg((Long) m[0], (String) m[1], (String) m[2], (String) m[3], (String) m[4],
                started.minusSeconds(3600L * (Integer) m[5])));

        bible.add(new BBook("gn", "Бытие", "Быт.", "old", 10, 1, "Сотворение мира", Map.of(
            "st_text", new String[]{"В начале сотворил Бог небо и землю.",
                "Земля же была безвидна и пуста, и тьма над бездною, и Дух Божий носился над водою.",
                "И сказал Бог: да будет свет. И стал свет."},
            "nrt", new String[]{"В самом начале Бог создал небеса и землю.",
                "Земля была пустой и без формы, над глубинами лежала тьма, а Дух Божий парил над водами.",
                "Бог сказал: «Пусть появится свет», — и появился свет."},
            "csya_old", new String[]{"В начале сотвори Бог небо и землю.",
                "Земля же бе невидима и неустроена, и тма верху бездны, и Дух Божий ношашеся верху воды.",
                "И рече Бог: да будет свет. И бысть свет."})));
        bible.add(new BBook("ps", "Псалтирь", "Пс.", "old", 230, 19, "Два пути", Map.of(
            "st_text", new String[]{"Блажен муж, который не ходит на совет нечестивых, и не стоит на пути грешных, и не сидит в собрании развратителей,",
                "но в законе Господа воля его, и о законе Его размышляет он день и ночь!",
                "И будет он как дерево, посаженное при потоках вод, которое приносит плод свой во время свое, и лист которого не вянет; и во всем, что он ни делает, успеет."},
            "nrt", new String[]{"Счастлив человек, который не следует советам злых, не идёт путём грешников и не сидит среди насмешников,",
                "но радуется закону Господа и думает о нём днём и ночью.",
                "Он как дерево у ручьёв воды: в срок даёт плоды, листья его не сохнут, и всё, что он делает, удаётся."},
            "csya_old", new String[]{"Блажен муж, иже не иде на совет нечестивых, и на пути грешных не ста, и на седалищи губителей не седе,",
                "но в законе Господни воля его, и в законе Его поучится день и нощь.",
                "И будет яко древо насажденое при исходищих вод, еже плод свой даст во время свое, и лист его не отпадет, и вся, елика аще творит, успеет."})));
        bible.add(new BBook("jn", "Евангелие от Иоанна", "Ин.", "new", 500, 43, "Предвечное Слово", Map.of(
            "st_text", new String[]{"В начале было Слово, и Слово было у Бога, и Слово было Бог.", "Оно было в начале у Бога.",
                "Все чрез Него начало быть, и без Него ничто не начало быть, что начало быть.",
                "В Нем была жизнь, и жизнь была свет человеков.", "И свет во тьме светит, и тьма не объяла его."},
            "nrt", new String[]{"Прежде всего было Слово; Слово было с Богом, и Слово было Богом.", "Оно с самого начала было с Богом.",
                "Через Него появилось всё, и без Него не появилось ничего из того, что существует.",
                "В Нём была жизнь, и эта жизнь была светом для людей.", "Свет сияет во тьме, и тьма не смогла его погасить."},
            "csya_old", new String[]{"В начале бе Слово, и Слово бе к Богу, и Бог бе Слово.", "Сей бе искони к Богу.",
                "Вся Тем быша, и без Него ничтоже бысть, еже бысть.", "В Том живот бе, и живот бе свет человеком.",
                "И свет во тме светится, и тма его не объят."})));

        User anna = new User("u1", "demo@example.com", "demo12345", "Анна", "Смирнова", true, "user");
        anna.subs.add(new Sub(71, GENERAL, 1000, "everyMonth", true));
        anna.subs.add(new Sub(72, 4, 300, "every3Months", false));
        anna.mailings.put(1L, new boolean[]{true, false, false});
        anna.maxTopics.add("news");
        long updated = started.minusSeconds(7200).toEpochMilli();
        anna.storage.put("dorvolia_file_positions", Json.write(Map.of("101", new LinkedHashMap<>(Map.of(
            "time", 120.5, "duration", 440, "finished", false, "wasStarted", true, "updatedAt", updated, "workId", "1", "kind", "audio")))));
        anna.keyMeta.put("dorvolia_file_positions", Instant.ofEpochMilli(updated).toString());
        users.put(anna.id, anna);
        User petr = new User("u2", "test@example.com", "test12345", "Пётр", "Васильев", false, "user");
        users.put(petr.id, petr);
        users.put("u3", new User("u3", "yandex-user@example.com", null, "Гость", "Яндекса", true, "user"));
    }

    Work work(long id) { return works.stream().filter(w -> w.id == id).findFirst().orElse(null); }
    Author author(long id) { return authors.stream().filter(a -> a.id == id).findFirst().orElse(null); }
    Cat cat(long id) { return cats.stream().filter(c -> c.id == id).findFirst().orElse(null); }
    Topic topic(long id) { return topics.stream().filter(t -> t.id == id).findFirst().orElse(null); }
    Campaign campaign(long id) { return campaigns.stream().filter(c -> c.id == id).findFirst().orElse(null); }
    BBook bbook(String slug) { return bible.stream().filter(b -> b.slug.equals(slug)).findFirst().orElse(null); }
    BBook bbook(int number) { return bible.stream().filter(b -> b.number == number).findFirst().orElse(null); }
    Module module(String id) { return modules.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null); }

    Work workOfFile(long fileId) {
        for (Work w : works) {
            if (w.tracks.stream().anyMatch(t -> t.fileId == fileId) || w.books.stream().anyMatch(b -> b.fileId == fileId)) return w;
        }
        return null;
    }

    Book book(long fileId) {
        for (Work w : works) for (Book b : w.books) if (b.fileId == fileId) return b;
        return null;
    }

    String recipientTitle(long id) {
        if (id == GENERAL) return "Общие нужды фонда";
        if (id == FOUNDATION) return "Работа фонда";
        Campaign c = campaign(id);
        return c == null ? "Получатель " + id : c.title;
    }

    boolean inCategory(Work w, long catId) {
        for (long c : w.cats) for (long x = c; x != 0; x = cat(x) == null ? 0 : cat(x).parent) if (x == catId) return true;
        return false;
    }

    static boolean has(long[] values, long v) { return Arrays.stream(values).anyMatch(x -> x == v); }
}
