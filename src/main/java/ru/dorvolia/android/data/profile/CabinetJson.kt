/*
 * Turns a cabinet JSON response into the typed data class for the requested section. parseCabinet
 * checks the envelope first, then reads the section's fields from the data object, using the
 * private helpers at the bottom for arrays, ids and recipients. A missing required key raises a
 * JSONException from org.json, and a failed require raises IllegalArgumentException, so callers
 * get either a finished object or an exception.
 */
package ru.dorvolia.android.data.profile

import org.json.JSONArray
import org.json.JSONObject

fun parseCabinet(section: CabinetSection, root: JSONObject): CabinetData {
    // Rejects the payload unless success is true and the echoed section equals section.wire, so a
    // response for another section is never parsed as this one.
    require(root.getBoolean("success") && root.getString("section") == section.wire)
    val data = root.getJSONObject("data")
    return when (section) {
        CabinetSection.DONATIONS -> {
            // Each row needs a positive id; recipient fields come from an optional recipient
            // object through the helpers below.
            val items = data.getJSONArray("items").rows().map { item ->
                CabinetDonation(
                    id = item.positiveId(),
                    amount = item.money("amount"),
                    date = item.text("date"),
                    kind = item.getString("kind"),
                    description = item.text("description"),
                    recipientId = item.recipientId(),
                    recipientTitle = item.recipientTitle()
                )
            }
            // count and nextOffset must be non-negative; hasMore is read as sent and is not
            // checked against them.
            val count = data.getInt("count").also { require(it >= 0) }
            val total = data.money("totalAmount")
            val nextOffset = data.getInt("nextOffset").also { require(it >= 0) }
            val hasMore = data.getBoolean("hasMore")
            CabinetDonations(items, count, total, nextOffset, hasMore)
        }

        CabinetSection.SUBSCRIPTIONS -> {
            val items = data.getJSONArray("items").rows().map { item ->
                CabinetSubscription(
                    id = item.positiveId(),
                    amount = item.money("amount"),
                    period = item.getString("period"),
                    active = item.getBoolean("active"),
                    updatedAt = item.text("updatedAt"),
                    recipientId = item.recipientId(),
                    recipientTitle = item.recipientTitle()
                )
            }
            CabinetSubscriptions(items)
        }

        CabinetSection.MAILINGS -> {
            val subscriptions = data.getJSONArray("items").rows().map { item ->
                val channels = item.getJSONObject("channels")
                CabinetMailing(
                    id = item.positiveId(),
                    title = item.getString("title"),
                    description = item.text("description"),
                    periodicityDays = item.getInt("periodicityDays"),
                    issueCount = item.getInt("issueCount"),
                    emailActive = channels.getBoolean("emailActive"),
                    emailPending = channels.getBoolean("emailPending"),
                    maxActive = channels.getBoolean("maxActive")
                )
            }
            // Deliveries are a second required array; issueId here is read without the positive-id
            // check.
            val deliveries = data.getJSONArray("deliveries").rows().map { item ->
                CabinetDelivery(
                    issueId = item.getLong("issueId"),
                    title = item.getString("title"),
                    mailingTitle = item.getString("mailingTitle"),
                    sentAt = item.text("sentAt"),
                    viewUrl = item.getString("viewUrl")
                )
            }
            CabinetMailings(
                items = subscriptions,
                deliveries = deliveries
            )
        }

        // topics is a list of plain strings, while definitions describes topics with a title, a
        // hint and a usesRecipients flag.
        CabinetSection.MAX -> CabinetMax(
            configured = data.getBoolean("configured"),
            linked = data.getBoolean("linked"),
            pending = data.getBoolean("pending"),
            channelMasked = data.text("channelMasked"),
            topics = data.getJSONArray("topics").strings(),
            definitions = data.getJSONArray("definitions").rows().map { topic ->
                CabinetTopic(
                    key = topic.getString("key"),
                    title = topic.getString("title"),
                    hint = topic.getString("hint"),
                    usesRecipients = topic.getBoolean("usesRecipients")
                )
            }
        )
    }
}

/**
 * An empty array gives an empty list; a non-object element makes getJSONObject throw.
 */
private fun JSONArray.rows(): List<JSONObject> = (0 until length()).map(::getJSONObject)
private fun JSONArray.strings(): List<String> = (0 until length()).map(::getString)
/**
 * Used for donation, subscription and mailing rows; zero or negative ids fail with
 * IllegalArgumentException.
 */
private fun JSONObject.positiveId(): Long = getLong("id").also { require(it > 0) }
/**
 * optLong returns 0 for an absent id, and takeIf turns that, like any non-positive id, into null;
 * a missing recipient object also gives null. Example: a recipient with id 0 yields null.
 */
private fun JSONObject.recipientId(): Long? = optJSONObject("recipient")?.optLong("id")?.takeIf { it > 0 }
/**
 * The fixed label is used when recipient is absent or text returns null for its title.
 */
private fun JSONObject.recipientTitle(): String =
    optJSONObject("recipient")?.text("title") ?: "Общие нужды фонда"
