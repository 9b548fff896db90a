/*
 * Runs SafeApiClient against a JDK HttpServer bound to a loopback port chosen by the system. The
 * server's replies come from the answers map, keyed by request path. Each test fills the map
 * before calling the client, and a path missing from the map gets 404 with an empty body. The
 * tests pin down how errors, conditional requests with an ETag, and oversized bodies become
 * ApiResult values.
 */
package ru.dorvolia.android.data.network

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.testing.AppTestRunner

/** SafeApiClient's response rules against a local JDK server of this test. */
@RunWith(AppTestRunner::class)
class SafeApiClientRulesTest {
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address below.
     * answers is initialised after this block, and that works only because the handler reads it
     * per request, never during construction.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body, headers) = answers[exchange.requestURI.path] ?: Triple(404, "", emptyMap())
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = body.toByteArray()
            // A length of -1 tells HttpExchange there is no body, whereas 0 would mean a chunked
            // body, so empty answers must use -1.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
            exchange.close()
        }
        start()
    }
    private val answers = mutableMapOf<String, Triple<Int, String, Map<String, String>>>()
    /**
     * The client is built from the bound address, so every call reaches this server.
     */
    private val client = SafeApiClient("http://${server.address.hostString}:${server.address.port}")

    /**
     * The server stops without a grace delay, which frees its port after each test.
     */
    @After fun stop() = server.stop(0)

    @Test
    fun errorsCarryTheServerMessageAndOnlyServerErrorsRetry() = runBlocking {
        answers["/missing"] = Triple(404, """{"error":{"message":"Нет такого сбора."}}""", emptyMap())
        answers["/busy"] = Triple(503, "<html>busy</html>", emptyMap())
        answers["/empty"] = Triple(200, "", emptyMap())
        val missing = client.getObject("/missing") as ApiResult.Failure
        // The error.message of the JSON body becomes the Failure message, and a 404 is not
        // retryable.
        assertEquals(ApiResult.Failure("Нет такого сбора.", retryable = false, statusCode = 404), missing)
        val busy = client.getObject("/busy") as ApiResult.Failure
        assertEquals(503, busy.statusCode)
        // A 503 with an HTML body still yields a Failure that carries the status, is retryable and
        // can recover the connection.
        assertTrue(busy.retryable && busy.canRecoverConnection)
        // A 200 with no body is a Failure, not an empty Success.
        assertEquals("Сервер вернул пустой ответ.", (client.getObject("/empty") as ApiResult.Failure).message)
    }

    @Test
    fun notModifiedCountsOnlyForTheTagThatWasSent() = runBlocking {
        val path = "/api/app/v1/media/books/7/reader/document"
        answers[path] = Triple(304, "", mapOf("ETag" to "\"v1\""))
        // When the request sent the same tag, the 304 comes back as a Success with statusCode 304
        // and no json, meaning the caller keeps its cached copy.
        val cached = (client.getBookDocument(path, etag = "\"v1\"") as ApiResult.Success).value
        assertEquals(304, cached.statusCode)
        assertNull(cached.json)
        // A 304 after a different tag, or after no tag at all, is not a Success.
        assertFalse(client.getBookDocument(path, etag = "\"v0\"") is ApiResult.Success)
        assertFalse(client.getBookDocument(path) is ApiResult.Success)
        answers[path] = Triple(200, """{"ok":true}""", mapOf("ETag" to "\"v2\""))
        // On a 200, the ETag header is passed through with its quotes.
        assertEquals("\"v2\"", (client.getBookDocument(path) as ApiResult.Success).value.etag)
    }

    @Test
    fun bodiesOverTheLimitAreRefused() = runBlocking {
        // The padding makes the body just over 9_000 characters, which must be more than
        // probeBackend accepts.
        answers["/api/app/v1/status"] = Triple(200, JSONObject().put("ok", true).put("apiVersion", 1).put("pad", "x".repeat(9_000)).toString(), emptyMap())
        assertEquals("Файл слишком большой для загрузки.", (client.probeBackend() as ApiResult.Failure).message)
        answers["/api/app/v1/status"] = Triple(200, """{"ok":true,"apiVersion":1}""", emptyMap())
        // The short body with ok and apiVersion 1 is accepted as Success(Unit).
        assertEquals(ApiResult.Success(Unit), client.probeBackend())
    }
}
