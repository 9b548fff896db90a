// Backend stand-in for local runs and tests (not the real service): the fund (overview, campaigns,
// directory, journal, donation config and quotes), the payment page (nothing is ever paid here)
// and the signed-in user's cabinet (donations, regular help, mailings, Max bot, history).
package stubs.backend;

import static stubs.backend.BackendStub.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import stubs.backend.Data.Campaign;
import stubs.backend.Data.Pay;

/**
 * Registers the fund and cabinet routes on BackendStub; each handler takes the request and path
 * match and answers with nested maps built by m and l, or fails through Fail with a status and
 * message. Campaign listings and directory() both pass through list(), which filters, sorts,
 * shuffles the default order by a seeded Random when orderSeed is given, and pages by offset and
 * limit. Overview and campaign figures are recomputed from Data's payments on every call. Cabinet
 * handlers call needUser, and the recurrent, mailing and Max bot ones change that user's state in
 * place, which later requests then see.
 */
final class Fund {
    static final List<String> SORTS = List.of("default", "newest", "remaining", "slowest", "recurrent", "oldest", "closest");
    static final List<String> KINDS = List.of("all", "person", "program", "urgent", "fund", "expenses");
    static final List<String> PERIODS = List.of("everyMonth", "every3Months", "every6Months");
    static final Map<String, Double> FEES = Map.of("sbp", 0.0, "uniteller", 0.03, "yookassa", 0.035, "paypal", 0.05, "stripe", 0.04);

    private Fund() {}

    static void register(BackendStub s) {
        s.on("GET", "/api/app/v1/fund/overview", Fund::overview);
        s.on("GET", "/api/app/v1/fund/campaigns", (r, m) -> {
            String status = r.q("status", "active", "active", "completed", "goal_reached", "archive", "memory", "all");
            String kind = r.q("kind", "all", KINDS.toArray(String[]::new));
            return list(r, c -> (status.equals("all") || c.status().equals(status))
                && (kind.equals("all") || (kind.equals("urgent") ? c.urgent() : c.kind().equals(kind))), 24, null);
        });
        s.on("GET", "/api/app/v1/fund/campaigns/(\\d+)", Fund::detail);
        s.on("GET", "/api/app/v1/fund/donation-config", Fund::config);
        s.on("POST", "/api/app/v1/fund/donation-quote", Fund::quote);
        s.on("GET", "/api/app/v1/fund/directory/(programmes|archive|remember)", Fund::directory);
        s.on("GET", "/api/app/v1/fund/donations", Fund::journal);
        s.on("GET", "/fond/payment/create-payment", Fund::paymentPage);
        s.on("GET", "/profile/api/cabinet", Fund::cabinet);
        s.on("GET", "/profile/api/cabinet/donation-history", Fund::history);
        s.on("POST", "/profile/api/recurrent/(\\d+)/(cancel|reactivate|amount|period)", Fund::recurrent);
        s.on("POST", "/profile/api/mailings/channel", Fund::mailingChannel);
        s.on("POST", "/profile/api/max-bot/(link/start|unlink|test|topics)", Fund::maxBot);
        s.on("GET", "/profile/max-bot/confirm", (r, m) -> {
            for (Data.User u : r.d.users.values())
                if (u.maxPending && r.q("code") != null && r.q("code").equals(u.maxCode)) {
                    u.maxPending = false;
                    u.maxLinked = true;
                    return m("ok", true, "message", "Макс подключён.");
                }
            throw new Fail(404, "Код подключения не найден.");
        });
    }

    static String rub(long v) { return String.format(Locale.forLanguageTag("ru"), "%,d", v) + " ₽"; }

    static BigDecimal money(long kopeks) { return BigDecimal.valueOf(kopeks, 2).stripTrailingZeros(); }

    static double progress(Campaign c) { return c.need() > 0 ? Math.round(c.collected() * 1000.0 / c.need()) / 10.0 : 0; }

    static long submitted(Data d, Campaign c) {
        return d.payments.stream().filter(p -> p.recipient() == c.id() && p.dir().equals("outgoing")).mapToLong(Pay::amount).sum();
    }

