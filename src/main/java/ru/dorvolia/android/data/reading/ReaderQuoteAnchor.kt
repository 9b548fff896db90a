/*
 * Serializes the start of a quote as segment, paragraph and character offset, and parses it back
 * strictly. Unlike ReaderProgress.fromJson, bad input throws instead of returning null.
 */
package ru.dorvolia.android.data.reading

import org.json.JSONObject

/**
 * Указатель на начало цитаты внутри абзаца.
 */
data class ReaderQuoteAnchor(
    val segmentId: String,
    val paragraphIndex: Int,
    val characterOffset: Int
) {
    internal fun toJson(): JSONObject = JSONObject()
        .put("segmentId", segmentId)
        .put("paragraphIndex", paragraphIndex)
        .put("characterOffset", characterOffset)

    internal companion object {
        // segmentId must be a non-blank String of at most 1024 characters. paragraphIndex may be
        // -1, but characterOffset must not be negative.
        internal fun fromJson(value: JSONObject): ReaderQuoteAnchor {
            val segmentId = value.opt("segmentId") as? String ?: error("Нет главы диапазона")
            require(segmentId.isNotBlank() && segmentId.length <= 1024) { require(false) }
            return ReaderQuoteAnchor(
                segmentId,
                value.fromJsonInteger("paragraphIndex"),
                value.fromJsonInteger("characterOffset")
            ).also {
                require(
                    it.paragraphIndex >= -1 &&
                        it.characterOffset >= 0
                ) { require(false) }
            }
        }
        private fun JSONObject.fromJsonInteger(property: String): Int {
            val value = opt(property)
            // Only JSON integers within Int range pass. A missing key, a string or a double such
            // as 3.0 throws IllegalArgumentException.
            return if (value is Int || value is Long) (value as Number).toLong().also {
                require(it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) { require(false) }
            }.toInt() else throw IllegalArgumentException("Failed requirement.")
        }
    }
}
