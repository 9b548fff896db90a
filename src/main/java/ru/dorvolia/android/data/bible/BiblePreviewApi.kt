package ru.dorvolia.android.data.bible

import java.net.URLEncoder
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

class BiblePreviewApi(private val client: SafeApiClient = SafeApiClient()) {

    suspend fun load(reference: String): ApiResult<BiblePreview> {
        // References outside 3 to 160 characters fail before the cache or network is touched.
        if (reference.length !in 3..160) {
            return ApiResult.Failure("Некорректная библейская ссылка.", false)
        }

        // The cache lives in the companion and is shared by all instances; expired entries are
        // skipped, not removed.
        synchronized(cache) {
            cache[reference]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let {
                return ApiResult.Success(it.preview)
            }
        }

        val path = "/bible-reader/api/preview/?ref=${URLEncoder.encode(reference, "UTF-8")}"
        return when (val result = client.getObject(path)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                // Unparseable responses are not cached, so the next call fetches again.
                val preview = parsePreview(result.value) ?: return ApiResult.Failure("Текст ссылки пока недоступен.")
                synchronized(cache) {
                    // Entries live 5 * 60 * 1000 = 300000 ms, five minutes.
                    cache[reference] = CacheEntry(preview, System.currentTimeMillis() + 5 * 60 * 1000)
                }
                ApiResult.Success(preview)
            }
        }
    }

    private data class CacheEntry(
        val preview: BiblePreview,
        val expiresAt: Long
    )

    private companion object {
        // Access-ordered map that keeps at most 48 recent previews.
        val cache = object : LinkedHashMap<String, CacheEntry>(48, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CacheEntry>?): Boolean = size > 48
        }
    }
}