    static Map<String, Object> campaign(Req r, Campaign c) {
        String img = r.img("campaign-" + c.id());
        boolean active = c.status().equals("active");
        return m("id", c.id(), "kind", c.kind(), "title", c.title(), "subtitle", c.subtitle(), "summary", c.summary(), "region", c.region(),
            "imageUrl", img, "image", m("card", img), "webUrl", Catalog.SITE + "/fond/blago/" + c.id() + "/",
            "financial", m("need", c.need(), "collected", c.collected(), "submitted", submitted(r.d, c),
                "remaining", Math.max(0, c.need() - c.collected()), "progressPercent", progress(c)),
            "donation", m("recipientId", c.id(), "purpose", "Пожертвование: " + c.title(), "quickAmounts", l(300, 500, 1000, 3000),
                "acceptSeparation", c.kind().equals("person"), "available", active),
            "status", m("code", c.status()), "urgency", m("isUrgent", c.urgent(), "label", c.urgent() ? "Срочно" : null),
            "flags", m("immediate", c.urgent()), "dates", m("beginDate", c.begin()));
    }

    static Object list(Req r, Predicate<Campaign> filter, int defLimit, Map<String, Object> extra) {
        String sort = r.q("sort", "default", SORTS.toArray(String[]::new));
        String seed = r.q("orderSeed");
        int offset = r.qi("offset", 0, 0, 1_000_000), limit = r.qi("limit", defLimit, 1, 200);
        List<Campaign> cs = new ArrayList<>(r.d.campaigns.stream().filter(filter).toList());
        switch (sort) {
            case "newest" -> cs.sort(Comparator.comparing(Campaign::begin).reversed());
            case "oldest" -> cs.sort(Comparator.comparing(Campaign::begin));
            case "remaining" -> cs.sort(Comparator.comparingLong(c -> c.need() - c.collected()));
            case "slowest" -> cs.sort(Comparator.comparingDouble(Fund::progress));
            case "closest" -> cs.sort(Comparator.comparingDouble(Fund::progress).reversed());
            case "recurrent" -> cs.sort(Comparator.comparingInt(Campaign::recurring));
            default -> {
                cs.sort(Comparator.comparing((Campaign c) -> !c.urgent()).thenComparingLong(Campaign::id));
                if (seed != null) java.util.Collections.shuffle(cs, new Random(seed.hashCode()));
            }
        }
        boolean more = offset + limit < cs.size();
        Map<String, Object> data = m("items", page(cs, offset, limit).stream().map(c -> (Object) campaign(r, c)).toList(),
            "pagination", m("hasMore", more, "nextOffset", more ? offset + limit : null, "total", cs.size()),
            "filters", m("availableSorts", SORTS, "availableKinds", KINDS, "orderSeed", sort.equals("default") ? seed : null));
        if (extra != null) data.putAll(extra);
        return m("data", data);
    }

    static Map<String, Object> payment(Req r, Pay p) {
        return m("id", p.id(), "type", p.type(), "direction", p.dir(), "amount", p.amount(), "createdAt", p.at(), "payerName", p.payer(),
            "description", p.desc(), "recipient", m("id", p.recipient(), "title", r.d.recipientTitle(p.recipient())),
            "payerRecipient", p.payerRecipient() > 0 ? m("id", p.payerRecipient(), "title", r.d.recipientTitle(p.payerRecipient())) : null,
            "split", p.separated() ? m("isMaster", true, "isDriven", false, "recipientShareAmount", p.amount() / 2) : null,
            "files", p.type().equals("donation") ? l() : l(m("title", "Платёжное поручение № " + p.id())));
    }

