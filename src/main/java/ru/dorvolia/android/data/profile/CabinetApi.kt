/*
 * Checks cabinet requests locally, sends them through the client with the caller's token, and
 * turns the JSON replies into results. load builds a paged GET for one section and passes the
 * returned object to parseCabinet. command maps each command variant to its own endpoint and
 * request body, then reads the reply's success flag, message and launch link. Input that fails a
 * check returns a Failure before any request is sent.
 */
package ru.dorvolia.android.data.profile

import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

class CabinetApi(
    private val client: SafeApiClient = SafeApiClient(),
) : CabinetGateway {
    override suspend fun load(
        section: CabinetSection,
        token: String,
        offset: Int,
    ): ApiResult<out CabinetData> {
        // A blank token or an offset outside 0..100000 (both ends included) is rejected without a
        // network call.
        if (token.isBlank() || offset !in 0..100000) {
            return ApiResult.Failure("Неверная страница кабинета.", false)
        }
        // The page size is fixed at 20, so offset 40 asks for the third page.
        val path =
            "/profile/api/cabinet?section=${section.wire}" +
                "&offset=$offset&limit=20"
        return when (val result = client.getObject(path, token)) {
            is ApiResult.Failure -> result
            is ApiResult.Success ->
                try {
                    ApiResult.Success(parseCabinet(section, result.value))
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    ApiResult.Failure("Кабинет вернул данные в неожиданном формате.")
                }
        }
    }

    override suspend fun command(
        command: CabinetCommand,
        token: String,
    ): ApiResult<CabinetReceipt> {
        if (token.isBlank()) return ApiResult.Failure("Войдите в аккаунт.", false)
        // Stays empty for Max commands and for recurring actions other than AMOUNT and PERIOD.
        val body = JSONObject()
        val path =
            when (command) {
                is CabinetCommand.Recurring -> {
                    if (command.id <= 0) {
                        return ApiResult.Failure("Неверная подписка.", false)
                    }
                    when (command.action) {
                        RecurringAction.AMOUNT ->
                            if (command.amount != null && command.amount in 1..999_999) {
                                body.put("amount", command.amount)
                            } else {
                                return ApiResult.Failure("Сумма от 1 до 999 999 ₽.", false)
                            }
                        RecurringAction.PERIOD ->
                            if (command.period in cabinetPeriods.keys) {
                                body.put("period", command.period)
                            } else {
                                return ApiResult.Failure("Выберите период.", false)
                            }
                        else -> Unit
                    }
                    "/profile/api/recurrent/${command.id}/${command.action.wire}"
                }
                is CabinetCommand.Mailing -> {
                    if (command.id <= 0 || command.channel !in setOf("email", "max_messenger")) {
                        return ApiResult.Failure("Неверная рассылка.", false)
                    }
                    body.put("mailing_id", command.id)
                        .put("channel", command.channel)
                        .put("enabled", command.enabled)
                    "/profile/api/mailings/channel"
                }
                is CabinetCommand.Max ->
                    "/profile/api/max-bot/${command.action.wire}"
                is CabinetCommand.Topics -> {
                    // Duplicates are dropped and first occurrences keep their order, so
                    // ["a","a","b"] is sent as ["a","b"].
                    body.put("topics", JSONArray(command.topics.distinct()))
                    "/profile/api/max-bot/topics"
                }
            }
        return when (val result = client.postObject(path, body, token)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                val value = result.value
                // optBoolean yields false when the field is missing, so a reply without a success
                // flag counts as a failure.
                if (!value.optBoolean("success")) {
                    // Blank messages and the literal text "null", which optString returns for a
                    // JSON null, fall back to a default message.
                    ApiResult.Failure(
                        value.optString("message").takeUnless { it.isBlank() || it == "null" }
                            ?: "Действие не выполнено.",
                        false,
                    )
                } else {
                    ApiResult.Success(
                        CabinetReceipt(
                            value.optString("message").takeUnless { it.isBlank() || it == "null" }
                                ?: "Готово.",
                            value.optString("launchUrl")
                                .takeIf { it.startsWith("https://") },
                        ),
                    )
                }
            }
        }
    }
}
