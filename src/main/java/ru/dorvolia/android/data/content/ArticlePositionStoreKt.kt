@file:JvmName("ArticlePositionStoreKt")

package ru.dorvolia.android.data.content

import java.net.URI
import java.util.Locale

fun articlePositionKey(url: String) = try {
    val candidate = URI("https://dorvolia.ru").resolve(URI(url))
    val dorvoliaHosts = setOf("dorvolia.ru", "www.dorvolia.ru")
    val sameHost = candidate.host?.lowercase(Locale.ROOT) in dorvoliaHosts
    URI(
        "https".takeIf { sameHost } ?: candidate.scheme,
        "dorvolia.ru".takeIf { sameHost } ?: candidate.authority,
        candidate.path.orEmpty().trimEnd('/'), null, null,
    ).toString()
} catch (_: Exception) { url.take(2048) }

fun articleReadingFraction(
    index: Int,
    offset: Int,
    itemHeight: Int,
    total: Int,
    atEnd: Boolean,
) = when {
    total <= 0 -> 0f
    // Reaching the end counts as complete only after some scrolling.
    atEnd && (index > 0 || offset > 0) -> 1f
    else -> (
        index.coerceAtLeast(0) +
            offset.coerceAtLeast(0).toFloat() / itemHeight.coerceAtLeast(1)
        ).coerceAtMost(total.toFloat()) / total
}.coerceIn(0f, 1f)
