/*
 * Fetches paged donation history from the profile cabinet endpoint, twenty items per page, either
 * grouped by recipient or as one recipient's payments. Both public methods go through read, which
 * checks the token and offset, makes one GET through the client, and maps each item with the
 * caller's parser. Malformed data becomes one Failure, while client failures pass through
 * unchanged.
 */
package ru.dorvolia.android.data.profile

import java.util.concurrent.CancellationException
import org.json.JSONObject
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

class DonationHistoryApi(private val client: SafeApiClient = SafeApiClient()) : DonationHistoryGateway {
    override suspend fun groups(token: String, offset: Int): ApiResult<DonationHistoryPage<DonationHistoryGroup>> =
        read(token, offset, recipient = null) { json ->
            require(json.has("recipient"))
            // The recipient key must be present but may be null; a null recipient is the
            // general-needs group, with null id and image and the fixed fallback title.
            val recipient = if (json.isNull("recipient")) null else json.getJSONObject("recipient")
            DonationHistoryGroup(
                recipientId = recipient?.let { it.getLong("id").also { id -> require(id > 0) } },
                title = recipient?.getString("title")?.also { require(it.isNotBlank()) } ?: "Общие нужды фонда",
                imageUrl = recipient?.text("imageUrl")?.let { image ->
                    when {
                        image.startsWith('/') && !image.startsWith("//") -> "https://charity.example$image"
                        image.startsWith("https://") -> image
                        else -> null
                    }
                },
                count = json.getInt("count").also { require(it > 0) },
                totalAmount = json.money("totalAmount"),
                lastDate = json.text("lastDate"),
            )
        }

    override suspend fun payments(
        token: String,
        recipientId: Long?,
        offset: Int,
    ): ApiResult<DonationHistoryPage<DonationHistoryPayment>> {
        // Ids outside 1..Int.MAX_VALUE are rejected here, before any request is sent.
        if (recipientId != null && recipientId !in 1L..Int.MAX_VALUE) {
            return ApiResult.Failure("Неверный получатель помощи.", false)
        }
        // A null id selects the "general" bucket, the same key DonationHistoryGroup.key gives.
        val key = recipientId?.toString() ?: "general"
        return read(token, offset, recipient = key) { json ->
            DonationHistoryPayment(
                id = json.getLong("id").also { require(it > 0) },
                amount = json.money("amount"),
                date = json.text("date"),
                description = json.text("description"),
                recurring = json.getBoolean("recurring"),
                separated = json.getBoolean("separated"),
            )
        }
    }

    private suspend fun <T> read(
        token: String,
        offset: Int,
        recipient: String?,
        parse: (JSONObject) -> T,
    ): ApiResult<DonationHistoryPage<T>> {
        if (token.isBlank() || offset !in 0..100_000) {
            return ApiResult.Failure("Неверная страница истории помощи.", false)
        }
        val selector = recipient?.let { "&recipient=$it" }.orEmpty()
        return when (val response = client.getObject("/profile/api/cabinet/donation-history?offset=$offset&limit=20$selector", token)) {
            is ApiResult.Success -> try {
                val body = response.value
                require(body.getBoolean("success"))
                val data = body.getJSONObject("data")
                val items = data.getJSONArray("items")
                // One malformed item throws, so the whole page fails instead of returning partial
                // data.
                val parsed = List(items.length()) { parse(items.getJSONObject(it)) }
                val next = data.getInt("nextOffset")
                // The cursor must advance by exactly the number of items returned; for example,
                // offset 40 with 20 items requires nextOffset 60.
                require(next == offset + parsed.size)
                val hasMore = data.getBoolean("hasMore")
                // An empty page that claims more results would leave nextOffset equal to offset,
                // so a caller would keep requesting the same page.
                require(!hasMore || parsed.isNotEmpty())
                ApiResult.Success(DonationHistoryPage(parsed, next, hasMore))
            } catch (error: CancellationException) {
                throw error
            } catch (exception: Exception) {
                ApiResult.Failure("История помощи вернула неполные данные.")
            }
            is ApiResult.Failure -> response
        }
    }
}
