package ru.dorvolia.android.data.reading

import kotlin.text.Regex

private val readerBase64 = Regex("[A-Za-z0-9+/]*={0,2}")

/**
 * Strips ASCII whitespace first; returns null when the remainder is empty or malformed.
 */
fun normalizeReaderBase64(raw: String): String? =
    raw
        .filterNot { it == ' ' || it == '\t' || it == '\r' || it == '\n' || it == '\u000C' }
        // Accept only non-empty base64 whose length is a multiple of four.
        .takeIf { it.isNotEmpty() && it.length % 4 == 0 && readerBase64.matches(it) }
