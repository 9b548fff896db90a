/*
 * Maps decoded fund API responses into catalog pages and campaign details, giving null when the
 * "data" wrapper or a required part is missing. Both entry points run campaign objects through the
 * private campaign mapper, which rejects any object without a positive id or a title. Detail then
 * overlays cover, status code and donation settings from the detail payload and adds gallery,
 * story, stats and related lists. Field reads go through the lenient helpers, so absent, null or
 * malformed values become nulls or defaults instead of exceptions.
 */
package ru.dorvolia.android.data.fund

import org.json.JSONObject

// Parses fund API responses whose payload is wrapped in a "data" object.
object FundJson {

    /**
     * A missing items array or pagination object fails the whole page, while single items rejected
     * by campaign are just dropped.
     */
    fun catalog(root: JSONObject): FundCatalogPage? {
        val data = root.optJSONObject("data") ?: return null
        val items = data.optJSONArray("items") ?: return null
        val pagination = data.optJSONObject("pagination") ?: return null
        val filters = data.optJSONObject("filters")
        val page = items.objects().mapNotNull { campaign(it) }
        // nextOffset is kept only when hasMore is true and the offset is non-negative: hasMore
        // true with 40 gives 40, while hasMore true with -1, or hasMore false with 40, gives null.
        // Missing filters give empty sort and kind lists.
        return FundCatalogPage(
            items = page,
            nextOffset = pagination.takeIf { it.optBoolean("hasMore") }?.long("nextOffset")?.toInt()?.takeIf { it >= 0 },
            total = pagination.long("total")?.toInt(),
            availableSorts = filters?.optJSONArray("availableSorts")?.strings().orEmpty(),
            availableKinds = filters?.optJSONArray("availableKinds")?.strings().orEmpty(),
        )
    }

    fun detail(root: JSONObject): FundCampaignDetail? {
        val data = root.optJSONObject("data") ?: return null
        // The detail object itself must pass as a campaign, so a missing positive id or title
        // makes the whole detail null.
        val base = campaign(data) ?: return null
        val media = data.optJSONObject("media")
        val story = data.optJSONObject("story")
        val stats = data.optJSONObject("stats")
        val related = data.optJSONObject("related")
        val donation = data.optJSONObject("donation")

        // The cover is read with text rather than https here, so any non-blank value replaces the
        // image; recipientId falls back to the campaign id and availability to the base value.
        val campaign = base.copy(
            imageUrl = media?.text("coverUrl") ?: base.imageUrl,
            status = data.optJSONObject("status")?.text("code") ?: base.status,
            donation = base.donation.copy(
                recipientId = donation?.long("recipientId") ?: base.id,
                available = donation?.boolean("available") ?: base.donation.available,
            ),
        )
        // Only entries with a valid https url survive; if none do, the gallery is the cover image
        // alone, or empty when there is no cover.
        val gallery = media?.optJSONArray("gallery")
            ?.objects()
            ?.mapNotNull { it.https("url") }
            ?.ifEmpty { null }
            ?: listOfNotNull(campaign.imageUrl)

        // Story prefers bodyText, then summaryText, then the campaign summary, while summary skips
        // bodyText.
        return FundCampaignDetail(
            campaign = campaign,
            gallery = gallery,
            story = story?.text("bodyText") ?: story?.text("summaryText") ?: campaign.summary,
            supportUsage = story?.text("supportUsageText"),
            thanks = story?.text("thanksText"),
            documents = data.optJSONArray("documents")?.objects()?.map {
                // Documents are kept even without a valid https url, and a missing title becomes a
                // generic label.
                FundDocument(it.text("title") ?: "Документ", it.https("url"))
            }.orEmpty(),
            stats = FundStats(
                participants = stats?.long("participantsCount")?.toInt(),
                payments = stats?.long("paymentsCount")?.toInt(),
                last7dCount = stats?.optJSONObject("last7d")?.long("count")?.toInt(),
                last7dSum = stats?.optJSONObject("last7d")?.number("sum"),
                maxDonation = stats?.number("maxDonation"),
                averageDonation = stats?.number("avgDonationAmount"),
            ),
            news = related?.optJSONArray("news")?.objects()?.mapNotNull { it.related() }.orEmpty(),
            reports = related?.optJSONArray("reports")?.objects()?.mapNotNull { it.related() }.orEmpty(),
            shareText = data.optJSONObject("share")?.text("text"),
            payments = fundPaymentHistory(
                payments = related?.optJSONArray("payments").fundPayments(),
                transactions = related?.optJSONArray("transactions").fundPayments(),
            ),
            summary = story?.text("summaryText") ?: campaign.summary,
            beginDate = data.optJSONObject("dates")?.text("beginDate"),
            countryTreatment = data.text("countryTreatment"),
        )
    }

    /**
     * Entries without a title are dropped; the link prefers webUrl over url and the date prefers
     * publishedAt over date.
     */
    private fun JSONObject.related(): FundRelated? {
        val title = text("title") ?: return null
        val rawUrl = https("webUrl") ?: https("url")
        return FundRelated(title, text("summary"), rawUrl, text("publishedAt") ?: text("date"))
    }

    /**
     * Status is the nested status code, else a flat status string, else "unknown"; kind defaults
     * to person, acceptSeparation to false, recipientId to the campaign id and availability to
     * status being "active". urgentLabel is the given label when isUrgent is true, "Срочно" when
     * urgent with a blank label, and null otherwise.
     */
    private fun campaign(json: JSONObject): FundCampaign? {
        val id = json.long("id")?.takeIf { it > 0 } ?: return null
        val title = json.text("title") ?: return null
        val financial = json.optJSONObject("financial")
        val donationObject = json.optJSONObject("donation")
        val status = json.optJSONObject("status")?.text("code") ?: json.text("status") ?: "unknown"
        return FundCampaign(
            id = id,
            kind = json.text("kind") ?: "person",
            title = title,
            subtitle = json.text("subtitle"),
            summary = json.text("summary"),
            imageUrl = json.https("imageUrl") ?: json.optJSONObject("media")?.https("coverUrl"),
            region = json.text("region"),
            money = FundMoney(
                need = financial?.number("need"),
                collected = financial?.number("collected"),
                submitted = financial?.number("submitted"),
                remaining = financial?.number("remaining"),
                progressPercent = financial?.number("progressPercent"),
            ),
            donation = FundDonationTarget(
                recipientId = donationObject?.long("recipientId") ?: id,
                title = title,
                purpose = donationObject?.text("purpose"),
                quickAmounts = donationObject?.optJSONArray("quickAmounts")?.positiveInts().orEmpty(),
                acceptSeparation = donationObject?.optBoolean("acceptSeparation") == true,
                available = donationObject?.boolean("available") ?: (status == "active"),
            ),
            status = status,
            urgentLabel = json.optJSONObject("urgency")?.takeIf { it.optBoolean("isUrgent") }
                ?.text("label").orEmpty().ifBlank { if (json.optJSONObject("urgency")?.optBoolean("isUrgent") == true) "Срочно" else null },
            webUrl = json.https("webUrl"),
        )
    }
}
