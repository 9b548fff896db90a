/*
 * Turns JSON objects from the home API into home-screen models: pages of blocks, feed pages of
 * items, fund campaigns with their financials, and the daily calendar. Every parser reads fields
 * through optionalString and objects(), so missing, JSON-null, blank or non-object values become
 * null, a default or an empty list instead of throwing. Blocks and items without usable keys are
 * either defaulted or dropped, then deduplicated by id, keeping the first. Fund items and
 * financials share the "fond-recipient:" id prefix, so a financial can be looked up by its item's
 * id.
 */
package ru.dorvolia.android.data.home

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.homePage(): HomePage {
    // Blocks keep server order, and duplicates by id keep the first. Every block without an id
    // gets "unknown", so only the first such block survives.
    val blocks = optJSONArray("blocks").objects().map { it.homeBlock() }.distinctBy { it.id }
    return HomePage(blocks = blocks, partial = optBoolean("partial", false))
}

fun JSONObject.homeFeedPage(): HomeFeedPage = HomeFeedPage(
    items = optJSONArray("items").objects().mapNotNull { it.homeItem() }.distinctBy { it.id },
    hasMore = optBoolean("hasMore", false),
    nextOffset = if (isNull("nextOffset")) null else optInt("nextOffset").takeIf { it >= 0 },
    nextCursor = optionalString("nextCursor"),
    partial = optBoolean("partial", false),
)
/**
 * Every field has a fallback, so a block is never dropped here, only defaulted.
 */
private fun JSONObject.homeBlock(): HomeBlock {
    val data = optJSONObject("data")
    val actions = optJSONArray("actions").objects().map { action ->
        val target = action.optJSONObject("target")
        // Each action reads url, path and action from its nested target object. Without a target
        // all three are null, and a missing title falls back to a fixed label.
        HomeAction(
            title = action.optionalString("title") ?: "Открыть",
            url = target?.optionalString("url"),
            path = target?.optionalString("path"),
            nativeAction = target?.optionalString("action"),
        )
    }
    val id = optionalString("id") ?: "unknown"
    val type = optionalString("kind") ?: "unknown"
    // The same data.items array feeds both items and, for kind "video_list", vlogEpisodes. The
    // calendar is parsed only for kind "calendar_day". Other kinds get a null calendar and an
    // empty episode list.
    return HomeBlock(
        id = id,
        kind = type,
        title = optionalString("title") ?: "Раздел",
        state = optionalString("state") ?: "unavailable",
        issue = optJSONObject("issue")?.optionalString("message"),
        items = data?.optJSONArray("items").objects().mapNotNull { it.homeItem() }.distinctBy { it.id },
        description = data?.optionalString("description"),
        headline = data?.optionalString("headline"),
        webUrl = data?.optionalString("webUrl"),
        calendar = if (type == "calendar_day") data?.homeCalendar() else null,
        actions = actions,
        hasMore = data?.optBoolean("hasMore", false) ?: false,
        vlogEpisodes = if (type == "video_list") {
            // Episodes are deduplicated by track file id rather than by item id, keeping the
            // first.
            data?.optJSONArray("items").objects().mapNotNull(::parseHomeVlogEpisode)
                .distinctBy { it.track.fileId }
        } else {
            emptyList()
        },
    )
}

/**
 * Returns null when id or title is missing or blank, so the callers' mapNotNull drops such items.
 */
private fun JSONObject.homeItem(): HomeItem? {
    val id = optionalString("id") ?: return null
    val title = optionalString("title") ?: return null
    val data = optJSONObject("data")
    val settings = optJSONObject("cardSettings")
    // A missing section becomes "all" and webUrl falls back to href. The media flags default to
    // false when there is no data object. A top-level foreignAgentNotice wins over the one inside
    // data.
    return HomeItem(
        id = id,
        section = optionalString("section") ?: "all",
        title = title,
        subtitle = optionalString("subtitle"),
        description = optionalString("description"),
        imageUrl = optionalString("imageUrl"),
        webUrl = optionalString("webUrl") ?: optionalString("href"),
        badge = optionalString("badge"),
        date = optionalString("date"),
        type = optionalString("type"),
        hasAudio = data?.optBoolean("hasAudio") ?: false,
        hasVideo = data?.optBoolean("hasVideo") ?: false,
        hasBook = data?.optBoolean("hasBook") ?: false,
        publicationTextPosition = PublicationTextPosition.fromApi(settings?.optionalString("textPosition")),
        foreignAgentNotice = optionalString("foreignAgentNotice") ?: data?.optionalString("foreignAgentNotice"),
    )
}

/**
 * Keys each financial as "fond-recipient:<id>". Entries without an id, a financial object or a
 * valid collected amount are skipped, and for duplicate ids toMap keeps the later entry.
 */
fun JSONObject.homeFinancials(): Map<String, HomeFinancial> =
    optJSONArray("items").objects().mapNotNull { item ->
        val id = item.optionalString("id") ?: return@mapNotNull null
        val financial = item.optJSONObject("financial") ?: return@mapNotNull null
        // Collected is the only required amount; need and remaining may be null. progressPercent
        // is clamped to 0..100, so 130 becomes 100.
        val collected = financial.optionalMoney("collected") ?: return@mapNotNull null
        "fond-recipient:$id" to HomeFinancial(
            need = financial.optionalMoney("need"),
            collected = collected,
            remaining = financial.optionalMoney("remaining"),
            progressPercent = financial.optionalMoney("progressPercent")?.coerceIn(0.0, 100.0),
        )
    }.toMap()

