package ru.dorvolia.android.data.reading

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

class BookReaderApi(private val client: SafeApiClient = SafeApiClient()) {
    /**
     * Ids of zero or below fail here without making a request.
     */
    suspend fun book(bookId: Long, etag: String? = null, onProgress: (Long, Long) -> Unit = { _, _ -> }): ApiResult<ReaderBookResponse> = withContext(Dispatchers.IO) {
        if(bookId<=0) return@withContext ApiResult.Failure("Неверный номер книги.", false)
        when(val response=client.getBookDocument("/api/app/v1/media/books/$bookId/reader/document", etag, onProgress)) {
            is ApiResult.Failure -> response
            is ApiResult.Success -> {
                // An unchanged reply carries no book, only the etag. A parsed book whose id
                // differs from bookId is reported as damaged.
                if(response.value.unchanged) ApiResult.Success(ReaderBookResponse(null,response.value.etag,true))
                else response.value.json?.optJSONObject("data")?.let(::parseReaderBook)?.takeIf{it.bookId==bookId}?.let{ApiResult.Success(ReaderBookResponse(it,response.value.etag))}?:ApiResult.Failure("Полная книга повреждена или получена не целиком.", false)
            }
        }
    }
}
