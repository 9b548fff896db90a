/*
 * Wraps HttpURLConnection calls to one configurable origin in suspend functions that return
 * ApiResult instead of throwing. Public methods check their path or arguments first, then call
 * requestObject (which requires a JSON body) or requestResponse (which keeps status, JSON and ETag
 * as CachedJsonResponse). requestResponse runs requestResponseOnce once, or twice for a retryable
 * GET. requestResponseOnce does the blocking I/O on Dispatchers.IO, enforces byte limits, maps
 * statuses and I/O exceptions to Failure flags, and reports each failed attempt to AppTelemetry.
 * Only the constructor values are shared between calls; each attempt opens and disconnects its own
 * connection.
 */
package ru.dorvolia.android.data.network

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import ru.dorvolia.analytics.AnalyticsDiagnostic
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.DiagnosticCode
import ru.dorvolia.analytics.DiagnosticMethod
import ru.dorvolia.analytics.DiagnosticOperation
import ru.dorvolia.analytics.analyticsApiArea
import ru.dorvolia.android.analytics.AppTelemetry

/**
 * Paths are appended to origin verbatim, with no separator or encoding added, so each path needs
 * its own leading slash. openConnection is a factory parameter, so the connection object can be
 * replaced without touching the request logic.
 */
class SafeApiClient(
    private val origin: String = System.getProperty("dorvolia.api.origin") ?: "https://api.example",
    private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    // A 2xx reply with a blank body becomes a Failure here, because requestObject insists on a
    // JSON object.
    suspend fun getObject(path: String, bearerToken: String? = null): ApiResult<JSONObject> =
        requestObject(method = "GET", path = path, body = null, bearerToken = bearerToken)

    // The path must match WORK_RESPONSE_PATH. For example, "/api/app/v1/works/42?lang=ru" passes,
    // while "/api/app/v1/works/0" fails because ids start with 1-9. A rejected path is a
    // non-retryable Failure and makes no network call. An accepted path gets the larger 16 MiB
    // response limit.
    suspend fun getWorkObject(path: String): ApiResult<JSONObject> {
        if (!WORK_RESPONSE_PATH.matches(path)) {
            return ApiResult.Failure("Недопустимый адрес произведения.", retryable = false)
        }
        return requestObject(
            method = "GET",
            path = path,
            body = null,
            bearerToken = null,
            maxBytes = MAX_WORK_RESPONSE_BYTES,
        )
    }

    // The body is sent as JSON with a fixed length, and POST is never retried by requestResponse.
    suspend fun postObject(path: String, body: JSONObject, bearerToken: String? = null): ApiResult<JSONObject> =
        requestObject(method = "POST", path = path, body = body, bearerToken = bearerToken)

    // Quick health check with an 8 KiB cap and 4 s timeouts. It succeeds only when the body has
    // ok=true and apiVersion 1. A 2xx reply with an empty body yields json null and so counts as
    // an unexpected reply. Being a GET, a connection failure here is retried once.
    suspend fun probeBackend(): ApiResult<Unit> {
        return when (
            val result = requestResponse(
                method = "GET",
                path = "/api/app/v1/status",
                body = null,
                bearerToken = null,
                etag = null,
                maxBytes = 8_192,
                timeout = 4_000,
            )
        ) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> {
                val json = result.value.json
                if (json?.optBoolean("ok") == true && json.optInt("apiVersion") == 1) {
                    ApiResult.Success(Unit)
                } else {
                    ApiResult.Failure("Сервер вернул неожиданный ответ.")
                }
            }
        }
    }

    // Only numeric book ids pass the regex. A non-null etag makes the request conditional, and a
    // matching 304 returns Success with json null, so the caller keeps its cached copy. onProgress
    // gets (bytesRead, contentLength) about every 200 ms and finally (total, total); contentLength
    // is -1 when the server sends none.
    suspend fun getBookDocument(
        path: String,
        etag: String? = null,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): ApiResult<CachedJsonResponse> {
        if (!Regex("^/api/app/v1/media/books/[1-9][0-9]*/reader/document$").matches(path)) {
            return ApiResult.Failure("Недопустимый адрес книги.", retryable = false)
        }
        return requestResponse(
            method = "GET",
            path = path,
            body = null,
            bearerToken = null,
            etag = etag,
            maxBytes = 33_554_432,
            timeout = 45_000,
            onProgress = onProgress,
        )
    }

    suspend fun getBibleDocument(code: String, etag: String? = null): ApiResult<CachedJsonResponse> {
        // The whitelist keeps the code from injecting arbitrary path segments. An accepted code
        // follows the same conditional flow as books, with a 60 s timeout.
        if (!setOf("st_text", "nrt", "csya_old").contains(code)) {
            return ApiResult.Failure("Неизвестный перевод.", retryable = false)
        }
        return requestResponse(
            method = "GET",
            path = "/api/app/v1/bible/translations/$code/document",
            body = null,
            bearerToken = null,
            etag = etag,
            maxBytes = 33_554_432,
            timeout = 60_000,
        )
    }

    suspend fun getBibleModules(token: String?): ApiResult<JSONObject> =
        getObject("/api/bible/modules/", token)

    suspend fun deleteBibleModule(id: String, token: String?): ApiResult<JSONObject> {
        // The id must be 1 to 20 digits without a leading zero, so "007" or "12/.." is rejected
        // before any request.
        if (!id.matches(Regex("[1-9][0-9]{0,19}"))) {
            return ApiResult.Failure("Неверный модуль.", retryable = false)
        }
        return requestObject("DELETE", "/api/bible/modules/$id/", null, token)
    }

    suspend fun uploadBibleModule(
        fileName: String,
        token: String?,
        openSource: () -> InputStream,
        onProgress: (Long) -> Unit,
    ): ApiResult<JSONObject> {
        // CR, LF, quote, backslash and slash become underscores and the name is cut to 160
        // characters, because it is embedded in a quoted header-like line of the body. For
        // example, a/b".zip becomes a_b_.zip. The extension check then runs on the cleaned name in
        // lowercase, so "Mod.SQLITE3" passes.
        val safeName = fileName.replace(Regex("[\\r\\n\\\"\\\\/]"), "_").take(160)
        val extension = safeName.substringAfterLast('.', "").lowercase()
        if (extension !in setOf("sqlite", "sqlite3", "zip")) {
            return ApiResult.Failure("Выберите MyBible SQLite или ZIP-файл.", retryable = false)
        }
        // Uploads are POSTs, so they are never retried. The 2-minute timeout covers the whole
        // streamed file, and success still requires a JSON confirmation body.
        return when (
            val result = requestResponse(
                method = "POST",
                path = "/api/bible/modules/upload/",
                body = null,
                bearerToken = token,
                timeout = 120_000,
                upload = BibleUpload(
                    name = safeName,
                    source = openSource,
                    onProgress = onProgress,
                ),
            )
        ) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> result.value.json?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure("Сервер не подтвердил загрузку модуля.")
        }
    }

    private suspend fun requestObject(
        method: String,
        path: String,
        body: JSONObject?,
        bearerToken: String?,
        maxBytes: Int = MAX_RESPONSE_BYTES,
    ): ApiResult<JSONObject> {
        // Failures pass through unchanged. A success whose json is null (a blank 2xx body or a
        // 304) is turned into a Failure.
        return when (val result = requestResponse(method, path, body, bearerToken, maxBytes = maxBytes)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> result.value.json?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure("Сервер вернул пустой ответ.")
        }
    }

    private suspend fun requestResponse(
        method: String,
        path: String,
        body: JSONObject?,
        bearerToken: String?,
        etag: String? = null,
        maxBytes: Int = MAX_RESPONSE_BYTES,
        timeout: Int = 16_000,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
        upload: BibleUpload? = null,
    ): ApiResult<CachedJsonResponse> {
        // Every argument is forwarded unchanged, so a retry repeats exactly the same request.
        val first = requestResponseOnce(
            method, path, body, bearerToken, etag, maxBytes, timeout, onProgress, upload,
        )
        // GET-запросы (кроме главной) повторяются один раз при повторяемом сбое соединения.
        if (
            method != "GET" ||
            path.substringBefore('?') == "/api/app/v1/home" ||
            first !is ApiResult.Failure ||
            !first.connectionFailure ||
            !first.retryable
        ) {
            return first
        }
        // The 750 ms pause comes before the single second attempt, which is tagged attempt = 2 for
        // telemetry and returned as is. The home check strips the query string, so
        // "/api/app/v1/home?x=1" is never retried either.
        delay(750L)
        return requestResponseOnce(
            method, path, body, bearerToken, etag, maxBytes, timeout, onProgress, upload, attempt = 2,
        )
    }

    private suspend fun requestResponseOnce(
        method: String,
        path: String,
        body: JSONObject?,
        bearerToken: String?,
        etag: String? = null,
        maxBytes: Int = MAX_RESPONSE_BYTES,
        timeout: Int = 16_000,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
        upload: BibleUpload? = null,
        attempt: Int = 1,
    ): ApiResult<CachedJsonResponse> {
        // Holds the exception caught inside the IO block so the telemetry step below can classify
        // it. It stays null for status-based failures, which are then coded HTTP or FAILURE.
        var failure: Throwable? = null
        val started = System.nanoTime()
        // Early exits use return@withContext, so the finally block still disconnects the
        // connection.
        val result: ApiResult<CachedJsonResponse> = withContext(Dispatchers.IO) {
            val connection = openConnection(URL(origin + path)).apply {
                requestMethod = method
                connectTimeout = timeout
                readTimeout = timeout
                useCaches = false
                // Caching is off and redirects are not followed, so a 3xx reply goes through the
                // status handling below like any other non-2xx reply.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                // Asking for identity encoding means Content-Length and the counted bytes refer to
                // the uncompressed body checked against maxBytes.
                setRequestProperty("Accept-Encoding", "identity")
                if (!bearerToken.isNullOrBlank()) {
                    setRequestProperty("Authorization", "Bearer $bearerToken")
                }
                if (!etag.isNullOrBlank()) {
                    setRequestProperty("If-None-Match", etag)
                }
                doInput = true
            }
            try {
                if (method == "POST" && upload == null) {
                    connection.doOutput = true
                    // The declared length is the UTF-8 byte count of the serialized body, not its
                    // character count. A null body declares and sends zero bytes.
                    connection.setFixedLengthStreamingMode(body?.toString()?.toByteArray()?.size ?: 0)
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { output ->
                    body?.toString()?.toByteArray()?.let(output::write)
                    Unit
                    }
                }
                if (upload != null) {
                    connection.doOutput = true
                    // Chunked streaming means the file size need not be known and the file is
                    // never held in memory.
                    connection.setChunkedStreamingMode(128 * 1024)
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    connection.setRequestProperty("Content-Type", "application/octet-stream")
                    // The body starts with header-like lines giving the cleaned name both quoted
                    // and percent-encoded, then a blank line, then the raw file bytes. URLEncoder
                    // turns spaces into "+", so they are rewritten: "my mod.zip" yields
                    // filename*=UTF-8''my%20mod.zip.
                    val wrapper = "X-Content-Type: application/octet-stream\r\n" +
                        "X-Content-Disposition: inline; filename=\"${upload.name}\"; " +
                        "filename*=UTF-8''${
                            URLEncoder.encode(upload.name, "UTF-8").replace("+", "%20")
                        }\r\n\r\n"
                    val wrapperBytes = wrapper.encodeToByteArray()
                    connection.outputStream.use { output ->
                        output.write(wrapperBytes)
                        val buffer = ByteArray(128 * 1024)
                        // The progress count includes the wrapper bytes, so the reported totals
                        // run ahead of the file size by the wrapper length.
                        var uploaded = wrapperBytes.size.toLong()
                        upload.source().use { input ->
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                uploaded += read
                                // The callback runs on the IO thread after each chunk of up to 128
                                // KiB.
                                upload.onProgress(uploaded)
                            }
                        }
                    }
                }
                val status = connection.responseCode
                // A 304 is accepted only for a conditional request whose response ETag equals the
                // sent one exactly. For example, sending "v3" and receiving a 304 with ETag "v3"
                // gives Success with json null and etag "v3". Any other 304 is a non-retryable
                // Failure with no statusCode.
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    val responseTag = connection.getHeaderField("ETag")?.takeIf(String::isNotBlank)
                    if (etag.isNullOrBlank() || responseTag != etag) {
                        return@withContext ApiResult.Failure(
                            "Сервер вернул неожиданный ответ кэша.",
                            retryable = false,
                        )
                    }
                    return@withContext ApiResult.Success(
                        CachedJsonResponse(
                            statusCode = status,
                            json = null,
                            etag = responseTag,
                        ),
                    )
                }
                // Only 5xx and 429 are marked retryable; other 4xx replies are final.
                val retryable = status >= 500 || status == 429
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                // The value is -1 when the length is unknown, so this early check passes and the
                // limit is then enforced while reading.
                val rawLength = connection.contentLengthLong
                if (rawLength > maxBytes) {
                    return@withContext ApiResult.Failure(
                        "Файл слишком большой для загрузки.",
                        statusCode = status,
                        retryable = retryable,
                    )
                }
                val raw = stream?.use { input ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(64 * 1024)
                    var total = 0L
                    var previousProgressAt = System.nanoTime()
                    while (true) {
                        val count = input.read(chunk)
                        if (count == -1) break
                        total += count
                        // The total is checked before the chunk is buffered, so the buffer never
                        // holds more than maxBytes. With the default limit, a 3,000,001-byte body
                        // fails as soon as the chunk that crosses the limit arrives.
                        if (total > maxBytes) return@withContext ApiResult.Failure(
                            "Файл слишком большой для загрузки.",
                            statusCode = status,
                            retryable = retryable,
                        )
                        buffer.write(chunk, 0, count)
                        val now = System.nanoTime()
                        // 200,000,000 ns throttles progress reports to at most one per 200 ms.
                        if (now - previousProgressAt >= 200_000_000L) {
                            previousProgressAt = now
                            onProgress(total, rawLength)
                        }
                    }
                    // This final call with equal values signals completion even when the length
                    // was unknown.
                    onProgress(total, total)
                    buffer.toByteArray().toString(Charsets.UTF_8)
                }
                // A whitespace-only body counts as blank. A 2xx reply then becomes Success with
                // json null, which getBookDocument passes through but requestObject rejects.
                if (raw.isNullOrBlank()) {
                    if (status in 200..299) {
                        ApiResult.Success(CachedJsonResponse(status, null))
                    } else {
                        ApiResult.Failure("Сервер не вернул ответ.", statusCode = status, retryable = retryable)
                    }
                } else {
                    // A body that is not JSON, such as an HTML error page, keeps its status and
                    // retryable flag when the status is non-2xx.
                    val json = try {
                        JSONObject(raw)
                    } catch (throwable: JSONException) {
                        failure = throwable
                        return@withContext if (status in 200..299) {
                            ApiResult.Failure("Сервер вернул некорректный ответ. Попробуйте позже.")
                        } else {
                            ApiResult.Failure("Сервер временно недоступен.", statusCode = status, retryable = retryable)
                        }
                    }
                    // Uses the server's error envelope {"error":{"message":...}} only for non-2xx
                    // replies. A blank or missing message falls back to the generic text.
                    val error = json.optJSONObject("error")
                    val friendly = error?.optString("message")?.takeIf { it.isNotBlank() }
                    if (status !in 200..299) {
                        ApiResult.Failure(
                            message = friendly ?: "Не удалось выполнить операцию.",
                            statusCode = status,
                            retryable = retryable,
                        )
                    } else {
                        ApiResult.Success(
                            CachedJsonResponse(
                                statusCode = status,
                                json = json,
                                etag = connection.getHeaderField("ETag")?.takeIf(String::isNotBlank),
                            ),
                        )
                    }
                }
            } catch (throwable: IOException) {
                // Every IOException caught here becomes a connection failure, including ones
                // thrown while reading the local upload source. This flag is what lets
                // requestResponse retry a GET.
                failure = throwable
                val message = when (throwable) {
                    is SocketTimeoutException -> "Ответ от сервера не получен вовремя. Попробуйте снова."
                    is UnknownHostException -> "Не удалось найти сервер. Проверьте подключение к интернету."
                    is SSLException -> "Не удалось безопасно соединиться с сервером."
                    else -> "Сервер временно недоступен. Попробуйте снова."
                }
                ApiResult.Failure(message, connectionFailure = true)
            } finally {
                // Runs on every path out of the try, including the early returns.
                connection.disconnect()
            }
        }
        if (result is ApiResult.Failure) {
            val properties = AnalyticsProperties(
                area = analyticsApiArea(path),
                success = false,
                statusCode = result.statusCode,
            )
            // Only failures are reported. The method is matched to DiagnosticMethod by name and is
            // null when nothing matches. Specific IOException subclasses are checked before plain
            // IOException. With no exception, a Failure that has a statusCode is coded HTTP;
            // otherwise, as with the unexpected-304 case, it is coded FAILURE.
            AppTelemetry.diagnostic(
                AnalyticsDiagnostic.capture(
                    operation = DiagnosticOperation.API_REQUEST,
                    cause = failure,
                    properties = properties,
                    code = when (failure) {
                        is SocketTimeoutException -> DiagnosticCode.TIMEOUT
                        is UnknownHostException -> DiagnosticCode.DNS
                        is SSLException -> DiagnosticCode.TLS
                        is JSONException -> DiagnosticCode.INVALID_DATA
                        is IOException -> DiagnosticCode.IO
                        else -> if (result.statusCode != null) DiagnosticCode.HTTP else DiagnosticCode.FAILURE
                    },
                    method = DiagnosticMethod.entries
                        .firstOrNull { it.name == method },
                    durationMillis = (System.nanoTime() - started) / 1_000_000L,
                    attempt = attempt,
                ),
            )
        }
        return result
    }


    // The source lambda is invoked only after the wrapper is written, and its stream is closed by
    // use once copied.
    private class BibleUpload(
        val name: String,
        val source: () -> InputStream,
        val onProgress: (Long) -> Unit,
    )

    private companion object {
        /**
         * The default cap of 3,000,000 bytes applies to ordinary JSON calls, and works are allowed
         * 16 MiB. The works regex accepts a numeric id or the literal "resolve" plus an optional
         * query without a fragment, so "/api/app/v1/works/resolve?slug=x" passes.
         */
        const val MAX_RESPONSE_BYTES = 3_000_000
        const val MAX_WORK_RESPONSE_BYTES = 16 * 1024 * 1024
        val WORK_RESPONSE_PATH = Regex(
            "^/api/app/v1/works/([1-9][0-9]*|resolve)(\\?[^#]*)?$",
        )
    }
}