/**
 * Builds campaign items in the "fond" section and skips entries without an id or title. The id
 * gets the same prefix used by homeFinancials.
 */
fun JSONObject.homeFundItems(): List<HomeItem> =
    optJSONArray("items").objects().mapNotNull { item ->
        val slug = item.optionalString("id") ?: return@mapNotNull null
        val title = item.optionalString("title") ?: return@mapNotNull null
        // The summary becomes the description, and a missing imageUrl falls back to image.card.
        // fundImmediate is false unless flags.immediate is true.
        HomeItem(
            id = "fond-recipient:$slug",
            section = "fond",
            title = title,
            subtitle = item.optionalString("subtitle"),
            description = item.optionalString("summary"),
            imageUrl = item.optionalString("imageUrl")
                ?: item.optJSONObject("image")?.optionalString("card"),
            webUrl = item.optionalString("webUrl"),
            badge = null,
            date = null,
            type = null,
            fundImmediate = item.optJSONObject("flags")?.optBoolean("immediate", false) ?: false,
        )
    }

// Immediate campaigns keep their order up front; the rest are shuffled behind them.
fun List<HomeItem>.randomHomeCampaigns(): List<HomeItem> {
    // partition keeps the original relative order within each group, so only the ordinary
    // campaigns change order.
    val (immediate, ordinary) = partition(HomeItem::fundImmediate)
    return immediate + ordinary.shuffled()
}

/**
 * A missing, non-numeric, infinite or negative value becomes null through the NaN fallback, while
 * 0.0 is kept.
 */
private fun JSONObject.optionalMoney(key: String): Double? =
    optDouble(key, Double.NaN).takeIf { it.isFinite() && it >= 0.0 }
fun JSONObject.homeCalendar(): HomeCalendar {
    // Maps each event name to its image, which serves as a fallback for section entries with the
    // same title. For duplicate names the last image wins.
    val feastImages = optJSONArray("events").objects().associate { event ->
        event.optionalString("name") to event.optionalString("imageUrl")
    }
    val calendarDisplayReadings = buildList {
        val readings = optJSONObject("readings")
        val readingLinks = optJSONObject("readingLinks")
        // Readings are added in this fixed order, and a key with no reading is skipped. Each title
        // is the fallback label and the reference joined by " · ".
        listOf(
            "apostle" to "Апостол",
            "gospel" to "Евангелие",
            "morning" to "Утреннее чтение",
            "more" to "Другие чтения",
        ).forEach { (key, fallbackLabel) ->
            val reference = readings?.optionalString(key) ?: return@forEach
            // Only the first link listed under the same key in readingLinks is used. With no links
            // the webUrl is null.
            val webUrl = readingLinks?.optJSONArray(key).objects().firstOrNull()
                ?.optionalString("webUrl")
            add(CalendarEntry(
                title = "$fallbackLabel · $reference",
                webUrl = webUrl,
            ))
        }
    }
    // Events without a name are dropped, and each keeps only its first link's webUrl.
    val eventLinks = optJSONArray("events").objects().mapNotNull { event ->
        val name = event.optionalString("name") ?: return@mapNotNull null
        CalendarEntry(
            title = name,
            webUrl = event.optJSONArray("links").objects().firstOrNull()?.optionalString("webUrl"),
        )
    }
    return HomeCalendar(
        date = optionalString("date"),
        title = optionalString("title"),
        webUrl = optionalString("webUrl"),
        readings = calendarDisplayReadings,
        events = eventLinks,
        sections = optJSONArray("sections").objects().mapNotNull { section ->
        val title = section.optionalString("title") ?: return@mapNotNull null
        // Entries and links without a title are dropped, and the filter below then removes
        // sections left with no entries.
        HomeCalendarSection(
            title = title,
            entries = section.optJSONArray("entries").objects().mapNotNull { entry ->
                val entryTitle = entry.optionalString("title") ?: return@mapNotNull null
                // An entry without its own imageUrl borrows the image of the event whose name
                // equals the entry title.
                CalendarEntry(
                    title = entryTitle,
                    webUrl = entry.optionalString("webUrl"),
                    description = entry.optionalString("description"),
                    links = entry.optJSONArray("links").objects().mapNotNull { link ->
                        CalendarEntry(
                            title = link.optionalString("title") ?: return@mapNotNull null,
                            webUrl = link.optionalString("webUrl"),
                        )
                    },
                    imageUrl = entry.optionalString("imageUrl") ?: feastImages[entryTitle],
                    foreignAgentNotice = entry.optionalString("foreignAgentNotice"),
                )
            },
        )
    }.filter { it.entries.isNotEmpty() },
        displayDate = optionalString("displayDate"),
    )
}

// Trimmed value, or null when the key is missing, JSON null, blank or the literal "null".
fun JSONObject.optionalString(key: String): String? =
    optString(key).trim().takeIf { !isNull(key) && it.isNotEmpty() && it != "null" }

/**
 * A null array gives an empty list, and elements that are not JSON objects are skipped, so callers
 * can chain map calls without null checks.
 */
fun JSONArray?.objects(): List<JSONObject> =
    this?.let { source -> (0 until source.length()).mapNotNull { source.optJSONObject(it) } }.orEmpty()
