/*
 * Wraps SafeApiClient calls for the user's Bible module library and returns typed ApiResult
 * values. list turns the "userModules" JSON into BibleLibraryModule entries, and remove drops the
 * delete response body. upload looks up the file's display name through the content resolver
 * before sending the file. Client failures are passed on unchanged.
 */
package ru.dorvolia.android.data.bible

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

class BibleLibraryApi(
    private val client: SafeApiClient = SafeApiClient(),
) {
    suspend fun list(token: String): ApiResult<List<BibleLibraryModule>> {
        return when (val result = client.getBibleModules(token)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                // A missing "userModules" array gives null, which the loop treats as zero items,
                // so the result is an empty Success rather than a Failure.
                val array = result.value.optJSONArray("userModules")
                val modules = buildList {
                    // Only the first 100 entries are read. For example, 150 entries give indices 0
                    // to 99.
                    for (index in 0 until minOf(array?.length() ?: 0, 100)) {
                        val item = array?.optJSONObject(index) ?: continue
                        val id = item.optString("userModuleId")
                        // Only positive numeric ids are accepted.
                        if (!Regex("""[1-9][0-9]{0,19}""").matches(id)) continue
                        // The title is the first non-blank value among displayName, title and
                        // originalFileName, skipping the literal text "null". If none qualifies, a
                        // fixed fallback is used.
                        add(
                            BibleLibraryModule(
                                id = id,
                                title = listOf("displayName", "title", "originalFileName")
                                    .firstNotNullOfOrNull { key -> item.optString(key).takeIf { value -> value.isNotBlank() && value != "null" } }
                                    ?: "Модуль MyBible",
                                kind = item.optString("moduleKind"),
                                status = item.optString("status"),
                                permanent = item.optBoolean("isPermanent"),
                            ),
                        )
                    }
                }
                ApiResult.Success(modules)
            }
        }
    }

    suspend fun remove(id: String, token: String): ApiResult<Unit> = when (val result = client.deleteBibleModule(id, token)) {
        is ApiResult.Failure -> result
        is ApiResult.Success -> ApiResult.Success(Unit)
    }

    suspend fun upload(
        context: Context,
        uri: Uri,
        token: String,
        onProgress: (Long) -> Unit,
    ): ApiResult<Unit> = withContext(Dispatchers.IO) {
        try {
            // Without a readable display name, the upload fails before the client is called.
            val fileName = context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: return@withContext ApiResult.Failure("Не удалось определить формат выбранного файла.", false)

            when (
                val result = client.uploadBibleModule(
                    fileName = fileName,
                    token = token,
                    openSource = { context.contentResolver.openInputStream(uri) },
                    onProgress = onProgress,
                )
            ) {
                is ApiResult.Failure -> result
                is ApiResult.Success -> ApiResult.Success(Unit)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not turn it into a Failure.
            throw error
        } catch (_: Exception) {
            ApiResult.Failure("Не удалось загрузить файл модуля.")
        }
    }
}