    static Object overview(Req r, Matcher m) {
        Data d = r.d;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<Pay> donations = d.payments.stream().filter(p -> p.type().equals("donation")).toList();
        long collected = d.campaigns.stream().mapToLong(Campaign::collected).sum();
        long todaySum = 0, todayCount = 0, half = 0, out = 0;
        long[] months = new long[6];
        for (Pay p : d.payments) {
            LocalDate day = LocalDate.parse(p.at().substring(0, 10));
            long ago = today.toEpochDay() - day.toEpochDay();
            if (p.type().equals("donation") && ago == 0) { todaySum += p.amount(); todayCount++; }
            if (ago <= 183) {
                if (p.dir().equals("outgoing")) out += p.amount();
                else half += p.amount();
            }
            int monthIndex = 5 - (int) (today.getYear() * 12L + today.getMonthValue() - day.getYear() * 12L - day.getMonthValue());
            if (p.type().equals("donation") && monthIndex >= 0 && monthIndex < 6) months[monthIndex] += p.amount();
        }
        long max = 1;
        for (long v : months) max = Math.max(max, v);
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < 6; i++) points.append(i == 0 ? "" : " ").append(i * 52).append(',').append(48 - Math.round(months[i] * 48.0 / max));
        return m("data", m("updatedAt", iso(java.time.Instant.now()),
            "totals", l(m("id", "collected", "label", "Собрано за всё время", "value", rub(collected)),
                m("id", "helped", "label", "Подопечных", "value", String.valueOf(d.campaigns.stream().filter(c -> c.kind().equals("person")).count())),
                m("id", "donors", "label", "Жертвователей", "value", String.valueOf(donations.stream().map(Pay::payer).distinct().count()))),
            "today", l(m("id", "today", "label", "Пожертвования сегодня", "value", rub(todaySum), "detail", "Платежей: " + todayCount)),
            "sixMonths", l(m("id", "received", "label", "Получено за полгода", "value", rub(half)),
                m("id", "passed", "label", "Передано и потрачено", "value", rub(out))),
            "unavailable", l(), "chart", m("points", points.toString(), "maximum", rub(max)),
            "bankDetails", bank(),
            "links", l(m("id", "reports", "title", "Отчёты фонда", "description", "Куда ушли пожертвования.",
                    "url", "https://site.example/fond/reports/", "external", false),
                m("id", "need-help", "title", "Попросить о помощи", "description", "Заявка на помощь фонда.",
                    "url", "https://site.example/fond/need-help/", "external", true))));
    }

    static Map<String, Object> bank() {
        List<Object> russia = new ArrayList<>();
        String[][] rows = {{"Получатель", "Фонд «Предание» (стенд)"}, {"Р/с", "40703810000000000001"}, {"Банк", "Банк стенда"},
            {"БИК", "044500001"}, {"К/с", "30101810000000000001"}, {"ИНН", "7700000001"}, {"КПП", "770001001"}};
        for (String[] row : rows) russia.add(m("label", row[0], "value", row[1]));
        return m("russia", russia, "abroad", l(m("label", "Beneficiary", "value", "Predanie Foundation (stand-in)"),
            m("label", "IBAN", "value", "XX00 STUB 0000 0000 0001"), m("label", "SWIFT", "value", "STUBXXMM")));
    }

    static Object detail(Req r, Matcher m) {
        Campaign c = r.d.campaign(Long.parseLong(m.group(1)));
        if (c == null) throw new Fail(404, "Сбор не найден.");
        List<Pay> mine = r.d.payments.stream().filter(p -> p.recipient() == c.id()).toList();
        List<Pay> incoming = mine.stream().filter(p -> p.type().equals("donation")).toList();
        String weekAgo = java.time.Instant.now().minusSeconds(7 * 86400L).toString();
        List<Pay> week = incoming.stream().filter(p -> p.at().compareTo(weekAgo) >= 0).toList();
        List<Object> news = new ArrayList<>(), reports = new ArrayList<>();
        for (Data.Article a : r.d.articles) if (a.campaign() == c.id())
            (a.kind().equals("fond_reports") ? reports : news).add(m("title", a.title(), "summary", Catalog.plain(a.body()[0]),
                "webUrl", Catalog.SITE + Catalog.url(a), "publishedAt", a.date()));
        Map<String, Object> data = campaign(r, c);
        data.putAll(m("media", m("coverUrl", r.img("campaign-" + c.id()), "gallery", l(m("url", r.img("campaign-" + c.id())))),
            "story", m("bodyText", c.summary() + " Это карточка стенда: история написана для проверки приложения.", "summaryText", c.summary(),
                "supportUsageText", "Деньги пойдут на то, что описано в сборе; остаток — другим подопечным.", "thanksText", "Спасибо всем, кто помогает!"),
            "documents", l(m("title", "Справка о нуждаемости")),
            "stats", m("participantsCount", incoming.stream().map(Pay::payer).distinct().count(), "paymentsCount", incoming.size(),
                "last7d", m("count", week.size(), "sum", week.stream().mapToLong(Pay::amount).sum()),
                "maxDonation", incoming.stream().mapToLong(Pay::amount).max().orElse(0),
                "avgDonationAmount", incoming.isEmpty() ? 0 : incoming.stream().mapToLong(Pay::amount).sum() / incoming.size()),
            "related", m("news", news, "reports", reports,
                "payments", incoming.stream().map(p -> (Object) payment(r, p)).toList(),
                "transactions", mine.stream().filter(p -> !p.type().equals("donation")).map(p -> (Object) payment(r, p)).toList()),
            "share", m("text", c.title() + " — " + Catalog.SITE + "/fond/blago/" + c.id() + "/"),
            "countryTreatment", "Россия"));
        return m("data", data);
    }

    static Object config(Req r, Matcher m) {
        return m("data", m("generalTarget", m("id", Data.GENERAL, "paymentPurpose", "Пожертвование на уставную деятельность"),
            "foundationTarget", m("id", Data.FOUNDATION, "paymentPurpose", "Пожертвование на работу фонда"),
            "defaults", m("minAmountRub", m("single", 100, "recurring", 100), "quickAmounts", l(300, 500, 1000, 3000),
                "minimumSeparationAmountRub", 50),
            "providers", m("single", m("russia", l("sbp", "uniteller", "yookassa"), "abroad", l("paypal", "stripe")),
                "recurring", m("russia", l("yookassa"), "abroad", l("stripe"))),
            "bankDetails", bank(), "recipientsRequiringEmail", l(Data.FOUNDATION),
            "defaultPaymentPurpose", "Пожертвование"));
    }

    static Object quote(Req r, Matcher m) {
        Map<String, Object> body = r.json();
        long amount = num(body.get("amountRub"), 0);
        String kind = str(body.get("kind")), provider = str(body.get("provider"));
        boolean support = bool(body.get("foundationSupport"));
        if (amount <= 0 || amount > 999_999_999) throw new Fail(400, "Укажите сумму пожертвования.");
        if (!"single".equals(kind) && !"recurring".equals(kind)) throw new Fail(400, "Неизвестный вид пожертвования.");
        if (!FEES.containsKey(provider) || kind.equals("recurring") && !List.of("yookassa", "stripe").contains(provider))
            throw new Fail(400, "Этот способ оплаты недоступен.");
        if (amount < 100) throw new Fail(400, "Минимальная сумма — 100 ₽.");
        long base = amount * 100, supportKop = support ? amount * 10 : 0, total = base + supportKop;
        double fee = FEES.get(provider);
        boolean can = fee > 0;
        long compensated = can ? BigDecimal.valueOf(total).divide(BigDecimal.valueOf(1 - fee), 0, RoundingMode.UP).longValue() : total;
        return m("data", m("baseAmountRub", amount, "foundationSupport", support, "foundationSupportAmountRub", money(supportKop),
            "totalAmountRub", money(total), "compensatedAmountRub", money(compensated), "canCompensate", can,
            "compensatedLabel", can ? "С комиссией платёжной системы: " + money(compensated).toPlainString() + " ₽" : null,
            "feePercent", fee * 100));
    }

    static Object directory(Req r, Matcher m) {
        String section = m.group(1);
        long programme = num(r.q("programmeId"), 0);
        Integer year = r.q("year") == null ? null : r.qi("year", 0, 2009, 2099);
        Predicate<Campaign> base = switch (section) {
            case "programmes" -> c -> programme > 0 ? c.programme() == programme : c.kind().equals("program");
            case "archive" -> c -> List.of("completed", "goal_reached", "archive").contains(c.status());
            default -> c -> c.status().equals("memory");
        };
        List<Integer> years = r.d.campaigns.stream().filter(base).filter(c -> c.end() != null)
            .map(c -> Integer.parseInt(c.end().substring(0, 4))).distinct().sorted(Comparator.reverseOrder()).toList();
        Predicate<Campaign> filter = base.and(c -> programme <= 0 || section.equals("programmes") || c.programme() == programme)
            .and(c -> year == null || c.end() != null && c.end().startsWith(year + "-"));
        return list(r, filter, 24, m("years", years, "year", year));
    }

    static Object journal(Req r, Matcher m) {
        long programme = num(r.q("programmeId"), 0);
        String type = r.q("type", null, "donation", "transfer", "expense"), from = r.q("from"), to = r.q("to");
        for (String date : new String[]{from, to}) if (date != null && !date.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Fail(400, "Дата должна быть ГГГГ-ММ-ДД.");
        int offset = r.qi("offset", 0, 0, 1_000_000), limit = r.qi("limit", 24, 1, 100);
        List<Pay> ps = r.d.payments.stream()
            .filter(p -> programme <= 0 || p.recipient() == programme
                || r.d.campaign(p.recipient()) != null && r.d.campaign(p.recipient()).programme() == programme)
            .filter(p -> type == null || p.type().equals(type))
            .filter(p -> from == null || p.at().substring(0, 10).compareTo(from) >= 0)
            .filter(p -> to == null || p.at().substring(0, 10).compareTo(to) <= 0)
            .sorted(Comparator.comparing(Pay::at).reversed()).toList();
        boolean more = offset + limit < ps.size();
        return m("data", m("items", page(ps, offset, limit).stream().map(p -> (Object) payment(r, p)).toList(),
            "hasMore", more, "nextOffset", more ? offset + limit : null));
    }

    static Object paymentPage(Req r, Matcher m) {
        long recipient = num(r.q("recipientId"), 0);
        String amount = r.q("amount"), system = r.q("paymentSystem"), kind = r.q("paymentKind");
        if (recipient <= 0 || amount == null || system == null || kind == null || !"1".equals(r.q("agreementTerms")))
            throw new Fail(400, "Не хватает данных платежа.");
        String back = "dorvolia://donation/result?status=unpaid";
        String accept = r.header("Accept");
        if (accept != null && accept.contains("application/json"))
            return m("data", m("paid", false, "status", "unpaid", "recipientId", recipient, "amount", amount, "paymentSystem", system, "returnUrl", back));
        String html = "<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
            + "<title>Оплата не проведена</title></head><body><h1>Оплата не проведена</h1>"
            + "<p>Это стенд: платежи здесь не принимаются, ничего не списано.</p>"
            + "<p>Получатель: " + esc(r.d.recipientTitle(recipient)) + "<br>Сумма: " + esc(amount) + " ₽ (" + esc(kind) + ")<br>Способ: "
            + esc(system) + "</p><p><a href=\"" + back + "\">Вернуться в приложение</a></p></body></html>";
        return new Resp(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    // ---- cabinet ----

    static List<Pay> donationsOf(Data d, Data.User u) {
        return d.payments.stream().filter(p -> u.id.equals(p.userId())).sorted(Comparator.comparing(Pay::at).reversed()).toList();
    }

    static Object cabinet(Req r, Matcher m) {
        Data.User u = r.needUser();
        String section = r.q("section", null, "max-bot", "donations", "subscriptions", "mailings");
        if (section == null) throw new Fail(400, "Не указан раздел.");
        int offset = r.qi("offset", 0, 0, 100_000), limit = r.qi("limit", 20, 1, 100);
        Map<String, Object> data;
        switch (section) {
            case "donations" -> {
                List<Pay> all = donationsOf(r.d, u);
                List<Object> items = new ArrayList<>();
                for (Pay p : page(all, offset, limit))
                    items.add(m("id", p.id(), "amount", p.amount(), "date", p.at(), "kind", p.recurring() ? "recurring" : "single",
                        "description", p.desc(), "recipient", m("id", p.recipient(), "title", r.d.recipientTitle(p.recipient()))));
                data = m("items", items, "count", all.size(), "totalAmount", all.stream().mapToLong(Pay::amount).sum(),
                    "nextOffset", offset + items.size(), "hasMore", offset + items.size() < all.size());
            }
            case "subscriptions" -> {
                List<Object> items = new ArrayList<>();
                for (Data.Sub s : u.subs)
                    items.add(m("id", s.id, "amount", s.amount, "period", s.period, "active", s.active, "updatedAt", iso(s.updatedAt),
                        "recipient", m("id", s.recipient, "title", r.d.recipientTitle(s.recipient))));
                data = m("items", items);
            }
            case "mailings" -> {
                List<Object> items = new ArrayList<>(), deliveries = new ArrayList<>();
                for (Object[] x : r.d.mailings) {
                    boolean[] ch = u.mailings.getOrDefault((Long) x[0], new boolean[3]);
                    items.add(m("id", x[0], "title", x[1], "description", x[2], "periodicityDays", x[3], "issueCount", x[4],
                        "channels", m("emailActive", ch[0], "emailPending", ch[1], "maxActive", ch[2])));
                    if (ch[0] || ch[2]) for (int k = 0; k < 2; k++) {
                        long issue = (Long) x[0] * 1000 + (Integer) x[4] - k;
                        deliveries.add(m("issueId", issue, "title", "Выпуск " + ((Integer) x[4] - k), "mailingTitle", x[1],
                            "sentAt", iso(r.d.started.minusSeconds(86400L * (Integer) x[3] * k + 3600)),
                            "viewUrl", "/page/mailing/" + issue + "/"));
                    }
                }
                data = m("items", items, "deliveries", deliveries);
            }
            default -> {
                List<Object> defs = new ArrayList<>();
                for (String[] t : r.d.maxTopics) defs.add(m("key", t[0], "title", t[1], "hint", t[2], "usesRecipients", t[0].equals("recipients")));
                data = m("configured", true, "linked", u.maxLinked, "pending", u.maxPending,
                    "channelMasked", u.maxLinked ? "Макс · " + u.first.charAt(0) + "***" : null, "topics", u.maxTopics, "definitions", defs);
            }
        }
        return m("success", true, "section", section, "data", data);
    }

    static Object recurrent(Req r, Matcher m) {
        Data.User u = r.needUser();
        long id = Long.parseLong(m.group(1));
        Data.Sub s = u.subs.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Fail(404, "Подписка не найдена."));
        Map<String, Object> body = r.json();
        String message;
        switch (m.group(2)) {
            case "cancel" -> {
                if (!s.active) return m("success", false, "message", "Подписка уже отменена.");
                s.active = false;
                message = "Регулярное пожертвование отменено.";
            }
            case "reactivate" -> {
                if (s.active) return m("success", false, "message", "Подписка уже действует.");
                s.active = true;
                message = "Регулярное пожертвование возобновлено.";
            }
            case "amount" -> {
                long amount = num(body.get("amount"), 0);
                if (amount < 1 || amount > 999_999) throw new Fail(400, "Сумма от 1 до 999 999 ₽.");
                s.amount = amount;
                message = "Сумма изменена: " + rub(amount) + ".";
            }
            default -> {
                String period = str(body.get("period"));
                if (!PERIODS.contains(period)) throw new Fail(400, "Выберите период.");
                s.period = period;
                message = "Период изменён.";
            }
        }
        s.updatedAt = java.time.Instant.now();
        return m("success", true, "message", message);
    }

    static Object mailingChannel(Req r, Matcher m) {
        Data.User u = r.needUser();
        Map<String, Object> body = r.json();
        long id = num(body.get("mailing_id"), 0);
        String channel = str(body.get("channel"));
        if (r.d.mailings.stream().noneMatch(x -> (Long) x[0] == id)) throw new Fail(404, "Рассылка не найдена.");
        if (!"email".equals(channel) && !"max_messenger".equals(channel)) throw new Fail(400, "Неизвестный канал.");
        if (!(body.get("enabled") instanceof Boolean enabled)) throw new Fail(400, "Поле enabled должно быть true или false.");
        boolean[] ch = u.mailings.computeIfAbsent(id, k -> new boolean[3]);
        if (channel.equals("email")) {
            ch[0] = enabled && u.verified;
            ch[1] = enabled && !u.verified;
            return m("success", true, "message", !enabled ? "Письма отключены." : u.verified ? "Письма включены." : "Подтвердите адрес по ссылке из письма.");
        }
        if (enabled && !u.maxLinked) return m("success", false, "message", "Сначала подключите Макс.");
        ch[2] = enabled;
        return m("success", true, "message", enabled ? "Рассылка придёт в Макс." : "Рассылка в Макс отключена.");
    }

    static Object maxBot(Req r, Matcher m) {
        Data.User u = r.needUser();
        Map<String, Object> body = r.json();
        switch (m.group(1)) {
            case "link/start" -> {
                if (u.maxLinked) return m("success", false, "message", "Макс уже подключён.");
                u.maxPending = true;
                u.maxCode = Long.toHexString(new Random().nextLong() & 0xffffffffL);
                return m("success", true, "message", "Откройте бота и нажмите «Старт».",
                    "launchUrl", "https://max.example/bot?start=" + u.maxCode);
            }
            case "unlink" -> {
                u.maxLinked = false;
                u.maxPending = false;
                u.maxCode = null;
                u.mailings.values().forEach(ch -> ch[2] = false);
                return m("success", true, "message", "Макс отключён.");
            }
            case "test" -> {
                return u.maxLinked ? m("success", true, "message", "Тестовое сообщение отправлено.")
                    : m("success", false, "message", "Макс не подключён.");
            }
            default -> {
                if (!(body.get("topics") instanceof List<?> topics)) throw new Fail(400, "Нет списка topics.");
                List<String> keys = r.d.maxTopics.stream().map(t -> t[0]).toList(), chosen = new ArrayList<>();
                for (Object t : topics) {
                    if (!keys.contains(str(t))) throw new Fail(400, "Неизвестная тема: " + t);
                    if (!chosen.contains(str(t))) chosen.add(str(t));
                }
                u.maxTopics = chosen;
                return m("success", true, "message", "Темы сохранены.");
            }
        }
    }

    static Object history(Req r, Matcher m) {
        Data.User u = r.needUser();
        int offset = r.qi("offset", 0, 0, 100_000), limit = r.qi("limit", 20, 1, 100);
        String recipient = r.q("recipient");
        List<Pay> all = donationsOf(r.d, u);
        List<Object> rows = new ArrayList<>();
        if (recipient == null) {
            Map<Long, List<Pay>> groups = new LinkedHashMap<>();
            for (Pay p : all) groups.computeIfAbsent(p.recipient(), k -> new ArrayList<>()).add(p);
            groups.forEach((id, ps) -> rows.add(m("recipient", id == Data.GENERAL ? Json.NULL
                    : m("id", id, "title", r.d.recipientTitle(id), "imageUrl", "/files/img/campaign-" + id + ".png"),
                "count", ps.size(), "totalAmount", ps.stream().mapToLong(Pay::amount).sum(), "lastDate", ps.get(0).at())));
        } else {
            long id = recipient.equals("general") ? Data.GENERAL : num(recipient, -1);
            if (id <= 0) throw new Fail(400, "Неверный получатель.");
            for (Pay p : all) if (p.recipient() == id)
                rows.add(m("id", p.id(), "amount", p.amount(), "date", p.at(), "description", p.desc(), "recurring", p.recurring(),
                    "separated", p.separated()));
        }
        List<Object> items = page(rows, offset, limit);
        return m("success", true, "data", m("items", items, "nextOffset", offset + items.size(), "hasMore", offset + items.size() < rows.size()));
    }
}
