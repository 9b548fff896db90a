/*
 * Turns a JSON array of fund payment records into FundPayment values, and merges two such lists
 * into one history. The parser drops any record with a missing or non-positive id, a type or
 * direction outside its fixed set, or a missing or negative amount. It then removes repeated ids.
 * fundPaymentHistory groups the combined lists by id, keeps the entry with the most files, and
 * orders the result by date text and then id, both descending.
 */
package ru.dorvolia.android.data.fund

import org.json.JSONArray

data class FundPayment(
    val id: Long,
    val type: String,
    val outgoing: Boolean,
    val amount: Double,
    val date: String?,
    val payerName: String?,
    val description: String?,
    val recipientTitle: String?,
    val payerRecipientTitle: String?,
    val shared: Boolean,
    val files: List<FundDocument>,
    val recipientId: Long? = null,
    val payerRecipientId: Long? = null
)

/**
 * distinctBy keeps the first record seen for each id, so a later duplicate is dropped even when it
 * carries more files.
 */
fun JSONArray?.fundPayments(): List<FundPayment> =
    objects().mapNotNull { payment ->
        val id = payment.long("id")?.takeIf { it > 0 } ?: return@mapNotNull null
        val type = payment.text("type")?.takeIf { it in setOf("donation", "transfer", "expense") } ?: return@mapNotNull null
        val direction = payment.text("direction")?.takeIf { it in setOf("incoming", "outgoing") } ?: return@mapNotNull null
        /**
         * A zero amount passes; only a missing or negative value drops the record.
         */
        val amount = payment.number("amount")?.takeIf { it >= 0 } ?: return@mapNotNull null
        val split = payment.optJSONObject("split")
        val recipientObject = payment.optJSONObject("recipient")
        val payerRecipientObject = payment.optJSONObject("payerRecipient")
        /**
         * A payment counts as shared when its split object is flagged master or driven, or has a
         * recipient share amount. A literal "undefined" description becomes null, and recipient
         * ids at or below zero become null.
         */
        FundPayment(
            id = id,
            type = type,
            outgoing = direction == "outgoing",
            amount = amount,
            date = payment.text("createdAt"),
            payerName = payment.text("payerName"),
            description = payment.text("description")?.takeUnless { it == "undefined" },
            recipientTitle = recipientObject?.text("title"),
            payerRecipientTitle = payerRecipientObject?.text("title"),
            shared = split?.optBoolean("isMaster") == true ||
                split?.optBoolean("isDriven") == true ||
                split?.number("recipientShareAmount") != null,
            files = payment.optJSONArray("files").objects().map {
                // A file without a title gets a fixed fallback label.
                FundDocument(it.text("title") ?: "Документ", it.https("url"))
            },
            recipientId = recipientObject?.long("id")?.takeIf { it > 0 },
            payerRecipientId = payerRecipientObject?.long("id")?.takeIf { it > 0 }
        )
    }.distinctBy { it.id }

// Merges entries with the same id, keeping the one with the most files, newest first.
fun fundPaymentHistory(payments: List<FundPayment>, transactions: List<FundPayment>): List<FundPayment> =
    (payments + transactions)
        .groupBy { it.id }
        .map { (_, group) -> group.maxBy { it.files.size } }
        .sortedWith(compareByDescending<FundPayment> { it.date.orEmpty() }.thenByDescending { it.id })
